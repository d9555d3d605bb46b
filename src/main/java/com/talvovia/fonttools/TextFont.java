package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the text fonts. The tables are the fonts' own data, which no file
 * holds: they stay empty, and every lookup finds nothing.
 */
public final class TextFont extends FinaleFont {

    /** The tables, made on first use. */
    private static TextFont font;

    private TextFont() {
    }

    /**
     * The glyph tables of a text font. The fonts of this kind share one table.
     *
     * @param pdk the document
     * @param name the font's name
     * @return the font's tables
     */
    public static synchronized TextFont getFont(final Pdk pdk, final String name) {
        if (font == null) {
            font = new TextFont();
        }
        return font;
    }

    /**
     * The glyph tables of the generic text font, for lookups that have no document font at hand.
     *
     * @return the tables
     */
    public static TextFont getGeneric() {
        return getFont(null, "");
    }
}
