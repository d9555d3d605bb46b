package com.talvovia.finaletools;

/**
 * A version of the host's document format. Versions are ordered: each later one has a greater
 * value. Public, since the font tables in fonttools compare versions.
 */
public final class Version {

    /** Guard read by the code's own flow; always false. */
    static boolean guard = false;

    /** Whether extra checks of the debug build run; always false. */
    static boolean inDebugMode = false;

    public static final Version FIN_2K = new Version(2000);

    public static final Version FIN_2K1 = new Version(2001);

    public static final Version FIN_2K2 = new Version(2002);

    public static final Version FIN_2K3 = new Version(2003);

    public static final Version FIN_2K4 = new Version(2004);

    public static final Version FIN_2K5 = new Version(2005);

    public static final Version FIN_2K6 = new Version(2006);

    public static final Version FIN_2K7 = new Version(2007);

    public static final Version FIN_2K8 = new Version(2008);

    public static final Version FIN_2K9 = new Version(2009);

    public static final Version FIN_2010 = new Version(2010);

    public static final Version FIN_2011 = new Version(2011);

    public static final Version FIN_2012 = new Version(2012);

    private final int value;

    private Version(int value) {
        this.value = value;
    }

    /** The version's value, greater for later versions. */
    public int getValue() {
        return value;
    }

    /** Whether this version is the same as or later than the other. */
    public boolean GE(Version other) {
        return value >= other.value;
    }

    /** Whether this version is earlier than the other. */
    public boolean LT(Version other) {
        return value < other.value;
    }
}
