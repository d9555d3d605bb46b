package com.talvovia.finaletools;

/**
 * A detail that an entry has at most once: its inci is always 0.
 */
abstract class EntryDetailNoInci extends EntryDetail {

    EntryDetailNoInci(Pdk fx, Extag tag) {
        super(fx, tag);
    }

    /** Creates the detail for the entry. */
    boolean create(int entnum) {
        return create(entnum, (short) 0);
    }

    /** Loads the detail of the entry. */
    boolean load(int entnum) {
        return load(entnum, (short) 0);
    }
}
