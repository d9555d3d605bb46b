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

    /** The staff height all systems share, 0 when they differ or there are none; see computeAll. */
    private static short allEvpuStaffHeight = 0;

    /** The scaling all systems share, 0 when they differ or there are none. */
    private static short allPercent = 0;

    private short staffHeight = 0;

    private short ssysPercent = 100;

    /** The system's staff height, in 1/16 EVPU. */
    short getStaffHeight() {
        return staffHeight;
    }

    /** Sets the system's staff height, in 1/16 EVPU. */
    void setStaffHeight(short staffHeight) {
        this.staffHeight = staffHeight;
    }

    /** The system's scaling, in percent. */
    short getSsysPercent() {
        return ssysPercent;
    }

    /** Sets the system's scaling, in percent. */
    void setSsysPercent(short ssysPercent) {
        this.ssysPercent = ssysPercent;
    }

    /** Walks the document's systems and notes the staff height and scaling they all share. */
    static void computeAll(Pdk fx, Version version) {
        StaffSystemSpec spec = new StaffSystemSpec(fx, version);
        short height = 0;
        short percent = 0;
        boolean same = true;
        for (short system = 0; spec.next(system); system = spec.getCmper()) {
            short h = (short) (spec.getStaffHeight() / 16);
            same &= (height == 0 || height == h) && (percent == 0 || percent == spec.getSsysPercent());
            height = h;
            percent = spec.getSsysPercent();
        }
        allEvpuStaffHeight = same ? height : 0;
        allPercent = same ? percent : 0;
    }

    /** The staff height in EVPUs all systems share, as the last computeAll found it; 0 if none. */
    static short getAllEvpuStaffHeight() {
        return allEvpuStaffHeight;
    }

    /** The scaling all systems share, as the last computeAll found it; 0 if none. */
    static short getAllPercent() {
        return allPercent;
    }

    /** The system's first measure. */
    private short startMeas = 1;

    /** The measure after the system's last one. */
    private short endMeas = 1;

    /** The system's first measure. */
    short getStartMeas() {
        return startMeas;
    }

    /** The measure after the system's last one. */
    short getEndMeas() {
        return endMeas;
    }

    /** The system's top margin, left and right margins, in EVPUs. */
    private short top = 0;

    private short left = 0;

    private short right = 0;

    /** The system's top margin, in EVPUs. */
    short getTop() {
        return top;
    }

    /** The system's left margin, in EVPUs. */
    short getLeft() {
        return left;
    }

    /** The system's right margin, in EVPUs (negative inwards). */
    short getRight() {
        return right;
    }

    /** Sets the system's top margin, in EVPUs (negative downwards). */
    void setTop(short top) {
        this.top = top;
    }

    /** Sets the system's left margin, in EVPUs. */
    void setLeft(short left) {
        this.left = left;
    }

    /** Sets the system's right margin, in EVPUs (negative inwards). */
    void setRight(short right) {
        this.right = right;
    }
}
