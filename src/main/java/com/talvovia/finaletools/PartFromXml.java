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

    private final Element partElement;

    /** The divisions per quarter of the part's first measure. */
    private final int divisions;

    /** The measure being imported: 0 until the measures are imported. */
    private final short finaleMeasure = 0;

    PartFromXml(FinaleFromXml parent, Element part, short startSlot) {
        this.parent = parent;
        this.startSlot = startSlot;
        short most = 1;
        NodeList counts = part.getElementsByTagName("staves");
        for (int i = 0; i < counts.getLength(); i++) {
            most = (short) Math.max(most, Integer.parseInt(counts.item(i).getTextContent().trim()));
        }
        this.staves = most;
        NodeList divisionsList = part.getElementsByTagName("divisions");
        this.divisions = divisionsList.getLength() == 0 ? 1
            : Integer.parseInt(divisionsList.item(0).getTextContent().trim());
        this.partElement = part;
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

    /** The importer. */
    FinaleFromXml getParent() {
        return parent;
    }

    /** The slot of the part's first staff. */
    short getStartSlot() {
        return startSlot;
    }

    /** The divisions per quarter in force. */
    int getDivisions() {
        return divisions;
    }

    /** The measure being imported. */
    short getFinaleMeasure() {
        return finaleMeasure;
    }

    /** The staff-details of one staff (0-based) of the part, or null. */
    private Element staffDetails(int staff0) {
        NodeList details = partElement.getElementsByTagName("staff-details");
        for (int i = 0; i < details.getLength(); i++) {
            Element d = (Element) details.item(i);
            String number = d.getAttribute("number");
            if ((number.isEmpty() ? 1 : Integer.parseInt(number.trim())) == staff0 + 1) {
                return d;
            }
        }
        return null;
    }

    /** The number of lines of one staff (0-based) of the part, 5 unless its staff-details say. */
    int getStaffLines(int staff0) {
        Element d = staffDetails(staff0);
        return d == null ? 5 : DomTools.getIntText(DomTools.getFirstChild(d, "staff-lines"), 5);
    }

    /** The size of a host staff of the part in percent, 100 unless its staff-details say. */
    int getInstStaffPercent(short inst) {
        Element d = staffDetails(parent.getPdk().instToSlot(inst) - startSlot);
        Element size = d == null ? null : DomTools.getFirstChild(d, "staff-size");
        return size == null ? 100 : (int) Math.round(DomTools.getDoubleText(size, 100));
    }

    /** The part's element. */
    Element getPart() {
        return partElement;
    }

    /** The key in force, null before the first. */
    private Element key = null;

    /** The key in force, null before the first. */
    Element getKey() {
        return key;
    }

    /** Sets the key in force. */
    void setKey(Element key) {
        this.key = key;
    }

    /** The part's voices, each placed on a staff and layer, for the measures to read. */
    private Voices voices = null;

    /** Places the part's voices on its staves and layers, before its measures are read. */
    void assignVoices() {
        voices = new Voices(parent.getPdk(), staves);
        voices.assign(this);
    }

    /**
     * Writes the score-part's part-name and part-abbreviation into the names of the part's staves
     * (each a new raw text and text block; every staff of the part shares them, which is how export
     * finds the part's staves again, so the full name is made even when empty), and the part's
     * transposition (its first transpose) into their specs: the staff shows its notes the negated
     * steps and semitones higher.
     */
    void createStaffNames(Element scorePart) {
        Pdk fx = parent.getPdk();
        Version version = parent.getVersion();
        short fullName = createName(FinaleFromXml.childText(scorePart, "part-name"));
        String abbreviation = FinaleFromXml.childText(scorePart, "part-abbreviation");
        short abbrvName = abbreviation.isEmpty() ? 0 : createName(abbreviation);
        Element transpose = DomTools.getFirstOfAll(partElement, "transpose");
        for (short staff = 0; staff < staves; staff++) {
            StaffSpec spec = new StaffSpec(fx, version);
            spec.setFullName(fullName);
            spec.setAbbrvName(abbrvName);
            if (transpose != null) {
                int octaves = DomTools.getIntText(DomTools.getFirstChild(transpose, "octave-change"), 0);
                spec.setTransposeDiatonic((short) -(DomTools.getIntText(DomTools.getFirstChild(transpose, "diatonic"), 0)
                    + 7 * octaves));
                spec.setTransposeChromatic((short) -(DomTools.getIntText(DomTools.getFirstChild(transpose, "chromatic"), 0)
                    + 12 * octaves));
            }
            spec.create(parent.getPdk().slotToInst((short) (startSlot + staff)));
        }
    }

    /** A new text block holding a name. */
    private short createName(String name) {
        RawText text = new RawText(parent.getPdk(), parent.getVersion(), Extag.TX_TEXT_BLOCK);
        text.setText(name);
        text.create((short) -1);
        TextBlock block = new TextBlock(parent.getPdk(), parent.getVersion());
        block.setImportDefaults();
        block.setTextTag(Extag.TX_TEXT_BLOCK.getLowValue());
        block.setTextID(text.getRawTextNumber());
        block.create((short) -1);
        return block.getCmper();
    }
}
