package com.talvovia.finaletools;

/**
 * Settings row 58: the thickness of a thin barline.
 */
final class Settings58 extends Settings {

    /**
     * @param fx the document
     * @param version the document's version (the row is the same in every version)
     */
    Settings58(Pdk fx, Version version) {
        super(fx, Extag.XOT_SETTINGS_58);
    }

    /** The thickness of a thin barline, in EFIX (1/64 EVPU). */
    short getBarlineThinThickness() {
        return getValues(0);
    }
}
