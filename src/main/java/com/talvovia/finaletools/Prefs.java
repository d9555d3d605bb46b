package com.talvovia.finaletools;

/**
 * Preferences class used for all Finale Notation doc
 * and preference enumeration.
 */
abstract class Prefs {

    /** object preference indentification number. */
    private short prefNumber = 0;

    /** Pdk object for all doc/prefs methods. */
    private final Pdk fx;

    /** extag object containing the pref/doc identification number. */
    private final Extag tag;

    /** Finale version. */
    private final Version version;

    /** extag value. */
    private final int tagValue;

    /** version value. */
    private final int versionValue;

    /** Label text, decoded at class load. */
    private static String label;

    static {
        char[] chars = "".toCharArray(); //$NON-NLS-1$
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        label = new String(chars).intern();
    }

    /**
     * Base preference no populate constructor.
     *
     * @param fx Pdk.
     * @param tag Extag extag.
     */
    public Prefs(final Pdk fx, final Extag tag) {
        this.fx = fx;
        this.tag = tag;
        this.tagValue = tag.getValue();
        this.version = Version.FIN_2K;
        this.versionValue = this.version.getValue();
    }

    /**
     * Base preference no populate constructor.
     *
     * @param fx Pdk.
     * @param tag Extag extag.
     * @param version Finale version.
     */
    public Prefs(final Pdk fx, final Extag tag, final Version version) {
        this.fx = fx;
        this.tag = tag;
        this.tagValue = tag.getValue();
        this.version = version;
        this.versionValue = version.getValue();
    }

    /**
     * Fetch classes object number.
     *
     * @return short object number identification.
     */
    public short getPrefNumber() {
        return this.prefNumber;
    }

    /**
     * Fetch Finale version.
     *
     * @return Version Finale version.
     */
    public final Version getVersion() {
        return this.version;
    }

    /**
     * Return label, tag code and object number.
     *
     * @return String label, tag code and pref number.
     */
    @Override
    public String toString() {
        String name;

        name =
            label + this.tag.getCode() + "" +  //$NON-NLS-1$
            Integer.toString(this.prefNumber) + ""; //$NON-NLS-1$

        return name;
    }

    /**
     * Finale extraction for objects using a table of PNUMs and
     * Execute method and the index type and PNUM as input.
     *
     * @param pnum PNUM number.
     * @return boolean true, if succeeded.
     */
    boolean load(final short pnum) {
        return this.fx.loadPrefs(this, pnum);
    }

    /**
     * Finale update for objects using a table of PNUMs and
     * Execute method and the index type and PNUM number as input.
     *
     * @return boolean true, if succeeded.
     */
    boolean save() {
        return this.fx.savePrefs(this);
    }

}
