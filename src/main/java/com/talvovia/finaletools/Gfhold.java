package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

/**
 * One staff's measure, keyed by the staff (cmper1) and the measure (cmper2): the frame of each
 * layer and the measure's clefs. The clef is either the measure's one clef or, when the measure has
 * a clef list, the list's number (its ClefElement cmper). The host creates or updates the record
 * when a frame of the measure is saved. A loaded record hands out its clef changes in EDU order.
 */
final class Gfhold extends Detail {

    private final Pdk fx;

    private short[] frames;

    private short clef = 0;

    private boolean clefList = false;

    /** The EDUs of the measure's clef changes, read when the record is loaded. */
    private transient int[] clefEdus = new int[0];

    /** The clefs of the measure's clef changes. */
    private transient short[] clefs = new short[0];

    /** The next clef change not yet handed out. */
    private transient int nextClef = 0;

    Gfhold(Pdk fx) {
        super(fx, Extag.DT_GFHOLD);
        this.fx = fx;
        frames = new short[fx.getMaxLayers()];
    }

    /** Loads the record of a staff and a measure, and reads its clef changes. */
    boolean load(short inst, short meas) {
        if (!load(inst, meas, (short) 0)) {
            return false;
        }
        readClefs();
        return true;
    }

    /** Creates the record of a staff and a measure. */
    boolean create(short inst, short meas) {
        return create(inst, meas, (short) 0);
    }

    /** The frame of a layer: greater than 0 when the layer has entries in the measure. */
    short getFrame(short layer) {
        return frames[layer];
    }

    /** Sets the frame of a layer, 0 for none: the host's work when it saves a frame. */
    void setFrame(short layer, short frame) {
        frames[layer] = frame;
    }

    /** The measure's clef, or the number of its clef list. */
    short getClef() {
        return clef;
    }

    /** Sets the measure's clef, or the number of its clef list. */
    void setClef(short clef) {
        this.clef = clef;
    }

    /** Whether the measure has a clef list. */
    boolean isClefList() {
        return clefList;
    }

    /** Sets whether the measure has a clef list. */
    void setClefList(boolean clefList) {
        this.clefList = clefList;
    }

    /** Reads the clef changes: the list's clefs in order, or the one clef at EDU 0. */
    private void readClefs() {
        nextClef = 0;
        if (!clefList) {
            clefEdus = new int[] {0};
            clefs = new short[] {clef};
            return;
        }
        List<ClefElement> list = new ArrayList<>();
        for (ClefElement element = new ClefElement(fx); element.load(clef, (short) list.size());
                element = new ClefElement(fx)) {
            list.add(element);
        }
        clefEdus = new int[list.size()];
        clefs = new short[list.size()];
        for (int i = 0; i < list.size(); i++) {
            clefEdus[i] = list.get(i).getClefEdu();
            clefs[i] = list.get(i).getClef();
        }
    }

    /** Whether a clef change remains that has not been handed out. */
    boolean isMoreClefs() {
        return nextClef < clefs.length;
    }

    /** The EDU of the next clef change. */
    int getClefEdus() {
        return clefEdus[nextClef];
    }

    /** Hands out the next clef change: its clef. */
    short nextClef() {
        return clefs[nextClef++];
    }

    /** The clef in effect at the end of a loaded measure (0, the treble clef, for an empty list). */
    short getEndClef() {
        return clefs.length == 0 ? 0 : clefs[clefs.length - 1];
    }

    /** The clef in effect at a place of the loaded measure: that of the last change at or before it. */
    Clef findClef(int edu) {
        short found = clefs.length == 0 ? 0 : clefs[0];
        for (int i = 0; i < clefs.length && clefEdus[i] <= edu; i++) {
            found = clefs[i];
        }
        return new Clef(fx, found);
    }
}
