package com.talvovia.finaletools;

/**
 * utility class for manipulating contents of a single shortword that 
 * contains a size (in the high-order byte) and a font id (in the low-order byte).
 */
final class SizeFont {
    /** get size from combined size/font value */
    public static short getSize(short d) {
        return (short)((d & 0xffff) >>> 8);
    }
    /** get font id from combined size/font value */
    public static short getFont(short d) {
        return (short)(d & 0xff);
    }
    /** set size in combined size/font value */
    public static short setSize(short d, short size) {
        return (short)((short)(d & 0xff) | (size << 8));
    }
    /** set font id in combined size/font value */
    public static short setFont(short d, short font) {
        return (short)(font | (short)(d & 0xff00));
    }
    /** combine size and font id */
    public static short set(short size, short font) {
        return (short)(font | size << 8);
    }
    /** @return a string containing the size after a fixed prefix */
    public static String sizeCarets(short size) {
        final StringBuffer carets = new StringBuffer("");
        carets.append(prefix);
        carets.append(size);
        carets.append("");
        return carets.toString();
    }
    private static String prefix;
    static {
        prefix = ("").intern();
    }
}
