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

    private int fipBottom = 0;

    private int fipRight = 0;

    private int backRepWidth = 0;

    private int meWidth = 0;

    /** The horizontal spacing of the measure, in hundredths of a percent. */
    private int horzPercent = 10000;

    private double xReduction = 1;

    private double yReduction = 1;

    /** Metrics of a measure, for the host's layout engine to fill. */
    MeasureMetrics(Pdk fx) {
    }

    /** The bottom of the measure's frame. */
    int getFipBottom() {
        return fipBottom;
    }

    /** The right edge of the measure's frame. */
    int getFipRight() {
        return fipRight;
    }

    /** The width of the measure's back repeat barline. */
    int getBackRepWidth() {
        return backRepWidth;
    }

    /** The measure's width, 0 when the layout placed none. */
    int getMeWidth() {
        return meWidth;
    }

    /** The horizontal spacing of the measure, in hundredths of a percent. */
    int getHorzPercent() {
        return horzPercent;
    }

    /** The reduction of horizontal positions on the page to the measure's: see computeReductions. */
    double getXReduction() {
        return xReduction;
    }

    /** The reduction of vertical positions on the page to the measure's: see computeReductions. */
    double getYReduction() {
        return yReduction;
    }

    /** Sets the reductions from the page's and the system's scaling. */
    void computeReductions() {
        xReduction = Position.getPageAndSystemScalingFactor();
        yReduction = xReduction;
    }
}
