/*
 * Checks the scaling that Position computes from the page, system and settings records of a
 * document, and the EVPU offsets that scaling gives. A document is built with settings only, and
 * scale runs the page, system and factor computations in that order. After that the static getters
 * of Position are read, and each call to scale recomputes them.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The scaling read from the document (pages, systems, settings) and the EVPU conversions it
 * drives.
 */
class PositionTest {

    /**
     * Writes score page scaling, system scaling and a 96 EVPU staff height into the settings
     * records of a new document.
     */
    private static Pdk document(short pageScaling, short systemScaling) {
        Pdk fx = new Pdk();
        Settings39 pages = new Settings39(fx);
        pages.setScorePageScaling(pageScaling);
        pages.save();
        Settings76 systems = new Settings76(fx);
        systems.setScoreSystemScaling(systemScaling);
        systems.save();
        Settings93 staff = new Settings93(fx);
        staff.setScoreEvpuStaffHeight((short) 96);
        staff.save();
        return fx;
    }

    /**
     * The page and system computations run before the factor, and Position holds the results in
     * static state that the assertions read.
     */
    private static void scale(Pdk fx) {
        PageSpec.computeAll(fx, fx.getVersion());
        StaffSystemSpec.computeAll(fx, fx.getVersion());
        Position.computeOriginalEvpuFactor(fx, fx.getVersion());
    }

    @Test
    void settingsGiveTheScalingWhenNoPageOrSystemDoes() {
        Pdk fx = document((short) 80, (short) 50);
        scale(fx);
        assertEquals(0.8, Position.getPageScalingFactor(), 1e-9);
        // The page and system percents multiply: 80 × 50 = 4000.
        assertEquals(4000, Position.getScalingPercent());
        assertEquals(1.2, Position.getEvpuFactor(), 1e-9);
        // With the factor 1.2, offsets 10 and 5 give 18, which equals (10 + 5) × 1.2.
        assertEquals(18, Position.getFinaleHorzEvpuOff(10, 5));
        // An offset too large for a short is clamped to Short.MAX_VALUE and does not wrap.
        assertEquals(Short.MAX_VALUE, Position.getFinaleHorzEvpuOff(1e6, 0));
    }

    @Test
    void pagesAndSystemsSharingAScalingOverrideTheSettings() {
        Pdk fx = document((short) 80, (short) 50);
        for (short n = 1; n <= 2; n++) {
            PageSpec page = new PageSpec(fx, fx.getVersion());
            page.setPercent((short) 90);
            page.create(n);
            StaffSystemSpec system = new StaffSystemSpec(fx, fx.getVersion());
            // Each system gets a 48 × 16 staff height at 100 percent, and the factor comes out at
            // the same 1.2 as from the settings.
            system.setStaffHeight((short) (48 * 16));
            system.setSsysPercent((short) 100);
            system.create(n);
        }
        scale(fx);
        assertEquals(0.9, Position.getPageScalingFactor(), 1e-9);
        assertEquals(1.2, Position.getEvpuFactor(), 1e-9);

        PageSpec other = new PageSpec(fx, fx.getVersion());
        other.setPercent((short) 70);
        // A third page at 70 percent breaks the shared scaling, so the pages no longer override
        // the settings and the factor drops back to 0.8.
        other.create((short) 3);
        scale(fx);
        assertEquals(0.8, Position.getPageScalingFactor(), 1e-9);
    }
}
