package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The numbers of a part's open slurs: kept from start to end, freed once both ends were seen; and
 * the finish after the part, which completes the slurs and notehead shapes written on them.
 */
class OutputShapesTest {

    @Test
    void aSlurKeepsItsNumberUntilItsIdsAreClearedAfterItsEnd() {
        SlurOutputShapes slurs = new SlurOutputShapes();
        int a = slurs.getShapeIndex((short) 7, 0);
        slurs.setStartEntryMetrics(a, null);
        int b = slurs.getShapeIndex((short) 8, 0);
        assertEquals(0, a);
        assertEquals(1, b);
        assertEquals(1, slurs.getShapeIndex((short) 8, 0));
        assertEquals(2, slurs.getShapeIndex((short) 7, 1));
        slurs.setEndEntryMetrics(a, null);
        assertTrue(slurs.isDone(a));
        assertEquals(a, slurs.getShapeIndex((short) 7, 0));
        assertEquals(3, slurs.getShapeIndex((short) 9, 0));
        slurs.clearIDs();
        assertEquals(0, slurs.getShapeIndex((short) 10, 0));
        assertFalse(slurs.isDone(0));
    }

    @Test
    void sixSlursAtMostAndPre2003TabRecyclesAtOnce() {
        SlurOutputShapes slurs = new SlurOutputShapes();
        for (short s = 1; s <= 6; s++) {
            assertEquals(s - 1, slurs.getShapeIndex(s, 0));
        }
        assertEquals(-1, slurs.getShapeIndex((short) 7, 0));
        slurs.setStartEntryMetrics(2, null);
        slurs.setEndEntryMetrics(2, null);
        assertEquals(2, slurs.getShapeIndex((short) 7, 0, true));
    }

    /** The MusicXML document the part writes into. */
    private Document doc;

    /** A part of one staff of an empty document, writing into a new MusicXML document. */
    private PartToXml part() throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        return new PartToXml(new FinaleToXml(new Pdk()), doc, (short) 1, (short) 1, 1);
    }

    /** A smart shape of a preset. */
    private static SmartShape shape(short preset) {
        SmartShape shape = new SmartShape(new Pdk(), Version.FIN_2K4);
        shape.setShapeType(preset);
        return shape;
    }

    /**
     * Writes a slur of a preset on the part as MeasureToXml does, from an entry with one stem to
     * an entry with another, where several voices sound or not; returns its start and stop.
     */
    private Element[] slur(PartToXml part, short preset, String startStem, String endStem, boolean voices) {
        SlurOutputShapes slurs = part.getSlurs();
        Element notations = doc.createElement("notations");
        int index = slurs.getShapeIndex((short) 1, 0, false);
        slurs.setStartStem(index, startStem);
        slurs.setStartMultiVoice(index, voices);
        slurs.setStartEntryMetrics(index, null);
        part.loadSlur(notations, shape(preset), false, index);
        slurs.setEndStem(index, endStem);
        slurs.setEndEntryMetrics(index, null);
        part.loadSlur(notations, shape(preset), true, index);
        part.clearShapes((short) 1);
        return new Element[] {(Element) notations.getFirstChild(), (Element) notations.getLastChild()};
    }

    /** The placements of a slur's start and stop. */
    private static List<String> placements(Element[] slur) {
        return List.of(slur[0].getAttribute("placement"), slur[1].getAttribute("placement"));
    }

    @Test
    void theFinishPlacesAnAutoSlurAwayFromItsStemsAndAboveStemsBothWays() throws Exception {
        PartToXml part = part();
        Element[] up = slur(part, SmartShape.Preset.SLUR_AUTO, "up", "up", false);
        Element[] both = slur(part, SmartShape.Preset.DASH_SLUR_AUTO, "up", "down", false);
        assertEquals("1", both[0].getAttribute("number"), "the number was freed and taken again");
        part.finishShapes();
        assertEquals(List.of("below", "below"), placements(up));
        assertEquals(List.of("above", "above"), placements(both));
    }

    @Test
    void theFinishPlacesAnAutoSlurUnderSeveralVoicesOnItsStemSide() throws Exception {
        PartToXml part = part();
        Element[] upper = slur(part, SmartShape.Preset.SLUR_AUTO, "up", "up", true);
        part.finishShapes();
        assertEquals(List.of("above", "above"), placements(upper));
    }

    @Test
    void aSlurDrawnDownStaysBelowOverDownStems() throws Exception {
        PartToXml part = part();
        Element[] down = slur(part, SmartShape.Preset.SLUR_DOWN, "down", "down", false);
        part.finishShapes();
        assertEquals(List.of("below", "below"), placements(down));
    }
}
