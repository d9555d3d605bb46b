/*
 * USE_FRET_FONT is the short sign bit (-32768), and FRET_INCI masks the remaining fifteen low
 * bits.
 */
package com.talvovia.finaletools;

public interface ChordDef$FbData {
  short USE_FRET_FONT = -32768;
  short FRET_INCI = 32767;
}
