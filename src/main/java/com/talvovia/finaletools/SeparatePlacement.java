package com.talvovia.finaletools;

/**
 * The placement of an item on one staff where it is placed apart from its placement on the
 * other staves.
 */
abstract class SeparatePlacement extends Other {

    SeparatePlacement(Pdk fx, Extag tag) {
        super(fx, tag);
    }
}
