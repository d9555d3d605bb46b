package com.talvovia.finaletools;

/**
 * One place of a staff list: the staff shown at that place (inci is the slot less one) and its
 * vertical distance from the top of the system.
 */
final class InstrumentUsed extends Other {

    /** The cmper of the score's own staff list. */
    static final short GLOBAL = 0;

    private short inst = 0;

    private int separ = 0;

    InstrumentUsed(Pdk fx) {
        super(fx, Extag.OT_INSTRUMENT_USED);
    }

    /** The staff at this place. */
    short getInst() {
        return inst;
    }

    /** Sets the staff at this place. */
    void setInst(short inst) {
        this.inst = inst;
    }

    /** Sets the distance from the top of the system, negative downwards. */
    void setSepar(int separ) {
        this.separ = separ;
    }
}
