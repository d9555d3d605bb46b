/*
 * Bit masks for the 16-bit flag word of StaffExpression. The CHANNEL_SWITCH_* constants are
 * multi-bit values inside the field that CHANNEL_SWITCH masks, not independent bits.
 */
package com.talvovia.finaletools;

interface StaffExpression$Flags {
    /**
     * -32768 is 0x8000, the sign bit of a short, so any flag word with this bit set is negative.
     */
    final static short ETEXT_OBJECT = -32768;
    final static short NOTE_BELOW = (short) 0x0800;
    final static short EVECTOR_START = (short) 0x0100;
    final static short CHANNEL_SWITCH = 0x00f0;
    final static short NO_CHANNEL_SWITCH = (short) 0;
    final static short CHANNEL_SWITCH_TO_L1 = (short) 0x0010;
    final static short CHANNEL_SWITCH_TO_L2 = (short) 0x0020;
    final static short CHANNEL_SWITCH_TO_L3 = (short) 0x0030;
    final static short CHANNEL_SWITCH_TO_L4 = (short) 0x0040;
    final static short CHANNEL_SWITCH_TO_CHORD = (short) 0x00e0;
    final static short CHANNEL_SWITCH_TO_DYN = (short) 0x00f0;

}
