package com.talvovia.finaletools;

/**
 * One shortword that holds an efx (in the high-order byte) and a symbol, a character of a font
 * (in the low-order byte), as the articulation definitions keep their main and flipped symbols.
 */
final class EfxSymbol {

    /** The efx (flags) of a combined efx/symbol value. */
    static short getEfx(short d) {
        return (short) ((d & 0xffff) >>> 8);
    }

    /** The symbol of a combined efx/symbol value. */
    static short getSymbol(short d) {
        return (short) (d & 0xff);
    }

    /** Combines an efx and a symbol. */
    static short set(short efx, short symbol) {
        return (short) ((efx & 0xff) << 8 | (symbol & 0xff));
    }
}
