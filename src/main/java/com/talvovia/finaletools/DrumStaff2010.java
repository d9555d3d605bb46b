package com.talvovia.finaletools;

/**
 * Drum staff settings for an instrument, 2010 format.
 */
final class DrumStaff2010
    extends DrumStaffData2010 {
  /**
   * Constructor.
   *
   * @param pdk the pdk we belong to.
   */
  DrumStaff2010(Pdk pdk) {
    super(pdk, Extag.OT_DRUM_STAFF_2010);
  }
}
