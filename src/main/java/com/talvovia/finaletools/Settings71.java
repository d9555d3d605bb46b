package com.talvovia.finaletools;

/**
 * Settings row 71: the style of the wings of repeat barlines (see {@link Barlines.WingStyles}).
 */
final class Settings71 extends Settings {

    Settings71(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_71);
    }

    /** The style of the repeat wings. */
    short getRepeatWingStyle() {
        return getValues(0);
    }

    /** Sets the style of the repeat wings. */
    void setRepeatWingStyle(short style) {
        setValues(0, style);
    }
}
