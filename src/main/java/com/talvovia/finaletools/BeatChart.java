package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

/**
 * A measure's beat chart: the positions in its time that the layout placed, each with its
 * horizontal position, read from the document's beat chart elements.
 */
final class BeatChart {

    /** The elements, in the order the document keeps them. */
    private final List<BeatChartElement> elements = new ArrayList<>();

    /**
     * Reads the beat chart of a measure.
     *
     * @param fx the document
     * @param measure the measure
     */
    BeatChart(Pdk fx, short measure) {
        for (short inci = 0; ; inci++) {
            BeatChartElement element = new BeatChartElement(fx);
            if (!element.load(measure, inci)) {
                break;
            }
            elements.add(element);
        }
    }

    /**
     * The position of the chart closest to a position in the measure's time (the earlier of two
     * as close).
     *
     * @param edu the position (EDUs)
     * @return the chart's position (EDUs), -1 when the chart is empty
     */
    int closestEdu(int edu) {
        BeatChartElement closest = closest(edu);
        return closest == null ? -1 : closest.getDur();
    }

    /**
     * The horizontal position of the chart's position closest to a position in the measure's time.
     *
     * @param edu the position (EDUs)
     * @return the horizontal position (EVPUs), 0 when the chart is empty
     */
    int closestEvpuFromEdu(int edu) {
        BeatChartElement closest = closest(edu);
        return closest == null ? 0 : closest.getPos();
    }

    /**
     * The position in the measure's time of the chart's horizontal position closest to a
     * horizontal position (the earlier of two as close).
     *
     * @param evpu the horizontal position (EVPUs)
     * @return the chart's position (EDUs), -1 when the chart is empty
     */
    int closestEduFromEvpu(int evpu) {
        BeatChartElement closest = null;
        for (BeatChartElement element : elements) {
            if (closest == null || Math.abs(element.getPos() - evpu) < Math.abs(closest.getPos() - evpu)) {
                closest = element;
            }
        }
        return closest == null ? -1 : closest.getDur();
    }

    /** The element closest to the position, the earlier of two as close; null for none. */
    private BeatChartElement closest(int edu) {
        BeatChartElement closest = null;
        for (BeatChartElement element : elements) {
            if (closest == null || Math.abs(element.getDur() - edu) < Math.abs(closest.getDur() - edu)
                    || (Math.abs(element.getDur() - edu) == Math.abs(closest.getDur() - edu)
                        && element.getDur() < closest.getDur())) {
                closest = element;
            }
        }
        return closest;
    }
}
