package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the text fonts.
 */
public final class TextFont extends FinaleFont {

    /**
     * The glyph table the text fonts share, packed as {@link FontTables} reads it;
     * hidden like FinaleFont's names.
     */
    private static final String GLYPHS = decode(toChars(""));

    /** The tables, made on first use. */
    private static TextFont font;

    private TextFont() {
        FontTables.fill(this, GLYPHS);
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
}
