package com.talvovia.finaletools;

/**
 * One staff of the document (its cmper): how its stems are drawn and its alternate notation.
 */
final class StaffSpec extends OtherNoInci {

    private boolean showStems = true;

    private boolean stemDirAlwaysUp = false;

    private boolean stemDirAlwaysDown = false;

    private short altNotation = 0;

    private boolean rhythmicUpstem = false;

    StaffSpec(Pdk fx, Version version) {
        super(fx, Extag.OT_STAFF_SPEC, version);
    }

    /** Whether the staff shows stems. */
    boolean isShowStems() {
        return showStems;
    }

    /** Whether the staff's stems always point up. */
    boolean isStemDirAlwaysUp() {
        return stemDirAlwaysUp;
    }

    /** Whether the staff's stems always point down. */
    boolean isStemDirAlwaysDown() {
        return stemDirAlwaysDown;
    }

    /** The staff's alternate notation: 0 none, 2 rhythmic notation. */
    short getAltNotation() {
        return altNotation;
    }

    /** Whether the stems of rhythmic notation point up. */
    boolean isRhythmicUpstem() {
        return rhythmicUpstem;
    }

    /** The staff's full and abbreviated names: text blocks (OT_TEXT_BLOCK cmpers), 0 for none. */
    private short fullName = 0;

    private short abbrvName = 0;

    /** The staff's instrument (its UUID's bytes). */
    private byte[] instUuid = new byte[InstUUID.INST_UUID_SIZE];

    private boolean showRests = true;

    private boolean showTies = true;

    private boolean showDots = true;

    private boolean showBeams = true;

    /** The layer (0-based) the alternate notation applies to. */
    private short altLayer = 0;

    /** The staff's transposition: the staff shows its notes these steps and semitones higher. */
    private short transposeDiatonic = 0;

    private short transposeChromatic = 0;

    /** Whether the transposition keeps the key signature (a chromatic transposition). */
    private boolean chromaticTransposition = false;

    /** The staff's fretted instrument (an XOT_FRET_INSTRUMENT cmper), 0 for none. */
    private short fretInstrument = 0;

    /** The staff's full name: a text block, 0 for none. */
    short getFullName() {
        return fullName;
    }

    /** Sets the staff's full name: a text block, 0 for none. */
    void setFullName(short fullName) {
        this.fullName = fullName;
    }

    /** The staff's abbreviated name: a text block, 0 for none. */
    short getAbbrvName() {
        return abbrvName;
    }

    /** Sets the staff's abbreviated name: a text block, 0 for none. */
    void setAbbrvName(short abbrvName) {
        this.abbrvName = abbrvName;
    }

    /** The bytes of the staff's instrument UUID. */
    byte[] getInstUuid() {
        return instUuid;
    }

    /** Whether the staff shows rests. */
    boolean isShowRests() {
        return showRests;
    }

    /** Whether the staff shows ties. */
    boolean isShowTies() {
        return showTies;
    }

    /** Whether the staff shows augmentation dots. */
    boolean isShowDots() {
        return showDots;
    }

    /** Whether the staff shows beams. */
    boolean isShowBeams() {
        return showBeams;
    }

    /** The layer (0-based) the alternate notation applies to. */
    short getAltLayer() {
        return altLayer;
    }

    /** The diatonic steps the staff shows its notes higher than they sound. */
    short getTransposeDiatonic() {
        return transposeDiatonic;
    }

    /** Sets the diatonic steps the staff shows its notes higher than they sound. */
    void setTransposeDiatonic(short transposeDiatonic) {
        this.transposeDiatonic = transposeDiatonic;
    }

    /** The semitones the staff shows its notes higher than they sound. */
    short getTransposeChromatic() {
        return transposeChromatic;
    }

    /** Sets the semitones the staff shows its notes higher than they sound. */
    void setTransposeChromatic(short transposeChromatic) {
        this.transposeChromatic = transposeChromatic;
    }

    /** Whether the transposition keeps the key signature (a chromatic transposition). */
    boolean isChromaticTransposition() {
        return chromaticTransposition;
    }

    /** The staff's fretted instrument, 0 for none. */
    short getFretInstrument() {
        return fretInstrument;
    }
}
