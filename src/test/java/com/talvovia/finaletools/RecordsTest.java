/*
 * Exercises the record classes on one Pdk. Records are created, loaded by cmper and inci, walked
 * with next and previous, saved and deleted. Each test then checks the keys and fields that come
 * back. The expected numbers assume an empty store, because each test builds its own records from
 * scratch.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The record bases' create, load, walks and delete, as the program's records use them. */
class RecordsTest {

    /**
     * JUnit's default lifecycle makes a new instance per test method, so cmpers and incis
     * allocated in one test do not carry into another.
     */
    private final Pdk fx = new Pdk();

    @Test
    void createAllocatesTheNextCmperAndAppendsTheNextInci() {
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        // A cmper of -1 lets create pick one: on the empty store the first is 1 and the next is 2.
        assertTrue(spec.create((short) -1));
        assertEquals(1, spec.getCmper());
        spec.setBeats((short) 2);
        assertTrue(spec.create((short) -1));
        assertEquals(2, spec.getCmper());

        InstrumentUsed used = new InstrumentUsed(fx);
        // Three records under cmper 3, each created with inci -1, take incis 0, 1 and 2. So the
        // last is 2, inci 1 holds inst 6, and inci 3 does not exist.
        for (short inst = 5; inst <= 7; inst++) {
            used.setInst(inst);
            assertTrue(used.create((short) 3, (short) -1));
        }
        assertEquals(2, used.getInci());
        assertTrue(used.load((short) 3, (short) 1));
        assertEquals(6, used.getInst());
        assertFalse(used.load((short) 3, (short) 3));
    }

    @Test
    void walksGoByKeyAndSurviveDeletingTheRecordJustLoaded() {
        InstrumentUsed used = new InstrumentUsed(fx);
        // Inst is key[0] * 10 + key[1], so the keys carry 20, 21, 1 and 40; the walk must return
        // them in key order, not insertion order.
        short[][] keys = {{2, 0}, {2, 1}, {0, 1}, {4, 0}};
        for (short[] key : keys) {
            used.setInst((short) (key[0] * 10 + key[1]));
            used.create(key[0], key[1]);
        }
        StringBuilder walk = new StringBuilder();
        // Each step asks for the record after the one just loaded and deleted, so the expected
        // string shows next still finds the successor once its starting key is gone.
        for (boolean ok = used.next((short) 0, (short) 0); ok; ok = used.next(used.getCmper(), used.getInci())) {
            walk.append(used.getInst()).append(' ');
            used.delete();
        }
        assertEquals("1 20 21 40 ", walk.toString());
        // All four records were deleted during the walk, so nothing lies before key 9.
        assertFalse(used.previous((short) 9, (short) 0));
    }

    @Test
    void aSavedChangeIsLoadedBackAndALoadedRecordIsACopy() {
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        spec.create((short) 1);
        // The change stays in this object until save, so other still reads the default of 4 beats.
        spec.setBeats((short) 7);
        MeasureSpec other = new MeasureSpec(fx, fx.getVersion());
        other.load((short) 1);
        assertEquals(4, other.getBeats());
        assertTrue(spec.save());
        other.load((short) 1);
        assertEquals(7, other.getBeats());
        assertFalse(new MeasureSpec(fx, fx.getVersion()).save(), "save needs an existing record");
    }

    @Test
    void staffSetListsTheVisibleStavesOfASystem() {
        StaffSystemSpec system = new StaffSystemSpec(fx, fx.getVersion());
        system.create((short) 1);
        StaffSet set = new StaffSet(fx, fx.getVersion(), (short) 1, (short) 3, 24);
        // With nothing set, the staff set matches the score's list, so create refuses.
        assertFalse(set.create(), "nothing differs from the score's list");
        set.setNotDisplayed(1, true);
        set.setStaffLines(2, 1);
        assertTrue(set.create());
        InstrumentUsed used = new InstrumentUsed(fx);
        short[] insts = new short[2];
        // Hiding index 1 leaves instruments 1 and 3 in the system's list, at incis 0 and 1 of
        // cmper 1; inci 2 is absent.
        for (short inci = 0; inci < 2; inci++) {
            assertTrue(used.load((short) 1, inci));
            insts[inci] = used.getInst();
        }
        assertArrayEquals(new short[] {1, 3}, insts);
        assertFalse(used.load((short) 1, (short) 2));
        system.load((short) 1);
        assertEquals(96, system.getBottom(), "a one-line last staff takes no height");
    }
}
