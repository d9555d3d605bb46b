package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame of one staff slot, measure and layer: its entries in order, as loaded from the
 * document. Entries are changed in place, inserted and deleted here, and reach the document when
 * the frame is saved.
 */
final class Tgf {

    private final Pdk fx;

    private short slot = 0;

    private short inst = 0;

    private short meas = 0;

    private short layer = 0;

    private List<Entry> entries = new ArrayList<>();

    Tgf(Pdk fx, Version version) {
        this.fx = fx;
    }

    /**
     * Loads the frame of a slot of a staff list, a measure and a layer. The flag tells whether the
     * frame is read for export (true) or written by import (false); both read the stored entries.
     */
    void load(short list, short slot, short meas, short layer, boolean export) {
        this.slot = slot;
        this.inst = fx.slotToInst(slot, list);
        this.meas = meas;
        this.layer = layer;
        entries = fx.loadFrame(inst, meas, layer);
    }

    /** The staff slot the frame was loaded for. */
    short getStaffSlot() {
        return slot;
    }

    /** The staff at the frame's slot. */
    short getInst() {
        return inst;
    }

    /** The frame's measure. */
    short getMeas() {
        return meas;
    }

    /** The frame's layer, 0-based. */
    short getLayer() {
        return layer;
    }

    /** The number of entries in the frame. */
    short getNumEntries() {
        return (short) entries.size();
    }

    /** The entry at an index, or null past the end. */
    Entry getEntry(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /** Inserts n new entries at an index. */
    void insertEntry(short at, short n) {
        for (int i = 0; i < n; i++) {
            entries.add(at, new Entry());
        }
    }

    /** Deletes n entries from an index. */
    void deleteEntry(short at, short n) {
        entries.subList(at, at + n).clear();
    }

    /** Saves the frame's entries to the document: new entries get their numbers, new notes their IDs. */
    void save() {
        fx.saveFrame(inst, meas, layer, entries);
    }

    /** Saves the frame and loads it again, with the durations the host computes. */
    void saveAndReload() {
        save();
        entries = fx.loadFrame(inst, meas, layer);
    }

    /** Lets the frame's entries go. */
    void free() {
        entries = new ArrayList<>();
    }
}
