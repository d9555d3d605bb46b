/*
 * Staff list variant stored under OT_STAFF_LIST_PARTS; behaviour inherited from StaffList.
 */
package com.talvovia.finaletools;

class StaffListParts extends StaffList {
    public StaffListParts(
        Pdk pdk)
    {
        super(pdk, Extag.OT_STAFF_LIST_PARTS);
    }
}
