package com.talvovia.finaletools;

/**
 * How a tie that ends at one note of an entry is drawn.
 */
final class TieModsEnd extends TieMods {

    TieModsEnd(Pdk fx) {
        super(fx, Extag.ED_TIE_MODS_END);
    }
}
