/*
 * Builds frames of entries in measure 1 of the global layer and starts tuplets on them from parsed
 * time-modification elements, as the import does. It then exports each entry to read back its
 * actual:normal ratio and its tuplet start and stop notations. One TimeModification is reset and
 * fed every entry in order, so it carries open tuplets from entry to entry. The tests trace where
 * a tuplet ends, how nested ratios combine, and which input is refused.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tuplets as time modification: read from an imported element into a tuplet record, then
 * exported for the entries the tuplet spans.
 */
class TimeModificationTest {

    private final Pdk fx = new Pdk();

    /**
     * One document owns every exported element, so elements from different calls can be compared
     * and appended together.
     */
    private final Document doc;

    TimeModificationTest() throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** A frame of entries of the given values (EDUs), grace notes for 0. */
    private Tgf frame(int... values) {
        Tgf tgf = new Tgf(fx, fx.getVersion());
        // Every frame uses measure 1; each test builds only one frame, and fx is new per test.
        tgf.load(InstrumentUsed.GLOBAL, (short) 1, (short) 1, (short) 0, false);
        tgf.insertEntry((short) 0, (short) values.length);
        for (int i = 0; i < values.length; i++) {
            tgf.getEntry(i).setNote(true);
            tgf.getEntry(i).setGraceNote(values[i] == 0);
            // Grace notes are stored with 256 EDUs but do not count toward filling a tuplet, as
            // the first test shows.
            tgf.getEntry(i).setDura((short) (values[i] == 0 ? 256 : values[i]));
        }
        tgf.saveAndReload();
        return tgf;
    }

    /** Starts a tuplet on an entry from an imported time modification, as the import does. */
    private void startTuplet(Entry entry, String timeModification, short dura, short posStyle) throws Exception {
        TimeModification imported = new TimeModification(fx);
        // dura is the length handed to the parser for the tuplet's unit; the element must be
        // accepted before any tuplet is made.
        assertTrue(imported.loadFromXml(element(timeModification), dura));
        Tuplet tuplet = new Tuplet(fx, fx.getVersion());
        // Keyed by the entry number, with -1 letting create pick the inci, so two tuplets can
        // start on one entry.
        tuplet.create(entry.getEntnum(), (short) -1);
        tuplet.setFromTimeMod(imported, 0);
        tuplet.setPosStyle(posStyle);
        tuplet.save();
        entry.setTupletStart(true);
    }

    /** Exports the frame: each entry's "actual:normal" (or "-") and tuplet notations. */
    private List<String> export(Tgf tgf, String stem) {
        TimeModification timeMod = new TimeModification(fx);
        // reset clears open tuplets before the walk, since the same object follows the frame entry
        // by entry.
        timeMod.reset();
        List<String> result = new ArrayList<>();
        for (short i = 0; i < tgf.getNumEntries(); i++) {
            // A null element means the entry is in no tuplet, and it is shown as "-".
            Element e = timeMod.loadFromFinale(doc, tgf, tgf.getEntry(i), i, fx.getVersion());
            StringBuilder s = new StringBuilder(e == null ? "-"
                : DomTools.getFirstChild(e, "actual-notes").getTextContent() + ":"
                    + DomTools.getFirstChild(e, "normal-notes").getTextContent());
            Element notations = doc.createElement("notations");
            // Each appended tuplet adds its type, number and placement, such as "start1below";
            // empty attributes add nothing.
            timeMod.appendXmlTuplets(notations, tgf, i, stem, null, (short) 0);
            for (Element t = DomTools.getFirstChild(notations); t != null; t = DomTools.nextElementSibling(t)) {
                s.append(' ').append(t.getAttribute("type")).append(t.getAttribute("number"))
                    .append(t.getAttribute("placement"));
            }
            result.add(s.toString());
        }
        return result;
    }

    @Test
    void aTripletRunsUntilItsNotesFillItAndGraceNotesStayOutside() throws Exception {
        // Worked: a 3:2 tuplet of eighths fills 3 * 512 = 1536 EDUs. Entries 0, 2 and 3 give 512
        // each and end it on entry 3. The grace note at index 1 gets no ratio, and the final
        // quarter lies outside.
        Tgf tgf = frame(512, 0, 512, 512, 1024);
        startTuplet(tgf.getEntry(0), "<time-modification><actual-notes>3</actual-notes>"
            + "<normal-notes>2</normal-notes></time-modification>", (short) 512, (short) 16);
        assertEquals(List.of("3:2 start1below", "-", "3:2", "3:2 stop1", "-"), export(tgf, "down"));
    }

    @Test
    void nestedTupletsMultiplyTheirRatiosAndAnInnerOneFillsTheOuterByItsRatio() throws Exception {
        // Worked: the outer 3:2 on quarters spans 3 * 1024 = 3072 EDUs. The inner 3:2 on eighths
        // covers entries 0 to 2 (1536 EDUs), which count as 1024 of the outer by its ratio. Adding
        // 1024 + 512 + 512 reaches 3072 on entry 5. Inside both tuplets the ratio is 3*3:2*2 =
        // 9:4.
        Tgf tgf = frame(512, 512, 512, 1024, 512, 512);
        startTuplet(tgf.getEntry(0), "<time-modification><actual-notes>3</actual-notes>"
            + "<normal-notes>2</normal-notes></time-modification>", (short) 1024, (short) 0);
        startTuplet(tgf.getEntry(0), "<time-modification><actual-notes>3</actual-notes>"
            + "<normal-notes>2</normal-notes></time-modification>", (short) 512, (short) 48);
        // The outer tuplet is number 1 and the inner one number 2; only the inner carries a
        // placement, "above".
        assertEquals(List.of("9:4 start1 start2above", "9:4", "9:4 stop2", "3:2", "3:2", "3:2 stop1"),
            export(tgf, ""));
    }

    @Test
    void aChordNoteCopiesItsEntrysTimeModification() throws Exception {
        Tgf tgf = frame(512, 512, 512, 512);
        startTuplet(tgf.getEntry(0), "<time-modification><actual-notes>3</actual-notes>"
            + "<normal-notes>2</normal-notes></time-modification>", (short) 512, (short) 0);
        TimeModification timeMod = new TimeModification(fx);
        // Only entry 0 went through loadFromFinale. cloneElement returns an equal but distinct
        // node for it and null for entry 1.
        Element first = timeMod.loadFromFinale(doc, tgf, tgf.getEntry(0), (short) 0, fx.getVersion());
        Element copy = timeMod.cloneElement(tgf.getEntry(0));
        assertTrue(copy != first && copy.isEqualNode(first));
        assertNull(timeMod.cloneElement(tgf.getEntry(1)));
    }

    @Test
    void anImportedElementNeedsDifferingNumbersAndItsNormalTypeIsAHiddenName() throws Exception {
        TimeModification t = new TimeModification(fx);
        // Refused cases: equal actual and normal counts, a missing normal-notes, and an element
        // carrying normal-type.
        assertFalse(t.loadFromXml(element("<time-modification><actual-notes>2</actual-notes>"
            + "<normal-notes>2</normal-notes></time-modification>"), (short) 512));
        assertFalse(t.loadFromXml(element("<time-modification><actual-notes>3</actual-notes>"
            + "</time-modification>"), (short) 512));
        assertFalse(t.loadFromXml(element("<time-modification><actual-notes>3</actual-notes><normal-notes>2"
            + "</normal-notes><normal-type>eighth</normal-type></time-modification>"), (short) 1024));
    }
}
