/*
 * Parses a two-staff part and runs Voices.assign on it, once with Voices made for two staves and
 * once for one. It checks what is reported as assigned and how each voice slot comes out.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The placing of a part's voices on its staves and layers. The voice element's name is hidden, so
 * Voices finds no voice: every voice stays unplaced.
 */
class VoicesTest {

    /** A part with voice 1 on staff 1 and voice 5 on staff 2. */
    private static final String TWO_STAVES = "<score-partwise><part id='P1'><measure number='1'>"
        + "<attributes><staves>2</staves></attributes>"
        + "<note><pitch><step>C</step><octave>5</octave></pitch><duration>4</duration><voice>1</voice><staff>1</staff></note>"
        + "<backup><duration>4</duration></backup>"
        + "<note><pitch><step>C</step><octave>3</octave></pitch><duration>4</duration><voice>5</voice><staff>2</staff></note>"
        + "</measure></part></score-partwise>";

    private static PartFromXml part(Pdk fx) throws Exception {
        Element score = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(TWO_STAVES.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return new PartFromXml(new FinaleFromXml(fx), (Element) score.getElementsByTagName("part").item(0), (short) 1);
    }

    @Test
    void theHiddenVoiceNameLeavesEveryVoiceUnplaced() throws Exception {
        Pdk fx = new Pdk();
        // Voices is sized for two staves, matching the part's staves element, so assign goes
        // ahead.
        Voices voices = new Voices(fx, (short) 2);
        voices.assign(part(fx));
        // The part counts as assigned, yet nothing is counted or used.
        assertTrue(voices.getAssigned());
        assertEquals(0, voices.getCount());
        assertEquals(0, voices.getMaxUsed());
        // Every slot up to getMax keeps layer -1 and staff 0, whatever voice numbers the part
        // uses.
        for (int i = 0; i < voices.getMax(); i++) {
            assertFalse(voices.getUsed(i));
            assertEquals(-1, voices.getLayer(i));
            assertEquals(0, voices.getStaff(i));
        }
    }

    @Test
    void aPartWithOtherStavesThanVoicesWasMadeForIsNotAssigned() throws Exception {
        Pdk fx = new Pdk();
        // Sized for one staff against the part's two, so assign leaves the part unassigned and
        // layer 0 stays -1.
        Voices voices = new Voices(fx, (short) 1);
        voices.assign(part(fx));
        assertFalse(voices.getAssigned());
        assertEquals(-1, voices.getLayer(0));
    }
}
