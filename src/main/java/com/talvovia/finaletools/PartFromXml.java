package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports one part of a MusicXML file: its staves take the slots from its start slot on.
 */
final class PartFromXml {

    private final FinaleFromXml parent;

    private final short startSlot;

    private final short staves;

    PartFromXml(FinaleFromXml parent, Element part, short startSlot) {
        this.parent = parent;
        this.startSlot = startSlot;
        short most = 1;
        NodeList counts = part.getElementsByTagName("staves");
        for (int i = 0; i < counts.getLength(); i++) {
            most = (short) Math.max(most, Integer.parseInt(counts.item(i).getTextContent().trim()));
        }
        this.staves = most;
    }

    /** The number of staves of the part. */
    short getStaves() {
        return staves;
    }

    /** Creates the part's staves in the score's staff list. */
    void createStaves() {
        InstrumentUsed used = new InstrumentUsed(parent.getPdk());
        for (short staff = 0; staff < staves; staff++) {
            short slot = (short) (startSlot + staff);
            used.setInst(slot);
            used.create(InstrumentUsed.GLOBAL, (short) (slot - 1));
        }
    }
}
