package com.talvovia.finaletools;

/**
 * How the tie at one note of an entry is drawn: its direction when frozen (up unless down), and
 * the vertical offset of its start. TieModsStart holds the ties that start at the note, TieModsEnd
 * the ties that end there.
 */
abstract class TieMods extends EntryDetail {

    private short noteID = 0;

    private boolean freeze = false;

    private boolean down = false;

    private short ystart = 0;

    TieMods(Pdk fx, Extag tag) {
        super(fx, tag);
    }

    /** Sets the ID of the note. */
    void setNoteID(short noteID) {
        this.noteID = noteID;
    }

    /** Whether the tie's direction is frozen. */
    boolean isFreeze() {
        return freeze;
    }

    /** Sets whether the tie's direction is frozen. */
    void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** Sets whether a frozen tie curves down. */
    void setDown(boolean down) {
        this.down = down;
    }

    /** The vertical offset of the tie's start. */
    short getYstart() {
        return ystart;
    }

    /** Loads the mods of the given note of the entry; false when the note has none. */
    boolean loadForNote(Entry entry, Note note) {
        for (short inci = 0; load(entry.getEntnum(), inci); inci++) {
            if (noteID == note.getNoteID()) {
                return true;
            }
        }
        return false;
    }

    /** The MusicXML orientation of a frozen tie ("under" when down, else "over"); "" when not frozen. */
    String getOrientation() {
        if (!freeze) {
            return "";
        }
        return down ? "under" : "over";
    }
}
