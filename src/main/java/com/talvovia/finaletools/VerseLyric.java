package com.talvovia.finaletools;

/**
 * A verse lyric syllable attached to an entry.
 */
final class VerseLyric extends Lyric {

    VerseLyric(Pdk fx, Version version) {
        super(fx, Extag.ED_VERSE_LYRIC, version);
    }
}
