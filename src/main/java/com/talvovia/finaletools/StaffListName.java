/*
 * String record stored under OT_STAFF_LIST_NAME; behaviour inherited from OtherString.
 */
package com.talvovia.finaletools;

final class StaffListName extends OtherString {
    public StaffListName(
        Pdk pdk)
    {
        super(pdk, Extag.OT_STAFF_LIST_NAME);
    }
}
