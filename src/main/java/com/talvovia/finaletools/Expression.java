package com.talvovia.finaletools;

/**
 * An expression definition of the document, one for each cmper, with the fields that text and
 * shape expressions share.
 */
abstract class Expression extends OtherNoInci {

    private short flag = 0;

    Expression(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** The expression's flag bits. */
    short getFlag() {
        return flag;
    }

    /** Sets the expression's flag bits. */
    void setFlag(short flag) {
        this.flag = flag;
    }

    private short value = 0;

    private short auxdata1 = 0;

    private boolean useAuxData = false;

    private short dyTypeBits = 0;

    private boolean valueIsExec = false;

    private short measXAdjust = 0;

    private short yAdjustEntry = 0;

    /** The playback value (a MIDI value, a tempo, a controller number, as the playback type says). */
    short getValue() {
        return value;
    }

    /** Sets the playback value. */
    void setValue(short value) {
        this.value = value;
    }

    /** The playback's second datum, read when useAuxData is set. */
    short getAuxdata1() {
        return auxdata1;
    }

    /** Sets the playback's second datum. */
    void setAuxdata1(short auxdata1) {
        this.auxdata1 = auxdata1;
    }

    /** Whether the playback reads auxdata1. */
    boolean isUseAuxData() {
        return useAuxData;
    }

    /** Sets whether the playback reads auxdata1. */
    void setUseAuxData(boolean useAuxData) {
        this.useAuxData = useAuxData;
    }

    /** The playback type bits: 1 dynamic, 2 key velocity, 5 tempo, 0xC0 tempo in beats, 0xB0 controller. */
    short getDyTypeBits() {
        return dyTypeBits;
    }

    /** Sets the playback type bits. */
    void setDyTypeBits(short dyTypeBits) {
        this.dyTypeBits = dyTypeBits;
    }

    /** Whether the value names an executable item rather than a playback value. */
    boolean isValueIsExec() {
        return valueIsExec;
    }

    /**
     * The default horizontal position in the measure, in EVPUs: the expression's own offset plus
     * a position of edu EDUs in a measure of the given EDUs and EVPUs (0 EDUs: the offset alone).
     */
    int getDefaultMeasX(int edu, short measureEvpus, short measureEdus) {
        return measXAdjust + (measureEdus == 0 ? 0 : edu * measureEvpus / measureEdus);
    }

    /** The default vertical offset, in EVPUs. */
    int getDefaultMeasY() {
        return yAdjustEntry;
    }

    /** The MIDI controller the playback sets, or -1 when it sets none. */
    private int controller() {
        return (dyTypeBits & 0xFF) == 0xB0 ? value : -1;
    }

    /** The name of the sound attribute the playback writes, "" when none. */
    String getPlaybackName() {
        switch (dyTypeBits & 0xFF) {
            case 0x02:
                return "dynamics";
            case 0x05:
            case 0xC0:
                return "tempo";
            case 0xB0:
                switch (controller()) {
                    case 10:
                        return "pan";
                    case 64:
                        return "damper-pedal";
                    case 66:
                        return "sostenuto-pedal";
                    case 67:
                        return "soft-pedal";
                    default:
                        return "";
                }
            default:
                return "";
        }
    }

    /** A sound element for the playback, null when the expression plays nothing that has one. */
    org.w3c.dom.Element createPlayback(org.w3c.dom.Document document) {
        String name = getPlaybackName();
        if (name.isEmpty()) {
            return null;
        }
        String data;
        switch (name) {
            case "dynamics":
                data = Long.toString(Math.round(value / 0.9));
                break;
            case "tempo":
                data = Integer.toString((useAuxData ? value & 0xFF : value) + 1);
                break;
            case "pan":
                data = Long.toString(Math.round(auxdata1 * 90.0 / (auxdata1 < 0 ? 64 : 63)));
                break;
            default:
                data = auxdata1 >= 64 ? "yes" : "no";
                break;
        }
        org.w3c.dom.Element sound = document.createElement("sound");
        sound.setAttribute(name, data);
        return sound;
    }

    /** How an expression attached to a note is aligned vertically (0 to 8; see MeasureToXml). */
    private short vertNoteAlign = 0;

    private short noteYadjustBaseline = 0;

    private short noteYadjustEntry = 0;

    private short defaultNoteX = 0;

    private short defaultNoteY = 0;

    /** How the expression is aligned vertically when attached to a note. */
    short getVertNoteAlign() {
        return vertNoteAlign;
    }

    /** The vertical offset from a baseline when attached to a note, in EVPUs. */
    short getNoteYadjustBaseline() {
        return noteYadjustBaseline;
    }

    /** The vertical offset from the entry when attached to a note, in EVPUs. */
    short getNoteYadjustEntry() {
        return noteYadjustEntry;
    }

    /** The default horizontal offset when attached to a note, in EVPUs. */
    short getDefaultNoteX() {
        return defaultNoteX;
    }

    /** The default vertical offset when attached to a note, in EVPUs. */
    short getDefaultNoteY() {
        return defaultNoteY;
    }
}
