package com.talvovia.finaletools;

/**
 * Common drum staff settings, 2010 format.
 */
abstract class DrumStaffData2010
    extends OtherNoInci {
  /**
   * Which drum library to use for this instrument.
   */
  private short whichDrumLib = 0;
  
  /**
   * Constructor.
   *
   * @param pdk the pdk we belong to.
   * @param tag the extension tag
   */
  DrumStaffData2010(Pdk pdk,
                Extag tag) {
    super(pdk, tag);
  }

  /**
   * Get the library to use.
   *
   * @return the index
   */
  public short getWhichDrumLib() {
    return this.whichDrumLib;
  }
  
  /**
   * Set the library to use.
   *
   * @param index the index
   */
  public void setWhichDrumLib(short index) {
    this.whichDrumLib = index;
  }
}
