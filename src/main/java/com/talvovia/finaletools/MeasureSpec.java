package com.talvovia.finaletools;

/**
 * One measure of the document, with its time signature (beats of divbeat EDUs each), its barline
 * and its repeat bits.
 */
final class MeasureSpec extends OtherNoInci {

    /** The barline bits of a normal barline. */
    private static final short NORMAL_BARLINE = 0x10;

    /** The repeat bit of a forward repeat barline at the start of the measure. */
    private static final short FOR_REP_BAR = 0x01;

    /** The repeat bit of a backward repeat barline at the end of the measure. */
    private static final short BACK_REP_BAR = 0x02;

    /** The repeat bit of an ending (or a back repeat closing one) in the measure. */
    private static final short BAR_ENDING = 0x04;

    /** The barline bits that have a MusicXML bar-style of their own (a normal barline has none). */
    private static final short[] XML_BARLINE_BITS = {0x00, 0x20, 0x40, 0x50};

    /** The MusicXML bar-styles of those barline bits: none, double, heavy, final. */
    private static final String[] XML_BARLINE_STYLES = {"none", "light-light", "heavy", "light-heavy"};

    private short beats = 4;

    private short divbeat = 1024;

    private final Pdk fx;

    MeasureSpec(Pdk fx, Version version) {
        super(fx, Extag.OT_MEASURE_SPEC, version);
        this.fx = fx;
    }

    /** The number of beats. */
    short getBeats() {
        return beats;
    }

    /** Sets the number of beats. */
    void setBeats(short beats) {
        this.beats = beats;
    }

    /** The length of a beat in EDUs. */
    short getDivbeat() {
        return divbeat;
    }

    /** Sets the length of a beat in EDUs. */
    void setDivbeat(short divbeat) {
        this.divbeat = divbeat;
    }

    private boolean dynam = false;

    /** Sets whether the measure holds expressions (score expressions point at it). */
    void setDynam(boolean dynam) {
        this.dynam = dynam;
    }

    /** The barline at the end: 0 none, 0x10 normal, 0x20 double, 0x40 heavy, 0x50 final. */
    private short barlineBits = NORMAL_BARLINE;

    /** The repeat bits: forward and backward repeat barlines, ending. */
    private short reptBits = 0;

    /** Whether a multimeasure rest breaks at the measure. */
    private boolean breakRest = false;

    /** The barline bits. */
    short getBarlineBits() {
        return barlineBits;
    }

    /** Sets the barline bits. */
    void setBarlineBits(short barlineBits) {
        this.barlineBits = barlineBits;
    }

    /** The repeat bits. */
    short getReptBits() {
        return reptBits;
    }

    /** Sets the repeat bits. */
    void setReptBits(short reptBits) {
        this.reptBits = reptBits;
    }

    /** Sets or clears one repeat bit. */
    private void setReptBit(short bit, boolean on) {
        reptBits = (short) (on ? reptBits | bit : reptBits & ~bit);
    }

    /** Whether a forward repeat barline starts the measure. */
    boolean isForRepBar() {
        return (reptBits & FOR_REP_BAR) != 0;
    }

    /** Sets whether a forward repeat barline starts the measure. */
    void setForRepBar(boolean on) {
        setReptBit(FOR_REP_BAR, on);
    }

    /** Whether a backward repeat barline ends the measure. */
    boolean isBackRepBar() {
        return (reptBits & BACK_REP_BAR) != 0;
    }

    /** Sets whether a backward repeat barline ends the measure. */
    void setBackRepBar(boolean on) {
        setReptBit(BACK_REP_BAR, on);
    }

    /** Whether the measure holds an ending, or a back repeat closing one. */
    boolean isBarEnding() {
        return (reptBits & BAR_ENDING) != 0;
    }

    /** Sets whether the measure holds an ending, or a back repeat closing one. */
    void setBarEnding(boolean on) {
        setReptBit(BAR_ENDING, on);
    }

    /** Whether text repeats are placed in the measure. */
    boolean isRepeats() {
        return new TextRepeat(fx, getVersion()).load(getCmper(), (short) 0);
    }

    /** The MusicXML bar-style of the barline at the end, "" for a normal or unnamed one. */
    String getXmlBarline() {
        for (int i = 0; i < XML_BARLINE_BITS.length; i++) {
            if (XML_BARLINE_BITS[i] == barlineBits) {
                return XML_BARLINE_STYLES[i];
            }
        }
        return "";
    }

    /** Sets the barline at the end from a MusicXML bar-style; other styles leave it as it is. */
    void setXmlBarline(String style) {
        for (int i = 0; i < XML_BARLINE_STYLES.length; i++) {
            if (XML_BARLINE_STYLES[i].equals(style)) {
                barlineBits = XML_BARLINE_BITS[i];
            }
        }
    }

    /** Sets whether a multimeasure rest breaks at the measure. */
    void setBreakRest(boolean breakRest) {
        this.breakRest = breakRest;
    }

    /** The key: sharps (positive) or flats (negative) in the low byte, 1 in the high byte for minor. */
    private short keySig = 0;

    /** The key: sharps (positive) or flats (negative) in the low byte, 1 in the high byte for minor. */
    short getKeySig() {
        return keySig;
    }

    /** Sets the key: sharps (positive) or flats (negative) in the low byte, 1 in the high byte for minor. */
    void setKeySig(short keySig) {
        this.keySig = keySig;
    }

    /** The fifths of a key moved by semitones (a transposition) to within -5 to 6; unmoved for none. */
    static int moveKey(int fifths, int semitones) {
        if (semitones == 0) {
            return fifths;
        }
        int moved = Math.floorMod(fifths + semitones * 7, 12);
        return moved > 6 ? moved - 12 : moved;
    }
}
