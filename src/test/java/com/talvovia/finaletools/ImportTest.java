/*
 * Imports MusicXML through FinaleFromXml into an empty Pdk and reads back the resulting frames and
 * measure specs. The helpers turn each frame into a "duration@elapsed" string and each measure's
 * time into "beats/divbeat". With those strings the tests pin staff and layer placement, unit
 * conversion and error reporting in single comparisons. The trio file comes from the test
 * resources, and the other inputs are built inline in the temporary directory.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import job through FinaleFromXml: each part's measures reach the document's frames.
 */
class ImportTest {

    @TempDir
    Path dir;

    /** The entries of a frame as "duration@elapsed", in EDUs. */
    private static String frame(Pdk fx, int slot, int meas, int layer) {
        // Entries are joined with single spaces and no leading space, so an empty frame gives ""
        // and can be compared directly.
        StringBuilder entries = new StringBuilder();
        // The test slot number is mapped to its instrument first, because loadFrame takes an
        // instrument and not a slot.
        for (Entry entry : fx.loadFrame(fx.slotToInst((short) slot), (short) meas, (short) layer)) {
            entries.append(entries.length() == 0 ? "" : " ").append(entry.getDura()).append('@').append(entry.getElldur());
        }
        return entries.toString();
    }

    /** A measure's time signature as "beats/divbeat". */
    private static String time(Pdk fx, int meas) {
        // A new MeasureSpec is loaded for each call, so the result reflects the document as it is
        // at that moment.
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        spec.load((short) meas);
        return spec.getBeats() + "/" + spec.getDivbeat();
    }

    @Test
    void eachPartsMeasuresBecomeEntriesOfTheirStavesAndLayers() throws Exception {
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile("src/test/resources/trio.musicxml");
        // violin: a chord (its second note joins the entry), then divisions 2 become 4 in measure 2
        assertEquals("1024@0 1024@1024 2048@2048", frame(fx, 1, 1, 0));
        // After the change to divisions 4, a duration of 1 is a sixteenth: 1024 EDUs per quarter /
        // 4 = 256. Four of these end at 1024, and 3072 fills the rest of a 4096 measure.
        assertEquals("256@0 256@256 256@512 256@768 3072@1024", frame(fx, 1, 2, 0));
        assertEquals("4096@0", frame(fx, 1, 3, 0));
        // piano, upper staff: voice 1 on the first layer, voice 2 (after a backup) on the second, its forward an entry
        assertEquals("2048@0 2048@2048", frame(fx, 2, 1, 0));
        assertEquals("2048@0 1024@2048 1024@3072", frame(fx, 2, 1, 1));
        assertEquals("4096@0", frame(fx, 2, 2, 0));
        assertEquals("1024@0 3072@1024", frame(fx, 2, 3, 0));
        // lower staff: voice 5; a forward of no voice leaves a gap that a filler closes
        assertEquals("4096@0", frame(fx, 3, 1, 0));
        assertEquals("1024@0 1024@1024 2048@2048", frame(fx, 3, 2, 0));
        assertEquals("4096@0", frame(fx, 3, 3, 0));
        assertEquals("", frame(fx, 3, 1, 1));
    }

    @Test
    void aMeasureThatDoesNotFitIsToldAfterTheWholeImport() throws Exception {
        Path file = dir.resolve("overlap.musicxml");
        // With divisions 1, the first rest of duration 2 is 2048 EDUs and fills the 2/4 measure.
        // The backup of 1 then puts the second rest at elapsed 1024, inside the first.
        Files.writeString(file, "<score-partwise version=\"3.0\"><part-list><score-part id=\"P1\"/></part-list>"
            + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>1</divisions>"
            + "<time><beats>2</beats><beat-type>4</beat-type></time></attributes>"
            + "<note><rest/><duration>2</duration><voice>1</voice></note><backup><duration>1</duration></backup>"
            + "<note><rest/><duration>1</duration><voice>1</voice></note></measure>"
            + "<measure number=\"2\"><note><rest/><duration>2</duration><voice>1</voice></note></measure>"
            + "</part></score-partwise>");
        Pdk fx = new Pdk();
        // The failure in measure 1 is raised only after measure 2 has been imported, which the
        // last assertion checks.
        DoletException e = assertThrows(DoletException.class, () -> new FinaleFromXml(fx).importFile(file.toString()));
        assertTrue(e.getMessage().startsWith("measure 1:"), e.getMessage());
        assertEquals("2048@0", frame(fx, 1, 1, 0), "the entry that overlaps makes nothing");
        assertEquals("2048@0", frame(fx, 1, 2, 0), "the next measure is read");
    }

    @Test
    void aNamedFontSizeAndATimeWithoutBeatsAreRead() throws Exception {
        Pdk fx = ExportTest.importText(dir, "<score-partwise version=\"3.0\"><defaults><word-font font-size=\"medium\"/></defaults>"
            + "<part-list><score-part id=\"P1\"/></part-list>"
            + "<part id=\"P1\"><measure number=\"1\"><attributes><divisions>1</divisions>"
            + "<time><beats>2</beats><beat-type>4</beat-type></time></attributes>"
            + "<note><rest/><duration>2</duration><voice>1</voice></note></measure>"
            + "<measure number=\"2\"><attributes><time><senza-misura/></time></attributes>"
            + "<note><rest/><duration>2</duration><voice>1</voice></note></measure>"
            + "</part></score-partwise>");
        // Senza-misura gives no beats, so the measure keeps the 2/4 (2 beats of 1024 EDUs) from
        // measure 1.
        assertEquals("2048@0", frame(fx, 1, 2, 0), "the unmetered measure is read");
        assertEquals("2/1024", time(fx, 2), "the time before goes on");
    }

    @Test
    void aMeasureTakesTheLengthItsFirstPartFillsWhereItsTimeDiffers() throws Exception {
        // MusicXML measure 0 becomes measure 1 of the document and measure 1 becomes measure 2.
        // Divisions 2 make a quarter 1024 EDUs, and a 6/8 beat is an eighth of 512.
        Pdk fx = ExportTest.importText(dir, "<score-partwise version=\"3.0\"><part-list><score-part id=\"P1\"/></part-list>"
            + "<part id=\"P1\"><measure number=\"0\"><attributes><divisions>2</divisions>"
            + "<time><beats>6</beats><beat-type>8</beat-type></time></attributes>"
            + "<note><rest/><duration>2</duration><voice>1</voice></note></measure>"
            + "<measure number=\"1\"><note><rest/><duration>6</duration><voice>1</voice></note></measure>"
            + "</part></score-partwise>");
        // A pickup rest of duration 2 is 1024 EDUs, or 1024 / 512 = 2 eighths. The full measure's
        // 6 divisions give 3072 EDUs, or 6 eighths.
        assertEquals("2/512", time(fx, 1), "a quarter in 6/8: two eighths");
        assertEquals("6/512", time(fx, 2));
    }
}
