/*
 * Staff list variant stored under OT_STAFF_LIST_SCORE; behaviour inherited from StaffList.
 */
package com.talvovia.finaletools;

class StaffListScore extends StaffList {
    public StaffListScore(
        Pdk pdk)
    {
        super(pdk, Extag.OT_STAFF_LIST_SCORE);
    }
}
