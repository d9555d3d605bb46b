package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.talvovia.fonttools.FinaleFont;

/**
 * One run of a text in a single font, size and style. A run takes the style of its text's
 * raw text at the time its text is set, unless a font is set on it afterwards.
 */
final class TextPortion {

    private final MusicText parent;

    private final Pdk fx;

    private String text = "";

    private short fontID = 0;

    private short size = 0;

    private short efx = 0;

    private String fontName = "";

    private String name = "";

    private String symbolType = "";

    private boolean plainText = false;

    private boolean fullText = false;

    private boolean musicFont = false;

    private boolean musicTextFont = false;

    private boolean textFont = false;

    TextPortion(MusicText parent, Pdk fx) {
        this.parent = parent;
        this.fx = fx;
    }

    /** Marks the run as plain text: text with no caret commands before it. */
    void setPlainText(boolean plainText) {
        this.plainText = plainText;
    }

    /** Whether the run is plain text. */
    boolean isPlainText() {
        return plainText;
    }

    /** Sets the text and takes the style in force in the raw text being parsed. */
    void setText(String text) {
        this.text = text;
        RawText raw = parent.getRawText();
        if (raw != null) {
            fontID = raw.getFont();
            size = raw.getSize();
            efx = raw.getEfx();
        }
    }

    /** Appends to the text. */
    void appendText(String more) {
        text = text + more;
    }

    /** The text. */
    String getText() {
        return text;
    }

    /** Marks the run as holding the whole text of its raw text up to here. */
    void setFullText() {
        fullText = true;
    }

    /** Sets the font number. */
    void setFontID(short fontID) {
        this.fontID = fontID;
    }

    /** Sets the size. */
    void setSize(short size) {
        this.size = size;
    }

    /** Sets the font effects. */
    void setEfx(short efx) {
        this.efx = efx;
    }

    /**
     * Finds the run's font by number and tells music, music-text and text fonts apart; false
     * when the document has no font of that number.
     */
    boolean validate() {
        String found = fx.fontNumToName(fontID);
        if (found == null || found.isEmpty()) {
            return false;
        }
        fontName = found;
        musicFont = FinaleFont.isMusicFont(fx, fontName);
        musicTextFont = !musicFont && FinaleFont.isMusicTextFont(fontName);
        textFont = !musicFont && !musicTextFont;
        return true;
    }

    /** Whether the run is in a text font (after validate). */
    boolean isTextFont() {
        return textFont;
    }

    /** Whether the run is in a music font (after validate). */
    boolean isMusicFont() {
        return musicFont;
    }

    /** Whether the run is in a music text font (after validate). */
    boolean isMusicTextFont() {
        return musicTextFont;
    }

    /** Whether the run is in a handwritten (jazz) font. */
    boolean isJazz() {
        return FinaleFont.isHandwrittenFont(fx, fx.fontNumToName(fontID));
    }

    /** The font's name (after validate). */
    String getFontName() {
        return fontName;
    }

    /** Whether the run is bold. */
    boolean isBold() {
        return Efx.isBold(efx);
    }

    /** Whether the run is italic. */
    boolean isItalic() {
        return Efx.isItalic(efx);
    }

    /** Names a text run by its text, as the name of its direction needs. */
    void setRequiredName() {
        name = text.trim();
    }

    /** The run's name: its text (text runs) or the names of its symbols (music runs). */
    String getName() {
        return name;
    }

    /** The kind of element the last symbol made was: dynamics or other-direction. */
    String getSymbolType() {
        return symbolType;
    }

    /** A words element (credit-words for a credit) with the run's text, font and style. */
    Element createWords(Document document, boolean credit) {
        Element words = document.createElement(credit ? "credit-words" : "words");
        words.setTextContent(text);
        words.setAttribute("font-family", fontName);
        words.setAttribute("font-size", Short.toString(size));
        if (isBold()) {
            words.setAttribute("font-weight", "bold");
        }
        if (isItalic()) {
            words.setAttribute("font-style", "italic");
        }
        if (Efx.isUnderline(efx)) {
            words.setAttribute("underline", "1");
        }
        if (Efx.isStrikeout(efx)) {
            words.setAttribute("line-through", "1");
        }
        return words;
    }

    /**
     * A symbol element for a music font run: dynamics holding one element per dynamic the
     * font names the characters as (each name made of the dynamics letters), otherwise an
     * other-direction with the text.
     */
    Element createSymbol(Document document) {
        FinaleFont font = FinaleFont.findFont(fx, fontName, true, true);
        StringBuilder names = new StringBuilder();
        boolean dynamics = font != null && !text.isEmpty();
        for (int i = 0; dynamics && i < text.length(); i++) {
            String symbol = font.hasName(text.charAt(i)) ? font.getName(text.charAt(i)) : "";
            dynamics = symbol.matches("[pmfrsz]+");
            names.append(symbol);
        }
        name = names.toString();
        if (dynamics) {
            symbolType = "dynamics";
            Element element = document.createElement("dynamics");
            element.appendChild(document.createElement(name));
            return element;
        }
        symbolType = "other-direction";
        Element element = document.createElement("other-direction");
        element.setTextContent(text);
        return element;
    }

    /** A words element for a music text font run, with the font named. */
    Element createSymbolText(Document document) {
        symbolType = "words";
        name = text.trim();
        return createWords(document, false);
    }

    /** A words element for a run in the engraver text font, with the font named. */
    Element createEngravedText(Document document) {
        symbolType = "words";
        name = text.trim();
        return createWords(document, false);
    }
}
