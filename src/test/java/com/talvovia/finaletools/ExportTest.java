/*
 * Runs FinaleToXml.exportFile on scores imported from MusicXML text and locates where each export
 * stops. It does so from the project frames of the thrown exception's cause. It also checks what
 * was written before that point: score-parts, the measure and its attributes, the key, and the OSF
 * metadata fields. Helpers import text through a temp file, cut a trace down to project frames
 * ending at exportFile, and search the export document by element name. Two tests call PartToXml
 * directly, for clef consumption and voice numbering.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.talvovia.mxl.OsfMetadata;

/**
 * The export job through FinaleToXml: the part-list, the measure skeleton the drivers write, and
 * MeasureToXml, up to where the hidden strings stop it; the rules the drivers keep on the way.
 */
class ExportTest {

    /** Two unnamed parts, the second of two staves, two measures in D minor and 3/4. */
    private static final String TWO_PARTS = "<score-partwise><part-list>"
        + "<score-part id='A'><part-name/></score-part><score-part id='B'><part-name/></score-part></part-list>"
        + "<part id='A'><measure number='1'><attributes><divisions>1</divisions><key><fifths>-1</fifths>"
        + "<mode>minor</mode></key><time><beats>3</beats><beat-type>4</beat-type></time></attributes>"
        + "<note><pitch><step>D</step><octave>4</octave></pitch><duration>3</duration></note></measure>"
        + "<measure number='2'><note><rest/><duration>3</duration></note></measure></part>"
        + "<part id='B'><measure number='1'><attributes><divisions>1</divisions><staves>2</staves></attributes>"
        + "<note><rest/><duration>3</duration><staff>1</staff></note></measure>"
        + "<measure number='2'><note><rest/><duration>3</duration><staff>1</staff></note></measure></part>"
        + "</score-partwise>";

    /**
     * A fresh temporary folder per test holds the imported text and the export target.
     */
    @TempDir
    Path dir;

    /** Imports a MusicXML text, written into the folder, into a new document. */
    static Pdk importText(Path dir, String xml) throws Exception {
        // Every call writes in.musicxml in the given folder, replacing any earlier text, and
        // imports it into a new Pdk.
        Path in = dir.resolve("in.musicxml");
        Files.writeString(in, xml);
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile(in.toString());
        return fx;
    }

    /** The classes and methods of a trace, down to the export start. */
    private static List<String> path(Throwable t) {
        List<String> path = new ArrayList<>();
        for (StackTraceElement place : t.getStackTrace()) {
            // Keeps only frames of com.talvovia classes, as the short class name and method, for
            // example "PartToXml.load"; the list runs innermost first.
            if (place.getClassName().startsWith("com.talvovia.")) {
                path.add(place.getClassName().substring(place.getClassName().lastIndexOf('.') + 1)
                    + "." + place.getMethodName());
            }
            // The frame is added before this check, so exportFile is the last entry and
            // test-runner frames are never reached.
            if (place.getMethodName().equals("exportFile")) {
                break;
            }
        }
        return path;
    }

    /** The export's document: the elements of a name. */
    private static NodeList all(FinaleToXml exporter, String name) {
        // Searches the whole export document at any depth.
        return exporter.getDocument().getElementsByTagName(name);
    }

    @Test
    void exportStopsInMeasureToXmlAtTheFirstStaffsFirstEntry() throws Exception {
        Pdk fx = importText(dir, TWO_PARTS);
        // Loads the first frame of measure 1 to show import produced an entry: 3 divisions at 1
        // division per quarter is 3 × 1024 = 3072 EDUs.
        Tgf frame = new Tgf(fx, fx.getVersion());
        frame.load(InstrumentUsed.GLOBAL, (short) 1, (short) 1, (short) 0, false);
        assertEquals(3072, frame.getEntry(0).getDura(), "import made the entries");
        FinaleToXml exporter = new FinaleToXml(fx);
        DoletRuntimeException stop = assertThrows(DoletRuntimeException.class,
            () -> exporter.exportFile(dir.resolve("out.musicxml").toString()));

        // the staff's measure (its frames) and its clef were read, and its first entry, which
        // takes no space, met the hidden name of a forward
        assertInstanceOf(DOMException.class, stop.getCause());
        assertEquals(List.of("MeasureToXml.loadEntry", "MeasureToXml.load", "PartToXml.load",
            "FinaleToXml.exportFile"), path(stop.getCause()));
        // A and B give two score-part elements, B's two staves counting as one part.
        assertEquals(2, all(exporter, "score-part").getLength(), "the two staves of B are one part");
        // Only the first measure was started before the stop.
        assertEquals(1, all(exporter, "measure").getLength());
        Element attributes = (Element) all(exporter, "attributes").item(0);
        assertEquals("-1", FinaleFromXml.childText(attributes, "fifths"));
        assertEquals("minor", FinaleFromXml.childText(attributes, "mode"));
        assertEquals("3", FinaleFromXml.childText(attributes, "beats"));
        // Exactly one divisions element, so it was not written once per staff.
        assertEquals(1, attributes.getElementsByTagName("divisions").getLength());
    }

    @Test
    void aPageTextIsReadOnceAndExportGoesOnToTheFirstEntry() throws Exception {
        Pdk fx = importText(dir, TWO_PARTS);
        assertTrue(new PageText(fx, fx.getVersion()).addCredit("Duet", "", 10, 20, "", "", "", (short) 1));
        FinaleToXml exporter = new FinaleToXml(fx);
        // The 10-second preemptive limit makes a page text read over and over fail the test rather
        // than block the run.
        DoletRuntimeException stop = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(
            DoletRuntimeException.class, () -> exporter.exportFile(dir.resolve("out.musicxml").toString())));
        // The innermost project frame being loadEntry shows export got past the page text to the
        // first entry.
        assertEquals("MeasureToXml.loadEntry", path(stop.getCause()).get(0));
    }

    @Test
    void aMeasureWithoutFramesStopsAtItsWholeMeasureRest() throws Exception {
        // The lazy pattern removes each note on its own; a greedy one would cut from the first
        // note to the last, taking measure tags with it.
        FinaleToXml exporter = new FinaleToXml(importText(dir, TWO_PARTS.replaceAll("<note>.*?</note>", "")));
        DoletRuntimeException stop = assertThrows(DoletRuntimeException.class,
            () -> exporter.exportFile(dir.resolve("out.musicxml").toString()));
        assertInstanceOf(DOMException.class, stop.getCause());
        assertEquals(List.of("MeasureToXml.loadEmptyMeasure", "MeasureToXml.load", "PartToXml.load",
            "FinaleToXml.exportFile"), path(stop.getCause()));
    }

    @Test
    void importNamesThePartsStavesAndExportStopsAtTheHiddenNameDisplay() throws Exception {
        // The resource file is read as bytes and imported through the same temp-file path as the
        // text scores.
        Pdk fx = importText(dir, new String(Files.readAllBytes(Path.of("src/test/resources/duet.musicxml"))));
        StaffSpec flute = new StaffSpec(fx, fx.getVersion());
        // Slot 1 maps to its instrument; the staff's full name points to a text block, whose text
        // ID points to the raw text.
        flute.load(fx.slotToInst((short) 1));
        TextBlock block = new TextBlock(fx, fx.getVersion());
        block.load(flute.getFullName());
        RawText name = new RawText(fx, fx.getVersion(), Extag.TX_TEXT_BLOCK);
        name.load(block.getTextID());
        assertEquals("Flute", name.getText());
        assertEquals(1, PartToXml.countStaves(fx, fx.getVersion(), (short) 1));
        // Staves are counted per slot, so slot 2's grand staff counts 2.
        assertEquals(2, PartToXml.countStaves(fx, fx.getVersion(), (short) 2), "the piano's two staves");

        FinaleToXml exporter = new FinaleToXml(fx);
        DoletRuntimeException stop = assertThrows(DoletRuntimeException.class,
            () -> exporter.exportFile(dir.resolve("out.musicxml").toString()));
        assertInstanceOf(DOMException.class, stop.getCause());
        assertEquals(List.of("DomTools.createTextElement", "RawText.toNameDisplay", "RawText.getNameDisplay",
            "PartToXml.nameDisplay", "PartToXml.writeScorePart", "FinaleToXml.exportFile"), path(stop.getCause()));
    }

    @Test
    void clefChangesAreConsumedWhenTheirTimeIsReached() throws Exception {
        Pdk fx = importText(dir, TWO_PARTS);
        // The clef list flag and clef 1 are stored for measure 1 of the first slot's instrument,
        // next to two changes to clef 3 at EDU 0 and 2048.
        short inst = fx.slotToInst((short) 1);
        Gfhold hold = new Gfhold(fx);
        hold.setClefList(true);
        hold.setClef((short) 1);
        hold.create(inst, (short) 1);
        for (short edu : new short[] {0, 2048}) {
            ClefElement change = new ClefElement(fx);
            change.setClef((short) 3);
            change.setClefEdu(edu);
            change.create((short) 1, (short) -1);
        }
        FinaleToXml exporter = new FinaleToXml(fx);
        PartToXml part = new PartToXml(exporter, null, (short) 1, (short) 1, 1);
        Clef before = part.getClef((short) 0);
        // A null measure record gives null at once.
        assertNull(part.loadClef(null, before, (short) 0, 0), "no measure, no change");
        Gfhold gf = new Gfhold(fx);
        gf.load(inst, (short) 1);
        // Time -1 lies before the change at 0, so nothing is read: the current clef is the same
        // object and the pointer still shows 0.
        assertNull(part.loadClef(gf, before, (short) 0, -1), "nothing before its time");
        assertSame(before, part.getClef((short) 0));
        assertEquals(0, gf.getClefEdus(), "the first change is still ahead");
        // Time 1024 reaches the change at 0 but not the one at 2048, so exactly one change is
        // read.
        assertNull(part.loadClef(gf, before, (short) 0, 1024),
            "the first change is read, and its hidden sign writes no clef");
        assertEquals(3, part.getClef((short) 0).getFinaleValue());
        assertEquals(4, part.getClef((short) 0).getLine());
        assertEquals(2048, gf.getClefEdus(), "the first change was consumed, the second is ahead");
    }

    @Test
    void aTransposedPartKeepsTheConcertKeyAndStopsAtItsHiddenTransposeName() throws Exception {
        // A written key of -3 fifths with a part sounding one step (two semitones) lower.
        Pdk fx = importText(dir, TWO_PARTS.replace("<fifths>-1</fifths>", "<fifths>-3</fifths>")
            .replace("</time></attributes>", "</time><transpose><diatonic>-1</diatonic>"
            + "<chromatic>-2</chromatic></transpose></attributes>"));
        StaffSpec clarinet = new StaffSpec(fx, fx.getVersion());
        clarinet.load(fx.slotToInst((short) 1));
        // Import stores the opposite direction of the MusicXML transpose: -1 and -2 become 1 and
        // 2.
        assertEquals(1, clarinet.getTransposeDiatonic(), "shown a step higher than it sounds");
        assertEquals(2, clarinet.getTransposeChromatic());
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        spec.load((short) 1);
        // C minor at -3 fifths sounding a whole step lower is B-flat minor at -5. The -5 is masked
        // to its low byte and combined with 0x100.
        assertEquals(0x100 | (-5 & 0xff), spec.getKeySig(), "written C minor sounds B-flat minor");

        FinaleToXml exporter = new FinaleToXml(fx);
        DoletRuntimeException stop = assertThrows(DoletRuntimeException.class,
            () -> exporter.exportFile(dir.resolve("out.musicxml").toString()));
        assertEquals(List.of("DomTools.createTranspose", "PartToXml.createTranspose", "PartToXml.load",
            "FinaleToXml.exportFile"), path(stop.getCause()));
        // Before the stop, export turned the concert key back into the written -3.
        assertEquals("-3", FinaleFromXml.childText((Element) all(exporter, "key").item(0), "fifths"),
            "the written key again");
    }

    @Test
    void thePartsVoicesAreLayerSecondVoiceAndStaffNumbered() throws Exception {
        PartToXml part = new PartToXml(new FinaleToXml(importText(dir, TWO_PARTS)), null, (short) 2, (short) 2, 2);
        // 4 + 4 + 2 × 4 = 16 is accepted as the last index for two staves; 17 is past the array.
        int last = 4 + 4 + 2 * 4;
        part.setVoicesUsed(last, true);
        assertTrue(part.isVoicesUsed(last), "layer 4, second voice, second staff");
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> part.isVoicesUsed(last + 1));
    }

    @Test
    void theSavedMetadataHasTheFileInfoAndHiddenKeyAndTimeFields() throws Exception {
        // Adds a work title, a composer and rights ahead of the part-list so the metadata has file
        // info to copy.
        Pdk fx = importText(dir, TWO_PARTS.replace("<part-list>", "<work><work-title>Duet</work-title></work>"
            + "<identification><creator type='composer'>C</creator><rights>R</rights></identification>"
            + "<part-list>"));
        OsfMetadata metadata = new OsfMetadata();
        FinaleToXml exporter = new FinaleToXml(fx);
        assertThrows(DoletRuntimeException.class,
            () -> exporter.exportFile(dir.resolve("out.musicxml").toString(), metadata));
        // Passing a metadata object sets save-as-OSF, and its fields are filled before the stop.
        assertTrue(exporter.isSaveAsOsf());
        assertEquals("Duet", metadata.getFields().get("title"));
        assertEquals("C", metadata.getFields().get("composer"));
        assertEquals("R", metadata.getFields().get("rights"));
        // The five key and time fields come out as empty strings rather than missing.
        assertArrayEquals(new String[] {"", "", "", "", ""}, new String[] {metadata.getFields().get("key-mode"),
            metadata.getFields().get("key-root"), metadata.getFields().get("key-accidental"),
            metadata.getFields().get("meter-beats"), metadata.getFields().get("meter-beat-type")},
            "the key's and time's children are looked up under hidden names");
    }
}
