/*
 * Masks over one short: single-bit flags, RLBITS covering bits 8 to 11 (3840 is 0x0F00), SCALE_NUM
 * the low five bits, and LOWERCASE the sign bit.
 */
package com.talvovia.finaletools;

public interface ChordDef$Reg {
  short PLAY_CHORD = 128;
  short SHOW_ROOT = 64;
  short PLAY_ROOT = 32;
  short HIDE_FRETBOARD = 16384;
  short SHOW_SUFFIX = 8192;
  short PLAY_FRETBOARD = 4096;
  short RLBITS = 3840;
  short SCALE_NUM = 31;
  short LOWERCASE = -32768;
}
