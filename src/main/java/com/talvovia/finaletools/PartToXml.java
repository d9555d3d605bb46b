package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports one part: its entry in the part-list and its measures.
 */
final class PartToXml {

    private final FinaleToXml parent;

    private final Document doc;

    private final short startSlot;

    private final int number;

    PartToXml(FinaleToXml parent, Document doc, short startSlot, int number) {
        this.parent = parent;
        this.doc = doc;
        this.startSlot = startSlot;
        this.number = number;
    }

    /**
     * Adds the part's score-part to the part-list and its part, with the measures 1 to the given
     * last, to the score.
     */
    void load(Element partList, short lastMeasure) {
        String id = "P" + number;
        Element scorePart = doc.createElement("score-part");
        scorePart.setAttribute("id", id);
        scorePart.appendChild(doc.createElement("part-name"));
        partList.appendChild(scorePart);
        Element part = doc.createElement("part");
        part.setAttribute("id", id);
        doc.getDocumentElement().appendChild(part);
        MeasureSpec spec = new MeasureSpec(parent.getPdk(), parent.getVersion());
        int beats = 0;
        int divbeat = 0;
        MeasureNumbering numbering = new MeasureNumbering(parent.getPdk(), parent.getVersion());
        numbering.initialize(lastMeasure);
        Pdk fx = parent.getPdk();
        Barlines barlines = new Barlines(fx, parent.getVersion());
        // the export writes no defaults, so its layout is that of a document without them
        Layout layout = new Layout(fx, parent.getVersion(), null);
        short inst = fx.slotToInst(startSlot);
        short top = fx.slotToInst((short) 1);
        short bottom = top;
        for (short slot = 2; fx.slotToInst(slot) != 0; slot++) {
            bottom = fx.slotToInst(slot);
        }
        boolean parts = fx.getCurrentPartID() != 0;
        for (short m = 1; m <= lastMeasure; m++) {
            Element measure = doc.createElement("measure");
            numbering.nextMeasure(false);
            measure.setAttribute("number", numbering.getNumber());
            if (numbering.isImplicit()) {
                measure.setAttribute("implicit", "yes");
            }
            part.appendChild(measure);
            boolean loaded = spec.load(m);
            barlines.createXml(doc, spec, layout, parts, top, bottom);
            appendBarline(measure, barlines.getClonedLeft(inst));
            if (loaded && (spec.getBeats() != beats || spec.getDivbeat() != divbeat)) {
                beats = spec.getBeats();
                divbeat = spec.getDivbeat();
                Element time = doc.createElement("time");
                append(time, "beats", Integer.toString(beats));
                append(time, "beat-type", Integer.toString(4096 / divbeat));
                Element attributes = doc.createElement("attributes");
                attributes.appendChild(time);
                measure.appendChild(attributes);
            }
            appendBarline(measure, barlines.getClonedRight(inst));
        }
    }

    private void append(Element parent, String name, String text) {
        Element child = doc.createElement(name);
        child.setTextContent(text);
        parent.appendChild(child);
    }

    /** Whether any written element of the part has an offset. */
    private boolean anyOffset = false;

    /** Notes that an element of the part has an offset. */
    void setAnyOffset(boolean anyOffset) {
        this.anyOffset = anyOffset;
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

    /** Appends a barline (left or right, as Barlines gives it) to the measure, if there is one. */
    private static void appendBarline(Element measure, Element barline) {
        if (barline != null) {
            measure.appendChild(barline);
        }
    }
}
