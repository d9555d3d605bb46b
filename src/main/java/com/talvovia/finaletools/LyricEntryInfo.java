package com.talvovia.finaletools;

/**
 * How one lyric syllable of an entry (the lyric's inci) is aligned and justified: 1 left,
 * 2 center, 3 right.
 */
final class LyricEntryInfo extends EntryDetail {

    private short align = 0;

    private short justify = 0;

    LyricEntryInfo(Pdk fx) {
        super(fx, Extag.ED_LYRIC_ENTRY_INFO);
    }

    /** Sets the syllable's alignment. */
    void setAlign(short align) {
        this.align = align;
    }

    /** Sets the syllable's justification. */
    void setJustify(short justify) {
        this.justify = justify;
    }
}
