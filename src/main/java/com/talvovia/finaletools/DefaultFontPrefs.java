package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * A default font of the document (music, text, articulation, percussion... one preference
 * number each): its font number, size and efx.
 */
final class DefaultFontPrefs extends Prefs {

    /** The font number in the document's font table. */
    private short font = 0;

    /** The size in points. */
    private short size = 0;

    /** The efx flags (see {@link Efx}). */
    private short efx = 0;

    private final Pdk fx;

    private final Version version;

    /**
     * @param fx the document
     * @param version the document's version
     */
    DefaultFontPrefs(Pdk fx, Version version) {
        super(fx, Extag.PF_DEFAULT_FONT_PREFS, version);
        this.fx = fx;
        this.version = version;
    }

    /** @return the font number */
    short getFont() {
        return font;
    }

    /** @param font the font number */
    void setFont(short font) {
        this.font = font;
    }

    /** @return the size */
    short getSize() {
        return size;
    }

    /** @param size the size */
    void setSize(short size) {
        this.size = size;
    }

    /** @return the efx flags */
    short getEfx() {
        return efx;
    }

    /** @param efx the efx flags */
    void setEfx(short efx) {
        this.efx = efx;
    }

    /**
     * Takes the font, size and efx of another default font.
     *
     * @param other the font to copy
     */
    void copyFrom(DefaultFontPrefs other) {
        font = other.font;
        size = other.size;
        efx = other.efx;
    }

    /**
     * @return the name of the font, "" when the document has no such font
     */
    String getFontName() {
        FontInfo info = new FontInfo(fx, version);
        return info.load(font) ? info.getFontName() : "";
    }

    /**
     * The caret commands that set this font, size and efx at the start of a text.
     *
     * @return the caret commands
     */
    String carets() {
        FontInfo info = new FontInfo(fx, version);
        info.load(font);
        return info.carets(false) + SizeFont.sizeCarets(size) + Efx.carets(efx, version);
    }

    /**
     * Whether another default font has the same font, size and efx.
     *
     * @param other the font to compare
     * @return true when they match
     */
    boolean fontMatches(DefaultFontPrefs other) {
        return font == other.font && size == other.size && efx == other.efx;
    }

    /**
     * Writes onto an element the MusicXML font attributes of another font where it differs from
     * this one (the default word font): family, size (scaled unless absolute), weight and style.
     *
     * @param element the element that takes the attributes
     * @param scaling the page and system scaling of the size
     * @param other the font to write
     */
    void addFontAttributes(Element element, double scaling, DefaultFontPrefs other) {
        if (other.font != font && !other.getFontName().isEmpty()) {
            element.setAttribute("font-family", other.getFontName());
        }
        if (other.size != size) {
            double points = Efx.isAbsolute(other.efx) ? other.size : other.size * scaling;
            element.setAttribute("font-size", Double.toString(Math.round(points * 100) / 100.0));
        }
        if (Efx.isBold(other.efx) != Efx.isBold(efx)) {
            element.setAttribute("font-weight", Efx.isBold(other.efx) ? "bold" : "normal");
        }
        if (Efx.isItalic(other.efx) != Efx.isItalic(efx)) {
            element.setAttribute("font-style", Efx.isItalic(other.efx) ? "italic" : "normal");
        }
    }
}
