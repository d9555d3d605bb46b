/*
 * Checks how Pitch reads MusicXML pitches against the key of a part, and how the static midiNote
 * turns a step, alter and octave into a MIDI key. For a document pitch the tcd counts diatonic
 * steps from the tonic near middle C, and the alteration counts semitones away from the key
 * signature.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * MusicXML pitches read into the host's numbers, relative to the key, as the import converter
 * calls Pitch.
 */
class PitchTest {

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void aPitchCountsStepsFromTheTonicAndSemitonesFromTheKeySignature() throws Exception {
        Pdk fx = new Pdk();
        Element score = parse("<part><key><fifths>1</fifths></key></part>");
        PartFromXml part = new PartFromXml(new FinaleFromXml(fx), score, (short) 1);
        // The parsed root element stands in as the part here, and its first child is the key
        // element, so the part's key becomes one sharp: G major.
        part.setKey((Element) score.getFirstChild());
        Pitch pitch = new Pitch(fx);

        pitch.createFinalePitch(parse("<pitch><step>F</step><alter>1</alter><octave>5</octave></pitch>"), part, (short) 0);
        // Counting up from G4: A, B, C5, D, E, F5 is six steps.
        assertEquals(6, pitch.getTcd(), "F5 is six steps above G4");
        assertEquals(0, pitch.getFinaleAlteration(), "F sharp is the key's own F");
        pitch.createFinalePitch(parse("<pitch><step>F</step><octave>4</octave></pitch>"), part, (short) 0);
        // F4 is one step below G4, and a natural F is one semitone below the key's F sharp.
        assertEquals(-1, pitch.getTcd());
        assertEquals(-1, pitch.getFinaleAlteration());
        pitch.createFinalePitch(parse("<root><root-step>D</root-step></root>"), part, (short) 0);
        // Counting up from G: A, B, C, D is four steps.
        assertEquals(4, pitch.getTcd(), "without an octave, from the tonic up");
        pitch.createFinalePitch(parse("<rest/>"), part, (short) 0);
        assertFalse(pitch.isValid());
    }

    @Test
    void theMidiKeyComesFromStepAlterAndOctave() throws Exception {
        // The MIDI key is 12 × (octave + 1) + step semitone + alter. For C4 that is 12 × 5 = 60.
        // For B flat 4 it is 60 + 11 − 1 = 70, and for D2 it is 12 × 3 + 2 = 38.
        assertEquals(60, Pitch.midiNote(parse("<pitch><step>C</step><octave>4</octave></pitch>")));
        assertEquals(70, Pitch.midiNote(parse("<pitch><step>B</step><alter>-1</alter><octave>4</octave></pitch>")));
        assertEquals(38, Pitch.midiNote(parse("<unpitched><display-step>D</display-step><display-octave>2</display-octave></unpitched>")));
    }
}
