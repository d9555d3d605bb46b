package com.talvovia.finaletools;

/**
 * The backward repeat at the end of a measure (cmper): where it jumps to, on which passes, and
 * on which staves it shows.
 */
final class BackwardRepeat extends OtherNoInci {

    /** The target measure, relative to this one when the jump is relative. */
    private short target = 0;

    /** The pass the jump acts on (or until, see {@link #isRepUntilAct()}). */
    private short actuate = 0;

    /** The flags (see {@link RepeatFlags}). */
    private short flags = 0;

    /** The kind of jump (see {@link RepeatAction}), from version 2005 on. */
    private short repeatAction = RepeatAction.JUMP_AUTO;

    /** Whether the repeat shows on the top staff only (version 2005 on). */
    private boolean topStaffOnly = false;

    /** The staff list of the staves the repeat shows on, 0 for all (version 2005 on). */
    private short staffList = 0;

    BackwardRepeat(Pdk fx, Version version) {
        super(fx, Extag.OT_BACKWARD_REPEAT, version);
    }

    /** Sets the target measure. */
    void setTarget(short target) {
        this.target = target;
    }

    /** The pass the jump acts on. */
    short getActuate() {
        return actuate;
    }

    /** Sets the pass the jump acts on. */
    void setActuate(short actuate) {
        this.actuate = actuate;
    }

    /** Sets whether the repeat is placed on its own on each staff. */
    void setIndivPlac(boolean indivPlac) {
        flags = EndingRepeat.withFlag(flags, RepeatFlags.INDIV_PLAC, indivPlac);
    }

    /** Sets whether the target is relative to this measure. */
    void setJumpRelative(boolean jumpRelative) {
        flags = EndingRepeat.withFlag(flags, RepeatFlags.JUMP_RELATIVE, jumpRelative);
    }

    /** Sets whether the repeat jumps on every pass. */
    void setJumpAlways(boolean jumpAlways) {
        flags = EndingRepeat.withTrigger(flags, RepeatFlags.JUMP_ALWAYS, jumpAlways);
    }

    /** Whether the repeat jumps on every pass until the actuate pass. */
    boolean isRepUntilAct() {
        return (flags & RepeatFlags.REP_UNTIL_ACT) != 0;
    }

    /** Sets whether the repeat jumps on every pass until the actuate pass. */
    void setRepUntilAct(boolean repUntilAct) {
        flags = EndingRepeat.withTrigger(flags, RepeatFlags.REP_UNTIL_ACT, repUntilAct);
    }

    /** Sets the kind of jump (see {@link RepeatAction}). */
    void setRepeatAction(short repeatAction) {
        this.repeatAction = repeatAction;
    }

    /** Whether the repeat shows on the top staff only. */
    boolean isTopStaffOnly() {
        return topStaffOnly;
    }

    /** The staff list of the staves the repeat shows on, 0 for all. */
    short getStaffList() {
        return staffList;
    }
}
