package com.talvovia.finaletools;

/**
 * How one note of an entry is played: its start and end moved by EDUs, and its velocity change.
 */
final class PerformanceData extends EntryDetail {

    private short noteID = 0;

    private short startAdd = 0;

    private short endAdd = 0;

    private short velocity = 0;

    PerformanceData(Pdk fx) {
        super(fx, Extag.ED_PERFORMANCE_DATA);
    }

    /** The ID of the note played. */
    short getNoteID() {
        return noteID;
    }

    /** Sets the ID of the note played. */
    void setNoteID(short noteID) {
        this.noteID = noteID;
    }

    /** The EDUs the note starts later. */
    short getStartAdd() {
        return startAdd;
    }

    /** Sets the EDUs the note starts later. */
    void setStartAdd(short startAdd) {
        this.startAdd = startAdd;
    }

    /** The EDUs the note ends later. */
    short getEndAdd() {
        return endAdd;
    }

    /** Sets the EDUs the note ends later. */
    void setEndAdd(short endAdd) {
        this.endAdd = endAdd;
    }

    /** Sets the change of the note's velocity. */
    void setVelocity(short velocity) {
        this.velocity = velocity;
    }
}
