package com.talvovia.finaletools;

/**
 * An adjustment of a smart shape's control points: whether it is on, its flags and direction
 * context, and the offsets of the two control points.
 */
final class SsCtlPtAdj {

    private boolean on = false;

    private short flag = 0;

    private short dirContext = 0;

    private short x1offset = 0;

    private short y1offset = 0;

    private short x2offset = 0;

    private short y2offset = 0;

    /** Whether the adjustment is on. */
    boolean isOn() {
        return on;
    }

    /** Turns the adjustment on or off. */
    void setOn(boolean on) {
        this.on = on;
    }

    /** The flag bits. */
    short getFlag() {
        return flag;
    }

    /** Sets the flag bits. */
    void setFlag(short flag) {
        this.flag = flag;
    }

    /** Sets the direction context (256 over, 512 under). */
    void setDirContext(short dirContext) {
        this.dirContext = dirContext;
    }

    /** Sets the first control point's horizontal offset. */
    void setX1offset(short x1offset) {
        this.x1offset = x1offset;
    }

    /** Sets the first control point's vertical offset. */
    void setY1offset(short y1offset) {
        this.y1offset = y1offset;
    }

    /** Sets the second control point's horizontal offset. */
    void setX2offset(short x2offset) {
        this.x2offset = x2offset;
    }

    /** Sets the second control point's vertical offset. */
    void setY2offset(short y2offset) {
        this.y2offset = y2offset;
    }
}
