package com.talvovia.finaletools;

/**
 * The size of one staff of a system, keyed by the system and the staff.
 */
final class StaffEnduction extends Detail {

    private short staffPercent = 100;

    StaffEnduction(Pdk fx) {
        super(fx, Extag.DT_STAFF_ENDUCTION);
    }

    /** Sets the staff's size in percent. */
    void setStaffPercent(short staffPercent) {
        this.staffPercent = staffPercent;
    }

    /** Creates the record for the system and the staff. */
    boolean create(short system, short inst) {
        return create(system, inst, (short) 0);
    }
}
