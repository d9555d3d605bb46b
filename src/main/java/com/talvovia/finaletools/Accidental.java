package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;

/**
 * Accidentals drawn with a character of a music font.
 */
final class Accidental {

    /**
     * The MusicXML accidental a character of a music font draws.
     *
     * @param fx the document
     * @param fontChar the character
     * @param fontName the font's name
     * @return the accidental's name, "" when the font is no known music font or the character no
     *         accidental of it
     */
    static String getXml(Pdk fx, short fontChar, String fontName) {
        FinaleFont font = FinaleFont.findFont(fx, fontName, true, false);
        return font == null ? "" : font.getAcciName(fontChar);
    }
}
