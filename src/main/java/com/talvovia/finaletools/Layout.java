package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The layout a MusicXML document gives in its defaults: page size, line widths and the default
 * word and music fonts.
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
        if (e != null && !e.getAttribute("font-size").isEmpty()) {
            points = (int) Math.round(Double.parseDouble(e.getAttribute("font-size")));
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
}
