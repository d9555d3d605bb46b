package com.talvovia.finaletools;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The playback of a chord suffix that import creates: the chord tones of a MusicXML harmony's kind
 * and degrees, stored as the suffix's chord playback records (see {@link ChordPlayback}).
 */
final class HarmonyPlayback {

    /**
     * Semitones above the root of the degrees 1 to 7 unaltered; the seventh is the minor one, as
     * a chord suffix reads a plain "7" (see {@link Degree#toSuffixString()}).
     */
    private static final int[] DEGREE_STEPS = {0, 2, 4, 5, 7, 9, 10};

    /** The degrees of each MusicXML kind above its root: pairs of degree and alteration. */
    private static final Map<String, int[]> KINDS = new HashMap<>();

    static {
        KINDS.put("major", new int[] {3, 0, 5, 0});
        KINDS.put("minor", new int[] {3, -1, 5, 0});
        KINDS.put("augmented", new int[] {3, 0, 5, 1});
        KINDS.put("diminished", new int[] {3, -1, 5, -1});
        KINDS.put("dominant", new int[] {3, 0, 5, 0, 7, 0});
        KINDS.put("major-seventh", new int[] {3, 0, 5, 0, 7, 1});
        KINDS.put("minor-seventh", new int[] {3, -1, 5, 0, 7, 0});
        KINDS.put("diminished-seventh", new int[] {3, -1, 5, -1, 7, -1});
        KINDS.put("augmented-seventh", new int[] {3, 0, 5, 1, 7, 0});
        KINDS.put("half-diminished", new int[] {3, -1, 5, -1, 7, 0});
        KINDS.put("major-minor", new int[] {3, -1, 5, 0, 7, 1});
        KINDS.put("major-sixth", new int[] {3, 0, 5, 0, 6, 0});
        KINDS.put("minor-sixth", new int[] {3, -1, 5, 0, 6, 0});
        KINDS.put("dominant-ninth", new int[] {3, 0, 5, 0, 7, 0, 9, 0});
        KINDS.put("major-ninth", new int[] {3, 0, 5, 0, 7, 1, 9, 0});
        KINDS.put("minor-ninth", new int[] {3, -1, 5, 0, 7, 0, 9, 0});
        KINDS.put("dominant-11th", new int[] {3, 0, 5, 0, 7, 0, 9, 0, 11, 0});
        KINDS.put("major-11th", new int[] {3, 0, 5, 0, 7, 1, 9, 0, 11, 0});
        KINDS.put("minor-11th", new int[] {3, -1, 5, 0, 7, 0, 9, 0, 11, 0});
        KINDS.put("dominant-13th", new int[] {3, 0, 5, 0, 7, 0, 9, 0, 11, 0, 13, 0});
        KINDS.put("major-13th", new int[] {3, 0, 5, 0, 7, 1, 9, 0, 11, 0, 13, 0});
        KINDS.put("minor-13th", new int[] {3, -1, 5, 0, 7, 0, 9, 0, 11, 0, 13, 0});
        KINDS.put("suspended-second", new int[] {2, 0, 5, 0});
        KINDS.put("suspended-fourth", new int[] {4, 0, 5, 0});
        KINDS.put("Neapolitan", new int[] {3, 0, 5, 0});
        KINDS.put("Italian", new int[] {3, 0, 6, 1});
        KINDS.put("French", new int[] {3, 0, 4, 1, 6, 1});
        KINDS.put("German", new int[] {3, 0, 5, 0, 6, 1});
        KINDS.put("pedal", new int[] {});
        KINDS.put("power", new int[] {5, 0});
        KINDS.put("Tristan", new int[] {4, 1, 6, 1, 9, 1});
    }

    /**
     * Stores the playback of a chord suffix: the root and the tones of the harmony's kind, changed
     * by its degrees (add, alter, subtract), as keys relative to the root an octave below (root
     * -12, a major third -8), six to a record, a zero key after the last. A kind that names no
     * chord tones (none, other) stores nothing.
     *
     * @param fx the document
     * @param suffix the number of the chord suffix
     * @param harmony the MusicXML harmony element
     */
    static void createChordPlayback(Pdk fx, short suffix, Element harmony) {
        int[] kind = KINDS.get(DomTools.getText(DomTools.getFirstChild(harmony, "kind")).trim());
        if (kind == null) {
            return;
        }
        TreeMap<Integer, Integer> degrees = new TreeMap<>();
        degrees.put(1, 0);
        for (int i = 0; i < kind.length; i += 2) {
            degrees.put(kind[i], kind[i + 1]);
        }
        NodeList list = harmony.getElementsByTagName("degree");
        for (int i = 0; i < list.getLength(); i++) {
            Degree degree = new Degree((Element) list.item(i));
            if (degree.getType().equals("subtract")) {
                degrees.remove(degree.getValue());
            } else if (degree.getType().equals("add")
                || degree.getType().equals("alter") && degrees.containsKey(degree.getValue())) {
                degrees.put(degree.getValue(), degree.getAlter());
            }
        }
        int[] keys = degrees.entrySet().stream()
            .mapToInt(d -> (d.getKey() - 1) / 7 * 12 + DEGREE_STEPS[(d.getKey() - 1) % 7] + d.getValue() - 12)
            .filter(key -> key != 0).toArray();
        for (short inci = 0; inci <= keys.length / 6; inci++) {
            ChordPlayback playback = new ChordPlayback(fx);
            for (int i = 0; i < 6 && inci * 6 + i < keys.length; i++) {
                playback.setKeys(i, (short) keys[inci * 6 + i]);
            }
            playback.create(suffix, inci);
        }
    }
}
