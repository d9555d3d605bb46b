package com.talvovia.finaletools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringIntHashMap;

/**
 * The import start: the host calls it to read a MusicXML file into its open document.
 */
public final class FinaleFromXml {

    /** Guard read by the code's own flow; always 0. */
    static int guard = 0;

    private final Pdk fx;

    private final Version version;

    private Layout layout = null;

    private final StringIntHashMap textExpressions = new StringIntHashMap(0);

    private short bothBracketTextID = 0;

    private int importVersion = 0;

    private boolean usingOsfpvgSchema = false;

    /** An importer into the host's open document. */
    public FinaleFromXml(Pdk fx) {
        this.fx = fx;
        this.version = fx.getVersion();
        this.tupletPrefs = new TupletPrefs(fx, version);
    }

    /**
     * Reads a score-partwise MusicXML file into the open document: one staff for each staff of
     * each score-part, in part-list order, a staff group for each part-group, the measures of
     * the first part with their measure number regions, then each part's measures into the
     * document's frames through the measure converter.
     *
     * @throws DoletException when the file cannot be read, or after the whole import, telling
     *     what the measures' reading found wrong
     */
    public void importFile(String path) throws DoletException {
        Barlines.initializeSettings(fx, version);
        Document doc = parse(path);
        Element score = doc.getDocumentElement();
        if (!score.getTagName().equals("score-partwise")) {
            throw new DoletException("not a score-partwise MusicXML file: " + path);
        }
        readDefaults(doc);
        readIdentification(score);
        Map<String, Element> parts = new HashMap<>();
        NodeList partList = score.getElementsByTagName("part");
        for (int i = 0; i < partList.getLength(); i++) {
            Element part = (Element) partList.item(i);
            parts.put(part.getAttribute("id"), part);
        }
        NodeList items = score.getElementsByTagName("part-list").item(0).getChildNodes();
        Map<String, Short> groupStarts = new HashMap<>();
        short groups = 0;
        short startSlot = 1;
        Element firstPart = null;
        List<PartFromXml> imported = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = items.item(i) instanceof Element ? (Element) items.item(i) : null;
            if (item != null && item.getTagName().equals("part-group")) {
                String number = item.getAttribute("number");
                if (item.getAttribute("type").equals("start")) {
                    groupStarts.put(number, startSlot);
                } else if (groupStarts.containsKey(number)) {
                    createGroup(++groups, groupStarts.remove(number), (short) (startSlot - 1));
                }
            }
            if (item == null || !item.getTagName().equals("score-part")) {
                continue;
            }
            Element part = parts.get(item.getAttribute("id"));
            if (part == null) {
                throw new DoletException("no part for score-part " + item.getAttribute("id") + " in " + path);
            }
            PartFromXml partFromXml = new PartFromXml(this, part, startSlot);
            partFromXml.createStaves();
            partFromXml.createStaffNames(item);
            partFromXml.assignVoices();
            imported.add(partFromXml);
            startSlot += partFromXml.getStaves();
            if (firstPart == null) {
                firstPart = part;
            }
        }
        if (firstPart != null) {
            createMeasures(firstPart);
        }
        String problems = importMeasures(imported);
        NodeList credits = score.getElementsByTagName("credit");
        for (int i = 0; i < credits.getLength(); i++) {
            new InputText((Element) credits.item(i), this, fx, version).createAllText();
        }
        if (!problems.isEmpty()) {
            throw new DoletException(problems);
        }
    }

    /** Reads the work's title, composer and rights into the document's file info. */
    private void readIdentification(Element score) {
        String encoding = fx.getUnicodeEncoding();
        RawText.createFileInfo(fx, version, RawText.FileInfoID.TITLE, childText(score, "work-title"), encoding);
        NodeList creators = score.getElementsByTagName("creator");
        for (int i = 0; i < creators.getLength(); i++) {
            Element creator = (Element) creators.item(i);
            if (creator.getAttribute("type").equals("composer")) {
                RawText.createFileInfo(fx, version, RawText.FileInfoID.COMPOSER,
                    creator.getTextContent().trim(), encoding);
            }
        }
        RawText.createFileInfo(fx, version, RawText.FileInfoID.COPYRIGHT, childText(score, "rights"), encoding);
    }

    /** The host's open document. */
    Pdk getPdk() {
        return fx;
    }

    /** The document's format version. */
    Version getVersion() {
        return version;
    }

    /**
     * Creates one measure for each measure of the part, with the time signature and the key in
     * force (the part's written key moved back to concert by its first staff's transposition),
     * and a measure number region for each run of consecutive measure numbers.
     */
    private void createMeasures(Element part) {
        StaffSpec staff = new StaffSpec(fx, version);
        int transposition = staff.load(fx.slotToInst((short) 1)) ? staff.getTransposeChromatic() : 0;
        MeasureSpec spec = new MeasureSpec(fx, version);
        NodeList measures = part.getElementsByTagName("measure");
        MeasNumberRegion region = null;
        int next = 0;
        timeSigChecked = new boolean[measures.getLength()];
        for (int i = 0; i < measures.getLength(); i++) {
            NodeList times = ((Element) measures.item(i)).getElementsByTagName("time");
            if (times.getLength() > 0 && !childText((Element) times.item(0), "beats").isEmpty()) {
                Element time = (Element) times.item(0);
                spec.setBeats((short) sum(childText(time, "beats")));
                spec.setDivbeat((short) (4096 / sum(childText(time, "beat-type"))));
            }
            NodeList keys = ((Element) measures.item(i)).getElementsByTagName("key");
            if (keys.getLength() > 0) {
                Element key = (Element) keys.item(0);
                int fifths = childText(key, "fifths").isEmpty() ? 0 : Integer.parseInt(childText(key, "fifths"));
                fifths = MeasureSpec.moveKey(fifths, -transposition);
                spec.setKeySig((short) ((childText(key, "mode").equals("minor") ? 0x100 : 0) | (fifths & 0xff)));
            }
            spec.create((short) (i + 1));
            String number = ((Element) measures.item(i)).getAttribute("number");
            if (!number.matches("-?\\d+")) {
                next++;
                continue;
            }
            if (region == null || Integer.parseInt(number) != next) {
                region = startRegion(region, (short) (i + 1), Integer.parseInt(number));
            }
            next = Integer.parseInt(number) + 1;
        }
        if (region != null) {
            region.setEndMeas((short) (measures.getLength() + 1));
            region.save();
        }
        createBarlines(measures);
    }

    /** Ends the last measure number region, if any, before the measure and starts one there. */
    private MeasNumberRegion startRegion(MeasNumberRegion last, short meas, int number) {
        if (last != null) {
            last.setEndMeas(meas);
            last.save();
        }
        MeasNumberRegion region = new MeasNumberRegion(fx, version);
        region.setStartMeas(meas);
        region.setOffset((short) (number - 1));
        region.create((short) -1, (short) 0);
        return region;
    }

    /** Creates the score's staff group of the given number over the slots first to last. */
    private void createGroup(short number, short first, short last) {
        GroupSpec group = new GroupSpec(fx, version);
        group.setStartInst(fx.slotToInst(first));
        group.setEndInst(fx.slotToInst(last));
        group.create((short) 0, number);
    }

    /** The text of the first child element of that name, "" if none. */
    static String childText(Element parent, String name) {
        NodeList children = parent.getElementsByTagName(name);
        return children.getLength() == 0 ? "" : children.item(0).getTextContent().trim();
    }

    /** The sum of a time signature's numbers, such as 3+2. */
    static int sum(String numbers) {
        int sum = 0;
        for (String number : numbers.split("\\+")) {
            sum += Integer.parseInt(number.trim());
        }
        return sum;
    }

    private Document parse(String path) throws DoletException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new ParserEntityResolver(fx));
            return builder.parse(new File(path));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new DoletException("cannot read " + path + ": " + e.getMessage());
        }
    }

    /** Reads the score's version, doctype and defaults before its parts are read. */
    private void readDefaults(Document doc) {
        Element score = doc.getDocumentElement();
        String number = score.getAttribute("version");
        importVersion = number.isEmpty() ? 10 : (int) Math.round(Double.parseDouble(number) * 10);
        usingOsfpvgSchema = doc.getDoctype() != null
            && String.valueOf(doc.getDoctype().getSystemId()).contains("osfpvg");
        Element scaling = (Element) score.getElementsByTagName("scaling").item(0);
        Position.setEvpuFactor(scaling == null ? Position.defaultEvpuFactor
            : DomTools.getDoubleText(DomTools.getFirstChild(scaling, "millimeters"), 0)
                / DomTools.getDoubleText(DomTools.getFirstChild(scaling, "tenths"), 1) * 288 / 25.4);
        layout = new Layout(fx, version, DomTools.getFirstChild(score, "defaults"));
        MusicText.setLayout(layout);
        Harmony.setLayout(layout);
        // A harmony without font attributes is in the word font (Harmony.addXmlFont writes them
        // only where the chord font differs), so its suffix is made in that font.
        Harmony.setChordFont(layout.getWordFont());
        InstUUID.initializeMaps(fx, version);
        articulationFont = defaultFont(ARTICULATION_FONT);
        percAcciFont = defaultFont(ACCIDENTAL_FONT);
        percNoteFont = defaultFont(PERCUSSION_FONT);
        tupletPrefs.load((short) 0);
        layerPrefs = new LayerPrefs[fx.getMaxLayers()];
        for (short layer = 0; layer < layerPrefs.length; layer++) {
            layerPrefs[layer] = new LayerPrefs(fx);
            layerPrefs[layer].load(layer);
        }
        NodeList wavyLines = score.getElementsByTagName("wavy-line");
        int open = 0;
        for (int i = 0; i < wavyLines.getLength(); i++) {
            String type = ((Element) wavyLines.item(i)).getAttribute("type");
            open += type.equals("start") ? 1 : type.equals("stop") ? -1 : 0;
        }
        wavyLinesAlwaysStop = open == 0;
    }

    /** The layout read from the score's defaults. */
    Layout getLayout() {
        return layout;
    }

    /** The default music font. */
    DefaultFontPrefs getMusicFont() {
        return layout.getMusicFont();
    }

    /** The default text font. */
    DefaultFontPrefs getTextFont() {
        return layout.getWordFont();
    }

    /** The text expressions made so far, by the key InputText.toString builds; unmapped 0. */
    StringIntHashMap getTextExpressions() {
        return textExpressions;
    }

    /** The width of lines such as brackets, in EFIX. */
    short getDefaultLineThickness() {
        return layout.getLineWidth("bracket");
    }

    /** The width of enclosures, in EFIX. */
    short getEnclosureWidth() {
        return layout.getLineWidth("enclosure");
    }

    /** The length of a dash of a dashed line, in EVPUs. */
    int getDefaultDashLength() {
        return 18;
    }

    /** The space between the dashes of a dashed line, in EVPUs. */
    int getDefaultDashSpace() {
        return 18;
    }

    /** The length of the hook of a bracket line, in EVPUs. */
    int getDefaultHookLength() {
        return 12;
    }

    /** The raw text number of the text a both-sides bracket shows, 0 while none was made. */
    short getBothBracketTextID() {
        return bothBracketTextID;
    }

    /** Sets the raw text number of the text a both-sides bracket shows. */
    void setBothBracketTextID(short bothBracketTextID) {
        this.bothBracketTextID = bothBracketTextID;
    }

    /** The MusicXML version of the file, times 10. */
    int getImportVersion() {
        return importVersion;
    }

    /** Whether the file's doctype names the osfpvg schema. */
    boolean isUsingOsfpvgSchema() {
        return usingOsfpvgSchema;
    }

    /**
     * Reads each measure's barlines into its measure (repeats, endings, barline style), then the
     * repeat wing style most of them voted for into the document's settings.
     */
    private void createBarlines(NodeList measures) {
        Barlines barlines = new Barlines(fx, version);
        InputRepeats repeats = new InputRepeats();
        MeasureSpec spec = new MeasureSpec(fx, version);
        for (int i = 0; i < measures.getLength(); i++) {
            spec.load((short) (i + 1));
            barlines.createForFinale((Element) measures.item(i), spec, repeats);
            spec.save();
        }
        if (barlines.isWingPollUsed()) {
            Settings71 wings = new Settings71(fx);
            wings.load();
            wings.setRepeatWingStyle(barlines.getWingPollWinner());
            wings.save();
        }
    }

    /** The default font preference of accidentals. */
    private static final short ACCIDENTAL_FONT = 19;

    /** The default font preference of articulations. */
    private static final short ARTICULATION_FONT = 27;

    /** The default font preference of percussion noteheads. */
    private static final short PERCUSSION_FONT = 28;

    private DefaultFontPrefs articulationFont = null;

    private DefaultFontPrefs percAcciFont = null;

    private DefaultFontPrefs percNoteFont = null;

    /** A default font of the document by its preference number. */
    private DefaultFontPrefs defaultFont(short prefNumber) {
        DefaultFontPrefs font = new DefaultFontPrefs(fx, version);
        font.load(prefNumber);
        return font;
    }

    /** The document's default font of articulations. */
    DefaultFontPrefs getArticulationFont() {
        return articulationFont;
    }

    /** The document's default font of accidentals, which special accidental glyphs are drawn in. */
    DefaultFontPrefs getPercAcciFont() {
        return percAcciFont;
    }

    /** The document's default font of percussion noteheads. */
    DefaultFontPrefs getPercNoteFont() {
        return percNoteFont;
    }

    /** The articulations made so far, by their names. */
    private final Map<String, Articulation> articulations = new HashMap<>();

    /** The articulations made so far, by their names. */
    Map<String, Articulation> getArticulations() {
        return articulations;
    }

    /** The chord suffixes made so far, by their chord names; unmapped -1. */
    private final StringIntHashMap chords = new StringIntHashMap(-1);

    /** The chord suffixes made so far, by their chord names; unmapped -1. */
    StringIntHashMap getChords() {
        return chords;
    }

    /** The characters of the accidental glyphs looked up so far. */
    private final Map<String, Character> accidentalChars = new HashMap<>();

    /** The character of an accidental glyph in the accidental font, 0 when it has none. */
    char getAccidentalChar(String glyph) {
        if (!accidentalChars.containsKey(glyph)) {
            FinaleFont font = FinaleFont.findFont(fx, percAcciFont.getFontName(), false, true);
            accidentalChars.put(glyph, (char) font.getAcciSymbol(glyph));
        }
        return accidentalChars.get(glyph);
    }

    /** The shape with nothing in it that blank stems show, 0 until one is needed. */
    private short blankStemID = 0;

    /** The shape blank stems show: one with nothing in it, made the first time it is asked for. */
    short getBlankStemID() {
        if (blankStemID == 0) {
            Shape blank = new Shape(fx);
            blank.create((short) -1);
            blankStemID = blank.getCmper();
        }
        return blankStemID;
    }

    /** The size in percent of a clef that changes in a measure. */
    short getClefPercent() {
        return 75;
    }

    /** The vertical offset of a clef that changes in a measure, in EVPUs. */
    short getClefOffset() {
        return 0;
    }

    /** The space between the dots of a note, in EVPUs. */
    short getSpaceBetweenDots() {
        return 18;
    }

    /** Whether every wavy line of the file that starts also stops. */
    private boolean wavyLinesAlwaysStop = true;

    /** Whether every wavy line of the file that starts also stops, so none needs ending by its notes. */
    boolean isWavyLinesAlwaysStop() {
        return wavyLinesAlwaysStop;
    }

    /** Whether each measure's length was already set from what a part has in it. */
    private boolean[] timeSigChecked = new boolean[0];

    /** Whether each measure's (0-based) length was already set from what a part has in it. */
    boolean[] getTimeSigChecked() {
        return timeSigChecked;
    }

    /** The document's tuplet preferences. */
    private final TupletPrefs tupletPrefs;

    /** The document's tuplet preferences. */
    TupletPrefs getTupletPrefs() {
        return tupletPrefs;
    }

    /** The vertical offset of a new tuplet's number and bracket, in EVPUs. */
    short getDefaultTupletOffsetY() {
        return tupletPrefs.getTupOffY();
    }

    /** The document's preferences of each layer. */
    private LayerPrefs[] layerPrefs = new LayerPrefs[0];

    /** The document's preferences of a layer (0-based). */
    LayerPrefs getLayerPrefs(short layer) {
        return layerPrefs[layer];
    }

    /**
     * Reads the measures of each part, in part-list order: the part is scanned, then each of its
     * measures is read into the document's frames. What a measure's reading found wrong does not
     * stop the others.
     *
     * @return what the measures found wrong, one measure after another, "" for nothing
     */
    private String importMeasures(List<PartFromXml> parts) {
        StringBuilder problems = new StringBuilder();
        for (PartFromXml part : parts) {
            part.scan();
            NodeList measures = part.getPart().getElementsByTagName("measure");
            for (short m = 1; m <= measures.getLength(); m++) {
                part.setFinaleMeasure(m);
                try {
                    new MeasureFromXml(fx, part, (Element) measures.item(m - 1), m).load();
                } catch (DoletException e) {
                    problems.append(problems.length() == 0 ? "" : "\n").append(e.getMessage());
                }
            }
        }
        return problems.toString();
    }
}
