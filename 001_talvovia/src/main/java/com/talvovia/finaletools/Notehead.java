/*
 * Converts noteheads between DOM elements and short notehead codes in both directions, using
 * per-font lookup tables built once in the static block. createFinale reads an element's trimmed
 * text and two attributes, picks the music, jazz or percussion tables by font, and then corrects
 * the code for fill and font. createXml reverses this: it chooses text and attributes from the
 * code and the font, and returns null when nothing applies. Attribute names, attribute values and
 * font names all come from the shared strings table, so both directions must agree on its indices.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Notehead {

    /**
     * A null element gives 250 when beamed and 207 otherwise. Stem direction comes from the
     * strings[0] attribute: strings[6] means up, strings[7] means down, and anything else keeps
     * the default, which is up unless beamed. Up selects the closed table and down the open one.
     * Fonts that are neither music nor percussion fonts give 0.
     */
    public static short createFinale (Pdk pdk, Element e, String fontName,
	boolean beam) {
	int val = 0;
    try {
        if (e == null) {
            return beam ? (short) 250 : (short) 207;
        }
	    String content = DomTools.getText(e).trim();
	    String direction = e.getAttribute(strings[0]);
	    String filled = e.getAttribute(strings[4]);
	    boolean up = ! beam;
	    if (direction.length() > 0) {
		if (direction.equals(strings[6])) {
		    up = true;
		} else if (direction.equals(strings[7])) {
		    up = false;
		}
	    }
	    // Fill is set only when the strings[4] attribute equals strings[6], which is the value
	    // createXml writes when noParens is set.
	    boolean fill = filled.equals(strings[6]);
	    if (FontInfo.isMusicFont(pdk, fontName)) {
		// The strings[3] font uses the jazz tables, but only because it also passes isMusicFont; a
		// filled head turns 207 or 250 into 0.
		if (fontName.equals(strings[3])) {
		    val = up ? jazzClosed.get(content) : jazzOpen.get(content);
		    if (fill) {
			switch (val) {
			case 207:
			case 250:
			    val = 0;
			    break;
			}
		    }
		} else {
		    val = up ? musicClosed.get(content) : musicOpen.get(content);
		    // Example: text strings[16] with direction strings[6] and fill, in font strings[9],
		    // finds 207 in musicClosed and becomes 108, which createXml turns back into the same
		    // element.
		    if (fill) {
			switch (val) {
			case 207:
			    if (fontName.equals(strings[9])) {
				val = 108;
			    } else {
				val = 0;
			    }
			    break;
			case 250:
			    val = 0;
			    break;
			}
		    } else {
			// Unfilled code 88 becomes the font's own code: 227 for strings[1], 247 for strings[5]
			// and 76 for strings[2]. Font strings[9] keeps 88 and every other font gets 0. Code
			// 173 drops to 0 for the four listed fonts.
			switch (val) {
			case 88:
			    if (fontName.equals(strings[1])) {
				val = 227;
			    } else if (fontName.equals(strings[5])) {
				val = 247;
			    } else if (fontName.equals(strings[2])) {
				val = 76;
			    } else if (!fontName.equals(strings[9])) {
				val = 0;
			    }
			    break;
			case 173:
			    if (fontName.equals(strings[8])
				|| fontName.equals(strings[9])
				|| fontName.equals(strings[11])
				|| fontName.equals(strings[2])) {
				val = 0;
			    }
			    break;
			}
		    }
		}
	    } else if (FontInfo.isPercussionFont(pdk, fontName)) {
		val = up ? percClosed.get(content) : percOpen.get(content);
		// Filled percussion heads move to separate codes, 250 to 69 and 207 to 101. Example:
		// createXml writes code 69 as text strings[16], direction strings[7] and filled
		// strings[6]; here down selects percOpen, giving 250, and fill turns it back into 69.
		if (fill) {
		    switch (val) {
		    case 250:
			val = 69;
			break;
		    case 207:
			val = 101;
			break;
		    }
		}
	    }
    } catch (Exception ex) {
        // Any exception, including one from the lookups, is rethrown as a DoletRuntimeException
        // carrying strings[10].
        throw new DoletRuntimeException(ex, strings[10]);
    }

	return (short) val;
    }

    /**
     * Codes 207 and 250 depend on enlarge compared with 2048 and on beam. Other codes take their
     * text and direction from the font's name and filled tables, and per-font switches then
     * override them. Empty text means no element, so null is returned.
     */
    public static Element createXml (Pdk pdk, Document doc, short val,
	String fontName, short enlarge, boolean beam) {
	String content = "";
	String direction = "";
	boolean noParens = false;
	// 207 is written as an up strings[16] head only when enlarge is 2048 or more, or when beamed.
	// 250 is written as a down one only below 2048, or when beamed. In every other case content
	// stays empty and the method returns null.
	if (val == 207) {
	    if (enlarge >= 2048 || beam) {
		content = strings[16];
		direction = strings[6];
	    }
	} else if (val == 250) {
	    if (enlarge < 2048 || beam) {
		content = strings[16];
		direction = strings[7];
	    }
	} else if (fontName.equals(strings[3])) {
	    content = jazzNames.get(val);
	    direction = jazzFilled.get(val);
	} else if (FontInfo.isMusicFont(pdk, fontName)) {
	    content = musicNames.get(val);
	    direction = musicFilled.get(val);
	    // For fonts strings[1], strings[11], strings[5] and strings[2], these overrides replace
	    // the table result outright, and empty content suppresses the element.
	    if (fontName.equals(strings[1])) {
		switch (val) {
		case 79:
		case 202:
		    content = "";
		    direction = "";
		    break;
		case 227:
		    content = strings[15];
		    direction = "";
		    break;
		case 173:
		    content = strings[13];
		    direction = strings[7];
		    break;
		}
	    } else if (fontName.equals(strings[11])) {
		switch (val) {
		case 224:
		    content = strings[12];
		    direction = strings[6];
		    break;
		case 213:
		case 243:
		case 33:
		case 124:
		case 244:
		    content = "";
		    direction = "";
		    break;
		}
	    } else if (fontName.equals(strings[5])) {
		switch (val) {
		case 146:
		    content = strings[20];
		    direction = strings[7];
		    break;
		case 247:
		    content = strings[15];
		    direction = strings[7];
		    break;
		case 131:
		    content = strings[20];
		    direction = strings[6];
		    break;
		}
	    } else if (fontName.equals(strings[2])) {
		switch (val) {
		case 124:
		    content = strings[14];
		    direction = strings[7];
		    break;
		case 76:
		    content = strings[15];
		    direction = strings[7];
		    break;
		}
	    } else if (content.length() == 0) {
		if (fontName.equals(strings[17])
		    || fontName.equals(strings[19])) {
		    switch (val) {
		    case 203:
			content = strings[14];
			break;
		    case 194:
			content = strings[13];
			direction = strings[7];
			break;
		    case 180:
			content = strings[20];
			direction = strings[7];
			break;
		    case 173:
			content = strings[13];
			direction = strings[7];
			break;
		    case 121:
			content = strings[12];
			direction = strings[7];
			break;
		    }
		} else if (fontName.equals(strings[9])) {
		    switch (val) {
		    case 88:
			content = strings[15];
			break;
		    case 108:
		    case 121:
			content = strings[16];
			direction = strings[6];
			// noParens marks the head filled, so createFinale reads either 108 or 121 back as 108
			// for this font.
			noParens = true;
			break;
		    }
		} else if (fontName.equals(strings[8])) {
		    switch (val) {
		    case 194:
			content = strings[13];
			direction = strings[7];
			break;
		    }
		} else if (fontName.equals(strings[2])) {
		    switch (val) {
		    case 194:
			content = strings[13];
			direction = strings[7];
			break;
		    case 148:
			content = "";
			direction = strings[7];
			break;
		    }
		} else {
		    switch (val) {
		    case 180:
			content = strings[20];
			direction = strings[7];
			break;
		    case 121:
			content = strings[12];
			direction = strings[7];
			break;
		    }
		}
	    }
	} else if (FontInfo.isPercussionFont(pdk, fontName)) {
	    content = percNames.get(val);
	    direction = percFilled.get(val);
	    // Codes 89, 90, 121 and 122 are dropped for font strings[21]. Codes 69 and 101 are marked
	    // filled so that createFinale maps them back from 250 and 207.
	    switch (val) {
	    case 89:
	    case 90:
	    case 121:
	    case 122:
		if (fontName.equals(strings[21])) {
		    content = "";
		    direction = "";
		}
		break;
	    case 69:
	    case 101:
		noParens = true;
		break;
	    }
	}

	Element noteHead = null;

	// The direction attribute is written only when non-empty, and the strings[4] attribute only
	// for noParens codes; without a direction, createFinale falls back to its beam-based default.
	if (content.length() > 0) {
	    noteHead = DomTools.createTextElement(doc, strings[18], content);
	    if (direction.length() > 0) {
		noteHead.setAttribute(strings[0], direction);
	    }
	    if (noParens) {
		noteHead.setAttribute(strings[4], strings[6]);
	    }
	}

	return noteHead;
    }

    public static boolean isOpenNotehead (Element e) {
	// True when the element's trimmed text is a key of openNoteheadTypes; the stored values are
	// never read.
	boolean isOpen = false;

	String content = DomTools.getText(e).trim();
	isOpen =
	    openNoteheadTypes.containsKey(content) ? true : false;

	return isOpen;
    }

    // Data members.

    // Map noteheads to names and vice versa.
    private static IntStringHashMap musicNames = new IntStringHashMap();
    private static StringIntHashMap musicOpen = new StringIntHashMap();
    /**
     * The Filled tables map a code to the value createXml writes to the direction attribute,
     * strings[6] or strings[7], not to a fill flag.
     */
    private static IntStringHashMap musicFilled = new IntStringHashMap();
    /**
     * The Open and Closed tables map trimmed text to a code, and createFinale uses Closed for up
     * stems and Open for down ones. The same text can therefore give different codes: strings[16]
     * gives 207 up and 250 down.
     */
    private static StringIntHashMap musicClosed = new StringIntHashMap();

    private static IntStringHashMap jazzNames = new IntStringHashMap();
    private static StringIntHashMap jazzOpen = new StringIntHashMap();
    private static IntStringHashMap jazzFilled = new IntStringHashMap();
    private static StringIntHashMap jazzClosed = new StringIntHashMap();

    private static IntStringHashMap percNames = new IntStringHashMap();
    private static StringIntHashMap percOpen = new StringIntHashMap();
    private static IntStringHashMap percFilled = new IntStringHashMap();
    private static StringIntHashMap percClosed = new StringIntHashMap();

    /**
     * Only the keys matter; every value stored is 0.
     */
    private static StringIntHashMap openNoteheadTypes =
	new StringIntHashMap();

    /**
     * Holds attribute names, attribute values, font names and the text passed with errors. Static
     * initializers run top to bottom, so this table is filled before the static block reads its
     * entries.
     */
    private static String[] strings = {
    	toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars("")), toText(toChars("")),
        toText(toChars("")), toText(toChars(""))
    };

    // Initialize name tables.
    static {
	// Some codes go only into the name table, so createXml can emit them but createFinale can
	// never produce them. For example, 33 and 243 both print as strings[14], but reading
	// strings[14] back gives 243.
	musicNames.put((int) 32, toText(toChars("")));
	musicOpen.put(toText(toChars("")), (int) 32);
	musicClosed.put(toText(toChars("")), (int) 32);
	musicNames.put((int) 33, strings[14]);
	musicNames.put((int) 43, toText(toChars("")));
	musicOpen.put(toText(toChars("")), (int) 43);
	musicClosed.put(toText(toChars("")), (int) 43);
	musicNames.put((int) 79, strings[20]);
	musicFilled.put((int) 79, strings[7]);
	musicOpen.put(strings[15], (int) 88);
	musicClosed.put(strings[15], (int) 88);
	musicNames.put((int) 124, strings[20]);
	musicFilled.put((int) 124, strings[7]);
	musicOpen.put(strings[13], (int) 173);
	musicNames.put((int) 177, strings[12]);
	musicFilled.put((int) 177, strings[7]);
	musicOpen.put(strings[12], (int) 177);
	musicNames.put((int) 192, "");
	musicOpen.put("", (int) 192);
	musicClosed.put("", (int) 192);
	musicClosed.put(strings[16], (int) 207);
	musicNames.put((int) 202, toText(toChars("")));
	musicNames.put((int) 208, strings[13]);
	musicFilled.put((int) 208, strings[6]);
	musicClosed.put(strings[13], (int) 208);
	musicNames.put((int) 209, strings[12]);
	musicFilled.put((int) 209, strings[6]);
	musicClosed.put(strings[12], (int) 209);
	musicNames.put((int) 213, strings[14]);
	musicNames.put((int) 220, "");
	musicNames.put((int) 225, strings[20]);
	musicFilled.put((int) 225, strings[7]);
	musicOpen.put(strings[20], (int) 225);
	musicNames.put((int) 226, strings[20]);
	musicFilled.put((int) 226, strings[6]);
	musicClosed.put(strings[20], (int) 226);
	musicNames.put((int) 227, strings[13]);
	musicFilled.put((int) 227, strings[6]);
	musicNames.put((int) 243, strings[14]);
	musicOpen.put(strings[14], (int) 243);
	musicClosed.put(strings[14], (int) 243);
	musicNames.put((int) 246, toText(toChars("")));
	musicOpen.put(strings[16], (int) 250);
	musicNames.lock();
	musicOpen.lock();
	musicFilled.lock();
	musicClosed.lock();

	// The jazz tables have their own codes: strings[15] reads as 205 in either direction, and
	// strings[13] reads as 227 only for up stems.
	jazzNames.put((int) 32, toText(toChars("")));
	jazzOpen.put(toText(toChars("")), (int) 32);
	jazzClosed.put(toText(toChars("")), (int) 32);
	jazzNames.put((int) 33, strings[14]);
	jazzNames.put((int) 43, toText(toChars("")));
	jazzOpen.put(toText(toChars("")), (int) 43);
	jazzClosed.put(toText(toChars("")), (int) 43);
	jazzNames.put((int) 79, strings[20]);
	jazzFilled.put((int) 79, strings[7]);
	jazzNames.put((int) 121, strings[12]);
	jazzFilled.put((int) 121, strings[7]);
	jazzNames.put((int) 124, strings[20]);
	jazzFilled.put((int) 124, strings[7]);
	jazzNames.put((int) 177, strings[12]);
	jazzFilled.put((int) 177, strings[7]);
	jazzOpen.put(strings[12], (int) 177);
	jazzNames.put((int) 192, "");
	jazzOpen.put("", (int) 192);
	jazzClosed.put("", (int) 192);
	jazzClosed.put(strings[16], (int) 207);
	jazzNames.put((int) 202, toText(toChars("")));
	jazzNames.put((int) 205, strings[15]);
	jazzOpen.put(strings[15], (int) 205);
	jazzClosed.put(strings[15], (int) 205);
	jazzNames.put((int) 208, strings[14]);
	jazzNames.put((int) 209, strings[14]);
	jazzNames.put((int) 213, strings[14]);
	jazzNames.put((int) 225, strings[20]);
	jazzFilled.put((int) 225, strings[7]);
	jazzOpen.put(strings[20], (int) 225);
	jazzNames.put((int) 226, strings[14]);
	jazzNames.put((int) 227, strings[13]);
	jazzFilled.put((int) 227, strings[6]);
	jazzClosed.put(strings[13], (int) 227);
	jazzNames.put((int) 243, strings[14]);
	jazzOpen.put(strings[14], (int) 243);
	jazzClosed.put(strings[14], (int) 243);
	jazzOpen.put(strings[16], (int) 250);
	jazzNames.put((int) 253, strings[20]);
	jazzFilled.put((int) 253, strings[7]);
	jazzNames.lock();
	jazzOpen.lock();
	jazzFilled.lock();
	jazzClosed.lock();

	// Percussion codes 48, 49 and 51 carry direction strings[6] and read back through percClosed.
	// Codes 33, 35 and 41 carry strings[7] and read back through percOpen, so each text
	// round-trips by its direction.
	percNames.put((int) 32, toText(toChars("")));
	percFilled.put((int) 32, toText(toChars("")));
	percOpen.put(toText(toChars("")), (int) 32);
	percClosed.put(toText(toChars("")), (int) 32);
	percNames.put((int) 33, strings[12]);
	percFilled.put((int) 33, strings[7]);
	percOpen.put(strings[12], (int) 33);
	percNames.put((int) 35, strings[20]);
	percFilled.put((int) 35, strings[7]);
	percOpen.put(strings[20], (int) 35);
	percNames.put((int) 37, strings[16]);
	percFilled.put((int) 37, strings[7]);
	percNames.put((int) 41, strings[13]);
	percFilled.put((int) 41, strings[7]);
	percOpen.put(strings[13], (int) 41);
	percNames.put((int) 43, toText(toChars("")));
	percOpen.put(toText(toChars("")), (int) 43);
	percClosed.put(toText(toChars("")), (int) 43);
	percNames.put((int) 47, strings[14]);
	percOpen.put(strings[14], (int) 47);
	percClosed.put(strings[14], (int) 47);
	percNames.put((int) 48, strings[13]);
	percFilled.put((int) 48, strings[6]);
	percClosed.put(strings[13], (int) 48);
	percNames.put((int) 49, strings[12]);
	percFilled.put((int) 49, strings[6]);
	percClosed.put(strings[12], (int) 49);
	percNames.put((int) 51, strings[20]);
	percFilled.put((int) 51, strings[6]);
	percClosed.put(strings[20], (int) 51);
	percNames.put((int) 53, strings[16]);
	percFilled.put((int) 53, strings[6]);
	percNames.put((int) 63, strings[14]);
	percNames.put((int) 69, strings[16]);
	percFilled.put((int) 69, strings[7]);
	percNames.put((int) 83, strings[14]);
	percNames.put((int) 84, strings[20]);
	percFilled.put((int) 84, strings[7]);
	percNames.put((int) 88, strings[15]);
	percOpen.put(strings[15], (int) 88);
	percClosed.put(strings[15], (int) 88);
	percNames.put((int) 89, strings[15]);
	percNames.put((int) 90, strings[15]);
	percNames.put((int) 101, strings[16]);
	percFilled.put((int) 101, strings[6]);
	percNames.put((int) 116, strings[20]);
	percFilled.put((int) 116, strings[6]);
	percNames.put((int) 117, strings[20]);
	percFilled.put((int) 117, strings[7]);
	percNames.put((int) 120, "");
	percNames.put((int) 121, "");
	percNames.put((int) 122, "");
	percOpen.put(strings[16], (int) 250);
	percClosed.put(strings[16], (int) 207);
	percNames.lock();
	percOpen.lock();
	percFilled.lock();
	percClosed.lock();

	openNoteheadTypes.put(toText(toChars("")), 0);
	openNoteheadTypes.put(toText(toChars("")), 0);
	openNoteheadTypes.put(toText(toChars("")), 0);
	openNoteheadTypes.put(toText(toChars("")), 0);
	openNoteheadTypes.lock();
    }

    // Decoding of the string table: first pass for very short strings.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    // Decoding of the string table: rolling XOR key.
    private static String toText(char[] chars) {
        // Position j uses the key at j mod 5, so chars 0 and 5 share a key. Interning lets equal
        // decoded strings share one instance.
        for (int j=0; j < chars.length; j++){
            switch (j%5){
            case 0: chars[j]^=0x37;break;
            case 1: chars[j]^=0x5f;break;
            case 2: chars[j]^=0xd;break;
            case 3: chars[j]^=0x47;break;
            default: chars[j]^=0x54;break;
            }
        }
        return new String(chars).intern();
    }

}
