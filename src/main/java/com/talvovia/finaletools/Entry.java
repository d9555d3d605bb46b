package com.talvovia.finaletools;

/**
 * One entry of a frame: a note, chord or rest. The host gives every entry a unique number.
 */
final class Entry {

    private int entnum = 0;

    /** The entry's unique number, which keys its entry details. */
    int getEntnum() {
        return entnum;
    }

    private boolean secondaryBeam = false;

    private boolean crossStaff = false;

    /** Sets whether the entry has secondary beam details (beam breaks, cross-staff beams). */
    void setSecondaryBeam(boolean secondaryBeam) {
        this.secondaryBeam = secondaryBeam;
    }

    /** Sets whether some of the entry's notes stand on another staff. */
    void setCrossStaff(boolean crossStaff) {
        this.crossStaff = crossStaff;
    }

    private int elldur = 0;

    private boolean staffExprDetail = false;

    /** The entry's elapsed duration in EDUs, which the host computes. */
    int getElldur() {
        return elldur;
    }

    /** Sets whether the entry carries staff expression details. */
    void setStaffExprDetail(boolean staffExprDetail) {
        this.staffExprDetail = staffExprDetail;
    }

    private boolean note = false;

    private boolean graceNote = false;

    private boolean v2 = false;

    private boolean beamBit = false;

    private boolean freezeStem = false;

    private boolean upstemBit = false;

    private short dura = 0;

    private boolean tupletStart = false;

    /** Whether the entry is a note or chord (else a rest). */
    boolean isNote() {
        return note;
    }

    /** Sets whether the entry is a note or chord (else a rest). */
    void setNote(boolean note) {
        this.note = note;
    }

    /** Whether the entry is a grace note. */
    boolean isGraceNote() {
        return graceNote;
    }

    /** Sets whether the entry is a grace note. */
    void setGraceNote(boolean graceNote) {
        this.graceNote = graceNote;
    }

    /** Whether the entry is in the layer's second voice. */
    boolean isV2() {
        return v2;
    }

    /** Sets whether the entry is in the layer's second voice. */
    void setV2(boolean v2) {
        this.v2 = v2;
    }

    /** Whether the entry starts a new beam. */
    boolean isBeamBit() {
        return beamBit;
    }

    /** Sets whether the entry starts a new beam. */
    void setBeamBit(boolean beamBit) {
        this.beamBit = beamBit;
    }

    /** Whether the entry's stem direction is frozen. */
    boolean isFreezeStem() {
        return freezeStem;
    }

    /** Sets whether the entry's stem direction is frozen. */
    void setFreezeStem(boolean freezeStem) {
        this.freezeStem = freezeStem;
    }

    /** Whether the entry's frozen stem goes up. */
    boolean isUpstemBit() {
        return upstemBit;
    }

    /** Sets whether the entry's frozen stem goes up. */
    void setUpstemBit(boolean upstemBit) {
        this.upstemBit = upstemBit;
    }

    /** The entry's note value (EDUs). */
    short getDura() {
        return dura;
    }

    /** Sets the entry's note value (EDUs). */
    void setDura(short dura) {
        this.dura = dura;
    }

    /** Whether tuplets start on the entry (it has tuplet details). */
    boolean isTupletStart() {
        return tupletStart;
    }

    /** Sets whether tuplets start on the entry (it has tuplet details). */
    void setTupletStart(boolean tupletStart) {
        this.tupletStart = tupletStart;
    }
}
