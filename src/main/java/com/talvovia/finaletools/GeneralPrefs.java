package com.talvovia.finaletools;

/**
 * The document's general preferences that export reads: whether flagged grace notes are always
 * slashed, whether secondary beams extend over rests, and whether rests do not float.
 */
final class GeneralPrefs extends Prefs {

    private boolean alwaysSlashGrace = false;

    private boolean secondaryBeamsOverRest = false;

    private boolean noFloatRests = false;

    GeneralPrefs(Pdk fx, Version version) {
        super(fx, Extag.PF_GENERAL_PREFS, version);
    }

    /** Loads the document's general preferences (preference 0). */
    boolean load() {
        return load((short) 0);
    }

    /** Whether flagged grace notes are always slashed. */
    boolean isAlwaysSlashGrace() {
        return alwaysSlashGrace;
    }

    /** Whether secondary beams extend over rests. */
    boolean isSecondaryBeamsOverRest() {
        return secondaryBeamsOverRest;
    }

    /** Whether rests do not float: a layer's rest offset applies to every rest. */
    boolean isNoFloatRests() {
        return noFloatRests;
    }
}
