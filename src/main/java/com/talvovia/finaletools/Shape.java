package com.talvovia.finaletools;

/**
 * A shape definition: a path of instructions, each reading its data from the shape's data array
 * at its own offset.
 */
final class Shape extends OtherNoInci {

    private PathInst[] pathInst = new PathInst[0];

    private PathData[] pathData = new PathData[0];

    Shape(Pdk fx) {
        super(fx, Extag.OT_SHAPE);
    }

    /** The number of instructions. */
    int getInstrucLen() {
        return pathInst.length;
    }

    /** One instruction. */
    PathInst getPathInst(int index) {
        return pathInst[index];
    }

    /** One datum. */
    PathData getPathData(int index) {
        return pathData[index];
    }
}
