package com.talvovia.finaletools;

/**
 * The baselines of the verse lyrics, one for each lyric number. The tag tells the format: the one
 * before 2006 or the one from 2006 on.
 */
final class VerseBaseline extends Baseline {

    VerseBaseline(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }
}
