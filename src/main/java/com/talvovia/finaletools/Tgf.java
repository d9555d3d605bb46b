package com.talvovia.finaletools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The frame of one staff, measure and layer: its entries in order. Smallest form, for the export
 * logic to compile and be tested; the full class (frames kept in the document) is helper frames'
 * work, to reconcile with this one.
 */
final class Tgf {

    /** The entry numbers the document gave so far. */
    private static final AtomicInteger LAST_ENTNUM = new AtomicInteger();

    /** The entries in order. */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * @param fx the document
     * @param version the document's version
     */
    Tgf(Pdk fx, Version version) {
    }

    /**
     * Loads the frame of a staff, measure and layer.
     *
     * @param inst the staff list (GLOBAL)
     * @param slot the staff's slot
     * @param meas the measure
     * @param layer the layer (0-based)
     * @param readOnly whether the frame is only read
     * @return true
     */
    boolean load(short inst, short slot, short meas, short layer, boolean readOnly) {
        entries.clear();
        return true;
    }

    /** The number of entries. */
    short getNumEntries() {
        return (short) entries.size();
    }

    /** The entry at an index, null past the end. */
    Entry getEntry(int index) {
        return index < entries.size() ? entries.get(index) : null;
    }

    /** Inserts new entries at an index. */
    void insertEntry(short at, short count) {
        for (int i = 0; i < count; i++) {
            entries.add(at, new Entry());
        }
    }

    /** Saves the frame; the document numbers its new entries. */
    boolean saveAndReload() {
        try {
            Field entnum = Entry.class.getDeclaredField("entnum");
            entnum.setAccessible(true);
            for (Entry e : entries) {
                if (e.getEntnum() == 0) {
                    entnum.setInt(e, LAST_ENTNUM.incrementAndGet());
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
