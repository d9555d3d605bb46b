package com.talvovia.finaletools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.talvovia.util.StringIntHashMap;

/**
 * The import start: the host calls it to read a MusicXML file into its open document.
 */
public final class FinaleFromXml {

    /** Guard read by the code's own flow; always 0. */
    static int z = 0;

    /** Guard read by the code's own flow; always 0. */
    static int flag = 0;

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
    }

    /**
     * Reads a score-partwise MusicXML file into the open document: one staff for each staff of
     * each score-part, in part-list order, a staff group for each part-group, and the measures of
     * the first part with their measure number regions.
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
            startSlot += partFromXml.getStaves();
            if (firstPart == null) {
                firstPart = part;
            }
        }
        if (firstPart != null) {
            createMeasures(firstPart);
        }
        NodeList credits = score.getElementsByTagName("credit");
        for (int i = 0; i < credits.getLength(); i++) {
            new InputText((Element) credits.item(i), this, fx, version).createAllText();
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
        for (int i = 0; i < measures.getLength(); i++) {
            NodeList times = ((Element) measures.item(i)).getElementsByTagName("time");
            if (times.getLength() > 0) {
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
    private static int sum(String numbers) {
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
        layout = new Layout(fx, version, DomTools.getFirstChild(score, "defaults"));
        MusicText.setLayout(layout);
        Harmony.setLayout(layout);
        // A harmony without font attributes is in the word font (Harmony.addXmlFont writes them
        // only where the chord font differs), so its suffix is made in that font.
        Harmony.setChordFont(layout.getWordFont());
        InstUUID.initializeMaps(fx, version);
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
}
