package com.talvovia.finaletools;

/**
 * A tuplet starting on an entry: its number of notes of a value in the time of a number of
 * another value, and how it is shown. Smallest form, for the export logic to compile and be
 * tested; the full record is helper frames' work, to reconcile with this one.
 */
final class Tuplet extends EntryDetail {

    private short tupNum = 0;

    private short tupSymDur = 0;

    private short refNum = 0;

    private short refDur = 0;

    private short posStyle = 0;

    private short numStyle = 0;

    private short brackStyle = 0;

    private boolean autoBrack = false;

    /**
     * @param fx the document
     * @param version the document's version
     */
    Tuplet(Pdk fx, Version version) {
        super(fx, Extag.ED_TUPLET, version);
    }

    /** Takes the ratio and note value of an imported time modification. */
    void setFromTimeMod(TimeModification tmod, int level) {
        tupNum = (short) tmod.getActualNotes();
        refNum = (short) tmod.getNormalNotes();
        tupSymDur = (short) tmod.getNormalDura();
        refDur = tupSymDur;
    }

    /** The number of notes. */
    short getTupNum() {
        return tupNum;
    }

    /** The value of the notes (EDUs). */
    short getTupSymDur() {
        return tupSymDur;
    }

    /** The number of notes of the reference value the tuplet takes the time of. */
    short getRefNum() {
        return refNum;
    }

    /** The reference value (EDUs). */
    short getRefDur() {
        return refDur;
    }

    /** The placement, in the bits from 16 on: 1 stem side, 2 note side, 3 above, 4 below. */
    short getPosStyle() {
        return posStyle;
    }

    /** Sets the placement. */
    void setPosStyle(short posStyle) {
        this.posStyle = posStyle;
    }

    /** The number shown: 0 none, 1 the number, 2 the ratio. */
    short getNumStyle() {
        return numStyle;
    }

    /** Sets the number shown. */
    void setNumStyle(short numStyle) {
        this.numStyle = numStyle;
    }

    /** The bracket, 0 for none. */
    short getBrackStyle() {
        return brackStyle;
    }

    /** Sets the bracket. */
    void setBrackStyle(short brackStyle) {
        this.brackStyle = brackStyle;
    }

    /** Whether the bracket is shown only where no beam spans the tuplet. */
    boolean isAutoBrack() {
        return autoBrack;
    }

    /** Sets whether the bracket is shown only where no beam spans the tuplet. */
    void setAutoBrack(boolean autoBrack) {
        this.autoBrack = autoBrack;
    }
}
