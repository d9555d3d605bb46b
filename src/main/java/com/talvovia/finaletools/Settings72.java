package com.talvovia.finaletools;

/**
 * Settings row 72: the length of the front hook of an ending's bracket.
 */
final class Settings72 extends Settings {

    Settings72(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_72);
    }

    /** The length of the hook at the start of an ending's bracket, in EVPUs. */
    short getFrontHookLength() {
        return getValues(0);
    }
}
