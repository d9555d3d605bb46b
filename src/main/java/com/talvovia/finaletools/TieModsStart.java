package com.talvovia.finaletools;

/**
 * How a tie that starts at one note of an entry is drawn.
 */
final class TieModsStart extends TieMods {

    TieModsStart(Pdk fx) {
        super(fx, Extag.ED_TIE_MODS_START);
    }
}
