package com.talvovia.finaletools;

/**
 * A staff's measure: its frames and clef changes. Smallest form, for the export logic to compile;
 * the full class is helper frames' work, to reconcile with this one.
 */
final class Gfhold {

    /**
     * @param fx the document
     */
    Gfhold(Pdk fx) {
    }
}
