package com.talvovia.finaletools;

/**
 * One percussion instrument of a part: whether the staff plays it, and the noteheads (characters
 * of the notehead font) its notes show closed, for notes shorter than a half, and open.
 */
final class Percussion {

    private final boolean active;

    private final short closedNotehead;

    private final short openNotehead;

    /** An instrument, played or not, with its closed and open noteheads. */
    Percussion(boolean active, short closedNotehead, short openNotehead) {
        this.active = active;
        this.closedNotehead = closedNotehead;
        this.openNotehead = openNotehead;
    }

    /** Whether the staff plays the instrument. */
    boolean isActive() {
        return active;
    }

    /** The notehead of notes shorter than a half. */
    short getClosedNotehead() {
        return closedNotehead;
    }

    /** The notehead of notes of a half and longer. */
    short getOpenNotehead() {
        return openNotehead;
    }
}
