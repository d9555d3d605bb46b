package com.talvovia.finaletools;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The layout a MusicXML document gives in its defaults: page size, line widths and the default
 * word and music fonts; and, as its measures are read, the layout of its pages, systems and the
 * staves in each system.
 */
final class Layout {

    private final Pdk fx;

    private final Version version;

    private final Element defaults;

    private final DefaultFontPrefs wordFont;

    private final DefaultFontPrefs musicFont;

    /** The layout of a document's defaults element (null: a document with no defaults). */
    Layout(Pdk fx, Version version, Element defaults) {
        this.fx = fx;
        this.version = version;
        this.defaults = defaults;
        this.wordFont = font("word-font", 12);
        this.musicFont = font("music-font", 24);
    }

    /** The first descendant of the defaults of that name, or null. */
    private Element find(String name) {
        if (defaults == null) {
            return null;
        }
        NodeList found = defaults.getElementsByTagName(name);
        return found.getLength() == 0 ? null : (Element) found.item(0);
    }

    /**
     * A font of the defaults, from its family (the first named; none: the document's font 0) and
     * its size in points.
     */
    private DefaultFontPrefs font(String name, int points) {
        Element e = find(name);
        String family = "";
        if (e != null && !e.getAttribute("font-family").isEmpty()) {
            family = e.getAttribute("font-family").split(",")[0].trim();
        }
        if (e != null) {
            points = DomTools.getIntAttribute(e, "font-size", points);
        }
        DefaultFontPrefs prefs = new DefaultFontPrefs(fx, version);
        prefs.setFont(family.isEmpty() ? 0 : FontInfo.fontNameToNum(fx, version, family));
        prefs.setSize((short) points);
        return prefs;
    }

    /** The default font of words. */
    DefaultFontPrefs getWordFont() {
        return wordFont;
    }

    /** The default music font. */
    DefaultFontPrefs getMusicFont() {
        return musicFont;
    }

    /** A length of the page layout in EVPUs; tenths are converted with the EVPU factor. */
    private double pageLength(String name, double tenths) {
        Element e = find(name);
        return DomTools.getDoubleText(e, tenths) * Position.getEvpuFactor();
    }

    /** The page width in EVPUs (letter size at 40 tenths to 7.2143 mm when the defaults give none). */
    double getPageWidth() {
        return pageLength("page-width", 1197);
    }

    /** The page height in EVPUs (letter size when the defaults give none). */
    double getPageHeight() {
        return pageLength("page-height", 1549);
    }

    /** The width of one type of line of the defaults' appearance, in EFIX (1/64 EVPU). */
    short getLineWidth(String type) {
        double tenths = 1.25;
        if (defaults != null) {
            NodeList widths = defaults.getElementsByTagName("line-width");
            for (int i = 0; i < widths.getLength(); i++) {
                Element w = (Element) widths.item(i);
                if (w.getAttribute("type").equals(type)) {
                    tenths = DomTools.getDoubleText(w, tenths);
                }
            }
        }
        return (short) Math.round(tenths * Position.getEvpuFactor() * 64);
    }

    /** The layout of the staves in each system, by the system's number (null: a system with none). */
    private final ArrayList<StaffSet> staffSets = new ArrayList<>();

    /** The layout of the staves in each system, by the system's number. */
    ArrayList<StaffSet> getStaffSets() {
        return staffSets;
    }

    /** The layout of the staves in a system, made for all the document's staves when first asked for. */
    private StaffSet staffSet(short system) {
        while (staffSets.size() <= system) {
            staffSets.add(null);
        }
        if (staffSets.get(system) == null) {
            short slots = 0;
            while (fx.slotToInst((short) (slots + 1)) != 0) {
                slots++;
            }
            staffSets.set(system, new StaffSet(fx, version, system, slots,
                (int) Math.round(pageLength("staff-distance", 65))));
        }
        return staffSets.get(system);
    }

    /** The slot index (0-based) in a staff layout of a staff of a part that an element numbers. */
    private static int inci(Element element, PartFromXml part) {
        int number = DomTools.getIntAttribute(element, "number", 1);
        return number >= 1 && number <= part.getStaves() ? part.getStartSlot() + number - 2 : -1;
    }

    /** The part's staves in the part's system start as they were in the system before. */
    void loadFromPreviousSystem(PartFromXml part) {
        short system = part.getSystemNumber();
        if (system < 1 || system > staffSets.size() || staffSets.get(system - 1) == null) {
            return;
        }
        StaffSet current = staffSet(system);
        for (int staff = 0; staff < part.getStaves(); staff++) {
            current.loadFromPreviousSet(staffSets.get(system - 1), part.getStartSlot() + staff - 1);
        }
    }

    /** A staff layout of a part: the staff's distance from the one above in the part's system. */
    void loadFromStaffLayout(Element staffLayout, PartFromXml part) {
        Element distance = DomTools.getFirstChild(staffLayout, "staff-distance");
        int inci = inci(staffLayout, part);
        if (distance != null && inci >= 0) {
            staffSet(part.getSystemNumber()).setNewDistance(inci,
                (int) Math.round(DomTools.getDoubleText(distance, 0) * Position.getEvpuFactor()));
        }
    }

    /**
     * Staff details of a part: the staff's lines, its size in percent, and whether it is shown,
     * in the part's system.
     */
    void loadFromStaffDetails(Element details, PartFromXml part) {
        int inci = inci(details, part);
        if (inci < 0) {
            return;
        }
        StaffSet set = staffSet(part.getSystemNumber());
        Element lines = DomTools.getFirstChild(details, "staff-lines");
        if (lines != null) {
            set.setStaffLines(inci, DomTools.getIntText(lines, 5));
        }
        Element size = DomTools.getFirstChild(details, "staff-size");
        if (size != null) {
            int percent = (int) Math.round(DomTools.getDoubleText(size, 100));
            set.setStaffSize(inci, percent);
            set.setStaffPercent(inci, (short) percent);
        }
        set.setNotDisplayed(inci, details.getAttribute("print-object").equals("no"));
    }

    /** A page layout: the page's height and width, on the document's page of that number. */
    void loadFromPageLayout(Element pageLayout, short page, short system) {
        PageSpec spec = new PageSpec(fx, version);
        boolean exists = spec.load(page);
        Element height = DomTools.getFirstChild(pageLayout, "page-height");
        Element width = DomTools.getFirstChild(pageLayout, "page-width");
        if (height != null) {
            spec.setHeight((int) Math.round(DomTools.getDoubleText(height, 0) * Position.getEvpuFactor()));
        }
        if (width != null) {
            spec.setWidth((int) Math.round(DomTools.getDoubleText(width, 0) * Position.getEvpuFactor()));
        }
        if (exists) {
            spec.save();
        } else {
            spec.create(page);
        }
    }

    /**
     * A system layout: the system's distance from the one above (its top margin, downwards) and,
     * where the system sets its own style (the first of a page), its left and right margins
     * (the right one inwards), on the document's system of that number.
     */
    void loadFromSystemLayout(Element systemLayout, short system, boolean styleOverrides) {
        StaffSystemSpec spec = new StaffSystemSpec(fx, version);
        boolean exists = spec.load(system);
        Element distance = DomTools.getFirstChild(systemLayout, "system-distance");
        if (distance != null) {
            spec.setTop((short) -Math.round(DomTools.getDoubleText(distance, 0) * Position.getEvpuFactor()));
        }
        Element margins = DomTools.getFirstChild(systemLayout, "system-margins");
        if (styleOverrides && margins != null) {
            spec.setLeft((short) Math.round(DomTools.getDoubleText(DomTools.getFirstChild(margins, "left-margin"), 0)
                * Position.getEvpuFactor()));
            spec.setRight((short) -Math.round(DomTools.getDoubleText(DomTools.getFirstChild(margins, "right-margin"), 0)
                * Position.getEvpuFactor()));
        }
        if (exists) {
            spec.save();
        } else {
            spec.create(system);
        }
    }
}
