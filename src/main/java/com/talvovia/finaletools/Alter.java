package com.talvovia.finaletools;

/**
 * The size of an entry's notes, in percent of their normal size.
 */
final class Alter extends EntryDetailNoInci {

    private short percent = 100;

    Alter(Pdk fx) {
        super(fx, Extag.ED_ALTER);
    }

    /** The size in percent. */
    short getPercent() {
        return percent;
    }

    /** Sets the size in percent. */
    void setPercent(short percent) {
        this.percent = percent;
    }
}
