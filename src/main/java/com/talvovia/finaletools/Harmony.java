package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class Harmony
{
	// member variables
	private HarmArray values = null;

	/**
	 *	The entire chord name.
	 */
	private String name = "";
	/**
	 *	Just the text for the chord kind.
	 */
	private String kindText = "";
	private String suffixName = "";
	/**
	 *	Should this chord use symbols for chord suffixes?
	 */
	private boolean useSymbols = false;
	/**
	 *	Should degree numbers be wrapped in parentheses?
	 */
	private boolean parenthesesDegrees = false;
	/**
	 *	Should degree numbers be wrapped in brackets?
	 */
	private boolean bracketDegrees = false;
	/**
	 *	Should degree numbers be stacked?
	 */
	private boolean stackDegrees = false;
	/**
	 *	Should the degree number ever be printed?
	 */
	private boolean printDegrees = true;
	/**
	 *	Was the kind loaded from an existing suffix?
	 */
	private boolean loadedFromSuffix = false;
	private boolean useFont = false;
	private final Pdk fx;
	private static Map valMap;
	private static final StringStringHashMap suffixMap; // initialized in static constructor
	private static final StringStringHashMap defaultKindText; // initialized in static constructor
	private static final StringStringHashMap defaultKindSymbols; // initialized in static constructor
	private static final StringIntHashMap suffixNoDegreeMap; // initialized in static constructor

	private static Layout layout;

	/**
	 *	Remember the current chord font preferences.
	 */
	private static DefaultFontPrefs chordFont;

	private static boolean chordFontMatchesWordFont;

	private final static Pattern symbolPattern;
	private final static Pattern notMajorPattern;
	private final static Pattern majorPattern;
	private final static Pattern minorPattern;
	private final static Pattern augPattern;
	private final static Pattern dimPattern;
	private final static Pattern parenPattern;
	private final static Pattern bracketPattern;
	private final static Pattern whitespacePattern;
	// table of encoded strings, decoded when the class is loaded
	private static String[] encoded =
	{
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

}
