package com.talvovia.finaletools;

/**
 * One note of an entry. The host gives every new note an ID unique within its entry.
 */
final class Note {

    private short noteID = 0;

    /** The note's ID within its entry. */
    short getNoteID() {
        return noteID;
    }

    private boolean crossStaff = false;

    /** Sets whether the note stands on another staff than its entry. */
    void setCrossStaff(boolean crossStaff) {
        this.crossStaff = crossStaff;
    }

    private short tcd = 0;

    private short alteration = 0;

    /** The note's steps from the tonic of the key in force (see Pitch). */
    short getTcd() {
        return tcd;
    }

    /** The note's semitones away from the note the key signature gives its step. */
    short getAlteration() {
        return alteration;
    }
}
