package com.talvovia.finaletools;

/**
 * The enclosure drawn around a text expression, one for each expression cmper.
 */
final class TextExpEnclosure extends OtherNoInci {

    private final Enclosure enclosure = new Enclosure();

    TextExpEnclosure(Pdk fx) {
        super(fx, Extag.OT_TEXT_EXP_ENCLOSURE);
    }

    /** The enclosure. */
    Enclosure getEnclosure() {
        return enclosure;
    }

}
