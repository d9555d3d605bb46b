package com.talvovia.finaletools;

/**
 * Drum staff settings for an instrument.
 */
final class DrumStaff
    extends DrumStaffData {
  /**
   * Constructor.
   *
   * @param pdk the pdk we belong to.
   */
  DrumStaff(Pdk pdk) {
    super(pdk, Extag.OT_DRUM_STAFF);
  }
}
