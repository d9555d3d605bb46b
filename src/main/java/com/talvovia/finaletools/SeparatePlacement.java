package com.talvovia.finaletools;

/**
 * The placement of an item on one staff where it is placed apart from its placement on the
 * other staves: the staff and the offsets from the item's own position.
 */
abstract class SeparatePlacement extends Other {

    /** The staff the placement is for. */
    private short inst = 0;

    /** The horizontal offset in EVPUs. */
    private int horzOff = 0;

    /** The vertical offset in EVPUs. */
    private int vertOff = 0;

    SeparatePlacement(Pdk fx, Extag tag) {
        super(fx, tag);
    }
}
