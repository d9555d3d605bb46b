/*
 * Keeps syllable alignment, justification and flag values for two syllable types as two rows of
 * six shorts, indexed by type id and property id. load fills both rows from the Pdk one type at a
 * time, passing through the inherited value slots, and save sends them back the same way. Because
 * those slots are shared by both types, each type's six values must be copied in or out before the
 * next Pdk call. setCenterDefaults runs load, edits, then save, so any value it does not touch
 * keeps its stored setting.
 */
package com.talvovia.finaletools;

/**
 * Syllable alignment/justification.
 */
final class Settings87 extends Settings {
    /*
     * messages for failures:
     * [0] save
     * [1] load
     * [2] setCenterDefaults
     */
    private static String [] names = {"", "", ""};
    /* entries per syllable type */
    private static final int SETTINGS_PER_TYPE = 6;
    /**
     * Bit 15 is the sign bit of a short, so a flags word with this bit set reads as negative; the
     * tests below compare against zero rather than checking the sign.
     */
    private static final short USE_ALIGN_JUSTI = (short)(1 << 15);
    /**
     * Row 0 is type id 0 (other and word-extension syllables) and row 1 is type id 1 (first and
     * start-of-system syllables). Row 0 column 2 has no accessor but still goes through load and
     * save, so its stored value is kept.
     */
    private short [][] allValues = {
		    {0, 0, 0, 
		     0, 0, 0},
		    {0, 0, 0,
		     0, 0, 0} };
    /**
     * Kept for the loadSettings and saveSettings calls in load and save.
     */
    private final Pdk fx;

    /**
     * The compound operators narrow back to short on their own. Example: clearing USE_ALIGN_JUSTI
     * from 0x8003 ands it with 0x7FFF and leaves 0x0003, while the other flag bits are untouched.
     */
    private void setFlagBit(int typeid, int propertyid, short mask, boolean on) {
        if (on) {
            allValues[typeid][propertyid] |= mask;
        }
        else {
            allValues[typeid][propertyid] &= ~mask;
        }
    }

    public Settings87 (Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_87);
        this.fx = fx;
    }
    /** alignment */
    public short getOtherSyllAlign() {
        return allValues[0][0];
    }
    public void setOtherSyllAlign(short align) {
        allValues[0][0] = align;
    }
    /** justification */
    public short getOtherSyllJusti() {
        return allValues[0][1];
    }
    public void setOtherSyllJusti(short justi) {
        allValues[0][1] = justi;
    }
    /** alignment */
    public short getWordExtensionSyllAlign() {
        return allValues[0][3];
    }
    public void setWordExtensionSyllAlign(short align) {
        allValues[0][3] = align;
    }
    /** justification */
    public short getWordExtensionSyllJusti() {
        return allValues[0][4];
    }
    public void setWordExtensionSyllJusti(short justi) {
        allValues[0][4] = justi;
    }
    /** flags */
    public short getWordExtensionSyllFlags() {
        return allValues[0][5];
    }
    public void setWordExtensionSyllFlags(short flags) {
        allValues[0][5] = flags;
    }
    /**
     * Reads the same word that getWordExtensionSyllFlags returns, so a later
     * setWordExtensionSyllFlags call replaces this bit as well.
     */
    public boolean isWordExtensionUseAlignJusti() {
        return (allValues[0][5] & USE_ALIGN_JUSTI) != 0;
    }
    public void setWordExtensionUseAlignJusti(boolean b) {
        setFlagBit(0, 5, USE_ALIGN_JUSTI, b);
    }
    /** alignment */
    public short getFirstSyllAlign() {
        return allValues[1][0];
    }
    public void setFirstSyllAlign(short align) {
        allValues[1][0] = align;
    }
    /** justification */
    public short getFirstSyllJusti() {
        return allValues[1][1];
    }
    public void setFirstSyllJusti(short justi) {
        allValues[1][1] = justi;
    }
    /** flags */
    public short getFirstSyllFlags() {
        return allValues[1][2];
    }
    public void setFirstSyllFlags(short flags) {
        allValues[1][2] = flags;
    }
    public boolean isFirstSyllUseAlignJusti() {
        return (allValues[1][2] & USE_ALIGN_JUSTI) != 0;
    }
    public void setFirstSyllUseAlignJusti(boolean b) {
        setFlagBit(1, 2, USE_ALIGN_JUSTI, b);
    }
    /** alignment */
    public short getStartSysSyllAlign() {
        return allValues[1][3];
    }
    public void setStartSysSyllAlign(short align) {
        allValues[1][3] = align;
    }
    /** justification */
    public short getStartSysSyllJusti() {
        return allValues[1][4];
    }
    public void setStartSysSyllJusti(short justi) {
        allValues[1][4] = justi;
    }
    /** flags */
    public short getStartSysSyllFlags() {
        return allValues[1][5];
    }
    public void setStartSysSyllFlags(short flags) {
        allValues[1][5] = flags;
    }
    public boolean isStartSysUseAlignJusti() {
        return (allValues[1][5] & USE_ALIGN_JUSTI) != 0;
    }
    public void setStartSysUseAlignJusti(boolean b) {
        setFlagBit(1, 5, USE_ALIGN_JUSTI, b);
    }
    /**
     * Type 0 is loaded before type 1, and the loop stops at the first failure. If type 0 fails,
     * row 1 keeps its earlier contents. The result is that of the last loadSettings call, and any
     * exception is wrapped with names[1].
     */
    boolean load() {
        try {
            boolean b = false;
            for (short typeid = 0; typeid < 2; ++typeid) {
                b = fx.loadSettings(this, typeid);
                if (b) {
                    for (int propertyid = 0; 
                    propertyid < SETTINGS_PER_TYPE; 
                    ++propertyid) {
                        // This copy must happen before the next loadSettings call, because the
                        // next type's load overwrites the same inherited slots.
                        allValues[typeid][propertyid] =
                            super.getValues(propertyid);
                    }
                }
                else {
                    break;
                }
            }
            return b;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, names[1]);
        }
    }
    /** save the current settings */
    boolean save() {
        try {
            boolean b = false;
            for (short typeid = 0; typeid < 2; ++typeid) {
                for (int propertyid = 0; 
                propertyid < SETTINGS_PER_TYPE; 
                ++propertyid) {
                    // All six values of this type are placed in the shared slots just before
                    // saveSettings writes them. If type 0 fails to save, type 1 is never written.
                    super.setValues(propertyid, allValues[typeid][propertyid]);
                }
                b = fx.saveSettings(this, typeid);
                if (!b) {
                    break;
                }
            }
            return b;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, names[0]);
        }
    }
    /**
     * clear the use-align/justi flags and set alignment and
     * justification of other syllables to 1
     */
    public static boolean setCenterDefaults(Pdk fx) {
        try {
            // Loading first means the final save writes back every value this method leaves alone.
            // If the load fails, the method returns false and nothing is saved.
            Settings87 syls = new Settings87(fx);
            if (!syls.load()) {
                return false;
            }
            // Only bit 15 is cleared in flags [1][5], [1][2] and [0][5], and the other flag bits
            // stay as loaded. Then the alignment and justification of other syllables, [0][0] and
            // [0][1], are set to 1.
            syls.setStartSysUseAlignJusti(false);
            syls.setFirstSyllUseAlignJusti(false);
            syls.setWordExtensionUseAlignJusti(false);
            syls.setOtherSyllAlign((short) 1);
            syls.setOtherSyllJusti((short) 1);
            return syls.save();
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, names[2]);
        }
    }	
}
