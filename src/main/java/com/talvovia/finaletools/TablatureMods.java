package com.talvovia.finaletools;

/**
 * The string one note of an entry is played on, on a tablature staff.
 */
final class TablatureMods extends EntryDetail {

    private short noteID = 0;

    private short stringNumber = 0;

    TablatureMods(Pdk fx) {
        super(fx, Extag.ED_TABLATURE_MODS);
    }

    /** The ID of the note. */
    short getNoteID() {
        return noteID;
    }

    /** Sets the ID of the note. */
    void setNoteID(short noteID) {
        this.noteID = noteID;
    }

    /** The string, 1 for the highest. */
    short getStringNumber() {
        return stringNumber;
    }

    /** Sets the string, 1 for the highest. */
    void setStringNumber(short stringNumber) {
        this.stringNumber = stringNumber;
    }
}
