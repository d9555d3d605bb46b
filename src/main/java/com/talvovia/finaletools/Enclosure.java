package com.talvovia.finaletools;

/**
 * The shape, margins and line of an enclosure around a text; nested in the enclosure records.
 */
final class Enclosure {

    private short xmargin = 0;

    private short ymargin = 0;

    private short lineWidth = 0;

    private short sides = 0;

    private boolean notTall = false;

    private boolean equalAspect = false;

    /** Sets the horizontal margin. */
    void setXmargin(short xmargin) {
        this.xmargin = xmargin;
    }

    /** Sets the vertical margin. */
    void setYmargin(short ymargin) {
        this.ymargin = ymargin;
    }

    /** Sets the line width. */
    void setLineWidth(short lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** The shape: 0 none, 1 an ellipse, 2 a rectangle. */
    short getSides() {
        return sides;
    }

    /** Sets the shape. */
    void setSides(short sides) {
        this.sides = sides;
    }

    /** Sets whether the enclosure is kept from growing taller than the text. */
    void setNotTall(boolean notTall) {
        this.notTall = notTall;
    }

    /** Whether width and height are kept equal (a circle or a square). */
    boolean isEqualAspect() {
        return equalAspect;
    }

    /** Sets whether width and height are kept equal. */
    void setEqualAspect(boolean equalAspect) {
        this.equalAspect = equalAspect;
    }
}
