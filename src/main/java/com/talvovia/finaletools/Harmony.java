/*
 * Turns one chord of the document into a name and writes that name into a harmony XML element;
 * static methods go the other way, from an element to a name or to new suffix characters. Each
 * load method first calls reset(). It then takes the suffix text, normalizes it with
 * checkSuffixName and looks it up in suffixMap, or falls back to the playback intervals looked up
 * in valMap. The flags it sets along the way are what loadXml reads, so loadXml has to follow a
 * load on the same object. The lookup tables and patterns are filled once in the static
 * initializer from the string table. The layout, chord font and their comparison result are static
 * and shared by every instance, and createSuffix and addXmlFont depend on them being set through
 * setChordFont and setLayout.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds one chord's interval values and name, loaded from suffix or playback data, and converts
 * between them and harmony XML elements.
 */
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
	/**
	 * The suffix text as the chord suffix record gives it, before any normalizing. checkSuffixName
	 * works on a copy of it. loadFromSuffixOrPlayback puts it back when playback also fails.
	 * loadXml may write it as the kind text when there is no degree list or degrees are not
	 * printed.
	 */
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
	/**
	 * The document handle used to build the ChordPlayback and ChordSuffix records that the load
	 * methods read. The static createSuffix takes its own handle as a parameter instead.
	 */
	private final Pdk fx;

    // -------------------------------------------------------- MEMBERS ----------------------------------------------

    private static Map valMap = new HashMap();
    /**
     * Maps a suffix, after checkSuffixName has normalized it, to a chord name. Only
     * loadFromSuffixOrPlayback reads it.
     */
    private static final StringStringHashMap suffixMap = new StringStringHashMap();
    /**
     * Default kind text keyed by root text. computeSuffixString uses it when the root element has
     * neither an explicit kind attribute nor the symbol attribute.
     */
    private static final StringStringHashMap defaultKindText = new StringStringHashMap();
    /**
     * Default kind text in symbol form, keyed by root text. computeSuffixString uses it when the
     * root's strings[16] attribute equals strings[15], which is the pair loadXml writes when
     * useSymbols is set.
     */
    private static final StringStringHashMap defaultKindSymbols = new StringStringHashMap();
    /**
     * Normalized suffixes whose match turns printDegrees off. Only containsKey is used on it, so
     * the stored value 1 is never read.
     */
    private static final StringIntHashMap suffixNoDegreeMap = new StringIntHashMap();
    /**
     * Static and shared by every Harmony object, so setting it for one export changes font
     * handling for all instances until it is set again.
     */
    private static Layout layout = null;
    /**
     * Supplies the size, font and effects of every character createSuffix builds, and is the font
     * compared with the layout's word font.
     */
    private static DefaultFontPrefs chordFont = null;
    /**
     * The cached result of comparing chordFont with the layout's word font. Both setters recompute
     * it, so their call order does not matter. It starts false, and addXmlFont reaches through
     * layout whenever it is false. One of the two setters must therefore run before the first
     * loadXml or addXmlFont call.
     */
    private static boolean chordFontMatchesWordFont = false;
    /**
     * Patterns compiled once in the static initializer; being final, each one must be assigned
     * exactly once there. checkSuffixName uses all of them, and runs parenPattern, bracketPattern
     * and symbolPattern on both the lowered text and the stripped original text.
     */
    private static final Pattern symbolPattern;
    private static final Pattern notMajorPattern;
    private static final Pattern majorPattern;
    private static final Pattern minorPattern;
    private static final Pattern augPattern;
    private static final Pattern dimPattern;
    private static final Pattern parenPattern;
    private static final Pattern bracketPattern;
    private static final Pattern whitespacePattern;

	// table of encoded strings, decoded when the class is loaded
	private static String[] strings =
	{
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars("")),
		toStr(toChars(""))
	};

    // ----------------------------------------------------- STATIC INITIALIZER ---------------------------------------

    static {
        // Keys are offsets in semitones. Most chords are listed twice, with and without a leading
        // -12, so a playback record in either form finds an entry. The long form of this pair is
        // exactly the array that the major default in loadFromFinale(short, boolean) looks up: -12
        // to -8 is 4, then -8 to -5 is 3.
        valMap.put(new HarmArray(-8, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6), toStr(toChars("")));

        // (-6, 4) has no -12 twin. It is one of the keys listed only once, like (-6, -3, 3), (-5,
        // -2, 4) and (-5, -1, 3) further down.
        valMap.put(new HarmArray(-6, 4), toStr(toChars("")));
        valMap.put(new HarmArray(-10, -8, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -8, -5), toStr(toChars("")));

        // HashMap.put replaces the value for an equal key, and HarmArray compares by value. (-10,
        // -9, -5) and its -12 form are put again a few groups below, so the names given there are
        // the ones a lookup returns.
        valMap.put(new HarmArray(-10, -9, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -9, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -7, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -7, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -7, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -7, -5), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -5, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, 2), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, 9), toStr(toChars("")));

        // The long form (-12, -9, -5) is the array the minor default in loadFromFinale(short,
        // boolean) looks up: -12 to -9 is 3, then -9 to -5 is 4.
        valMap.put(new HarmArray(-9, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5), toStr(toChars("")));

        // These two keys repeat the (-10, -9, -5) pair put earlier. Because they come later, their
        // names replace the earlier ones in valMap.
        valMap.put(new HarmArray(-10, -9, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -9, -5), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, 2), toStr(toChars("")));

        // (-8, -4) with the leading -12 gives two gaps of 4, so the key is evenly spaced.
        valMap.put(new HarmArray(-8, -4), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4), toStr(toChars("")));

        // (-12, -9, -6) gives two gaps of 3. The key after it adds -1 at the end, 5 above -6.
        valMap.put(new HarmArray(-9, -6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -6), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -6, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -6, -1), toStr(toChars("")));

        // A lookup matches only when the playback array lists its intervals in this same order,
        // because HarmArray compares position by position.
        valMap.put(new HarmArray(-10, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-10, -5, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -5, -2), toStr(toChars("")));

        // (-7, -5) with the leading -12 gives gaps of 5 then 2. This is the first group with
        // neither -8 nor -9.
        valMap.put(new HarmArray(-7, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2), toStr(toChars("")));

        // The keys grow to five to seven values here. HarmArray has a constructor for each length
        // from 1 to 8, and playback arrays of any length come through the short[] constructor.
        valMap.put(new HarmArray(-12, -10, -7, -5, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -7, -2), toStr(toChars("")));

        valMap.put(new HarmArray(-7, -5, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-7, -5, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -7, -5, -2, 1, 5, 9), toStr(toChars("")));

        // (-9, -6, -3) steps by 3 each time, and with the leading -12 the whole key is evenly
        // spaced at 3.
        valMap.put(new HarmArray(-9, -6, -3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -6, -3), toStr(toChars("")));

        // A single key without a -12 twin, and one of the few whose last offset is above zero
        // while it has only three values.
        valMap.put(new HarmArray(-6, -3, 3), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -4, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -6, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -6, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -6, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -6, -2, 2), toStr(toChars("")));

        // strings[6] is both a name here and a key elsewhere. defaultKindText and
        // defaultKindSymbols are keyed by it, several suffixMap entries map to it, and loadXml
        // handles a root equal to it separately. toStr interns its results, so every use shares
        // one String, though the code compares with equals.
        valMap.put(new HarmArray(-9, -5, -1), strings[6]);
        valMap.put(new HarmArray(-12, -9, -5, -1), strings[6]);
        valMap.put(new HarmArray(-9, -5, -1, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -1, 2), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -4, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -4, -1), toStr(toChars("")));

        // (-8, -5, -3) adds an offset 2 above -5. The next two keys extend it with a 2 above zero.
        valMap.put(new HarmArray(-8, -5, -3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -3, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -3, 2), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, -3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -3), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -3, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -3, 2), toStr(toChars("")));

        // (-8, -5, -2) is the triad of the first group plus -2, three above -5. Many longer keys
        // below are built on it.
        valMap.put(new HarmArray(-8, -5, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2), toStr(toChars("")));

        // A three-value key with no -12 twin. Its last offset, 4, is above zero.
        valMap.put(new HarmArray(-5, -2, 4), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -6, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 1, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -2, 1, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -2, 1, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 6), toStr(toChars("")));

        // (-8, -5, -1) differs from (-8, -5, -2) only in the last offset, so the two are separate
        // entries with their own names.
        valMap.put(new HarmArray(-8, -5, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1), toStr(toChars("")));

        // Another single-form key. Like (-5, -2, 3), it has no -8 or -9.
        valMap.put(new HarmArray(-5, -1, 3), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -4, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 6), toStr(toChars("")));

        // (-9, -5, -2) is the minor default's triad (-9, -5) extended with -2.
        valMap.put(new HarmArray(-9, -5, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2), toStr(toChars("")));

        valMap.put(new HarmArray(-5, -2, 3), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, -2, 1), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 1), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -7, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -7, -2), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, -2, 3), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 3), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, -2, 1, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 1, 6), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, -2, 3, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 3, 6), toStr(toChars("")));

        valMap.put(new HarmArray(-9, -5, -2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 6), toStr(toChars("")));

        // (-14, -9, -4, -2) starts below -12. It is one of only two keys that reach further down
        // than -12; the other is (-14, -10, -8, -3).
        valMap.put(new HarmArray(-14, -9, -4, -2), toStr(toChars("")));

        // (-2, 3, 8, 10) has only one negative offset, while every key above starts with at least
        // two.
        valMap.put(new HarmArray(-2, 3, 8, 10), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -5, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -4, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 2), toStr(toChars("")));

        // (-4, -2, 2) and the next key differ only by a trailing 8, and neither has a -12 twin.
        valMap.put(new HarmArray(-4, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-4, -2, 2, 8), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -6, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 2), toStr(toChars("")));

        valMap.put(new HarmArray(-8, -5, -2, 2, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 2), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 2, 5, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 5, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 1, 5, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1, 5, 8), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 2, 6), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 1, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 3, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 5), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 3, 6, 9), toStr(toChars("")));

        // Several keys from here end in 9 and extend keys given earlier. Others, like (-10, -8,
        // -5, -3, -2), fill in the lower range instead.
        valMap.put(new HarmArray(-8, -5, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-10, -8, -5, -3, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -8, -5, -3, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-10, -8, -4, -3, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -8, -4, -3, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-10, -8, -6, -3, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -10, -8, -6, -3, -2), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -4, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -4, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -6, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -6, -2, 9), toStr(toChars("")));
        // (-14, -10, -8, -3) and (-2, 2, 4, 9) are both single-form keys.
        valMap.put(new HarmArray(-14, -10, -8, -3), toStr(toChars("")));
        valMap.put(new HarmArray(-2, 2, 4, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-8, -5, -1, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -8, -5, -1, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 2, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 2, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 1, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 1, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 3, 5, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 3, 6, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-9, -5, -2, 9), toStr(toChars("")));
        valMap.put(new HarmArray(-12, -9, -5, -2, 9), toStr(toChars("")));

        // The last two keys are the shortest: (-12, -5), and (-5), the table's only use of the
        // one-argument constructor.
        valMap.put(new HarmArray(-12, -5), toStr(toChars("")));
        valMap.put(new HarmArray(-5), toStr(toChars("")));

        // suffixMap keys are compared against checkSuffixName's output. A key can therefore only
        // match text that has had its whitespace removed, may have been lowercased, and may have
        // had one kind word replaced by ^, -, + or the degree sign.
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        // These suffixes map to strings[6], the same value valMap gives (-9, -5, -1) and (-12, -9,
        // -5, -1), so suffix loads and playback loads can end with the same name.
        suffixMap.put(toStr(toChars("")), strings[6]);
        suffixMap.put(toStr(toChars("")), strings[6]);
        suffixMap.put(toStr(toChars("")), strings[6]);
        suffixMap.put(toStr(toChars("")), strings[6]);
        suffixMap.put(toStr(toChars("")), strings[6]);
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        suffixMap.put("", toStr(toChars("")));
        suffixMap.put(toStr(toChars("")), toStr(toChars("")));
        // Each custom map is filled completely and then locked before the next table starts.
        // valMap, a plain HashMap, gets no such call.
        suffixMap.lock();

        // After a suffixMap hit, the normalized suffix is checked against these keys with
        // containsKey.
        suffixNoDegreeMap.put("", 1);
        suffixNoDegreeMap.put("", 1);
        suffixNoDegreeMap.put("", 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.put(toStr(toChars("")), 1);
        suffixNoDegreeMap.lock();

        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), "");
        // strings[6] is a key in both default kind tables, matching the root that loadXml takes
        // from a name equal to strings[6].
        defaultKindText.put(strings[6], toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), "");
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindText.lock();

        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(strings[6], toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), "");
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.put(toStr(toChars("")), toStr(toChars("")));
        defaultKindSymbols.lock();

        // The patterns are compiled after the tables. The static initializer completes before any
        // instance or static method runs, so checkSuffixName always finds them compiled.
        symbolPattern = Pattern.compile(toStr(toChars("")));
        parenPattern = Pattern.compile(toStr(toChars("")));
        bracketPattern = Pattern.compile(toStr(toChars("")));
        whitespacePattern = Pattern.compile(toStr(toChars("")));
        notMajorPattern = Pattern.compile(toStr(toChars("")));
        majorPattern = Pattern.compile(toStr(toChars("")));
        minorPattern = Pattern.compile(toStr(toChars("")));
        augPattern = Pattern.compile(toStr(toChars("")));
        dimPattern = Pattern.compile(toStr(toChars("")));
    }

    /**
     * Only the document handle is kept. Every other field starts at its declared default, and
     * values stays null until a playback load or a default-triad load sets it.
     */
    public Harmony(Pdk _fx)
    {
        fx = _fx;
    }

    /**
     * The chord name from the last load. It is a valMap or suffixMap value, or "" after a failed
     * playback lookup.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The raw suffix text. It is empty after a playback load, because
     * loadFromFinale(ChordPlayback) resets it.
     */
    public String getSuffixName()
    {
        return suffixName;
    }

    /**
     * Returns a fresh copy from HarmArray. Only the playback path and the default triads set
     * values; a suffix match leaves it as it was. On a new object that has had only a suffix load,
     * this call throws NullPointerException.
     */
    public int [] getValues()
    {
        return values.getValues();
    }

    /**
     * True after a suffix match and after either default triad. It is false after a playback load
     * or any failed load, since every load starts with reset().
     */
    public boolean isLoadedFromSuffix()
    {
        return loadedFromSuffix;
    }

    /**
     * values is left untouched. Each load replaces it or keeps the previous array.
     */
    private void reset()
    {
        name = "";
        suffixName = "";
        kindText = "";
        useSymbols = false;
        parenthesesDegrees = false;
        bracketDegrees = false;
        stackDegrees = false;
        // printDegrees resets to true, not false: degrees print unless a suffix listed in
        // suffixNoDegreeMap turns them off.
        printDegrees = true;
        loadedFromSuffix = false;
    }

    /**
     * Normalizes suffixName into the key used for suffixMap. As side effects it sets useSymbols
     * and parenthesesDegrees or bracketDegrees, and possibly kindText. The steps run in a fixed
     * order, each seeing the previous output: whitespace removal, case handling, symbol detection,
     * one kind replacement, then grouping removal.
     */
    private String checkSuffixName()
    {
        try
        {
            // The work is done on a copy, and suffixName itself is never changed here.
            String tmpSuffix = suffixName;
            // Removing whitespace first makes spaced and unspaced forms of a suffix normalize to
            // the same key.
            tmpSuffix = whitespacePattern.matcher(tmpSuffix).replaceAll("");
            // Kept before case changes and replacements, so positions found later in
            // strippedSuffix refer to the text as written, minus whitespace.
            String strippedSuffix = tmpSuffix;

            // Zero stands for a missing character, so suffixes shorter than three characters still
            // go through the tests below without indexing past their end.
            char firstc = 0;
            char secondc = 0;
            char thirdc = 0;
            if (tmpSuffix.length() > 0)
                firstc = tmpSuffix.charAt(0);
            if (tmpSuffix.length() > 1)
                secondc = tmpSuffix.charAt(1);
            if (tmpSuffix.length() > 2)
                thirdc = tmpSuffix.charAt(2);

            // Everything is lowercased unless an 'M' in the first two characters may be a
            // case-sensitive marker. The letters tested after it decide which M's are left as
            // written.
            if ((firstc != 'M' && secondc != 'M') ||
                (firstc == 'M' && (secondc == 'a' || secondc == 'A' ||
                    secondc == 'i' || secondc == 'I' ||
                    secondc == 'j' || secondc == 'J')) ||
                (secondc == 'M' && (thirdc == 'a' || thirdc == 'A' ||
                    thirdc == 'i' || thirdc == 'I' ||
                    thirdc == 'j' || thirdc == 'J')))
            {
                // Worked cases: "m7" has no 'M' in the first two places and is lowercased; "M7"
                // keeps its capital because '7' follows the 'M'; "Maj7" becomes "maj7"; "7M" keeps
                // its 'M' since nothing follows it. The whole string is lowered or none of it is,
                // so a kept 'M' also keeps any other capitals.
                tmpSuffix = tmpSuffix.toLowerCase();
            }
            // Symbols are detected before the kind replacement changes the text.
            Matcher m = symbolPattern.matcher(tmpSuffix);
            // Tested before the kind replacement, so the characters that replacement inserts
            // cannot affect useSymbols.
            useSymbols = m.find();

            // Major is tried only when notMajorPattern does not match. Only the first kind found
            // in the order major, minor, aug, dim is replaced, and only at its first occurrence.
            boolean found = false;
            // notMajorPattern acts as a veto. When it matches, found stays false and the search
            // falls through to minor even if majorPattern would have matched.
            m = notMajorPattern.matcher(tmpSuffix);
            if (!m.find())
            {
                m = majorPattern.matcher(tmpSuffix);
                // m now holds the major matcher, which the replaceFirst below relies on.
                // replaceFirst resets the matcher and replaces the first match in the whole text.
                found = m.find();
            }
            if (found)
                tmpSuffix = m.replaceFirst("^");
            else
            {
                // Each later kind is tried only when every earlier one failed. A suffix matching
                // both the minor and the aug pattern gets only the minor replacement.
                m = minorPattern.matcher(tmpSuffix);
                if (m.find())
                    tmpSuffix = m.replaceFirst("-");
                else
                {
                    m = augPattern.matcher(tmpSuffix);
                    if (m.find())
                        tmpSuffix = m.replaceFirst("+");
                    else
                    {
                        m = dimPattern.matcher(tmpSuffix);
                        if (m.find())
                            tmpSuffix = m.replaceFirst("\u00b0");
                    }
                }
            }

            // Stays -1 until a grouping pattern matches. Only its sign is tested later; the
            // position itself is never used.
            int patternMatchIdx = -1;
            m = parenPattern.matcher(tmpSuffix);
            // parenthesesDegrees is assigned on every call, but bracketDegrees only in the else
            // branch. Every load calls reset() first, so bracketDegrees is false when parentheses
            // match.
            parenthesesDegrees = m.find();
            // Parentheses take precedence over brackets, so at most one of the two degree flags is
            // set. patternMatchIdx only records that one of them matched.
            if (parenthesesDegrees)
            {
                patternMatchIdx = m.start();
                // replaceAll removes every parenPattern match, not only the first, so the key is
                // left without any of them.
                tmpSuffix = m.replaceAll("");
            }
            else
            {
                m = bracketPattern.matcher(tmpSuffix);
                bracketDegrees = m.find();
                if (bracketDegrees)
                {
                    patternMatchIdx = m.start();
                    tmpSuffix = m.replaceAll("");
                }
            }
            // The grouping search is repeated on strippedSuffix because tmpSuffix has been lowered
            // and had its kind replaced, so its positions no longer line up with the written text.
            if (patternMatchIdx >= 0)
            {
                // search original suffix for ( or [.
                int foundParen = -1;
                // Parentheses are looked for before brackets here too, the same order as for the
                // flags above.
                m = parenPattern.matcher(strippedSuffix);
                if (m.find())
                    foundParen = m.start();
                else
                {
                    m = bracketPattern.matcher(strippedSuffix);
                    if (m.find())
                        foundParen = m.start();
                }
                int foundSymbol = -1;
                // foundSymbol stays -1 without symbols. It also stays -1 when symbols were found
                // in the lowered text but symbolPattern does not match the original case. That
                // fails the foundSymbol > foundParen test and leaves kindText empty.
                if (useSymbols)
                {
                    m = symbolPattern.matcher(strippedSuffix);
                    if (m.find())
                        foundSymbol = m.start();
                }
                // kindText is the stripped, original-case text before the first ( or [. It is kept
                // only when no symbol appears, or when the first symbol comes after the grouping.
                if (foundParen >= 0 && (!useSymbols || foundSymbol > foundParen))
                    kindText = strippedSuffix.substring(0, foundParen);
            }
            // Returns the normalized key. The flags set along the way stay in the fields for
            // loadXml.
            return tmpSuffix;
        }
        catch (Exception e)
        {
            // Any failure is rethrown wrapped with a message from the string table, the pattern
            // every load and conversion method here follows.
            throw new DoletRuntimeException(e, strings[19]);
        }
    }

    /**
     * Tries the suffix first and the playback record second, both at inciCmper. On a suffix hit,
     * name comes from suffixMap and values is left untouched; on a miss, a successful playback
     * load decides the result through valMap.
     */
    private boolean loadFromSuffixOrPlayback(short inciCmper)
    {
        try
        {
            // Called even for an empty suffix, because it also sets the symbol and grouping flags
            // that loadXml reads.
            String tmpSuffix = checkSuffixName();
            // An empty normalized suffix skips the lookup. Both callers reset first, so name stays
            // "" and control goes to playback.
            if (tmpSuffix.length() > 0)
                name = suffixMap.get(tmpSuffix);
            if (name.length() == 0)
            {
                // reset() clears suffixName, so it is saved first and put back when playback also
                // fails. A playback success resets again and leaves suffixName empty.
                String saveSuffix = suffixName;
                reset();
                ChordPlayback cp = new ChordPlayback(fx);
                // Only the record with inci 0 is loaded. Its result is passed on, so a playback
                // record whose intervals are not in valMap returns false even though values is
                // then set.
                if (cp.load(inciCmper, (short) 0))
                    return loadFromFinale(cp);
                suffixName = saveSuffix;
                // With neither a suffix match nor a playback record, the flags are at their reset
                // values and suffixName is back. A later loadXml then writes only the font,
                // because name is empty.
                return false;
            }
            else
            {
                // A matched suffix name listed here loads without printed degrees.
                if (suffixNoDegreeMap.containsKey(tmpSuffix))
                    printDegrees = false;

                // The printDegrees change above and this flag are all a suffix hit adds. The
                // grouping and symbol flags were already set by checkSuffixName.
                loadedFromSuffix = true;
                return true;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[0]);
        }
    }

    /**
     * Names a chord from its playback intervals alone. reset() runs first, so suffixName is
     * cleared and loadedFromSuffix is false whatever the result.
     */
    public boolean loadFromFinale(ChordPlayback cp)
    {
        try
        {
            reset();
            // The intervals are read for the record's own cmper. An empty array returns false
            // before values is touched, so values keeps whatever an earlier load put there.
            short [] newVals = cp.getAll(cp.getCmper());
            if (newVals.length <= 0)
                return false;

            // Stored as ints through HarmArray's short[] constructor so the array can serve as a
            // valMap key. A later getValues returns a copy of it.
            values = new Harmony.HarmArray(newVals);

            // The lookup key is the whole interval array. values stays set even when no name
            // matches.
            String vName = (String) valMap.get(values);
            if (vName != null)
            {
                name = vName;
                return true;
            }
            name = "";
            return false;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[23]);
        }
    }

    /**
     * Loads from an already loaded suffix record. Its full text becomes suffixName, and its cmper
     * is the one used for the playback fallback.
     */
    public boolean loadFromFinale(ChordSuffix cs)
    {
        try
        {
            // reset() runs before suffixName is set, so the fresh suffix survives. It is cleared
            // again only if loadFromSuffixOrPlayback resets for playback.
            reset();
            suffixName = cs.getAllInciString();
            return loadFromSuffixOrPlayback(cs.getCmper());
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[23]);
        }
    }

    public boolean loadFromFinale(short inciCmper, boolean isMinor)
    {
        /* if given cmper is positive, check suffix, then playback.
        otherwise, or if no suffix loads, a major triad is assumed,
        or a minor triad if isMinor is set.
        */
        try
        {
            reset();
            boolean ok = false;
            ChordSuffix cs = new ChordSuffix(fx);
            // The suffix record is loaded only for a positive cmper. A failed load falls through
            // to the default triads, not to playback.
            if (inciCmper > 0)
                ok = cs.load(inciCmper, (short) 0);
            if (ok)
            {
                // This overload passes the cmper to getAllInciString, while the ChordSuffix
                // overload calls it without arguments.
                suffixName = cs.getAllInciString(inciCmper);
                return loadFromSuffixOrPlayback(inciCmper);
            }
            else if (isMinor)
            {
                // Minor triad: -12 to -9 is 3 semitones and -9 to -5 is 4.
                values = new Harmony.HarmArray(-12, -9, -5);
                // (-12, -9, -5) is a valMap key, so name gets that entry's value rather than null.
                name = (String) valMap.get(values);
            }
            else
            {
                // Major triad: -12 to -8 is 4 semitones and -8 to -5 is 3.
                values = new Harmony.HarmArray(-12, -8, -5);
                // (-12, -8, -5) is also a valMap key, so the major default always finds a name.
                name = (String) valMap.get(values);
            }
            // The default triads are also flagged as loaded from a suffix.
            loadedFromSuffix = true;
            // Returns true although no record was read, so a caller cannot tell a default triad
            // from a suffix match by the return value or the flag alone.
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[22]);
        }
    }


    public static Layout getLayout()
    {
        return layout;
    }

    /**
     * Records the layout and recomputes whether the chord font matches its word font. Both setters
     * run the same check, so calling them in either order gives the same flag.
     */
    public static void setLayout(Layout l)
    {
        layout = l;
        // When layout or chordFont is null, the fonts count as matching. addXmlFont then adds
        // nothing and never dereferences the null one.
        if (layout != null && chordFont != null)
            chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
        else
            chordFontMatchesWordFont = true;
    }

    public static DefaultFontPrefs getChordFont()
    {
        return chordFont;
    }

    /**
     * Besides feeding the comparison, this is the font createSuffix reads for every character it
     * creates.
     */
    public static void setChordFont(DefaultFontPrefs cf)
    {
        chordFont = cf;
        if (layout != null && chordFont != null)
            chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
        else
            chordFontMatchesWordFont = true;
    }

    /**
     * Adds font attributes to e only when the cached comparison found a difference, scaled by the
     * page and system scaling factor. When the fonts match, nothing is added.
     */
    public static void addXmlFont(Element e)
    {
        if (!chordFontMatchesWordFont)
        {
            // Font attributes are written only when the chord font differs from the word font.
            double scale = Position.getPageAndSystemScalingFactor();
            layout.getWordFont().addFontAttributes(e, scale, chordFont);
        }
    }

    /**
     * Writes this chord into harmonyElement as one root element, followed by one degree element
     * for each group in name. It reads the state the last load left: name, suffixName, kindText
     * and the symbol, grouping and printDegrees flags. It may change kindText and useSymbols as it
     * goes, so calling it twice can give different output.
     */
    public void loadXml(Element harmonyElement)
    {
        try
        {
            // With no name, only the font attributes are written.
            if (name.length() == 0)
            {
                addXmlFont(harmonyElement);
                return;
            }
            // strings[13] separates the root from the degree list in name. Its position is both
            // the end of the root text and the base for parsing the degree groups.
            int rootNameEnd = name.indexOf(strings[13]);
            String rootName = "";
            // New elements are created from harmonyElement's own document so they can be appended
            // to it.
            Document doc = harmonyElement.getOwnerDocument();
            Element rootElement;
            // With no marker, the whole name is the root and no degree elements follow.
            if (rootNameEnd < 0)
                rootName = name;
            else
            {
                // A marker at position 0 means there is no root, so only the font is written.
                if (rootNameEnd <= 0)
                {
                    addXmlFont(harmonyElement);
                    return;
                }
                // For example, a separator at position 1 gives a one-character root.
                rootName = name.substring(0, rootNameEnd);
            }
            // The root element is built first and appended only after the branches below, so each
            // branch only adds attributes to it.
            rootElement = DomTools.createTextElement(doc, strings[9], rootName);
            // With grouping but no degree list, the full suffix serves as kind text.
            if ((parenthesesDegrees || bracketDegrees) && rootNameEnd < 0)
                kindText = suffixName;

            // Roots equal to strings[6] or strings[11] skip the symbol attribute, kindText and the
            // grouping attributes. The only kind text they can get is suffixName.
            if (rootName.equals(strings[6]) || rootName.equals(strings[11]))
            {
                // For this root, symbols are always turned off.
                if (rootName.equals(strings[11]))
                    useSymbols = false;

                // Here the kind text is written only when symbols are off, a suffix exists, and
                // there is either no degree list or degrees are not printed.
                if (!useSymbols && (rootNameEnd < 0 || !printDegrees) && suffixName.length() > 0)
                    DomTools.setTextAttribute(rootElement, strings[8], suffixName, true);
            }
            else
            {
                // computeSuffixString checks this same attribute pair to choose
                // defaultKindSymbols.
                if (useSymbols)
                    rootElement.setAttribute(strings[16], strings[15]);

                // kindText wins when checkSuffixName found text before a grouping. Otherwise
                // suffixName is used, under the same rule of no degree list or no printed degrees,
                // and never together with symbols.
                if (kindText.length() > 0)
                    DomTools.setTextAttribute(rootElement, strings[8], kindText, false);
                else if ((rootNameEnd < 0 || !printDegrees) && !useSymbols)
                    DomTools.setTextAttribute(rootElement, strings[8], suffixName, true);

                // Grouping attributes are written only when there is a degree list.
                // computeSuffixString reads strings[2] and strings[10] back to wrap printed
                // degrees in ( ) or [ ].
                if (parenthesesDegrees && rootNameEnd >= 0)
                    rootElement.setAttribute(strings[2], strings[15]);
                else if (bracketDegrees && rootNameEnd >= 0)
                    rootElement.setAttribute(strings[10], strings[15]);
            }

            // The root is the first child added, then the font attributes, then the degree
            // elements. A failure while parsing degrees leaves the root and any degrees already
            // appended in harmonyElement.
            harmonyElement.appendChild(rootElement);
            addXmlFont(harmonyElement);
            if (rootNameEnd < 0)
                return;
            // Parsing continues 9 characters past the position where the separator starts.
            rootNameEnd += 9;
            // Example: with "add-9-0-add-5-1" after that point, the first pass reads type add,
            // degree 9 and alteration 0. The second pass reads add, 5 and 1, then stops because no
            // dash follows.
            boolean lastKind = false;
            while (!lastKind)
            {
                // After the root, the name holds groups of type, degree and alteration joined by
                // "-". A group with too few dashes makes substring throw, and the exception is
                // rethrown wrapped.
                int rootChordTypeEnd = name.indexOf("-", rootNameEnd);
                String chordType = name.substring(rootNameEnd, rootChordTypeEnd);
                rootNameEnd = rootChordTypeEnd + 1;
                rootChordTypeEnd = name.indexOf("-", rootNameEnd);
                String degreeType = name.substring(rootNameEnd, rootChordTypeEnd);
                rootNameEnd = rootChordTypeEnd + 1;
                // The search starts one place further on, so an alteration with a leading minus
                // sign stays whole. For example, "add-9--1" gives type "add", degree "9" and
                // alteration "-1".
                rootChordTypeEnd = name.indexOf("-", rootNameEnd + 1);
                String degreeAlter;
                if (rootChordTypeEnd < 0)
                {
                    lastKind = true;
                    degreeAlter = name.substring(rootNameEnd);
                }
                else
                {
                    degreeAlter = name.substring(rootNameEnd, rootChordTypeEnd);
                    rootNameEnd = rootChordTypeEnd + 1;
                }
                // Each degree element holds three text children in the order degree, alteration,
                // type, which is not the order in which they were parsed.
                Element kingtElem = doc.createElement(strings[4]);
                // Every degree gets the same print setting, taken from printDegrees.
                if (!printDegrees)
                    kingtElem.setAttribute(strings[12], strings[5]);
                kingtElem.appendChild(DomTools.createTextElement(doc, strings[14], degreeType));
                kingtElem.appendChild(DomTools.createTextElement(doc, strings[7],  degreeAlter));
                kingtElem.appendChild(DomTools.createTextElement(doc, strings[3],  chordType));
                harmonyElement.appendChild(kingtElem);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }

    /**
     * Builds a chord name from a harmony element: the root text, then strings[18], then a dash and
     * Degree.toString for each degree element. Example: root text R with degrees d1 and d2, after
     * sorting, gives R, then strings[18], then "-d1-d2". With no degree elements the result is the
     * root text alone.
     */
    public static String computeName(Element harmonyElement)
    {
        try
        {
            // A null element, or one without a root child, gives "".
            if (harmonyElement == null)
                return "";
            Element rootElemt = DomTools.getFirstChild(harmonyElement, strings[9]);
            if (rootElemt == null)
                return "";
            StringBuffer sb = new StringBuffer(DomTools.getText(rootElemt));
            // getElementsByTagName returns the matches in document order, at any depth below
            // harmonyElement.
            NodeList nl = harmonyElement.getElementsByTagName(strings[4]);
            int len = nl.getLength();
            if (len > 0)
            {
                // Degrees are sorted, so the computed name does not depend on their order in the
                // document. getElementsByTagName also finds nested elements, not only children.
                Degree [] dArray = new Degree[len];
                for (int i = 0; i < len; i++)
                {
                    Element chordElem = (Element) nl.item(i);
                    dArray[i] = new Degree(chordElem);
                }
                // Arrays.sort on objects needs Degree to be Comparable. The sort is stable, so
                // degrees that compare equal keep their document order.
                Arrays.sort(dArray);
                sb.append(strings[18]);
                for (int i = 0; i < len; i++)
                {
                    sb.append("-");
                    sb.append(dArray[i].toString());
                }
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[17]);
        }
    }

    /**
     * Rebuilds the suffix text that createSuffix turns into characters. It is the kind text, then
     * the suffix strings of printed degrees, wrapped in parentheses or brackets according to the
     * attributes loadXml writes. Unlike computeName, it keeps degrees in document order.
     */
    private static String computeSuffixString(Element harmonyElement)
    {
        try
        {
            if (harmonyElement == null)
                return "";
            Element rootElemt = DomTools.getFirstChild(harmonyElement, strings[9]);
            if (rootElemt == null)
                return "";
            String kindName = "";
            // An explicit kind attribute wins. Otherwise the default kind text comes from the
            // symbol or text table, keyed by the root text.
            if (rootElemt.hasAttribute(strings[8]))
                kindName = rootElemt.getAttribute(strings[8]);
            else if (rootElemt.getAttribute(strings[16]).equals(strings[15]))
                kindName = defaultKindSymbols.get(DomTools.getText(rootElemt));
            else
                kindName = defaultKindText.get(DomTools.getText(rootElemt));
            // Example: kind text K with printed degree parts P and Q gives K(PQ) with the
            // parentheses attribute, K[PQ] with the bracket one, KPQ with neither, and just K when
            // no degree is printed.
            StringBuffer sb = new StringBuffer("");
            NodeList nl = harmonyElement.getElementsByTagName(strings[4]);
            int len = nl.getLength();
            // Every degree element is wrapped in a Degree even when it will not print, because the
            // print check is a Degree method.
            if (len > 0)
            {
                Degree [] dArray = new Degree[len];
                for (int i = 0; i < len; i++)
                {
                    Element chordElem = (Element) nl.item(i);
                    dArray[i] = new Degree(chordElem);
                    // Only degrees marked for printing add to the suffix.
                    if (dArray[i].isPrintObject())
                        sb.append(dArray[i].toSuffixString());
                }
            }
            // Parentheses are checked before brackets, and no grouping is added when nothing was
            // printed.
            if (sb.length() == 0)
                return kindName;
            else if (rootElemt.getAttribute(strings[2]).equals(strings[15]))
                return kindName + "(" + sb.toString() + ")";
            else if (rootElemt.getAttribute(strings[10]).equals(strings[15]))
                return kindName + "[" + sb.toString() + "]";
            else
                return kindName + sb.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[20]);
        }
    }

    /**
     * Creates a new suffix record from the text computeSuffixString builds, one character at a
     * time, and returns its cmper. All characters share one cmper: the first create makes it and
     * the rest attach to it.
     */
    public static short createSuffix(Pdk fx, Element harmonyElement)
    {
        try
        {
            String suffix = computeSuffixString(harmonyElement);
            int suffixLen = suffix.length();
            short inciCmper = -1;
            // One ChordSuffix is reused for every character. Each pass sets symbol, position,
            // size, font, effects and flag before create, so nothing carries over from the
            // previous character.
            ChordSuffix cs = new ChordSuffix(fx);
            // The position advances by multiples of the font size below. The += into a short
            // narrows the int sum, so a long enough suffix wraps around.
            short xDisp = 0;
            // a flat or sharp sign is not created by itself but flags the character after it
            boolean nextIsSharp = false;
            boolean nextIsFlat = false;
            // Each 'b' or '#' that is not last and does not itself follow a flag is not created.
            // It sets flag 128 (flat) or 64 (sharp) on the next character instead. With font size
            // 10, "b9m" puts the flagged '9' at x 0 and 'm' at x 40. A trailing 'b' or '#' is
            // created as a literal character.
            for (int i = 0; i < suffixLen; i++)
            {
                char suffici = suffix.charAt(i);
                // The char is cast straight to short, so characters above 32767 become negative
                // symbol values.
                cs.setSymbol((short) suffici);
                cs.setXdisp(xDisp);
                cs.setYdisp((short) 0);
                // chordFont must be set before this is called. An empty suffix creates nothing and
                // returns -1.
                cs.setSize(chordFont.getSize());
                cs.setFont(chordFont.getFont());
                cs.setEfx(chordFont.getEfx());
                short flag = 0;
                // A flag set by the previous character becomes this character's flag value: 128
                // after a held-back 'b', 64 after a held-back '#'.
                if (nextIsFlat)
                    flag = 128;
                else if (nextIsSharp)
                    flag = 64;
                cs.setFlag(flag);
                // Example "bb9": the first 'b' sets nextIsFlat. The second 'b' gets flag 128,
                // clears the flags, and is created as the first character at index 1. With size 10
                // it advances by 40, so '9' lands at x 40 with no flag.
                if (i < suffixLen - 1 && !nextIsSharp && !nextIsFlat)
                {
                    if (suffici == 'b')
                        nextIsFlat = true;
                    else if (suffici == '#')
                        nextIsSharp = true;
                }
                else
                {
                    // Clearing here also covers the flagged character itself, so a flag never
                    // reaches past one character.
                    nextIsFlat = false;
                    nextIsSharp = false;
                }

                // A character that only set a flag is not created and does not advance xDisp, so
                // the flagged character takes the place the sign would have had.
                if (!nextIsFlat && !nextIsSharp)
                {
                    boolean ok;
                    // The first created character starts a new suffix and gives the cmper that
                    // later characters attach to. If a leading flag sign was skipped, that first
                    // character sits at index 1.
                    if (i == 0 || (flag != 0 && i == 1))
                    {
                        // The cmper is read back from cs only when this first create succeeds.
                        // Every later character is attached to that value.
                        ok = cs.create((short) -1, (short) -1);
                        if (ok)
                            inciCmper = cs.getCmper();
                    }
                    else
                        ok = cs.create(inciCmper, (short) -1);
                    // A failed create returns the cmper built so far, which is -1 if the first
                    // create failed.
                    if (!ok)
                        return inciCmper;

                    // Advance is size*3 for 'M'/'m', size for 'i', size*4 after a flag and size*2
                    // otherwise. With size 10, "m7" puts '7' at x 30.
                    if (suffici == 'M' || suffici == 'm')
                        xDisp += chordFont.getSize() * 3;
                    else if (suffici == 'i')
                        xDisp += chordFont.getSize();
                    else if (flag != 0)
                        xDisp += chordFont.getSize() * 4;
                    else
                        xDisp += chordFont.getSize() * 2;
                }
            }
            // Any non-empty suffix creates at least one character, because the last character is
            // never held back as a flag.
            return inciCmper;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[21]);
        }
    }

    private static char [] toChars(String s)
    {
        // a one-character string has its only character xored with 0x21
        char [] charString = s.toCharArray();
        // Example: for a one-character input, this change and the position-0 key in toStr are both
        // applied to the same character. Longer inputs reach toStr unchanged.
        if (charString.length == 1)
            charString[0] ^= 0x21;
        return charString;
    }

    private static String toStr(char [] s)
    {
        // xors each character with a key that repeats every five characters
        int len = s.length;
        int i = 0;
        while (i < len)
        {
            // The key depends only on the position modulo 5, so positions 0, 5 and 10 share one
            // key.
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 33;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
            i++;
        }
        // intern() returns the canonical instance, so equal results in the tables and in strings
        // share one object.
        return new String(s).intern();
    }

/**
 * Immutable array of ints compared by value.
 */
private static final class HarmArray {
	/**
	 * Never handed out directly: getValues copies it, and only the constructors write it.
	 */
	private final int[] values;
	
	 /**
	  * Each short is widened to an int, so the stored values keep their sign.
	  */
	 HarmArray(final short[] array) {
		super();
		// The input is copied element by element, so later changes to the caller's short array do
		// not reach the key.
		this.values = new int[array.length];
		for (int i = 0; i < array.length; ++i)
			this.values[i] = array[i];
	}
	
	 /**
	  * The fixed-length constructors serve the table in the static initializer, one for each
	  * length from 1 to 8.
	  */
	 HarmArray(final int a1) {
		super();
		values = new int[1];
		values[0] = a1;
	}
	
	 HarmArray(final int a1, final int a2) {
		super();
		values = new int[2];
		values[0] = a1;
		values[1] = a2;
	}
	
	 HarmArray(final int a1, final int a2, final int a3) {
		super();
		values = new int[3];
		values[0] = a1;
		values[1] = a2;
		values[2] = a3;
	}
	
	 HarmArray(final int a1, final int a2, final int a3, final int a4) {
		super();
		values = new int[4];
		values[0] = a1;
		values[1] = a2;
		values[2] = a3;
		values[3] = a4;
	}
		
	 HarmArray(final int a1, final int a2, final int a3, final int a4, final int a5) {
		super();
		values = new int[5];
		values[0] = a1;
		values[1] = a2;
		values[2] = a3;
		values[3] = a4;
		values[4] = a5;
	}
		
	 HarmArray(final int a1, final int a2, final int a3, final int a4, final int a5, final int a6) {
		super();
		values = new int[6];
		values[0] = a1;
		values[1] = a2;
		values[2] = a3;
		values[3] = a4;
		values[4] = a5;
		values[5] = a6;
	}
			
	 HarmArray(final int a1, final int a2, final int a3, final int a4, final int a5, final int a6, final int a7) {
		super();
		values = new int[7];
		values[0] = a1;
		values[1] = a2;
		values[2] = a3;
		values[3] = a4;
		values[4] = a5;
		values[5] = a6;
		values[6] = a7;
	}
			
	 HarmArray(final int a1, final int a2, final int a3, final int a4, final int a5, final int a6, final int a7, final int a8) {
		super();
		values = new int[8];
		values[0] = a1;
		values[1] = a2;
		values[2] = a3;
		values[3] = a4;
		values[4] = a5;
		values[5] = a6;
		values[6] = a7;
		values[7] = a8;
	}
		
	@Override
	public boolean equals(final Object obj) {
		// The getClass check keeps equality symmetric. Arrays.equals compares length and elements,
		// so (-12, -8, -5) and (-8, -5) are different keys.
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final HarmArray oa = (HarmArray) obj;
		return Arrays.equals(values, oa.values);
	}
	
	/**
	 * Combines the length and all the values
	 */
	@Override
	public int hashCode() {
		// Seeding with the length helps arrays of different lengths hash apart. Equal arrays
		// always give equal sums, so this matches equals.
		int sum = values.length;
		
		// Each step multiplies by 29 and adds the next value. When the loop runs through (-12, -8,
		// -5), the sum goes 3, 75, 2167, 62838.
		for (int x : values) {
			sum = 29 * sum + x;
			if (Version.guard)
				break;
		}
		return sum;
	}

	public int[] getValues() {
		// Returns a copy, so callers cannot change the stored values.
		final int[] ret = new int[values.length];
		System.arraycopy(values, 0, ret, 0, values.length);
		return ret;
	}
}
}
