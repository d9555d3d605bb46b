package com.talvovia.finaletools;

/**
 * The baseline of chord fretboards.
 */
final class FretboardBaseline extends Baseline {

    FretboardBaseline(Pdk fx) {
        super(fx, Extag.XDT_FRETBOARD_BASELINE);
    }
}
