/*
 * Defines a fixed set of tag constants, each pairing an Etag with a two-character code and a name,
 * and packs the Etag's value and the code into one int that serves as the constant's identity. The
 * constructor is private and is called only from the static block, so the public static fields
 * hold every instance; OT_FONT_INFO is an alias of XOT_FONT_INFO, not a new object. Each name and
 * the shared separator are built at class initialization by passing a string through toMaskedChars
 * and then decode. decode overwrites the array it is given, so it relies on toMaskedChars handing
 * over a freshly made array. equals and hashCode look only at the packed int, so the name and code
 * strings never affect comparisons.
 */
package com.talvovia.finaletools;

/**
 * Being final with a private constructor, the class cannot gain subclasses or outside instances.
 * Several constants share the same two-character code, so callers should compare them with equals
 * or getValue rather than by code.
 */
final class Extag
{

    // XORs the characters with a repeating five-character key
    private static String decode(char ac[])
    {
        // k indexes both the array and the key, and the key position is k % 5. For example, index
        // 7 gives 7 % 5 = 2 and so uses the same key character as index 2. A zero-length array
        // skips the loop entirely.
        int k = 0;
        while(k < ac.length)
        {
            char c;
            // Picking the key character with a switch on the remainder makes the key repeat every
            // five positions, however long the input is.
            switch(k % 5)
            {
            case 0:
                c = 'T';
                break;

            case 1:
                c = '\r';
                break;

            case 2:
                c = 'K';
                break;

            case 3:
                c = '\\';
                break;

            default:
                c = '-';
                break;
            }
            // The XOR overwrites the caller's array in place, so the array passed in no longer
            // holds its original characters afterwards. XOR with the same character is its own
            // inverse, so running the same array through decode twice restores it.
            ac[k] = (char)(ac[k] ^ c);
            k++;
        }
        // Interning makes equal results share one pooled String instance. Constants that end up
        // with the same name therefore hold the same object.
        return (new String(ac)).intern();
    }

    /**
     * Every constant is built here from an Etag, a high code character c, a low code character c1
     * and a name. The code string is derived from the same two characters that feed the packed
     * value, so getCode and getValue always agree.
     */
    private Extag(Etag etag, char c, char c1, String s)
    {
        // The reference is kept as passed. Beyond this line, the Etag matters only through the
        // bits it contributes to value.
        this.etag = etag;
        name = s;
        // The shift binds tighter than the OR, and the multiply-add binds tighter than both. The
        // upper 16 bits therefore come from etag.getValue() and the lower 16 bits are c in the
        // high byte and c1 in the low byte. For 'D','A' the low half is 0x44*0x100 + 0x41 =
        // 0x4441; if getValue returned 2, value would be 0x00024441. The two halves only stay
        // separate while c is at most 0xFF, and every character passed in the static block is.
        value = etag.getValue() << 16 | 0x100 * c + c1;
        // A two-element array makes a string holding exactly the two code characters, in high-low
        // order. For OT_ALLOTMENT that is "DA".
        char ac[] = new char[2];
        ac[0] = c;
        ac[1] = c1;
        code = new String(ac);
    }

    public int getValue()
    {
        // Returns the whole packed int, Etag bits included. This is the number equals and hashCode
        // use.
        return value;
    }

    public short getLowValue()
    {
        // Masking keeps only the code half, and the cast to short makes it negative whenever c is
        // 0x80 or higher. For 'D','A' it gives 0x4441 = 17473. For XDT_CHORUS_BASELINE
        // ('\220','\0') it gives 0x9000, which as a short is -28672.
        return (short)(value & 0xffff);
    }

    public String getCode()
    {
        // Returns the two-character code without the Etag part. Constants in different Etag groups
        // can return equal strings here, for example ED_VERSE_LYRIC and TX_VERSE_LYRIC.
        return code;
    }

    public String toString()
    {
        // Builds the name first, then the shared static separator, then the two-character code.
        // Any reassignment of separator would change the text of every instance at once.
        return (new StringBuffer()).append(name).append(separator).append(code).append("").toString();
    }

    public boolean equals(Object obj)
    {
        // The identity check short-circuits the common case of comparing a constant with itself,
        // or with its alias OT_FONT_INFO.
        if(this == obj)
            return true;
        // instanceof is false for null, so a null argument returns false here without a
        // NullPointerException.
        if(!(obj instanceof Extag))
        {
            return false;
        } else
        {
            Extag extag = (Extag)obj;
            // Only the packed int is compared; name and code are ignored. Two constants with the
            // same code characters are still unequal when their Etags give different values, such
            // as OT_SHAPE_EXPRESSION and OT_SHAPE_EXPRESSION_2004. They would compare equal if
            // those Etag values ever matched.
            return value == extag.value;
        }
    }

    public int hashCode()
    {
        // Returning the packed value keeps hashCode consistent with equals, since equal objects
        // have equal value by definition. Constants can therefore serve as HashMap or HashSet
        // keys.
        return value;
    }

    // A single character is pre-masked with 0x2d; longer strings are returned unchanged
    private static char[] toMaskedChars(String s)
    {
        // toCharArray returns a newly allocated array, so decode's in-place XOR never touches the
        // String passed in.
        char ac[] = s.toCharArray();
        // The length-two-or-more check comes first, so ac[0] is reached only when the array holds
        // exactly one character.
        if(ac.length >= 2)
            return ac;
        if(ac.length == 0)
            return ac;
        // A one-character input is XORed with 0x2d here and then again with decode's position-0
        // key character. Its final output is therefore the input XORed with both.
        ac[0] ^= 0x2d;
        return ac;
    }

    /**
     * This static field is not final. The static block assigns it once, and every toString call
     * reads it.
     */
    private static String separator;
    /**
     * The packed Etag-and-code int that serves as the sole basis of equals and hashCode. It is
     * final and set once in the constructor.
     */
    private final int value;
    /**
     * Two characters built in the constructor from the same pair used for the low half of value.
     */
    private final String code;
    /**
     * The decoded, interned name supplied by the static block. It appears only in toString.
     */
    private final String name;
    /**
     * Holds the Etag the constant was built with. No shown method reads it after construction.
     */
    private final Etag etag;
    /**
     * These constants are blank finals assigned in the static block in the order listed there.
     * Class initialization completes before any outside code can read them.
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
    public static final Extag XDT_CHORUS_BASELINE_2006;
    public static final Extag XDT_SECTION_BASELINE_2006;
    public static final Extag XDT_VERSE_BASELINE_2006;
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
    public static final Extag TX_TEXT_BLOCK;
    public static final Extag TX_VERSE_LYRIC;
    public static final Extag TX_SECTION_LYRIC;
    public static final Extag TX_CHORUS_LYRIC;
    public static final Extag TX_SMART_SHAPE;
    public static final Extag TX_TEXT_EXPRESSION;
    public static final Extag PF_GENERAL_PREFS;
    public static final Extag PF_LAYER_PREFS;
    public static final Extag PF_DEFAULT_FONT_PREFS;
    public static final Extag PF_TUPLET_PREFS;
    public static final Extag GB_CLEF_DEF;
    public static final Extag OT_CUSTOM_LINE_DEFINITION_2012;
    public static final Extag OT_DRUM_STAFF_2010;
    public static final Extag OT_DRUM_STAFF_STYLE_2010;
    public static final Extag OT_FONT_INFO;
    public static final Extag OT_INST_DEFINITION_NAME;
    public static final Extag TX_FILE_INFO;
    public static final Extag XOT_OSSIA_BOUNDS;
    public static final Extag XOT_SETTINGS_71;

    static 
    {
        // The separator is assigned before any constant is built, so it is in place by the time
        // any instance could be printed.
        separator = decode(toMaskedChars(""));
        // Each constant follows the same pattern: an Etag, two code characters, and a name run
        // through toMaskedChars and then decode.
        OT_ALLOTMENT = new Extag(Etag.OTHER, 'D', 'A', decode(toMaskedChars("")));
        OT_ARTICULATION_DEFINITION = new Extag(Etag.OTHER_4INCI, 'I', 'X', decode(toMaskedChars("")));
        OT_BACKWARD_REPEAT = new Extag(Etag.OTHER_2INCI, 'B', 'R', decode(toMaskedChars("")));
        OT_BEAT_CHART_ELEMENT = new Extag(Etag.OTHER, 'B', 'C', decode(toMaskedChars("")));
        OT_BOOKMARK = new Extag(Etag.OTHER_6INCI, 'B', 'K', decode(toMaskedChars("")));
        OT_CHORD_SUFFIX = new Extag(Etag.SPECIAL_OTHER, 'I', 'V', decode(toMaskedChars("")));
        OT_COMPOSITE_TIME_LOWER = new Extag(Etag.OTHER, 'T', 'L', decode(toMaskedChars("")));
        OT_COMPOSITE_TIME_UPPER = new Extag(Etag.OTHER, 'T', 'U', decode(toMaskedChars("")));
        OT_CUSTOM_LINE_DEFINITION = new Extag(Etag.OTHER_6INCI, 'l', 's', decode(toMaskedChars("")));
        OT_DRUM_STAFF = new Extag(Etag.OTHER_2INCI, 'D', 'S', decode(toMaskedChars("")));
        OT_DRUM_STAFF_STYLE = new Extag(Etag.OTHER_2INCI, 'F', 'Y', decode(toMaskedChars("")));
        OT_ENDING_REPEAT = new Extag(Etag.SPECIAL_OTHER, 'E', 'S', decode(toMaskedChars("")));
        OT_ENDING_REPEAT_TEXT = new Extag(Etag.OTHER_STRING, 'E', 'T', decode(toMaskedChars("")));
        OT_EXECUTABLE_SHAPE_DEF = new Extag(Etag.OTHER, 'X', 'S', decode(toMaskedChars("")));
        OT_EXECUTABLE_SHAPE_SAMPLES = new Extag(Etag.OTHER, 'X', 'L', decode(toMaskedChars("")));
        OT_FREEZE_MEASURES = new Extag(Etag.OTHER, 'F', 'M', decode(toMaskedChars("")));
        OT_INSTRUMENT_USED = new Extag(Etag.SPECIAL_OTHER, 'I', 'u', decode(toMaskedChars("")));
        OT_MEAS_NUMBER_REGION = new Extag(Etag.SPECIAL_OTHER, 'M', 'N', decode(toMaskedChars("")));
        OT_MEASURE_SPEC = new Extag(Etag.SPECIAL_OTHER, 'M', 'S', decode(toMaskedChars("")));
        OT_NAME_POS_ABBRV = new Extag(Etag.OTHER, 'n', 's', decode(toMaskedChars("")));
        OT_NAME_POS_FULL = new Extag(Etag.OTHER, 'N', 'S', decode(toMaskedChars("")));
        OT_NAME_POS_ABBRV_STYLE = new Extag(Etag.OTHER, 'N', 'Y', decode(toMaskedChars("")));
        OT_NAME_POS_FULL_STYLE = new Extag(Etag.OTHER, 'N', 'y', decode(toMaskedChars("")));
        OT_MULTIMEASURE_REST = new Extag(Etag.OTHER_2INCI, 'X', 'I', decode(toMaskedChars("")));
        OT_PAGE_SPEC = new Extag(Etag.SPECIAL_OTHER, 'P', 'S', decode(toMaskedChars("")));
        OT_PAGE_TEXT = new Extag(Etag.OTHER_2INCI, 'p', 'T', decode(toMaskedChars("")));
        OT_PERCUSSION_MAP_TITLE = new Extag(Etag.OTHER_STRING, 'D', 'L', decode(toMaskedChars("")));
        OT_PLAY_DUMP = new Extag(Etag.OTHER, 'P', 'D', decode(toMaskedChars("")));
        OT_PLAY_DUMP_SHAPE = new Extag(Etag.OTHER, 'P', 'd', decode(toMaskedChars("")));
        OT_REPEAT_ENCLOSURE = new Extag(Etag.OTHER, 'R', 'x', decode(toMaskedChars("")));
        OT_SCORE_EXPRESSION = new Extag(Etag.OTHER, 'D', 'Y', decode(toMaskedChars("")));
        OT_SEPARATE_BACKWARD_REPEAT_PLACEMENT = new Extag(Etag.OTHER, 'B', 'I', decode(toMaskedChars("")));
        OT_SEPARATE_ENDING_REPEAT_PLACEMENT = new Extag(Etag.OTHER, 'E', 'I', decode(toMaskedChars("")));
        OT_SEPARATE_ENDING_REPEAT_TEXT_PLACEMENT = new Extag(Etag.OTHER, 'L', 'I', decode(toMaskedChars("")));
        OT_SEPARATE_SCORE_EXPRESSION_PLACEMENT = new Extag(Etag.OTHER, 'D', 'I', decode(toMaskedChars("")));
        OT_SHAPE = new Extag(Etag.SPECIAL_OTHER, 'S', 'D', decode(toMaskedChars("")));
        OT_SHAPE_EXPRESSION = new Extag(Etag.OTHER, 'D', 'O', decode(toMaskedChars("")));
        // Same code 'D','O' as OT_SHAPE_EXPRESSION with a different Etag. The two differ in equals
        // only through the upper bits taken from the Etag.
        OT_SHAPE_EXPRESSION_2004 = new Extag(Etag.OTHER_3INCI, 'D', 'O', decode(toMaskedChars("")));
        OT_SMART_SHAPE = new Extag(Etag.OTHER_7INCI, 'S', 'x', decode(toMaskedChars("")));
        // Shares 'S','x' with OT_SMART_SHAPE; only the Etag argument separates their values.
        OT_SMART_SHAPE_2004 = new Extag(Etag.OTHER_8INCI, 'S', 'x', decode(toMaskedChars("")));
        OT_SMART_SHAPE_MEAS_MARK = new Extag(Etag.OTHER, 'M', 'x', decode(toMaskedChars("")));
        OT_STAFF_LIST_FORCE_PARTS = new Extag(Etag.OTHER, 'i', 'o', decode(toMaskedChars("")));
        OT_STAFF_LIST_FORCE_SCORE = new Extag(Etag.OTHER, 'I', 'O', decode(toMaskedChars("")));
        OT_STAFF_LIST_NAME = new Extag(Etag.OTHER_STRING, 'D', 'c', decode(toMaskedChars("")));
        OT_STAFF_LIST_PARTS = new Extag(Etag.OTHER, 'd', 'c', decode(toMaskedChars("")));
        OT_STAFF_LIST_SCORE = new Extag(Etag.OTHER, 'D', 'C', decode(toMaskedChars("")));
        OT_STAFF_SPEC = new Extag(Etag.SPECIAL_OTHER, 'I', 'S', decode(toMaskedChars("")));
        OT_STAFF_STYLE = new Extag(Etag.OTHER_8INCI, 'S', 'Y', decode(toMaskedChars("")));
        // Shares 'S','Y' with OT_STAFF_STYLE, separated only by the Etag argument.
        OT_STAFF_STYLE_2003 = new Extag(Etag.OTHER_11INCI, 'S', 'Y', decode(toMaskedChars("")));
        OT_STAFF_STYLE_ASSIGN = new Extag(Etag.OTHER_2INCI, 'S', 'y', decode(toMaskedChars("")));
        OT_STAFF_SYSTEM_SPEC = new Extag(Etag.SPECIAL_OTHER, 'S', 'S', decode(toMaskedChars("")));
        // Shares 'S','S' with OT_STAFF_SYSTEM_SPEC, separated only by the Etag argument.
        OT_STAFF_SYSTEM_SPEC_2001 = new Extag(Etag.OTHER_2INCI, 'S', 'S', decode(toMaskedChars("")));
        OT_CURR_STAFF_SPEC = new Extag(Etag.SPECIAL_OTHER, 'S', 'C', decode(toMaskedChars("")));
        OT_TEMPO = new Extag(Etag.OTHER, 'A', 'C', decode(toMaskedChars("")));
        OT_TEXT_BLOCK = new Extag(Etag.SPECIAL_OTHER, 'T', 'X', decode(toMaskedChars("")));
        OT_TEXT_EXPRESSION = new Extag(Etag.SPECIAL_OTHER, 'D', 'T', decode(toMaskedChars("")));
        OT_TEXT_EXP_ENCLOSURE = new Extag(Etag.OTHER, 'D', 'e', decode(toMaskedChars("")));
        OT_TEXT_REPEAT = new Extag(Etag.OTHER, 'R', 'U', decode(toMaskedChars("")));
        // Shares 'R','U' with OT_TEXT_REPEAT, separated only by the Etag argument.
        OT_TEXT_REPEAT_2005 = new Extag(Etag.SPECIAL_OTHER, 'R', 'U', decode(toMaskedChars("")));
        OT_TEXT_REPEAT_STYLE = new Extag(Etag.SPECIAL_OTHER, 'R', 'S', decode(toMaskedChars("")));
        OT_TEXT_REPEAT_STYLE_TEXT = new Extag(Etag.OTHER_STRING, 'R', 'T', decode(toMaskedChars("")));
        XOT_ACCI_AMOUNT = new Extag(Etag.OTHER, 'A', 'p', decode(toMaskedChars("")));
        XOT_ACCI_ORDER = new Extag(Etag.OTHER, 'O', 'p', decode(toMaskedChars("")));
        XOT_CHANNEL_PLAY_DATA = new Extag(Etag.OTHER, 'C', 'P', decode(toMaskedChars("")));
        XOT_CHORD_PLAYBACK = new Extag(Etag.OTHER, 'I', 'K', decode(toMaskedChars("")));
        XOT_CLEF_ELEMENT = new Extag(Etag.OTHER, 'C', 'E', decode(toMaskedChars("")));
        XOT_FIELD_INFO = new Extag(Etag.OTHER, 'F', 'I', decode(toMaskedChars("")));
        XOT_FIN_PATCH = new Extag(Etag.OTHER, 'M', 'P', decode(toMaskedChars("")));
        // XOT_FONT_INFO is the one constant later aliased by OT_FONT_INFO, so both fields refer to
        // this object.
        XOT_FONT_INFO = new Extag(Etag.OTHER_NULL_TERM_ARRAY, 'F', 'N', decode(toMaskedChars("")));
        XOT_FRET_GROUP = new Extag(Etag.OTHER_5INCI, 'f', 'g', decode(toMaskedChars("")));
        XOT_FRET_INSTRUMENT = new Extag(Etag.OTHER_6INCI, 'f', 'I', decode(toMaskedChars("")));
        XOT_FRET_STYLE = new Extag(Etag.OTHER_13INCI, 'f', 't', decode(toMaskedChars("")));
        XOT_FROZEN_SPLIT = new Extag(Etag.OTHER, 'F', 's', decode(toMaskedChars("")));
        XOT_KEY_FORMAT = new Extag(Etag.OTHER, 'K', 'F', decode(toMaskedChars("")));
        XOT_KEY_MAP = new Extag(Etag.OTHER, 'K', 'M', decode(toMaskedChars("")));
        XOT_OUTPUT_CHANNEL = new Extag(Etag.OTHER, 'O', 'C', decode(toMaskedChars("")));
        XOT_OUTPUT_CHANNEL_TEXT = new Extag(Etag.OTHER_STRING, 'o', 'c', decode(toMaskedChars("")));
        XOT_PLAY_INST = new Extag(Etag.OTHER_2INCI, 'P', 'L', decode(toMaskedChars("")));
        // Shares 'P','L' with XOT_PLAY_INST, separated only by the Etag argument.
        XOT_PLAY_INST_2006 = new Extag(Etag.OTHER_4INCI, 'P', 'L', decode(toMaskedChars("")));
        XOT_SEPARATE_TEXT_REPEAT_PLACEMENT = new Extag(Etag.OTHER, 'R', 'I', decode(toMaskedChars("")));
        // The numbered settings constants use two digit characters as their code. For '0','1' the
        // low half is 0x30*0x100 + 0x31 = 0x3031 = 12337.
        XOT_SETTINGS_01 = new Extag(Etag.OTHER, '0', '1', decode(toMaskedChars("")));
        XOT_SETTINGS_02 = new Extag(Etag.OTHER, '0', '2', decode(toMaskedChars("")));
        XOT_SETTINGS_03 = new Extag(Etag.OTHER, '0', '3', decode(toMaskedChars("")));
        XOT_SETTINGS_05 = new Extag(Etag.OTHER, '0', '5', decode(toMaskedChars("")));
        XOT_SETTINGS_09 = new Extag(Etag.OTHER, '0', '9', decode(toMaskedChars("")));
        XOT_SETTINGS_12 = new Extag(Etag.OTHER, '1', '2', decode(toMaskedChars("")));
        XOT_SETTINGS_13 = new Extag(Etag.OTHER, '1', '3', decode(toMaskedChars("")));
        XOT_SETTINGS_14 = new Extag(Etag.OTHER, '1', '4', decode(toMaskedChars("")));
        XOT_SETTINGS_15 = new Extag(Etag.OTHER, '1', '5', decode(toMaskedChars("")));
        XOT_SETTINGS_16 = new Extag(Etag.OTHER, '1', '6', decode(toMaskedChars("")));
        XOT_SETTINGS_17 = new Extag(Etag.OTHER, '1', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_19 = new Extag(Etag.OTHER, '1', '9', decode(toMaskedChars("")));
        XOT_SETTINGS_21 = new Extag(Etag.OTHER, '2', '1', decode(toMaskedChars("")));
        XOT_SETTINGS_23 = new Extag(Etag.OTHER, '2', '3', decode(toMaskedChars("")));
        XOT_SETTINGS_25 = new Extag(Etag.OTHER, '2', '5', decode(toMaskedChars("")));
        XOT_SETTINGS_26 = new Extag(Etag.OTHER, '2', '6', decode(toMaskedChars("")));
        XOT_SETTINGS_27 = new Extag(Etag.OTHER, '2', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_34 = new Extag(Etag.OTHER, '3', '4', decode(toMaskedChars("")));
        XOT_SETTINGS_35 = new Extag(Etag.OTHER, '3', '5', decode(toMaskedChars("")));
        XOT_SETTINGS_39 = new Extag(Etag.OTHER, '3', '9', decode(toMaskedChars("")));
        XOT_SETTINGS_41 = new Extag(Etag.OTHER, '4', '1', decode(toMaskedChars("")));
        XOT_SETTINGS_44 = new Extag(Etag.OTHER, '4', '4', decode(toMaskedChars("")));
        XOT_SETTINGS_51 = new Extag(Etag.OTHER, '5', '1', decode(toMaskedChars("")));
        XOT_SETTINGS_52 = new Extag(Etag.OTHER, '5', '2', decode(toMaskedChars("")));
        XOT_SETTINGS_57 = new Extag(Etag.OTHER, '5', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_58 = new Extag(Etag.OTHER, '5', '8', decode(toMaskedChars("")));
        XOT_SETTINGS_67 = new Extag(Etag.OTHER, '6', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_72 = new Extag(Etag.OTHER, '7', '2', decode(toMaskedChars("")));
        XOT_SETTINGS_76 = new Extag(Etag.OTHER, '7', '6', decode(toMaskedChars("")));
        XOT_SETTINGS_77 = new Extag(Etag.OTHER, '7', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_79 = new Extag(Etag.OTHER, '7', '9', decode(toMaskedChars("")));
        XOT_SETTINGS_80 = new Extag(Etag.OTHER, '8', '0', decode(toMaskedChars("")));
        XOT_SETTINGS_87 = new Extag(Etag.OTHER, '8', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_90 = new Extag(Etag.OTHER, '9', '0', decode(toMaskedChars("")));
        XOT_SETTINGS_91 = new Extag(Etag.OTHER, '9', '1', decode(toMaskedChars("")));
        XOT_SETTINGS_92 = new Extag(Etag.OTHER, '9', '2', decode(toMaskedChars("")));
        XOT_SETTINGS_93 = new Extag(Etag.OTHER, '9', '3', decode(toMaskedChars("")));
        XOT_SETTINGS_97 = new Extag(Etag.OTHER, '9', '7', decode(toMaskedChars("")));
        XOT_SETTINGS_98 = new Extag(Etag.OTHER, '9', '8', decode(toMaskedChars("")));
        XOT_TONE_CENTER = new Extag(Etag.OTHER, 'T', 'p', decode(toMaskedChars("")));
        // The DT and XDT constants that follow use the DETAIL family of Etag fields. Within each
        // family, only the two characters tell the constants apart.
        DT_CENTER_SHAPE = new Extag(Etag.DETAIL_3INCI, 'C', 'x', decode(toMaskedChars("")));
        DT_GFHOLD = new Extag(Etag.SPECIAL_DETAIL, 'G', 'F', decode(toMaskedChars("")));
        DT_GROUP_SPEC = new Extag(Etag.SPECIAL_DETAIL, 'N', 'G', decode(toMaskedChars("")));
        DT_LEARNED_CHORD = new Extag(Etag.DETAIL, 'h', 'C', decode(toMaskedChars("")));
        DT_MEAS_NUMBER_SEPARATE = new Extag(Etag.DETAIL_3INCI, 'M', 'I', decode(toMaskedChars("")));
        DT_MEASURE_TEXT = new Extag(Etag.DETAIL, 'm', 't', decode(toMaskedChars("")));
        DT_MIDI_EXPRESSION = new Extag(Etag.DETAIL, 'M', 'E', decode(toMaskedChars("")));
        DT_PERCUSSION_NOTE_DEF = new Extag(Etag.DETAIL, 'D', 'F', decode(toMaskedChars("")));
        DT_PERCUSSION_NOTE_NAME = new Extag(Etag.DETAIL_STRING, 'D', 'N', decode(toMaskedChars("")));
        DT_STAFF_ENDUCTION = new Extag(Etag.DETAIL, 'L', 'P', decode(toMaskedChars("")));
        XDT_CHORD_BASELINE = new Extag(Etag.DETAIL, 'C', 'L', decode(toMaskedChars("")));
        XDT_CLEF_OCTAVE = new Extag(Etag.DETAIL, 'C', 'p', decode(toMaskedChars("")));
        XDT_FRETBOARD = new Extag(Etag.DETAIL, 'f', 'b', decode(toMaskedChars("")));
        XDT_FRETBOARD_BASELINE = new Extag(Etag.DETAIL, 'G', 'L', decode(toMaskedChars("")));
        XDT_MEASURE_FLOAT = new Extag(Etag.DETAIL_2INCI, 'F', 'L', decode(toMaskedChars("")));
        XDT_EXPR_BASELINE_ABOVE = new Extag(Etag.DETAIL, 'X', 'A', decode(toMaskedChars("")));
        XDT_EXPR_BASELINE_BELOW = new Extag(Etag.DETAIL, 'X', 'B', decode(toMaskedChars("")));
        // These three baseline constants use a single character at or above 0x80 followed by '\0'.
        // Their code strings therefore contain a NUL character, and getLowValue returns a negative
        // short. For '\220' (0x90) the low half is 0x9000, which is -28672.
        XDT_CHORUS_BASELINE = new Extag(Etag.DETAIL, '\220', '\0', decode(toMaskedChars("")));
        // '\240' is 0xA0, giving a low half of 0xA000, which is -24576 as a short.
        XDT_SECTION_BASELINE = new Extag(Etag.DETAIL, '\240', '\0', decode(toMaskedChars("")));
        // '\200' is 0x80, giving a low half of 0x8000, which is -32768, the smallest short.
        XDT_VERSE_BASELINE = new Extag(Etag.DETAIL, '\200', '\0', decode(toMaskedChars("")));
        // These later baseline constants use printable codes 'B','c', 'B','s' and 'B','v' rather
        // than the high single characters above.
        XDT_CHORUS_BASELINE_2006 = new Extag(Etag.DETAIL, 'B', 'c', decode(toMaskedChars("")));
        XDT_SECTION_BASELINE_2006 = new Extag(Etag.DETAIL, 'B', 's', decode(toMaskedChars("")));
        XDT_VERSE_BASELINE_2006 = new Extag(Etag.DETAIL, 'B', 'v', decode(toMaskedChars("")));
        // The ED constants use the ENTRY_DETAIL family of Etag fields, several with the same code
        // characters as constants in other families.
        ED_ACCIDENTAL_MODS = new Extag(Etag.ENTRY_DETAIL_2INCI, 'A', 'h', decode(toMaskedChars("")));
        ED_ALTER = new Extag(Etag.ENTRY_DETAIL, 'A', 'S', decode(toMaskedChars("")));
        ED_ARTICULATION = new Extag(Etag.ENTRY_DETAIL, 'I', 'M', decode(toMaskedChars("")));
        ED_BEAM_ABOVE_MODS = new Extag(Etag.ENTRY_DETAIL_2INCI, 'B', 'H', decode(toMaskedChars("")));
        ED_BEAM_BELOW_MODS = new Extag(Etag.ENTRY_DETAIL_2INCI, 'B', 'L', decode(toMaskedChars("")));
        ED_BEAM_ABOVE_MODS_SECONDARY = new Extag(Etag.ENTRY_DETAIL_2INCI, 'b', 'H', decode(toMaskedChars("")));
        ED_BEAM_BELOW_MODS_SECONDARY = new Extag(Etag.ENTRY_DETAIL_2INCI, 'b', 'L', decode(toMaskedChars("")));
        ED_BEAM_EXT_ABOVE_MODS = new Extag(Etag.ENTRY_DETAIL, 'U', 'E', decode(toMaskedChars("")));
        ED_BEAM_EXT_BELOW_MODS = new Extag(Etag.ENTRY_DETAIL, 'D', 'E', decode(toMaskedChars("")));
        ED_BEAM_STEM_MODS = new Extag(Etag.ENTRY_DETAIL, 'S', 't', decode(toMaskedChars("")));
        ED_BROKEN_BEAM_MODS = new Extag(Etag.ENTRY_DETAIL, 'u', 'b', decode(toMaskedChars("")));
        ED_CHORD = new Extag(Etag.ENTRY_DETAIL_2INCI, 'C', 'h', decode(toMaskedChars("")));
        ED_CHORUS_LYRIC = new Extag(Etag.ENTRY_DETAIL, 'c', 'h', decode(toMaskedChars("")));
        ED_CROSS_STAFF = new Extag(Etag.ENTRY_DETAIL, 'C', 'D', decode(toMaskedChars("")));
        ED_CUSTOM_STEM_MODS_UP = new Extag(Etag.ENTRY_DETAIL, 'S', 'U', decode(toMaskedChars("")));
        ED_CUSTOM_STEM_MODS_DOWN = new Extag(Etag.ENTRY_DETAIL, 's', 'l', decode(toMaskedChars("")));
        ED_DOT_MODS = new Extag(Etag.ENTRY_DETAIL, 'd', 'o', decode(toMaskedChars("")));
        ED_LYRIC_ENTRY_INFO = new Extag(Etag.ENTRY_DETAIL, 'L', 'E', decode(toMaskedChars("")));
        ED_NOTEHEAD_MODS = new Extag(Etag.ENTRY_DETAIL, 'C', 'N', decode(toMaskedChars("")));
        ED_NOTEHEAD_MODS_2002 = new Extag(Etag.ENTRY_DETAIL_2INCI, 'c', 'n', decode(toMaskedChars("")));
        ED_PERFORMANCE_DATA = new Extag(Etag.ENTRY_DETAIL, 'a', 'c', decode(toMaskedChars("")));
        ED_SECONDARY_BEAM_BREAK_MODS = new Extag(Etag.ENTRY_DETAIL, 's', 'B', decode(toMaskedChars("")));
        ED_SECTION_LYRIC = new Extag(Etag.ENTRY_DETAIL, 's', 'e', decode(toMaskedChars("")));
        ED_SMART_SHAPE_ENT_MARK = new Extag(Etag.ENTRY_DETAIL, 'E', 'x', decode(toMaskedChars("")));
        ED_SMART_SHAPE_LYR_MARK = new Extag(Etag.ENTRY_DETAIL, 'L', 'x', decode(toMaskedChars("")));
        ED_STAFF_EXPRESSION = new Extag(Etag.ENTRY_DETAIL, 'E', 'D', decode(toMaskedChars("")));
        ED_STEM_MODS = new Extag(Etag.ENTRY_DETAIL, 'S', 'T', decode(toMaskedChars("")));
        ED_TABLATURE_MODS = new Extag(Etag.ENTRY_DETAIL, 'G', 'N', decode(toMaskedChars("")));
        // ED_TIE_MODS_START and ED_TIE_MODS_END differ only in the case of their second character,
        // 's' (0x73) versus 'e' (0x65).
        ED_TIE_MODS_START = new Extag(Etag.ENTRY_DETAIL_3INCI, 'T', 's', decode(toMaskedChars("")));
        ED_TIE_MODS_END = new Extag(Etag.ENTRY_DETAIL_3INCI, 'T', 'e', decode(toMaskedChars("")));
        ED_TUPLET = new Extag(Etag.ENTRY_DETAIL_3INCI, 'T', 'P', decode(toMaskedChars("")));
        ED_VERSE_LYRIC = new Extag(Etag.ENTRY_DETAIL, 'v', 'e', decode(toMaskedChars("")));
        // The TX constants use Etag.TEXT. Several reuse codes of ED constants, such as 'v','e' in
        // ED_VERSE_LYRIC, and stay distinct only through the Etag bits.
        TX_TEXT_BLOCK = new Extag(Etag.TEXT, 'b', 'l', decode(toMaskedChars("")));
        TX_VERSE_LYRIC = new Extag(Etag.TEXT, 'v', 'e', decode(toMaskedChars("")));
        TX_SECTION_LYRIC = new Extag(Etag.TEXT, 's', 'e', decode(toMaskedChars("")));
        TX_CHORUS_LYRIC = new Extag(Etag.TEXT, 'c', 'h', decode(toMaskedChars("")));
        TX_SMART_SHAPE = new Extag(Etag.TEXT, 's', 's', decode(toMaskedChars("")));
        TX_TEXT_EXPRESSION = new Extag(Etag.TEXT, 'x', 'p', decode(toMaskedChars("")));
        // The PF constants use Etag.PREFS.
        PF_GENERAL_PREFS = new Extag(Etag.PREFS, 'g', 'p', decode(toMaskedChars("")));
        PF_LAYER_PREFS = new Extag(Etag.PREFS, 'L', 'A', decode(toMaskedChars("")));
        PF_DEFAULT_FONT_PREFS = new Extag(Etag.PREFS, 'd', 'f', decode(toMaskedChars("")));
        // Shares 'T','P' with ED_TUPLET and differs only through the Etag bits.
        PF_TUPLET_PREFS = new Extag(Etag.PREFS, 'T', 'P', decode(toMaskedChars("")));
        // GB_CLEF_DEF is the only constant built with Etag.GLOBALS.
        GB_CLEF_DEF = new Extag(Etag.GLOBALS, 'c', 'f', decode(toMaskedChars("")));
        // Differs from OT_CUSTOM_LINE_DEFINITION only by letter case: 'l','S' gives 0x6C53 and
        // 'l','s' gives 0x6C73.
        OT_CUSTOM_LINE_DEFINITION_2012 = new Extag(Etag.OTHER_6INCI, 'l', 'S', decode(toMaskedChars("")));
        // Case alone separates this from OT_DRUM_STAFF: 0x4473 for 'D','s' versus 0x4453 for
        // 'D','S'.
        OT_DRUM_STAFF_2010 = new Extag(Etag.OTHER_2INCI, 'D', 's', decode(toMaskedChars("")));
        // Case alone separates this from OT_DRUM_STAFF_STYLE: 'F','y' versus 'F','Y'.
        OT_DRUM_STAFF_STYLE_2010 = new Extag(Etag.OTHER_2INCI, 'F', 'y', decode(toMaskedChars("")));
        // Assigns the existing XOT_FONT_INFO object rather than constructing a new one. Both
        // fields are therefore identical under ==, and no separate decode runs for this name.
        OT_FONT_INFO = XOT_FONT_INFO;
        OT_INST_DEFINITION_NAME = new Extag(Etag.OTHER_STRING, 'I', 'N', decode(toMaskedChars("")));
        TX_FILE_INFO = new Extag(Etag.TEXT, 'f', 'i', decode(toMaskedChars("")));
        XOT_OSSIA_BOUNDS = new Extag(Etag.OTHER, 'O', 'B', decode(toMaskedChars("")));
        // Although it is declared and built last, its code '7','1' gives a low half of 0x3731 in
        // the same way as the other numbered settings.
        XOT_SETTINGS_71 = new Extag(Etag.OTHER, '7', '1', decode(toMaskedChars("")));
    }
}
