/*
 * Checks the packing that staff and entry records do between their fields and the document. It
 * covers the drum play map spread over words, the slot lists a staff list builds, the cross-staff
 * note to slot map and the secondary beam break count. It also covers a size sharing one short
 * with a font or an effect. The staff list helper puts instruments into the score first, since
 * slot numbers come from their order there.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import com.talvovia.util.IntIntHashMap;

/**
 * The rules the staff and entry records hold: packing they do on the way to and from the
 * document, and the maps and slot sets they build from it.
 */
class RecordPackingTest {

    /** Puts staves into the score's staff list, slot 1 first. */
    private static void staffList(Pdk fx, int... insts) {
        InstrumentUsed used = new InstrumentUsed(fx);
        for (short i = 0; i < insts.length; i++) {
            used.setInst((short) insts[i]);
            // The index i makes instrument i the entry at slot i + 1.
            used.create(InstrumentUsed.GLOBAL, i);
        }
    }

    @Test
    void drumPlayMapSurvivesPackingIntoWords() {
        Pdk fx = new Pdk();
        DrumStaff drums = new DrumStaff(fx);
        // Notes 15 and 16 lie on either side of a 16-bit boundary, and 0 and 127 are the ends of
        // the 128-note range, so packing errors at the edges show up.
        for (int note : new int[] {0, 15, 16, 127}) {
            drums.setPlayMap(note, true);
        }
        drums.create((short) 3);
        DrumStaff loaded = new DrumStaff(fx);
        assertTrue(loaded.next((short) 0));
        for (int note = 0; note < 128; note++) {
            assertEquals(note == 0 || note == 15 || note == 16 || note == 127, loaded.isPlayMap(note), "note " + note);
        }
    }

    @Test
    void staffListSlotsFollowTheScoreAndTheTopAndBottomMarks() {
        Pdk fx = new Pdk();
        // Staves 30, 20 and 10 fill slots 1, 2 and 3.
        staffList(fx, 30, 20, 10);
        StaffListScore list = new StaffListScore(fx);
        short[][] rows = {{10, 30, StaffList.TOP_STAFF, 99, 20, StaffList.BOTTOM_STAFF}, {20, 0, 10, 0, 0, 0}};
        for (short inci = 0; inci < rows.length; inci++) {
            for (int i = 0; i < 6; i++) {
                list.setStaves(i, rows[inci][i]);
            }
            list.create((short) 4, inci);
        }
        // Staff 10 gives slot 3, 30 gives slot 1, 20 gives slot 2, and the top and bottom marks
        // give the 7 and 8 passed in. Staff 99 is not in the score and yields no slot.
        assertArrayEquals(new short[] {3, 1, 7, 2, 8, 2}, list.getSlots((short) 4, (short) 7, (short) 8));
    }

    @Test
    void crossStaffNotesMapToTheSlotsOfTheirStaves() throws ReflectiveOperationException {
        Pdk fx = new Pdk();
        staffList(fx, 5, 6, 7);
        Entry entry = new Entry();
        CrossStaff.add(fx, entry, (short) 7, note(1));
        CrossStaff.add(fx, entry, (short) 6, note(2));
        // The map goes from note ID to slot: staff 7 is slot 3, staff 6 is slot 2, and an ID with
        // no cross-staff record gives -1.
        IntIntHashMap map = CrossStaff.createSlotMap(fx, entry.getEntnum());
        assertEquals(3, map.get(1));
        assertEquals(2, map.get(2));
        assertEquals(-1, map.get(3));
    }

    @Test
    void secondaryBeamBreakKeepsTheBeamsAboveTheBreak() {
        Pdk fx = new Pdk();
        Entry entry = new Entry();
        SecondaryBeamBreakMods.add(fx, entry, 2);
        // The entry with the break keeps 2 of its 4 beams, and the entry after it, which has no
        // break, keeps all 4.
        assertEquals(2, SecondaryBeamBreakMods.getBeams(fx, entry.getEntnum(), 4));
        assertEquals(4, SecondaryBeamBreakMods.getBeams(fx, entry.getEntnum() + 1, 4));
    }

    /** A note with the ID the host would give it. */
    private static Note note(int id) throws ReflectiveOperationException {
        Note note = new Note();
        // noteID is set through reflection, since the field is declared private on Note.
        Field noteID = Note.class.getDeclaredField("noteID");
        noteID.setAccessible(true);
        noteID.setShort(note, (short) id);
        return note;
    }

    @Test
    void sizeAndFontOrEfxShareOneWordWithoutTouchingEachOther() {
        // Size 200 and font 7 are stored together in one short, and each half reads back
        // unchanged.
        short word = SizeFont.set((short) 200, (short) 7);
        assertEquals(200, SizeFont.getSize(word));
        assertEquals(7, SizeFont.getFont(word));
        word = SizeFont.setFont(SizeFont.setSize(word, (short) 12), (short) 9);
        assertEquals(12, SizeFont.getSize(word));
        assertEquals(9, SizeFont.getFont(word));
        // A size of 255 survives next to an effect, and a later size change leaves the effect at
        // 6.
        short efx = SizeEfx.setEfx(SizeEfx.set((short) 255, (short) 1), (short) 6);
        assertEquals(255, SizeEfx.getSize(efx));
        assertEquals(6, SizeEfx.getEfx(SizeEfx.setSize(efx, (short) 3)));
    }
}
