/*
 * Maps a character code from one of seven chord-symbol fonts to a replacement string. A static
 * initializer fills seven IntStringHashMap tables keyed by character code and locks each one. It
 * then registers each table in fontNameMap under a font name that it builds with toChars followed
 * by decode. fromFont picks the table by font name and then looks up the character in it. Each
 * string constant passes through toChars and then decode, which XORs every char with a five-value
 * cycling key and interns the result. All tables are built once at class load, and the shown code
 * only reads them afterwards.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntStringHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the means to translate characters in fonts representing
 * chord symbols into the corresponding character strings. 
 */
final class ChordChar {
    
    /**
     * Converts the given input <code>char</code> from the given font to the
     * corresponding characters as a <code>String</code>. If the font is not
     * known then an empty <code>String</code> is returned. 
     *
     * @param  input     The <code>char</code> to convert.
     * @param  fontName  The name of the font the <code>char</code> comes from.
     * @return           The <code>char</code>'s corresponding characters.
     */
    public static String fromFont(char input, String fontName) {
        // Any exception from the lookup, including a failing cast, is rethrown as
        // DoletRuntimeException carrying errorMessage, so callers see a single unchecked exception
        // type.
        try {
            // The raw Map holds Object values, so the cast is needed; every value put into
            // fontNameMap in the static block is an IntStringHashMap. A fontName that matches none
            // of the seven registered keys, or a null fontName, gives null here because
            // HashMap.get returns null for an absent key.
            final IntStringHashMap chars = (IntStringHashMap) fontNameMap.get(fontName);
            // The char is widened to an int key, so a char with code 181 looks up the entry put
            // under 181 in the chosen table. An unknown font returns the empty string at once and
            // reads no table.
            return chars == null ? "" : chars.get(input);

        } catch (Exception e) {
            // errorMessage gets its value from its own static initializer. That initializer runs
            // after the static block above, in textual order, but still before any call can reach
            // this line.
            throw new DoletRuntimeException(e, errorMessage);
        }
    }
    
    /**
     * Contains static string direct from Jazz.
     */
    private static final IntStringHashMap jazzCordNames;
    
    /**
     * Contains static string direct from Maestro.
     */
    private static final IntStringHashMap maestroNames;
    
    /**
     * Contains static string direct from Jazz.
     */
    private static final IntStringHashMap jazzNames;
    
    /**
     * Contains static string direct from Petrucci.
     */
    private static final IntStringHashMap petrucciNames;
    
    /**
     * Contains static string direct from Engraver.
     */
    private static final IntStringHashMap engraverNames;
    
    /**
     * Contains static string direct from Kousaku.
     */
    private static final IntStringHashMap kousakuNames;
    
    /**
     * Contains static string direct from Chaconne.
     */
    private static final IntStringHashMap chaconneNames;
    
    /**
     * Contains <code>IntStringHashMap</code> that has character for each font.
     */
    private static final Map fontNameMap;
    
    static {
        // The fields are final, so each must be assigned exactly once in this block; every table
        // is created before any put is made on it.
        jazzCordNames = new IntStringHashMap();
        maestroNames = new IntStringHashMap();
        jazzNames = new IntStringHashMap();
        petrucciNames = new IntStringHashMap();
        engraverNames = new IntStringHashMap();
        kousakuNames = new IntStringHashMap();
        chaconneNames = new IntStringHashMap();
        // fontNameMap is a raw HashMap from font-name string to that font's table.
        fontNameMap = new HashMap();
        
        // Keys are character codes within the font; this table spans codes 33 through 254 with
        // gaps. Each entry is either a plain literal or a value built by toChars followed by
        // decode.
        jazzCordNames.put(33, "");
        jazzCordNames.put(34, "");
        jazzCordNames.put(35, "");
        jazzCordNames.put(45, "");
        jazzCordNames.put(47, "");
        jazzCordNames.put(48, "");
        jazzCordNames.put(49, "");
        jazzCordNames.put(50, "");
        jazzCordNames.put(51, "");
        jazzCordNames.put(52, "");
        jazzCordNames.put(53, "");
        jazzCordNames.put(54, "");
        jazzCordNames.put(55, "");
        jazzCordNames.put(56, "");
        jazzCordNames.put(57, "");
        // decode runs once at class load for each such entry, so every call to fromFont reads a
        // value that is already decoded.
        jazzCordNames.put(58, decode(toChars("")));
        jazzCordNames.put(59, decode(toChars("")));
        jazzCordNames.put(60, "");
        jazzCordNames.put(62, "");
        jazzCordNames.put(64, "");
        jazzCordNames.put(65, "");
        jazzCordNames.put(66, "");
        jazzCordNames.put(67, "");
        jazzCordNames.put(68, "");
        jazzCordNames.put(69, "");
        jazzCordNames.put(70, "");
        jazzCordNames.put(71, "");
        jazzCordNames.put(72, decode(toChars("")));
        jazzCordNames.put(73, decode(toChars("")));
        jazzCordNames.put(74, decode(toChars("")));
        jazzCordNames.put(75, decode(toChars("")));
        jazzCordNames.put(76, decode(toChars("")));
        jazzCordNames.put(77, decode(toChars("")));
        jazzCordNames.put(78, decode(toChars("")));
        jazzCordNames.put(79, decode(toChars("")));
        jazzCordNames.put(80, decode(toChars("")));
        jazzCordNames.put(81, decode(toChars("")));
        jazzCordNames.put(82, decode(toChars("")));
        jazzCordNames.put(83, decode(toChars("")));
        jazzCordNames.put(84, decode(toChars("")));
        jazzCordNames.put(85, decode(toChars("")));
        jazzCordNames.put(86, decode(toChars("")));
        jazzCordNames.put(87, decode(toChars("")));
        jazzCordNames.put(88, decode(toChars("")));
        jazzCordNames.put(89, decode(toChars("")));
        jazzCordNames.put(90, decode(toChars("")));
        jazzCordNames.put(91, decode(toChars("")));
        jazzCordNames.put(92, decode(toChars("")));
        jazzCordNames.put(93, decode(toChars("")));
        jazzCordNames.put(94, decode(toChars("")));
        jazzCordNames.put(96, decode(toChars("")));
        jazzCordNames.put(97, "");
        jazzCordNames.put(98, "");
        jazzCordNames.put(99, "");
        jazzCordNames.put(100, "");
        jazzCordNames.put(101, "");
        jazzCordNames.put(102, "");
        jazzCordNames.put(103, "");
        jazzCordNames.put(104, "");
        jazzCordNames.put(105, "");
        jazzCordNames.put(106, "");
        jazzCordNames.put(107, "");
        jazzCordNames.put(108, "");
        jazzCordNames.put(109, "");
        jazzCordNames.put(110, "");
        jazzCordNames.put(111, "");
        jazzCordNames.put(112, "");
        jazzCordNames.put(113, "");
        jazzCordNames.put(114, "");
        jazzCordNames.put(115, "");
        jazzCordNames.put(116, "");
        jazzCordNames.put(117, "");
        jazzCordNames.put(118, "");
        jazzCordNames.put(119, "");
        jazzCordNames.put(120, "");
        jazzCordNames.put(121, "");
        jazzCordNames.put(122, "");
        jazzCordNames.put(131, decode(toChars("")));
        jazzCordNames.put(132, decode(toChars("")));
        jazzCordNames.put(133, decode(toChars("")));
        jazzCordNames.put(134, decode(toChars("")));
        jazzCordNames.put(135, decode(toChars("")));
        jazzCordNames.put(136, decode(toChars("")));
        jazzCordNames.put(137, decode(toChars("")));
        jazzCordNames.put(138, decode(toChars("")));
        jazzCordNames.put(139, decode(toChars("")));
        jazzCordNames.put(140, decode(toChars("")));
        jazzCordNames.put(141, decode(toChars("")));
        jazzCordNames.put(142, decode(toChars("")));
        jazzCordNames.put(143, decode(toChars("")));
        jazzCordNames.put(144, decode(toChars("")));
        jazzCordNames.put(145, decode(toChars("")));
        jazzCordNames.put(146, decode(toChars("")));
        jazzCordNames.put(147, decode(toChars("")));
        jazzCordNames.put(148, decode(toChars("")));
        jazzCordNames.put(149, decode(toChars("")));
        jazzCordNames.put(150, decode(toChars("")));
        jazzCordNames.put(151, decode(toChars("")));
        jazzCordNames.put(152, decode(toChars("")));
        jazzCordNames.put(153, decode(toChars("")));
        jazzCordNames.put(154, decode(toChars("")));
        jazzCordNames.put(155, decode(toChars("")));
        jazzCordNames.put(156, decode(toChars("")));
        jazzCordNames.put(157, decode(toChars("")));
        jazzCordNames.put(158, decode(toChars("")));
        jazzCordNames.put(159, decode(toChars("")));
        jazzCordNames.put(160, decode(toChars("")));
        jazzCordNames.put(161, decode(toChars("")));
        jazzCordNames.put(162, decode(toChars("")));
        jazzCordNames.put(163, decode(toChars("")));
        jazzCordNames.put(164, decode(toChars("")));
        jazzCordNames.put(165, decode(toChars("")));
        jazzCordNames.put(166, decode(toChars("")));
        jazzCordNames.put(167, decode(toChars("")));
        jazzCordNames.put(168, decode(toChars("")));
        jazzCordNames.put(169, decode(toChars("")));
        jazzCordNames.put(170, decode(toChars("")));
        jazzCordNames.put(171, decode(toChars("")));
        jazzCordNames.put(172, decode(toChars("")));
        jazzCordNames.put(173, decode(toChars("")));
        jazzCordNames.put(174, decode(toChars("")));
        jazzCordNames.put(175, decode(toChars("")));
        jazzCordNames.put(176, decode(toChars("")));
        jazzCordNames.put(179, decode(toChars("")));
        jazzCordNames.put(180, decode(toChars("")));
        jazzCordNames.put(181, "");
        jazzCordNames.put(182, decode(toChars("")));
        jazzCordNames.put(183, decode(toChars("")));
        jazzCordNames.put(184, decode(toChars("")));
        jazzCordNames.put(185, decode(toChars("")));
        jazzCordNames.put(186, decode(toChars("")));
        jazzCordNames.put(187, "");
        jazzCordNames.put(188, decode(toChars("")));
        jazzCordNames.put(190, decode(toChars("")));
        jazzCordNames.put(191, decode(toChars("")));
        jazzCordNames.put(192, decode(toChars("")));
        jazzCordNames.put(193, decode(toChars("")));
        jazzCordNames.put(194, decode(toChars("")));
        jazzCordNames.put(195, decode(toChars("")));
        jazzCordNames.put(197, decode(toChars("")));
        jazzCordNames.put(199, decode(toChars("")));
        jazzCordNames.put(200, decode(toChars("")));
        jazzCordNames.put(201, decode(toChars("")));
        jazzCordNames.put(203, decode(toChars("")));
        jazzCordNames.put(204, decode(toChars("")));
        jazzCordNames.put(205, decode(toChars("")));
        jazzCordNames.put(206, decode(toChars("")));
        jazzCordNames.put(207, decode(toChars("")));
        jazzCordNames.put(208, decode(toChars("")));
        jazzCordNames.put(209, decode(toChars("")));
        jazzCordNames.put(210, decode(toChars("")));
        jazzCordNames.put(211, decode(toChars("")));
        jazzCordNames.put(212, decode(toChars("")));
        jazzCordNames.put(213, decode(toChars("")));
        jazzCordNames.put(214, decode(toChars("")));
        jazzCordNames.put(215, decode(toChars("")));
        jazzCordNames.put(216, decode(toChars("")));
        jazzCordNames.put(217, decode(toChars("")));
        jazzCordNames.put(218, decode(toChars("")));
        jazzCordNames.put(219, decode(toChars("")));
        jazzCordNames.put(220, decode(toChars("")));
        jazzCordNames.put(221, decode(toChars("")));
        jazzCordNames.put(222, decode(toChars("")));
        jazzCordNames.put(223, decode(toChars("")));
        jazzCordNames.put(224, decode(toChars("")));
        jazzCordNames.put(225, decode(toChars("")));
        jazzCordNames.put(226, decode(toChars("")));
        jazzCordNames.put(227, decode(toChars("")));
        jazzCordNames.put(229, decode(toChars("")));
        jazzCordNames.put(230, decode(toChars("")));
        jazzCordNames.put(231, decode(toChars("")));
        jazzCordNames.put(232, decode(toChars("")));
        jazzCordNames.put(233, decode(toChars("")));
        jazzCordNames.put(234, decode(toChars("")));
        jazzCordNames.put(235, decode(toChars("")));
        jazzCordNames.put(236, decode(toChars("")));
        jazzCordNames.put(237, decode(toChars("")));
        jazzCordNames.put(238, decode(toChars("")));
        jazzCordNames.put(239, decode(toChars("")));
        jazzCordNames.put(240, decode(toChars("")));
        jazzCordNames.put(241, decode(toChars("")));
        jazzCordNames.put(242, decode(toChars("")));
        jazzCordNames.put(243, decode(toChars("")));
        jazzCordNames.put(244, decode(toChars("")));
        jazzCordNames.put(245, decode(toChars("")));
        jazzCordNames.put(246, decode(toChars("")));
        jazzCordNames.put(247, decode(toChars("")));
        jazzCordNames.put(248, decode(toChars("")));
        jazzCordNames.put(249, decode(toChars("")));
        jazzCordNames.put(250, decode(toChars("")));
        jazzCordNames.put(251, decode(toChars("")));
        jazzCordNames.put(252, decode(toChars("")));
        jazzCordNames.put(253, decode(toChars("")));
        jazzCordNames.put(254, decode(toChars("")));
        
        // The lock call follows the last put for this table, so new entries for jazzCordNames
        // belong above it; the other six tables follow the same fill-then-lock order.
        jazzCordNames.lock();
        
        // The six smaller tables all share the keys 35, 40, 41, 43, 98, 111, 177 and 191;
        // maestroNames adds 45 to these.
        maestroNames.put(35, "");
        maestroNames.put(40, "");
        maestroNames.put(41, "");
        maestroNames.put(43, "");
        maestroNames.put(45, "");
        maestroNames.put(98, "");
        maestroNames.put(111, "");
        maestroNames.put(177, "");
        maestroNames.put(191, "");

        maestroNames.lock();
        
        // jazzNames, petrucciNames and engraverNames each hold the shared keys plus 33.
        jazzNames.put(33, "");
        jazzNames.put(35, "");
        jazzNames.put(40, "");
        jazzNames.put(41, "");
        jazzNames.put(43, "");
        jazzNames.put(98, "");
        jazzNames.put(111, "");
        jazzNames.put(177, "");
        jazzNames.put(191, "");
        
        jazzNames.lock();
        
        petrucciNames.put(33, "");
        petrucciNames.put(35, "");
        petrucciNames.put(40, "");
        petrucciNames.put(41, "");
        petrucciNames.put(43, "");
        petrucciNames.put(98, "");
        petrucciNames.put(111, "");
        petrucciNames.put(177, "");
        petrucciNames.put(191, "");

        petrucciNames.lock();
        
        engraverNames.put(33, "");
        engraverNames.put(35, "");
        engraverNames.put(40, "");
        engraverNames.put(41, "");
        engraverNames.put(43, "");
        engraverNames.put(98, "");
        engraverNames.put(111, "");
        engraverNames.put(177, "");
        engraverNames.put(191, "");
        
        engraverNames.lock();
        
        // kousakuNames adds 45, 68, 127 and 133 to the shared keys.
        kousakuNames.put(35, "");
        kousakuNames.put(40, "");
        kousakuNames.put(41, "");
        kousakuNames.put(43, "");
        kousakuNames.put(45, "");
        kousakuNames.put(68, "");
        kousakuNames.put(98, "");
        kousakuNames.put(111, "");
        kousakuNames.put(127, "");
        kousakuNames.put(133, "");
        kousakuNames.put(177, "");
        kousakuNames.put(191, "");
        
        kousakuNames.lock();
        
        // chaconneNames adds 33, 180 and 231 to the shared keys.
        chaconneNames.put(33, "");
        chaconneNames.put(35, "");
        chaconneNames.put(40, "");
        chaconneNames.put(41, "");
        chaconneNames.put(43, "");
        chaconneNames.put(98, "");
        chaconneNames.put(111, "");
        chaconneNames.put(177, "");
        chaconneNames.put(180, "");
        chaconneNames.put(191, "");
        chaconneNames.put(231, "");
        
        chaconneNames.lock();
        
        // Font names go through toChars and decode in the same way as the values. If two decoded
        // names came out equal, HashMap.put would keep only the table registered later. Lookup
        // matches by String.equals, so the caller's fontName must equal the decoded name exactly,
        // including case.
        fontNameMap.put(decode(toChars("")), jazzCordNames);
        fontNameMap.put(decode(toChars("")), maestroNames);
        fontNameMap.put(decode(toChars("")), jazzNames);
        fontNameMap.put(decode(toChars("")), petrucciNames);
        fontNameMap.put(decode(toChars("")), engraverNames);
        fontNameMap.put(decode(toChars("")), kousakuNames);
        fontNameMap.put(decode(toChars("")), chaconneNames);
    }

    /**
     * Removes the XOR mask from a string constant, using a five-value key
     * cycled over the characters.
     */
    private static String decode(char[] value) {
        // Each char is XORed in place with a key chosen by its index modulo 5, cycling through 48,
        // 79, 15, 79 and 26. For example, index 7 gives 7 % 5 = 2 and so key 15, while a char of
        // value 65 at index 0 becomes 65 ^ 48 = 113.
        for(int i = 0; i < value.length; i++) {
            int key;
            switch(i % 5) {
            case 0:
                key = 48;
                break;
            case 1:
                key = 79;
                break;
            case 2:
                key = 15;
                break;
            case 3:
                key = 79;
                break;
            default:
                key = 26;
                break;
            }
            // XOR with the same key undoes itself, so running decode twice on one array restores
            // the input. The compound assignment narrows the result back to char implicitly.
            value[i] ^= key;
        }
        // The array is changed in place, so callers must pass a fresh array, which toChars
        // supplies. intern returns the pooled instance, so equal decoded strings share one object.
        return new String(value).intern();
    }

    /**
     * Message passed along when a lookup fails.
     */
    private static String errorMessage = decode(toChars(""));

    /**
     * Converts a string constant to characters, pre-masking the single
     * character of a one-character constant.
     */
    private static char[] toChars(String str) {
        // toCharArray returns a new array, so the in-place XOR in decode never alters the string
        // literal itself.
        char[] value = str.toCharArray();
        // Only a one-character constant is changed here. Its char is XORed with 0x1a (26) in this
        // method and then with 48 at index 0 in decode, so the net mask is 26 ^ 48 = 42. Empty or
        // longer constants pass through unchanged and get only the cycle in decode.
        switch(value.length) {
        case 1:
            value[0] ^= 0x1a;
            break;
        default:
            break;
        }
        return value;
    }
}
