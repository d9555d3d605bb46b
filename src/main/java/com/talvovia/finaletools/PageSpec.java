package com.talvovia.finaletools;

/**
 * The layout of one page: its scaling.
 */
final class PageSpec extends OtherNoInci {

    /** The scaling all pages share, 0 when they differ or there are none; see computeAll. */
    private static short allPercent = 0;

    private short percent = 100;

    PageSpec(Pdk fx, Version version) {
        super(fx, Extag.OT_PAGE_SPEC, version);
    }

    /** The page's scaling, in percent. */
    short getPercent() {
        return percent;
    }

    /** Sets the page's scaling, in percent. */
    void setPercent(short percent) {
        this.percent = percent;
    }

    /** Walks the document's pages and notes the scaling they all share (0 if they differ). */
    static void computeAll(Pdk fx, Version version) {
        PageSpec spec = new PageSpec(fx, version);
        short shared = 0;
        for (short page = 0; spec.next(page); page = spec.getCmper()) {
            if (shared != 0 && shared != spec.getPercent()) {
                allPercent = 0;
                return;
            }
            shared = spec.getPercent();
        }
        allPercent = shared;
    }

    /** The scaling all pages share, as the last computeAll found it; 0 when none. */
    static short getAllPercent() {
        return allPercent;
    }

    /** The page's first system. */
    private short firstSystem = 1;

    /** A page of the document. */
    PageSpec(Pdk fx) {
        this(fx, fx.getVersion());
    }

    /** The page's first system. */
    short getFirstSystem() {
        return firstSystem;
    }

    /** The page's size and margins, in EVPUs. */
    private int width = 0;

    private int height = 0;

    private short margLeft = 0;

    private short margRight = 0;

    private short margTop = 0;

    /** The page's width, in EVPUs. */
    int getWidth() {
        return width;
    }

    /** The page's height, in EVPUs. */
    int getHeight() {
        return height;
    }

    /** The page's left margin, in EVPUs. */
    short getMargLeft() {
        return margLeft;
    }

    /** The page's right margin, in EVPUs (negative inwards). */
    short getMargRight() {
        return margRight;
    }

    /** The page's top margin, in EVPUs (negative downwards). */
    short getMargTop() {
        return margTop;
    }

    /** Sets the page's width, in EVPUs. */
    void setWidth(int width) {
        this.width = width;
    }

    /** Sets the page's height, in EVPUs. */
    void setHeight(int height) {
        this.height = height;
    }
}
