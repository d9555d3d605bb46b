/*
 * Short codes for solid, dashed and character line types.
 */
package com.talvovia.finaletools;

abstract interface CustomLineDefinition$LineType
{
  public static final short SOLID = 0;
  public static final short DASHED = 1;
  public static final short CHARACTER = 2;
}
