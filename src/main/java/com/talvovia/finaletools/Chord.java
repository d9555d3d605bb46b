package com.talvovia.finaletools;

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
}
