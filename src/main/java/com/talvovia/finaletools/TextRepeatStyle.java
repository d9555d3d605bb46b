package com.talvovia.finaletools;

/**
 * The style of a text repeat, one for each repeat number: its font and what its pound sign shows.
 */
final class TextRepeatStyle extends OtherNoInci {

    private short font = 0;

    private short size = 0;

    private short efx = 0;

    private boolean enclosed = false;

    private boolean poundMeasure = false;

    private boolean poundMark = false;

    private boolean useThisFont = true;

    TextRepeatStyle(Pdk fx, Version version) {
        super(fx, Extag.OT_TEXT_REPEAT_STYLE, version);
    }

    /** The font number. */
    short getFont() {
        return font;
    }

    /** The font size. */
    short getSize() {
        return size;
    }

    /** The font effects bits. */
    short getEfx() {
        return efx;
    }

    /** Whether the text is enclosed. */
    boolean isEnclosed() {
        return enclosed;
    }

    /** Whether the pound sign shows the target's measure number. */
    boolean isPoundMeasure() {
        return poundMeasure;
    }

    /** Whether the pound sign shows the text of the target repeat. */
    boolean isPoundMark() {
        return poundMark;
    }

    /** Whether the inserted target text takes this style's font rather than the target's. */
    boolean isUseThisFont() {
        return useThisFont;
    }
}
