/*
 * Holds one DT_MIDI_EXPRESSION detail record as plain fields, namely an eldur value, a status and
 * two data values. All four are zero until set, and reading and writing come from Detail.
 */
package com.talvovia.finaletools;

/**
 * Detail sub-class implementing the DT_MIDI_EXPRESSION subpart of the detail
 * catalog.
 *
 */
final class MidiExpression extends Detail {

    private int eldur = 0;
    private short status = 0;
    private short data1 = 0;
    private short data2 = 0;

    /**
     * Passes the DT_MIDI_EXPRESSION tag to Detail, which selects the subpart this record reads and
     * writes.
     */
    MidiExpression(Pdk fx) {
        super(fx, Extag.DT_MIDI_EXPRESSION);
    }

    public short getData1() {
        return data1;
    }

    public void setData1(short data1) {
        this.data1 = data1;
    }

    public short getData2() {
        return data2;
    }

    public void setData2(short data2) {
        this.data2 = data2;
    }

    public int getEldur() {
        return eldur;
    }

    public void setEldur(int eldur) {
        this.eldur = eldur;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }
}
