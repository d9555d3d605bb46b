package com.talvovia.finaletools;

/**
 * One entry of a frame: a note, chord or rest. The host gives every entry a unique number and
 * computes its elapsed and actual durations. The entry's flags are kept packed, as the host keeps
 * them: its own flags in ef, the flags telling which details it carries in xef.
 */
final class Entry {

    /** The most notes one entry holds. */
    static final int MAX_NOTES = 12;

    /* The flags of ef. */
    private static final int NOTE = 1;
    private static final int SET_BIT = 1 << 1;
    private static final int ENTRY_SORTED = 1 << 2;
    private static final int V2 = 1 << 3;
    private static final int V1_CONTROLLER = 1 << 4;
    private static final int GRACE_NOTE = 1 << 5;
    private static final int SLASH_GRACE = 1 << 6;
    private static final int FLOAT_REST = 1 << 7;
    private static final int IGNORED = 1 << 8;
    private static final int NO_PLAYBACK = 1 << 9;
    private static final int NO_SPACING = 1 << 10;
    private static final int BEAM_BIT = 1 << 11;
    private static final int UPSTEM_BIT = 1 << 12;
    private static final int FREEZE_STEM = 1 << 13;
    private static final int SPLIT_STEM = 1 << 14;
    private static final int DOUBLE_STEM = 1 << 15;
    private static final int REVERSE_UPSTEM = 1 << 16;
    private static final int REVERSE_DOWNSTEM = 1 << 17;
    private static final int IN_TUPLET = 1 << 18;

    /* The flags of xef: the details the entry carries. */
    private static final int TUPLET_START = 1;
    private static final int ARTICULATION = 1 << 1;
    private static final int CHORD = 1 << 2;
    private static final int LYRIC_DETAIL = 1 << 3;
    private static final int NOTE_DETAIL = 1 << 4;
    private static final int PERFORMANCE_DATA = 1 << 5;
    private static final int SMART_SHAPE_DETAIL = 1 << 6;
    private static final int STAFF_EXPR_DETAIL = 1 << 7;
    private static final int STEM_DETAIL = 1 << 8;
    private static final int SECONDARY_BEAM = 1 << 9;
    private static final int CROSS_STAFF = 1 << 10;
    private static final int SPECIAL_ALTS = 1 << 11;

    private int entnum = 0;

    private short dura = 0;

    private int elldur = 0;

    private int actdur = 0;

    private int ef = 0;

    private short xef = 0;

    private short orgposi = 0;

    private short numNotes = 0;

    private Note[] notes = new Note[MAX_NOTES];

    /** A new entry, without notes, that the host numbers when its frame is saved. */
    Entry() {
        for (int i = 0; i < MAX_NOTES; i++) {
            notes[i] = new Note();
        }
    }

    /** The entry's unique number, which keys its entry details. */
    int getEntnum() {
        return entnum;
    }

    /** Sets the entry's number: the host numbers a new entry when its frame is saved. */
    void setEntnum(int entnum) {
        this.entnum = entnum;
    }

    /** The entry's duration in EDUs, as notated (tuplets aside). */
    short getDura() {
        return dura;
    }

    /** Sets the entry's notated duration in EDUs. */
    void setDura(short dura) {
        this.dura = dura;
    }

    /** The entry's elapsed duration in EDUs: where it starts in its measure, which the host computes. */
    int getElldur() {
        return elldur;
    }

    /** The entry's actual duration in EDUs, tuplets applied, which the host computes. */
    int getActdur() {
        return actdur;
    }

    /** Sets the elapsed and actual durations: the host's own work when it loads a frame. */
    void setDurations(int elldur, int actdur) {
        this.elldur = elldur;
        this.actdur = actdur;
    }

    /** The entry's flags as one word. */
    int getEf() {
        return ef;
    }

    /** Sets all the entry's flags from one word. */
    void setEf(int ef) {
        this.ef = ef;
    }

    /** The flags telling which details the entry carries, as one word. */
    short getXef() {
        return xef;
    }

    /** Sets all the detail flags from one word. */
    void setXef(short xef) {
        this.xef = xef;
    }

    /** The entry's horizontal offset from its place, in EVPUs. */
    short getOrgposi() {
        return orgposi;
    }

    /** Sets the entry's horizontal offset in EVPUs. */
    void setOrgposi(short orgposi) {
        this.orgposi = orgposi;
    }

    /** The number of notes the entry holds: 0 for a rest, unless the rest is positioned. */
    short getNumNotes() {
        return numNotes;
    }

    /** Sets the number of notes; the first that many of its notes are kept when saved. */
    void setNumNotes(short numNotes) {
        this.numNotes = numNotes;
    }

    /** The note at an index of the entry, also beyond its number of notes; null past MAX_NOTES. */
    Note getNote(int index) {
        return index >= 0 && index < MAX_NOTES ? notes[index] : null;
    }

    /** The note with an ID among the entry's notes, or null. */
    Note getNoteWithID(short id) {
        for (int i = 0; i < numNotes; i++) {
            if (notes[i].getNoteID() == id) {
                return notes[i];
            }
        }
        return null;
    }

    /**
     * The host's work on a saved entry: the notes beyond its number of notes are dropped, and each
     * new note gets the next ID free in the entry.
     */
    void saveNotes() {
        short last = 0;
        for (int i = 0; i < numNotes; i++) {
            last = (short) Math.max(last, notes[i].getNoteID());
        }
        for (int i = 0; i < MAX_NOTES; i++) {
            if (i >= numNotes) {
                notes[i] = new Note();
            } else if (notes[i].getNoteID() == 0) {
                notes[i].setNoteID(++last);
            }
        }
    }

    private boolean flag(int mask) {
        return (ef & mask) != 0;
    }

    private void flag(int mask, boolean on) {
        ef = on ? ef | mask : ef & ~mask;
    }

    private boolean detail(int mask) {
        return (xef & mask) != 0;
    }

    private void detail(int mask, boolean on) {
        xef = (short) (on ? xef | mask : xef & ~mask);
    }

    /** Whether the entry is a note or chord, not a rest. */
    boolean isNote() {
        return flag(NOTE);
    }

    /** Sets whether the entry is a note or chord. */
    void setNote(boolean note) {
        flag(NOTE, note);
    }

    /** Sets the bit every valid entry has. */
    void setSetBit(boolean setBit) {
        flag(SET_BIT, setBit);
    }

    /** Sets whether the entry's notes are sorted. */
    void setEntrySorted(boolean entrySorted) {
        flag(ENTRY_SORTED, entrySorted);
    }

    /** Whether the entry belongs to the layer's second voice. */
    boolean isV2() {
        return flag(V2);
    }

    /** Sets whether the entry belongs to the second voice. */
    void setV2(boolean v2) {
        flag(V2, v2);
    }

    /** Whether the entry is a first-voice entry that second-voice entries follow. */
    boolean isV1Controller() {
        return flag(V1_CONTROLLER);
    }

    /** Sets whether second-voice entries follow the entry. */
    void setV1Controller(boolean v1Controller) {
        flag(V1_CONTROLLER, v1Controller);
    }

    /** Whether the entry is a grace note, which takes no time. */
    boolean isGraceNote() {
        return flag(GRACE_NOTE);
    }

    /** Sets whether the entry is a grace note. */
    void setGraceNote(boolean graceNote) {
        flag(GRACE_NOTE, graceNote);
    }

    /** Whether the grace note has a slash. */
    boolean isSlashGrace() {
        return flag(SLASH_GRACE);
    }

    /** Sets whether the grace note has a slash. */
    void setSlashGrace(boolean slashGrace) {
        flag(SLASH_GRACE, slashGrace);
    }

    /** Whether the rest floats at the staff's default rest position. */
    boolean isFloatRest() {
        return flag(FLOAT_REST);
    }

    /** Sets whether the rest floats. */
    void setFloatRest(boolean floatRest) {
        flag(FLOAT_REST, floatRest);
    }

    /** Whether the entry is hidden. */
    boolean isIgnored() {
        return flag(IGNORED);
    }

    /** Sets whether the entry is hidden. */
    void setIgnored(boolean ignored) {
        flag(IGNORED, ignored);
    }

    /** Whether the entry is a hidden rest, which holds time only: a forward. */
    boolean isForward() {
        return !isNote() && isIgnored();
    }

    /** Whether the entry is not played back. */
    boolean isNoPlayback() {
        return flag(NO_PLAYBACK);
    }

    /** Sets whether the entry is not played back. */
    void setNoPlayback(boolean noPlayback) {
        flag(NO_PLAYBACK, noPlayback);
    }

    /** Whether the entry takes no horizontal space. */
    boolean isNoSpacing() {
        return flag(NO_SPACING);
    }

    /** Sets whether the entry takes no horizontal space. */
    void setNoSpacing(boolean noSpacing) {
        flag(NO_SPACING, noSpacing);
    }

    /** Whether a new beam starts at the entry. */
    boolean isBeamBit() {
        return flag(BEAM_BIT);
    }

    /** Sets whether a new beam starts at the entry. */
    void setBeamBit(boolean beamBit) {
        flag(BEAM_BIT, beamBit);
    }

    /** Whether a frozen stem goes up. */
    boolean isUpstemBit() {
        return flag(UPSTEM_BIT);
    }

    /** Sets whether a frozen stem goes up. */
    void setUpstemBit(boolean upstemBit) {
        flag(UPSTEM_BIT, upstemBit);
    }

    /** Whether the stem direction is frozen. */
    boolean isFreezeStem() {
        return flag(FREEZE_STEM);
    }

    /** Sets whether the stem direction is frozen. */
    void setFreezeStem(boolean freezeStem) {
        flag(FREEZE_STEM, freezeStem);
    }

    /** Whether the entry's stem is split. */
    boolean isSplitStem() {
        return flag(SPLIT_STEM);
    }

    /** Sets whether the entry's stem is split. */
    void setSplitStem(boolean splitStem) {
        flag(SPLIT_STEM, splitStem);
    }

    /** Sets whether the entry has stems both ways. */
    void setDoubleStem(boolean doubleStem) {
        flag(DOUBLE_STEM, doubleStem);
    }

    /** Sets whether an up stem is reversed. */
    void setReverseUpstem(boolean reverseUpstem) {
        flag(REVERSE_UPSTEM, reverseUpstem);
    }

    /** Sets whether a down stem is reversed. */
    void setReverseDownstem(boolean reverseDownstem) {
        flag(REVERSE_DOWNSTEM, reverseDownstem);
    }

    /** Sets whether the entry is inside a tuplet. */
    void setInTuplet(boolean inTuplet) {
        flag(IN_TUPLET, inTuplet);
    }

    /** Whether a tuplet starts at the entry (it carries tuplet details). */
    boolean isTupletStart() {
        return detail(TUPLET_START);
    }

    /** Sets whether a tuplet starts at the entry. */
    void setTupletStart(boolean tupletStart) {
        detail(TUPLET_START, tupletStart);
    }

    /** Whether the entry carries articulations. */
    boolean isArticulation() {
        return detail(ARTICULATION);
    }

    /** Sets whether the entry carries articulations. */
    void setArticulation(boolean articulation) {
        detail(ARTICULATION, articulation);
    }

    /** Whether the entry carries chord symbols. */
    boolean isChord() {
        return detail(CHORD);
    }

    /** Sets whether the entry carries chord symbols. */
    void setChord(boolean chord) {
        detail(CHORD, chord);
    }

    /** Whether the entry carries lyrics. */
    boolean isLyricDetail() {
        return detail(LYRIC_DETAIL);
    }

    /** Sets whether the entry carries lyrics. */
    void setLyricDetail(boolean lyricDetail) {
        detail(LYRIC_DETAIL, lyricDetail);
    }

    /** Whether the entry carries note details (notehead, accidental, tablature mods). */
    boolean isNoteDetail() {
        return detail(NOTE_DETAIL);
    }

    /** Sets whether the entry carries note details. */
    void setNoteDetail(boolean noteDetail) {
        detail(NOTE_DETAIL, noteDetail);
    }

    /** Whether the entry carries performance data. */
    boolean isPerformanceData() {
        return detail(PERFORMANCE_DATA);
    }

    /** Sets whether the entry carries performance data. */
    void setPerformanceData(boolean performanceData) {
        detail(PERFORMANCE_DATA, performanceData);
    }

    /** Whether smart shapes are attached to the entry. */
    boolean isSmartShapeDetail() {
        return detail(SMART_SHAPE_DETAIL);
    }

    /** Whether the entry carries staff expression details. */
    boolean isStaffExprDetail() {
        return detail(STAFF_EXPR_DETAIL);
    }

    /** Sets whether the entry carries staff expression details. */
    void setStaffExprDetail(boolean staffExprDetail) {
        detail(STAFF_EXPR_DETAIL, staffExprDetail);
    }

    /** Sets whether the entry carries stem details. */
    void setStemDetail(boolean stemDetail) {
        detail(STEM_DETAIL, stemDetail);
    }

    /** Whether the entry has secondary beam details (beam breaks, cross-staff beams). */
    boolean isSecondaryBeam() {
        return detail(SECONDARY_BEAM);
    }

    /** Sets whether the entry has secondary beam details (beam breaks, cross-staff beams). */
    void setSecondaryBeam(boolean secondaryBeam) {
        detail(SECONDARY_BEAM, secondaryBeam);
    }

    /** Whether some of the entry's notes stand on another staff. */
    boolean isCrossStaff() {
        return detail(CROSS_STAFF);
    }

    /** Sets whether some of the entry's notes stand on another staff. */
    void setCrossStaff(boolean crossStaff) {
        detail(CROSS_STAFF, crossStaff);
    }

    /** Whether the entry carries special alterations (tie, dot and accidental mods). */
    boolean isSpecialAlts() {
        return detail(SPECIAL_ALTS);
    }

    /** Sets whether the entry carries special alterations. */
    void setSpecialAlts(boolean specialAlts) {
        detail(SPECIAL_ALTS, specialAlts);
    }
}
