/*
 * Base for records keyed by a cmper and inci pair and bound to a Pdk, a tag and a Version. Create,
 * load, save, delete, previous and next each pass this object to the Pdk and return its success
 * flag. Load, previous and next all call loadOther and differ only in the last argument: 0, -1 or
 * 1.
 */
package com.talvovia.finaletools;

abstract class Other {

    /**
     * Defaults the version to Version.FIN_2K.
     */
    public Other (Pdk fx, Extag tag) {
	// Call main constructor.
	this(fx, tag, Version.FIN_2K);
    }

    public Other (Pdk fx, Extag tag, Version version) {
	// Save arguments.
	this.fx = fx;
	this.tag = tag;
	// Tag and version values are fixed at construction because these fields are final.
	this.tagValue = tag.getValue();
	this.version = version;
	this.versionValue = version.getValue();
    }

    public Other (Other other) {
	// Copy other.
	cmper = other.cmper;
	inci = other.inci;
	version = other.version;
	tag = other.tag;
	fx = other.fx;
	tagValue = other.tagValue;
	versionValue = other.versionValue;
    }

    public String toString () {
	// Return the name and key.
	return tag.getCode() + "(" + Integer.toString(cmper)
	    + separator + Integer.toString(inci);
    }

    public final short getCmper () {
	return cmper;
    }

    public final short getInci () {
	return inci;
    }

    public final Version getVersion () {
	return version;
    }

    boolean create (short cmper, short version) {
	return fx.createOther(this, cmper, version);
    }

    boolean load (short cmper, short inci) {
	return fx.loadOther(this, cmper, inci, 0);
    }

    boolean save () {
	return fx.saveOther(this);
    }

    boolean delete () {
	return fx.deleteOther(this);
    }

    boolean previous (short cmper, short inci) {
	return fx.loadOther(this, cmper, inci, -1);
    }

    boolean next (short cmper, short inci) {
	return fx.loadOther(this, cmper, inci, 1);
    }

    // Data members.

    private short cmper = 0;
    private short inci = 0;

    private final Pdk fx;
    private final int tagValue;
    private final int versionValue;

    private final Extag tag;
    private final Version version;

    /**
     * Set once by the static block below and shared by every instance's toString.
     */
    private static String separator;

    // Decode the separator string with a rolling XOR key.
    static {
        char[] chars = "".toCharArray();
        for (int j=0; j < chars.length; j++){
            switch (j%5){
            case 0: chars[j]^=0x6d;break;
            case 1: chars[j]^=0x2f;break;
            case 2: chars[j]^=0x42;break;
            case 3: chars[j]^=0x54;break;
            default: chars[j]^=0x55;break;
            }
        }
        separator= new String(chars).intern();
    }
}
