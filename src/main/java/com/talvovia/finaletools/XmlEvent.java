package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * One event of a measure being imported: an element of the measure (or none, for a filler that
 * closes a gap in a layer), where it starts in the measure, and the staff and layer it goes to.
 */
final class XmlEvent {

    private final Element element;

    private final int start;

    private final short finaleDuration;

    private final short staff;

    private final short displayStaff;

    private final short layer;

    private final short slot;

    private final boolean newEntry;

    private final boolean newNote;

    private final boolean noOutput;

    /**
     * An event.
     *
     * @param element the element, null for a filler
     * @param start the start in EDUs from the measure's start
     * @param finaleDuration the entry's notated duration in EDUs
     * @param staff the staff (0-based, of the part) of the event's layer
     * @param displayStaff the staff the element is shown on
     * @param layer the layer (0-based), the number of layers for an event of no layer
     * @param slot the host slot of the staff
     * @param newEntry whether the event starts an entry
     * @param newNote whether the event adds a note to the entry before it
     * @param noOutput whether the event makes nothing
     */
    XmlEvent(Element element, int start, short finaleDuration, short staff, short displayStaff,
            short layer, short slot, boolean newEntry, boolean newNote, boolean noOutput) {
        this.element = element;
        this.start = start;
        this.finaleDuration = finaleDuration;
        this.staff = staff;
        this.displayStaff = displayStaff;
        this.layer = layer;
        this.slot = slot;
        this.newEntry = newEntry;
        this.newNote = newNote;
        this.noOutput = noOutput;
    }

    /** The element, null for a filler. */
    Element getElement() {
        return element;
    }

    /** The start in EDUs from the measure's start. */
    int getStart() {
        return start;
    }

    /** The notated duration in EDUs of the entry the event starts. */
    short getFinaleDuration() {
        return finaleDuration;
    }

    /** The staff (0-based, of the part) of the event's layer. */
    short getStaff() {
        return staff;
    }

    /** The staff (0-based, of the part) the element is shown on. */
    short getDisplayStaff() {
        return displayStaff;
    }

    /** The layer (0-based); the number of layers for an event that belongs to no layer. */
    short getLayer() {
        return layer;
    }

    /** The host slot of the event's staff. */
    short getSlot() {
        return slot;
    }

    /** Whether the event starts an entry. */
    boolean isNewEntry() {
        return newEntry;
    }

    /** Whether the event adds a note to the entry before it (a chord note). */
    boolean isNewNote() {
        return newNote;
    }

    /** Whether the event makes nothing. */
    boolean isNoOutput() {
        return noOutput;
    }
}
