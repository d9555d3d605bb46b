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
}
