package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A group of staves: the staves from its start staff to its end staff, from its start measure on.
 * Its cmper1 is the part it belongs to (0 for the score), its cmper2 the group's number.
 */
final class GroupSpec extends Detail {

    private short startInst = 0;

    private short endInst = 0;

    private short startMeas = 1;

    /** The document the group is written into; not part of the record. */
    private transient Document doc;

    GroupSpec(Pdk fx, Version version) {
        super(fx, Extag.DT_GROUP_SPEC, version);
    }

    /** Sets the document the group is written into. */
    void setDocument(Document doc) {
        this.doc = doc;
    }

    /** Creates the group with the given part and number. */
    boolean create(short cmper1, short cmper2) {
        return create(cmper1, cmper2, (short) 0);
    }

    /** Loads the first group after the given part and number. */
    boolean next(short cmper1, short cmper2) {
        return next(cmper1, cmper2, (short) 0);
    }

    /** The first staff of the group. */
    short getStartInst() {
        return startInst;
    }

    /** Sets the first staff of the group. */
    void setStartInst(short startInst) {
        this.startInst = startInst;
    }

    /** The last staff of the group. */
    short getEndInst() {
        return endInst;
    }

    /** Sets the last staff of the group. */
    void setEndInst(short endInst) {
        this.endInst = endInst;
    }

    /** The first measure the group applies to. */
    short getStartMeas() {
        return startMeas;
    }

    /** Whether the other group would be written to MusicXML as this one is: the same staves. */
    boolean sameForXml(GroupSpec other) {
        return startInst == other.startInst && endInst == other.endInst;
    }

    /**
     * A part-group element of the group for the document: type "start" before the group's first
     * part, "stop" after its last one.
     */
    Element createPartGroup(String type, int number) {
        Element partGroup = doc.createElement("part-group");
        partGroup.setAttribute("type", type);
        partGroup.setAttribute("number", Integer.toString(number));
        return partGroup;
    }
}
