package com.talvovia.finaletools;

/**
 * A detail attached to one entry. The entry number is kept as the detail's two cmpers: its high
 * half as cmper1, its low half as cmper2.
 */
abstract class EntryDetail extends Detail {

    EntryDetail(Pdk fx, Extag tag) {
        super(fx, tag);
    }

    EntryDetail(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** Creates the detail for the entry; inci -1 appends the next instance. */
    boolean create(int entnum, short inci) {
        return create((short) (entnum >> 16), (short) entnum, inci);
    }

    /** Loads the detail of the entry. */
    boolean load(int entnum, short inci) {
        return load((short) (entnum >> 16), (short) entnum, inci);
    }
}
