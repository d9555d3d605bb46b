package com.talvovia.finaletools;

/**
 * A settings record of the document: a row of values, stored under an index.
 */
abstract class Settings {

    /** The number of values a settings record holds. */
    static final int SIZE = 16;

    private final short[] values = new short[SIZE];

    private final Pdk fx;

    private final Extag tag;

    Settings(Pdk fx, Extag tag) {
        this.fx = fx;
        this.tag = tag;
    }

    /** One of the values. */
    short getValues(int index) {
        return values[index];
    }

    /** Sets one of the values. */
    void setValues(int index, short value) {
        values[index] = value;
    }

    /** Loads the values stored under index 0. */
    boolean load() {
        return fx.loadSettings(this, (short) 0);
    }

    /** Saves the values under index 0. */
    boolean save() {
        return fx.saveSettings(this, (short) 0);
    }

    /** 1 for true, 0 for false. */
    static short toShort(boolean b) {
        return b ? (short) 1 : (short) 0;
    }
}
