package com.talvovia.finaletools;

/**
 * One element of a measure's beat chart (cmper = measure): a position in the measure's time
 * (EDUs from its start) and where the layout placed it (EVPUs from the measure's left).
 */
final class BeatChartElement extends Other {

    /** The position in the measure's time (EDUs). */
    private int dur = 0;

    /** The horizontal position in the layout (EVPUs). */
    private int pos = 0;

    /**
     * @param fx the document
     */
    BeatChartElement(Pdk fx) {
        super(fx, Extag.OT_BEAT_CHART_ELEMENT);
    }

    /** The position in the measure's time (EDUs). */
    int getDur() {
        return dur;
    }

    /** The horizontal position in the layout (EVPUs). */
    int getPos() {
        return pos;
    }
}
