/*
 * Tests articulations against a fresh Pdk and a temporary directory, which JUnit makes anew for
 * each test. A definition stored through storeDefinition is what the export and the detail test
 * read back, so it must be stored before they run. The MusicXML import of a named articulation is
 * expected to create nothing, because the glyph tables are empty. The last test checks only
 * Placement's choice of side, with no document involved.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Articulations: a definition's way from MusicXML into the document and back out, as far as the
 * hidden glyph tables and names let it go.
 */
class ArticulationTest {

    @TempDir
    Path dir;

    private final Pdk fx = new Pdk();

    /** Stores a definition of a character of font 0, placed on the note's side. */
    private void storeDefinition() {
        // Each call stores one more definition, so calling it twice leaves two definitions to
        // export.
        ArticulationDefinition definition = new ArticulationDefinition(fx);
        definition.setSizeFontMain(SizeFont.set((short) 24, (short) 0));
        definition.setEfxSymbolMain(EfxSymbol.set((short) 0, (short) '.'));
        definition.setAutoVert(true);
        definition.setDefVertPos((short) 16);
        definition.create((short) -1);
    }

    /**
     * Writes the document to the temporary directory and returns the articulations the exporter
     * collected, keyed by their numbers as strings.
     */
    private Map<String, Articulation> export() throws Exception {
        FinaleToXml exporter = new FinaleToXml(fx);
        exporter.exportFile(dir.resolve("out.musicxml").toString());
        return exporter.getArticulations();
    }

    @Test
    void roundTripStopsAtImportSinceTheGlyphTablesNameNoSymbol() throws Exception {
        Articulation articulation = new Articulation(fx, fx.getVersion());
        DefaultFontPrefs font = new DefaultFontPrefs(fx, fx.getVersion());
        assertFalse(articulation.createDefinition("staccato", font, fx.getVersion()));
        assertTrue(export().isEmpty());
    }

    @Test
    void exportLoadsEachDefinitionUnderItsNumberButFindsNoElementForItsCharacter() throws Exception {
        storeDefinition();
        storeDefinition();
        Map<String, Articulation> articulations = export();
        // Two identical stored definitions give the keys "1" and "2".
        assertEquals(Set.of("1", "2"), articulations.keySet());
        Articulation first = articulations.get("1");
        assertEquals(1, first.getNumber());
        assertEquals('.', first.getDefinition().getMainSymbol());
        // The character '.' is kept, but the empty tables match it to no element and no name.
        assertNull(first.getMainElement());
        assertEquals("", first.getMainName());
    }

    @Test
    void aDetailTakesTheOffsetsOfTheHiddenNameItsEmptyNameMatches() throws Exception {
        storeDefinition();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Articulation articulation = new Articulation(fx, fx.getVersion());
        articulation.loadFromFinale(doc, (short) 1);
        articulation.createDetail(0x10002, "above", "up", 0, 0);
        ArticulationDetail detail = new ArticulationDetail(fx);
        assertTrue(detail.load(0x10002, (short) 0));
        assertEquals(1, detail.getImrkdef());
        assertEquals(-7, detail.getNoteadd(), "not mirrored to the other side (-116)");
        assertEquals(-31, detail.getLonoadd());
    }

    @Test
    void anOffsetPushedPastTheCutoffReadsAsTheOtherSide() {
        Placement note = Placement.NOTE;
        assertEquals("below", note.convertToXml(false, "up"));
        note.computeReverseSettings("up");
        // A vertical position of -16, moved 100 further, gives -116. The sign flips when the
        // placement reverses offsets, and only then is it compared with the cutoff.
        int mirrored = -16 - 100;
        int y = note.isReverseOffset() ? -mirrored : mirrored;
        assertTrue(y > note.getReverseCutoff());
        assertEquals("above", note.convertToXml(true, "up"));
        // A manual placement gives no side at all.
        assertEquals("", Placement.MANUAL.convertToXml(false, "up"));
    }
}
