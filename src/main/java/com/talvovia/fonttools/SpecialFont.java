package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the special fonts. The tables are the fonts' own data, which no file
 * holds: they stay empty, and every lookup finds nothing.
 */
public final class SpecialFont extends FinaleFont {

    /** The tables, made on first use. */
    private static SpecialFont font;

    private SpecialFont() {
    }

    /**
     * The glyph tables of a special font. The fonts of this kind share one table.
     *
     * @param pdk the document
     * @param name the font's name
     * @return the font's tables
     */
    public static synchronized SpecialFont getFont(final Pdk pdk, final String name) {
        if (font == null) {
            font = new SpecialFont();
        }
        return font;
    }
}
