package com.talvovia.finaletools;

/**
 * What a measure's import remembers of the beam being read, to set the stems of a beam that
 * crosses staves: where the beam started, on which staff, with which stem, and whether it crosses.
 */
final class InputCrossStem {

    private short beamIndex = -1;

    private short beamStaff = 0;

    private boolean crossed = false;

    private String baseStem = "";

    private String beamStem = "";

    private short crossStaffIndex = -1;

    /** The index in its frame of the beam's first entry, -1 while no beam is open. */
    short getBeamIndex() {
        return beamIndex;
    }

    /** Sets the index of the beam's first entry, -1 for no beam. */
    void setBeamIndex(short beamIndex) {
        this.beamIndex = beamIndex;
    }

    /** The staff (0-based, of the part) the beam's first entry is shown on. */
    short getBeamStaff() {
        return beamStaff;
    }

    /** Sets the staff the beam's first entry is shown on. */
    void setBeamStaff(short beamStaff) {
        this.beamStaff = beamStaff;
    }

    /** Whether the beam crosses to another staff. */
    boolean isCrossed() {
        return crossed;
    }

    /** Sets whether the beam crosses to another staff. */
    void setCrossed(boolean crossed) {
        this.crossed = crossed;
    }

    /** The stem ("up" or "down") of the entries of the beam that stay on their own staff. */
    String getBaseStem() {
        return baseStem;
    }

    /** Sets the stem of the entries of the beam that stay on their own staff. */
    void setBaseStem(String baseStem) {
        this.baseStem = baseStem;
    }

    /** The stem the file gave the beam's first entry. */
    String getBeamStem() {
        return beamStem;
    }

    /** Sets the stem the file gave the beam's first entry. */
    void setBeamStem(String beamStem) {
        this.beamStem = beamStem;
    }

    /** The index in its frame of the last entry shown on another staff, -1 while none. */
    short getCrossStaffIndex() {
        return crossStaffIndex;
    }

    /** Sets the index of the last entry shown on another staff. */
    void setCrossStaffIndex(short crossStaffIndex) {
        this.crossStaffIndex = crossStaffIndex;
    }
}
