package com.talvovia.finaletools;

/**
 * A record of the document that holds one string for each cmper.
 */
abstract class OtherString extends OtherNoInci {

    private String text = "";

    OtherString(Pdk fx, Extag tag) {
        super(fx, tag);
    }

    OtherString(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** The record's string. */
    String getText() {
        return text;
    }

    /** Sets the record's string. */
    void setText(String text) {
        this.text = text;
    }
}
