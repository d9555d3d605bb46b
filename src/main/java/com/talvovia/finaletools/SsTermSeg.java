package com.talvovia.finaletools;

/**
 * One end of a smart shape: the point it is attached to, that point's adjustment and the
 * adjustment of the control points at this end.
 */
final class SsTermSeg {

    private final EndPt endPt = new EndPt();

    private final EndPtAdj endPtAdj = new EndPtAdj();

    private final SsCtlPtAdj ctlPtAdj = new SsCtlPtAdj();

    /** The point the end is attached to. */
    EndPt getEndPt() {
        return endPt;
    }

    /** The adjustment of the end point. */
    EndPtAdj getEndPtAdj() {
        return endPtAdj;
    }

    /** The adjustment of the control points at this end. */
    SsCtlPtAdj getCtlPtAdj() {
        return ctlPtAdj;
    }

    /** Where an end is attached: staff, measure and an EDU position or an entry number. */
    static final class EndPt {

        private short inst = 0;

        private short meas = 0;

        private int eduOrEntry = 0;

        /** The staff. */
        short getInst() {
            return inst;
        }

        /** Sets the staff. */
        void setInst(short inst) {
            this.inst = inst;
        }

        /** The measure. */
        short getMeas() {
            return meas;
        }

        /** Sets the measure. */
        void setMeas(short meas) {
            this.meas = meas;
        }

        /** The EDU position or the entry number. */
        int getEduOrEntry() {
            return eduOrEntry;
        }

        /** Sets the EDU position or the entry number. */
        void setEduOrEntry(int eduOrEntry) {
            this.eduOrEntry = eduOrEntry;
        }
    }

    /** An offset of an end point, in EVPUs, applied when it is on. */
    static final class EndPtAdj {

        private boolean on = false;

        private short xoffset = 0;

        private short yoffset = 0;

        /** Whether the offset is on. */
        boolean isOn() {
            return on;
        }

        /** Turns the offset on or off. */
        void setOn(boolean on) {
            this.on = on;
        }

        /** The horizontal offset. */
        short getXoffset() {
            return xoffset;
        }

        /** The vertical offset. */
        short getYoffset() {
            return yoffset;
        }
    }
}
