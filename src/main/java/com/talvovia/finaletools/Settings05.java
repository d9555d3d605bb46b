package com.talvovia.finaletools;

/**
 * Settings row 5: the height of the bracket of an ending (repeat ending).
 */
final class Settings05 extends Settings {

    Settings05(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_05);
    }

    /** The height of an ending's bracket above the staff, in EVPUs. */
    short getEndingBracketHeight() {
        return getValues(0);
    }
}
