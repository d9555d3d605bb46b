/*
 * Builds one-measure frames of eighth notes on the shared Pdk and reads back the stem Stemming
 * writes for each entry. It also checks the default stem from the layer preferences and the
 * default given to notes of an imported part. The frame helper saves and reloads each frame, so
 * stems are read from stored entries. stems() feeds every entry index to entryStem in order and
 * reuses one Stemming across the entries.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Stem directions: an entry's frozen stem, its beam's, the layer's, the staff's setting, and the
 * default of an imported note.
 */
class StemmingTest {

    private final Pdk fx = new Pdk();

    /** The measure of the next frame: each frame is a measure of its own. */
    private short measure = 1;

    /** A frame of eighth notes (a rest for 0), the first starting a beam; entries frozen up or down by 'u'/'d'. */
    private Tgf frame(String stems) {
        Tgf tgf = new Tgf(fx, fx.getVersion());
        // Each call takes the next measure number, so frames made in one test never share a
        // measure.
        tgf.load(InstrumentUsed.GLOBAL, (short) 1, measure++, (short) 0, false);
        // Inserts as many entries at index 0 as the pattern has characters.
        tgf.insertEntry((short) 0, (short) stems.length());
        for (int i = 0; i < stems.length(); i++) {
            Entry e = tgf.getEntry(i);
            e.setDura((short) 512);
            e.setNote(stems.charAt(i) != '0');
            // Only the first entry sets the beam bit, so the later entries join its beam.
            e.setBeamBit(i == 0);
            e.setFreezeStem(stems.charAt(i) == 'u' || stems.charAt(i) == 'd');
            e.setUpstemBit(stems.charAt(i) == 'u');
        }
        // Stores the edited entries and loads them again, so the tests read the frame as saved.
        tgf.saveAndReload();
        return tgf;
    }

    /** The stems written for each entry of the frame, joined by spaces ("-" for none). */
    private static String stems(Stemming stemming, Tgf tgf, String firstStem) {
        StringBuilder s = new StringBuilder();
        for (short i = 0; i < tgf.getNumEntries(); i++) {
            // The same firstStem is passed for every entry; afterwards getXmlStem holds the stem
            // written for entry i, or empty when none is known.
            stemming.entryStem(tgf, null, i, (short) 0, firstStem);
            s.append(i > 0 ? " " : "").append(stemming.getXmlStem().isEmpty() ? "-" : stemming.getXmlStem());
        }
        return s.toString();
    }

    @Test
    void aFrozenStemLeadsItsBeamThenTheLayerThenNothingKnown() {
        Stemming stemming = new Stemming(fx, null);
        // Traced cases: in '.d.', the frozen middle entry sends all three down. In 'u.', the
        // frozen up wins over the layer's down. In '..0', the layer gives down to both notes and
        // nothing to the rest. In '..', with no layer stem, nothing is known.
        assertEquals("down down down", stems(stemming, frame(".d."), ""));
        assertEquals("up up", stems(stemming, frame("u."), "down"));
        assertEquals("down down -", stems(stemming, frame("..0"), "down"));
        assertEquals("- -", stems(stemming, frame(".."), ""));
        Tgf broken = frame("d.");
        // Setting the beam bit on entry 1 starts a new beam, so the frozen down of entry 0 no
        // longer reaches it.
        broken.getEntry(1).setBeamBit(true);
        assertEquals("down -", stems(stemming, broken, ""));
    }

    @Test
    void theStaffSettingIsWrittenInPlaceOfTheEntrysDirection() {
        Stemming stemming = new Stemming(fx, null);
        // The override replaces only the written stem; getFinaleStem still reports the entry's
        // frozen up.
        stemming.setXmlOverride("none");
        stemming.entryStem(frame("u"), null, (short) 0, (short) 0, "");
        assertEquals("none", stemming.getXmlStem());
        assertEquals("up", stemming.getFinaleStem());
    }

    @Test
    void theLayerFreezesStemsOnlyWhereItsSettingsApply() throws Exception {
        LayerPrefs saved = new LayerPrefs(fx);
        // Sets the three flags by reflection on fields named as they stand, then stores them with
        // savePrefs so that a fresh LayerPrefs can load them.
        for (String name : new String[] {"freezeLayer", "onlyIfOtherLayers", "ignoreHiddenLayers"}) {
            Field f = LayerPrefs.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(saved, true);
        }
        fx.savePrefs(saved);
        LayerPrefs prefs = new LayerPrefs(fx);
        prefs.load((short) 0);
        // With all three flags set, defaultStem(2, 2) gives down and defaultStem(2, 1) gives
        // nothing. A LayerPrefs that never loaded also gives nothing.
        assertEquals("down", prefs.defaultStem(2, 2));
        assertEquals("", prefs.defaultStem(2, 1));
        assertEquals("", new LayerPrefs(fx).defaultStem(2, 2));
    }

    @Test
    void anImportedNoteWithoutStemIsUpOnAOneLineStaffOrWhenItNamesAnInstrument() throws Exception {
        // Only staff 1 has staff-details, giving it a single line; staff 2 has none.
        String xml = "<part id='P1'><measure number='1'><attributes><staves>2</staves>"
            + "<staff-details number='1'><staff-lines>1</staff-lines></staff-details></attributes></measure></part>";
        Element partElement = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        PartFromXml part = new PartFromXml(new FinaleFromXml(fx), partElement, (short) 1);
        Tgf tgf = frame(".");
        // The last argument 0 gives up, matching the one-line staff. With 1, nothing is given
        // unless an instrument is named or the entry is frozen down.
        assertEquals("up", new Stemming(fx, part).defaultStem(tgf, null, (short) 0, (short) 0));
        assertEquals("", new Stemming(fx, part).defaultStem(tgf, null, (short) 0, (short) 1));
        Stemming percussion = new Stemming(fx, part);
        // Naming an instrument id of the part gives up even where the staff alone gives nothing.
        percussion.setInstrument("P1-I2");
        assertEquals("up", percussion.defaultStem(tgf, null, (short) 0, (short) 1));
        assertEquals("down", new Stemming(fx, part).defaultStem(frame("d"), null, (short) 0, (short) 1));
    }
}
