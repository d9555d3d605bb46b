package com.talvovia.finaletools;

/**
 * One datum of a shape's path.
 */
final class PathData {

    private int l = 0;

    /** The datum. */
    int getL() {
        return l;
    }
}
