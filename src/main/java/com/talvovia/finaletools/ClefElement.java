package com.talvovia.finaletools;

/**
 * One clef of a measure's clef list: the clef and the EDU where it takes effect. Its cmper is the
 * list, its inci the clef's place in the list.
 */
final class ClefElement extends Other {

    private short clef = 0;

    private short clefEdu = 0;

    ClefElement(Pdk fx) {
        super(fx, Extag.XOT_CLEF_ELEMENT);
    }

    /** The clef. */
    short getClef() {
        return clef;
    }

    /** The EDU in the measure where the clef takes effect. */
    short getClefEdu() {
        return clefEdu;
    }
}
