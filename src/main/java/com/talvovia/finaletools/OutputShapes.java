package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The shapes of one kind that a part has open while it is exported, each on the number that
 * tells it apart from the others open at the same time (its index plus one). A shape (its cmper
 * on one staff) keeps its number from its start to its end; once both ends were seen, the number
 * is freed when the ids are cleared.
 */
abstract class OutputShapes {

    /** MusicXML tells up to six shapes of a kind open at the same time apart. */
    private static final int MAX_SHAPES = 6;

    /** The numbers, with the shape on each. */
    private final List<Slot> slots = new ArrayList<>();

    /** Every shape that got a number, in order, for the finish after the part. */
    final List<Slot> made = new ArrayList<>();

    /** One number and the shape on it. */
    static class Slot {

        /** The shape's cmper. */
        private short cmper = 0;

        /** The staff (1-based in the part, 0 for a single staff) the shape is on. */
        private int staff = 0;

        /** Whether a shape holds the number. */
        private boolean used = false;

        /** Whether the shape's start was seen. */
        private boolean started = false;

        /** Whether the shape's end was seen. */
        private boolean ended = false;

        /** The layout of the entry the shape starts on, or null. */
        private EntryMetrics startEntryMetrics = null;

        /** The layout of the entry the shape ends on, or null. */
        private EntryMetrics endEntryMetrics = null;

        /** The note the shape starts on, or null. */
        private Note startNote = null;

        /** The note the shape ends on, or null. */
        private Note endNote = null;

        /** The element written at the shape's start, or null. */
        Element start = null;

        /** The element written at the shape's end, or null. */
        Element stop = null;

        /** Whether the shape's start was seen and its end not yet. */
        boolean isOpen() {
            return used && started && !ended;
        }
    }

    /** A new slot of the kind's own. */
    abstract Slot newSlot();

    /** The slot of a number (index). */
    Slot slot(int index) {
        return slots.get(index);
    }

    /** The slots. */
    List<Slot> slots() {
        return slots;
    }

    /**
     * The index of a shape's number: the one it holds, else a free one.
     *
     * @param cmper the shape's cmper
     * @param staff the staff (1-based in the part, 0 for a single staff)
     * @return the index, -1 when all numbers are held
     */
    int getShapeIndex(short cmper, int staff) {
        return shapeIndex(cmper, staff, false);
    }

    /**
     * The index of a shape's number: the one it holds, else a free one.
     *
     * @param cmper the shape's cmper
     * @param staff the staff (1-based in the part, 0 for a single staff)
     * @param recycle whether the numbers of shapes whose ends were both seen are free at once
     * @return the index, -1 when all numbers are held
     */
    int shapeIndex(short cmper, int staff, boolean recycle) {
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (s.used && s.cmper == cmper && s.staff == staff && !(recycle && isDone(i))) {
                return i;
            }
        }
        int index = -1;
        for (int i = 0; i < slots.size() && index < 0; i++) {
            if (!slots.get(i).used || (recycle && isDone(i))) {
                index = i;
            }
        }
        if (index < 0) {
            if (slots.size() == MAX_SHAPES) {
                return -1;
            }
            index = slots.size();
            slots.add(null);
        }
        Slot s = newSlot();
        s.cmper = cmper;
        s.staff = staff;
        s.used = true;
        slots.set(index, s);
        made.add(s);
        return index;
    }

    /** Frees the numbers of the shapes whose ends were both seen. */
    void clearIDs() {
        for (int i = 0; i < slots.size(); i++) {
            if (isDone(i)) {
                slots.get(i).used = false;
            }
        }
    }

    /** Whether any shape holds a number. */
    boolean inUse() {
        for (Slot s : slots) {
            if (s.used) {
                return true;
            }
        }
        return false;
    }

    /** Whether both ends of the shape on a number were seen. */
    boolean isDone(int index) {
        Slot s = slots.get(index);
        return s.used && s.started && s.ended;
    }

    /** Sets the layout of the entry the shape starts on, which marks its start as seen. */
    void setStartEntryMetrics(int index, EntryMetrics metrics) {
        slots.get(index).startEntryMetrics = metrics;
        slots.get(index).started = true;
    }

    /** Sets the layout of the entry the shape ends on, which marks its end as seen. */
    void setEndEntryMetrics(int index, EntryMetrics metrics) {
        slots.get(index).endEntryMetrics = metrics;
        slots.get(index).ended = true;
    }

    /** Sets the note the shape starts on. */
    void setStartNote(int index, Note note) {
        slots.get(index).startNote = note;
    }

    /** Sets the note the shape ends on. */
    void setEndNote(int index, Note note) {
        slots.get(index).endNote = note;
    }

    /** Keeps the element written at the start or end of the shape on a number. */
    void setElement(int index, boolean stop, Element element) {
        if (stop) {
            slots.get(index).stop = element;
        } else {
            slots.get(index).start = element;
        }
    }

}
