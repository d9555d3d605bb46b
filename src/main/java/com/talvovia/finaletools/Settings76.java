package com.talvovia.finaletools;

/**
 * Settings row 76: the system scaling of the score and of the parts, and the length of the back
 * hook of an ending's bracket.
 */
final class Settings76 extends Settings {

    Settings76(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_76);
        setValues(0, (short) 100);
    }

    /** The score's system scaling, in percent. */
    short getScoreSystemScaling() {
        return getValues(0);
    }

    /** Sets the score's system scaling, in percent. */
    void setScoreSystemScaling(short percent) {
        setValues(0, percent);
    }

    /** The length of the hook at the end of an ending's bracket, in EVPUs. */
    short getBackHookLength() {
        return getValues(1);
    }
}
