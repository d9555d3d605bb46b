/*
 * Checks what PartFromXml.scan gathers from a part before any notes are converted. This covers the
 * divisions, keys and times in force at each measure, selected with setFinaleMeasure, and one raw
 * text per lyric line. The scanned helper wraps the given measures in a score and parses it. It
 * then builds the part on that element and scans it, so every query afterward reads scanned state.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * What a part holds before its measures are read: the divisions, keys and times in force at each
 * measure, and one raw text for each lyric line.
 */
class PartFromXmlTest {

    /** A scanned part of two staves with the measures given. */
    private static PartFromXml scanned(Pdk fx, String measures) throws Exception {
        String xml = "<score-partwise><part id='P1'>" + measures + "</part></score-partwise>";
        Element score = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // The part element is taken from the parsed score, so scan sees the measures given to the
        // helper.
        PartFromXml part = new PartFromXml(new FinaleFromXml(fx), (Element) score.getElementsByTagName("part").item(0),
            (short) 1);
        // scan must run before setFinaleMeasure and the getters, which read what it collected.
        part.scan();
        return part;
    }

    @Test
    void eachMeasureStartsWithTheDivisionsKeysAndTimesInForce() throws Exception {
        PartFromXml part = scanned(new Pdk(), "<measure number='1'><attributes><divisions>2</divisions>"
            + "<key><fifths>0</fifths></key><time><beats>3</beats><beat-type>4</beat-type></time>"
            + "<staves>2</staves></attributes><note><duration>6</duration></note></measure>"
            + "<measure number='2'><attributes><divisions>4</divisions><key number='2'><fifths>1</fifths></key>"
            + "</attributes><note><duration>12</duration></note>"
            + "<attributes><time><beats>6</beats><beat-type>8</beat-type></time></attributes></measure>"
            + "<measure number='3'><note><duration>12</duration></note></measure>");
        // setFinaleMeasure selects the measure, and every query after it answers for that measure.
        part.setFinaleMeasure((short) 1);
        assertEquals(2, part.getDivisions());
        // In 3/4 the beat is a quarter, 1024 EDUs.
        assertEquals(1024, part.getDivBeat());
        part.checkFloat(true, true);
        assertFalse(part.isFloatKeys());
        part.setFinaleMeasure((short) 2);
        assertEquals(4, part.getDivisions(), "the measure's leading divisions");
        assertTrue(part.isKeyChange(1));
        part.checkFloat(true, true);
        // The second key in measure 2 carries number 2, so it applies to the second staff alone,
        // and the two staves no longer share one key.
        assertTrue(part.isFloatKeys(), "the lower staff has a key of its own");
        assertFalse(part.isFloatTime());
        part.setFinaleMeasure((short) 3);
        assertTrue(part.isTimeChange(1), "a time in the middle of measure 2...");
        assertFalse(part.isTimeChange(2));
        // 6/8 counts in dotted quarters: 3 eighths × 512 = 1536 EDUs.
        assertEquals(1536, part.getDivBeat(), "...is in force from measure 3: a dotted quarter beat");
    }

    @Test
    void eachLyricLineBecomesOneRawText() throws Exception {
        Pdk fx = new Pdk();
        PartFromXml part = scanned(fx, "<measure number='1'>"
            + "<note><lyric number='1'><syllabic>begin</syllabic><text>Hel</text></lyric>"
            + "<lyric number='2'><text>one</text></lyric></note>"
            + "<note><lyric number='1'><syllabic>end</syllabic><text>lo</text></lyric>"
            + "<lyric name='chorus'><text>la</text></lyric></note>"
            + "<note><lyric><text></text></lyric></note>"
            + "<note><lyric number='1'><syllabic>single</syllabic><text>you</text><elision/><text>all</text></lyric>"
            + "</note></measure>");
        RawText verse = new RawText(fx, fx.getVersion(), Extag.TX_VERSE_LYRIC);
        verse.load(part.getVerseRawtext(0));
        // The begin and end syllables are joined by a hyphen, words are separated by a space, and
        // the elision becomes a non-breaking space (U+00A0). The empty lyric adds nothing to the
        // text.
        assertEquals("Hel-lo you\u00a0all", verse.getText());
        verse.load(part.getVerseRawtext(1));
        assertEquals("one", verse.getText());
        RawText chorus = new RawText(fx, fx.getVersion(), Extag.TX_CHORUS_LYRIC);
        chorus.load(part.getChorusRawtext(0));
        assertEquals("la", chorus.getText());
        assertNotEquals(part.getVerseRawtext(0), part.getVerseRawtext(1));
        // 0 stands for a line that was never created.
        assertEquals(0, part.getSectionRawtext(0), "no section line");
    }
}
