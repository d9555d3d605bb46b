package com.talvovia.finaletools;

/**
 * A fretted instrument of the document (its cmper): the MIDI key of each open string, from the
 * highest string, and the fret of its capo.
 */
final class FretInstrument extends OtherNoInci {

    private short[] tuning = new short[0];

    private short capo = 0;

    FretInstrument(Pdk fx) {
        super(fx, Extag.XOT_FRET_INSTRUMENT);
    }

    /** The MIDI key of an open string (0-based from the highest), 0 for a string it does not have. */
    int getStringTuning(int string0) {
        return string0 >= 0 && string0 < tuning.length ? tuning[string0] : 0;
    }

    /** The fret of the capo, 0 for none. */
    int getCapo() {
        return capo;
    }
}
