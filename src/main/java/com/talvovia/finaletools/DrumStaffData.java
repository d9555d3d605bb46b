package com.talvovia.finaletools;

/**
 * Common drum staff settings: a percussion map and the set of MIDI notes that
 * are played.
 */
abstract class DrumStaffData
    extends OtherNoInci {
  /**
   * The percussion map (a.k.a. kit) to use.
   */
  private short percMap = 0;
  
  /**
   * This flags array says whether or not an instrument plays a midi note
   * (index from 0 to 127).  When decoded from and encoded to a disk file, the
   * midi notes are coded as ones or zeros in 8 words of 16 bits each.
   */
  private final boolean[] playMap = new boolean[128];
  
  /**
   * The raw short values used to store the play map.
   */
  private final short[] rawPlayMap = new short[]{0, 0, 0, 0, 0, 0, 0, 0};
  
  /**
   * Constructor.
   *
   * @param pdk the pdk we belong to.
   * @param tag the extension tag
   */
  DrumStaffData(Pdk pdk,
                Extag tag) {
    super(pdk, tag);
  }
  
  /**
   * Get the percussion map (kit) that the instrument should use.
   *
   * @return the map
   */
  public final short getPercMap() {
    return this.percMap;
  }
  
  /**
   * Set the percussion map (kit) that the instrument should use.
   *
   * @param map the map
   */
  public final void setPercMap(short map) {
    this.percMap = map;
  }
  
  /**
   * Get the value in the play map for the given note value.  If true, then
   * this note is played.  If <code>false</code> then the note is not played.
   * 
   * @param note the MIDI key number in the range <code>0</code> to
   * <code>127</code>
   * 
   * @return as above
   */
  public final boolean isPlayMap(int note) {
    return(this.playMap[note]);
  }
  
  /**
   * Set the play map for the appropos note.  If true, then the note is played.
   * If <code>false</code> then the note is not played.
   * 
   * @param note the MIDI key number in the range <code>0</code> to
   * <code>127</code>
   * @param flag as above
   */
  public final void setPlayMap(int note, boolean flag) {
    this.playMap[note]  = flag;
  }
  
  /**
   * Packs the playMap[] flags into rawPlayMap[] before creating.
   *
   * {@inheritDoc}
   */
  @Override
  boolean create(short level,
                 short entrySize) {
    playMapBoolToShort();

    return(super.create(level, entrySize));
  }

  /**
   * Unpacks rawPlayMap[] into the playMap[] flags after loading.
   *
   * {@inheritDoc}
   */
  @Override
  boolean load(short level,
               short entrySize) {
    boolean ret = super.load(level, entrySize);
    
    playMapShortToBool();
    
    return(ret);
  }
  
  /**
   * Unpacks rawPlayMap[] into the playMap[] flags after loading.
   *
   * {@inheritDoc}
   */
  @Override
  boolean previous(short level,
                   short entrySize) {
    boolean ret = super.previous(level, entrySize);
    
    playMapShortToBool();
    
    return(ret);
  }
  
  /**
   * Unpacks rawPlayMap[] into the playMap[] flags after loading.
   *
   * {@inheritDoc}
   */
  @Override
  boolean next(short level,
               short entrySize) {
    boolean ret = super.next(level, entrySize);
    
    playMapShortToBool();
    
    return(ret);
  }
  
  /**
   * Packs the playMap[] flags into rawPlayMap[] before saving.
   *
   * {@inheritDoc}
   */
  @Override
  boolean save() {
    playMapBoolToShort();

    return(super.save());
  }

  /**
   * Pack the playMap[] flags into rawPlayMap[], one bit per note, lowest bit
   * first.
   */
  private void playMapBoolToShort() {
    try {
      int pitch = 0;

      for(int index = 0; index < 8; index++) {
        short notebit = 1;

        rawPlayMap[index] = 0x0;
        for(int bit = 0; bit < 16; bit++) {
          if(playMap[pitch]) {
            rawPlayMap[index] |= notebit;
          }
          notebit <<= 1;
          pitch++;
        }
      }
    }
    catch(Exception e) {
      throw new DoletRuntimeException(e, strings[0]);
    }
  }

  /**
   * Unpack rawPlayMap[] into the playMap[] flags, one bit per note, lowest
   * bit first.
   */
  private void playMapShortToBool() {
    try {
      int pitch = 0;

      for(int index = 0; index < 8; index++) {
        short notebit = 1;

        for(int bit = 0; bit < 16; bit++) {
          playMap[pitch]  = (rawPlayMap[index] & notebit) != 0;
          notebit <<= 1;
          pitch++;
        }
      }
    }
    catch(Exception e) {
      throw new DoletRuntimeException(e, strings[1]);
    }
  }


  /** Mask used to unscramble the stored strings. */
  private static final char[] KEY = { 40, 35, 91, 63, 50 };

  private static final String[] strings;
  static {
    strings = new String[2];
    strings[0] = decode("");
    strings[1] = decode("");
  }

  /**
   * Unmask a stored string with the repeating key.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= KEY[i % KEY.length];
    }
    return new String(chars).intern();
  }
}
