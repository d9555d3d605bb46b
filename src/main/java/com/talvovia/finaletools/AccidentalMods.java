package com.talvovia.finaletools;

/**
 * The accidental of one note of an entry drawn with a character of its own: the character, and its
 * font, size and effects when the font is a custom one.
 */
final class AccidentalMods extends EntryDetail {

    private short noteID = 0;

    private short fontChar = 0;

    private boolean customFont = false;

    private short fontID = 0;

    private short fontSize = 0;

    private short efx = 0;

    AccidentalMods(Pdk fx) {
        super(fx, Extag.ED_ACCIDENTAL_MODS);
    }

    /** The ID of the note. */
    short getNoteID() {
        return noteID;
    }

    /** Sets the ID of the note. */
    void setNoteID(short noteID) {
        this.noteID = noteID;
    }

    /** The accidental's character, 0 for the default one. */
    short getFontChar() {
        return fontChar;
    }

    /** Sets the accidental's character. */
    void setFontChar(short fontChar) {
        this.fontChar = fontChar;
    }

    /** Whether the character is drawn in a font of its own. */
    boolean isCustomFont() {
        return customFont;
    }

    /** Sets whether the character is drawn in a font of its own. */
    void setCustomFont(boolean customFont) {
        this.customFont = customFont;
    }

    /** The number of the character's font. */
    short getFontID() {
        return fontID;
    }

    /** Sets the number of the character's font. */
    void setFontID(short fontID) {
        this.fontID = fontID;
    }

    /** Sets the size of the character's font. */
    void setFontSize(short fontSize) {
        this.fontSize = fontSize;
    }

    /** Sets the effects of the character's font. */
    void setEfx(short efx) {
        this.efx = efx;
    }
}
