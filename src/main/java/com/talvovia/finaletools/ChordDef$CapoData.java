/*
 * USE_LOCAL_CAPO is bit 6 (64), and CAPO_VALUE masks the low six bits, values 0 to 63.
 */
package com.talvovia.finaletools;

public interface ChordDef$CapoData {
  short USE_LOCAL_CAPO = 64;
  short CAPO_VALUE = 63;
}
