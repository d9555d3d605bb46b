package com.talvovia.finaletools;

/**
 * One measure of the document, with its time signature: beats of divbeat EDUs each.
 */
final class MeasureSpec extends OtherNoInci {

    private short beats = 4;

    private short divbeat = 1024;

    MeasureSpec(Pdk fx, Version version) {
        super(fx, Extag.OT_MEASURE_SPEC, version);
    }

    /** The number of beats. */
    short getBeats() {
        return beats;
    }

    /** Sets the number of beats. */
    void setBeats(short beats) {
        this.beats = beats;
    }

    /** The length of a beat in EDUs. */
    short getDivbeat() {
        return divbeat;
    }

    /** Sets the length of a beat in EDUs. */
    void setDivbeat(short divbeat) {
        this.divbeat = divbeat;
    }

    private boolean dynam = false;

    /** Sets whether the measure holds expressions (score expressions point at it). */
    void setDynam(boolean dynam) {
        this.dynam = dynam;
    }
}
