package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The document's frames: entries inserted, saved and reloaded with the numbers, IDs and durations
 * the host gives them; the staff's measure that records the frames; measure durations.
 */
class FramesTest {

    private static final short STAFF = 5;

    /** A document whose score has one staff, STAFF, at slot 1. */
    private static Pdk document() {
        Pdk fx = new Pdk();
        InstrumentUsed used = new InstrumentUsed(fx);
        used.setInst(STAFF);
        used.create(InstrumentUsed.GLOBAL, (short) 0);
        return fx;
    }

    /** The frame of slot 1 in a measure and layer, loaded as import loads it. */
    private static Tgf frame(Pdk fx, int meas, int layer) {
        Tgf tgf = new Tgf(fx, fx.getVersion());
        tgf.load(InstrumentUsed.GLOBAL, (short) 1, (short) meas, (short) layer, false);
        return tgf;
    }

    /** Appends an entry of a duration to the frame and returns it. */
    private static Entry append(Tgf tgf, int dura) {
        short at = tgf.getNumEntries();
        tgf.insertEntry(at, (short) 1);
        Entry entry = tgf.getEntry(at);
        entry.setDura((short) dura);
        return entry;
    }

    private static int[] elapsed(Tgf tgf) {
        int[] result = new int[tgf.getNumEntries()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tgf.getEntry(i).getElldur();
        }
        return result;
    }

    private static int[] actual(Tgf tgf) {
        int[] result = new int[tgf.getNumEntries()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tgf.getEntry(i).getActdur();
        }
        return result;
    }

    @Test
    void savedEntriesComeBackNumberedWithTheirNotesAndDurations() {
        Pdk fx = document();
        Tgf tgf = frame(fx, 2, 0);
        Entry chord = append(tgf, 1024);
        chord.setNote(true);
        chord.setNumNotes((short) 2);
        chord.getNote(0).setNoteID((short) 1);
        append(tgf, 256).setGraceNote(true);
        append(tgf, 512);
        tgf.saveAndReload();
        Tgf other = frame(fx, 2, 1);
        append(other, 4096);
        other.save();

        Tgf loaded = frame(fx, 2, 0);
        assertEquals(STAFF, loaded.getInst());
        assertEquals(3, loaded.getNumEntries());
        assertNull(loaded.getEntry(3));
        int[] entnums = {loaded.getEntry(0).getEntnum(), loaded.getEntry(1).getEntnum(),
            loaded.getEntry(2).getEntnum(), frame(fx, 2, 1).getEntry(0).getEntnum()};
        assertEquals(4, Arrays.stream(entnums).filter(n -> n > 0).distinct().count());
        assertTrue(loaded.getEntry(0).isNote());
        assertSame(loaded.getEntry(0).getNote(1), loaded.getEntry(0).getNoteWithID((short) 2), "the new note's ID");
        assertArrayEquals(new int[] {0, 1024, 1024}, elapsed(loaded), "a grace note takes no time");
        assertArrayEquals(new int[] {1024, 0, 512}, actual(loaded));
    }

    @Test
    void secondVoiceStartsWithItsControllerAndTupletsScaleWhatTheySpan() {
        Pdk fx = document();
        Tgf tgf = frame(fx, 1, 0);
        append(tgf, 1024).setV1Controller(true);
        append(tgf, 512).setV2(true);
        append(tgf, 512).setV2(true);
        for (int i = 0; i < 4; i++) {
            append(tgf, 512);
        }
        tgf.saveAndReload();
        Tuplet triplet = new Tuplet(fx, fx.getVersion());
        triplet.create(tgf.getEntry(3).getEntnum(), (short) -1);
        tgf.saveAndReload();

        assertArrayEquals(new int[] {0, 0, 512, 1024, 1365, 1707, 2048}, elapsed(tgf));
        assertArrayEquals(new int[] {1024, 512, 512, 341, 342, 341, 512}, actual(tgf));
    }

    @Test
    void deletingEntriesClosesTheGapAndAnEmptiedFrameLeavesItsMeasure() {
        Pdk fx = document();
        Tgf tgf = frame(fx, 1, 0);
        append(tgf, 1024);
        append(tgf, 2048);
        append(tgf, 1024);
        tgf.saveAndReload();
        int last = tgf.getEntry(2).getEntnum();
        tgf.deleteEntry((short) 1, (short) 1);
        tgf.saveAndReload();
        assertEquals(2, tgf.getNumEntries());
        assertEquals(last, tgf.getEntry(1).getEntnum());
        assertEquals(1024, tgf.getEntry(1).getElldur());

        Gfhold hold = new Gfhold(fx);
        assertTrue(hold.load(STAFF, (short) 1));
        assertTrue(hold.getFrame((short) 0) > 0);
        tgf.deleteEntry((short) 0, (short) 2);
        tgf.save();
        assertTrue(hold.load(STAFF, (short) 1));
        assertEquals(0, hold.getFrame((short) 0));
        assertEquals(0, frame(fx, 1, 0).getNumEntries());
    }

    @Test
    void savingAFrameRecordsItInTheStaffsMeasureWithTheClefInEffect() {
        Pdk fx = document();
        Gfhold first = new Gfhold(fx);
        first.setClef((short) 3);
        first.create(STAFF, (short) 1);
        Tgf tgf = frame(fx, 3, 1);
        append(tgf, 1024);
        tgf.save();

        Gfhold hold = new Gfhold(fx);
        assertFalse(hold.load(STAFF, (short) 2));
        assertTrue(hold.load(STAFF, (short) 3));
        assertEquals(0, hold.getFrame((short) 0));
        assertNotEquals(0, hold.getFrame((short) 1));
        assertEquals(3, hold.getClef());
        assertTrue(hold.isMoreClefs());
        assertEquals(0, hold.getClefEdus());
        assertEquals(3, hold.nextClef());
        assertFalse(hold.isMoreClefs());
    }

    @Test
    void measureDurationFollowsTheImportedTimeSignatures() throws Exception {
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile("src/test/resources/duet.musicxml");
        short inst = fx.slotToInst((short) 2);
        assertEquals(3 * 1024, fx.getMeasureDuration(inst, (short) 2));
        assertEquals(6 * 512, fx.getMeasureDuration(inst, (short) 3));
        assertEquals(0, fx.getMeasureDuration(inst, (short) 4));
    }
}
