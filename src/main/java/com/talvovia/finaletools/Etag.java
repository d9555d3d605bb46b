package com.talvovia.finaletools;

/**
 * The kind of a host tag: the record category an Extag belongs to, the text block tag, and the
 * instructions of a shape's path. Each kind has its own value; an Extag's value carries it in its
 * high half.
 */
enum Etag {
    ZERO(0),
    OTHER(1),
    OTHER_2INCI(2),
    OTHER_3INCI(3),
    OTHER_4INCI(4),
    OTHER_5INCI(5),
    OTHER_6INCI(6),
    OTHER_7INCI(7),
    OTHER_8INCI(8),
    OTHER_11INCI(11),
    OTHER_13INCI(13),
    OTHER_STRING(16),
    OTHER_NULL_TERM_ARRAY(17),
    SPECIAL_OTHER(18),
    DETAIL(32),
    DETAIL_2INCI(33),
    DETAIL_3INCI(34),
    DETAIL_STRING(35),
    SPECIAL_DETAIL(36),
    ENTRY_DETAIL(48),
    ENTRY_DETAIL_2INCI(49),
    ENTRY_DETAIL_3INCI(50),
    TEXT(64),
    PREFS(80),
    GLOBALS(96),
    ST_START_OBJECT(257),
    ST_LINE_WIDTH(258),
    ST_RMOVE_TO(259),
    ST_RLINE_TO(260),
    ST_SET_DASH(261),
    ST_STROKE(262),
    ST_SET_FONT(263),
    ST_DRAW_CHAR(264),
    /** The tag of a text block holding a text expression: the low half of TX_TEXT_EXPRESSION. */
    TTP_TEXT_EXPRESSION(0x7870);

    private final int value;

    Etag(int value) {
        this.value = value;
    }

    /** The kind's value, 0 to 0x7FFF. */
    int getValue() {
        return value;
    }

    /**
     * The shape instruction with the given value; ZERO, the path terminator, for any other value.
     */
    static Etag getShapeTag(int value) {
        for (Etag tag : values()) {
            if (tag.value == value && (tag == ZERO || tag.name().startsWith("ST_"))) {
                return tag;
            }
        }
        return ZERO;
    }
}
