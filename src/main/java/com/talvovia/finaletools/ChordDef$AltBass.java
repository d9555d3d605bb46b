/*
 * Four single-bit short masks: 128, 16384, 64 and 32 each select a distinct bit.
 */
package com.talvovia.finaletools;

public interface ChordDef$AltBass {
  short DOWNSIDE_BIT = 128;
  short SUBTEXT_BIT = 16384;
  short SHOW_ALT_BASS = 64;
  short PLAY_ALT_BASS = 32;
}
