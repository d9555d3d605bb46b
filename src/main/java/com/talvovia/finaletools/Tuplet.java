package com.talvovia.finaletools;

/**
 * A tuplet starting at an entry: tupNum notes of tupSymDur EDUs in the time of refNum notes of
 * refDur EDUs (a new one: three eighths in the time of two), and how its number and bracket are
 * drawn. The host scales the actual durations of the entries it spans.
 */
final class Tuplet extends EntryDetail {

    private short tupNum = 3;

    private short tupSymDur = 512;

    private short refNum = 2;

    private short refDur = 512;

    private short posStyle = 0;

    private short numStyle = 0;

    private short brackStyle = 0;

    private boolean autoBrack = false;

    private boolean autoBrack2 = false;

    private boolean engraverTuplet = false;

    private short tupOffY = 0;

    private short leftHookLen = 0;

    private short rightHookLen = 0;

    Tuplet(Pdk fx, Version version) {
        super(fx, Extag.ED_TUPLET, version);
    }

    /** Takes the ratio and note value of an imported time modification (level 0: the outermost). */
    void setFromTimeMod(TimeModification tmod, int level) {
        tupNum = (short) tmod.getActualNotes();
        refNum = (short) tmod.getNormalNotes();
        tupSymDur = (short) tmod.getNormalDura();
        refDur = tupSymDur;
    }

    /** The number of the entry the tuplet starts at. */
    int getEntryNumber() {
        return getCmper1() << 16 | getCmper2() & 0xffff;
    }

    /** The number of notes in the tuplet. */
    short getTupNum() {
        return tupNum;
    }

    /** The duration of each of the tuplet's notes, in EDUs. */
    short getTupSymDur() {
        return tupSymDur;
    }

    /** Sets the duration of each of the tuplet's notes, in EDUs. */
    void setTupSymDur(short tupSymDur) {
        this.tupSymDur = tupSymDur;
    }

    /** The number of notes whose time the tuplet takes. */
    short getRefNum() {
        return refNum;
    }

    /** The duration of each of the notes whose time the tuplet takes, in EDUs. */
    short getRefDur() {
        return refDur;
    }

    /** Sets the duration of each of the notes whose time the tuplet takes, in EDUs. */
    void setRefDur(short refDur) {
        this.refDur = refDur;
    }

    /** How the tuplet is placed. */
    short getPosStyle() {
        return posStyle;
    }

    /** Sets how the tuplet is placed. */
    void setPosStyle(short posStyle) {
        this.posStyle = posStyle;
    }

    /** How the number is shown, 0 for not at all. */
    short getNumStyle() {
        return numStyle;
    }

    /** Sets how the number is shown. */
    void setNumStyle(short numStyle) {
        this.numStyle = numStyle;
    }

    /** How the bracket is drawn, 0 for none. */
    short getBrackStyle() {
        return brackStyle;
    }

    /** Sets how the bracket is drawn. */
    void setBrackStyle(short brackStyle) {
        this.brackStyle = brackStyle;
    }

    /** The first automatic bracket setting. */
    boolean isAutoBrack() {
        return autoBrack;
    }

    /** Sets the first automatic bracket setting. */
    void setAutoBrack(boolean autoBrack) {
        this.autoBrack = autoBrack;
    }

    /** Sets the second automatic bracket setting. */
    void setAutoBrack2(boolean autoBrack2) {
        this.autoBrack2 = autoBrack2;
    }

    /** Whether the tuplet is placed by the engraver settings, not by its own offsets. */
    boolean isEngraverTuplet() {
        return engraverTuplet;
    }

    /** Sets the vertical offset of the tuplet, in EVPUs. */
    void setTupOffY(short tupOffY) {
        this.tupOffY = tupOffY;
    }

    /** The length of the bracket's left hook, in EVPUs. */
    short getLeftHookLen() {
        return leftHookLen;
    }

    /** Sets the length of the bracket's left hook. */
    void setLeftHookLen(short leftHookLen) {
        this.leftHookLen = leftHookLen;
    }

    /** The length of the bracket's right hook, in EVPUs. */
    short getRightHookLen() {
        return rightHookLen;
    }

    /** Sets the length of the bracket's right hook. */
    void setRightHookLen(short rightHookLen) {
        this.rightHookLen = rightHookLen;
    }
}
