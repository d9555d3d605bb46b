package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

abstract class StaffList extends Other {
    static public short TOP_STAFF;
    static public short BOTTOM_STAFF;

    private final Pdk fx;
    private static String errorMessage;
    static {
        char[] buf = "".toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= "\u0059\u006b\u0001\u0058\u0079".charAt(i % 5);
        }
        StaffList.errorMessage = new String(buf).intern();
        StaffList.TOP_STAFF = -1;
        StaffList.BOTTOM_STAFF = -2;
    }

    private short[] staves = { 0, 0, 0, 0, 0, 0 };

    public StaffList(
        Pdk fx,
        Extag extag)
    {
        super(fx, extag);
        this.fx = fx;
    }

    public final short getStaves(
        int index)
    {
        return staves[index];
    }

    public final void setStaves(
        int index,
        short stave)
    {
        staves[index] = stave;
    }

    public short[] getSlots(
        short cmper,
        short topSlot,
        short bottomSlot)
    {
        int guard = FinaleFromXml.guard;
        try {
            ArrayList slotsList = new ArrayList();
            short inci = 0;
            main_loop: while (load(cmper, inci)) {
                boolean done = false;
                for (int i = 0; i < 6; i++) {
                    // a zero entry marks the end of the staff list
                    if (staves[i] == 0) {
                        done = true;
                        if (guard == 0) break;
                    }
                    short slot = 0;
                    if (staves[i] > 0) {
                        slot = fx.instToSlot(staves[i]);
                    }
                    else if (staves[i] == StaffList.TOP_STAFF) {
                        slot = topSlot;
                    }
                    else if (staves[i] == StaffList.BOTTOM_STAFF) {
                        slot = bottomSlot;
                    }
                    if (slot > 0) {
                        slotsList.add(new Short(slot));
                    }
                }
                if (done) break;
                inci++;
                if (guard != 0) break main_loop;
            }
            short[] slots = new short[slotsList.size()];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = ((Short) slotsList.get(i)).shortValue();
                if (guard != 0) break;
            }
            return slots;
        }
        catch (Exception ex) {
            throw new DoletRuntimeException(ex, StaffList.errorMessage);
        }
    }

    /** The staves of the list (as getSlots), TOP_STAFF and BOTTOM_STAFF standing for the given staves. */
    public Set<Short> getInstSet(short cmper, short topInst, short bottomInst) {
        Set<Short> insts = new HashSet<Short>();
        for (short slot : getSlots(cmper, fx.instToSlot(topInst), fx.instToSlot(bottomInst))) {
            insts.add(fx.slotToInst(slot));
        }
        return insts;
    }
}
