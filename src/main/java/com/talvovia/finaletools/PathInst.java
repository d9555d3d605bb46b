package com.talvovia.finaletools;

/**
 * One instruction of a shape's path: its tag and where and how many data it reads.
 */
final class PathInst {

    private short tag = 0;

    private short dataOff = 0;

    private short numData = 0;

    /** The instruction's shape tag (Etag.getShapeTag gives it). */
    short getTag() {
        return tag;
    }

    /** The index of its first datum in the shape's data. */
    short getDataOff() {
        return dataOff;
    }

    /** The number of data it reads. */
    short getNumData() {
        return numData;
    }
}
