package com.talvovia.finaletools;

/**
 * A baseline of the document (expressions, chords, fretboards, lyrics), moved by a displacement in
 * EVPUs at three levels: the whole score (cmper1 and cmper2 0), a staff in every system (cmper1 0,
 * cmper2 the staff) and a staff in one system (cmper1 the system). Lyric baselines keep one record
 * for each lyric number, as the inci; the others use inci 0.
 */
abstract class Baseline extends Detail {

    private short baselineDisplacement = 0;

    Baseline(Pdk fx, Extag tag) {
        super(fx, tag);
    }

    Baseline(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** The baseline's displacement for a staff in a system: the sum of the three levels. */
    int getTotalOffset(short system, short inst) {
        return getTotalOffset((short) 0, system, inst);
    }

    /** The displacement of one lyric number's baseline for a staff in a system. */
    int getTotalOffset(short number, short system, short inst) {
        return displacement((short) 0, (short) 0, number) + displacement((short) 0, inst, number)
            + displacement(system, inst, number);
    }

    /** The displacement stored at one level, 0 where none is stored. */
    private int displacement(short system, short inst, short inci) {
        return load(system, inst, inci) ? baselineDisplacement : 0;
    }
}
