package com.talvovia.finaletools;

/**
 * One entry of a frame: a note, chord or rest. The host gives every entry a unique number.
 */
final class Entry {

    private int entnum = 0;

    /** The entry's unique number, which keys its entry details. */
    int getEntnum() {
        return entnum;
    }
}
