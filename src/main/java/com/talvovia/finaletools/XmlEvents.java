package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The events of one measure of a part in the measure's order. The measure is walked in EDUs
 * through its divisions (which may change in the measure), backups and forwards; each note goes
 * to the staff and layer its voice has through the part's Voices (a voice Voices did not place
 * stays on the note's staff, on the layer of its number, counted round the layers); a chord note
 * follows its entry;
 * a gap before an entry of a layer gets a filler; and the entries of each staff and layer are
 * counted. What does not fit (an entry that starts before the layer's last one ends, a staff the
 * part does not have, a backup before the measure's start) is told after the walk.
 */
final class XmlEvents {

    /** The EDUs of the notated note types. */
    private static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        String[] names = {"1024th", "512th", "256th", "128th", "64th", "32nd", "16th", "eighth",
            "quarter", "half", "whole", "breve", "long"};
        for (int i = 0; i < names.length; i++) {
            TYPES.put(names[i], 4 << i);
        }
    }

    private final short staves;

    private final int layers;

    private final List<XmlEvent> list = new ArrayList<>();

    private final int[][] entries;

    private final boolean[][] visible;

    private int maxDivisions = 0;

    /** The divisions per quarter in force in the walk. */
    private int divisions = 1;

    /** The EDUs from the measure's start where the divisions in force took effect. */
    private int base = 0;

    /** The place of the walk in divisions from base. */
    private double position = 0;

    /** The events of a measure of a part with that many staves, none read yet. */
    XmlEvents(Pdk fx, short staves) {
        this.staves = staves;
        this.layers = fx.getMaxLayers();
        this.entries = new int[staves][layers];
        this.visible = new boolean[staves][layers];
    }

    /**
     * Reads the events of a measure of the part, starting with the part's divisions in force, and
     * sets the part's number of layers with entries on each staff.
     *
     * @throws DoletException after the walk, telling what did not fit (those events make nothing)
     */
    void assign(Element measure, PartFromXml part) throws DoletException {
        StringBuilder problems = new StringBuilder();
        int[][] end = new int[staves][layers];
        XmlEvent entry = null;
        short staff = 0;
        int furthest = 0;
        divisions = part.getDivisions();
        for (Node node = measure.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element e = (Element) node;
            String name = e.getTagName();
            int start = edus(position);
            Element voiceElement = DomTools.getFirstChild(e, "voice");
            if (name.equals("note") || name.equals("forward") && voiceElement != null) {
                boolean grace = DomTools.getFirstChild(e, "grace") != null;
                double duration = grace ? 0 : number(DomTools.getFirstChild(e, "duration"));
                int number = intText(DomTools.getFirstChild(e, "staff"), name.equals("note") ? 1 : staff + 1);
                if (number < 1 || number > staves) {
                    problems.append(" staff ").append(number).append(" of a part of ").append(staves).append(';');
                    list.add(new XmlEvent(e, start, (short) 0, staff, staff, (short) layers, slot(part, staff),
                        false, false, true));
                    position += duration;
                    continue;
                }
                short display = (short) (number - 1);
                staff = display;
                if (DomTools.getFirstChild(e, "chord") != null && entry != null) {
                    list.add(new XmlEvent(e, entry.getStart(), entry.getFinaleDuration(), entry.getStaff(), display,
                        entry.getLayer(), entry.getSlot(), false, !entry.isNoOutput(), entry.isNoOutput()));
                    continue;
                }
                int voice = intText(voiceElement, 1);
                short layerStaff = display;
                short layer = (short) Math.floorMod(voice - 1, layers);
                Voices voices = part.getVoices();
                if (voices != null && voice >= 1 && voice <= voices.getMax() && voices.getUsed(voice - 1)
                        && voices.getLayer(voice - 1) >= 0) {
                    layerStaff = voices.getStaff(voice - 1);
                    layer = voices.getLayer(voice - 1);
                }
                int length = edus(position + duration) - start;
                boolean overlaps = start < end[layerStaff][layer];
                if (overlaps) {
                    problems.append(" voice ").append(voice).append(" at ").append(start)
                        .append(" EDUs starts before its layer's last entry ends;");
                } else {
                    if (start > end[layerStaff][layer]) {
                        list.add(new XmlEvent(null, end[layerStaff][layer], (short) (start - end[layerStaff][layer]),
                            layerStaff, layerStaff, layer, slot(part, layerStaff), true, false, false));
                        entries[layerStaff][layer]++;
                    }
                    end[layerStaff][layer] = start + length;
                    entries[layerStaff][layer]++;
                    if (name.equals("note") && !e.getAttribute("print-object").equals("no")) {
                        visible[layerStaff][layer] = true;
                    }
                }
                short notated = name.equals("note") ? notated(e, length) : (short) length;
                entry = new XmlEvent(e, start, notated, layerStaff, display, layer, slot(part, layerStaff),
                    !overlaps, false, overlaps);
                list.add(entry);
                position += duration;
            } else {
                if (name.equals("backup")) {
                    position -= number(DomTools.getFirstChild(e, "duration"));
                    if (edus(position) < 0) {
                        problems.append(" a backup before the measure's start;");
                        position = -base * (double) divisions / 1024;
                    }
                } else if (name.equals("forward")) {
                    position += number(DomTools.getFirstChild(e, "duration"));
                } else if (name.equals("attributes") && DomTools.getFirstChild(e, "divisions") != null) {
                    int value = intText(DomTools.getFirstChild(e, "divisions"), 0);
                    if (value > 0) {
                        base = start;
                        position = 0;
                        divisions = value;
                    } else {
                        problems.append(" divisions ").append(value).append(';');
                    }
                }
                int number = intText(DomTools.getFirstChild(e, "staff"), staff + 1);
                short own = number >= 1 && number <= staves ? (short) (number - 1) : staff;
                list.add(new XmlEvent(e, edus(position), (short) 0, own, own, (short) layers, slot(part, own),
                    false, false, false));
            }
            furthest = Math.max(furthest, edus(position));
        }
        maxDivisions = (int) Math.round(furthest * (double) divisions / 1024);
        for (short s = 0; s < staves; s++) {
            part.setLayers(s, (short) getLayers(s));
        }
        if (problems.length() > 0) {
            throw new DoletException("measure " + measure.getAttribute("number") + ":" + problems);
        }
    }

    /** The events in the measure's order. */
    List<XmlEvent> getList() {
        return list;
    }

    /** The number of entries of a staff (0-based, of the part) and layer. */
    int getEntries(int staff, int layer) {
        return entries[staff][layer];
    }

    /** The number of layers with entries on a staff. */
    int getLayers(int staff) {
        int count = 0;
        for (int layer = 0; layer < layers; layer++) {
            count += entries[staff][layer] > 0 ? 1 : 0;
        }
        return count;
    }

    /** The number of layers with notes that are shown on a staff. */
    int getVisibleLayers(int staff) {
        int count = 0;
        for (int layer = 0; layer < layers; layer++) {
            count += visible[staff][layer] ? 1 : 0;
        }
        return count;
    }

    /** How far the measure's events reach, in the divisions in force at the measure's end. */
    int getMaxDivisions() {
        return maxDivisions;
    }

    /** The EDUs from the measure's start of a place of the walk. */
    private int edus(double place) {
        return base + (int) Math.round(place * 1024 / divisions);
    }

    /** The host slot of a staff of the part. */
    private static short slot(PartFromXml part, short staff) {
        return (short) (part.getStartSlot() + staff);
    }

    /**
     * The notated duration in EDUs of a note: of its type and dots; the length it takes in the
     * measure for a whole-measure rest or a note of no known type.
     */
    private static short notated(Element note, int length) {
        Element rest = DomTools.getFirstChild(note, "rest");
        Element type = DomTools.getFirstChild(note, "type");
        Integer edus = type == null ? null : TYPES.get(type.getTextContent().trim());
        if (edus == null || rest != null && rest.getAttribute("measure").equals("yes")) {
            return (short) length;
        }
        int value = edus;
        int dot = edus;
        for (Node node = note.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals("dot")) {
                dot /= 2;
                value += dot;
            }
        }
        return (short) value;
    }

    /** The whole number an element holds, the default when it is absent or holds none. */
    private static int intText(Element element, int defaultValue) {
        try {
            return element == null ? defaultValue : Integer.parseInt(element.getTextContent().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The number an element holds, 0 when it is absent or holds none. */
    private static double number(Element element) {
        try {
            return element == null ? 0 : Double.parseDouble(element.getTextContent().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
