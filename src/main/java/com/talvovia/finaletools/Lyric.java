package com.talvovia.finaletools;

/**
 * Lyrics: verse, chorus and section texts, told apart by their raw text tags.
 */
final class Lyric {

    private Lyric() {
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
