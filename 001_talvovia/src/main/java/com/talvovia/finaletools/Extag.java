/*
 * Defines a fixed set of immutable tag constants, each pairing an Etag category with a
 * two-character code and a display name. The static block creates every constant through the
 * private constructor. The constructor packs the category's value into the high 16 bits of an int
 * and the two characters into the low 16 bits. That packed int is the only thing equals and
 * hashCode look at, so tags compare by value rather than identity and work as hash keys. Display
 * names and the separator used by toString come from string literals passed through decodeChars
 * and then decodeString. The separator is set before the static block runs because static
 * initializers execute in textual order.
 */
package com.talvovia.finaletools;

/**
 * The class is final and its constructor is private, so the constants below are the only instances
 * the shown code creates. Callers reach them through the public fields and read them through
 * getValue, getLowValue, getCode and toString.
 */
final class Extag
{
    /**
     * Every OT_ constant is created in the static block with an Etag whose name contains OTHER:
     * plain, SPECIAL_, _STRING or an _nINCI variant. Each field is a blank final, so the compiler
     * requires the static block to assign it exactly once.
     */
    public static final Extag OT_ALLOTMENT;

    public static final Extag OT_ARTICULATION_DEFINITION;

    public static final Extag OT_BACKWARD_REPEAT;

    public static final Extag OT_BEAT_CHART_ELEMENT;

    public static final Extag OT_BOOKMARK;

    public static final Extag OT_CHORD_SUFFIX;

    public static final Extag OT_COMPOSITE_TIME_LOWER;

    public static final Extag OT_COMPOSITE_TIME_UPPER;

    public static final Extag OT_CUSTOM_LINE_DEFINITION;

    public static final Extag OT_DRUM_STAFF;

    public static final Extag OT_DRUM_STAFF_STYLE;

    public static final Extag OT_ENDING_REPEAT;

    public static final Extag OT_ENDING_REPEAT_TEXT;

    public static final Extag OT_EXECUTABLE_SHAPE_DEF;

    public static final Extag OT_EXECUTABLE_SHAPE_SAMPLES;

    public static final Extag OT_FREEZE_MEASURES;

    public static final Extag OT_INSTRUMENT_USED;

    public static final Extag OT_MEAS_NUMBER_REGION;

    public static final Extag OT_MEASURE_SPEC;

    public static final Extag OT_NAME_POS_ABBRV;

    public static final Extag OT_NAME_POS_FULL;

    public static final Extag OT_NAME_POS_ABBRV_STYLE;

    public static final Extag OT_NAME_POS_FULL_STYLE;

    public static final Extag OT_MULTIMEASURE_REST;

    public static final Extag OT_PAGE_SPEC;

    public static final Extag OT_PAGE_TEXT;

    public static final Extag OT_PERCUSSION_MAP_TITLE;

    public static final Extag OT_PLAY_DUMP;

    public static final Extag OT_PLAY_DUMP_SHAPE;

    public static final Extag OT_REPEAT_ENCLOSURE;

    public static final Extag OT_SCORE_EXPRESSION;

    public static final Extag OT_SEPARATE_BACKWARD_REPEAT_PLACEMENT;

    public static final Extag OT_SEPARATE_ENDING_REPEAT_PLACEMENT;

    public static final Extag OT_SEPARATE_ENDING_REPEAT_TEXT_PLACEMENT;

    public static final Extag OT_SEPARATE_SCORE_EXPRESSION_PLACEMENT;

    public static final Extag OT_SHAPE;

    public static final Extag OT_SHAPE_EXPRESSION;

    public static final Extag OT_SHAPE_EXPRESSION_2004;

    public static final Extag OT_SMART_SHAPE;

    public static final Extag OT_SMART_SHAPE_2004;

    public static final Extag OT_SMART_SHAPE_MEAS_MARK;

    public static final Extag OT_STAFF_LIST_FORCE_PARTS;

    public static final Extag OT_STAFF_LIST_FORCE_SCORE;

    public static final Extag OT_STAFF_LIST_NAME;

    public static final Extag OT_STAFF_LIST_PARTS;

    public static final Extag OT_STAFF_LIST_SCORE;

    public static final Extag OT_STAFF_SPEC;

    public static final Extag OT_STAFF_STYLE;

    public static final Extag OT_STAFF_STYLE_2003;

    public static final Extag OT_STAFF_STYLE_ASSIGN;

    public static final Extag OT_STAFF_SYSTEM_SPEC;

    public static final Extag OT_STAFF_SYSTEM_SPEC_2001;

    public static final Extag OT_CURR_STAFF_SPEC;

    public static final Extag OT_TEMPO;

    public static final Extag OT_TEXT_BLOCK;

    public static final Extag OT_TEXT_EXPRESSION;

    public static final Extag OT_TEXT_EXP_ENCLOSURE;

    public static final Extag OT_TEXT_REPEAT;

    public static final Extag OT_TEXT_REPEAT_2005;

    public static final Extag OT_TEXT_REPEAT_STYLE;

    public static final Extag OT_TEXT_REPEAT_STYLE_TEXT;

    /**
     * The XOT_ constants also use OTHER-family Etags, including OTHER_NULL_TERM_ARRAY for
     * XOT_FONT_INFO and OTHER_13INCI for XOT_FRET_STYLE. Their codes mix letter pairs with digit
     * pairs.
     */
    public static final Extag XOT_ACCI_AMOUNT;

    public static final Extag XOT_ACCI_ORDER;

    public static final Extag XOT_CHANNEL_PLAY_DATA;

    public static final Extag XOT_CHORD_PLAYBACK;

    public static final Extag XOT_CLEF_ELEMENT;

    public static final Extag XOT_FIELD_INFO;

    public static final Extag XOT_FIN_PATCH;

    public static final Extag XOT_FONT_INFO;

    public static final Extag XOT_FRET_GROUP;

    public static final Extag XOT_FRET_INSTRUMENT;

    public static final Extag XOT_FRET_STYLE;

    public static final Extag XOT_FROZEN_SPLIT;

    public static final Extag XOT_KEY_FORMAT;

    public static final Extag XOT_KEY_MAP;

    public static final Extag XOT_OUTPUT_CHANNEL;

    public static final Extag XOT_OUTPUT_CHANNEL_TEXT;

    public static final Extag XOT_PLAY_INST;

    public static final Extag XOT_PLAY_INST_2006;

    public static final Extag XOT_SEPARATE_TEXT_REPEAT_PLACEMENT;

    /**
     * Each XOT_SETTINGS_ constant uses Etag.OTHER with two digit characters matching its field
     * suffix. For example, '0','1' gives a low half of 48 * 256 + 49 = 12337 (0x3031). The
     * suffixes skip numbers, so no constant exists for codes such as '0','4', and adding one means
     * adding both a field and a static-block line.
     */
    public static final Extag XOT_SETTINGS_01;

    public static final Extag XOT_SETTINGS_02;

    public static final Extag XOT_SETTINGS_03;

    public static final Extag XOT_SETTINGS_05;

    public static final Extag XOT_SETTINGS_09;

    public static final Extag XOT_SETTINGS_12;

    public static final Extag XOT_SETTINGS_13;

    public static final Extag XOT_SETTINGS_14;

    public static final Extag XOT_SETTINGS_15;

    public static final Extag XOT_SETTINGS_16;

    public static final Extag XOT_SETTINGS_17;

    public static final Extag XOT_SETTINGS_19;

    public static final Extag XOT_SETTINGS_21;

    public static final Extag XOT_SETTINGS_23;

    public static final Extag XOT_SETTINGS_25;

    public static final Extag XOT_SETTINGS_26;

    public static final Extag XOT_SETTINGS_27;

    public static final Extag XOT_SETTINGS_34;

    public static final Extag XOT_SETTINGS_35;

    public static final Extag XOT_SETTINGS_39;

    public static final Extag XOT_SETTINGS_41;

    public static final Extag XOT_SETTINGS_44;

    public static final Extag XOT_SETTINGS_51;

    public static final Extag XOT_SETTINGS_52;

    public static final Extag XOT_SETTINGS_57;

    public static final Extag XOT_SETTINGS_58;

    public static final Extag XOT_SETTINGS_67;

    public static final Extag XOT_SETTINGS_72;

    public static final Extag XOT_SETTINGS_76;

    public static final Extag XOT_SETTINGS_77;

    public static final Extag XOT_SETTINGS_79;

    public static final Extag XOT_SETTINGS_80;

    public static final Extag XOT_SETTINGS_87;

    public static final Extag XOT_SETTINGS_90;

    public static final Extag XOT_SETTINGS_91;

    public static final Extag XOT_SETTINGS_92;

    public static final Extag XOT_SETTINGS_93;

    public static final Extag XOT_SETTINGS_97;

    public static final Extag XOT_SETTINGS_98;

    public static final Extag XOT_TONE_CENTER;

    /**
     * DT_ constants use DETAIL-family Etags: DETAIL, DETAIL_3INCI, DETAIL_STRING and
     * SPECIAL_DETAIL.
     */
    public static final Extag DT_CENTER_SHAPE;

    public static final Extag DT_GFHOLD;

    public static final Extag DT_GROUP_SPEC;

    public static final Extag DT_LEARNED_CHORD;

    public static final Extag DT_MEAS_NUMBER_SEPARATE;

    public static final Extag DT_MEASURE_TEXT;

    public static final Extag DT_MIDI_EXPRESSION;

    public static final Extag DT_PERCUSSION_NOTE_DEF;

    public static final Extag DT_PERCUSSION_NOTE_NAME;

    public static final Extag DT_STAFF_ENDUCTION;

    /**
     * All XDT_ constants use Etag.DETAIL except XDT_MEASURE_FLOAT, which uses DETAIL_2INCI.
     * Because they share one category, only their code characters keep their packed values apart.
     */
    public static final Extag XDT_CHORD_BASELINE;

    public static final Extag XDT_CLEF_OCTAVE;

    public static final Extag XDT_FRETBOARD;

    public static final Extag XDT_FRETBOARD_BASELINE;

    public static final Extag XDT_MEASURE_FLOAT;

    public static final Extag XDT_EXPR_BASELINE_ABOVE;

    public static final Extag XDT_EXPR_BASELINE_BELOW;

    public static final Extag XDT_CHORUS_BASELINE;

    public static final Extag XDT_SECTION_BASELINE;

    public static final Extag XDT_VERSE_BASELINE;

    /**
     * The _2006 baselines pair 'B' with a lowercase letter instead of using a high first
     * character, so their low halves stay below 32768 and getLowValue returns a positive number.
     * For example, 'B','c' gives 66 * 256 + 99 = 16995.
     */
    public static final Extag XDT_CHORUS_BASELINE_2006;

    public static final Extag XDT_SECTION_BASELINE_2006;

    public static final Extag XDT_VERSE_BASELINE_2006;

    /**
     * ED_ constants use ENTRY_DETAIL, ENTRY_DETAIL_2INCI or ENTRY_DETAIL_3INCI.
     */
    public static final Extag ED_ACCIDENTAL_MODS;

    public static final Extag ED_ALTER;

    public static final Extag ED_ARTICULATION;

    public static final Extag ED_BEAM_ABOVE_MODS;

    public static final Extag ED_BEAM_BELOW_MODS;

    public static final Extag ED_BEAM_ABOVE_MODS_SECONDARY;

    public static final Extag ED_BEAM_BELOW_MODS_SECONDARY;

    public static final Extag ED_BEAM_EXT_ABOVE_MODS;

    public static final Extag ED_BEAM_EXT_BELOW_MODS;

    public static final Extag ED_BEAM_STEM_MODS;

    public static final Extag ED_BROKEN_BEAM_MODS;

    public static final Extag ED_CHORD;

    public static final Extag ED_CHORUS_LYRIC;

    public static final Extag ED_CROSS_STAFF;

    public static final Extag ED_CUSTOM_STEM_MODS_UP;

    public static final Extag ED_CUSTOM_STEM_MODS_DOWN;

    public static final Extag ED_DOT_MODS;

    public static final Extag ED_LYRIC_ENTRY_INFO;

    public static final Extag ED_NOTEHEAD_MODS;

    public static final Extag ED_NOTEHEAD_MODS_2002;

    public static final Extag ED_PERFORMANCE_DATA;

    public static final Extag ED_SECONDARY_BEAM_BREAK_MODS;

    public static final Extag ED_SECTION_LYRIC;

    public static final Extag ED_SMART_SHAPE_ENT_MARK;

    public static final Extag ED_SMART_SHAPE_LYR_MARK;

    public static final Extag ED_STAFF_EXPRESSION;

    public static final Extag ED_STEM_MODS;

    public static final Extag ED_TABLATURE_MODS;

    public static final Extag ED_TIE_MODS_START;

    public static final Extag ED_TIE_MODS_END;

    public static final Extag ED_TUPLET;

    public static final Extag ED_VERSE_LYRIC;

    /**
     * Every TX_ constant uses Etag.TEXT. Three of them reuse the code characters of ED_ lyric
     * constants, so the Etag half of the packed value is what separates them.
     */
    public static final Extag TX_TEXT_BLOCK;

    public static final Extag TX_VERSE_LYRIC;

    public static final Extag TX_SECTION_LYRIC;

    public static final Extag TX_CHORUS_LYRIC;

    public static final Extag TX_SMART_SHAPE;

    public static final Extag TX_TEXT_EXPRESSION;

    /**
     * Every PF_ constant uses Etag.PREFS. PF_TUPLET_PREFS has the same 'T','P' characters as
     * ED_TUPLET and differs from it only in the Etag half.
     */
    public static final Extag PF_GENERAL_PREFS;

    public static final Extag PF_LAYER_PREFS;

    public static final Extag PF_DEFAULT_FONT_PREFS;

    public static final Extag PF_TUPLET_PREFS;

    /**
     * GB_CLEF_DEF is the only constant built with Etag.GLOBALS.
     */
    public static final Extag GB_CLEF_DEF;

    /**
     * Packs the tag into one int and builds the two-character code. Every shown call passes
     * characters no greater than 255, so char0 * 256 + char1 fits in 16 bits and never spills into
     * the Etag half. The etag and name are stored without checks. A null etag throws
     * NullPointerException at etag.getValue().
     */
    private Extag ( Etag etag, char char0, char char1, String s )
    {
        this.etag = etag;
        name = s;
        // Java evaluates + before << and << before |, so this is (etag.getValue() << 16) | (char0
        // * 256 + char1). For OT_ALLOTMENT, 'D','A' gives 68 * 256 + 65 = 17473 (0x4441) in the
        // low half, ORed with the Etag value shifted left 16 bits. Any Etag bits above bit 15 are
        // shifted out of the int.
        value = etag.getValue() << 16 | char0 * 256 + char1;
        // The code string holds the same two characters in the same order as the low half of
        // value. getCode and the packed int therefore always describe the same pair.
        char achar[] = new char[2];
        achar[0] = char0;
        achar[1] = char1;
        code = new String( achar );
    }


    /**
     * Returns the full packed int: the Etag value in the high 16 bits and the code characters in
     * the low 16 bits. This same number drives equals and hashCode.
     */
    public int getValue()
    {
        return value;
    }


    public short getLowValue()
    {
        // Masks to the low 16 bits, then narrows to short, so a code whose first character is 128
        // or more comes back negative. XDT_VERSE_BASELINE ('\200','\0') has a low half of 32768,
        // and this returns -32768.
        return (short)(65535 & value);
    }


    /**
     * Returns the two-character string built in the constructor. For the three XDT_ lyric
     * baselines, the second character is NUL.
     */
    public String getCode()
    {
        return code;
    }


    public String toString()
    {
        // Joins the name, the shared separator and the code into one string. String.valueOf turns
        // a null name into the text "null" instead of throwing. Because separator is static, every
        // tag prints with the same joining text.
        return (new StringBuffer( String.valueOf( String.valueOf( name ) ) ))
                .append( separator ).append( code ).append( "" ).toString();
    }


    /**
     * Two tags are equal exactly when their packed values match. The name takes no part, and the
     * code follows from the low half of value anyway.
     */
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false through this branch without
        // a separate null check.
        if( !( o instanceof Extag ) )
        {
            return false;
        }
        Extag extag = (Extag)o;
        if( value != extag.value )
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    /**
     * Returns the packed value itself, which keeps it consistent with equals because both look
     * only at value. Two constants whose Etag values and characters coincided would hash alike and
     * replace each other as map keys.
     */
    public int hashCode()
    {
        return value;
    }

    /**
     * Display text shown by toString. The static block produces it by running a literal through
     * decodeChars and then decodeString.
     */
    private final String name;

    private final Etag etag;

    /**
     * Packed identity of the tag, computed once in the constructor. getValue, getLowValue, equals
     * and hashCode all read this field.
     */
    private final int value;

    /**
     * Two-character form of the code, kept alongside value so callers need not unpack the low 16
     * bits themselves.
     */
    private final String code;

    /**
     * Static and not final, so every toString call reads its current value. Its initializer
     * appears before the static block, so it is assigned before any constant is created.
     */
    private static String separator = decodeString( decodeChars( "" ) );


    // First decoding step: a single-character string gets its only char XORed with a fixed key
    private static char[] decodeChars( String s )
    {
        // toCharArray returns a fresh array, so the in-place XOR that follows never alters the
        // literal passed in. Input of any length other than one is returned unchanged for
        // decodeString to handle.
        char[] ca = s.toCharArray();
        if( ca.length == 1 )
            ca[0] ^= 116;

        return ca;
    }


    // Second decoding step: XOR each char with a key cycling through five values
    private static String decodeString( char[] ca )
    {
        // The key depends only on position: index i uses the case for i % 5. Positions 0, 5 and 10
        // therefore share a key, as do positions 1, 6 and 11, and so on.
        for( int i = 0; i < ca.length; i++ )
        {
            int key;
            // Cases 0 to 3 give explicit keys, and default covers remainder 4. Since i % 5 is
            // never negative here, every index lands on exactly one key.
            switch( i % 5 )
            {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 116;
                    break;
            }
            // Compound XOR on a char narrows the int result back to char. No bits are lost because
            // both operands fit in 16 bits.
            ca[i] ^= key;
        }

        // intern returns the pooled canonical instance, so names that decode to the same text
        // share one String object.
        return (new String( ca )).intern();
    }

    /**
     * Creates every constant at class load time, in declaration order, decoding each name as it
     * goes. The first Etag reference here also loads Etag if it is not yet loaded.
     */
    static
    {
        OT_ALLOTMENT = new Extag( Etag.OTHER, 'D', 'A', decodeString( decodeChars( "" ) ) );
        OT_ARTICULATION_DEFINITION = new Extag( Etag.OTHER_4INCI, 'I', 'X', decodeString( decodeChars( "" ) ) );
        OT_BACKWARD_REPEAT = new Extag( Etag.OTHER_2INCI, 'B', 'R', decodeString( decodeChars( "" ) ) );
        OT_BEAT_CHART_ELEMENT = new Extag( Etag.OTHER, 'B', 'C', decodeString( decodeChars( "" ) ) );
        OT_BOOKMARK = new Extag( Etag.OTHER_6INCI, 'B', 'K', decodeString( decodeChars( "" ) ) );
        OT_CHORD_SUFFIX = new Extag( Etag.SPECIAL_OTHER, 'I', 'V', decodeString( decodeChars( "" ) ) );
        OT_COMPOSITE_TIME_LOWER = new Extag( Etag.OTHER, 'T', 'L', decodeString( decodeChars( "" ) ) );
        OT_COMPOSITE_TIME_UPPER = new Extag( Etag.OTHER, 'T', 'U', decodeString( decodeChars( "" ) ) );
        OT_CUSTOM_LINE_DEFINITION = new Extag( Etag.OTHER_6INCI, 'l', 's', decodeString( decodeChars( "" ) ) );
        OT_DRUM_STAFF = new Extag( Etag.OTHER_2INCI, 'D', 'S', decodeString( decodeChars( "" ) ) );
        OT_DRUM_STAFF_STYLE = new Extag( Etag.OTHER_2INCI, 'F', 'Y', decodeString( decodeChars( "" ) ) );
        OT_ENDING_REPEAT = new Extag( Etag.SPECIAL_OTHER, 'E', 'S', decodeString( decodeChars( "" ) ) );
        OT_ENDING_REPEAT_TEXT = new Extag( Etag.OTHER_STRING, 'E', 'T', decodeString( decodeChars( "" ) ) );
        OT_EXECUTABLE_SHAPE_DEF = new Extag( Etag.OTHER, 'X', 'S', decodeString( decodeChars( "" ) ) );
        OT_EXECUTABLE_SHAPE_SAMPLES = new Extag( Etag.OTHER, 'X', 'L', decodeString( decodeChars( "" ) ) );
        OT_FREEZE_MEASURES = new Extag( Etag.OTHER, 'F', 'M', decodeString( decodeChars( "" ) ) );
        OT_INSTRUMENT_USED = new Extag( Etag.SPECIAL_OTHER, 'I', 'u', decodeString( decodeChars( "" ) ) );
        OT_MEAS_NUMBER_REGION = new Extag( Etag.SPECIAL_OTHER, 'M', 'N', decodeString( decodeChars( "" ) ) );
        OT_MEASURE_SPEC = new Extag( Etag.SPECIAL_OTHER, 'M', 'S', decodeString( decodeChars( "" ) ) );
        // Codes are case sensitive. 'n','s' here and 'N','S' on the next line give low halves of
        // 110 * 256 + 115 = 28275 and 78 * 256 + 83 = 20051, so these two OTHER tags differ.
        OT_NAME_POS_ABBRV = new Extag( Etag.OTHER, 'n', 's', decodeString( decodeChars( "" ) ) );
        OT_NAME_POS_FULL = new Extag( Etag.OTHER, 'N', 'S', decodeString( decodeChars( "" ) ) );
        OT_NAME_POS_ABBRV_STYLE = new Extag( Etag.OTHER, 'N', 'Y', decodeString( decodeChars( "" ) ) );
        OT_NAME_POS_FULL_STYLE = new Extag( Etag.OTHER, 'N', 'y', decodeString( decodeChars( "" ) ) );
        OT_MULTIMEASURE_REST = new Extag( Etag.OTHER_2INCI, 'X', 'I', decodeString( decodeChars( "" ) ) );
        OT_PAGE_SPEC = new Extag( Etag.SPECIAL_OTHER, 'P', 'S', decodeString( decodeChars( "" ) ) );
        OT_PAGE_TEXT = new Extag( Etag.OTHER_2INCI, 'p', 'T', decodeString( decodeChars( "" ) ) );
        OT_PERCUSSION_MAP_TITLE = new Extag( Etag.OTHER_STRING, 'D', 'L', decodeString( decodeChars( "" ) ) );
        OT_PLAY_DUMP = new Extag( Etag.OTHER, 'P', 'D', decodeString( decodeChars( "" ) ) );
        OT_PLAY_DUMP_SHAPE = new Extag( Etag.OTHER, 'P', 'd', decodeString( decodeChars( "" ) ) );
        OT_REPEAT_ENCLOSURE = new Extag( Etag.OTHER, 'R', 'x', decodeString( decodeChars( "" ) ) );
        OT_SCORE_EXPRESSION = new Extag( Etag.OTHER, 'D', 'Y', decodeString( decodeChars( "" ) ) );
        OT_SEPARATE_BACKWARD_REPEAT_PLACEMENT = new Extag( Etag.OTHER, 'B', 'I', decodeString( decodeChars( "" ) ) );
        OT_SEPARATE_ENDING_REPEAT_PLACEMENT = new Extag( Etag.OTHER, 'E', 'I', decodeString( decodeChars( "" ) ) );
        OT_SEPARATE_ENDING_REPEAT_TEXT_PLACEMENT = new Extag( Etag.OTHER, 'L', 'I', decodeString( decodeChars( "" ) ) );
        OT_SEPARATE_SCORE_EXPRESSION_PLACEMENT = new Extag( Etag.OTHER, 'D', 'I', decodeString( decodeChars( "" ) ) );
        OT_SHAPE = new Extag( Etag.SPECIAL_OTHER, 'S', 'D', decodeString( decodeChars( "" ) ) );
        OT_SHAPE_EXPRESSION = new Extag( Etag.OTHER, 'D', 'O', decodeString( decodeChars( "" ) ) );
        // This constant, OT_SMART_SHAPE_2004, OT_STAFF_STYLE_2003, OT_STAFF_SYSTEM_SPEC_2001,
        // OT_TEXT_REPEAT_2005 and XOT_PLAY_INST_2006 each repeat the code characters of a matching
        // constant and change only the Etag. Each pair stays unequal only as long as its two Etag
        // values differ.
        OT_SHAPE_EXPRESSION_2004 = new Extag( Etag.OTHER_3INCI, 'D', 'O', decodeString( decodeChars( "" ) ) );
        OT_SMART_SHAPE = new Extag( Etag.OTHER_7INCI, 'S', 'x', decodeString( decodeChars( "" ) ) );
        OT_SMART_SHAPE_2004 = new Extag( Etag.OTHER_8INCI, 'S', 'x', decodeString( decodeChars( "" ) ) );
        OT_SMART_SHAPE_MEAS_MARK = new Extag( Etag.OTHER, 'M', 'x', decodeString( decodeChars( "" ) ) );
        OT_STAFF_LIST_FORCE_PARTS = new Extag( Etag.OTHER, 'i', 'o', decodeString( decodeChars( "" ) ) );
        OT_STAFF_LIST_FORCE_SCORE = new Extag( Etag.OTHER, 'I', 'O', decodeString( decodeChars( "" ) ) );
        OT_STAFF_LIST_NAME = new Extag( Etag.OTHER_STRING, 'D', 'c', decodeString( decodeChars( "" ) ) );
        OT_STAFF_LIST_PARTS = new Extag( Etag.OTHER, 'd', 'c', decodeString( decodeChars( "" ) ) );
        OT_STAFF_LIST_SCORE = new Extag( Etag.OTHER, 'D', 'C', decodeString( decodeChars( "" ) ) );
        OT_STAFF_SPEC = new Extag( Etag.SPECIAL_OTHER, 'I', 'S', decodeString( decodeChars( "" ) ) );
        OT_STAFF_STYLE = new Extag( Etag.OTHER_8INCI, 'S', 'Y', decodeString( decodeChars( "" ) ) );
        OT_STAFF_STYLE_2003 = new Extag( Etag.OTHER_11INCI, 'S', 'Y', decodeString( decodeChars( "" ) ) );
        OT_STAFF_STYLE_ASSIGN = new Extag( Etag.OTHER_2INCI, 'S', 'y', decodeString( decodeChars( "" ) ) );
        OT_STAFF_SYSTEM_SPEC = new Extag( Etag.SPECIAL_OTHER, 'S', 'S', decodeString( decodeChars( "" ) ) );
        OT_STAFF_SYSTEM_SPEC_2001 = new Extag( Etag.OTHER_2INCI, 'S', 'S', decodeString( decodeChars( "" ) ) );
        OT_CURR_STAFF_SPEC = new Extag( Etag.SPECIAL_OTHER, 'S', 'C', decodeString( decodeChars( "" ) ) );
        OT_TEMPO = new Extag( Etag.OTHER, 'A', 'C', decodeString( decodeChars( "" ) ) );
        OT_TEXT_BLOCK = new Extag( Etag.SPECIAL_OTHER, 'T', 'X', decodeString( decodeChars( "" ) ) );
        OT_TEXT_EXPRESSION = new Extag( Etag.SPECIAL_OTHER, 'D', 'T', decodeString( decodeChars( "" ) ) );
        OT_TEXT_EXP_ENCLOSURE = new Extag( Etag.OTHER, 'D', 'e', decodeString( decodeChars( "" ) ) );
        OT_TEXT_REPEAT = new Extag( Etag.OTHER, 'R', 'U', decodeString( decodeChars( "" ) ) );
        OT_TEXT_REPEAT_2005 = new Extag( Etag.SPECIAL_OTHER, 'R', 'U', decodeString( decodeChars( "" ) ) );
        OT_TEXT_REPEAT_STYLE = new Extag( Etag.SPECIAL_OTHER, 'R', 'S', decodeString( decodeChars( "" ) ) );
        OT_TEXT_REPEAT_STYLE_TEXT = new Extag( Etag.OTHER_STRING, 'R', 'T', decodeString( decodeChars( "" ) ) );
        XOT_ACCI_AMOUNT = new Extag( Etag.OTHER, 'A', 'p', decodeString( decodeChars( "" ) ) );
        XOT_ACCI_ORDER = new Extag( Etag.OTHER, 'O', 'p', decodeString( decodeChars( "" ) ) );
        XOT_CHANNEL_PLAY_DATA = new Extag( Etag.OTHER, 'C', 'P', decodeString( decodeChars( "" ) ) );
        XOT_CHORD_PLAYBACK = new Extag( Etag.OTHER, 'I', 'K', decodeString( decodeChars( "" ) ) );
        XOT_CLEF_ELEMENT = new Extag( Etag.OTHER, 'C', 'E', decodeString( decodeChars( "" ) ) );
        XOT_FIELD_INFO = new Extag( Etag.OTHER, 'F', 'I', decodeString( decodeChars( "" ) ) );
        XOT_FIN_PATCH = new Extag( Etag.OTHER, 'M', 'P', decodeString( decodeChars( "" ) ) );
        XOT_FONT_INFO = new Extag( Etag.OTHER_NULL_TERM_ARRAY, 'F', 'N', decodeString( decodeChars( "" ) ) );
        XOT_FRET_GROUP = new Extag( Etag.OTHER_5INCI, 'f', 'g', decodeString( decodeChars( "" ) ) );
        XOT_FRET_INSTRUMENT = new Extag( Etag.OTHER_6INCI, 'f', 'I', decodeString( decodeChars( "" ) ) );
        XOT_FRET_STYLE = new Extag( Etag.OTHER_13INCI, 'f', 't', decodeString( decodeChars( "" ) ) );
        XOT_FROZEN_SPLIT = new Extag( Etag.OTHER, 'F', 's', decodeString( decodeChars( "" ) ) );
        XOT_KEY_FORMAT = new Extag( Etag.OTHER, 'K', 'F', decodeString( decodeChars( "" ) ) );
        XOT_KEY_MAP = new Extag( Etag.OTHER, 'K', 'M', decodeString( decodeChars( "" ) ) );
        XOT_OUTPUT_CHANNEL = new Extag( Etag.OTHER, 'O', 'C', decodeString( decodeChars( "" ) ) );
        XOT_OUTPUT_CHANNEL_TEXT = new Extag( Etag.OTHER_STRING, 'o', 'c', decodeString( decodeChars( "" ) ) );
        XOT_PLAY_INST = new Extag( Etag.OTHER_2INCI, 'P', 'L', decodeString( decodeChars( "" ) ) );
        XOT_PLAY_INST_2006 = new Extag( Etag.OTHER_4INCI, 'P', 'L', decodeString( decodeChars( "" ) ) );
        XOT_SEPARATE_TEXT_REPEAT_PLACEMENT = new Extag( Etag.OTHER, 'R', 'I', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_01 = new Extag( Etag.OTHER, '0', '1', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_02 = new Extag( Etag.OTHER, '0', '2', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_03 = new Extag( Etag.OTHER, '0', '3', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_05 = new Extag( Etag.OTHER, '0', '5', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_09 = new Extag( Etag.OTHER, '0', '9', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_12 = new Extag( Etag.OTHER, '1', '2', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_13 = new Extag( Etag.OTHER, '1', '3', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_14 = new Extag( Etag.OTHER, '1', '4', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_15 = new Extag( Etag.OTHER, '1', '5', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_16 = new Extag( Etag.OTHER, '1', '6', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_17 = new Extag( Etag.OTHER, '1', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_19 = new Extag( Etag.OTHER, '1', '9', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_21 = new Extag( Etag.OTHER, '2', '1', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_23 = new Extag( Etag.OTHER, '2', '3', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_25 = new Extag( Etag.OTHER, '2', '5', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_26 = new Extag( Etag.OTHER, '2', '6', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_27 = new Extag( Etag.OTHER, '2', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_34 = new Extag( Etag.OTHER, '3', '4', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_35 = new Extag( Etag.OTHER, '3', '5', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_39 = new Extag( Etag.OTHER, '3', '9', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_41 = new Extag( Etag.OTHER, '4', '1', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_44 = new Extag( Etag.OTHER, '4', '4', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_51 = new Extag( Etag.OTHER, '5', '1', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_52 = new Extag( Etag.OTHER, '5', '2', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_57 = new Extag( Etag.OTHER, '5', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_58 = new Extag( Etag.OTHER, '5', '8', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_67 = new Extag( Etag.OTHER, '6', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_72 = new Extag( Etag.OTHER, '7', '2', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_76 = new Extag( Etag.OTHER, '7', '6', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_77 = new Extag( Etag.OTHER, '7', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_79 = new Extag( Etag.OTHER, '7', '9', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_80 = new Extag( Etag.OTHER, '8', '0', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_87 = new Extag( Etag.OTHER, '8', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_90 = new Extag( Etag.OTHER, '9', '0', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_91 = new Extag( Etag.OTHER, '9', '1', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_92 = new Extag( Etag.OTHER, '9', '2', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_93 = new Extag( Etag.OTHER, '9', '3', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_97 = new Extag( Etag.OTHER, '9', '7', decodeString( decodeChars( "" ) ) );
        XOT_SETTINGS_98 = new Extag( Etag.OTHER, '9', '8', decodeString( decodeChars( "" ) ) );
        XOT_TONE_CENTER = new Extag( Etag.OTHER, 'T', 'p', decodeString( decodeChars( "" ) ) );
        DT_CENTER_SHAPE = new Extag( Etag.DETAIL_3INCI, 'C', 'x', decodeString( decodeChars( "" ) ) );
        DT_GFHOLD = new Extag( Etag.SPECIAL_DETAIL, 'G', 'F', decodeString( decodeChars( "" ) ) );
        DT_GROUP_SPEC = new Extag( Etag.SPECIAL_DETAIL, 'N', 'G', decodeString( decodeChars( "" ) ) );
        DT_LEARNED_CHORD = new Extag( Etag.DETAIL, 'h', 'C', decodeString( decodeChars( "" ) ) );
        DT_MEAS_NUMBER_SEPARATE = new Extag( Etag.DETAIL_3INCI, 'M', 'I', decodeString( decodeChars( "" ) ) );
        DT_MEASURE_TEXT = new Extag( Etag.DETAIL, 'm', 't', decodeString( decodeChars( "" ) ) );
        DT_MIDI_EXPRESSION = new Extag( Etag.DETAIL, 'M', 'E', decodeString( decodeChars( "" ) ) );
        DT_PERCUSSION_NOTE_DEF = new Extag( Etag.DETAIL, 'D', 'F', decodeString( decodeChars( "" ) ) );
        DT_PERCUSSION_NOTE_NAME = new Extag( Etag.DETAIL_STRING, 'D', 'N', decodeString( decodeChars( "" ) ) );
        DT_STAFF_ENDUCTION = new Extag( Etag.DETAIL, 'L', 'P', decodeString( decodeChars( "" ) ) );
        XDT_CHORD_BASELINE = new Extag( Etag.DETAIL, 'C', 'L', decodeString( decodeChars( "" ) ) );
        XDT_CLEF_OCTAVE = new Extag( Etag.DETAIL, 'C', 'p', decodeString( decodeChars( "" ) ) );
        XDT_FRETBOARD = new Extag( Etag.DETAIL, 'f', 'b', decodeString( decodeChars( "" ) ) );
        XDT_FRETBOARD_BASELINE = new Extag( Etag.DETAIL, 'G', 'L', decodeString( decodeChars( "" ) ) );
        XDT_MEASURE_FLOAT = new Extag( Etag.DETAIL_2INCI, 'F', 'L', decodeString( decodeChars( "" ) ) );
        XDT_EXPR_BASELINE_ABOVE = new Extag( Etag.DETAIL, 'X', 'A', decodeString( decodeChars( "" ) ) );
        XDT_EXPR_BASELINE_BELOW = new Extag( Etag.DETAIL, 'X', 'B', decodeString( decodeChars( "" ) ) );
        // '\220', '\240' and '\200' on this line and the next two are octal escapes for 144, 160
        // and 128, each with '\0' as the second character. This line packs to 144 * 256 = 36864 in
        // the low half, which getLowValue turns into 36864 - 65536 = -28672. These three are the
        // only shown codes whose first character is 128 or more.
        XDT_CHORUS_BASELINE = new Extag( Etag.DETAIL, '\220', '\0', decodeString( decodeChars( "" ) ) );
        XDT_SECTION_BASELINE = new Extag( Etag.DETAIL, '\240', '\0', decodeString( decodeChars( "" ) ) );
        XDT_VERSE_BASELINE = new Extag( Etag.DETAIL, '\200', '\0', decodeString( decodeChars( "" ) ) );
        XDT_CHORUS_BASELINE_2006 = new Extag( Etag.DETAIL, 'B', 'c', decodeString( decodeChars( "" ) ) );
        XDT_SECTION_BASELINE_2006 = new Extag( Etag.DETAIL, 'B', 's', decodeString( decodeChars( "" ) ) );
        XDT_VERSE_BASELINE_2006 = new Extag( Etag.DETAIL, 'B', 'v', decodeString( decodeChars( "" ) ) );
        ED_ACCIDENTAL_MODS = new Extag( Etag.ENTRY_DETAIL_2INCI, 'A', 'h', decodeString( decodeChars( "" ) ) );
        ED_ALTER = new Extag( Etag.ENTRY_DETAIL, 'A', 'S', decodeString( decodeChars( "" ) ) );
        ED_ARTICULATION = new Extag( Etag.ENTRY_DETAIL, 'I', 'M', decodeString( decodeChars( "" ) ) );
        ED_BEAM_ABOVE_MODS = new Extag( Etag.ENTRY_DETAIL_2INCI, 'B', 'H', decodeString( decodeChars( "" ) ) );
        ED_BEAM_BELOW_MODS = new Extag( Etag.ENTRY_DETAIL_2INCI, 'B', 'L', decodeString( decodeChars( "" ) ) );
        ED_BEAM_ABOVE_MODS_SECONDARY = new Extag( Etag.ENTRY_DETAIL_2INCI, 'b', 'H', decodeString( decodeChars( "" ) ) );
        ED_BEAM_BELOW_MODS_SECONDARY = new Extag( Etag.ENTRY_DETAIL_2INCI, 'b', 'L', decodeString( decodeChars( "" ) ) );
        ED_BEAM_EXT_ABOVE_MODS = new Extag( Etag.ENTRY_DETAIL, 'U', 'E', decodeString( decodeChars( "" ) ) );
        ED_BEAM_EXT_BELOW_MODS = new Extag( Etag.ENTRY_DETAIL, 'D', 'E', decodeString( decodeChars( "" ) ) );
        ED_BEAM_STEM_MODS = new Extag( Etag.ENTRY_DETAIL, 'S', 't', decodeString( decodeChars( "" ) ) );
        ED_BROKEN_BEAM_MODS = new Extag( Etag.ENTRY_DETAIL, 'u', 'b', decodeString( decodeChars( "" ) ) );
        ED_CHORD = new Extag( Etag.ENTRY_DETAIL_2INCI, 'C', 'h', decodeString( decodeChars( "" ) ) );
        // 'c','h' here, 's','e' for ED_SECTION_LYRIC and 'v','e' for ED_VERSE_LYRIC match the
        // codes of TX_CHORUS_LYRIC, TX_SECTION_LYRIC and TX_VERSE_LYRIC. getCode alone cannot tell
        // these pairs apart; getValue can, through the Etag half.
        ED_CHORUS_LYRIC = new Extag( Etag.ENTRY_DETAIL, 'c', 'h', decodeString( decodeChars( "" ) ) );
        ED_CROSS_STAFF = new Extag( Etag.ENTRY_DETAIL, 'C', 'D', decodeString( decodeChars( "" ) ) );
        ED_CUSTOM_STEM_MODS_UP = new Extag( Etag.ENTRY_DETAIL, 'S', 'U', decodeString( decodeChars( "" ) ) );
        ED_CUSTOM_STEM_MODS_DOWN = new Extag( Etag.ENTRY_DETAIL, 's', 'l', decodeString( decodeChars( "" ) ) );
        ED_DOT_MODS = new Extag( Etag.ENTRY_DETAIL, 'd', 'o', decodeString( decodeChars( "" ) ) );
        ED_LYRIC_ENTRY_INFO = new Extag( Etag.ENTRY_DETAIL, 'L', 'E', decodeString( decodeChars( "" ) ) );
        ED_NOTEHEAD_MODS = new Extag( Etag.ENTRY_DETAIL, 'C', 'N', decodeString( decodeChars( "" ) ) );
        ED_NOTEHEAD_MODS_2002 = new Extag( Etag.ENTRY_DETAIL_2INCI, 'c', 'n', decodeString( decodeChars( "" ) ) );
        ED_PERFORMANCE_DATA = new Extag( Etag.ENTRY_DETAIL, 'a', 'c', decodeString( decodeChars( "" ) ) );
        ED_SECONDARY_BEAM_BREAK_MODS = new Extag( Etag.ENTRY_DETAIL, 's', 'B', decodeString( decodeChars( "" ) ) );
        ED_SECTION_LYRIC = new Extag( Etag.ENTRY_DETAIL, 's', 'e', decodeString( decodeChars( "" ) ) );
        ED_SMART_SHAPE_ENT_MARK = new Extag( Etag.ENTRY_DETAIL, 'E', 'x', decodeString( decodeChars( "" ) ) );
        ED_SMART_SHAPE_LYR_MARK = new Extag( Etag.ENTRY_DETAIL, 'L', 'x', decodeString( decodeChars( "" ) ) );
        ED_STAFF_EXPRESSION = new Extag( Etag.ENTRY_DETAIL, 'E', 'D', decodeString( decodeChars( "" ) ) );
        ED_STEM_MODS = new Extag( Etag.ENTRY_DETAIL, 'S', 'T', decodeString( decodeChars( "" ) ) );
        ED_TABLATURE_MODS = new Extag( Etag.ENTRY_DETAIL, 'G', 'N', decodeString( decodeChars( "" ) ) );
        ED_TIE_MODS_START = new Extag( Etag.ENTRY_DETAIL_3INCI, 'T', 's', decodeString( decodeChars( "" ) ) );
        ED_TIE_MODS_END = new Extag( Etag.ENTRY_DETAIL_3INCI, 'T', 'e', decodeString( decodeChars( "" ) ) );
        // ED_TUPLET shares 'T','P' with PF_TUPLET_PREFS. Their low halves are the same 84 * 256 +
        // 80 = 21584, so only ENTRY_DETAIL_3INCI versus PREFS separates them.
        ED_TUPLET = new Extag( Etag.ENTRY_DETAIL_3INCI, 'T', 'P', decodeString( decodeChars( "" ) ) );
        ED_VERSE_LYRIC = new Extag( Etag.ENTRY_DETAIL, 'v', 'e', decodeString( decodeChars( "" ) ) );
        TX_TEXT_BLOCK = new Extag( Etag.TEXT, 'b', 'l', decodeString( decodeChars( "" ) ) );
        TX_VERSE_LYRIC = new Extag( Etag.TEXT, 'v', 'e', decodeString( decodeChars( "" ) ) );
        TX_SECTION_LYRIC = new Extag( Etag.TEXT, 's', 'e', decodeString( decodeChars( "" ) ) );
        TX_CHORUS_LYRIC = new Extag( Etag.TEXT, 'c', 'h', decodeString( decodeChars( "" ) ) );
        TX_SMART_SHAPE = new Extag( Etag.TEXT, 's', 's', decodeString( decodeChars( "" ) ) );
        TX_TEXT_EXPRESSION = new Extag( Etag.TEXT, 'x', 'p', decodeString( decodeChars( "" ) ) );
        PF_GENERAL_PREFS = new Extag( Etag.PREFS, 'g', 'p', decodeString( decodeChars( "" ) ) );
        PF_LAYER_PREFS = new Extag( Etag.PREFS, 'L', 'A', decodeString( decodeChars( "" ) ) );
        PF_DEFAULT_FONT_PREFS = new Extag( Etag.PREFS, 'd', 'f', decodeString( decodeChars( "" ) ) );
        PF_TUPLET_PREFS = new Extag( Etag.PREFS, 'T', 'P', decodeString( decodeChars( "" ) ) );
        // The last assignment in the block. Once it runs, every public constant is set, and class
        // initialization completes before any other class can read these fields.
        GB_CLEF_DEF = new Extag( Etag.GLOBALS, 'c', 'f', decodeString( decodeChars( "" ) ) );
    }
}
