package com.talvovia.finaletools;

/**
 * A text block attached to a page (cmper: the page): a credit of the score, placed by its
 * offsets in EVPUs and its alignments.
 */
final class PageText extends Other {

    private short block = 0;

    private int xdisp = 0;

    private int ydisp = 0;

    private short hPos = 0;

    private short vPos = 0;

    private short justify = 0;

    private final Pdk fx;

    PageText(Pdk fx, Version version) {
        super(fx, Extag.OT_PAGE_TEXT, version);
        this.fx = fx;
    }

    /** The cmper of the text block holding the text. */
    short getBlock() {
        return block;
    }

    /** 0 left, 1 center, 2 right (also top, middle, bottom). */
    private static short align(String s) {
        switch (s) {
            case "center":
            case "middle":
                return 1;
            case "right":
            case "bottom":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Adds a credit to a page: the text goes into a new raw text and text block, the position
     * (in tenths) is kept in EVPUs.
     */
    boolean addCredit(String text, String encoding, double x, double y, String justify,
            String halign, String valign, short page) {
        RawText rt = new RawText(fx, getVersion(), Extag.TX_TEXT_BLOCK);
        rt.setEncoding(encoding);
        rt.setText(text);
        if (!rt.create((short) -1)) {
            return false;
        }
        TextBlock tb = new TextBlock(fx, getVersion());
        tb.setImportDefaults();
        tb.setTextTag(Extag.TX_TEXT_BLOCK.getLowValue());
        tb.setTextID(rt.getRawTextNumber());
        if (!tb.create((short) -1)) {
            return false;
        }
        this.block = tb.getCmper();
        this.xdisp = (int) Math.round(x * Position.getEvpuFactor());
        this.ydisp = (int) Math.round(y * Position.getEvpuFactor());
        this.justify = align(justify);
        this.hPos = align(halign.isEmpty() ? justify : halign);
        this.vPos = align(valign);
        return create(page, (short) -1);
    }

    /** The horizontal offset on the page (EVPUs). */
    int getXdisp() {
        return xdisp;
    }

    /** The vertical offset on the page (EVPUs). */
    int getYdisp() {
        return ydisp;
    }
}
