package com.talvovia.finaletools;

/**
 * utility class for manipulating contents of a single shortword that 
 * contains a size (in the high-order byte) and an efx (in the low-order byte).
 * An efx is a combination of flags.
 */
final class SizeEfx {
    /** get size from combined size/efx value */
    public static short getSize(short d) {
        return (short)((d & 0xffff) >>> 8);
    }
    /** get efx (flags) from combined size/efx value */
    public static short getEfx(short d) {
        return (short)(d & 0xff);
    }
    /** set size in combined size/efx value */
    public static short setSize(short d, short size) {
        return (short)((short)(d & 0xff) | (size << 8));
    }
    /** set efx (flags) in combined size/efx value */
    public static short setEfx(short d, short efx) {
        return (short)(efx | (short)(d & 0xff00));
    }
    /** combine size and efx */
    public static short set(short size, short efx) {
        return (short)(efx | size << 8);
    }
}
