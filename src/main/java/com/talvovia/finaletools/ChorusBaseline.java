package com.talvovia.finaletools;

/**
 * The baselines of the chorus lyrics, one for each lyric number. The tag tells the format: the one
 * before 2006 or the one from 2006 on.
 */
final class ChorusBaseline extends Baseline {

    ChorusBaseline(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }
}
