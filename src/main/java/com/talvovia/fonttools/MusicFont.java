package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;

/**
 * The glyph tables of the music fonts. The tables are the fonts' own data, which no file
 * holds: they stay empty, and every lookup finds nothing.
 */
public final class MusicFont extends FinaleFont {

    /** Guard the obfuscated flow reads (FinaleFontRuntimeException); stays false. */
    public static boolean guard;

    /** The tables, made on first use. */
    private static MusicFont font;

    private MusicFont() {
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
