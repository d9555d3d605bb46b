/*
 * Checks the chord-symbol side of import. Import puts its layout and word font into Harmony's
 * shared state. computeName and createSuffix give empty results for a C dominant with an added
 * flat ninth. HarmonyPlayback stores chord tones under a suffix number that ChordPlayback and
 * Harmony read back. Playback for a degree keeps only the tones of the kind, and kind none stores
 * nothing.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Chord symbols on import: the layout and chord font set by the start, the name and suffix the
 * measure converter asks Harmony for, and the chord playback stored for a new suffix.
 */
class HarmonyTest {

    /** A C dominant chord with an added flat ninth. */
    private static final String HARMONY = "<harmony><root><root-step>C</root-step></root>"
        + "<kind>dominant</kind><degree><degree-value>9</degree-value><degree-alter>-1</degree-alter>"
        + "<degree-type>add</degree-type></degree></harmony>";

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void importSetsTheLayoutAndTheWordFontAsChordFont() throws Exception {
        Pdk fx = new Pdk();
        FinaleFromXml importer = new FinaleFromXml(fx);
        importer.importFile("src/test/resources/duet.musicxml");
        // Harmony keeps the layout in shared state, so assertSame shows import handed over its own
        // object.
        assertSame(importer.getLayout(), Harmony.getLayout());
        assertSame(importer.getLayout().getWordFont(), Harmony.getChordFont());
    }

    @Test
    void nameAndSuffixStopAtTheHiddenKindElementName() throws Exception {
        Element harmony = parse(HARMONY);
        // The name is empty and createSuffix gives -1, so no suffix character is stored for suffix
        // 0.
        assertEquals("", Harmony.computeName(harmony));
        Pdk fx = new Pdk();
        assertEquals(-1, Harmony.createSuffix(fx, harmony));
        assertFalse(new ChordSuffix(fx).next((short) 0, (short) 0), "no suffix character is created");
    }

    @Test
    void playbackStoresTheKindsTonesThatHarmonyReadsBack() throws Exception {
        Pdk fx = new Pdk();
        // Stores playback for suffix 3 from a dominant-13th kind alone.
        HarmonyPlayback.createChordPlayback(fx, (short) 3,
            parse("<harmony><kind>dominant-13th</kind></harmony>"));
        ChordPlayback playback = new ChordPlayback(fx);
        // The tones are found under suffix 3, at index 0.
        assertTrue(playback.load((short) 3, (short) 0));
        Harmony read = new Harmony(fx);
        assertTrue(read.loadFromFinale(playback), "the keys are an interval set of Harmony's table");
        // Harmony reads back seven values from -12 up to 9, in ascending order.
        assertArrayEquals(new int[] {-12, -8, -5, -2, 2, 5, 9}, read.getValues());
    }

    @Test
    void playbackDegreesStopAtTheHiddenDegreeElementNames() throws Exception {
        Pdk fx = new Pdk();
        HarmonyPlayback.createChordPlayback(fx, (short) 1, parse(HARMONY));
        HarmonyPlayback.createChordPlayback(fx, (short) 2, parse("<harmony><kind>none</kind></harmony>"));
        ChordPlayback playback = new ChordPlayback(fx);
        // Suffix 1 keeps only the four values that begin the dominant-13th list, without the
        // degree.
        assertArrayEquals(new short[] {-12, -8, -5, -2}, playback.getAll((short) 1),
            "the flat ninth is not read");
        // Kind none stores no playback under suffix 2.
        assertFalse(playback.load((short) 2, (short) 0), "no chord, no playback");
    }
}
