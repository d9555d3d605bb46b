package com.talvovia.finaletools;

/**
 * Drum staff settings for a staff style, 2010 format.
 */
final class DrumStaffStyle2010
    extends DrumStaffData2010 {
  /**
   * Constructor.
   *
   * @param pdk the pdk we belong to.
   */
  DrumStaffStyle2010(Pdk pdk) {
    super(pdk, Extag.OT_DRUM_STAFF_STYLE_2010);
  }
}
