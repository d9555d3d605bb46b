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

    /**
     * Whether the shape is all text: it draws at least one character, and its other instructions
     * only start, move or set the font.
     */
    boolean isAllText() {
        boolean drawsChar = false;
        for (PathInst inst : pathInst) {
            Etag tag = Etag.getShapeTag(inst.getTag());
            if (tag == Etag.ST_DRAW_CHAR) {
                drawsChar = true;
            } else if (tag != Etag.ZERO && tag != Etag.ST_START_OBJECT && tag != Etag.ST_RMOVE_TO
                    && tag != Etag.ST_SET_FONT) {
                return false;
            }
        }
        return drawsChar;
    }
}
