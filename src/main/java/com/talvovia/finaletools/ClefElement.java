package com.talvovia.finaletools;

/**
 * One clef of a frame's clef list (cmper is the list, inci the place in it): the clef, the EDU
 * in the measure where it starts, its size in percent and its vertical offset.
 */
final class ClefElement extends Other {

    private short clef = 0;

    private short clefEdu = 0;

    private short percent = 100;

    private short offset = 0;

    /** A clef element of the document. */
    ClefElement(Pdk fx) {
        super(fx, Extag.XOT_CLEF_ELEMENT);
    }

    /** The host's clef value. */
    short getClef() {
        return clef;
    }

    /** Sets the host's clef value. */
    void setClef(short clef) {
        this.clef = clef;
    }

    /** The EDU in the measure where the clef starts. */
    short getClefEdu() {
        return clefEdu;
    }

    /** Sets the EDU in the measure where the clef starts. */
    void setClefEdu(short clefEdu) {
        this.clefEdu = clefEdu;
    }

    /** Sets the clef's size in percent. */
    void setPercent(short percent) {
        this.percent = percent;
    }

    /** Sets the clef's vertical offset. */
    void setOffset(short offset) {
        this.offset = offset;
    }

    /** Takes the clef, its start, size and offset from another element of a list. */
    void copyFrom(ClefElement other) {
        clef = other.clef;
        clefEdu = other.clefEdu;
        percent = other.percent;
        offset = other.offset;
    }
}
