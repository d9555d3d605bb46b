package com.talvovia.finaletools;

/**
 * A section lyric syllable attached to an entry.
 */
final class SectionLyric extends Lyric {

    SectionLyric(Pdk fx, Version version) {
        super(fx, Extag.ED_SECTION_LYRIC, version);
    }
}
