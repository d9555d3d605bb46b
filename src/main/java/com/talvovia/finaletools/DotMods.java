package com.talvovia.finaletools;

/**
 * An array of these items describe numeric values for dots, per note.
 */
final class DotMods
    extends EntryDetail {
  /**
   * The ID of the note to apply the values to.
   */
  private short noteID = 0;
  
  /**
   * The horizontal position of the dot.
   */
  private short horizPos = 0;

  /**
   * The vertical position of the dot.
   */
  private short vertPos = 0;

  /**
   * The interspacing - i.e., space between all dots.
   */
  private short interspacing = 0;
  
  /**
   * Constructor for dot modifications.
   *
   * @param pdk the pdk we belong to
   */
  DotMods(Pdk pdk) {
    super(pdk, Extag.ED_DOT_MODS);
  }

  /**
   * Get the note ID value.
   *
   * @return the short
   */
  public short getNoteID() {
    return this.noteID;
  }
  
  /**
   * Set the note ID value.
   *
   * @param noteID the short
   */
  public void setNoteID(short noteID) {
    this.noteID = noteID;
  }

  /**
   * Get the horizontal position.
   *
   * @return the position
   */
  public short getHorizPos() {
    return this.horizPos;
  }
  
  /**
   * Set the horizontal position.
   *
   * @param horizPos the position
   */
  public void setHorizPos(short horizPos) {
    this.horizPos = horizPos;
  }
  
  /**
   * Get the vertical position.
   *
   * @return the position
   */
  public short getVertPos() {
    return this.vertPos;
  }
  
  /**
   * Set the vertical position.
   *
   * @param vertPos the position
   */
  public void setVertPos(short vertPos) {
    this.vertPos = vertPos;
  }
  
  /**
   * Get the interspacing value.
   *
   * @return the spacing
   */
  public short getInterspacing() {
    return this.interspacing;
  }
  
  /**
   * Set the interspacing value.
   *
   * @param interspacing the spacing
   */
  public void setInterspacing(short interspacing) {
    this.interspacing = interspacing;
  }
}
