/*
 * Parses a one-measure, two-staff part, lets XmlEvents walk the measure, and compares each event
 * against an expected listing. Each event's start and length in EDUs, staff, layer and flags are
 * checked. The first test traces division changes, backups, forwards and a gap filled before a
 * later voice. The second feeds events that cannot be placed and checks that all are listed,
 * marked as making no output, and reported in one exception naming the measure.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * A measure's events: the walk in EDUs through divisions, backups and forwards, voices to staves
 * and layers, chord notes, fillers, the entries counted, and what does not fit told after the walk.
 */
class XmlEventsTest {

    /** The part of a two-staff score with one measure, its voices placed (Voices places none). */
    private static PartFromXml part(Pdk fx, String measure) throws Exception {
        // Divisions start at 1 per quarter; measure number 7 is what the error message must name.
        String xml = "<score-partwise><part id='P1'><measure number='7'>"
            + "<attributes><divisions>1</divisions><staves>2</staves></attributes>" + measure
            + "</measure></part></score-partwise>";
        Element score = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // The part is created with 3, and events() expects each event's slot to be 3 plus its
        // staff.
        PartFromXml part = new PartFromXml(new FinaleFromXml(fx), (Element) score.getElementsByTagName("part").item(0),
            (short) 3);
        // Voices are assigned before the walk, which uses them to put events on staves and layers.
        part.assignVoices();
        return part;
    }

    /** The events of the part's measure as "tag start/duration staff.layer", "+" for new entries, "&" for notes. */
    private static String events(XmlEvents events) {
        StringBuilder text = new StringBuilder();
        for (XmlEvent e : events.getList()) {
            // '!' marks an event that makes no output, and '?' a slot other than 3 plus the staff.
            text.append(e.getElement() == null ? "filler" : e.getElement().getTagName()).append(' ')
                .append(e.getStart()).append('/').append(e.getFinaleDuration()).append(' ')
                .append(e.getStaff()).append('.').append(e.getLayer())
                .append(e.isNewEntry() ? "+" : "").append(e.isNewNote() ? "&" : "").append(e.isNoOutput() ? "!" : "")
                .append(e.getSlot() == 3 + e.getStaff() ? "" : "?").append('\n');
        }
        return text.toString();
    }

    @Test
    void theWalkGoesInEdusThroughDivisionsBackupsAndForwardsAndFillsGaps() throws Exception {
        Pdk fx = new Pdk();
        PartFromXml part = part(fx, "<note><duration>1</duration><voice>1</voice><type>quarter</type></note>"
            + "<note><chord/><duration>1</duration><voice>1</voice><type>quarter</type></note>"
            + "<attributes><divisions>3</divisions></attributes>"
            + "<note><duration>3</duration><voice>1</voice><type>quarter</type></note>"
            + "<backup><duration>6</duration></backup>"
            + "<forward><duration>3</duration></forward>"
            + "<note><duration>1</duration><voice>2</voice><type>eighth</type><time-modification/></note>"
            + "<forward><duration>2</duration><voice>2</voice></forward>"
            + "<backup><duration>6</duration></backup>"
            + "<note print-object='no'><duration>6</duration><voice>5</voice><staff>2</staff><type>half</type></note>");
        XmlEvents events = new XmlEvents(fx, (short) 2);
        events.assign((Element) part.getPart().getElementsByTagName("measure").item(0), part);
        // Worked: at 1 division a quarter is 1024 EDUs; after divisions 3, the note of duration 3
        // starts at 1024. Backup 6 returns to 0 and forward 3 moves to 1024, so layer 1 first gets
        // a filler from 0 to 1024. Its note lasts 1 division, about 341 EDUs, though it is written
        // as an eighth, 512. The voiced forward therefore starts at 1024 + 341 = 1365 and takes
        // 683 to reach 2048. Events without a voice show as 0.4.
        assertEquals("attributes 0/0 0.4\n"
            + "note 0/1024 0.0+\n"
            + "note 0/1024 0.0&\n"
            + "attributes 1024/0 0.4\n"
            + "note 1024/1024 0.0+\n"
            + "backup 0/0 0.4\n"
            + "forward 1024/0 0.4\n"
            + "filler 0/1024 0.1+\n"
            + "note 1024/512 0.1+\n"
            + "forward 1365/683 0.1+\n"
            + "backup 0/0 0.4\n"
            + "note 0/2048 1.0+\n", events(events));
        // Layer 0 holds two entries and layer 1 three, counting the filler and the voiced forward.
        assertEquals(2, events.getEntries(0, 0));
        assertEquals(3, events.getEntries(0, 1));
        assertEquals(2, events.getLayers(0));
        assertEquals(2, events.getVisibleLayers(0));
        assertEquals(1, events.getLayers(1));
        assertEquals(0, events.getVisibleLayers(1), "a layer of hidden notes only");
        assertEquals(6, events.getMaxDivisions(), "2048 EDUs in divisions of 3 per quarter");
    }

    @Test
    void whatDoesNotFitIsToldAfterTheWalkAndMakesNothing() throws Exception {
        Pdk fx = new Pdk();
        // The walk meets three events that cannot be placed: a backup of 1 that lands inside the
        // 2-long note, a note on staff 3, and a backup of 9 past the measure's start.
        PartFromXml part = part(fx, "<note><duration>2</duration><voice>1</voice></note>"
            + "<backup><duration>1</duration></backup>"
            + "<note><duration>1</duration><voice>1</voice></note>"
            + "<note><duration>1</duration><voice>1</voice><staff>3</staff></note>"
            + "<backup><duration>9</duration></backup>"
            + "<note><duration>1</duration><voice>2</voice></note>");
        XmlEvents events = new XmlEvents(fx, (short) 2);
        DoletException e = assertThrows(DoletException.class,
            () -> events.assign((Element) part.getPart().getElementsByTagName("measure").item(0), part));
        // The exception comes after the walk has listed every event, and its message starts with
        // the measure number.
        assertTrue(e.getMessage().startsWith("measure 7:"), e.getMessage());
        List<XmlEvent> list = events.getList();
        assertEquals(7, list.size(), "every event is listed");
        assertTrue(list.get(3).isNoOutput(), "starts before its layer's last entry ends");
        assertTrue(list.get(4).isNoOutput(), "a staff the part does not have");
        assertEquals(0, list.get(6).getStart(), "a backup before the measure's start stops at its start");
        // Only the first note makes an entry in layer 0; the events marked as making no output add
        // none.
        assertEquals(1, events.getEntries(0, 0));
    }
}
