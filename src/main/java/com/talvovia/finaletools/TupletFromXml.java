package com.talvovia.finaletools;

/**
 * The tuplet open in each staff and layer of a measure being imported: its full length, the EDUs
 * its entries have filled so far, the entry that holds it, and whether it is of grace notes. An
 * entry that fills a tuplet to its length finishes it.
 */
final class TupletFromXml {

    private final int[][] max;

    private final int[][] dura;

    private final int[][] entnum;

    private final boolean[][] grace;

    private final boolean[][] finished;

    /** No tuplet open in any of the staves and layers. */
    TupletFromXml(int staves, int layers) {
        max = new int[staves][layers];
        dura = new int[staves][layers];
        entnum = new int[staves][layers];
        grace = new boolean[staves][layers];
        finished = new boolean[staves][layers];
    }

    /** The length in EDUs of the open tuplet, 0 while none is open. */
    int getMax(int staff, int layer) {
        return max[staff][layer];
    }

    /** Opens a tuplet of that length in EDUs. */
    void setMax(int staff, int layer, int value) {
        max[staff][layer] = value;
    }

    /** The EDUs the open tuplet's entries have filled. */
    int getDura(int staff, int layer) {
        return dura[staff][layer];
    }

    /** Sets the EDUs the open tuplet's entries have filled. */
    void setDura(int staff, int layer, int value) {
        dura[staff][layer] = value;
    }

    /**
     * Adds an entry's EDUs to the open tuplet; when they fill it to its length the tuplet is
     * finished and no longer open.
     */
    void addToDura(int staff, int layer, int value) {
        dura[staff][layer] += value;
        if (dura[staff][layer] >= max[staff][layer]) {
            finished[staff][layer] = true;
            max[staff][layer] = 0;
            dura[staff][layer] = 0;
        }
    }

    /** The number of the entry that holds the tuplet. */
    int getEntnum(int staff, int layer) {
        return entnum[staff][layer];
    }

    /** Sets the number of the entry that holds the tuplet. */
    void setEntnum(int staff, int layer, int value) {
        entnum[staff][layer] = value;
    }

    /** Whether the open tuplet is of grace notes. */
    boolean isGrace(int staff, int layer) {
        return grace[staff][layer];
    }

    /** Sets whether the open tuplet is of grace notes. */
    void setGrace(int staff, int layer, boolean value) {
        grace[staff][layer] = value;
    }

    /** Whether the last entry read finished a tuplet. */
    boolean isFinished(int staff, int layer) {
        return finished[staff][layer];
    }

    /** Sets whether the last entry read finished a tuplet. */
    void setFinished(int staff, int layer, boolean value) {
        finished[staff][layer] = value;
    }

    /** Closes the tuplet of a staff and layer: none open, none finished. */
    void clear(int staff, int layer) {
        max[staff][layer] = 0;
        dura[staff][layer] = 0;
        entnum[staff][layer] = 0;
        grace[staff][layer] = false;
        finished[staff][layer] = false;
    }
}
