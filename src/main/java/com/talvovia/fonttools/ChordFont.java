package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the chord symbol fonts.
 */
public final class ChordFont extends FinaleFont {

    /**
     * The glyph table the chord symbol fonts share, packed as {@link FontTables} reads it;
     * hidden like FinaleFont's names.
     */
    private static final String GLYPHS = decode(toChars(""));

    /** The tables, made on first use. */
    private static ChordFont font;

    private ChordFont() {
        FontTables.fill(this, GLYPHS);
    }

    /**
     * The glyph tables of a chord symbol font. The fonts of this kind share one table.
     *
     * @param pdk the document
     * @param name the font's name
     * @return the font's tables
     */
    public static synchronized ChordFont getFont(final Pdk pdk, final String name) {
        if (font == null) {
            font = new ChordFont();
        }
        return font;
    }
}
