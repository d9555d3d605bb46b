/*
 * Abstract base for records addressed by a cmper and inci pair, tagged with an Extag and a
 * Version. Creating, loading, saving, deleting and stepping are all handed to the Pdk, which
 * receives this object itself along with any requested cmper and inci. load, previous and next
 * make the same loadOther call and differ only in its last argument: 0, -1 or 1.
 */
package com.talvovia.finaletools;

abstract class Other
{
  private static final String separator = "";
  
  private short cmper = 0;
  private short inci = 0;
  
  /**
   * The two-argument constructor sets this to Version.FIN_2K, and the other constructors take it
   * from the caller or the source object.
   */
  private final Version version;
  private final Pdk fx;
  private final Extag tag;
  /**
   * tagValue and versionValue are read once at construction, and being final they stay matched to
   * the tag and version they came from.
   */
  private final int tagValue;
  private final int versionValue;
  
  Other(final Pdk fx, final Extag tag)
  {
    this.fx = fx;
    this.tag = tag;
    this.tagValue = tag.getValue();
    this.version = Version.FIN_2K;
    this.versionValue = version.getValue();
  }
  
  Other(final Pdk fx, final Extag tag, final Version version)
  {
    this.fx = fx;
    this.tag = tag;
    this.tagValue = tag.getValue();
    this.version = version;
    this.versionValue = version.getValue();
  }
  
  /**
   * Copies every field, including the cached int values, so the copy holds the same Pdk, Extag and
   * Version references as the source.
   */
  Other(final Other source)
  {
    super();
    this.cmper = source.cmper;
    this.inci = source.inci;
    this.version = source.version;
    this.tag = source.tag;
    this.fx = source.fx;
    this.tagValue = source.tagValue;
    this.versionValue = source.versionValue;
  }
  
  public String toString()
  {
    return tag.getCode() + "(" + Integer.toString(cmper) + separator + Integer.toString(inci);
  }
  
  public final short getCmper()
  {
    return cmper;
  }
  
  public final short getInci()
  {
    return inci;
  }
  
  final void incrementCmper()
  {
    if (cmper < -1)
      cmper++;
  }
  
  final void decrementCmper()
  {
    if (cmper > 1)
      cmper--;
  }
  
  public final Version getVersion()
  {
    return this.version;
  }
  
  boolean create(final short cmper, final short inci)
  {
    return fx.createOther(this, cmper, inci);
  }
  
  /**
   * Passing 0 here, against -1 in previous and 1 in next, is the only difference between the three
   * lookups.
   */
  boolean load(final short cmper, final short inci)
  {
    return fx.loadOther(this, cmper, inci, 0);
  }
  
  boolean save()
  {
    return fx.saveOther(this);
  }
  
  boolean delete()
  {
    return fx.deleteOther(this);
  }
  
  boolean previous(final short cmper, final short inci)
  {
    return fx.loadOther(this, cmper, inci, -1);
  }
  
  boolean next(final short cmper, final short inci)
  {
    return fx.loadOther(this, cmper, inci, 1);
  }
}
