package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The numbers of a part's open slurs: kept from start to end, freed once both ends were seen. */
class OutputShapesTest {

    @Test
    void aSlurKeepsItsNumberUntilItsIdsAreClearedAfterItsEnd() {
        SlurOutputShapes slurs = new SlurOutputShapes();
        int a = slurs.getShapeIndex((short) 7, 0);
        slurs.setStartEntryMetrics(a, null);
        int b = slurs.getShapeIndex((short) 8, 0);
        assertEquals(0, a);
        assertEquals(1, b);
        assertEquals(1, slurs.getShapeIndex((short) 8, 0));
        assertEquals(2, slurs.getShapeIndex((short) 7, 1));
        slurs.setEndEntryMetrics(a, null);
        assertTrue(slurs.isDone(a));
        assertEquals(a, slurs.getShapeIndex((short) 7, 0));
        assertEquals(3, slurs.getShapeIndex((short) 9, 0));
        slurs.clearIDs();
        assertEquals(0, slurs.getShapeIndex((short) 10, 0));
        assertFalse(slurs.isDone(0));
    }

    @Test
    void sixSlursAtMostAndPre2003TabRecyclesAtOnce() {
        SlurOutputShapes slurs = new SlurOutputShapes();
        for (short s = 1; s <= 6; s++) {
            assertEquals(s - 1, slurs.getShapeIndex(s, 0));
        }
        assertEquals(-1, slurs.getShapeIndex((short) 7, 0));
        slurs.setStartEntryMetrics(2, null);
        slurs.setEndEntryMetrics(2, null);
        assertEquals(2, slurs.getShapeIndex((short) 7, 0, true));
    }
}
