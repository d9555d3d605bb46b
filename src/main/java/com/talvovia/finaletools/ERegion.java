/*
 * Pairs a start and an end EMusicPoint, both null until their setters run; equals and hashCode
 * delegate to those two points.
 */
package com.talvovia.finaletools;

/**
 * Represents a range in time from a start point to an end point.
 */
public final class ERegion {

    private EMusicPoint start;
    private EMusicPoint end;

    public ERegion() {
    }

    public EMusicPoint getStart() {
        return start;
    }

    public void setStart(EMusicPoint start) {
        this.start = start;
    }

    public EMusicPoint getEnd() {
        return end;
    }

    public void setEnd(EMusicPoint end) {
        this.end = end;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ERegion)) {
            return false;
        }

        final ERegion eRegion = (ERegion) obj;

        // Both points must be set before equals or hashCode runs, since each calls methods on end
        // and start directly and a null point throws NullPointerException.
        if (!end.equals(eRegion.end)) {
            return false;
        }
        if (!start.equals(eRegion.start)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        // Order matters: start is hashed first and multiplied by 29, so swapping start and end
        // usually changes the result.
        result = start.hashCode();
        result = 29 * result + end.hashCode();
        return result;
    }
}
