package com.talvovia.finaletools;

/**
 * A multimeasure rest, keyed by its first measure: it stands for the measures before stopBefore.
 */
final class MultimeasureRest extends OtherNoInci {

    private short stopBefore = 0;

    MultimeasureRest(Pdk fx) {
        super(fx, Extag.OT_MULTIMEASURE_REST);
    }

    /** The measure after the rest's last measure. */
    short getStopBefore() {
        return stopBefore;
    }
}
