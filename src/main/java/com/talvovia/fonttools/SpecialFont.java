package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the special fonts.
 */
public final class SpecialFont extends FinaleFont {

    /**
     * The glyph table the special fonts share, packed as {@link FontTables} reads it;
     * hidden like FinaleFont's names.
     */
    private static final String GLYPHS = decode(toChars(""));

    /** The tables, made on first use. */
    private static SpecialFont font;

    private SpecialFont() {
        FontTables.fill(this, GLYPHS);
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
