package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A chord symbol attached to an entry: its suffix (a ChordSuffix cmper), root and alternate bass
 * as scale degree and alteration, what is shown and played, and the positions of the symbol and
 * of its fretboard.
 */
final class Chord extends EntryDetail {

    private short suffix = 0;

    private short rootScaleNum = 0;

    private short rootAlter = 0;

    private short altBassScaleNum = 0;

    private short altBassAlter = 0;

    private boolean showRoot = false;

    private boolean showSuffix = false;

    private boolean showAltBass = false;

    private boolean showFretboard = false;

    private boolean playChord = false;

    private boolean playRoot = false;

    private boolean playAltBass = false;

    private short posadd = 0;

    private short lineadd = 0;

    private short fbPosadd = 0;

    private short fbLineadd = 0;

    Chord(Pdk fx, Version version) {
        super(fx, Extag.ED_CHORD, version);
    }

    /** Sets the suffix: the ChordSuffix cmper. */
    void setSuffix(short suffix) {
        this.suffix = suffix;
    }

    /** Sets the root's scale degree. */
    void setRootScaleNum(short rootScaleNum) {
        this.rootScaleNum = rootScaleNum;
    }

    /** Sets the root's alteration. */
    void setRootAlter(short rootAlter) {
        this.rootAlter = rootAlter;
    }

    /** Sets the alternate bass's scale degree. */
    void setAltBassScaleNum(short altBassScaleNum) {
        this.altBassScaleNum = altBassScaleNum;
    }

    /** Sets the alternate bass's alteration. */
    void setAltBassAlter(short altBassAlter) {
        this.altBassAlter = altBassAlter;
    }

    /** Sets whether the root is shown. */
    void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    /** Sets whether the suffix is shown. */
    void setShowSuffix(boolean showSuffix) {
        this.showSuffix = showSuffix;
    }

    /** Sets whether the alternate bass is shown. */
    void setShowAltBass(boolean showAltBass) {
        this.showAltBass = showAltBass;
    }

    /** Sets whether the fretboard is shown. */
    void setShowFretboard(boolean showFretboard) {
        this.showFretboard = showFretboard;
    }

    /** Sets whether the chord is played. */
    void setPlayChord(boolean playChord) {
        this.playChord = playChord;
    }

    /** Sets whether the root is played. */
    void setPlayRoot(boolean playRoot) {
        this.playRoot = playRoot;
    }

    /** Sets whether the alternate bass is played. */
    void setPlayAltBass(boolean playAltBass) {
        this.playAltBass = playAltBass;
    }

    /** Sets the symbol's horizontal offset from the entry, in EVPUs. */
    void setPosadd(short posadd) {
        this.posadd = posadd;
    }

    /** Sets the symbol's vertical offset from the chord baseline, in EVPUs. */
    void setLineadd(short lineadd) {
        this.lineadd = lineadd;
    }

    /** Sets the fretboard's horizontal offset from the entry, in EVPUs. */
    void setFbPosadd(short fbPosadd) {
        this.fbPosadd = fbPosadd;
    }

    /** Sets the fretboard's vertical offset from the fretboard baseline, in EVPUs. */
    void setFbLineadd(short fbLineadd) {
        this.fbLineadd = fbLineadd;
    }

    /**
     * The harmony element of the chord symbol in the part's key: its root and alternate bass (steps
     * from the key's tonic and alterations, spelled as Pitch spells a note's), its kind from the
     * suffix (Harmony) and its staff; print-object "no" where nothing of it is shown.
     */
    Element createXml(Document doc, PartToXml part, short inst, int displayStaff, MeasureMetrics metrics) {
        Pdk fx = part.getParent().getPdk();
        Element harmony = doc.createElement("harmony");
        if (!showRoot && !showSuffix && !showAltBass) {
            harmony.setAttribute("print-object", "no");
        }
        harmony.appendChild(degree(doc, part, "root", rootScaleNum, rootAlter));
        Harmony kind = new Harmony(fx);
        kind.loadFromFinale(suffix, false);
        kind.loadXml(harmony);
        if (showAltBass) {
            harmony.appendChild(degree(doc, part, "bass", altBassScaleNum, altBassAlter));
        }
        DomTools.appendStaff(harmony, displayStaff);
        return harmony;
    }

    /** A root or bass element: its step and alter, as Pitch spells a note of those numbers. */
    private static Element degree(Document doc, PartToXml part, String name, short scaleNum, short alter) {
        Note note = new Note();
        note.setTcd(scaleNum);
        note.setAlteration(alter);
        Pitch pitch = new Pitch(part.getParent().getPdk());
        Element spelled = pitch.createXmlPitch(doc, note, part, (short) 0);
        Element degree = doc.createElement(name);
        degree.appendChild(doc.createElement(name + "-step"))
            .setTextContent(spelled.getElementsByTagName("step").item(0).getTextContent());
        if (pitch.getXmlAlter() != 0) {
            degree.appendChild(doc.createElement(name + "-alter")).setTextContent(Integer.toString(pitch.getXmlAlter()));
        }
        return degree;
    }
}
