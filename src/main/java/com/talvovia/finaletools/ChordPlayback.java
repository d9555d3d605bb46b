package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class encapsulates information about chord playback.
 */
final class ChordPlayback extends Other {

    /**
     * The instrument MIDI Keys for the playback for this chord.
     */
    private short[] keys = {0, 0, 0, 0, 0, 0};

    public ChordPlayback(Pdk fx) {
        super(fx, Extag.XOT_CHORD_PLAYBACK);
        this.fx = fx;
    }

    public short getKeys(int i) {
        return keys[i];
    }

    public void setKeys(int i, short keys) {
        this.keys[i] = keys;
    }

    private final Pdk fx;

    private static String errorMessage = "";

    /**
     * Return all MIDI Keys from this chord's playback.
     */
    public short[] getAll(short mtrecno) {
        /*
         * Collect all of this chord's playback elements
         * and then return them in a sorted array.
         */
        try {
            ArrayList chordKeys = new ArrayList();
            IntIntHashMap chordKeyMap = new IntIntHashMap();
            boolean negativeKeys = false;
            boolean middleCKeys = false;
            boolean cLoaded = false;
            short recno = 0;
            while (load(mtrecno, recno)) {
                cLoaded = false;
                for (int i = 0; i < 6; i++) {
                    /*
                     * A zero key marks the end of the keys in use;
                     * no further records are read after it.
                     */
                    if (keys[i] == 0) {
                        cLoaded = true;
                        break;
                    }
                    /*
                     * Record each distinct key only once.
                     */
                    if (!chordKeyMap.containsKey(keys[i])) {
                        chordKeys.add(new Short(keys[i]));
                        chordKeyMap.put(keys[i], 0);
                    }
                    /*
                     * Note whether any key is negative.
                     */
                    if (keys[i] < 0)
                        negativeKeys = true;

                    /*
                     * Note whether any key equals 12.
                     */
                    if (keys[i] == 12)
                        middleCKeys = true;
                }
                if (cLoaded)
                    break;
                recno++;
            }
            /*
             * Sort the keys.
             */

            short[] chordKeysShort = new short[chordKeys.size()];

            for (int i = 0; i < chordKeysShort.length; i++)
                chordKeysShort[i] = ((Short) chordKeys.get(i)).shortValue();

            Arrays.sort(chordKeysShort);

            /*
             * Unless a key is negative or equals 12, lower all keys by
             * one octave.
             */
            if (!negativeKeys && !middleCKeys)
                for (int i = 0; i < chordKeysShort.length; i++)
                    chordKeysShort[i] -= 12;
            /*
             * Return the keys.
             */
            return chordKeysShort;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, errorMessage);
        }
    }
}
