package com.talvovia.finaletools;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Exports one part: its entry in the part-list and its measures. A part is a staff, or the staves
 * that follow one another sharing its name (as import names the staves of a part of several).
 * Each measure gets its skeleton here (number, print, barlines, attributes); MeasureToXml writes
 * its notes, reading the part's state through the members below.
 */
final class PartToXml {

    private final FinaleToXml parent;

    private final Document doc;

    private final short startSlot;

    private final int number;

    private final Pdk fx;

    private final Version version;

    /** The number of staves of the part. */
    private final short staves;

    /** The staff (inst) of each staff of the part. */
    private final short[] insts;

    /** The part's measure elements, in order. */
    private final List<Element> measures = new ArrayList<>();

    /** The measure being written. */
    private short finaleMeasure = 0;

    PartToXml(FinaleToXml parent, Document doc, short startSlot, short staves, int number) {
        this.parent = parent;
        this.doc = doc;
        this.startSlot = startSlot;
        this.staves = staves;
        this.number = number;
        this.fx = parent.getPdk();
        this.version = parent.getVersion();
        insts = new short[staves];
        staffSpecs = new StaffSpec[staves];
        clefs = new Clef[staves];
        styleChanges = new short[staves];
        measureItems = new MeasureItems[staves];
        for (short staff = 0; staff < staves; staff++) {
            insts[staff] = fx.slotToInst((short) (startSlot + staff));
            staffSpecs[staff] = loadStaffSpec(fx, version, insts[staff]);
            clefs[staff] = new Clef(fx);
            measureItems[staff] = new MeasureItems(parent, insts[staff]);
            findNextStyleChange(staff);
        }
        voicesUsed = new boolean[2 * fx.getMaxLayers() * staves + 1];
        stemming = new Stemming(fx, null);
        drumStaff = new DrumStaff(fx);
        percussionStaff = version.GE(Version.FIN_2010) ? new DrumStaff2010(fx).load(insts[0]) : drumStaff.load(insts[0]);
    }

    /** The spec of a staff; a staff without one has the spec of a new staff. */
    private static StaffSpec loadStaffSpec(Pdk fx, Version version, short inst) {
        StaffSpec spec = new StaffSpec(fx, version);
        spec.load(inst);
        return spec;
    }

    /**
     * The number of staves of the part that starts at a slot: the staff there and the staves after
     * it that share its name (the same text block); a staff without a name is a part of its own.
     */
    static short countStaves(Pdk fx, Version version, short slot) {
        short name = loadStaffSpec(fx, version, fx.slotToInst(slot)).getFullName();
        short staves = 1;
        while (name != 0 && fx.slotToInst((short) (slot + staves)) != 0
                && loadStaffSpec(fx, version, fx.slotToInst((short) (slot + staves))).getFullName() == name) {
            staves++;
        }
        return staves;
    }

    /** The part's id in the part-list. */
    private String getId() {
        return "P" + number;
    }

    /**
     * Adds the part's score-part to the part-list: its name and abbreviation from its first
     * staff's names, and its score-instruments (one for the part, or one for each note its
     * percussion map plays), with the instrument sound of its first staff.
     */
    void writeScorePart(Element partList) {
        Element scorePart = doc.createElement("score-part");
        scorePart.setAttribute("id", getId());
        partList.appendChild(scorePart);
        Element name = nameDisplay("part-name-display", staffSpecs[0].getFullName());
        scorePart.appendChild(doc.createElement("part-name"))
            .setTextContent(name == null ? "" : name.getTextContent());
        if (name != null) {
            scorePart.appendChild(name);
        }
        Element abbreviation = nameDisplay("part-abbreviation-display", staffSpecs[0].getAbbrvName());
        if (abbreviation != null) {
            scorePart.appendChild(doc.createElement("part-abbreviation"))
                .setTextContent(abbreviation.getTextContent());
            scorePart.appendChild(abbreviation);
        }
        String sound = InstUUID.xmlFromUuidSolo(InstUUID.uuidToString(staffSpecs[0].getInstUuid()));
        for (int i = 0; i < instrumentIds().size(); i++) {
            Element instrument = doc.createElement("score-instrument");
            instrument.setAttribute("id", instrumentIds().get(i));
            instrument.appendChild(doc.createElement("instrument-name"))
                .setTextContent(name == null ? "" : name.getTextContent());
            if (!sound.isEmpty()) {
                instrument.appendChild(doc.createElement("instrument-sound")).setTextContent(sound);
            }
            scorePart.appendChild(instrument);
        }
    }

    /** The name display of a staff name (a text block), null for none. */
    private Element nameDisplay(String tag, short block) {
        TextBlock text = new TextBlock(fx, version);
        if (block == 0 || !text.load(block)) {
            return null;
        }
        return RawText.getNameDisplay(fx, version, doc, tag, text.getTextTag(), text.getTextID());
    }

    /**
     * Adds the part with the measures 1 to the given last to the score. Per measure, in order:
     * the measure element with its number, print, the left barline, attributes (divisions, key,
     * time where it changes, staves, transpose), the right barline, then MeasureToXml writes the
     * notes. After the measures, the slurs are finished and the durations
     * become divisions.
     */
    void load(short lastMeasure) {
        Element part = doc.createElement("part");
        part.setAttribute("id", getId());
        doc.getDocumentElement().appendChild(part);
        int beats = 0;
        int divbeat = 0;
        short keySig = 0;
        MeasureNumbering numbering = new MeasureNumbering(fx, version);
        numbering.initialize(lastMeasure);
        Barlines barlines = new Barlines(fx, version);
        Element divisionsElement = null;
        for (short m = 1; m <= lastMeasure; m++) {
            finaleMeasure = m;
            parent.setCurrentMeasure(m);
            MeasureSpec spec = parent.getMeasureSpec(m);
            Element measure = doc.createElement("measure");
            numbering.nextMeasure(false);
            measure.setAttribute("number", numbering.getNumber());
            if (numbering.isImplicit()) {
                measure.setAttribute("implicit", "yes");
            }
            part.appendChild(measure);
            measures.add(measure);
            if (m > 1 && (parent.isNewPage(m) || parent.isFirstMeasureOnSystem(m))) {
                Element print = doc.createElement("print");
                print.setAttribute(parent.isNewPage(m) ? "new-page" : "new-system", "yes");
                measure.appendChild(print);
            }
            parent.createBarlines(barlines, spec);
            appendBarline(measure, barlines.getClonedLeft(insts[0]));
            Element attributes = doc.createElement("attributes");
            measure.appendChild(attributes);
            if (m == 1) {
                divisionsElement = doc.createElement("divisions");
                attributes.appendChild(divisionsElement);
            }
            if (m == 1 || spec.getKeySig() != keySig) {
                keySig = spec.getKeySig();
                attributes.appendChild(createKey(doc, spec, staffSpecs[0]));
            }
            if (spec.getBeats() != beats || spec.getDivbeat() != divbeat) {
                beats = spec.getBeats();
                divbeat = spec.getDivbeat();
                attributes.appendChild(createTime(doc, spec));
            }
            if (m == 1 && staves > 1) {
                append(attributes, "staves", Integer.toString(staves));
            }
            if (m == 1 && isTransposing() && !isOctaveUp()) {
                attributes.appendChild(createTranspose());
            }
            if (!attributes.hasChildNodes()) {
                measure.removeChild(attributes);
            }
            appendBarline(measure, barlines.getClonedRight(insts[0]));
            new MeasureToXml(fx, this, doc, m).load();
        }
        finishShapes();
        if (divisionsElement != null) {
            setDivisions(part, divisionsElement);
        }
    }

    private void append(Element parent, String name, String text) {
        Element child = doc.createElement(name);
        child.setTextContent(text);
        parent.appendChild(child);
    }

    /** Whether any written element of the part has an offset. */
    private boolean anyOffset = false;

    /** Notes that an element of the part has an offset. */
    void setAnyOffset(boolean anyOffset) {
        this.anyOffset = anyOffset;
    }

    /** The key in force, null before the first. */
    private Element key = null;

    /** The key in force, null before the first. */
    Element getKey() {
        return key;
    }

    /** Sets the key in force. */
    void setKey(Element key) {
        this.key = key;
    }

    /** Appends a barline (left or right, as Barlines gives it) to the measure, if there is one. */
    private static void appendBarline(Element measure, Element barline) {
        if (barline != null) {
            measure.appendChild(barline);
        }
    }

    /*
     * Time and key.
     */

    /** A time element of a measure's time signature: beats of a beat type (divbeat EDUs each). */
    static Element createTime(Document doc, MeasureSpec spec) {
        Element time = doc.createElement("time");
        time.appendChild(doc.createElement("beats")).setTextContent(Integer.toString(spec.getBeats()));
        time.appendChild(doc.createElement("beat-type")).setTextContent(Integer.toString(4096 / spec.getDivbeat()));
        return time;
    }

    /** A key element of a measure's key signature, as the measure's spec holds it (concert). */
    static Element createKey(Document doc, MeasureSpec spec) {
        return createKey(doc, (byte) spec.getKeySig(), (spec.getKeySig() >> 8 & 0xff) == 1);
    }

    /**
     * The key element of a measure for a staff: the measure's key, moved by the staff's
     * transposition unless the staff transposes chromatically (keeping the key signature).
     */
    private static Element createKey(Document doc, MeasureSpec spec, StaffSpec staff) {
        int fifths = (byte) spec.getKeySig();
        if (staff.getTransposeChromatic() != 0 && !staff.isChromaticTransposition()) {
            fifths = MeasureSpec.moveKey(fifths, staff.getTransposeChromatic());
        }
        return createKey(doc, fifths, (spec.getKeySig() >> 8 & 0xff) == 1);
    }

    /** A key element: fifths (sharps positive) and mode. */
    private static Element createKey(Document doc, int fifths, boolean minor) {
        Element key = doc.createElement("key");
        key.appendChild(doc.createElement("fifths")).setTextContent(Integer.toString(fifths));
        key.appendChild(doc.createElement("mode")).setTextContent(minor ? "minor" : "major");
        return key;
    }

    /** The tonic of the key in force, as a step (C for no key). */
    String getTonic() {
        int fifths = 0;
        boolean minor = false;
        if (key != null) {
            NodeList children = key.getElementsByTagName("fifths");
            fifths = children.getLength() == 0 ? 0 : Integer.parseInt(children.item(0).getTextContent().trim());
            NodeList modes = key.getElementsByTagName("mode");
            minor = modes.getLength() > 0 && modes.item(0).getTextContent().trim().equals("minor");
        }
        int step = Math.floorMod(4 * fifths + (minor ? 5 : 0), 7);
        return "CDEFGAB".substring(step, step + 1);
    }

    /*
     * Transposition.
     */

    /** The transpose element in force, null for none. */
    private Element transpose = null;

    /** Sets the transpose element in force. */
    void setTranspose(Element transpose) {
        this.transpose = transpose;
    }

    /** Whether the part's first staff is written transposed. */
    private boolean isTransposing() {
        return staffSpecs[0].getTransposeDiatonic() != 0 || staffSpecs[0].getTransposeChromatic() != 0;
    }

    /**
     * The transpose element of the part: what is added to the written pitch (the staff shows its
     * notes moved by its transposition) to sound, within an octave and an octave change.
     */
    private Element createTranspose() {
        int diatonic = -staffSpecs[0].getTransposeDiatonic();
        int chromatic = -staffSpecs[0].getTransposeChromatic();
        int octaves = chromatic / 12;
        return DomTools.createTranspose(doc, diatonic - 7 * octaves, chromatic - 12 * octaves, octaves, false);
    }

    /** Whether a transposition is in force that keeps the key signature (accidentals are written). */
    boolean isTransposeChromatic() {
        return transpose != null && staffSpecs[0].isChromaticTransposition();
    }

    /** Whether the part's first staff is written an octave above where it sounds. */
    boolean isOctaveUp() {
        return staffSpecs[0].getTransposeDiatonic() == 7 && staffSpecs[0].getTransposeChromatic() == 12;
    }

    /*
     * Divisions.
     */

    /** The divisions of a quarter that every duration written so far is a whole number of. */
    private BigInteger divisions = BigInteger.ONE;

    /** Notes a duration (EDUs) written. */
    void checkDuration(int dura) {
        checkQuarters(BigInteger.valueOf(dura), BigInteger.valueOf(1024));
    }

    /** Notes the duration of a note value (EDUs) in a tuplet of actual notes in the time of normal ones. */
    void checkDuration(int dura, int actual, int normal) {
        checkQuarters(BigInteger.valueOf((long) dura * normal), BigInteger.valueOf(1024L * actual));
    }

    /** Notes a duration of n / d quarters: the divisions become a multiple of its denominator. */
    private void checkQuarters(BigInteger n, BigInteger d) {
        if (n.signum() <= 0 || d.signum() <= 0) {
            return;
        }
        BigInteger denominator = d.divide(n.gcd(d));
        divisions = divisions.multiply(denominator).divide(divisions.gcd(denominator));
    }

    /**
     * Sets the part's divisions: the first measure's divisions element gets them and every
     * duration written (in EDUs) becomes a number of divisions.
     */
    private void setDivisions(Element part, Element divisionsElement) {
        divisionsElement.setTextContent(divisions.toString());
        NodeList durations = part.getElementsByTagName("duration");
        for (int i = 0; i < durations.getLength(); i++) {
            long edus = Long.parseLong(durations.item(i).getTextContent().trim());
            durations.item(i).setTextContent(Long.toString(Math.round(edus * divisions.doubleValue() / 1024)));
        }
    }

    /*
     * Identity and measures.
     */

    /** The exporter. */
    FinaleToXml getParent() {
        return parent;
    }

    /** The document's format version. */
    Version getVersion() {
        return version;
    }

    /** The number of staves of the part. */
    short getStaves() {
        return staves;
    }

    /** The slot of the part's first staff. */
    short getStartSlot() {
        return startSlot;
    }

    /** The part's number in the part-list, from 1. */
    int getNumber() {
        return number;
    }

    /** A measure element of the part (0-based), already in the part. */
    Element getMeasure(int index) {
        return measures.get(index);
    }

    /** The measure being written. */
    short getFinaleMeasure() {
        return finaleMeasure;
    }

    /*
     * Staves: specs, styles, clefs.
     */

    /** The spec in force of each staff. */
    private final StaffSpec[] staffSpecs;

    /** The spec in force of a staff (0-based) of the part. */
    StaffSpec getStaffSpec(short staff) {
        return staffSpecs[staff];
    }

    /** The next measure where a staff style assignment of each staff starts or ends, 0 for none. */
    private final short[] styleChanges;

    /** The next measure where a staff style of the staff starts or ends, 0 for none. */
    int getStyleChangeMeasure(short staff) {
        return styleChanges[staff];
    }

    /** Finds the next measure after the current one where a staff style of the staff starts or ends. */
    void findNextStyleChange(short staff) {
        StaffStyleAssign assign = new StaffStyleAssign(fx);
        short next = 0;
        for (short inci = 0; assign.load(insts[staff], inci); inci++) {
            for (short m : new short[] {assign.getStartMeas(), assign.getEndMeas()}) {
                if (m > finaleMeasure && (next == 0 || m < next)) {
                    next = m;
                }
            }
        }
        styleChanges[staff] = next;
    }

    /**
     * Brings the staff's state to a place of the measure where its staff style may change (at the
     * measure's start on the first measure): the staff's spec is read again as the document holds
     * it. The document keeps no staff style definitions, so the staff's own spec is in force.
     */
    void switchStaffStyle(Element measure, short staff, int edu, boolean firstMeasure) {
        staffSpecs[staff] = loadStaffSpec(fx, version, insts[staff]);
    }

    /** Whether the staff shows rests. */
    boolean isShowRests(short staff) {
        return staffSpecs[staff].isShowRests();
    }

    /** Whether the staff shows ties. */
    boolean isShowTies(short staff) {
        return staffSpecs[staff].isShowTies();
    }

    /** Whether the staff shows augmentation dots. */
    boolean isShowDots(short staff) {
        return staffSpecs[staff].isShowDots();
    }

    /** Whether the staff shows beams. */
    boolean isShowBeams(short staff) {
        return staffSpecs[staff].isShowBeams();
    }

    /** The staff's alternate notation that hides the notes of its layer: blank notation. */
    private static final short BLANK_NOTATION = 3;

    /** Whether the layer of the staff is hidden by the staff's blank notation. */
    private boolean isBlank(short layer, short staff) {
        return staffSpecs[staff].getAltNotation() == BLANK_NOTATION && staffSpecs[staff].getAltLayer() == layer;
    }

    /** The print-object of elements that begin in an entry of the layer: "no" where it is hidden, else "". */
    String defaultPrintObject(short layer, short staff) {
        return isBlank(layer, staff) ? "no" : "";
    }

    /** Whether the details of the layer's entries (articulations, expressions, chords) are written. */
    boolean isExportEntryDetails(short layer, short staff) {
        return !isBlank(layer, staff);
    }

    /** The clef in force of each staff; a Clef of no value before the first. */
    private final Clef[] clefs;

    /** The clef last loaded. */
    private Clef lastClefLoaded = null;

    /** The clef in force of a staff (0-based) of the part. */
    Clef getClef(short staff) {
        return clefs[staff];
    }

    /** The clef that loadClef found in force last. */
    Clef getLastClefLoaded() {
        return lastClefLoaded;
    }

    /**
     * Consumes the clef changes of a staff's measure up to a place: each change whose EDU is at or
     * before edu becomes the clef in force. Returns the clef element of the last change that
     * differs from the clef notated before it, null when none does (or without a measure).
     */
    Element loadClef(Gfhold gf, Clef notatedAs, short staff, int edu) {
        lastClefLoaded = notatedAs;
        Element written = null;
        while (gf != null && gf.isMoreClefs() && gf.getClefEdus() <= edu) {
            Clef clef = new Clef(fx, gf.nextClef());
            if (!clef.equals(lastClefLoaded)) {
                written = clef.createXml(doc);
                if (written != null && staves > 1) {
                    written.setAttribute("number", Integer.toString(staff + 1));
                }
                lastClefLoaded = clef;
            }
        }
        clefs[staff] = lastClefLoaded;
        return written;
    }

    /*
     * Measure items, stems, shapes.
     */

    /** The items of each staff's measures. */
    private final MeasureItems[] measureItems;

    /** The items of a staff's (0-based) measures. */
    MeasureItems getMeasureItems(short staff) {
        return measureItems[staff];
    }

    /** The stems of the part's entries. */
    private final Stemming stemming;

    /** The stems of the part's entries. */
    Stemming getStemming() {
        return stemming;
    }

    /** The part's open slurs. */
    private final SlurOutputShapes slurs = new SlurOutputShapes();

    /** The part's notehead shapes, one table for each element name. */
    private final Map<String, NoteOutputShapes> noteheadShapes = new HashMap<>();

    /** The part's open slurs. */
    SlurOutputShapes getSlurs() {
        return slurs;
    }

    /** The table of notehead shapes written as elements of a name (made when first asked for). */
    NoteOutputShapes getNoteheadShapeTable(String tag) {
        return noteheadShapes.computeIfAbsent(tag, t -> new NoteOutputShapes());
    }

    /**
     * Adds a slur's start or stop, on its number (index + 1), to a note's notations; a slur drawn
     * up or down is placed above or below (the finish places the others).
     */
    void loadSlur(Element notations, SmartShape shape, boolean stop, int index) {
        Element slur = doc.createElement("slur");
        slur.setAttribute("type", stop ? "stop" : "start");
        slur.setAttribute("number", Integer.toString(index + 1));
        short type = shape.getShapeType();
        if (type == SmartShape.Preset.SLUR_UP || type == SmartShape.Preset.DASH_SLUR_UP) {
            slur.setAttribute("placement", "above");
        } else if (type == SmartShape.Preset.SLUR_DOWN || type == SmartShape.Preset.DASH_SLUR_DOWN) {
            slur.setAttribute("placement", "below");
        }
        notations.appendChild(slur);
        slurs.setElement(index, stop, slur);
    }

    /** Adds a notehead shape's start or stop (its element), on its number (index + 1), to a note's notations. */
    void loadNoteheadShape(Element notations, SmartShape shape, Element tag, NoteOutputShapes table,
            boolean stop, int index) {
        Element element = (Element) tag.cloneNode(true);
        element.setAttribute("type", stop ? "stop" : "start");
        element.setAttribute("number", Integer.toString(index + 1));
        notations.appendChild(element);
    }

    /** Frees, at a measure's end, the numbers of the shapes whose both ends were written. */
    void clearShapes(short meas) {
        slurs.clearIDs();
        for (NoteOutputShapes table : noteheadShapes.values()) {
            table.clearIDs();
        }
    }

    /*
     * Tablature.
     */

    /** The first staff (0-based) of the part whose clef in force is a tablature clef, -1 for none. */
    int getTabStaff() {
        for (int staff = 0; staff < staves; staff++) {
            if (clefs[staff].getFinaleValue() == clefs[staff].getTabDefault()) {
                return staff;
            }
        }
        return -1;
    }

    /** Whether the part is tablature of a document before 2003: one staff for each string. */
    boolean isPre2003Tab() {
        return version.LT(Version.FIN_2K3) && getTabStaff() >= 0;
    }

    /** The fretted instrument of the part's first staff. */
    private FretInstrument fretInstrument() {
        FretInstrument instrument = new FretInstrument(fx);
        instrument.load(staffSpecs[0].getFretInstrument());
        return instrument;
    }

    /** The MIDI key of an open string (0-based from the highest) of the part's fretted instrument. */
    int getStringTuning(int string0) {
        return fretInstrument().getStringTuning(string0);
    }

    /** The fret of the capo of the part's fretted instrument, 0 for none. */
    int getCapo() {
        return fretInstrument().getCapo();
    }

    /*
     * Voices.
     */

    /** Whether each voice (1-based) was written. */
    private final boolean[] voicesUsed;

    /** The number of voices written. */
    private int voices = 0;

    /** Whether a voice (1-based: layer, then second voices, then each staff) was written. */
    boolean isVoicesUsed(int voice) {
        return voicesUsed[voice];
    }

    /** Sets whether a voice (1-based) was written. */
    void setVoicesUsed(int voice, boolean used) {
        voicesUsed[voice] = used;
    }

    /** The number of voices written. */
    int getVoices() {
        return voices;
    }

    /** Sets the number of voices written. */
    void setVoices(int voices) {
        this.voices = voices;
    }

    /*
     * Instruments and percussion.
     */

    /** The drum staff settings of the part's first staff before 2010, with the notes its map plays. */
    private final DrumStaff drumStaff;

    /** Whether the part's first staff is a percussion staff: it has drum staff settings. */
    private final boolean percussionStaff;

    /** Whether the part's first staff is a percussion staff. */
    boolean isPercussionStaff() {
        return percussionStaff;
    }

    /**
     * Whether the percussion map of the part plays a MIDI key: the play map of a drum staff before
     * 2010 (a later drum library is not in the document).
     */
    private boolean isPlayed(int midi) {
        return percussionStaff && version.LT(Version.FIN_2010) && drumStaff.isPlayMap(midi);
    }

    /** The ids of the part's score-instruments: one for each note the percussion map plays, else one. */
    private List<String> instrumentIds() {
        List<String> ids = new ArrayList<>();
        for (int midi = 0; midi < 128; midi++) {
            if (isPlayed(midi)) {
                ids.add(getId() + "-I" + (midi + 1));
            }
        }
        if (ids.isEmpty()) {
            ids.add(getId() + "-I1");
        }
        return ids;
    }

    /** The number of the part's score-instruments. */
    int getInstruments() {
        return instrumentIds().size();
    }

    /** The id of the instrument that plays a layer of a staff: the part's instrument. */
    String getLayerInstruments(short layer, short staff) {
        return instrumentIds().get(0);
    }

    /** The ids of the instruments that play on a staff (0-based): the part's instrument. */
    String getExpressionInstruments(int staff0) {
        return instrumentIds().get(0);
    }

    /**
     * The percussion instrument of a MIDI key on the percussion staff: whether the map plays it,
     * with the normal closed and open noteheads; null on another staff.
     */
    Percussion getPercussion(short midi) {
        if (!percussionStaff) {
            return null;
        }
        return new Percussion(isPlayed(midi), (short) Notehead.getNormalNotehead(1024),
            (short) Notehead.getNormalNotehead(2048));
    }

    /** The instrument element of a percussion note (its score-instrument), null where the map does not play it. */
    Element createPercussionInstrument(short midi) {
        if (!isPlayed(midi)) {
            return null;
        }
        Element instrument = doc.createElement("instrument");
        instrument.setAttribute("id", getId() + "-I" + (midi + 1));
        return instrument;
    }

    /** The name of the font of a staff's noteheads: the default music font. */
    String getNoteheadFont(int staff) {
        return fx.fontNumToName(parent.getLayout().getMusicFont().getFont());
    }

    /** The name of the font of a staff's accidentals: the default music font. */
    String getAccidentalFont(short staff) {
        return fx.fontNumToName(parent.getLayout().getMusicFont().getFont());
    }

    /** Finishes the part's slurs from what their table gathered. */
    void finishShapes() {
        slurs.finish();
    }
}
