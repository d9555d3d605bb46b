package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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

    /**
     * Writes the lyric syllables of an entry into its note element: for each kind (verse, chorus,
     * section) each syllable attached to the entry, numbered by its lyric text, with its syllabic
     * (single, begin, middle, end) and text. Returns whether any was written.
     */
    static boolean loadAll(Pdk fx, Version version, Element music, Entry entry, PartToXml part, short inst,
            boolean isOutputInSystem, MeasureMetrics metrics) {
        Lyric[] kinds = {new VerseLyric(fx, version), new ChorusLyric(fx, version), new SectionLyric(fx, version)};
        Extag[] texts = {Extag.TX_VERSE_LYRIC, Extag.TX_CHORUS_LYRIC, Extag.TX_SECTION_LYRIC};
        Document doc = music.getOwnerDocument();
        boolean any = false;
        for (int k = 0; k < kinds.length; k++) {
            for (short inci = 0; kinds[k].load(entry.getEntnum(), inci); inci++) {
                RawText text = new RawText(fx, version, texts[k]);
                String[] syllable = text.load(kinds[k].rawTextNum) ? syllable(text.toString(), kinds[k].syll) : null;
                if (syllable == null) {
                    continue;
                }
                Element lyric = doc.createElement("lyric");
                lyric.setAttribute("number", Short.toString(kinds[k].rawTextNum));
                lyric.setAttribute("name", lyricType(texts[k].getLowValue()));
                lyric.appendChild(doc.createElement("syllabic")).setTextContent(syllable[0]);
                lyric.appendChild(doc.createElement("text")).setTextContent(syllable[1]);
                music.appendChild(lyric);
                any = true;
            }
        }
        return any;
    }

    /**
     * A syllable of a lyric text (1-based; words are parted by spaces, syllables by hyphens): its
     * syllabic and its text, null when the text has no such syllable.
     */
    private static String[] syllable(String text, int number) {
        int count = 0;
        for (String word : text.trim().split("\\s+")) {
            String[] parts = word.split("-", -1);
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].isEmpty() || ++count != number) {
                    continue;
                }
                boolean first = i == 0;
                boolean last = i == parts.length - 1;
                return new String[] {first && last ? "single" : first ? "begin" : last ? "end" : "middle", parts[i]};
            }
        }
        return null;
    }
}
