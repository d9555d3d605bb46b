/*
 * Drives Beaming directly with short voices described as pairs of beam counts, then reads back the
 * beam elements appended to each note. The helper acts as the measure converter does. Before each
 * new note it hands over the previous note and that note's number, and the two-argument add
 * flushes the last note. The tests cover begin, continue and end, hooks on unshared secondary
 * beams and rests inside a beam, with and without beams carried over them. They also cover grace
 * groups and a staff whose beams are hidden.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Beams written one entry behind, as the measure converter feeds a voice: each entry hands over
 * the note before it with the beams it shares with it and the beams of its own value.
 */
class BeamingTest {

    /**
     * The single document that owns every note element the helper creates.
     */
    private final Document doc;

    BeamingTest() throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * Feeds a voice of notes (each {shared beams, beams of its value}, a rest inside the beam as
     * null) and flushes it; returns each note's beams as "number:value" joined by commas.
     */
    private List<String> beams(Beaming beaming, int[]... entries) {
        List<Element> notes = new ArrayList<>();
        // For the first entry last is null and lastNum 0, so the first add hands over no note.
        Element last = null;
        int lastNum = 0;
        for (int[] e : entries) {
            // A null entry stands for a rest: it only sets the over-rest flag and creates no note,
            // so note numbering continues unbroken across it.
            if (e == null) {
                beaming.setOverRest(true);
                continue;
            }
            // Hands over the note before this entry together with this entry's shared count and
            // value count; the last argument is false for every note built here.
            beaming.add(last, lastNum, e[0], e[1], false);
            last = doc.createElement("note");
            // Each note starts with a notations child so the check below can confirm the beams
            // were inserted before it.
            last.appendChild(doc.createElement("notations"));
            notes.add(last);
            // Notes are numbered from 1: the first note created gets number 1.
            lastNum = notes.size();
        }
        // Flushes the last note; without this call its beams would never be written.
        beaming.add(last, lastNum);
        List<String> result = new ArrayList<>();
        for (Element note : notes) {
            StringBuilder s = new StringBuilder();
            NodeList list = note.getElementsByTagName("beam");
            for (int i = 0; i < list.getLength(); i++) {
                Element beam = (Element) list.item(i);
                // Builds strings such as "1:end,2:backward hook" in the order the beams appear in
                // the note.
                s.append(i > 0 ? "," : "").append(beam.getAttribute("number")).append(':').append(beam.getTextContent());
            }
            result.add(s.toString());
            // Beams must go in ahead of notations, which has to remain the note's last child.
            assertEquals("notations", note.getLastChild().getNodeName());
        }
        return result;
    }

    @Test
    void aGroupBeginsContinuesAndEndsAndANewBeamStartsANewGroup() {
        Beaming b = new Beaming(new Pdk(), false, false);
        // Trace: {0,1} shares nothing, so it begins; the next two share one beam, giving continue
        // and end. {0,1} begins a new group that the following {1,1} ends. The final {0,0} has no
        // beam of its own, giving "".
        assertEquals(List.of("1:begin", "1:continue", "1:end", "1:begin", "1:end", ""),
            beams(b, new int[] {0, 1}, new int[] {1, 1}, new int[] {1, 1}, new int[] {0, 1}, new int[] {1, 1},
                new int[] {0, 0}));
    }

    @Test
    void secondaryBeamsNotSharedAreHooksTowardsTheGroup() {
        Beaming b = new Beaming(new Pdk(), false, false);
        // The second note's beam 2 is shared with neither neighbour, so it hooks backward. The
        // third note shares nothing with the second, so it begins a group and hooks its beam 2
        // forward, because the fourth shares only beam 1.
        assertEquals(List.of("1:begin", "1:end,2:backward hook", "1:begin,2:forward hook", "1:end"),
            beams(b, new int[] {0, 1}, new int[] {1, 2}, new int[] {0, 2}, new int[] {1, 1}));
    }

    @Test
    void secondaryBeamsStopAtARestInsideTheBeamUnlessTheyGoOverRests() {
        // Two eighth-of-a-beat values (two beams each) around a rest, with the third note sharing
        // both beams.
        int[][] voice = {{0, 2}, null, {2, 2}};
        assertEquals(List.of("1:begin,2:forward hook", "1:end,2:backward hook"),
            beams(new Beaming(new Pdk(), false, false), voice));
        // The helper sets over-rest in both runs; only with the third constructor argument true
        // does beam 2 continue across the rest instead of splitting into hooks.
        assertEquals(List.of("1:begin,2:begin", "1:end,2:end"), beams(new Beaming(new Pdk(), false, true), voice));
    }

    @Test
    void nothingIsPossibleAfterARestOrAQuarterAndGraceGroupsMayNeverBreak() {
        Beaming b = new Beaming(new Pdk(), false, false);
        // An add whose last argument is true leaves no beam possible, and neither does a following
        // entry with no beam of its own.
        b.add(null, 0, 0, 1, true);
        assertEquals(0, b.getPossible());
        b.add(null, 0, 0, 0, false);
        assertEquals(0, b.getPossible());
        // With the second constructor argument true, two notes that share nothing still form one
        // begin-end group.
        assertEquals(List.of("1:begin", "1:end"),
            beams(new Beaming(new Pdk(), true, false), new int[] {0, 1}, new int[] {0, 1}));
    }

    @Test
    void aStaffThatHidesBeamsGetsNone() {
        Beaming b = new Beaming(new Pdk(), false, false);
        // With beams hidden, the same voice that would give begin and end gives empty strings.
        b.setShowBeams(false);
        assertEquals(List.of("", ""), beams(b, new int[] {0, 1}, new int[] {1, 1}));
    }
}
