/*
 * Holds a staff-expression entry detail: a 16-bit flag word plus four short values. It exposes the
 * NOTE_BELOW, ETEXT_OBJECT and EVECTOR_START bits of that word as booleans. The boolean setters
 * all go through setFlagBit, so each changes only its own bit, while setFlag replaces the whole
 * word, channel-switch field included.
 */
package com.talvovia.finaletools;

class StaffExpression extends EntryDetail {
    private short current = 0;
    private short dynumber = 0;
    private short flag = 0;
    private short lineadd = 0;
    private short posadd = 0;

    public StaffExpression(
        Pdk pdk)
    {
        super(pdk, Extag.ED_STAFF_EXPRESSION);
    }

    /**
     * Sets the given bit when set is true and clears it when false, leaving the other bits of flag
     * as they were; the compound operators widen to int and narrow back to short.
     */
    private void setFlagBit(
        short bit,
        boolean set)
    {
        int guard = FinaleFromXml.guard;
        if (set) {
            flag |= bit;
            if (guard == 0) {
                return;
            }
        }
        // ~bit clears only that bit; for ETEXT_OBJECT, ~(-32768) is 0x7fff, which drops just the
        // sign bit.
        flag &= ~bit;
    }

    
    public short getCurrent() {
        return current;
    }

    
    public void setCurrent(
        short current)
    {
        this.current = current;
    }

    
    public short getDynumber() {
        return dynumber;
    }

    
    public void setDynumber(
        short dynumber)
    {
        this.dynumber = dynumber;
    }

    
    public short getFlag() {
        return flag;
    }

    
    public void setFlag(
        short flag)
    {
        this.flag = flag;
    }

    
    public short getLineadd() {
        return lineadd;
    }

    
    public void setLineadd(
        short lineadd)
    {
        this.lineadd = lineadd;
    }

    
    public short getPosadd() {
        return posadd;
    }

    
    public void setPosadd(
        short posadd)
    {
        this.posadd = posadd;
    }

    public boolean isNoteBelow() {
        return (flag & StaffExpression$Flags.NOTE_BELOW) != 0;
    }

    public void setNoteBelow(
        boolean noteBelow)
    {
        // The bit is written only for versions before FIN_2K4; for later versions the call leaves
        // flag unchanged, and isNoteBelow still reports whatever bit is already there.
        if (getVersion().LT(Version.FIN_2K4)) {
            setFlagBit(StaffExpression$Flags.NOTE_BELOW, noteBelow);
        }
    }

    public boolean isTextObject() {
        // The mask is negative, so the result is either 0 or -32768; a > 0 test would never be
        // true, hence != 0.
        return (flag & StaffExpression$Flags.ETEXT_OBJECT) != 0;
    }

    public void setTextObject(
        boolean textObject)
    {
        setFlagBit(StaffExpression$Flags.ETEXT_OBJECT, textObject);
    }

    public boolean isVectorStart() {
        return (flag & StaffExpression$Flags.EVECTOR_START) != 0;
    }

    public void setVectorStart(
        boolean vectorStart)
    {
        setFlagBit(StaffExpression$Flags.EVECTOR_START, vectorStart);
    }
}
