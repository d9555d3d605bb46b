package com.talvovia.finaletools;

/**
 * Settings row 67: the thickness of a heavy barline and the spaces of double and final barlines.
 */
final class Settings67 extends Settings {

    Settings67(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_67);
    }

    /** The thickness of a heavy barline, in EFIX (1/64 EVPU). */
    short getBarlineHeavyThickness() {
        return getValues(0);
    }

    /** The space between the two lines of a double barline, in EFIX. */
    short getBarlineDblSpace() {
        return getValues(1);
    }

    /** The space between the two lines of a final barline, in EFIX. */
    short getBarlineFinalSpace() {
        return getValues(2);
    }
}
