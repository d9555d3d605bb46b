package com.talvovia.finaletools;

/**
 * Utility class for the efx of a font: the flags for its style (bold, italic, underline,
 * strikeout), for a hidden text and for an absolute size, held in the low byte that
 * {@link SizeEfx} packs beside the size.
 */
final class Efx {

    /** Bold style. */
    static final short BOLD = 0x01;

    /** Italic style. */
    static final short ITALIC = 0x02;

    /** Underlined style. */
    static final short UNDERLINE = 0x04;

    /** Struck out style. */
    static final short STRIKEOUT = 0x08;

    /** The size is absolute: it is not scaled with the page or the system. */
    static final short ABSOLUTE = 0x10;

    /** The text is hidden. */
    static final short HIDDEN = 0x20;

    /** The style flags, all clear for a plain style. */
    static final short STYLES = BOLD | ITALIC | UNDERLINE | STRIKEOUT;

    /** Sets or clears one flag. */
    private static short set(short efx, short flag, boolean on) {
        return (short) (on ? efx | flag : efx & ~flag);
    }

    /**
     * @param efx the efx
     * @return whether the size is absolute
     */
    static boolean isAbsolute(short efx) {
        return (efx & ABSOLUTE) != 0;
    }

    /**
     * @param efx the efx
     * @return whether the style is bold
     */
    static boolean isBold(short efx) {
        return (efx & BOLD) != 0;
    }

    /**
     * @param efx the efx
     * @return whether the style is italic
     */
    static boolean isItalic(short efx) {
        return (efx & ITALIC) != 0;
    }

    /**
     * @param efx the efx
     * @return whether the style is underlined
     */
    static boolean isUnderline(short efx) {
        return (efx & UNDERLINE) != 0;
    }

    /**
     * @param efx the efx
     * @return whether the style is struck out
     */
    static boolean isStrikeout(short efx) {
        return (efx & STRIKEOUT) != 0;
    }

    /**
     * @param efx the efx
     * @param absolute whether the size is absolute
     * @return the efx with the flag set or cleared
     */
    static short setAbsolute(short efx, boolean absolute) {
        return set(efx, ABSOLUTE, absolute);
    }

    /**
     * @param efx the efx
     * @param bold whether the style is bold
     * @return the efx with the flag set or cleared
     */
    static short setBold(short efx, boolean bold) {
        return set(efx, BOLD, bold);
    }

    /**
     * @param efx the efx
     * @param italic whether the style is italic
     * @return the efx with the flag set or cleared
     */
    static short setItalic(short efx, boolean italic) {
        return set(efx, ITALIC, italic);
    }

    /**
     * @param efx the efx
     * @param underline whether the style is underlined
     * @return the efx with the flag set or cleared
     */
    static short setUnderline(short efx, boolean underline) {
        return set(efx, UNDERLINE, underline);
    }

    /**
     * @param efx the efx
     * @param strikeout whether the style is struck out
     * @return the efx with the flag set or cleared
     */
    static short setStrikeout(short efx, boolean strikeout) {
        return set(efx, STRIKEOUT, strikeout);
    }

    /**
     * @param efx the efx
     * @param hidden whether the text is hidden
     * @return the efx with the flag set or cleared
     */
    static short setHidden(short efx, boolean hidden) {
        return set(efx, HIDDEN, hidden);
    }

    /**
     * @param efx the efx
     * @param plain true to clear every style flag; false leaves the efx as it is
     * @return the efx, plain if asked
     */
    static short setPlain(short efx, boolean plain) {
        return plain ? (short) (efx & ~STYLES) : efx;
    }

    /**
     * The caret command that sets the efx in a text, in the form of {@link SizeFont#sizeCarets}:
     * the command text around the value is hidden there and stays empty here.
     *
     * @param efx the efx
     * @param version the document's version
     * @return the caret command
     */
    static String carets(short efx, Version version) {
        final StringBuffer carets = new StringBuffer("");
        carets.append(efx);
        carets.append("");
        return carets.toString();
    }
}
