package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the percussion fonts.
 */
public final class PercussionFont extends FinaleFont {

    /**
     * The glyph table the percussion fonts share, packed as {@link FontTables} reads it;
     * hidden like FinaleFont's names.
     */
    private static final String GLYPHS = decode(toChars(""));

    /** The tables, made on first use. */
    private static PercussionFont font;

    private PercussionFont() {
        FontTables.fill(this, GLYPHS);
    }

    /**
     * The glyph tables of a percussion font. The fonts of this kind share one table.
     *
     * @param pdk the document
     * @param name the font's name
     * @return the font's tables
     */
    public static synchronized PercussionFont getFont(final Pdk pdk, final String name) {
        if (font == null) {
            font = new PercussionFont();
        }
        return font;
    }
}
