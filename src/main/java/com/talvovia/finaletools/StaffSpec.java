package com.talvovia.finaletools;

/**
 * One staff of the document (its cmper): how its stems are drawn and its alternate notation.
 */
final class StaffSpec extends OtherNoInci {

    private boolean showStems = true;

    private boolean stemDirAlwaysUp = false;

    private boolean stemDirAlwaysDown = false;

    private short altNotation = 0;

    private boolean rhythmicUpstem = false;

    StaffSpec(Pdk fx, Version version) {
        super(fx, Extag.OT_STAFF_SPEC, version);
    }

    /** Whether the staff shows stems. */
    boolean isShowStems() {
        return showStems;
    }

    /** Whether the staff's stems always point up. */
    boolean isStemDirAlwaysUp() {
        return stemDirAlwaysUp;
    }

    /** Whether the staff's stems always point down. */
    boolean isStemDirAlwaysDown() {
        return stemDirAlwaysDown;
    }

    /** The staff's alternate notation: 0 none, 2 rhythmic notation. */
    short getAltNotation() {
        return altNotation;
    }

    /** Whether the stems of rhythmic notation point up. */
    boolean isRhythmicUpstem() {
        return rhythmicUpstem;
    }
}
