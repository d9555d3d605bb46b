package com.talvovia.finaletools;

/**
 * The layout of one entry, as the layout engine measured it: the rectangles of its stem and of
 * its noteheads (vertical positions grow upwards). Smallest form, for the export logic to compile;
 * the full class is helper frames' work, to reconcile with this one.
 */
final class EntryMetrics {

    private final Rect stemRect = new Rect();

    private final Rect headRect = new Rect();

    /** A rectangle of the layout. */
    static final class Rect {

        private int top = 0;

        private int bottom = 0;

        /** The top edge. */
        int getTop() {
            return top;
        }

        /** The bottom edge. */
        int getBottom() {
            return bottom;
        }
    }

    /**
     * @param fx the document
     */
    EntryMetrics(Pdk fx) {
    }

    /** The rectangle of the stem. */
    Rect getStemRect() {
        return stemRect;
    }

    /** The rectangle of the noteheads. */
    Rect getHeadRect() {
        return headRect;
    }
}
