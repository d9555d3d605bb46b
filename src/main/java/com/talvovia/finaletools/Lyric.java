package com.talvovia.finaletools;

/**
 * A lyric syllable attached to an entry: the syllable's number in a lyric text (a raw text of the
 * lyric's kind) and its offsets and width. Verse, chorus and section lyrics are told apart by their
 * tags: VerseLyric, ChorusLyric, SectionLyric.
 */
abstract class Lyric extends EntryDetail {

    private short rawTextNum = 0;

    private short syll = 0;

    private short posadd = 0;

    private short lineadd = 0;

    private short wext = 0;

    Lyric(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** Sets the number of the lyric text. */
    void setRawTextNum(short rawTextNum) {
        this.rawTextNum = rawTextNum;
    }

    /** Sets the syllable's number in the lyric text, from 1. */
    void setSyll(short syll) {
        this.syll = syll;
    }

    /** Sets the syllable's horizontal offset, in EVPUs. */
    void setPosadd(short posadd) {
        this.posadd = posadd;
    }

    /** Sets the syllable's vertical offset from the lyric's baseline, in EVPUs. */
    void setLineadd(short lineadd) {
        this.lineadd = lineadd;
    }

    /** Sets the syllable's extra width, in EVPUs. */
    void setWext(short wext) {
        this.wext = wext;
    }

    /** The kind of lyric a raw text tag (low half) holds: verse, chorus, section, or "". */
    static String lyricType(short tag) {
        if (tag == Extag.TX_VERSE_LYRIC.getLowValue()) {
            return "verse";
        }
        if (tag == Extag.TX_CHORUS_LYRIC.getLowValue()) {
            return "chorus";
        }
        if (tag == Extag.TX_SECTION_LYRIC.getLowValue()) {
            return "section";
        }
        return "";
    }
}
