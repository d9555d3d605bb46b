package com.talvovia.finaletools;

/**
 * A chorus lyric syllable attached to an entry.
 */
final class ChorusLyric extends Lyric {

    ChorusLyric(Pdk fx, Version version) {
        super(fx, Extag.ED_CHORUS_LYRIC, version);
    }
}
