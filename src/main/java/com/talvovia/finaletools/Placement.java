package com.talvovia.finaletools;

/**
 * Where an articulation definition puts its symbol by default, and how an articulation detail's
 * vertical offset (noteadd) reads against it. Import writes a detail placed on the other side with
 * its offset mirrored and pushed REVERSE_DISTANCE further; the reverse settings undo that for the
 * stem direction last given to computeReverseSettings.
 */
enum Placement {
    /** On the note's side: below an up-stem note, above a down-stem note. */
    NOTE,
    /** On the stem's side: above an up-stem note, below a down-stem note. */
    STEM,
    /** Always above the note. */
    ABOVE,
    /** Always below the note. */
    BELOW,
    /** Placed by hand: no side of its own. */
    MANUAL;

    /** How far (EVPUs) import pushes the offset of a detail placed on the other side. */
    private static final int REVERSE_DISTANCE = 100;

    /** Whether the detail's offset counts downward: below, on the note's or the stem's side. */
    private boolean reverseOffset = false;

    /** The offset beyond which the symbol sits on the other side: negative means below it. */
    private int reverseCutoff = -REVERSE_DISTANCE;

    /** The placement of a vertical mode: 0 note side, 1 stem side, 2 above, 3 below. */
    static Placement fromAutoVertMode(short mode) {
        switch (mode) {
            case 1:
                return STEM;
            case 2:
                return ABOVE;
            case 3:
                return BELOW;
            default:
                return NOTE;
        }
    }

    /** The side for a MusicXML stem direction: 1 above, -1 below, 0 none. */
    private int side(String stem) {
        switch (this) {
            case NOTE:
                return stem.equals("up") ? -1 : stem.equals("down") ? 1 : 0;
            case STEM:
                return stem.equals("up") ? 1 : stem.equals("down") ? -1 : 0;
            case ABOVE:
                return 1;
            case BELOW:
                return -1;
            default:
                return 0;
        }
    }

    /** Sets the reverse settings for a MusicXML stem direction. */
    void computeReverseSettings(String stem) {
        int side = side(stem);
        reverseOffset = side < 0 && (this == NOTE || this == STEM);
        reverseCutoff = side < 0 ? REVERSE_DISTANCE : -REVERSE_DISTANCE;
    }

    /** Whether the detail's offset is subtracted (see computeReverseSettings). */
    boolean isReverseOffset() {
        return reverseOffset;
    }

    /** The offset beyond which the symbol is on the other side (see computeReverseSettings). */
    int getReverseCutoff() {
        return reverseCutoff;
    }

    /**
     * The MusicXML placement for a MusicXML stem direction, "above" or "below", the other one when
     * reversed; "" when the placement has no side for that stem.
     */
    String convertToXml(boolean reversed, String stem) {
        int side = reversed ? -side(stem) : side(stem);
        return side > 0 ? "above" : side < 0 ? "below" : "";
    }
}
