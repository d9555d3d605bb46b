package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The texts attached to pages, for files saved as MusicXML 1.0, which has no credits: each text
 * is written once, as a direction of the first measure exported on its page, placed from the
 * measure's left and top.
 */
final class PageItems {

    private final Pdk fx;

    private final Version version;

    private final Document doc;

    /** The page texts not yet written. */
    private final List<PageText> texts = new ArrayList<>();

    /**
     * Reads the document's page texts.
     *
     * @param fx the document
     * @param version the document's version
     * @param doc the document written
     */
    PageItems(Pdk fx, Version version, Document doc) {
        this.fx = fx;
        this.version = version;
        this.doc = doc;
        PageText text = new PageText(fx, version);
        for (short page = 0, inci = 0; text.next(page, inci); ) {
            texts.add(text);
            page = text.getCmper();
            inci = text.getInci();
            text = new PageText(fx, version);
        }
    }

    /** Whether texts of the page are still to be written (only when saving as MusicXML 1.0). */
    boolean anyPageText(short page) {
        if (!MusicText.isSaveToVersion10()) {
            return false;
        }
        for (PageText text : texts) {
            if (text.getCmper() == page) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the texts of the page into a measure, placed from the measure's left and the top
     * staff line of its layout.
     *
     * @param page the page
     * @param measure the measure element
     * @param displayStaff the staff (1-based in the part, 0 for a single staff)
     * @param measureLeft the measure's left on the page (EVPUs)
     * @param metrics the measure's layout
     */
    void checkPage(short page, Element measure, int displayStaff, double measureLeft, MeasureMetrics metrics) {
        checkPage(page, measure, displayStaff, measureLeft, metrics.getFipTopStaffLine(), false);
    }

    /**
     * Writes the texts of the page into a measure, placed from the measure's left and a top.
     *
     * @param page the page
     * @param measure the measure element
     * @param displayStaff the staff (1-based in the part, 0 for a single staff)
     * @param measureLeft the measure's left on the page (EVPUs)
     * @param top the top on the page (EVPUs) the texts are placed from
     * @param systemTop whether the top is the system's (from the page and system specs) rather than
     *        the top staff line of the layout; the texts are placed from it all the same
     */
    void checkPage(short page, Element measure, int displayStaff, double measureLeft, double top, boolean systemTop) {
        texts.removeIf(text -> {
            if (text.getCmper() != page) {
                return false;
            }
            TextBlock block = new TextBlock(fx, version);
            if (block.load(text.getBlock())) {
                MusicText musicText = new MusicText(fx, version);
                musicText.createXml(doc, block);
                Element direction = musicText.getDirection();
                if (direction != null) {
                    Element leaf = DomTools.getSingleLeaf(direction);
                    DomTools.addDefaultX(leaf, text.getXdisp() - measureLeft);
                    DomTools.addDefaultY(leaf, text.getYdisp() - top);
                    DomTools.appendStaff(direction, displayStaff);
                    measure.appendChild(direction);
                }
            }
            return true;
        });
    }
}
