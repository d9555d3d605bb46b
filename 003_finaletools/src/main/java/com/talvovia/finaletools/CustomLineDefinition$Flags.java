/*
 * Single-bit masks 1, 2, 4 and 8 that combine by OR into one flag short.
 */
package com.talvovia.finaletools;

abstract interface CustomLineDefinition$Flags
{
  public static final short LINE_ADJUST_CONT_HORIZ = 8;
  public static final short LINE_ADJUST_END_HORIZ = 4;
  public static final short LINE_ADJUST_START_HORIZ = 2;
  public static final short HORIZONTAL = 1;
}
