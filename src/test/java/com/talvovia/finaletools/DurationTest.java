package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Divisions to EDUs (1024 a quarter) and the horizontal EDU offset of an imported expression.
 */
class DurationTest {

    @Test
    void divisionsBecomeEdusRounded() {
        assertEquals(1536, Duration.getEdus(3, 2));
        assertEquals(341, Duration.getEdus(1, 3));
        assertEquals(0, Duration.getEdus(5, 0));
    }

    @Test
    void horizontalEduOffsetAddsTheOffsetAndStopsAtZero() {
        assertEquals(100 + 256, Position.getFinaleHorzEduOff(100, 1, 4));
        assertEquals(0, Position.getFinaleHorzEduOff(100, -2, 4));
    }
}
