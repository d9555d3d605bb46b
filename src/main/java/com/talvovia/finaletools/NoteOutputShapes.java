package com.talvovia.finaletools;

/**
 * The notehead shapes of one kind (one table per kind) that a part has open while it is
 * exported: the entries and notes each starts and ends on, with their MIDI keys.
 */
final class NoteOutputShapes extends OutputShapes {

    /** One notehead shape. */
    private static final class NoteSlot extends Slot {

        private Entry startEntry = null;

        private Entry endEntry = null;

        private short startMidi = 0;

        private short endMidi = 0;
    }

    /** A new notehead shape slot. */
    @Override
    Slot newSlot() {
        return new NoteSlot();
    }

    /** The notehead shape on a number. */
    private NoteSlot shape(int index) {
        return (NoteSlot) slot(index);
    }

    /** Sets the entry the shape starts on. */
    void setStartEntry(int index, Entry entry) {
        shape(index).startEntry = entry;
    }

    /** Sets the entry the shape ends on. */
    void setEndEntry(int index, Entry entry) {
        shape(index).endEntry = entry;
    }

    /** Sets the MIDI key of the note the shape starts on. */
    void setStartMidi(int index, short midi) {
        shape(index).startMidi = midi;
    }

    /** Sets the MIDI key of the note the shape ends on. */
    void setEndMidi(int index, short midi) {
        shape(index).endMidi = midi;
    }
}
