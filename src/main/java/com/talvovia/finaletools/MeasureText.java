/*
 * Holds one measure-text detail record: a block, x and y displacements and a flag word whose bit 0
 * marks an annotation. Reading, iteration and deletion come from Detail, keyed by cmper1, cmper2
 * and inci, and deleteAll uses that iteration to remove records group by group.
 */
package com.talvovia.finaletools;

/**
 * Detail sub-class implementing the DT_MEASURE_TEXT subpart of the detail
 * catalog.
 *
 */
final class MeasureText extends Detail {

    private short block = 0;
    private short xdisp = 0;
    private short ydisp = 0;
    /**
     * setFlag replaces the whole bit set, while setAnnotation changes only bit 0 and keeps the
     * other bits.
     */
    private short flag = 0;
    private static final String errorMessage;

    // The error message is stored XOR-encoded.
    static {
        char chars[] = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 != 0 ? ((char) (i % 5 != 1 ? ((char) (i % 5 != 2 ? ((char) (i % 5 != 3 ? '3' : '{')) : '\u007f')) : ']')) : '[');
        }
        errorMessage = new String(chars).intern();
    }

    MeasureText(Pdk finaleDocument) {
        super(finaleDocument, Extag.DT_MEASURE_TEXT);
    }

    /**
     * The bit operators work on int, so the result is cast back to short; for example, clearing
     * bit 2 in 0b101 gives 0b001, and setting bit 2 in 0b001 gives 0b101.
     */
    private void setFlagBit(short bit, boolean setBit) {
        if (setBit) {
            flag = (short) (flag | bit);
        } else {
            flag = (short) (flag & ~bit);
        }
    }

    public short getBlock() {
        return block;
    }

    public void setBlock(short block) {
        this.block = block;
    }

    public short getFlag() {
        return flag;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public short getXdisp() {
        return xdisp;
    }

    public void setXdisp(short xdisp) {
        this.xdisp = xdisp;
    }

    public short getYdisp() {
        return ydisp;
    }

    public void setYdisp(short ydisp) {
        this.ydisp = ydisp;
    }

    public boolean isAnnotation() {
        return (flag & Flags.ANNOTATION) != 0;
    }

    public void setAnnotation(boolean isannotation) {
        setFlagBit(Flags.ANNOTATION, isannotation);
    }

    /**
     * Delete all measure text, expression annotations, etc. from the document
     *
     * @param fx the pdk object to use in reading/writing from the current
     * Finale Document
     */
    public static void deleteAll(Pdk fx) {
        try {
            MeasureText mt = new MeasureText(fx);
            boolean noMoreItems = false;
            short currentCmper1 = 0;
            short currentCmper2 = 0;
            short currentInci = 0;

            // Each pass handles one cmper1/cmper2 group, then resumes the scan from the last key
            // recorded for it.
            while (!noMoreItems) {
                if (mt.next(currentCmper1, currentCmper2, currentInci)) {
                    currentCmper1 = mt.getCmper1();
                    currentCmper2 = mt.getCmper2();

                    // Keeps advancing while records share the same cmper pair, leaving currentInci
                    // at the last inci seen; it stops on a record of another pair or when next
                    // fails.
                    do {
                        currentInci = mt.getInci();
                    } while (mt.next(currentCmper1, currentCmper2, currentInci)
                            && mt.getCmper1() == currentCmper1
                            && mt.getCmper2() == currentCmper2);

                    // Walks from that inci down to 0, and an inci that fails to load is skipped.
                    for (short inci = currentInci; inci >= 0; inci--) {
                        if (mt.load(currentCmper1, currentCmper2, inci)) {
                            mt.delete();
                        }
                    }
                } else {
                    noMoreItems = true;
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, errorMessage);
        }
    }

    private interface Flags {

        short ANNOTATION = 1 << 0;
    }
}
