package com.talvovia.finaletools;

/**
 * An articulation on an entry: which articulation definition it shows and how far it is moved
 * from the definition's position.
 */
final class ArticulationDetail extends EntryDetail {

    /** The articulation definition's number. */
    private short imrkdef = 0;

    /** The horizontal offset (EVPUs). */
    private short posadd = 0;

    /** The vertical offset (EVPUs). */
    private short noteadd = 0;

    /** The horizontal offset of the second symbol of a horizontally iterant definition (EVPUs). */
    private short posadder = 0;

    /** The vertical offset at the low note (EVPUs). */
    private short lonoadd = 0;

    /** A detail of the document, to load or create. */
    ArticulationDetail(Pdk fx) {
        super(fx, Extag.ED_ARTICULATION);
    }

    /** The articulation definition's number. */
    short getImrkdef() {
        return imrkdef;
    }

    /** Sets the articulation definition's number. */
    void setImrkdef(short imrkdef) {
        this.imrkdef = imrkdef;
    }

    /** The horizontal offset (EVPUs). */
    short getPosadd() {
        return posadd;
    }

    /** Sets the horizontal offset (EVPUs). */
    void setPosadd(short posadd) {
        this.posadd = posadd;
    }

    /** The vertical offset (EVPUs). */
    short getNoteadd() {
        return noteadd;
    }

    /** Sets the vertical offset (EVPUs). */
    void setNoteadd(short noteadd) {
        this.noteadd = noteadd;
    }

    /** The horizontal offset of the second symbol (EVPUs). */
    short getPosadder() {
        return posadder;
    }

    /** Sets the horizontal offset of the second symbol (EVPUs). */
    void setPosadder(short posadder) {
        this.posadder = posadder;
    }

    /** The vertical offset at the low note (EVPUs). */
    short getLonoadd() {
        return lonoadd;
    }

    /** Sets the vertical offset at the low note (EVPUs). */
    void setLonoadd(short lonoadd) {
        this.lonoadd = lonoadd;
    }
}
