package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tablature of documents before 2003, which keep one staff per string: the elements the measure
 * got for each string are gathered with their places in time, then rebuilt as one staff whose
 * notes at the same time are one chord.
 */
final class OldTabAnalysis {

    /** The elements the measure holds before its entries. */
    private final List<Element> head = new ArrayList<>();

    /** The elements placed in time, in the order added. */
    private final List<Item> items = new ArrayList<>();

    /** One element placed in time. */
    private static final class Item {

        private final Element element;

        /** The place in time (EDUs from the measure's start). */
        private final int edu;

        /** Whether the element is a note or rest. */
        private final boolean note;

        /** An element at a place in time, a note or rest or not. */
        private Item(Element element, int edu, boolean note) {
            this.element = element;
            this.edu = edu;
            this.note = note;
        }
    }

    /**
     * @param fx the document
     */
    OldTabAnalysis(Pdk fx) {
    }

    /** Adds the elements the measure holds before its entries. */
    void add(Element measure) {
        for (Node child = measure.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                head.add((Element) child);
            }
        }
    }

    /** Adds an element (direction, attributes, harmony, sound) placed at a time of the measure. */
    void add(Element element, int edu) {
        items.add(new Item(element, edu, false));
    }

    /**
     * Adds a note or rest of a string's entry.
     *
     * @param note the note element
     * @param edu the entry's place in time (EDUs from the measure's start)
     * @param entryIndex the entry's index in its frame
     * @param noteIndex the note's index in its entry
     */
    void add(Element note, int edu, short entryIndex, short noteIndex) {
        items.add(new Item(note, edu, true));
    }

    /**
     * Rebuilds the measure as one staff: its first elements, then, in time order, the elements at
     * each time before its notes; the notes at one time make a chord (grace notes first, rests
     * only where no note sounds), in voice 1 and on no numbered staff; forward and backup keep the
     * times; the elements placed after the end come last.
     *
     * @param measure the measure element
     * @param measureDuration the measure's duration (EDUs)
     * @param part the part exported
     * @return the new measure element, which replaces the old one
     */
    Element analyze(Element measure, int measureDuration, PartToXml part) {
        Element result = (Element) measure.cloneNode(false);
        for (Element e : head) {
            result.appendChild(e);
        }
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingInt((Item i) -> i.edu));
        int time = 0;
        int i = 0;
        while (i < sorted.size() && sorted.get(i).edu <= measureDuration) {
            int edu = sorted.get(i).edu;
            List<Element> notes = new ArrayList<>();
            for (; i < sorted.size() && sorted.get(i).edu == edu; i++) {
                if (sorted.get(i).note) {
                    notes.add(sorted.get(i).element);
                } else {
                    time = moveTo(result, time, edu);
                    result.appendChild(sorted.get(i).element);
                }
            }
            notes.sort(Comparator.comparingInt((Element n) -> hasChild(n, "grace") ? 0 : 1));
            if (notes.stream().anyMatch(n -> !hasChild(n, "rest"))) {
                notes.removeIf(n -> hasChild(n, "rest"));
            }
            Element first = null;
            for (Element n : notes) {
                time = moveTo(result, time, edu);
                boolean grace = hasChild(n, "grace");
                setChord(n, !grace && first != null);
                setVoiceOne(n);
                result.appendChild(n);
                if (!grace && first == null) {
                    first = n;
                }
            }
            time += DomTools.getDuration(first);
        }
        time = moveTo(result, time, measureDuration);
        for (; i < sorted.size(); i++) {
            result.appendChild(sorted.get(i).element);
        }
        return result;
    }

    /** Moves the time to a place with a forward or backup; returns the place. */
    private static int moveTo(Element measure, int time, int edu) {
        if (edu > time) {
            DomTools.appendForward(measure, edu - time);
        } else if (edu < time) {
            DomTools.appendBackup(measure, time - edu);
        }
        return edu;
    }

    /** Whether the element has a child of the name. */
    private static boolean hasChild(Element element, String name) {
        return DomTools.getFirstChild(element, name) != null;
    }

    /** Makes the note a chord note (a chord element after its grace element) or not. */
    private static void setChord(Element note, boolean chord) {
        Element existing = DomTools.getFirstChild(note, "chord");
        if (existing != null && !chord) {
            note.removeChild(existing);
        } else if (existing == null && chord) {
            Element grace = DomTools.getFirstChild(note, "grace");
            Node before = grace == null ? note.getFirstChild() : grace.getNextSibling();
            note.insertBefore(note.getOwnerDocument().createElement("chord"), before);
        }
    }

    /** Puts the note in voice 1 on the one staff: its voice becomes 1, its staff goes. */
    private static void setVoiceOne(Element note) {
        Element voice = DomTools.getFirstChild(note, "voice");
        if (voice != null) {
            DomTools.replaceText(voice, 1);
        }
        Element staff = DomTools.getFirstChild(note, "staff");
        if (staff != null) {
            note.removeChild(staff);
        }
    }
}
