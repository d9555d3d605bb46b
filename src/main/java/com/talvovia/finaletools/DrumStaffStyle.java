package com.talvovia.finaletools;

/**
 * Drum staff settings for a staff style.
 */
final class DrumStaffStyle
    extends DrumStaffData {
  /**
   * Constructor.
   *
   * @param pdk the pdk we belong to.
   */
  DrumStaffStyle(Pdk pdk) {
    super(pdk, Extag.OT_DRUM_STAFF_STYLE);
  }
}
