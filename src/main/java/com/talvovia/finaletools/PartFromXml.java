package com.talvovia.finaletools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports one part of a MusicXML file: its staves take the slots from its start slot on.
 */
final class PartFromXml {

    private final FinaleFromXml parent;

    private final short startSlot;

    private final short staves;

    private final Element partElement;

    /** The divisions per quarter in force. */
    private int divisions;

    /** The measure being imported: 0 until the measures are imported. */
    private short finaleMeasure = 0;

    PartFromXml(FinaleFromXml parent, Element part, short startSlot) {
        this.parent = parent;
        this.startSlot = startSlot;
        short most = 1;
        NodeList counts = part.getElementsByTagName("staves");
        for (int i = 0; i < counts.getLength(); i++) {
            most = (short) Math.max(most, Integer.parseInt(counts.item(i).getTextContent().trim()));
        }
        this.staves = most;
        NodeList divisionsList = part.getElementsByTagName("divisions");
        this.divisions = divisionsList.getLength() == 0 ? 1
            : Integer.parseInt(divisionsList.item(0).getTextContent().trim());
        this.partElement = part;
    }

    /** The number of staves of the part. */
    short getStaves() {
        return staves;
    }

    /** Creates the part's staves in the score's staff list. */
    void createStaves() {
        InstrumentUsed used = new InstrumentUsed(parent.getPdk());
        for (short staff = 0; staff < staves; staff++) {
            short slot = (short) (startSlot + staff);
            used.setInst(slot);
            used.create(InstrumentUsed.GLOBAL, (short) (slot - 1));
        }
    }

    /** The importer. */
    FinaleFromXml getParent() {
        return parent;
    }

    /** The slot of the part's first staff. */
    short getStartSlot() {
        return startSlot;
    }

    /** The divisions per quarter in force. */
    int getDivisions() {
        return divisions;
    }

    /** The measure being imported. */
    short getFinaleMeasure() {
        return finaleMeasure;
    }

    /** The staff-details of one staff (0-based) of the part, or null. */
    private Element staffDetails(int staff0) {
        NodeList details = partElement.getElementsByTagName("staff-details");
        for (int i = 0; i < details.getLength(); i++) {
            Element d = (Element) details.item(i);
            String number = d.getAttribute("number");
            if ((number.isEmpty() ? 1 : Integer.parseInt(number.trim())) == staff0 + 1) {
                return d;
            }
        }
        return null;
    }

    /** The number of lines of one staff (0-based) of the part, 5 unless its staff-details say. */
    int getStaffLines(int staff0) {
        Element d = staffDetails(staff0);
        return d == null ? 5 : DomTools.getIntText(DomTools.getFirstChild(d, "staff-lines"), 5);
    }

    /** The size of a host staff of the part in percent, 100 unless its staff-details say. */
    int getInstStaffPercent(short inst) {
        Element d = staffDetails(parent.getPdk().instToSlot(inst) - startSlot);
        Element size = d == null ? null : DomTools.getFirstChild(d, "staff-size");
        return size == null ? 100 : (int) Math.round(DomTools.getDoubleText(size, 100));
    }

    /** The part's element. */
    Element getPart() {
        return partElement;
    }

    /** The key in force, null before the first. */
    private Element key = null;

    /** The key in force, null before the first. */
    Element getKey() {
        return key;
    }

    /** Sets the key in force, of its staff or of all staves. */
    void setKey(Element key) {
        this.key = key;
        setForStaves(staffKeys, key);
    }

    /** The part's voices, each placed on a staff and layer, for the measures to read. */
    private Voices voices = null;

    /** Places the part's voices on its staves and layers, before its measures are read. */
    void assignVoices() {
        voices = new Voices(parent.getPdk(), staves);
        voices.assign(this);
    }

    /** The part's voices, each placed on a staff and layer (null before they are placed). */
    Voices getVoices() {
        return voices;
    }

    /** The document's format version. */
    Version getVersion() {
        return parent.getVersion();
    }

    /** The number of the part's measures. */
    int getMeasureCount() {
        return partElement.getElementsByTagName("measure").getLength();
    }

    /** Sets the divisions per quarter in force. */
    void setDivisions(int divisions) {
        this.divisions = divisions;
    }

    /** The divisions in force at the start of each measure (after its leading attributes). */
    private int[] measureDivisions = new int[0];

    /** The key of each staff in force at the start of each measure. */
    private Element[][] measureKeys = new Element[0][];

    /** The time of each staff in force at the start of each measure. */
    private Element[][] measureTimes = new Element[0][];

    /** The chromatic transposition of each staff in force at the start of each measure. */
    private int[][] measureTranspositions = new int[0][];

    /** Whether each measure has a key. */
    private boolean[] keyChanges = new boolean[0];

    /** Whether each measure has a time. */
    private boolean[] timeChanges = new boolean[0];

    /** The key of each staff in force, null before the first. */
    private Element[] staffKeys = null;

    /** The time of each staff in force, null before the first. */
    private Element[] staffTimes = null;

    /** The chromatic transposition of each staff in force, in semitones. */
    private int[] staffTranspositions = null;

    /** Whether the part has no beam. */
    private boolean noBeams = false;

    /** Whether the part has no accidental. */
    private boolean noAccidentals = false;

    /** Whether the part is played on percussion: it has unpitched notes or a percussion clef. */
    private boolean percussionStaff = false;

    /** The part's lyric lines, made when the part is scanned. */
    private PartLyrics lyrics = null;

    /**
     * Scans the part before its measures are read: the divisions, keys, times and transpositions
     * in force at the start of each measure (after the attributes that lead it), the measures with
     * a key or a time, whether the part has beams, accidentals and percussion, and its lyrics, one
     * raw text for each line.
     */
    void scan() {
        NodeList measures = partElement.getElementsByTagName("measure");
        int count = measures.getLength();
        measureDivisions = new int[count];
        measureKeys = new Element[count][];
        measureTimes = new Element[count][];
        measureTranspositions = new int[count][];
        keyChanges = new boolean[count];
        timeChanges = new boolean[count];
        staffKeys = new Element[staves];
        staffTimes = new Element[staves];
        staffTranspositions = new int[staves];
        int current = divisions;
        for (int m = 0; m < count; m++) {
            boolean leading = true;
            for (Node n = measures.item(m).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                if (!e.getTagName().equals("attributes")) {
                    leading &= !e.getTagName().equals("note") && !e.getTagName().equals("backup")
                        && !e.getTagName().equals("forward");
                    if (!leading && measureKeys[m] == null) {
                        snapshot(m, current);
                    }
                    continue;
                }
                for (Node a = e.getFirstChild(); a != null; a = a.getNextSibling()) {
                    String name = a instanceof Element ? ((Element) a).getTagName() : "";
                    if (name.equals("divisions") && DomTools.getIntText(a, 0) > 0) {
                        current = DomTools.getIntText(a, 0);
                    } else if (name.equals("key")) {
                        keyChanges[m] = true;
                        setForStaves(staffKeys, (Element) a);
                    } else if (name.equals("time")) {
                        timeChanges[m] = true;
                        setForStaves(staffTimes, (Element) a);
                    } else if (name.equals("transpose")) {
                        setTranspositions((Element) a);
                    }
                }
            }
            if (measureKeys[m] == null) {
                snapshot(m, current);
            }
        }
        noBeams = partElement.getElementsByTagName("beam").getLength() == 0;
        noAccidentals = partElement.getElementsByTagName("accidental").getLength() == 0;
        NodeList signs = partElement.getElementsByTagName("sign");
        percussionStaff = partElement.getElementsByTagName("unpitched").getLength() > 0;
        for (int i = 0; i < signs.getLength(); i++) {
            percussionStaff |= signs.item(i).getTextContent().trim().equals("percussion");
        }
        lyrics = new PartLyrics(parent.getPdk(), getVersion(), partElement);
    }

    /** Keeps what is in force as the state at the start of a measure. */
    private void snapshot(int m, int current) {
        measureDivisions[m] = current;
        measureKeys[m] = staffKeys.clone();
        measureTimes[m] = staffTimes.clone();
        measureTranspositions[m] = staffTranspositions.clone();
    }

    /** Sets an element in force for the staff its number names, or for all staves. */
    private void setForStaves(Element[] table, Element value) {
        if (table == null) {
            return;
        }
        int number = DomTools.getIntAttribute(value, "number", 0);
        for (int staff = 0; staff < table.length; staff++) {
            if (number == 0 || number == staff + 1) {
                table[staff] = value;
            }
        }
    }

    /** Sets the chromatic transposition of a transpose element for its staff or all staves. */
    private void setTranspositions(Element transpose) {
        int number = DomTools.getIntAttribute(transpose, "number", 0);
        Element chromatic = DomTools.getFirstChild(transpose, "chromatic");
        Element octaves = DomTools.getFirstChild(transpose, "octave-change");
        int semitones = DomTools.getIntText(chromatic, 0) + 12 * DomTools.getIntText(octaves, 0);
        for (int staff = 0; staff < staffTranspositions.length; staff++) {
            if (number == 0 || number == staff + 1) {
                staffTranspositions[staff] = semitones;
            }
        }
    }

    /**
     * Moves to a measure (1-based): the divisions, keys, times and transpositions in force are
     * those at its start.
     */
    void setFinaleMeasure(short meas) {
        finaleMeasure = meas;
        divisions = measureDivisions[meas - 1];
        staffKeys = measureKeys[meas - 1].clone();
        staffTimes = measureTimes[meas - 1].clone();
        staffTranspositions = measureTranspositions[meas - 1].clone();
        key = staffKeys[0];
    }

    /** Sets the time in force, of its staff or of all staves. */
    void setTime(Element time) {
        setForStaves(staffTimes, time);
    }

    /** Sets the transposition in force, of its staff or of all staves. */
    void loadTranspose(Element transpose) {
        if (staffTranspositions != null) {
            setTranspositions(transpose);
        }
    }

    /**
     * The beat of the first staff's time in force, in EDUs: a dotted beat for a compound time
     * (eighths or shorter in a number of beats divisible by 3, more than 3), a quarter while no
     * time is in force.
     */
    int getDivBeat() {
        Element time = staffTimes == null ? null : staffTimes[0];
        if (time == null || DomTools.getFirstChild(time, "beat-type") == null) {
            return 1024;
        }
        int beats = FinaleFromXml.sum(DomTools.getText(DomTools.getFirstChild(time, "beats")));
        int beatType = DomTools.getIntText(DomTools.getFirstChild(time, "beat-type"), 4);
        boolean compound = beatType >= 8 && beats > 3 && beats % 3 == 0;
        return (compound ? 3 : 1) * 4096 / beatType;
    }

    /** Whether a measure (0-based) has a key. */
    boolean isKeyChange(int m0) {
        return keyChanges[m0];
    }

    /** Whether a measure (0-based) has a time. */
    boolean isTimeChange(int m0) {
        return timeChanges[m0];
    }

    private boolean floatKeys = false;

    private boolean floatTime = false;

    /** Whether the part's staves have keys of their own (they differ in concert pitch). */
    boolean isFloatKeys() {
        return floatKeys;
    }

    /** Whether the part's staves have times of their own. */
    boolean isFloatTime() {
        return floatTime;
    }

    /** Checks again whether the staves' keys (in concert pitch) or times in force differ. */
    void checkFloat(boolean checkKey, boolean checkTime) {
        if (checkKey) {
            floatKeys = false;
            for (int staff = 1; staff < staves; staff++) {
                floatKeys |= concertFifths(staff) != concertFifths(0);
            }
        }
        if (checkTime) {
            floatTime = false;
            for (int staff = 1; staff < staves; staff++) {
                floatTime |= !timeText(staffTimes[staff]).equals(timeText(staffTimes[0]));
            }
        }
    }

    /** The fifths of a staff's key in force taken to concert pitch by its transposition. */
    private int concertFifths(int staff) {
        Element fifths = staffKeys[staff] == null ? null : DomTools.getFirstChild(staffKeys[staff], "fifths");
        return DomTools.getIntText(fifths, 0) + Math.floorMod(staffTranspositions[staff] * 7 + 5, 12) - 5;
    }

    /** The numbers of a time, "" for none. */
    private static String timeText(Element time) {
        return time == null ? "" : time.getTextContent().replaceAll("\\s", "");
    }

    /**
     * Whether a measure's (0-based) length was already set from what a part has in it; true past
     * the document's measures, which have no length to set.
     */
    boolean getTimeSigChecked(int m0) {
        return m0 >= parent.getTimeSigChecked().length || parent.getTimeSigChecked()[m0];
    }

    /**
     * Sets the length of the measure being read to what the part has in it, when it has anything
     * and the measure's time signature is longer or shorter: the beat becomes the longest that
     * divides both the old beat and the length.
     *
     * @param maxDivisions how far the measure's events reach, in the divisions in force
     */
    void checkTimeSig(int maxDivisions) {
        int length = Duration.getEdus(maxDivisions, divisions);
        if (length <= 0) {
            return;
        }
        MeasureSpec spec = new MeasureSpec(parent.getPdk(), getVersion());
        spec.load(finaleMeasure);
        if (length != spec.getBeats() * spec.getDivbeat()) {
            int beat = spec.getDivbeat();
            for (int rest = length; rest != 0; ) {
                int next = beat % rest;
                beat = rest;
                rest = next;
            }
            spec.setBeats((short) (length / beat));
            spec.setDivbeat((short) beat);
            spec.save();
        }
        parent.getTimeSigChecked()[finaleMeasure - 1] = true;
    }

    /** The clef in force of each staff. */
    private Clef[] clefs = null;

    /** The clef in force of a staff (0-based), the host's first clef before any. */
    Clef getClef(int staff0) {
        if (clefs == null) {
            clefs = new Clef[staves];
        }
        if (clefs[staff0] == null) {
            clefs[staff0] = new Clef(parent.getPdk());
        }
        return clefs[staff0];
    }

    private short systemNumber = 1;

    private short pageNumber = 1;

    /** The system (1-based) of the measure being read. */
    short getSystemNumber() {
        return systemNumber;
    }

    /** Sets the system of the measure being read. */
    void setSystemNumber(short systemNumber) {
        this.systemNumber = systemNumber;
    }

    /** The page (1-based) of the measure being read. */
    short getPageNumber() {
        return pageNumber;
    }

    /** Sets the page of the measure being read. */
    void setPageNumber(short pageNumber) {
        this.pageNumber = pageNumber;
    }

    /** Whether the part is played on percussion. */
    boolean isPercussionStaff() {
        return percussionStaff;
    }

    /** Whether the part has no beam, so that its beams go by the beat. */
    boolean isNoBeams() {
        return noBeams;
    }

    /** Whether the part has no accidental, so that altered notes show theirs. */
    boolean isNoAccidentals() {
        return noAccidentals;
    }

    /** The percussion instruments asked for so far, by their ids. */
    private final Map<String, Percussion> percussions = new HashMap<>();

    /**
     * A percussion instrument of the part by its id, null for one its score-part does not have:
     * whether the part's notes play it, and the noteheads (in the percussion notehead font) of its
     * first note shorter than a half and of its first one of a half or longer.
     */
    Percussion getPercussion(String instrumentId) {
        if (!percussions.containsKey(instrumentId)) {
            percussions.put(instrumentId, percussion(instrumentId));
        }
        return percussions.get(instrumentId);
    }

    /** Makes the percussion instrument of an id. */
    private Percussion percussion(String id) {
        boolean declared = false;
        NodeList instruments = partElement.getOwnerDocument().getElementsByTagName("score-instrument");
        for (int i = 0; i < instruments.getLength(); i++) {
            Element instrument = (Element) instruments.item(i);
            declared |= instrument.getAttribute("id").equals(id)
                && ((Element) instrument.getParentNode()).getAttribute("id").equals(partElement.getAttribute("id"));
        }
        if (!declared) {
            return null;
        }
        boolean active = false;
        Element[] heads = new Element[2];
        boolean[] found = new boolean[2];
        NodeList notes = partElement.getElementsByTagName("note");
        for (int i = 0; i < notes.getLength(); i++) {
            Element note = (Element) notes.item(i);
            Element instrument = DomTools.getFirstChild(note, "instrument");
            if (instrument == null || !instrument.getAttribute("id").equals(id)) {
                continue;
            }
            active = true;
            String type = DomTools.getText(DomTools.getFirstChild(note, "type")).trim();
            int open = type.equals("half") || type.equals("whole") || type.equals("breve") || type.equals("long") ? 1 : 0;
            if (!found[open]) {
                found[open] = true;
                heads[open] = DomTools.getFirstChild(note, "notehead");
            }
        }
        String font = parent.getPercNoteFont().getFontName();
        return new Percussion(active, (short) Notehead.createFinale(parent.getPdk(), heads[0], font, 1024),
            (short) Notehead.createFinale(parent.getPdk(), heads[1], font, 2048));
    }

    /** The number of layers with entries of each staff in the measure being read. */
    private short[] layers = null;

    /** Sets the number of layers with entries of a staff in the measure being read. */
    void setLayers(short staff, short count) {
        if (layers == null) {
            layers = new short[staves];
        }
        layers[staff] = count;
    }

    /** The raw text of a verse line (0-based). */
    short getVerseRawtext(int line0) {
        return lyrics.getRawtext(PartLyrics.VERSE, line0);
    }

    /** The raw text of a chorus line (0-based). */
    short getChorusRawtext(int line0) {
        return lyrics.getRawtext(PartLyrics.CHORUS, line0);
    }

    /** The raw text of a section line (0-based). */
    short getSectionRawtext(int line0) {
        return lyrics.getRawtext(PartLyrics.SECTION, line0);
    }

    /** The syllables of a verse line placed so far. */
    short getVerseSyllable(int line0) {
        return lyrics.getSyllable(PartLyrics.VERSE, line0);
    }

    /** Sets the syllables of a verse line placed so far. */
    void setVerseSyllable(int line0, short count) {
        lyrics.setSyllable(PartLyrics.VERSE, line0, count);
    }

    /** The syllables of a chorus line placed so far. */
    short getChorusSyllable(int line0) {
        return lyrics.getSyllable(PartLyrics.CHORUS, line0);
    }

    /** Sets the syllables of a chorus line placed so far. */
    void setChorusSyllable(int line0, short count) {
        lyrics.setSyllable(PartLyrics.CHORUS, line0, count);
    }

    /** The syllables of a section line placed so far. */
    short getSectionSyllable(int line0) {
        return lyrics.getSyllable(PartLyrics.SECTION, line0);
    }

    /** Sets the syllables of a section line placed so far. */
    void setSectionSyllable(int line0, short count) {
        lyrics.setSyllable(PartLyrics.SECTION, line0, count);
    }

    /**
     * Makes, or finds among those made, the text expression of a notation shown as one (a
     * direction type and its sound, named by MusicText.createName).
     *
     * @return its number, 0 when none was made
     */
    short loadTextExpression(Element directionType, Element sound) {
        String name = MusicText.createName(directionType, sound);
        if (name.isEmpty()) {
            return 0;
        }
        short cmper = (short) parent.getTextExpressions().get(name);
        if (cmper == 0) {
            cmper = new MusicText(parent.getPdk(), getVersion()).createFinale(directionType, sound, name, this);
            if (cmper != 0) {
                parent.getTextExpressions().put(name, cmper);
            }
        }
        return cmper;
    }

    /**
     * Makes the measure's expressions of a direction element or of a sound, on a staff (0-based)
     * at an EDU of the measure being read.
     *
     * @param offset the offset, in divisions, of the expression from the EDU
     */
    void loadScoreExpression(Element direction, Element sound, short staff, int startTick, String placement,
            int offset) {
        new InputText(direction != null ? direction : sound, placement, offset, staff, parent, parent.getPdk(),
            getVersion()).createAllText(finaleMeasure, startTick, this);
    }

    /**
     * Reads a direction type of a direction: its lines (wedges, octave shifts, dashes, brackets)
     * start or stop smart shapes; its texts and marks become expressions. The direction's sound
     * goes with its first direction type.
     */
    void loadDirection(Element directionType, Element sound, short staff, int startTick, String placement,
            int offset) {
        for (Node n = directionType.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element mark = (Element) n;
            if (SHAPES.contains(mark.getTagName())) {
                loadMeasureShape(mark, null, staff, startTick, placement, offset, 0);
            } else {
                loadScoreExpression(mark, null, staff, startTick, placement, offset);
            }
        }
        if (sound != null && directionType == DomTools.getFirstChild((Element) directionType.getParentNode(),
                directionType.getTagName())) {
            loadScoreExpression(null, sound, staff, startTick, placement, offset);
        }
    }

    /** The direction types that are lines drawn from their start to their stop. */
    private static final List<String> SHAPES = Arrays.asList("wedge", "octave-shift", "dashes", "bracket");

    /**
     * Reads a direction of two direction types, a text and a line that starts, as one line with
     * text: the line definition CustomLineDefinition.createFromXml makes of their names, drawn
     * from here to the line's stop.
     *
     * @return whether the line was made
     */
    boolean loadCustomLine(NodeList directionTypes, short staff, int startTick, String placement, int offset) {
        Element first = DomTools.getFirstChild((Element) directionTypes.item(0));
        Element second = DomTools.getFirstChild((Element) directionTypes.item(1));
        Element line = second != null && SHAPES.contains(second.getTagName()) ? second : first;
        Element text = line == first ? second : first;
        if (line == null || text == null || !SHAPES.contains(line.getTagName())
                || !line.getAttribute("type").equals("start")) {
            return false;
        }
        String name = MusicText.createName(text, null) + "-" + MusicText.createName(line, null);
        CustomLineDefinition definition = CustomLineDefinition.createFromXml(parent.getPdk(), name, parent);
        if (definition == null) {
            return false;
        }
        SmartShape shape = startShape(line, SmartShape.Preset.SMART_LINE, staff, startTick, placement, offset);
        shape.setSsLineStyleID(definition.getCmper());
        shape.save();
        return true;
    }

    /** The smart shapes started and not yet stopped, by the element's name and number. */
    private final Map<String, SmartShape> openShapes = new HashMap<>();

    /** The key of an open shape: a wavy line is the staff's; others go by name and number. */
    private static String shapeKey(String name, Element element, short staff) {
        return name.equals("wavy-line") ? name + " " + staff : name + " " + element.getAttribute("number");
    }

    /**
     * Reads a line of a direction or a note's ornament, drawn in the measure from EDU to EDU: a
     * wedge, octave shift, dashes, bracket, a trill with its wavy line, or a wavy line. A start
     * starts a smart shape, a stop ends it; a wavy line that goes on (or a null element: a note
     * under a wavy line that the file may not stop) moves its end to the note's end.
     *
     * @param glyph the ornament's accidental mark, if any
     * @param startTick where the element is, in EDUs (an ornament: its entry's start)
     * @param offset the offset, in divisions, from startTick
     * @param dura an ornament's entry's duration in EDUs
     */
    void loadMeasureShape(Element element, Element glyph, short staff, int startTick, String placement, int offset,
            int dura) {
        int edu = startTick + Duration.getEdus(offset, divisions);
        String name = element == null ? "wavy-line" : element.getTagName();
        String type = element == null ? "continue" : element.getAttribute("type");
        String key = shapeKey(name, element, staff);
        if (type.equals("stop") || type.equals("continue")) {
            SmartShape shape = openShapes.get(key);
            if (shape != null) {
                endShape(shape, staff, edu + dura);
                if (type.equals("stop")) {
                    openShapes.remove(key);
                }
            }
            return;
        }
        short preset = SmartShape.Preset.INVALID;
        if (name.equals("wedge")) {
            preset = type.equals("crescendo") ? SmartShape.Preset.CRESC : SmartShape.Preset.DECRESC;
        } else if (name.equals("octave-shift")) {
            boolean two = DomTools.getIntAttribute(element, "size", 8) == 15;
            preset = type.equals("down") ? (two ? SmartShape.Preset.TWO_OCTAVE_UP : SmartShape.Preset.OCTAVE_UP)
                : (two ? SmartShape.Preset.TWO_OCTAVE_DOWN : SmartShape.Preset.OCTAVE_DOWN);
        } else if (name.equals("dashes")) {
            preset = SmartShape.Preset.DASH_LINE;
        } else if (name.equals("bracket")) {
            preset = SmartShape.getStartLineType(element.getAttribute("line-type"), element.getAttribute("line-end"));
        } else if (name.equals("trill-mark")) {
            preset = SmartShape.Preset.TRILL;
            key = shapeKey("wavy-line", element, staff);
        } else if (name.equals("wavy-line")) {
            preset = glyph == null ? SmartShape.Preset.TRILL_EXT : SmartShape.Preset.TRILL;
        }
        if (preset != SmartShape.Preset.INVALID && type.matches("start|crescendo|diminuendo|up|down|")) {
            openShapes.put(key, startShape(element, preset, staff, startTick, placement, offset));
        }
    }

    /** Whether a wavy line is drawn on a staff (started and not stopped). */
    boolean isValidWavyLineShape(short staff) {
        return openShapes.containsKey(shapeKey("wavy-line", null, staff));
    }

    /** Makes a smart shape of the measure being read that starts and ends at an EDU of a staff. */
    private SmartShape startShape(Element element, short preset, short staff, int startTick, String placement,
            int offset) {
        short inst = parent.getPdk().slotToInst((short) (startSlot + staff));
        int edu = startTick + Duration.getEdus(offset, divisions);
        SmartShape shape = new SmartShape(parent.getPdk(), getVersion());
        shape.setShapeType(preset);
        shape.setPresetShape(true);
        shape.setStartInst(inst);
        shape.setStartMeas(finaleMeasure);
        shape.setStartEduEntry(edu);
        shape.setEndInst(inst);
        shape.setEndMeas(finaleMeasure);
        shape.setEndEduEntry(edu);
        if (placement.equals("above")) {
            shape.setCtrlOver();
        } else if (placement.equals("below")) {
            shape.setCtrlUnder();
        }
        shape.create((short) -1);
        markMeasure(shape, finaleMeasure);
        return shape;
    }

    /** Moves a smart shape's end to an EDU of a staff in the measure being read. */
    private void endShape(SmartShape shape, short staff, int edu) {
        if (shape.getEndMeas() != finaleMeasure) {
            markMeasure(shape, finaleMeasure);
        }
        shape.setEndInst(parent.getPdk().slotToInst((short) (startSlot + staff)));
        shape.setEndMeas(finaleMeasure);
        shape.setEndEduEntry(edu);
        shape.save();
    }

    /** Marks a measure as holding a smart shape. */
    private void markMeasure(SmartShape shape, short meas) {
        SmartShapeMeasMark mark = new SmartShapeMeasMark(parent.getPdk());
        mark.setShapeNum(shape.getCmper());
        mark.create(meas, (short) -1);
    }

    /**
     * Reads a slur of a note: a start starts a slur from the entry, a stop ends it at the entry.
     * A slur goes above or below as it is placed (or oriented), else away from the stem.
     */
    void loadSlur(Element slur, Entry entry, short staff, String stem) {
        String side = slur.getAttribute("placement") + slur.getAttribute("orientation");
        if (side.isEmpty()) {
            side = stem.equals("up") ? "below" : stem.equals("down") ? "above" : "";
        }
        boolean dashed = slur.getAttribute("line-type").equals("dashed");
        short preset = side.equals("above") || side.equals("over")
            ? (dashed ? SmartShape.Preset.DASH_SLUR_UP : SmartShape.Preset.SLUR_UP)
            : side.equals("below") || side.equals("under")
            ? (dashed ? SmartShape.Preset.DASH_SLUR_DOWN : SmartShape.Preset.SLUR_DOWN)
            : (dashed ? SmartShape.Preset.DASH_SLUR_AUTO : SmartShape.Preset.SLUR_AUTO);
        entryShape(slur, preset, entry, null, staff);
    }

    /**
     * Reads a line drawn between two notes: a glissando or slide (in the document's line styles
     * for them), or a hammer-on or pull-off (a slur). A start starts it at the note, a stop ends it.
     */
    void loadNoteheadShape(Element element, Entry entry, Note note, short staff) {
        String name = element.getTagName();
        short preset = name.equals("glissando") ? SmartShape.Preset.GLISSANDO
            : name.equals("slide") ? SmartShape.Preset.TAB_SLIDE : SmartShape.Preset.SLUR_AUTO;
        SmartShape shape = entryShape(element, preset, entry, note, staff);
        if (shape != null && preset != SmartShape.Preset.SLUR_AUTO) {
            shape.setSsLineStyleID(preset == SmartShape.Preset.GLISSANDO ? SmartShape.getGlissandoLineID()
                : SmartShape.getTabSlideLineID());
            shape.save();
        }
    }

    /**
     * Starts (type start) or ends (type stop) a smart shape attached to entries, and to notes
     * when a note is given; marks the entry as holding it.
     *
     * @return the shape started, null otherwise
     */
    private SmartShape entryShape(Element element, short preset, Entry entry, Note note, short staff) {
        String key = shapeKey(element.getTagName(), element, staff);
        short inst = parent.getPdk().slotToInst((short) (startSlot + staff));
        SmartShape shape = null;
        if (element.getAttribute("type").equals("start")) {
            shape = new SmartShape(parent.getPdk(), getVersion());
            shape.setShapeType(preset);
            shape.setPresetShape(true);
            shape.setEntryBased(true);
            shape.setStartInst(inst);
            shape.setStartMeas(finaleMeasure);
            shape.setStartEduEntry(entry.getEntnum());
            shape.setStartNoteID(note == null ? 0 : note.getNoteID());
            shape.create((short) -1);
            openShapes.put(key, shape);
        } else if (element.getAttribute("type").equals("stop") && openShapes.containsKey(key)) {
            SmartShape open = openShapes.remove(key);
            open.setEndInst(inst);
            open.setEndMeas(finaleMeasure);
            open.setEndEduEntry(entry.getEntnum());
            open.setEndNoteID(note == null ? 0 : note.getNoteID());
            open.save();
            markEntry(open, entry);
            return null;
        } else {
            return null;
        }
        markEntry(shape, entry);
        return shape;
    }

    /** Marks an entry as holding a smart shape. */
    private void markEntry(SmartShape shape, Entry entry) {
        SmartShapeEntMark mark = new SmartShapeEntMark(parent.getPdk());
        mark.setShapeNum(shape.getCmper());
        mark.create(entry.getEntnum(), (short) -1);
        entry.setSmartShapeDetail(true);
    }

    /**
     * Reads the marks of a barline (segno, coda, fermata) as expressions of the measure being
     * read, where the barline stands: its start for a left barline, its end for a right one.
     */
    void loadBarline(Element barline, int startTick, int measureDuration) {
        String location = barline.getAttribute("location");
        int edu = location.equals("left") ? 0 : location.equals("middle") ? startTick : measureDuration;
        for (Node n = barline.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().matches("segno|coda|fermata")) {
                new InputText((Element) n, "above", 0, 0, parent, parent.getPdk(), getVersion())
                    .createAllText(finaleMeasure, edu, this);
            }
        }
    }

    /** The document's tuplet preferences, which new tuplets take. */
    TupletPrefs getTupletPrefs() {
        return parent.getTupletPrefs();
    }

    /**
     * Reads a measure style of the measure being read: a multiple rest makes the document's
     * multimeasure rest over its measures, unless one starts there already.
     */
    void loadMeasureStyle(Element style, int startTick) {
        Element multiple = DomTools.getFirstChild(style, "multiple-rest");
        if (multiple == null) {
            return;
        }
        MultimeasureRest rest = new MultimeasureRest(parent.getPdk());
        if (!rest.load(finaleMeasure)) {
            rest.setStopBefore((short) (finaleMeasure + DomTools.getIntText(multiple, 1)));
            rest.create(finaleMeasure);
        }
    }

    /**
     * Writes the score-part's part-name and part-abbreviation into the names of the part's staves
     * (each a new raw text and text block; every staff of the part shares them, which is how export
     * finds the part's staves again, so the full name is made even when empty), and the part's
     * transposition (its first transpose) into their specs: the staff shows its notes the negated
     * steps and semitones higher.
     */
    void createStaffNames(Element scorePart) {
        Pdk fx = parent.getPdk();
        Version version = parent.getVersion();
        short fullName = createName(FinaleFromXml.childText(scorePart, "part-name"));
        String abbreviation = FinaleFromXml.childText(scorePart, "part-abbreviation");
        short abbrvName = abbreviation.isEmpty() ? 0 : createName(abbreviation);
        Element transpose = DomTools.getFirstOfAll(partElement, "transpose");
        for (short staff = 0; staff < staves; staff++) {
            StaffSpec spec = new StaffSpec(fx, version);
            spec.setFullName(fullName);
            spec.setAbbrvName(abbrvName);
            if (transpose != null) {
                int octaves = DomTools.getIntText(DomTools.getFirstChild(transpose, "octave-change"), 0);
                spec.setTransposeDiatonic((short) -(DomTools.getIntText(DomTools.getFirstChild(transpose, "diatonic"), 0)
                    + 7 * octaves));
                spec.setTransposeChromatic((short) -(DomTools.getIntText(DomTools.getFirstChild(transpose, "chromatic"), 0)
                    + 12 * octaves));
            }
            spec.create(parent.getPdk().slotToInst((short) (startSlot + staff)));
        }
    }

    /** A new text block holding a name. */
    private short createName(String name) {
        RawText text = new RawText(parent.getPdk(), parent.getVersion(), Extag.TX_TEXT_BLOCK);
        text.setText(name);
        text.create((short) -1);
        TextBlock block = new TextBlock(parent.getPdk(), parent.getVersion());
        block.setImportDefaults();
        block.setTextTag(Extag.TX_TEXT_BLOCK.getLowValue());
        block.setTextID(text.getRawTextNumber());
        block.create((short) -1);
        return block.getCmper();
    }
}
