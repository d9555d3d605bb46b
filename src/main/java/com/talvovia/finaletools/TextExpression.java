package com.talvovia.finaletools;

/**
 * A text expression definition. Before 2K4 it holds its text, font and encoding itself; from 2K4
 * on its text is a raw text named by a text block (textIDKey).
 */
final class TextExpression extends Expression {

    private String text = "";

    private String encoding = "";

    private short sizeFont = 0;

    private short efx = 0;

    private short textIDKey = 0;

    private short measExprAlign = 0;

    private short noteExprAlign = 0;

    private short vertNoteAlign = 0;

    private short poundReplace = 0;

    private short categoryID = 0;

    private boolean newEnclosure = false;

    private boolean enclosed = false;

    private boolean noPrint = false;

    private boolean directive = false;

    private final Pdk fx;

    TextExpression(Pdk fx, Version version) {
        super(fx, Extag.OT_TEXT_EXPRESSION, version);
        this.fx = fx;
    }

    /** The text (before 2K4). */
    String getText() {
        return text;
    }

    /** Sets the text. */
    void setText(String text) {
        this.text = text;
    }

    /** The encoding of the text. */
    String getEncoding() {
        return encoding;
    }

    /** The font number. */
    short getFont() {
        return SizeFont.getFont(sizeFont);
    }

    /** The font size. */
    short getSize() {
        return SizeFont.getSize(sizeFont);
    }

    /** Sets size and font, packed as SizeFont.set packs them. */
    void setSizeFont(short sizeFont) {
        this.sizeFont = sizeFont;
    }

    /**
     * Sets the font from a MusicXML font family and the text's encoding; false when the family
     * is empty.
     */
    boolean setXmlFontFamily(String family, String encoding, Version version) {
        if (family.isEmpty()) {
            return false;
        }
        sizeFont = SizeFont.setFont(sizeFont, FontInfo.fontNameToNum(fx, version, family));
        this.encoding = encoding;
        return true;
    }

    /** Sets the size from a MusicXML font size in points. */
    void setXmlFontSize(double points) {
        sizeFont = SizeFont.setSize(sizeFont, (short) Math.round(points));
    }

    /** The font effects bits. */
    short getEfx() {
        return efx;
    }

    /** Sets the font effects bits. */
    void setEfx(short efx) {
        this.efx = efx;
    }

    /** The cmper of the text block holding the text (2K4 on). */
    short getTextIDKey() {
        return textIDKey;
    }

    /** Sets the cmper of the text block. */
    void setTextIDKey(short textIDKey) {
        this.textIDKey = textIDKey;
    }

    /** The alignment in the measure: 0 left, 1 center, 2 right. */
    short getMeasExprAlign() {
        return measExprAlign;
    }

    /** Sets the alignment in the measure. */
    void setMeasExprAlign(short measExprAlign) {
        this.measExprAlign = measExprAlign;
    }

    /** The alignment on the note: 0 left, 1 center, 2 right. */
    short getNoteExprAlign() {
        return noteExprAlign;
    }

    /** Sets the alignment on the note. */
    void setNoteExprAlign(short noteExprAlign) {
        this.noteExprAlign = noteExprAlign;
    }

    /** Sets the vertical alignment on the note. */
    void setVertNoteAlign(short vertNoteAlign) {
        this.vertNoteAlign = vertNoteAlign;
    }

    /** Sets what the pound sign in the text is replaced by. */
    void setPoundReplace(short poundReplace) {
        this.poundReplace = poundReplace;
    }

    /** Whether the expression has its own enclosure record (TextExpEnclosure at its cmper). */
    boolean isNewEnclosure() {
        return newEnclosure;
    }

    /** Sets whether the expression has its own enclosure record. */
    void setNewEnclosure(boolean newEnclosure) {
        this.newEnclosure = newEnclosure;
    }

    /** Whether the text is drawn enclosed (before 2K4). */
    boolean isEnclosed() {
        return enclosed || newEnclosure;
    }

    /** Whether the text is hidden in print. */
    boolean isNoPrint() {
        return noPrint;
    }

    /** Whether the text is a directive. */
    boolean isDirective() {
        return directive;
    }

    /**
     * The MusicXML enclosure of the text: "none", or from the enclosure record's sides (2: square
     * or rectangle, 1: circle or oval, by its aspect).
     */
    String getXmlEnclosure() {
        TextExpEnclosure record = new TextExpEnclosure(fx);
        if (!newEnclosure || !record.load(getCmper())) {
            return "none";
        }
        Enclosure encl = record.getEnclosure();
        if (encl.getSides() == 2) {
            return encl.isEqualAspect() ? "square" : "rectangle";
        }
        if (encl.getSides() == 1) {
            return encl.isEqualAspect() ? "circle" : "oval";
        }
        return "none";
    }

    /**
     * Creates the expression at the next free cmper from the text set on it: from 2K4 on the text
     * goes into a new raw text and text block. Enclosure, justification, directive, category and the
     * sound's playback are taken from the arguments.
     */
    boolean addDirection(String encoding, InputSound sound, String enclosure, String justify,
            String halign, String directive, short categoryID, FinaleFromXml importer) {
        this.encoding = encoding;
        this.directive = directive.equals("yes");
        this.categoryID = categoryID;
        String align = halign.isEmpty() ? justify : halign;
        measExprAlign = (short) (align.equals("center") ? 1 : align.equals("right") ? 2 : 0);
        noteExprAlign = measExprAlign;
        if (sound != null) {
            sound.apply(this);
        }
        if (getVersion().GE(Version.FIN_2K4)) {
            RawText rt = new RawText(fx, getVersion(), Extag.TX_TEXT_EXPRESSION);
            rt.setEncoding(encoding);
            rt.setText(text);
            if (!rt.create((short) -1)) {
                return false;
            }
            TextBlock block = new TextBlock(fx, getVersion());
            block.setImportDefaults();
            block.setTextTag((short) Etag.TTP_TEXT_EXPRESSION.getValue());
            block.setTextID(rt.getRawTextNumber());
            if (!block.create((short) -1)) {
                return false;
            }
            textIDKey = block.getCmper();
        }
        boolean shaped = !enclosure.isEmpty() && !enclosure.equals("none");
        newEnclosure = shaped;
        if (!create((short) -1)) {
            return false;
        }
        if (shaped) {
            TextExpEnclosure record = new TextExpEnclosure(fx);
            Enclosure encl = record.getEnclosure();
            boolean round = enclosure.equals("circle") || enclosure.equals("oval");
            encl.setSides((short) (round ? 1 : 2));
            encl.setEqualAspect(enclosure.equals("circle") || enclosure.equals("square"));
            return record.create(getCmper());
        }
        return true;
    }
}
