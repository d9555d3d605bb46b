/*
 * Masks that split a packed charset short into a 12-bit value and a 4-bit bank.
 */
package com.talvovia.finaletools;

interface FontInfo$Flags
{
    short CHARSETVAL_MASK = 4095;
    short CHARSETBANK_MASK = (short) (61440);
    short CHARSETBANK_MAC = (short) (4096);
    short CHARSETBANK_WIN = (short) (8192);
}
