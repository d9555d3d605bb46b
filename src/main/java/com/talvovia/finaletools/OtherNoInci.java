package com.talvovia.finaletools;

/**
 * A record of the document that has one instance for each cmper: its inci is always 0.
 */
abstract class OtherNoInci extends Other {

    OtherNoInci(Pdk fx, Extag tag) {
        super(fx, tag);
    }

    OtherNoInci(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** Creates the record at the cmper; -1 allocates the next free cmper. */
    boolean create(short cmper) {
        return create(cmper, (short) 0);
    }

    /** Loads the record at the cmper. */
    boolean load(short cmper) {
        return load(cmper, (short) 0);
    }

    /** Loads the last record before the cmper. */
    boolean previous(short cmper) {
        return previous(cmper, (short) 0);
    }

    /** Loads the first record after the cmper. */
    boolean next(short cmper) {
        return next(cmper, (short) 0);
    }
}
