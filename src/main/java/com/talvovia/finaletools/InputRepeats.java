package com.talvovia.finaletools;

import java.util.Map;
import java.util.TreeMap;

/**
 * The repeat structure an import builds: the measures where endings start and where back repeats
 * close them.
 */
final class InputRepeats {

    /** By measure: true where an ending starts, false where a back repeat closes one. */
    private final Map<Short, Boolean> endings = new TreeMap<>();

    /**
     * Notes an ending made in a measure.
     *
     * @param measure the measure
     * @param start true for the start of an ending, false for a back repeat that closes one
     */
    void addEndingData(short measure, boolean start) {
        endings.put(measure, start);
    }
}
