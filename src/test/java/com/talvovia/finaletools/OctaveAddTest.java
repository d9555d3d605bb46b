package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The octave add in force at a spot of a staff, as ottavas are activated and bounded; measures
 * are counted from 0.
 */
class OctaveAddTest {

    @Test
    void anOttavaBoundWithinTheFirstMeasureEndsThereAndOneWithoutEndGoesOn() {
        OctaveAdd adds = new OctaveAdd(2);
        adds.activate(1, 0, 0, 0);
        adds.bound(0, 0, 0, 0, 512);
        adds.activate(-1, 1, 0, 0);
        assertEquals(1, adds.getAdd(0, 0, 256));
        assertEquals(0, adds.getAdd(0, 0, 1024), "after its end");
        assertEquals(0, adds.getAdd(0, 1, 0), "the next measure");
        assertEquals(-1, adds.getAdd(1, 3, 0), "no end, so it goes on");

        adds.clearEndOfMeasure(0);
        assertEquals(0, adds.getAdd(0, 0, 256), "cleared at the end of its measure");
        assertEquals(-1, adds.getAdd(1, 3, 0), "one without end stays");
    }
}
