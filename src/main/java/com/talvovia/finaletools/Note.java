package com.talvovia.finaletools;

/**
 * One note of an entry. The host gives every new note an ID unique within its entry. Its pitch is
 * a tone center displacement (diatonic steps from the tonic of the key in force, see Pitch) and an
 * alteration in semitones; its flags are kept packed in one word, as the host keeps them.
 */
final class Note {

    /* The flags of the flag word. */
    private static final int SET_BIT = 1;
    private static final int TIE_START = 1 << 1;
    private static final int TIE_END = 1 << 2;
    private static final int ACCIDENTAL = 1 << 3;
    private static final int FREEZE_ACCI = 1 << 4;
    private static final int PAREN_ACCIDENTAL = 1 << 5;
    private static final int UP_SPLIT = 1 << 6;
    private static final int NO_PLAYBACK = 1 << 7;
    private static final int NO_SPACING = 1 << 8;
    private static final int CROSS_STAFF = 1 << 9;

    private short noteID = 0;

    private short tcd = 0;

    private short alteration = 0;

    private int flag = 0;

    /** The note's ID within its entry. */
    short getNoteID() {
        return noteID;
    }

    /** Sets the note's ID within its entry. */
    void setNoteID(short noteID) {
        this.noteID = noteID;
    }

    /** Sets the tone center displacement: diatonic steps from the tonic of the key in force. */
    void setTcd(short tcd) {
        this.tcd = tcd;
    }

    /** The alteration in semitones. */
    short getAlteration() {
        return alteration;
    }

    /** Sets the alteration in semitones. */
    void setAlteration(short alteration) {
        this.alteration = alteration;
    }

    /**
     * The note's pitch as one word, as the host hands it to its MIDI conversion: the tone center
     * displacement in the upper bits, the alteration in the lowest four (two's complement).
     */
    short getExnote() {
        return (short) (tcd << 4 | alteration & 0xf);
    }

    /** Sets all the note's flags from one word. */
    void setFlag(int flag) {
        this.flag = flag;
    }

    private boolean flag(int mask) {
        return (flag & mask) != 0;
    }

    private void flag(int mask, boolean on) {
        flag = on ? flag | mask : flag & ~mask;
    }

    /** Sets the bit every valid note has. */
    void setSetBit(boolean setBit) {
        flag(SET_BIT, setBit);
    }

    /** Whether a tie starts at the note. */
    boolean isTieStart() {
        return flag(TIE_START);
    }

    /** Sets whether a tie starts at the note. */
    void setTieStart(boolean tieStart) {
        flag(TIE_START, tieStart);
    }

    /** Whether a tie ends at the note. */
    boolean isTieEnd() {
        return flag(TIE_END);
    }

    /** Sets whether a tie ends at the note. */
    void setTieEnd(boolean tieEnd) {
        flag(TIE_END, tieEnd);
    }

    /** Whether the note shows its accidental. */
    boolean isAccidental() {
        return flag(ACCIDENTAL);
    }

    /** Sets whether the note shows its accidental. */
    void setAccidental(boolean accidental) {
        flag(ACCIDENTAL, accidental);
    }

    /** Whether the accidental is shown or hidden as set, not as the key decides. */
    boolean isFreezeAcci() {
        return flag(FREEZE_ACCI);
    }

    /** Sets whether the accidental is frozen. */
    void setFreezeAcci(boolean freezeAcci) {
        flag(FREEZE_ACCI, freezeAcci);
    }

    /** Whether the accidental stands in parentheses. */
    boolean isParenAccidental() {
        return flag(PAREN_ACCIDENTAL);
    }

    /** Sets whether the accidental stands in parentheses. */
    void setParenAccidental(boolean parenAccidental) {
        flag(PAREN_ACCIDENTAL, parenAccidental);
    }

    /** Whether the note belongs to the upper part of a split stem. */
    boolean isUpSplit() {
        return flag(UP_SPLIT);
    }

    /** Sets whether the note belongs to the upper part of a split stem. */
    void setUpSplit(boolean upSplit) {
        flag(UP_SPLIT, upSplit);
    }

    /** Whether the note is not played back. */
    boolean isNoPlayback() {
        return flag(NO_PLAYBACK);
    }

    /** Sets whether the note is not played back. */
    void setNoPlayback(boolean noPlayback) {
        flag(NO_PLAYBACK, noPlayback);
    }

    /** Whether the note takes no horizontal space. */
    boolean isNoSpacing() {
        return flag(NO_SPACING);
    }

    /** Sets whether the note takes no horizontal space. */
    void setNoSpacing(boolean noSpacing) {
        flag(NO_SPACING, noSpacing);
    }

    /** Whether the note stands on another staff than its entry. */
    boolean isCrossStaff() {
        return flag(CROSS_STAFF);
    }

    /** Sets whether the note stands on another staff than its entry. */
    void setCrossStaff(boolean crossStaff) {
        flag(CROSS_STAFF, crossStaff);
    }

    /** The note's steps from the tonic of the key in force (see Pitch). */
    short getTcd() {
        return tcd;
    }
}
