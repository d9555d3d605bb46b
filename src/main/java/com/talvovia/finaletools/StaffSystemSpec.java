package com.talvovia.finaletools;

/**
 * One system of the document's layout.
 */
final class StaffSystemSpec extends OtherNoInci {

    private boolean instList = false;

    private short bottom = 0;

    StaffSystemSpec(Pdk fx, Version version) {
        super(fx, Extag.OT_STAFF_SYSTEM_SPEC, version);
    }

    /** Sets whether the system shows its own staff list. */
    void setInstList(boolean instList) {
        this.instList = instList;
    }

    /** The bottom margin of the system. */
    short getBottom() {
        return bottom;
    }

    /** Sets the bottom margin of the system. */
    void setBottom(short bottom) {
        this.bottom = bottom;
    }
}
