/*
 * Holds one position as four numeric fields, all zero after construction and changed only through
 * the setters. equals compares all four fields and hashCode combines the same four, so equal
 * points always hash alike. A point whose fields change while it sits in a hash-based collection
 * will hash differently afterward.
 */
package com.talvovia.finaletools;

/**
 * Represents a point in time within the music.
 */
public final class EMusicPoint {

    private short iuList;
    private short iuSlot;
    private short meas;
    private long duraPos;

    public EMusicPoint() {
        iuList = 0;
        iuSlot = 0;
        meas = 0;
        duraPos = 0;
    }

    public short getIuList() {
        return iuList;
    }

    public void setIuList(short iuList) {
        this.iuList = iuList;
    }

    public short getIuSlot() {
        return iuSlot;
    }

    public void setIuSlot(short iuSlot) {
        this.iuSlot = iuSlot;
    }

    public short getMeas() {
        return meas;
    }

    public void setMeas(short meas) {
        this.meas = meas;
    }

    public long getDuraPos() {
        return duraPos;
    }

    public void setDuraPos(long duraPos) {
        this.duraPos = duraPos;
    }

    /**
     * Compares duraPos first, then iuList, iuSlot and meas, and returns false at the first
     * difference; only another EMusicPoint can be equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof EMusicPoint)) {
            return false;
        }

        final EMusicPoint emusicPoint = (EMusicPoint) obj;

        if (duraPos != emusicPoint.duraPos) {
            return false;
        }
        if (iuList != emusicPoint.iuList) {
            return false;
        }
        if (iuSlot != emusicPoint.iuSlot) {
            return false;
        }
        if (meas != emusicPoint.meas) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = 0;
        result = 29 * result + (int) iuList;
        result = 29 * result + (int) iuSlot;
        result = 29 * result + (int) meas;
        // Folds the 64-bit duraPos into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 29 * result + (int) (duraPos ^ (duraPos >>> 32));
        return result;
    }
}
