package com.talvovia.finaletools;

import java.io.File;
import java.util.HashMap;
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

    /**
     * Writes the open document as a score-partwise MusicXML file: a part for each staff of the
     * score's staff list, each with the document's measures, and a part-group for each staff group.
     */
    public void exportFile(String path) throws DoletException {
        try {
            Barlines.initializeSettings(fx, version);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element score = doc.createElement("score-partwise");
            score.setAttribute("version", "3.0");
            doc.appendChild(score);
            writeHeader(doc, score);
            Element partList = doc.createElement("part-list");
            score.appendChild(partList);
            short measures = 0;
            MeasureSpec spec = new MeasureSpec(fx, version);
            while (spec.next(measures)) {
                measures = spec.getCmper();
            }
            short instruments = 0;
            while (fx.slotToInst((short) (instruments + 1)) != 0) {
                instruments++;
            }
            OutputGroups groups = new OutputGroups(fx, version, doc, instruments);
            groups.initialize();
            loadArticulations(doc);
            for (short slot = 1; slot <= instruments; slot++) {
                appendGroups(partList, groups, slot, true);
                new PartToXml(this, doc, slot, slot).load(partList, measures);
                appendGroups(partList, groups, slot, false);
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
        String title = RawText.getFileInfo(fx, version, RawText.FileInfoID.TITLE);
        if (!title.isEmpty()) {
            Element work = doc.createElement("work");
            work.appendChild(doc.createElement("work-title")).setTextContent(title);
            score.appendChild(work);
        }
        Element identification = doc.createElement("identification");
        String composer = RawText.getFileInfo(fx, version, RawText.FileInfoID.COMPOSER);
        if (!composer.isEmpty()) {
            Element creator = doc.createElement("creator");
            creator.setAttribute("type", "composer");
            creator.setTextContent(composer);
            identification.appendChild(creator);
        }
        String rights = RawText.getFileInfo(fx, version, RawText.FileInfoID.COPYRIGHT);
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
}
