package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A pitch both ways: MusicXML's step, alter and octave, and the host's numbers for a note. The
 * host holds a note's tcd, its diatonic steps from the tonic of the key in force (the tonic taken
 * in the octave from middle C up), and its alteration, its semitones away from the note the key
 * signature gives that step. A rest's or an unpitched note's place is held the same way. The key
 * is the part's last {@code <key>} (C major while none); transposition is not applied here.
 */
final class Pitch {

    /** The steps in order from C. */
    private static final String STEPS = "CDEFGAB";

    /** The semitones of each step above C. */
    private static final int[] SEMITONES = {0, 2, 4, 5, 7, 9, 11};

    /** The steps a key signature alters, in the order it adds sharps (flats go backwards). */
    private static final int[] SHARP_ORDER = {3, 0, 4, 1, 5, 2, 6};

    /** Middle C as a diatonic number (octave times 7 plus step). */
    private static final int MIDDLE_C = 28;

    /** The step, "" while none was read. */
    private String step = "";

    /** The octave, 4 for middle C's. */
    private int octave = 4;

    /** MusicXML's alter in semitones. */
    private int xmlAlter = 0;

    /** The host's steps from the tonic. */
    private short tcd = 0;

    /** The host's semitones away from the key signature. */
    private short finaleAlteration = 0;

    /** Whether the last element read had a step. */
    private boolean valid = false;

    /** The id of the instrument of the note being read, "" for none. */
    private String instrumentID = "";

    /** A pitch with nothing read yet. */
    Pitch(Pdk fx) {
    }

    /** A pitch of the given step and octave, such as a clef's reference pitch. */
    Pitch(Pdk fx, String step, short octave) {
        this.step = step;
        this.octave = octave;
        this.valid = stepIndex(step) >= 0;
    }

    /** Sets the id of the instrument of the note being read, "" for none. */
    void setInstrumentID(String instrumentID) {
        this.instrumentID = instrumentID;
    }

    /**
     * Reads a pitch, unpitched, rest, root or bass element (its step, alter and octave children,
     * of any prefix) into the host's numbers in the part's key. Without an octave the step is taken
     * from the tonic up, without an alter it is 0; without a step the pitch is not valid and its
     * numbers are 0.
     */
    void createFinalePitch(Element element, PartFromXml part, short staff) {
        int index = stepIndex(childText(element, "step"));
        valid = index >= 0;
        if (!valid) {
            step = "";
            tcd = 0;
            finaleAlteration = 0;
            return;
        }
        step = STEPS.substring(index, index + 1);
        Element key = part.getKey();
        int tonic = MIDDLE_C + tonicStep(key);
        String octaveText = childText(element, "octave");
        int diatonic = octaveText.isEmpty() ? tonic + Math.floorMod(index - tonic, 7)
            : Integer.parseInt(octaveText) * 7 + index;
        octave = Math.floorDiv(diatonic, 7);
        tcd = (short) (diatonic - tonic);
        String alterText = childText(element, "alter");
        xmlAlter = alterText.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(alterText));
        finaleAlteration = (short) (xmlAlter - keyAlter(key, index));
    }

    /** Whether the last element read had a step. */
    boolean isValid() {
        return valid;
    }

    /** The host's steps from the tonic of the key. */
    short getTcd() {
        return tcd;
    }

    /** The host's semitones away from the note the key signature gives the step. */
    short getFinaleAlteration() {
        return finaleAlteration;
    }

    /** MusicXML's alter of the last pitch converted, in semitones. */
    int getXmlAlter() {
        return xmlAlter;
    }

    /** A pitch element for the note in the part's key. */
    Element createXmlPitch(Document doc, Note note, PartToXml part, short staff) {
        setFromFinale(part.getKey(), note);
        Element pitch = doc.createElement("pitch");
        pitch.appendChild(DomTools.createTextElement(doc, "step", step));
        if (xmlAlter != 0) {
            pitch.appendChild(DomTools.createTextElement(doc, "alter", xmlAlter));
        }
        pitch.appendChild(DomTools.createTextElement(doc, "octave", octave));
        return pitch;
    }

    /** An unpitched element showing the note where it stands on the staff. */
    Element createXmlUnpitched(Document doc, Note note, PartToXml part, short staff, short midi) {
        return createXmlDisplay(doc, "unpitched", note, part);
    }

    /** A rest element placed where the rest stands on the staff. */
    Element createXmlRest(Document doc, Note note, PartToXml part, short staff) {
        return createXmlDisplay(doc, "rest", note, part);
    }

    /** An element of the given name with the display step and octave of the note's place. */
    private Element createXmlDisplay(Document doc, String name, Note note, PartToXml part) {
        setFromFinale(part.getKey(), note);
        Element display = doc.createElement(name);
        appendDisplay(doc, display, step, octave);
        return display;
    }

    /** Sets the step, octave and alter from the note's numbers in the key. */
    private void setFromFinale(Element key, Note note) {
        tcd = note.getTcd();
        finaleAlteration = note.getAlteration();
        int diatonic = MIDDLE_C + tonicStep(key) + tcd;
        int index = Math.floorMod(diatonic, 7);
        step = STEPS.substring(index, index + 1);
        octave = Math.floorDiv(diatonic, 7);
        xmlAlter = finaleAlteration + keyAlter(key, index);
        valid = true;
    }

    /**
     * Places a rest the given staff steps away from the clef's reference position, as its display
     * step and octave.
     */
    static void addDefaultRestOffset(Pdk fx, Element rest, Clef clef, short offset) {
        Pitch reference = clef.staffStepReference();
        int diatonic = reference.octave * 7 + stepIndex(reference.step) + offset;
        int index = Math.floorMod(diatonic, 7);
        appendDisplay(rest.getOwnerDocument(), rest, STEPS.substring(index, index + 1),
            Math.floorDiv(diatonic, 7));
    }

    /** The MIDI key of a pitch or unpitched element, -1 for none or one without a step. */
    static short midiNote(Element pitch) {
        int index = pitch == null ? -1 : stepIndex(childText(pitch, "step"));
        if (index < 0) {
            return -1;
        }
        String octaveText = childText(pitch, "octave");
        String alterText = childText(pitch, "alter");
        int octave = octaveText.isEmpty() ? 4 : Integer.parseInt(octaveText);
        int alter = alterText.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(alterText));
        return (short) ((octave + 1) * 12 + SEMITONES[index] + alter);
    }

    /** Appends a display step and octave to the element. */
    private static void appendDisplay(Document doc, Element element, String step, int octave) {
        element.appendChild(DomTools.createTextElement(doc, "display-step", step));
        element.appendChild(DomTools.createTextElement(doc, "display-octave", octave));
    }

    /** The trimmed text of the child named the given part or ending in "-" and it, "" if none. */
    private static String childText(Element element, String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (n.getNodeName().equals(name) || n.getNodeName().endsWith("-" + name))) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    /** The index of a step from C, -1 for anything else. */
    private static int stepIndex(String step) {
        return step.length() == 1 ? STEPS.indexOf(step) : -1;
    }

    /** The step of the key's tonic from C: the major tonic, or the minor one for a minor mode. */
    private static int tonicStep(Element key) {
        int major = Math.floorMod(4 * fifths(key), 7);
        return key != null && childText(key, "mode").equals("minor") ? (major + 5) % 7 : major;
    }

    /** The semitones the key signature alters the step by. */
    private static int keyAlter(Element key, int index) {
        int fifths = fifths(key);
        for (int i = 0; i < Math.min(Math.abs(fifths), 7); i++) {
            if (fifths > 0 && SHARP_ORDER[i] == index) {
                return 1;
            }
            if (fifths < 0 && SHARP_ORDER[6 - i] == index) {
                return -1;
            }
        }
        return 0;
    }

    /** The key's fifths, 0 for no key. */
    private static int fifths(Element key) {
        String fifths = key == null ? "" : childText(key, "fifths");
        return fifths.isEmpty() ? 0 : Integer.parseInt(fifths);
    }
}
