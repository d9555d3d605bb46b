package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The lyrics of a part: for each kind (verse, chorus, section) and line, one raw text that holds
 * the line's syllables in order, made before the part's measures are read, and the number of the
 * line's syllables the measures have placed so far.
 */
final class PartLyrics {

    /** The kinds of lyrics, by their index. */
    static final int VERSE = 0;

    /** A chorus line. */
    static final int CHORUS = 1;

    /** A section line. */
    static final int SECTION = 2;

    /** The raw text tag of each kind. */
    private static final Extag[] TAGS = {Extag.TX_VERSE_LYRIC, Extag.TX_CHORUS_LYRIC, Extag.TX_SECTION_LYRIC};

    /** The document's default font preference of each kind. */
    private static final short[] FONTS = {9, 10, 11};

    private final List<Map<Integer, Short>> rawTexts = new ArrayList<>();

    private final List<Map<Integer, Short>> syllables = new ArrayList<>();

    /**
     * Scans the lyrics of a part and makes one raw text for each kind and line; a text part in
     * another font than the kind's is set in its own by caret commands.
     */
    PartLyrics(Pdk fx, Version version, Element part) {
        List<Map<Integer, StringBuilder>> texts = new ArrayList<>();
        List<Map<Integer, Element>> previous = new ArrayList<>();
        DefaultFontPrefs[] fonts = new DefaultFontPrefs[TAGS.length];
        for (int kind = 0; kind < TAGS.length; kind++) {
            texts.add(new HashMap<>());
            previous.add(new HashMap<>());
            rawTexts.add(new HashMap<>());
            syllables.add(new HashMap<>());
            fonts[kind] = new DefaultFontPrefs(fx, version);
            fonts[kind].load(FONTS[kind]);
        }
        NodeList lyrics = part.getElementsByTagName("lyric");
        for (int i = 0; i < lyrics.getLength(); i++) {
            Element lyric = (Element) lyrics.item(i);
            int kind = kind(lyric);
            int line = line(lyric);
            String text = getLyricText(fx, version, lyric, previous.get(kind).get(line), fonts[kind]);
            if (text.length() > 0) {
                texts.get(kind).computeIfAbsent(line, k -> new StringBuilder()).append(text);
                previous.get(kind).put(line, lyric);
            }
        }
        for (int kind = 0; kind < TAGS.length; kind++) {
            for (Map.Entry<Integer, StringBuilder> line : texts.get(kind).entrySet()) {
                RawText raw = new RawText(fx, version, TAGS[kind]);
                raw.setText(line.getValue().toString());
                raw.create((short) -1);
                rawTexts.get(kind).put(line.getKey(), raw.getRawTextNumber());
            }
        }
    }

    /** The kind of a lyric by its name: chorus, section, else verse. */
    private static int kind(Element lyric) {
        String name = lyric.getAttribute("name").toLowerCase();
        return name.equals("chorus") ? CHORUS : name.equals("section") ? SECTION : VERSE;
    }

    /** The line (0-based) of a lyric by its number, the first line when it has none. */
    private static int line(Element lyric) {
        return Math.max(DomTools.getIntAttribute(lyric, "number", 1), 1) - 1;
    }

    /** The raw text number of a line (0-based) of a kind, 0 for a line the part does not have. */
    short getRawtext(int kind, int line) {
        return rawTexts.get(kind).getOrDefault(line, (short) 0);
    }

    /** The number of syllables of a line of a kind placed so far. */
    short getSyllable(int kind, int line) {
        return syllables.get(kind).getOrDefault(line, (short) 0);
    }

    /** Sets the number of syllables of a line of a kind placed so far. */
    void setSyllable(int kind, int line, short count) {
        syllables.get(kind).put(line, count);
    }

    /**
     * The text of a lyric syllable: its text parts, joined at each elision by the elision's text
     * (a non-breaking space when it has none); "" when it has no text. After a previous syllable
     * of its line, the text starts with a hyphen if the previous one begins or continues a word,
     * else with a space. Given the line's font, a text part in another font is set in its own
     * font by caret commands and the line's font is set back after it.
     *
     * @param previous the line's syllable before, or null
     * @param font the line's font, or null for no fonts
     */
    static String getLyricText(Pdk fx, Version version, Element lyric, Element previous, DefaultFontPrefs font) {
        StringBuilder text = new StringBuilder();
        boolean any = false;
        for (Node node = lyric.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element part = (Element) node;
            String content = part.getTextContent();
            if (part.getTagName().equals("text")) {
                any |= content.length() > 0;
                DefaultFontPrefs own = font == null ? null : textFont(fx, version, part, font);
                if (own != null && !own.fontMatches(font)) {
                    content = own.carets() + content + font.carets();
                }
                text.append(content);
            } else if (part.getTagName().equals("elision")) {
                text.append(content.length() > 0 ? content : "\u00a0");
            }
        }
        if (!any) {
            return "";
        }
        if (previous != null) {
            String syllabic = FinaleFromXml.childText(previous, "syllabic");
            text.insert(0, syllabic.equals("begin") || syllabic.equals("middle") ? "-" : " ");
        }
        return text.toString();
    }

    /** The font a text part names by its family, size, weight and style, on the line's font. */
    private static DefaultFontPrefs textFont(Pdk fx, Version version, Element part, DefaultFontPrefs font) {
        DefaultFontPrefs own = new DefaultFontPrefs(fx, version);
        own.copyFrom(font);
        String family = part.getAttribute("font-family");
        if (!family.isEmpty()) {
            own.setFont(FontInfo.fontNameToNum(fx, version, family.split(",")[0].trim()));
        }
        if (!part.getAttribute("font-size").isEmpty()) {
            own.setSize((short) DomTools.getIntAttribute(part, "font-size", own.getSize()));
        }
        if (!part.getAttribute("font-weight").isEmpty()) {
            own.setEfx(Efx.setBold(own.getEfx(), part.getAttribute("font-weight").equals("bold")));
        }
        if (!part.getAttribute("font-style").isEmpty()) {
            own.setEfx(Efx.setItalic(own.getEfx(), part.getAttribute("font-style").equals("italic")));
        }
        return own;
    }
}
