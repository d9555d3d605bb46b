package com.talvovia.finaletools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.talvovia.mxl.OsfMetadata;

/**
 * The export start: the host calls it to write its open document as a MusicXML file.
 */
public final class FinaleToXml {

    private final Pdk fx;

    private final Version version;

    /** Whether the file is saved with its metadata. */
    private boolean saveAsOsf = false;

    /** An exporter of the host's open document. */
    public FinaleToXml(Pdk fx) {
        this.fx = fx;
        this.version = fx.getVersion();
    }

    /** Writes the open document as a score-partwise MusicXML file, without metadata (see below). */
    public void exportFile(String path) throws DoletException {
        exportFile(path, null);
    }

    /**
     * Writes the open document as a score-partwise MusicXML file: the part-list (part-groups from
     * the staff groups, a score-part for each part: a staff, or the staves that share its name),
     * then each part with the document's measures, each measure's notes written by MeasureToXml.
     * With metadata given, the file is saved with its metadata, which export fills from the
     * document before the parts: the file info and the first key and time signature.
     */
    public void exportFile(String path, OsfMetadata metadata) throws DoletException {
        saveAsOsf = metadata != null;
        try {
            Barlines.initializeSettings(fx, version);
            initializeStatics();
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element score = doc.createElement("score-partwise");
            score.setAttribute("version", "3.0");
            doc.appendChild(score);
            writeHeader(doc, score);
            short measures = 0;
            MeasureSpec spec = new MeasureSpec(fx, version);
            while (spec.next(measures)) {
                measures = spec.getCmper();
            }
            short instruments = 0;
            while (fx.slotToInst((short) (instruments + 1)) != 0) {
                instruments++;
            }
            loadMeasureTables(measures, instruments);
            loadLayerPrefs();
            generalPrefs = new GeneralPrefs(fx, version);
            generalPrefs.load();
            if (metadata != null) {
                saveMetadata(metadata);
            }
            Element partList = doc.createElement("part-list");
            score.appendChild(partList);
            OutputGroups groups = new OutputGroups(fx, version, doc, instruments);
            groups.initialize();
            loadArticulations(doc);
            pageItems = new PageItems(fx, version, doc);
            List<PartToXml> parts = new ArrayList<>();
            short slot = 1;
            while (slot <= instruments) {
                short staves = PartToXml.countStaves(fx, version, slot);
                appendGroups(partList, groups, slot, true);
                PartToXml part = new PartToXml(this, doc, slot, staves, parts.size() + 1);
                part.writeScorePart(partList);
                parts.add(part);
                slot += staves;
                appendGroups(partList, groups, (short) (slot - 1), false);
            }
            for (PartToXml part : parts) {
                part.load(measures);
            }
            write(doc, path);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new DoletException("cannot write " + path + ": " + e.getMessage());
        }
    }

    /** The host's open document. */
    Pdk getPdk() {
        return fx;
    }

    /** The document's format version. */
    Version getVersion() {
        return version;
    }

    /** Adds a part-group element for each group that starts (or stops) at the slot. */
    private void appendGroups(Element partList, OutputGroups groups, short slot, boolean start) {
        for (int i = 0; i < groups.getCount(); i++) {
            GroupSpec group = groups.getGroup(i);
            if (fx.instToSlot(start ? group.getStartInst() : group.getEndInst()) == slot) {
                partList.appendChild(group.createPartGroup(start ? "start" : "stop", i + 1));
            }
        }
    }

    /**
     * Writes the work's title, composer and rights from the document's file info, and a credit
     * for each text attached to a page.
     */
    private void writeHeader(Document doc, Element score) {
        PageSpec.computeAll(fx, version);
        StaffSystemSpec.computeAll(fx, version);
        Position.computeOriginalEvpuFactor(fx, version);
        String title = RawText.getTitleText();
        if (!title.isEmpty()) {
            Element work = doc.createElement("work");
            work.appendChild(doc.createElement("work-title")).setTextContent(title);
            score.appendChild(work);
        }
        Element identification = doc.createElement("identification");
        String composer = RawText.getComposerText();
        if (!composer.isEmpty()) {
            Element creator = doc.createElement("creator");
            creator.setAttribute("type", "composer");
            creator.setTextContent(composer);
            identification.appendChild(creator);
        }
        String rights = RawText.getCopyrightText();
        if (!rights.isEmpty()) {
            identification.appendChild(doc.createElement("rights")).setTextContent(rights);
        }
        if (identification.hasChildNodes()) {
            score.appendChild(identification);
        }
        PageText pageText = new PageText(fx, version);
        TextBlock block = new TextBlock(fx, version);
        for (short page = 0, inci = 0; pageText.next(page, inci);
                page = pageText.getCmper(), inci = pageText.getInci()) {
            if (block.load(pageText.getBlock())) {
                MusicText text = new MusicText(fx, version);
                text.createXmlCredit(doc, block);
                if (text.getCredit() != null) {
                    text.getCredit().setAttribute("page", Short.toString(pageText.getCmper()));
                    score.appendChild(text.getCredit());
                }
            }
        }
    }

    private static void write(Document doc, String path) throws TransformerException {
        Transformer out = TransformerFactory.newInstance().newTransformer();
        out.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Recordare//DTD MusicXML 3.0 Partwise//EN");
        out.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.musicxml.org/dtds/partwise.dtd");
        out.setOutputProperty(OutputKeys.INDENT, "yes");
        out.transform(new DOMSource(doc), new StreamResult(new File(path)));
    }

    /** The MusicXML version written, times 10. */
    int getSaveVersion() {
        return RawText.getSaveVersion();
    }

    /** Whether the file is saved with its metadata. */
    boolean isSaveAsOsf() {
        return saveAsOsf;
    }

    /** The document's articulation definitions, by Short.toString of their numbers. */
    private final Map<String, Articulation> articulations = new HashMap<>();

    /** Loads each articulation definition of the document into the articulations. */
    private void loadArticulations(Document doc) {
        articulations.clear();
        ArticulationDefinition definition = new ArticulationDefinition(fx);
        for (short cmper = 0; definition.next(cmper); cmper = definition.getCmper()) {
            Articulation articulation = new Articulation(fx, version);
            articulation.loadFromFinale(doc, definition.getCmper());
            articulations.put(Short.toString(definition.getCmper()), articulation);
        }
    }

    /** The document's articulation definitions, by Short.toString of their numbers. */
    Map<String, Articulation> getArticulations() {
        return articulations;
    }

    /** The MusicXML document being written, null before the export starts. */
    private Document doc = null;

    /**
     * The MusicXML document the export writes, as far as it got: the host reads it when the export
     * stops before the file is written.
     */
    Document getDocument() {
        return doc;
    }

    /** The layout export writes with: that of a document without defaults. */
    private Layout layout = null;

    /** The layout export writes with. */
    Layout getLayout() {
        return layout;
    }

    /**
     * Sets the statics the code reads before any part: the layout of texts and chords, the chord
     * font, the line styles of glissandos, tab slides and bends, the file info that texts insert,
     * and the instrument sound maps.
     */
    private void initializeStatics() {
        layout = new Layout(fx, version, null);
        MusicText.setLayout(layout);
        Harmony.setLayout(layout);
        Harmony.setChordFont(layout.getWordFont());
        Settings92 lines = new Settings92(fx);
        lines.load();
        SmartShape.setGlissandoLineID(lines.getGlissandoStyle());
        SmartShape.setTabSlideLineID(lines.getTabSlideStyle());
        SmartShape.setGuitarBendLineID(lines.getGuitarBendStyle());
        RawText.setTitleText(RawText.getFileInfo(fx, version, RawText.FileInfoID.TITLE));
        RawText.setComposerText(RawText.getFileInfo(fx, version, RawText.FileInfoID.COMPOSER));
        RawText.setCopyrightText(RawText.getFileInfo(fx, version, RawText.FileInfoID.COPYRIGHT));
        RawText.setDescriptionText(RawText.getFileInfo(fx, version, RawText.FileInfoID.DESCRIPTION));
        InstUUID.initializeMaps(fx, version);
    }

    /** Each measure's spec, by measure (index 0 unused). */
    private MeasureSpec[] measureSpecs = new MeasureSpec[1];

    /** Each measure's beat chart, by measure (index 0 unused). */
    private BeatChart[] beatCharts = new BeatChart[1];

    /** The system each measure is on, 0 where the document has none, by measure. */
    private short[] systems = new short[1];

    /** The page each measure is on, 0 where the document has none, by measure. */
    private short[] pages = new short[1];

    /** Whether a measure is the first (or last) of its system, by measure. */
    private boolean[] firstOnSystem = new boolean[1];

    private boolean[] lastOnSystem = new boolean[1];

    /** Whether a measure starts a page, by measure. */
    private boolean[] newPage = new boolean[1];

    /** Whether a measure starts (or is inside, after its first measure) a multimeasure rest. */
    private boolean[] startsMultimeasureRest = new boolean[1];

    private boolean[] inMultimeasureRest = new boolean[1];

    /** The width of each measure's right barline, in EVPUs, by measure. */
    private double[] rightBarlineWidths = new double[1];

    /** The width of each measure in tenths, 0 while unknown, by measure; the first part sets it. */
    private int[] measureWidths = new int[1];

    /** The left edge of each measure on its page, in EVPUs, negative while unknown, by measure. */
    private double[] measureLefts = new double[1];

    /** The right edge of the last measure placed, in EVPUs, negative while unknown. */
    private double lastMeasureRight = -1.0;

    /** The EDUs the first measure lacks of its time signature: a pickup's missing part. */
    private int pickupOffset = 0;

    /**
     * Reads what the measures need before any part: their specs and beat charts, the system and
     * page each is on, the multimeasure rests, the right barlines' widths and the pickup. The
     * score has the given number of staves.
     */
    private void loadMeasureTables(short measures, short instruments) {
        int n = measures + 1;
        measureSpecs = new MeasureSpec[n];
        beatCharts = new BeatChart[n];
        systems = new short[n];
        pages = new short[n];
        firstOnSystem = new boolean[n];
        lastOnSystem = new boolean[n];
        newPage = new boolean[n];
        startsMultimeasureRest = new boolean[n];
        inMultimeasureRest = new boolean[n];
        rightBarlineWidths = new double[n];
        measureWidths = new int[n];
        measureLefts = new double[n];
        Arrays.fill(measureLefts, -1.0);
        lastMeasureRight = -1.0;
        Barlines barlines = new Barlines(fx, version);
        topStaff = fx.slotToInst((short) 1);
        bottomStaff = fx.slotToInst(instruments);
        for (short m = 1; m < n; m++) {
            measureSpecs[m] = new MeasureSpec(fx, version);
            measureSpecs[m].load(m);
            beatCharts[m] = new BeatChart(fx, m);
            createBarlines(barlines, measureSpecs[m]);
            rightBarlineWidths[m] = barlines.getRightBarWidth();
        }
        StaffSystemSpec system = new StaffSystemSpec(fx, version);
        for (short s = 0; system.next(s); s = system.getCmper()) {
            for (int m = Math.max(1, system.getStartMeas()); m < Math.min(n, system.getEndMeas()); m++) {
                systems[m] = system.getCmper();
                firstOnSystem[m] = m == system.getStartMeas();
                lastOnSystem[m] = m == system.getEndMeas() - 1;
            }
        }
        PageSpec page = new PageSpec(fx, version);
        for (short p = 0; page.next(p); p = page.getCmper()) {
            for (int m = 1; m < n; m++) {
                if (systems[m] > 0 && systems[m] >= page.getFirstSystem()) {
                    pages[m] = page.getCmper();
                    newPage[m] = firstOnSystem[m] && systems[m] == page.getFirstSystem();
                }
            }
        }
        MultimeasureRest rest = new MultimeasureRest(fx);
        for (short m = 0; rest.next(m); m = rest.getCmper()) {
            if (rest.getCmper() < n) {
                startsMultimeasureRest[rest.getCmper()] = true;
            }
            for (int inside = rest.getCmper() + 1; inside < Math.min(n, rest.getStopBefore()); inside++) {
                inMultimeasureRest[inside] = true;
            }
        }
        pickupOffset = measures > 0 ? computePickupOffset() : 0;
    }

    /** The score's first and last staff, which a barline spans. */
    private short topStaff = 0;

    private short bottomStaff = 0;

    /** Makes a measure's barlines, spanning the score (or the part the host shows). */
    void createBarlines(Barlines barlines, MeasureSpec spec) {
        barlines.createXml(doc, spec, layout, fx.getCurrentPartID() != 0, topStaff, bottomStaff);
    }

    /**
     * The EDUs measure 1 lacks of its time signature when every layer of every staff with entries
     * there holds less than the measure (a pickup); 0 when no staff has entries in measure 1.
     */
    private int computePickupOffset() {
        int duration = fx.getMeasureDuration(fx.slotToInst((short) 1), (short) 1);
        int longest = -1;
        Tgf tgf = new Tgf(fx, version);
        for (short slot = 1; fx.slotToInst(slot) != 0; slot++) {
            for (short layer = 0; layer < fx.getMaxLayers(); layer++) {
                tgf.load(InstrumentUsed.GLOBAL, slot, (short) 1, layer, true);
                int held = 0;
                for (int i = 0; i < tgf.getNumEntries(); i++) {
                    if (!tgf.getEntry(i).isV2()) {
                        held += tgf.getEntry(i).getActdur();
                    }
                }
                if (tgf.getNumEntries() > 0) {
                    longest = Math.max(longest, held);
                }
                tgf.free();
            }
        }
        return longest < 0 ? 0 : Math.max(0, duration - longest);
    }

    /** The current measure: the one whose system and page numbers are given. */
    private short currentMeasure = 0;

    /** Sets the measure the parts are writing (before each MeasureToXml load). */
    void setCurrentMeasure(short measure) {
        currentMeasure = measure;
    }

    /** The spec of a measure. */
    MeasureSpec getMeasureSpec(short measure) {
        return measureSpecs[measure];
    }

    /** The beat chart of a measure. */
    BeatChart getBeatChart(short measure) {
        return beatCharts[measure];
    }

    /** The system a measure is on, 0 where the document has none. */
    short getWhichSystem(short measure) {
        return measure > 0 && measure < systems.length ? systems[measure] : 0;
    }

    /** The system of the current measure. */
    short getSystemNumber() {
        return getWhichSystem(currentMeasure);
    }

    /** The page of the current measure, 0 where the document has none. */
    short getPageNumber() {
        return pages[currentMeasure];
    }

    /** Whether a measure is the first of its system. */
    boolean isFirstMeasureOnSystem(short measure) {
        return firstOnSystem[measure];
    }

    /** Whether a measure is the last of its system. */
    boolean isLastMeasureOnSystem(int measure) {
        return measure > 0 && measure < lastOnSystem.length && lastOnSystem[measure];
    }

    /** Whether a measure starts a page. */
    boolean isNewPage(short measure) {
        return newPage[measure];
    }

    /** Whether a multimeasure rest starts at a measure. */
    boolean isStartsMultimeasureRest(short measure) {
        return startsMultimeasureRest[measure];
    }

    /** Whether a measure is inside a multimeasure rest, after its first measure. */
    boolean isInMultimeasureRest(short measure) {
        return inMultimeasureRest[measure];
    }

    /** The EDUs the first measure lacks of its time signature (a pickup), 0 for none. */
    int getPickupOffset() {
        return pickupOffset;
    }

    /** The width of a measure's right barline, in EVPUs. */
    double getRightBarlineWidth(short measure) {
        return rightBarlineWidths[measure];
    }

    /** The width of a measure in tenths, 0 while unknown. */
    int getMeasureWidth(short measure) {
        return measureWidths[measure];
    }

    /** Sets the width of a measure in tenths. */
    void setMeasureWidth(short measure, int width) {
        measureWidths[measure] = width;
    }

    /** The left edge of a measure on its page, in EVPUs, negative while unknown. */
    double getMeasureLeft(short measure) {
        return measureLefts[measure];
    }

    /** Sets the left edge of a measure on its page, in EVPUs. */
    void setMeasureLeft(short measure, double left) {
        measureLefts[measure] = left;
    }

    /** The right edge of the last measure placed, in EVPUs, negative while unknown. */
    double getLastMeasureRight() {
        return lastMeasureRight;
    }

    /** Sets the right edge of the last measure placed, in EVPUs. */
    void setLastMeasureRight(double right) {
        lastMeasureRight = right;
    }

    /** The preferences of each layer, by layer. */
    private LayerPrefs[] layerPrefs = new LayerPrefs[0];

    /** Loads the preferences of each layer. */
    private void loadLayerPrefs() {
        layerPrefs = new LayerPrefs[fx.getMaxLayers()];
        for (short layer = 0; layer < layerPrefs.length; layer++) {
            layerPrefs[layer] = new LayerPrefs(fx);
            layerPrefs[layer].load(layer);
        }
    }

    /** The preferences of a layer (0-based). */
    LayerPrefs getLayerPrefs(short layer) {
        return layerPrefs[layer];
    }

    /** The document's general preferences: grace notes, beams and floating rests. */
    private GeneralPrefs generalPrefs = null;

    /** Whether flagged grace notes are always slashed, so that a grace group is never broken. */
    boolean isAlwaysSlashGrace() {
        return generalPrefs.isAlwaysSlashGrace();
    }

    /** Whether secondary beams extend over rests. */
    boolean isSecondaryBeamsOverRest() {
        return generalPrefs.isSecondaryBeamsOverRest();
    }

    /** Whether rests do not float: a layer's rest offset applies to every rest. */
    boolean isNoFloatRests() {
        return generalPrefs.isNoFloatRests();
    }

    /** The music texts of the text expressions attached to notes, by Short.toString of their numbers. */
    private final Map<String, MusicText> noteTextExpressions = new HashMap<>();

    /** The music texts of the text expressions attached to notes, by Short.toString of their numbers. */
    Map<String, MusicText> getNoteTextExpressions() {
        return noteTextExpressions;
    }

    /** The texts attached to pages, placed with the measures. */
    private PageItems pageItems = null;

    /** The texts attached to pages, placed with the measures. */
    PageItems getPageItems() {
        return pageItems;
    }

    /** Whether a tempo was written. */
    private boolean anyTempo = false;

    /** Notes that a tempo was written. */
    void setAnyTempo(boolean anyTempo) {
        this.anyTempo = anyTempo;
    }

    /**
     * Fills the metadata saved with the file from the document: title, composer, rights and
     * description from the file info, and measure 1's key and time signature.
     */
    private void saveMetadata(OsfMetadata osf) {
        OutputMetadata metadata = new OutputMetadata();
        metadata.setTitle(RawText.getTitleText());
        metadata.setComposerCreator(RawText.getComposerText());
        metadata.setRights(RawText.getCopyrightText());
        metadata.setDescription(RawText.getDescriptionText());
        if (measureSpecs.length > 1) {
            metadata.setXmlKey(PartToXml.createKey(doc, measureSpecs[1]));
            metadata.setXmlTime(PartToXml.createTime(doc, measureSpecs[1]));
        }
        metadata.saveToOsf(osf);
    }
}
