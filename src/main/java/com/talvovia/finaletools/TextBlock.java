package com.talvovia.finaletools;

/**
 * A text block of the document: it names the raw text (tag and number) that holds its text.
 */
final class TextBlock extends OtherNoInci {

    private short textID = 0;

    private short textTag = 0;

    private boolean wordWrap = true;

    private short lineSpacing = 0;

    TextBlock(Pdk fx, Version version) {
        super(fx, Extag.OT_TEXT_BLOCK, version);
    }

    /** The number of the raw text. */
    short getTextID() {
        return textID;
    }

    /** Sets the number of the raw text. */
    void setTextID(short textID) {
        this.textID = textID;
    }

    /** The low half of the raw text's tag. */
    short getTextTag() {
        return textTag;
    }

    /** Sets the low half of the raw text's tag. */
    void setTextTag(short textTag) {
        this.textTag = textTag;
    }

    /** Gives an imported block the layout of a new one: no word wrap, single line spacing. */
    void setImportDefaults() {
        wordWrap = false;
        lineSpacing = 100;
    }
}
