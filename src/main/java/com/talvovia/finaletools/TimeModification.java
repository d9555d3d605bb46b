package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tuplets of a layer as MusicXML's time modification. Export: a tuplet starts at an entry
 * with tuplet details and runs until its entries' note values fill its length (its number of
 * notes times their value), a value inside an inner tuplet counting as the inner tuplet's ratio
 * makes it; the entries inside get the ratio of all the tuplets around them, and
 * the entries where tuplets start and end get tuplet notations. Import: reads one
 * time-modification element.
 */
final class TimeModification {

    private final Pdk fx;

    /** The tuplets running, the outermost first. */
    private final List<Running> running = new ArrayList<>();

    /** The actual notes of the last entry (export) or element (import). */
    private int actualNotes = 0;

    /** The normal notes of the last entry (export) or element (import). */
    private int normalNotes = 0;

    /** The value (EDUs) of one normal note of the element read. */
    private int normalDura = 0;

    /** The element made for the last entry, or null. */
    private Element lastElement = null;

    /** The entry number of the last entry. */
    private int lastEntnum = 0;

    /** One tuplet running through a layer. */
    private static final class Running {

        /** The tuplet's record. */
        private final Tuplet tuplet;

        /** The entry the tuplet starts on. */
        private final int startEntnum;

        /** The tuplet's number of notes. */
        private final int actual;

        /** The same time in notes of the tuplet's value. */
        private final int normal;

        /** The tuplet's length: its number of notes times their value (EDUs). */
        private final int length;

        /** The time filled so far, in the tuplet's own note values (EDUs). */
        private double filled = 0;

        /** Whether the tuplet's start notation was written. */
        private boolean startWritten = false;

        /** Whether the tuplet's stop notation was written. */
        private boolean stopWritten = false;

        /** A tuplet starting on an entry, its ratio reduced to its own note value where it can. */
        private Running(Tuplet tuplet, int startEntnum) {
            this.tuplet = tuplet;
            this.startEntnum = startEntnum;
            int notes = tuplet.getTupNum();
            int value = tuplet.getTupSymDur();
            int refTime = tuplet.getRefNum() * tuplet.getRefDur();
            if (value > 0 && refTime % value == 0) {
                actual = notes;
                normal = refTime / value;
            } else {
                int divisor = gcd(notes * value, refTime);
                actual = divisor == 0 ? 0 : notes * value / divisor;
                normal = divisor == 0 ? 0 : refTime / divisor;
            }
            length = notes * value;
        }

        /** Whether the tuplet's notes filled it. */
        private boolean isFull() {
            return filled >= length - 0.5;
        }
    }

    /**
     * @param fx the document
     */
    TimeModification(Pdk fx) {
        this.fx = fx;
    }

    /** Starts a new layer: no tuplet runs. */
    void reset() {
        running.clear();
        actualNotes = 0;
        normalNotes = 0;
        lastElement = null;
        lastEntnum = 0;
    }

    /** The actual notes of the last entry (export) or element read (import). */
    int getActualNotes() {
        return actualNotes;
    }

    /** The normal notes of the last entry (export) or element read (import). */
    int getNormalNotes() {
        return normalNotes;
    }

    /** The value (EDUs) of one normal note of the element read: its normal-type, else the entry's. */
    int getNormalDura() {
        return normalDura;
    }

    /**
     * The time modification of the next entry of the layer: drops the tuplets the entries before
     * filled, starts the entry's tuplets, and adds the entry's note value to all running ones
     * (scaled by the ratios of the tuplets inside each).
     *
     * @param doc the document written
     * @param tgf the frame of the entry
     * @param entry the entry
     * @param entryIndex the entry's index in the frame
     * @param version the document's version
     * @return a time-modification element, or null for an entry in no tuplet or a grace note
     */
    Element loadFromFinale(Document doc, Tgf tgf, Entry entry, short entryIndex, Version version) {
        running.removeIf(Running::isFull);
        lastEntnum = entry.getEntnum();
        lastElement = null;
        actualNotes = 0;
        normalNotes = 0;
        if (entry.isGraceNote()) {
            return null;
        }
        if (entry.isTupletStart()) {
            List<Running> started = new ArrayList<>();
            for (short inci = 0; ; inci++) {
                Tuplet tuplet = new Tuplet(fx, version);
                if (!tuplet.load(entry.getEntnum(), inci)) {
                    break;
                }
                started.add(new Running(tuplet, entry.getEntnum()));
            }
            started.sort((a, b) -> Integer.compare(b.length, a.length));
            running.addAll(started);
        }
        if (running.isEmpty()) {
            return null;
        }
        actualNotes = 1;
        normalNotes = 1;
        double value = entry.getDura();
        for (int i = running.size() - 1; i >= 0; i--) {
            Running r = running.get(i);
            r.filled += value;
            value = value * r.normal / r.actual;
            actualNotes *= r.actual;
            normalNotes *= r.normal;
        }
        lastElement = doc.createElement("time-modification");
        lastElement.appendChild(DomTools.createTextElement(doc, "actual-notes", actualNotes));
        lastElement.appendChild(DomTools.createTextElement(doc, "normal-notes", normalNotes));
        return lastElement;
    }

    /**
     * A copy of the last entry's time modification, for another note of its chord.
     *
     * @param entry the entry of the note
     * @return the copy, or null when the entry had none
     */
    Element cloneElement(Entry entry) {
        if (lastElement == null || entry.getEntnum() != lastEntnum) {
            return null;
        }
        return (Element) lastElement.cloneNode(true);
    }

    /**
     * Appends the tuplet notations of the last entry: a start for each tuplet that starts on it,
     * a stop for each it fills. The number is the tuplet's nesting level; the bracket, the shown
     * number and the placement come from the tuplet's settings, a placement on the stem or note
     * side from the entry's stem.
     *
     * @param notations the notations element of the entry's note
     * @param tgf the frame of the entry
     * @param entryIndex the entry's index in the frame
     * @param finaleStem the entry's stem direction, "up", "down" or ""
     * @param part the part exported
     * @param staff the staff (0-based) in the part
     */
    void appendXmlTuplets(Element notations, Tgf tgf, short entryIndex, String finaleStem, PartToXml part,
            short staff) {
        int entnum = tgf.getEntry(entryIndex).getEntnum();
        Document doc = notations.getOwnerDocument();
        for (int i = 0; i < running.size(); i++) {
            Running r = running.get(i);
            if (r.startEntnum == entnum && !r.startWritten) {
                r.startWritten = true;
                Element start = tuplet(doc, "start", i + 1);
                Tuplet t = r.tuplet;
                if (!t.isAutoBrack()) {
                    start.setAttribute("bracket", t.getBrackStyle() != 0 ? "yes" : "no");
                }
                if (t.getNumStyle() == 0) {
                    start.setAttribute("show-number", "none");
                } else if (t.getNumStyle() == 2) {
                    start.setAttribute("show-number", "both");
                }
                String placement = placement(t.getPosStyle() >> 4, finaleStem);
                if (!placement.isEmpty()) {
                    start.setAttribute("placement", placement);
                }
                notations.appendChild(start);
            }
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            Running r = running.get(i);
            if (r.isFull() && r.startWritten && !r.stopWritten) {
                r.stopWritten = true;
                notations.appendChild(tuplet(doc, "stop", i + 1));
            }
        }
    }

    /**
     * Reads a time-modification element of an imported note.
     *
     * @param timeModification the element
     * @param dura the note value (EDUs) of the note's entry
     * @return whether the element holds a tuplet: actual and normal notes, differing, and a
     *         normal note value
     */
    boolean loadFromXml(Element timeModification, short dura) {
        actualNotes = DomTools.getIntText(DomTools.getFirstChild(timeModification, "actual-notes"), 0);
        normalNotes = DomTools.getIntText(DomTools.getFirstChild(timeModification, "normal-notes"), 0);
        Element type = DomTools.getFirstChild(timeModification, "normal-type");
        if (type == null) {
            normalDura = dura;
        } else {
            Element[] dots = DomTools.getChildren(timeModification, "normal-dot");
            normalDura = Duration.symbolicEdus(DomTools.getText(type).trim(), dots == null ? 0 : dots.length);
        }
        return actualNotes > 0 && normalNotes > 0 && actualNotes != normalNotes && normalDura > 0;
    }

    /** A tuplet element of the given type and number. */
    private static Element tuplet(Document doc, String type, int number) {
        Element tuplet = doc.createElement("tuplet");
        tuplet.setAttribute("type", type);
        tuplet.setAttribute("number", Integer.toString(number));
        return tuplet;
    }

    /**
     * The placement of a tuplet: 1 on the stem side, 2 on the note side, 3 above, 4 below, else
     * none (nor where the stem is unknown).
     */
    private static String placement(int position, String stem) {
        switch (position) {
            case 1:
                return stem.isEmpty() ? "" : stem.equals("up") ? "above" : "below";
            case 2:
                return stem.isEmpty() ? "" : stem.equals("up") ? "below" : "above";
            case 3:
                return "above";
            case 4:
                return "below";
            default:
                return "";
        }
    }

    /** The greatest common divisor. */
    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
