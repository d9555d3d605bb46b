package com.talvovia.finaletools;

/**
 * The document's tuplet preferences: how a new tuplet's number and bracket are drawn and where.
 */
final class TupletPrefs extends Prefs {

    /** The number: 0 none, 1 the number, 2 the ratio. */
    private short numStyle = 1;

    /** The bracket: 0 none, 8192 a bracket. */
    private short brackStyle = 8192;

    /** The bracket is left out where the tuplet is beamed. */
    private boolean autoBrack = true;

    /** The bracket is left out where the tuplet's beam is unbroken. */
    private boolean autoBrack2 = false;

    /** The tuplet is placed by the engraver's rules. */
    private boolean engraverTuplet = false;

    /** The vertical offset of the number and bracket, in EVPUs. */
    private short tupOffY = 0;

    /** The length of the bracket's left hook, in EVPUs. */
    private short leftHookLen = 12;

    /** The length of the bracket's right hook, in EVPUs. */
    private short rightHookLen = 12;

    TupletPrefs(Pdk fx, Version version) {
        super(fx, Extag.PF_TUPLET_PREFS, version);
    }

    /** The number style. */
    short getNumStyle() {
        return numStyle;
    }

    /** The bracket style. */
    short getBrackStyle() {
        return brackStyle;
    }

    /** Whether the bracket is left out where the tuplet is beamed. */
    boolean isAutoBrack() {
        return autoBrack;
    }

    /** Whether the bracket is left out where the tuplet's beam is unbroken. */
    boolean isAutoBrack2() {
        return autoBrack2;
    }

    /** Whether tuplets are placed by the engraver's rules. */
    boolean isEngraverTuplet() {
        return engraverTuplet;
    }

    /** The vertical offset of the number and bracket, in EVPUs. */
    short getTupOffY() {
        return tupOffY;
    }

    /** The length of the bracket's left hook, in EVPUs. */
    short getLeftHookLen() {
        return leftHookLen;
    }

    /** The length of the bracket's right hook, in EVPUs. */
    short getRightHookLen() {
        return rightHookLen;
    }
}
