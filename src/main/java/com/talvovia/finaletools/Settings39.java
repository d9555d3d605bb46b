package com.talvovia.finaletools;

/**
 * Settings row 39: the page scaling of the score and of the parts.
 */
final class Settings39 extends Settings {

    Settings39(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_39);
        setValues(0, (short) 100);
    }

    /** The score's page scaling, in percent. */
    short getScorePageScaling() {
        return getValues(0);
    }

    /** Sets the score's page scaling, in percent. */
    void setScorePageScaling(short percent) {
        setValues(0, percent);
    }
}
