package com.talvovia.finaletools;

/**
 * A text repeat placed in a measure (cmper): its style (repeat number) and its target, a
 * measure or, when it jumps to a mark, the repeat number of the mark.
 */
final class TextRepeat extends Other {

    private short repnum = 0;

    private short target = 0;

    private boolean jumpToMark = false;

    private final Pdk fx;

    TextRepeat(Pdk fx, Version version) {
        super(fx, version.GE(Version.FIN_2K5) ? Extag.OT_TEXT_REPEAT_2005 : Extag.OT_TEXT_REPEAT, version);
        this.fx = fx;
    }

    /** The repeat number: its style and text. */
    short getRepnum() {
        return repnum;
    }

    /** The target: a measure, or the repeat number of a mark. */
    short getTarget() {
        return target;
    }

    /** Whether the target is a mark rather than a measure. */
    boolean isJumpToMark() {
        return jumpToMark;
    }

    /**
     * The measure the repeat jumps to: the target measure, or the first measure holding a text
     * repeat of the target's repeat number (0 when there is none).
     */
    int getTargetMeasure(FinaleToXml xml) {
        if (!jumpToMark) {
            return target;
        }
        TextRepeat mark = new TextRepeat(fx, getVersion());
        for (short m = 0, i = 0; mark.next(m, i); m = mark.getCmper(), i = mark.getInci()) {
            if (mark.getRepnum() == target) {
                return mark.getCmper();
            }
        }
        return 0;
    }
}
