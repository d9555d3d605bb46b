package com.talvovia.finaletools;

/**
 * The baseline of chord symbols.
 */
final class ChordBaseline extends Baseline {

    ChordBaseline(Pdk fx) {
        super(fx, Extag.XDT_CHORD_BASELINE);
    }
}
