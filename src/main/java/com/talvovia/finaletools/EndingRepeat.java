package com.talvovia.finaletools;

import java.util.Arrays;

/**
 * The ending (volta) that starts in a measure (cmper): the passes it is played on, where the next
 * ending starts, its bracket's placement and the staves it shows on.
 */
final class EndingRepeat extends OtherNoInci {

    /** The passes the ending is played on. */
    private short[] multiTotalPasses = new short[0];

    /** Where the next ending starts: a measure, relative to this one when the jump is relative. */
    private short nextEnd = 0;

    /** The flags (see {@link RepeatFlags}). */
    private short flags = 0;

    /** The kind of jump (see {@link RepeatAction}), from version 2005 on. */
    private short repeatAction = RepeatAction.JUMP_AUTO;

    /** The horizontal position of the text. */
    private short textPos = 0;

    /** The vertical position of the text. */
    private short textLine = 0;

    /** The adjustment of the bracket's front hook, in EVPUs. */
    private short line = 0;

    /** The adjustment of the bracket's height, in EVPUs. */
    private short line2 = 0;

    /** The adjustment of the bracket's back hook, in EVPUs. */
    private short endLine = 0;

    /** The horizontal adjustment of the bracket's end, in EVPUs. */
    private short pos2 = 0;

    /** Whether the ending shows on the top staff only (version 2005 on). */
    private boolean topStaffOnly = false;

    /** The staff list of the staves the ending shows on, 0 for all (version 2005 on). */
    private short staffList = 0;

    EndingRepeat(Pdk fx, Version version) {
        super(fx, Extag.OT_ENDING_REPEAT, version);
    }

    /** Repeat flags (see {@link RepeatFlags}) with one of them set or cleared. */
    static short withFlag(short flags, short flag, boolean on) {
        return (short) (on ? flags | flag : flags & ~flag);
    }

    /**
     * Repeat flags with the trigger set (always, on the actuate pass, until the actuate pass), or
     * cleared back to always when off and it is the one in force.
     */
    static short withTrigger(short flags, short trigger, boolean on) {
        short triggers = RepeatFlags.JUMP_ON_ACTU | RepeatFlags.REP_UNTIL_ACT;
        if (on || (flags & triggers) == trigger) {
            return (short) (flags & ~triggers | (on ? trigger : 0));
        }
        return flags;
    }

    /** The number of passes the ending is played on. */
    short getNumTotalPasses() {
        return (short) multiTotalPasses.length;
    }

    /** Sets the number of passes the ending is played on, keeping the first ones. */
    void setNumTotalPasses(short count) {
        multiTotalPasses = Arrays.copyOf(multiTotalPasses, count);
    }

    /** One of the passes the ending is played on. */
    short getMultiTotalPasses(int index) {
        return multiTotalPasses[index];
    }

    /** Sets one of the passes the ending is played on. */
    void setMultiTotalPasses(int index, short pass) {
        multiTotalPasses[index] = pass;
    }

    /** Where the next ending starts, as stored: a measure, relative or not; 0 for none. */
    short getNextEnd() {
        return nextEnd;
    }

    /** Sets where the next ending starts. */
    void setNextEnd(short nextEnd) {
        this.nextEnd = nextEnd;
    }

    /**
     * The measure where the next ending starts, relative jumps made absolute; 0 for none.
     */
    short getComputedNextEnd() {
        boolean relative = getVersion().GE(Version.FIN_2K5)
            ? repeatAction == RepeatAction.JUMP_AUTO || repeatAction == RepeatAction.JUMP_RELATIVE
            : (flags & RepeatFlags.JUMP_RELATIVE) != 0;
        return nextEnd != 0 && relative ? (short) (getCmper() + nextEnd) : nextEnd;
    }

    /** Sets whether the ending is played on several passes. */
    void setMultActuate(boolean multActuate) {
        flags = withFlag(flags, RepeatFlags.MULT_ACTUATE, multActuate);
    }

    /** Sets whether the ending is placed on its own on each staff. */
    void setIndivPlac(boolean indivPlac) {
        flags = withFlag(flags, RepeatFlags.INDIV_PLAC, indivPlac);
    }

    /** Sets whether the next ending's measure is relative to this one. */
    void setJumpRelative(boolean jumpRelative) {
        flags = withFlag(flags, RepeatFlags.JUMP_RELATIVE, jumpRelative);
    }

    /** Sets whether the jump to the next ending acts on the passes the ending is not played on. */
    void setJumpOnActu(boolean jumpOnActu) {
        flags = withTrigger(flags, RepeatFlags.JUMP_ON_ACTU, jumpOnActu);
    }

    /** Sets the kind of jump (see {@link RepeatAction}). */
    void setRepeatAction(short repeatAction) {
        this.repeatAction = repeatAction;
    }

    /** Sets the horizontal position of the text. */
    void setTextPos(short textPos) {
        this.textPos = textPos;
    }

    /** Sets the vertical position of the text. */
    void setTextLine(short textLine) {
        this.textLine = textLine;
    }

    /** The adjustment of the bracket's front hook, in EVPUs. */
    short getLine() {
        return line;
    }

    /** The adjustment of the bracket's height, in EVPUs. */
    short getLine2() {
        return line2;
    }

    /** The adjustment of the bracket's back hook, in EVPUs. */
    short getEndLine() {
        return endLine;
    }

    /** The horizontal adjustment of the bracket's end, in EVPUs. */
    short getPos2() {
        return pos2;
    }

    /** Whether the ending shows on the top staff only. */
    boolean isTopStaffOnly() {
        return topStaffOnly;
    }

    /** The staff list of the staves the ending shows on, 0 for all. */
    short getStaffList() {
        return staffList;
    }
}
