package com.talvovia.finaletools;

/**
 * The layout of one measure on its system, as the layout engine measured it: the top of the
 * frame and of its top staff line, and the scaling of positions in the measure.
 */
final class MeasureMetrics {

    private int fipTop = 0;

    private int fipTopStaffLine = 0;

    private boolean useAdjustX = false;

    private double adjustX = 1;

    private boolean useAdjustY = false;

    private double adjustY = 1;

    /** The top of the measure's frame. */
    int getFipTop() {
        return fipTop;
    }

    /** The top staff line of the measure's frame. */
    int getFipTopStaffLine() {
        return fipTopStaffLine;
    }

    /** Whether horizontal positions are scaled by adjustX. */
    boolean isUseAdjustX() {
        return useAdjustX;
    }

    /** The horizontal scaling. */
    double getAdjustX() {
        return adjustX;
    }

    /** Whether vertical positions are scaled by adjustY. */
    boolean isUseAdjustY() {
        return useAdjustY;
    }

    /** The vertical scaling. */
    double getAdjustY() {
        return adjustY;
    }
}
