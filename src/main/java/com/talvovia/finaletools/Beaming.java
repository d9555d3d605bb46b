package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The beams of one voice (regular or grace notes) of a layer, written one entry behind: the beams
 * of a note depend on the entry after it, so each entry added writes the beam elements of the
 * note before it, and the last one is written when the voice is flushed. A note's beam levels
 * continue, begin or end where its neighbours share them, and are hooks where neither does.
 */
final class Beaming {

    /** The children of a note that come after its beams. */
    private static final String[] AFTER_BEAMS = {"notations", "lyric", "play", "listen"};

    /** Grace notes stay beamed even where an entry starts a new beam. */
    private final boolean neverBreak;

    /** Secondary beams go on over a rest inside the beam. */
    private final boolean secondaryOverRest;

    /** Whether beams are written at all (the staff shows them). */
    private boolean showBeams = true;

    /** A rest inside the beam came after the pending entry. */
    private boolean overRest = false;

    /** The notehead size (percent) of the first note of the beam, which the beam's notes share. */
    private short firstNotePercent = 100;

    /** The beams of the pending entry's note value, 0 when no entry is pending. */
    private int pendingBeams = 0;

    /** The beams the pending entry shares with the entry before it. */
    private int pendingBack = 0;

    /** Whether the pending entry is a rest. */
    private boolean pendingRest = false;

    /**
     * A beaming of one voice.
     *
     * @param fx the document
     * @param neverBreak whether grace notes stay beamed where an entry starts a new beam
     * @param secondaryOverRest whether secondary beams go on over a rest inside the beam
     */
    Beaming(Pdk fx, boolean neverBreak, boolean secondaryOverRest) {
        this.neverBreak = neverBreak;
        this.secondaryOverRest = secondaryOverRest;
    }

    /** Sets whether beams are written (the staff shows them). */
    void setShowBeams(boolean showBeams) {
        this.showBeams = showBeams;
    }

    /** Notes that a rest inside the beam followed the pending entry. */
    void setOverRest(boolean overRest) {
        this.overRest = overRest;
    }

    /** The notehead size (percent) of the first note of the beam. */
    short getFirstNotePercent() {
        return firstNotePercent;
    }

    /** Sets the notehead size (percent) of the first note of the beam. */
    void setFirstNotePercent(short firstNotePercent) {
        this.firstNotePercent = firstNotePercent;
    }

    /** The beams an entry can share with the pending entry: 0 after a rest or with none pending. */
    int getPossible() {
        return pendingRest ? 0 : pendingBeams;
    }

    /** Starts a new layer: nothing pending. */
    void reset() {
        pendingBeams = 0;
        pendingBack = 0;
        pendingRest = false;
        overRest = false;
        firstNotePercent = 100;
    }

    /**
     * Adds an entry: writes the beams of the pending entry's note, now that the entry after it is
     * known, and makes the entry the pending one.
     *
     * @param lastXml the note element of the pending entry, or null
     * @param lastEntryNum the entry number of the pending entry, 0 for none
     * @param actual the beams the entry shares with the pending entry
     * @param beams the beams of the entry's note value
     * @param rest whether the entry is a rest
     */
    void add(Element lastXml, int lastEntryNum, int actual, int beams, boolean rest) {
        int shared = actual;
        if (neverBreak && shared == 0 && !rest) {
            shared = beams;
        }
        shared = Math.min(Math.min(shared, beams), getPossible());
        if (overRest && !secondaryOverRest) {
            shared = Math.min(shared, 1);
        }
        write(lastXml, shared);
        pendingBeams = beams;
        pendingBack = shared;
        pendingRest = rest;
        overRest = false;
    }

    /**
     * Flushes the voice: writes the beams of the pending entry's note, which nothing follows.
     *
     * @param lastXml the note element of the pending entry, or null
     * @param lastEntryNum the entry number of the pending entry, 0 for none
     */
    void add(Element lastXml, int lastEntryNum) {
        write(lastXml, 0);
        pendingBeams = 0;
        pendingBack = 0;
        pendingRest = false;
        overRest = false;
    }

    /** Writes the beam elements of the pending entry's note, given the beams it shares forward. */
    private void write(Element note, int forward) {
        if (!showBeams || note == null || pendingRest || (pendingBack == 0 && forward == 0)) {
            return;
        }
        for (int level = 1; level <= pendingBeams; level++) {
            boolean back = level <= pendingBack;
            boolean ahead = level <= forward;
            String value;
            if (back && ahead) {
                value = "continue";
            } else if (back) {
                value = "end";
            } else if (ahead) {
                value = "begin";
            } else {
                value = pendingBack == 0 ? "forward hook" : "backward hook";
            }
            Element beam = DomTools.createTextElement(note.getOwnerDocument(), "beam", value);
            beam.setAttribute("number", Integer.toString(level));
            note.insertBefore(beam, insertPoint(note));
        }
    }

    /** The first child of the note that comes after its beams, or null. */
    private static Node insertPoint(Element note) {
        for (Node child = note.getFirstChild(); child != null; child = child.getNextSibling()) {
            for (String name : AFTER_BEAMS) {
                if (name.equals(child.getNodeName())) {
                    return child;
                }
            }
        }
        return null;
    }
}
