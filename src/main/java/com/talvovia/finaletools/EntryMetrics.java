package com.talvovia.finaletools;

/**
 * Where the layout engine placed one entry: the box of its noteheads and of its stem, each note's
 * position (by note ID) and the centers of its top and bottom notes. The caller creates the metrics
 * and the host's layout engine fills them.
 */
final class EntryMetrics {

    /** One more than the highest note ID the host gives. */
    private static final int NOTE_IDS = 32;

    private final Rect headRect = new Rect();

    private final Rect stemRect = new Rect();

    private final int[] noteX = new int[NOTE_IDS];

    private final int[] noteY = new int[NOTE_IDS];

    private double topNote = 0;

    private double bottomNote = 0;

    EntryMetrics(Pdk fx) {
    }

    /** The box of the entry's noteheads. */
    Rect getHeadRect() {
        return headRect;
    }

    /** The box of the entry's stem. */
    Rect getStemRect() {
        return stemRect;
    }

    /** The horizontal position of a note. */
    int getNoteX(Note note) {
        return noteX[note.getNoteID()];
    }

    /** The vertical position of a note, divided by the measure's vertical reduction. */
    int getNoteY(Note note, double yReduction) {
        return (int) Math.round(noteY[note.getNoteID()] / yReduction);
    }

    /** The vertical center of the entry's top note. */
    double getTopNote() {
        return topNote;
    }

    /** The vertical center of the entry's bottom note. */
    double getBottomNote() {
        return bottomNote;
    }

    /** A box the layout engine measured: its left edge, top and bottom. */
    static final class Rect {

        private int left = 0;

        private int top = 0;

        private int bottom = 0;

        /** The left edge. */
        int getLeft() {
            return left;
        }

        /** The top. */
        int getTop() {
            return top;
        }

        /** The bottom. */
        int getBottom() {
            return bottom;
        }

        /** The middle between top and bottom. */
        double getVertCenter() {
            return (top + bottom) / 2.0;
        }
    }

    /** The stem direction the placement of articulations follows, "" for the layout's own. */
    private String stemDirection = "";

    /** Sets the stem direction the placement of articulations follows ("" for the layout's own). */
    void overrideStemDirection(String stem) {
        stemDirection = stem;
    }

    /** Whether the stem goes up: as overridden, else as the layout drew it. */
    private boolean isStemUp() {
        if (!stemDirection.isEmpty()) {
            return stemDirection.equals("up");
        }
        return stemRect.getTop() < headRect.getTop();
    }

    /**
     * The vertical position of an articulation placed on the note side (away from the stem),
     * divided by the measure's vertical reduction.
     */
    int getArticY(ArticulationDefinition definition, double yReduction) {
        return (int) Math.round((isStemUp() ? headRect.getBottom() : headRect.getTop()) / yReduction);
    }

    /**
     * The vertical position of an articulation flipped to the stem side, divided by the measure's
     * vertical reduction.
     */
    int getArticFlipY(ArticulationDefinition definition, double yReduction) {
        return (int) Math.round((isStemUp() ? stemRect.getTop() : stemRect.getBottom()) / yReduction);
    }
}
