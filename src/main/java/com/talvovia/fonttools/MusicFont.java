package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the music fonts.
 */
public final class MusicFont extends FinaleFont {

    /** Guard the obfuscated flow reads (FinaleFontRuntimeException); stays false. */
    public static boolean z;

    /**
     * The glyph table the music fonts share, packed as {@link FontTables} reads it;
     * hidden like FinaleFont's names.
     */
    private static final String GLYPHS = decode(toChars(""));

    /** The tables, made on first use. */
    private static MusicFont font;

    private MusicFont() {
        FontTables.fill(this, GLYPHS);
    }

    /**
     * The glyph tables of a music font. The fonts of this kind share one table.
     *
     * @param pdk the document
     * @param name the font's name
     * @return the font's tables
     */
    public static synchronized MusicFont getFont(final Pdk pdk, final String name) {
        if (font == null) {
            font = new MusicFont();
        }
        return font;
    }

    /**
     * The glyph tables of the generic music font, for lookups that have no document font at hand.
     *
     * @return the tables
     */
    public static MusicFont getGeneric() {
        return getFont(null, "");
    }
}
