/*
 * Staff list variant stored under OT_STAFF_LIST_FORCE_PARTS; behaviour inherited from StaffList.
 */
package com.talvovia.finaletools;

class StaffListForceParts extends StaffList {
    public StaffListForceParts(
        Pdk pdk)
    {
        super(pdk, Extag.OT_STAFF_LIST_FORCE_PARTS);
    }
}
