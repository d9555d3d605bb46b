package com.talvovia.finaletools;

/**
 * The text of a text repeat style, one for each repeat number.
 */
final class TextRepeatStyleText extends OtherString {

    private transient String encoding = "";

    TextRepeatStyleText(Pdk fx) {
        super(fx, Extag.OT_TEXT_REPEAT_STYLE_TEXT);
    }

    /** The encoding the text is read in. */
    String getEncoding() {
        return encoding;
    }

    /** Sets the encoding the text is read in. */
    void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
