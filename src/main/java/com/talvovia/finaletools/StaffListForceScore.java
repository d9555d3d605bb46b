/*
 * Staff list variant stored under OT_STAFF_LIST_FORCE_SCORE; behaviour inherited from StaffList.
 */
package com.talvovia.finaletools;

class StaffListForceScore extends StaffList {
    public StaffListForceScore(
        Pdk pdk)
    {
        super(pdk, Extag.OT_STAFF_LIST_FORCE_SCORE);
    }
}
