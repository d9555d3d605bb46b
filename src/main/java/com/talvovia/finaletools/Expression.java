package com.talvovia.finaletools;

/**
 * An expression definition of the document, one for each cmper, with the fields that text and
 * shape expressions share.
 */
abstract class Expression extends OtherNoInci {

    private short flag = 0;

    Expression(Pdk fx, Extag tag, Version version) {
        super(fx, tag, version);
    }

    /** The expression's flag bits. */
    short getFlag() {
        return flag;
    }

    /** Sets the expression's flag bits. */
    void setFlag(short flag) {
        this.flag = flag;
    }
}
