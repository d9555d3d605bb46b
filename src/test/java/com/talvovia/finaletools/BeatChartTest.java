/*
 * Stores beat chart elements for measures 2 and 3, then checks BeatChart's nearest-match lookups
 * for measure 2 between time in EDUs and horizontal place in EVPUs. It also checks the fallback
 * values for a measure that has no chart.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** A measure's beat chart: the closest charted time and its horizontal place, both ways. */
class BeatChartTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own document.
     */
    private final Pdk fx = new Pdk();

    /** Stores a chart element of a measure (the layout's data, which only the host writes). */
    private void element(short measure, int dur, int pos) throws Exception {
        BeatChartElement e = new BeatChartElement(fx);
        // The two fields are set by reflection because there are no setters; the names must match
        // BeatChartElement's declared fields.
        for (String name : new String[] {"dur", "pos"}) {
            Field f = BeatChartElement.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(e, name.equals("dur") ? dur : pos);
        }
        e.create(measure, (short) -1);
    }

    @Test
    void theClosestChartedTimeGivesItsPlaceAndAPlaceItsTime() throws Exception {
        element((short) 2, 0, 30);
        element((short) 2, 1024, 130);
        element((short) 2, 2048, 250);
        // An element in measure 3 confirms that a chart for measure 2 ignores other measures.
        element((short) 3, 0, 10);
        BeatChart chart = new BeatChart(fx, (short) 2);
        // 1400 lies 376 from 1024 and 648 from 2048, so 1024 wins. 512 lies exactly halfway
        // between 0 and 1024, and the tie goes to 0.
        assertEquals(1024, chart.closestEdu(1400));
        assertEquals(0, chart.closestEdu(512));
        // 1800 is nearest 2048, whose place is 250, and place 150 is nearest 130, whose time is
        // 1024.
        assertEquals(250, chart.closestEvpuFromEdu(1800));
        assertEquals(1024, chart.closestEduFromEvpu(150));
    }

    @Test
    void aMeasureWithoutChartHasNoPlace() {
        BeatChart chart = new BeatChart(fx, (short) 1);
        // Without a chart, time lookups return -1 and the place lookup returns 0.
        assertEquals(-1, chart.closestEdu(0));
        assertEquals(0, chart.closestEvpuFromEdu(0));
        assertEquals(-1, chart.closestEduFromEvpu(0));
    }
}
