/*
 * Collects per-staff settings for one cmper (hidden, distance, percent, size and line count) and
 * turns them into records. Setters fill an array of InciData, and hiding a staff or giving it a
 * non-default distance marks the set as changed from global. create() then writes an
 * InstrumentUsed record for each shown staff, with accumulated vertical offsets, and adjusts the
 * bottom of the StaffSystemSpec. createEnductions() writes a StaffEnduction for each staff whose
 * percent is not 100. firstVisibleInst and lastVisibleInst search the array by slot for the
 * outermost shown staff in a range.
 */
package com.talvovia.finaletools;

final class StaffSet {

    /**
     * Settings of one staff; each starts as a shown, five-line, 100% staff at the set's default
     * distance.
     */
    final private static class InciData {
        boolean notDisplayed;
        int newDistance;
        short staffPercent;
        int staffSize;
        int staffLines;

        private final StaffSet staffSet;

        private InciData(
            StaffSet staffSet)
        {
            this.staffSet = staffSet;
            notDisplayed = false;
            // Reads defaultDistance from the owning set, so the StaffSet constructor must assign
            // that field before it builds the array, as it does.
            newDistance = staffSet.defaultDistance;
            staffPercent = 100;
            staffSize = 100;
            staffLines = 5;
        }
    }

    private static String[] messages;
    static {
        String[] buf = new String[5];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "\u0049\u0016\u003b\u0032\u0073".charAt(i % 5);
        }
        buf[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "\u0049\u0016\u003b\u0032\u0073".charAt(i % 5);
        }
        buf[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "\u0049\u0016\u003b\u0032\u0073".charAt(i % 5);
        }
        buf[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "\u0049\u0016\u003b\u0032\u0073".charAt(i % 5);
        }
        buf[3] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= "\u0049\u0016\u003b\u0032\u0073".charAt(i % 5);
        }
        buf[4] = new String(chars).intern();
        StaffSet.messages = buf;
    }

    private final short cmper;
    private final short maxInci;
    private final StaffSet.InciData[] incis;
    /**
     * No setter resets this to false; only loadFromPreviousSet can, because it copies the previous
     * set's value. create() writes nothing while it is false.
     */
    private boolean changedFromGlobal = false;
    final private int defaultDistance;
    final private Pdk fx;
    final private Version version;

    public StaffSet(
        Pdk pdk,
        Version version,
        short cmper,
        short maxInci,
        int defaultDistance)
    {
        this.fx = pdk;
        this.version = version;
        this.cmper = cmper;
        this.maxInci = maxInci;
        this.defaultDistance = defaultDistance;

        // create and createEnductions treat index i as inst i + 1, while the visible-inst searches
        // index by slot - 1.
        incis = new InciData[maxInci];
        for (int i = 0; i < maxInci; i++) {
            incis[i] = new InciData(this);
            if (FinaleFromXml.guard != 0) break;
        }
    }

    public short getCmper() {
        return cmper;
    }

    public short getMaxInci() {
        return maxInci;
    }

    public boolean isChangedFromGlobal() {
        return changedFromGlobal;
    }

    public boolean isNotDisplayed(
        int inci)
    {
        return incis[inci].notDisplayed;
    }

    public void setNotDisplayed(
        int inci,
        boolean hidden)
    {
        incis[inci].notDisplayed = hidden;
        // Unhiding a staff later does not clear changedFromGlobal.
        if (hidden) {
            changedFromGlobal = true;
        }
    }

    public int getNewDistance(
        int inci)
    {
        return incis[inci].newDistance;
    }

    public void setNewDistance(
        int inci,
        int newDistance)
    {
        incis[inci].newDistance = newDistance;
        // Setting the distance back to the default does not clear the flag.
        if (newDistance != defaultDistance) {
            changedFromGlobal = true;
        }
    }

    public short getStaffPercent(
        int inci)
    {
        return incis[inci].staffPercent;
    }

    public void setStaffPercent(
        int inci,
        short staffPercent)
    {
        incis[inci].staffPercent = staffPercent;
    }

    public int getStaffSize(
        int inci)
    {
        return incis[inci].staffSize;
    }

    public void setStaffSize(
        int inci,
        int staffSize)
    {
        incis[inci].staffSize = staffSize;
    }

    public int getStaffLines(
        int inci)
    {
        return incis[inci].staffLines;
    }

    public void setStaffLines(
        int inci,
        int staffLines)
    {
        incis[inci].staffLines = staffLines;
    }

    public void loadFromPreviousSet(
        StaffSet previousStaffSet,
        int inci)
    {
        try {
            // newDistance is not copied, so it keeps its own value. changedFromGlobal is
            // overwritten by the previous set's flag as a whole, whichever staff is copied.
            incis[inci].notDisplayed = previousStaffSet.incis[inci].notDisplayed;
            incis[inci].staffPercent = previousStaffSet.incis[inci].staffPercent;
            incis[inci].staffSize = previousStaffSet.incis[inci].staffSize;
            incis[inci].staffLines = previousStaffSet.incis[inci].staffLines;
            changedFromGlobal = previousStaffSet.changedFromGlobal;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, StaffSet.messages[4]);
        }
    }

    public boolean create() {
        int guard = FinaleFromXml.guard;
        try {
            // With no change from global, nothing is written and false is returned.
            if (!changedFromGlobal) return false;
            short newInst = 0;
            int position = 0;
            // 96 is the height of a five-line staff at 100% (24 per space)
            int spacing = Position.defaultEvpuStaffHeight;
            // Walks staves top to bottom; newInst counts the shown staves written so far, and
            // position accumulates their downward offset.
            for (short inci = 0; inci < maxInci; inci++) {
                if (!incis[inci].notDisplayed) {
                    // The first shown staff sits at 0. Each later one moves down by its own
                    // newDistance plus the height of the staff above, still held in spacing from
                    // the previous pass; for example, two default staves with newDistance 72 sit
                    // at 0 and 72 + 96 = 168.
                    if (newInst > 0) {
                        position += incis[inci].newDistance + spacing;
                    }
                    if (incis[inci].staffLines == 5 && incis[inci].staffSize == 100) {
                        spacing = Position.defaultEvpuStaffHeight;
                    }
                    else {
                        // A staff of n lines spans n - 1 spaces scaled by staffSize. For example,
                        // 4 lines at 150% gives 3 * 1.5 = 4.5 spaces, which is 108 at 24 per
                        // space; a one-line staff gets height 0.
                        double spaces = 0;
                        if (incis[inci].staffLines > 1) {
                            spaces = (incis[inci].staffLines - 1)
                                * incis[inci].staffSize / 100.0;
                        }
                        spacing = (int) Math.round(Position.defaultEvpuSpace * spaces);
                        if (guard != 0) spacing = Position.defaultEvpuStaffHeight;
                    }
                    InstrumentUsed instUsed = new InstrumentUsed(fx);
                    // A record is saved only if create succeeds for this cmper and running index;
                    // inst is 1-based, and the offset is stored negated, so lower staves get more
                    // negative separation.
                    if (instUsed.create(cmper, newInst)) {
                        instUsed.setInst((short) (inci + 1));
                        instUsed.setSepar(-position);
                        instUsed.save();
                    }
                    // Counts only shown staves, so hidden ones take no index and add no offset.
                    newInst++;
                }
                if (guard != 0) break;
            }
            StaffSystemSpec staffSpec = new StaffSystemSpec(fx, version);
            if (staffSpec.load(cmper)) {
                staffSpec.setInstList(true);
                int delta = Position.defaultEvpuStaffHeight - spacing;
                if (delta != 0) {
                    staffSpec.setBottom((short) (staffSpec.getBottom() + delta));
                }
                staffSpec.save();
            }
            // True is returned even when the system spec could not be loaded.
            return true;
        }
        catch (Exception ex) {
            throw new DoletRuntimeException(ex, StaffSet.messages[2]);
        }
    }

    public boolean createEnductions()
    {
        try {
            boolean created = false;
            for (short inci = 0; inci < maxInci; inci++) {
                short percent;
                percent = incis[inci].staffPercent;
                // Only a positive percent other than 100 needs an enduction; zero and negative
                // values are skipped along with the default.
                if (percent != 100 && percent > 0) {
                    StaffEnduction enduction = new StaffEnduction(fx);
                    enduction.setStaffPercent(percent);
                    // created tells the caller that at least one enduction was attempted for this
                    // cmper.
                    enduction.create(cmper, (short) (inci + 1));
                    created = true;
                }
                if (FinaleFromXml.guard != 0) break;
            }
            return created;
        }
        catch (Exception ex) {
            throw new DoletRuntimeException(ex, StaffSet.messages[1]);
        }
    }

    /**
     * Scans slots from firstInst's slot to lastInst's slot and returns the inst of the first shown
     * one, or 0 if all are hidden or the range is empty. Slots are used as slot - 1 indexes, so a
     * slot outside 1..maxInci ends up as a DoletRuntimeException.
     */
    public short firstVisibleInst(
        short firstInst,
        short lastInst)
    {
        try {
            short firstSlot = fx.instToSlot(firstInst);
            short lastSlot = fx.instToSlot(lastInst);
            for (short slot = firstSlot; slot <= lastSlot; slot++) {
                if (!incis[slot - 1].notDisplayed) {
                    return fx.slotToInst(slot);
                }
                if (FinaleFromXml.guard != 0) break;
            }
            return 0;
        }
        catch (Exception ex) {
            throw new DoletRuntimeException(ex, StaffSet.messages[3]);
        }
    }

    /**
     * Mirror of firstVisibleInst: starts at lastInst's slot and walks up to firstInst's slot,
     * returning the inst of the lowest shown staff, or 0 when none is shown.
     */
    public short lastVisibleInst(
        short firstInst,
        short lastInst)
    {
        try {
            short firstSlot = fx.instToSlot(firstInst);
            short slot = fx.instToSlot(lastInst);
            do {
                if (slot < firstSlot) break;
                if (!incis[slot - 1].notDisplayed) {
                    return fx.slotToInst(slot);
                }
                slot--;
            } while (FinaleFromXml.guard == 0);
            return 0;
        }
        catch (Exception ex) {
            throw new DoletRuntimeException(ex, StaffSet.messages[0]);
        }
    }
}
