/*
 * Short codes for the none, preset, custom and hook endpoint styles.
 */
package com.talvovia.finaletools;

abstract interface CustomLineDefinition$EndPoint
{
  public static final short NONE = 0;
  public static final short PRESET = 1;
  public static final short CUSTOM = 2;
  public static final short HOOK = 3;
}
