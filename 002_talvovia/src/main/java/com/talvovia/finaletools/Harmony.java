/*
 * Resolves a chord into a name, either from its suffix text or from a set of playback values, and
 * then writes that name out as DOM elements. Each load overload resets the per-chord fields. It
 * then either normalizes the suffix in checkSuffixName and looks it up in suffixMap, or falls back
 * to a ChordPlayback record whose values are looked up in valMap. The flags set along the way
 * (symbols, parentheses, brackets, degree printing, plus-minus) steer loadXml. loadXml splits the
 * name into a root part and a dash-separated degree list and emits one element per part. Chord
 * font, layout and horizontal alignment are static and shared by every instance, so they need to
 * be set before any XML is written.
 */
package com.talvovia.finaletools;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instance holds the state of one chord at a time: every load overload calls reset before
 * filling the fields, so an instance can be reused, and loadXml reads whatever the last load left
 * behind.
 */
final class Harmony {
	
	// Values and name for this chord
	private HarmArray values=null;
	/**
	 * The chord name looked up for the current chord. An empty string means nothing was
	 * recognized, and loadXml then writes only font attributes; a null from valMap is turned back
	 * into empty in the ChordPlayback overload.
	 */
	private String name="";
	/**
	 * Text before the parenthesized or bracketed part of the suffix, set in checkSuffixName. When
	 * there is no degree list, loadXml overwrites it with the whole raw suffix.
	 */
	private String kindText="";
	/**
	 * Raw suffix text as read from the ChordSuffix record. checkSuffixName works on a copy and
	 * never changes this field.
	 */
	private String suffixName="";
	/**
	 * Set when symbolPattern matches the normalized suffix. It can be cleared again when the
	 * symbol lies inside the removed parentheses, or when loadXml sees the strings[22] root.
	 */
	private boolean useSymbols=false;
	/**
	 * parenthesesDegrees and bracketDegrees are never both set by checkSuffixName, because
	 * brackets are only searched for when no parentheses match.
	 */
	private boolean parenthesesDegrees=false;
	private boolean bracketDegrees=false;
	private boolean stackDegrees=false;
	/**
	 * Defaults to true and is cleared when the normalized suffix is in suffixNoDegreeSet. While
	 * false, each degree element gets the strings[27] attribute and every degree-specific styling
	 * branch in loadXml is skipped.
	 */
	private boolean printDegrees=true;
	/**
	 * Set when the normalized suffix is in suffixPlusMinusSet; loadXml then marks every non-zero
	 * alter.
	 */
	private boolean plusMinus=false;
	/**
	 * True after a successful suffix lookup and after the default chord in the short-and-boolean
	 * overload. The playback path leaves it false.
	 */
	private boolean loadedFromSuffix=false;
	
	private final Pdk fx;
	/**
	 * Passed only to the ChordSuffix constructor in the short-and-boolean overload.
	 */
	private final Version version;

	Harmony(Pdk fx, Version version) {
		super();
		this.fx = fx;
		this.version = version;
	}

	public String getName() {
		return name;
	}
	public String getSuffixName() {
		return suffixName;
	}

	/**
	 * Delegates to the HarmArray set by the last playback load or default chord. reset does not
	 * touch values, so this keeps an earlier array and stays null until one of those paths assigns
	 * it.
	 */
	public int[] getValues() {
		return values.getValues();
	}

	public boolean isLoadedFromSuffix() {
		return loadedFromSuffix;
	}

	public static Layout getLayout() {
		return layout;
	}

	/**
	 * Recomputes chordFontMatchesWordFont each time, just as setChordFont does, so the two setters
	 * may be called in either order. A setter leaves the flag false only when both layout and
	 * chord font are set and fontMatches reports that they differ.
	 */
	public static void setLayout(Layout ll) {
		layout = ll;
		if (layout != null && chordFont != null)
			chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
		else {
			chordFontMatchesWordFont = true;
		}
	}
	
	// A single chord font used for all chords
	static private DefaultFontPrefs chordFont;
	
	// When the chord font matches the word font, no special
	// fonts and sizes are written
	static private boolean chordFontMatchesWordFont;
	
	// Layout supplying the word font
	static private Layout layout;
	
	public static DefaultFontPrefs getChordFont() {
		return chordFont;
	}

	/**
	 * Mirrors setLayout: a null chord font or a null layout forces the flag true, so addXmlFont
	 * writes nothing.
	 */
	public static void setChordFont(DefaultFontPrefs fp) {
		chordFont = fp;
		if (layout != null && chordFont != null)
			chordFontMatchesWordFont = chordFont.fontMatches(layout.getWordFont());
		else
			chordFontMatchesWordFont = true;
	}

	public static short getChordHAlign() {
		return chordHAlign;
	}

	public static void setChordHAlign(short chordHA) {
		chordHAlign = chordHA;
	}

	/**
	 * Read only by loadXml: 2 and 0 each select a value for the strings[26] attribute on the root
	 * element, and any other value writes no alignment attribute.
	 */
	static private short chordHAlign;

	private static final StringHashSet styleScandinavian;

	private static final StringHashSet styleGerman;

	/**
	 * Both style checks are plain membership tests on static sets built in the static block, so
	 * they need no instance.
	 */
	public static boolean isGermanStyle(String musicStyle) {
		return styleGerman.contains(musicStyle);
	}
	public static boolean isScandinavianStyle(String musicStyle) {
		return styleScandinavian.contains(musicStyle);
	}
	
	
	/**
	 * Clears every per-chord field except values, which the paths that need it assign afresh.
	 * Callers run it before loading so that flags from a previous chord cannot leak into the next
	 * one.
	 */
	private void reset() {
		
		name = "";
		kindText = "";
		suffixName = "";
		useSymbols = false;
		parenthesesDegrees=false;
		bracketDegrees=false;
		stackDegrees=false;
		printDegrees=true;
		plusMinus=false;
		loadedFromSuffix=false;
	
	}
	
	/**
	 * Compiled once in the static block and shared by all instances; checkSuffixName creates a new
	 * Matcher from them for each use.
	 */
	private static final Pattern symbolPattern;
	private static final Pattern notMajorPattern;
	private static final Pattern majorPattern;
	private static final Pattern minorPattern;
	private static final Pattern augPattern;
	private static final Pattern dimPattern;
	private static final Pattern parenPattern;
	private static final Pattern bracketPattern;
	/**
	 * Applied before anything else, so every later pattern match and every index found in
	 * strippedSuffix refers to text with whitespace already removed.
	 */
	private static final Pattern whitespacePattern;

	/**
	 * Turns suffixName into the key used for suffixMap and, as side effects, sets useSymbols,
	 * parenthesesDegrees, bracketDegrees and kindText. The steps run in a fixed order: strip
	 * whitespace, fix case, detect symbols, rewrite one quality word to a single sign, then remove
	 * the parenthesized or bracketed part. Any exception is wrapped in DoletRuntimeException with
	 * message strings[36].
	 */
	private String checkSuffixName() {
		try {
		
			String thisSuffix = suffixName;
			thisSuffix = whitespacePattern.matcher(thisSuffix).replaceAll("");
			// Locations are looked up in this copy, before case changes and replacements
			String strippedSuffix = thisSuffix;
			// The first three code points are read using charCount, so supplementary characters
			// are stepped over as one. A position past the end reads as 0, so for an empty suffix
			// all three values are 0.
			int thisChar = (thisSuffix.length()>0) ? thisSuffix.codePointAt(0) : 0;
			int thisChar1 = (thisSuffix.length()>Character.charCount(thisChar)) ? thisSuffix.codePointAt(Character.charCount(thisChar)) : 0;
			int thisChar2 = (thisSuffix.length()>Character.charCount(thisChar)+Character.charCount(thisChar1)) ? thisSuffix.codePointAt(Character.charCount(thisChar)+Character.charCount(thisChar1)) : 0;
		
			// Case is kept only where a leading 'M' is not followed by a, i or j
			if (thisChar != 'M' && thisChar1 != 'M') {
				// Worked cases: "Dim" has no 'M' in its first two places and becomes "dim"; "Maj7"
				// starts with M followed by a and becomes "maj7"; "M7" starts with M followed by 7
				// and keeps its case; "7M" has M second with nothing after it and also keeps its
				// case.
				thisSuffix = thisSuffix.toLowerCase();
			} else
				if (thisChar == 'M' && (thisChar1 == 'a' || thisChar1 == 'A' || thisChar1 == 'i' || thisChar1 == 'I' 
										|| thisChar1 == 'j' || thisChar1 == 'J')) {
					thisSuffix = thisSuffix.toLowerCase();
				} else 
					if (thisChar1 == 'M' && (thisChar2 == 'a' || thisChar2 == 'A' || thisChar2 == 'i' || thisChar2 == 'I'
										 || thisChar2 == 'j' || thisChar2 == 'J')) {
						thisSuffix = thisSuffix.toLowerCase();
					}
		
			useSymbols = symbolPattern.matcher(thisSuffix).find();
			// When the whole normalized suffix is exactly "^", it is swapped for strings[37]
			// before the quality patterns run, so those patterns see that text instead of the bare
			// sign.
			if (useSymbols && thisSuffix.equals("^")) {
				thisSuffix = strings[37];
			}
			// degreesLoc stays -1 unless a parenthesized or bracketed part is removed below; the
			// location block further down runs only when it is 0 or more.
			int degreesLoc = -1;
			boolean majorFound = false;
			// notMajorPattern acts as a veto. majorPattern is tried only when notMajorPattern
			// finds nothing, and a veto sends the suffix straight on to the minor, aug and dim
			// checks.
			Matcher m = notMajorPattern.matcher(thisSuffix);
			if (!m.find()) {
				m = majorPattern.matcher(thisSuffix);
				majorFound = m.find();
			}
			// At most one quality rewrite happens, with priority major, minor, aug, dim.
			// replaceFirst changes only the first match of the chosen pattern, so a second
			// occurrence stays as written.
			if (majorFound) {
				thisSuffix = m.replaceFirst("^");
			} else {
				m = minorPattern.matcher(thisSuffix);
				if (m.find()) {
					thisSuffix = m.replaceFirst("-");
				} else {
					m = augPattern.matcher(thisSuffix);
					if (m.find()) {
						thisSuffix = m.replaceFirst("+");
					} else {
						m = dimPattern.matcher(thisSuffix);
						if (m.find()) {
							thisSuffix = m.replaceFirst("\u00b0");
						}
					}
				}
			}
		
			// Every parentheses match is deleted by replaceAll, but degreesLoc keeps only the
			// start of the first one.
			m = parenPattern.matcher(thisSuffix);
			parenthesesDegrees = m.find();
			if (parenthesesDegrees) {
				degreesLoc = m.start();
				thisSuffix = m.replaceAll("");
			} else {
				m = bracketPattern.matcher(thisSuffix);
				bracketDegrees = m.find();
				if (bracketDegrees) {
					degreesLoc = m.start();
					thisSuffix = m.replaceAll("");
				}
			}
			// When parentheses or brackets were stripped, use the whitespace-free original
			// to find the locations for symbols and parentheses
			if (degreesLoc >= 0) {
				// Positions are searched again in strippedSuffix because the rewrites above can
				// change lengths, for example a quality word shrinking to one sign, so an index
				// taken from thisSuffix may not line up with the original text.
				int loc = -1;
				m = parenPattern.matcher(strippedSuffix);
				if (m.find()) {
					loc = m.start();
				} else {
					m = bracketPattern.matcher(strippedSuffix);
					if (m.find()) {
						loc = m.start();
					}
				}
				
				int symbolLoc = -1;
				// symbolLoc stays -1 when symbols are off, which makes the test below depend on
				// loc alone.
				if (useSymbols) {
					m = symbolPattern.matcher(strippedSuffix);
					if (m.find()) {
						symbolLoc = m.start();
					}
				}
		
				// Example: if strippedSuffix is "7sus(b9)" and the match starts at index 4,
				// kindText becomes "7sus". If a symbol also matched at index 6, after 4,
				// useSymbols is turned off because the symbol sits inside the removed part. A
				// symbol before index 4 leaves kindText empty and useSymbols on.
				if (loc >= 0 && (!useSymbols || symbolLoc > loc)) {
					kindText = strippedSuffix.substring( 0, loc);
					if (symbolLoc > loc)
						useSymbols = false;
				}
			}
			// The returned text has whitespace removed, case possibly lowered, at most one quality
			// word rewritten and the parenthesized or bracketed part deleted; it is the key looked
			// up in suffixMap and in both suffix sets.
			return thisSuffix;
		} catch (Exception ex)
		{ throw new DoletRuntimeException(ex, strings[36]); 
		}
	
	}

	/**
	 * Keys are compared against the output of checkSuffixName, so entries must be stored in that
	 * normalized form to be found.
	 */
	private static final StringStringHashMap suffixMap;
		
	/**
	 * suffixNoDegreeSet and suffixPlusMinusSet use the same normalized keys as suffixMap and are
	 * consulted only after suffixMap has produced a name.
	 */
	private static final StringHashSet suffixNoDegreeSet;
	private static final StringHashSet suffixPlusMinusSet;
	
	
	/**
	 * Tries the suffix first and the playback record second, both selected by the same cmper. It
	 * expects the caller to have reset the fields and set suffixName. It returns true when the
	 * suffix resolves; otherwise it returns whatever the ChordPlayback overload returns, or false
	 * when no playback record loads. Exceptions, including ones already wrapped by nested calls,
	 * are wrapped again with message strings[0].
	 */
	private boolean loadFromSuffixOrPlayback(short cmperChordSuffix) {
		String saveSuffix;
		try{
		
			String suffix = checkSuffixName();
			// An empty normalized suffix skips the lookup and leaves name empty as reset left it,
			// which forces the playback path.
			if (suffix.length() > 0) {
				name = suffixMap.get(suffix);
			}
			if (name.length() == 0)
			{
		
				// suffixName is saved because reset clears it along with the flags checkSuffixName
				// set. It is put back only when no playback record loads; on the playback path the
				// second reset inside the ChordPlayback overload leaves it empty.
				saveSuffix = suffixName;
				// can't understand this string - go get playback
				reset();
				ChordPlayback cp = new ChordPlayback(fx);
				// Load this record
				if (cp.load(cmperChordSuffix, (short)0)) {
					return loadFromFinale( cp);
				} else {
					suffixName = saveSuffix;
					return false;
				}
			}
			// We have a chord name for the suffix
		if (suffixNoDegreeSet.contains(suffix)) {
			printDegrees=false;
		}
		
		if (suffixPlusMinusSet.contains(suffix)) {
			plusMinus=true;
		}
		loadedFromSuffix = true;
		return true;
		}
		 catch (Exception ex)
		{ throw new DoletRuntimeException(ex, strings[0]); 

		}
	}

	/**
	 * Resolves a chord from playback values only. An empty value array gives false; otherwise the
	 * values are wrapped in a HarmArray and looked up in valMap. A fresh HarmArray finds a stored
	 * key only if HarmArray's equals and hashCode compare contents. An unknown combination returns
	 * false with name empty, while values keeps the array that was read.
	 */
	public boolean loadFromFinale(ChordPlayback cp ){
		
		try {
													
		{
	
			reset();
			// getAll is passed the record's own cmper, so the values read depend only on the
			// record cp was loaded with.
			short[] farray = cp.getAll(cp.getCmper());
			if (farray.length<=0) {
				return false;
			}
	
			values = new HarmArray(farray);
			name=valMap.get(values);
			if (name != null) {
				return true;
			} else {
				// Null from the map is turned back into empty, so loadXml and the suffix path,
				// which both call name.length(), never see null.
				name = "";
				return false;
			}
		}
		} catch (Exception ex)
		{ throw new DoletRuntimeException(ex, strings[30]); 
		}
		
	}

	/**
	 * Uses a ChordSuffix already loaded by the caller: its text becomes suffixName, and its cmper
	 * drives both the suffix lookup and the playback fallback.
	 */
	public boolean loadFromFinale(ChordSuffix cs){

		try{
		{

			this.reset();
			suffixName = cs.getAllInciString();
			return loadFromSuffixOrPlayback(cs.getCmper());
		}
		} catch (Exception ex)
		{ throw new DoletRuntimeException(ex, strings[30]);
		}
	}  
	/**
	 * Load harmony from Finale
	 * @param cmperChordSuffix
	 * @param forceParentheses
	 * @return true - success
	 */

	public boolean loadFromFinale(short cmperChordSuffix, boolean forceParentheses){
	
		try {
														
		{
	
			// reset comes first so that the default chord below also starts from cleared flags.
			reset();
			boolean OK = false;
			ChordSuffix cs = new ChordSuffix(fx, version);
			// A cmper of 0 or less is never loaded and goes straight to the default chord; a
			// positive cmper whose record fails to load does the same.
			if (cmperChordSuffix > 0) {
				OK = cs.load(cmperChordSuffix, (short) 0);
			}
			if (OK) {
				// Here the text is read with the cmper argument, while the ChordSuffix overload
				// uses the no-argument form.
				suffixName = cs.getAllInciString(cmperChordSuffix);	
				return loadFromSuffixOrPlayback(cmperChordSuffix);
			}
			
			// Default chord when no suffix record is available. Both value sets are stored in
			// valMap, so name comes from the table, and the method returns true even though
			// nothing was read. forceParentheses only chooses which of the two sets is used.
			if (forceParentheses) {
				values  = new HarmArray(-12, -9, -5);
				name=valMap.get(values);
				loadedFromSuffix=true;
			} else {
				values  = new HarmArray(-12, -8, -5);
				name=valMap.get(values);
				loadedFromSuffix=true;
			}
			return true;
		}
		}
		 catch (Exception ex)
		{ throw new DoletRuntimeException(ex, strings[29]);
		}
	}
	
	
	/**
	 * Add the XML font and size *ONLY IF* the chord font differs from the layout's words font.
	 *  
	 * @param kindElement
	 */
	
	public static void addXmlFont(Element kindElement) {
		// Nothing is written while the flag is true, which is the state each setter leaves when
		// the layout or chord font is null or the fonts match. The attributes come from the
		// layout's word font, given the chord font and the scaling factor from Position.
		if (!chordFontMatchesWordFont) {
			double scalingFactor = Position.getPageAndSystemScalingFactor();
			layout.getWordFont().addFontAttributes(kindElement, scalingFactor, chordFont);
		}
	}
	
	
	/**
	 * Indexed table of text used as element names, attribute names, attribute values and exception
	 * messages. It is built in the static block before valMap, which reuses strings[6].
	 */
	static private final String[] strings;


	/**
	 * Appends a root element to harmElement and, when the name contains the separator strings[18],
	 * one child per degree parsed from the rest of the name. It reads the state left by a load
	 * call, so a load must come first; with an empty name it only adds font attributes. Any
	 * exception is wrapped with message strings[24].
	 */
	public void loadXml(Element harmElement){
		try {
		{

			if (name.length() == 0 ) {
				addXmlFont(harmElement);
				return;
			}
			// A parenthesized suffix equal to strings[19] has its name replaced by strings[7]
			// before splitting. This changes the field, so a later call sees the new name.
			if (parenthesesDegrees && suffixName.equals(strings[19])) {
				name = strings[7];
			}
			// Split point between the root part and the degrees
			int slashLoc = name.indexOf(strings[18]);
	
			// First, add the root part
			Document doc = harmElement.getOwnerDocument();
			String rootName; 
			// Three cases: no separator uses the whole name as the root; a separator after index 0
			// takes the text before it; a separator at index 0 writes neither root nor degrees,
			// only font attributes.
			if (slashLoc < 0) {
				rootName = name;
			} else if (slashLoc > 0) {
				rootName = name.substring(0, slashLoc);
			} else {
				addXmlFont(harmElement);
				return;
			}
			Element rootElement = DomTools.createTextElement(doc, strings[6], rootName);
			if (chordHAlign == 2) {
				rootElement.setAttribute(strings[26], strings[3]);
			} else if (chordHAlign == 0) {
				rootElement.setAttribute(strings[26], strings[17]);
			}
			// With no degree list, the kind text becomes the full raw suffix, replacing the part
			// before the parentheses or brackets that checkSuffixName computed.
			if ((parenthesesDegrees || bracketDegrees) && slashLoc < 0) kindText = suffixName; 
			// Roots equal to strings[20] or strings[22] never get the symbol or parenthesis
			// attributes, and strings[22] also turns useSymbols off. The raw suffix is written
			// only when symbols are off, there is no degree list or degrees are hidden, and the
			// suffix is not empty.
			if (rootName.equals(strings[20]) || rootName.equals(strings[22])) {
				
				if (rootName.equals(strings[22])) {
					useSymbols = false;
				}
				if (!useSymbols && (slashLoc < 0 || !printDegrees) && suffixName.length() > 0) {
					DomTools.setTextAttribute(rootElement, strings[12], suffixName, true);
				}
			} else {
				if (useSymbols) {
					rootElement.setAttribute(strings[21], strings[16]);
				}
	
				// kindText takes precedence. The raw suffix is used only when kindText is empty,
				// symbols are off, and there is no degree list or degrees are hidden; the last
				// argument to setTextAttribute differs between the two cases.
				if (kindText.length() > 0) {
					DomTools.setTextAttribute(rootElement, strings[12], kindText, false);
		
				} else if (slashLoc < 0 || !printDegrees) {
					if (!useSymbols) {
		
						DomTools.setTextAttribute(rootElement, strings[12], suffixName, true);
					}
				}
			
				// The parentheses or bracket attribute is set only when a degree list follows,
				// because without one the bracketed text has already gone into kindText.
				if (parenthesesDegrees && slashLoc >= 0) {
					rootElement.setAttribute(strings[2], strings[16]);
				} else if (bracketDegrees && slashLoc >= 0) {
					rootElement.setAttribute(strings[5], strings[16]);
				}
			}
	
		
		
			// Add the root element, then its font if needed
			harmElement.appendChild(rootElement);
			// Font attributes go on harmElement after the root child is appended. Together with
			// the two early returns, every call that does not throw adds them exactly once.
			addXmlFont(harmElement);

			if (slashLoc < 0) return;
	
			// The next element is the degrees
			
			Element hdElement;
	
			// Iterate over the degrees
			int ptr = slashLoc + 9; // start of the first degree
			boolean finished = false;
			// The degree text is read as repeated groups of symbol, value and alter, all separated
			// by '-', until no '-' follows an alter. Example: from "x-9-0-y-5--1", the first pass
			// gives symbol "x", value "9", alter "0" and moves ptr to "y"; the second pass gives
			// "y", "5" and alter "-1", then stops. A group missing a dash makes indexOf return -1,
			// and the substring call then throws into the catch.
			while (!finished) {
				int degreePtr = name.indexOf("-", ptr);
				String degreeSymbol = name.substring(ptr, degreePtr);
				int valuePtr = name.indexOf("-", degreePtr + 1);
				String degreeValue = name.substring(degreePtr + 1, valuePtr);
				// The search starts one character in, so a leading '-' of the alter is kept
				int alterPtr = name.indexOf("-", valuePtr + 2);
				String alterValue;
				if (alterPtr < 0) {
					alterValue = name.substring(valuePtr + 1);
					finished = true;
				} else {
					alterValue = name.substring(valuePtr + 1, alterPtr);
					ptr = alterPtr + 1;
				}
				hdElement = doc.createElement(strings[23]);
				// When degrees are hidden, each degree element carries strings[27] set to
				// strings[8], but its children are still written.
				if (!printDegrees) hdElement.setAttribute(strings[27], strings[8]);
				Element degreeValueElement = DomTools.createTextElement(doc, strings[4], degreeValue);
				// Value styling applies only to a printed third, value "3" with symbol strings[1],
				// on a suffix containing strings[28], and it reuses strings[28] as the attribute
				// value.
				if (printDegrees && degreeValue.equals("3") 
									&& degreeSymbol.equals(strings[1]) 
									&& suffixName.contains(strings[28])) {
					degreeValueElement.setAttribute(strings[12], strings[28]);
				}
				hdElement.appendChild(degreeValueElement);
				Element degreeAlterElement = DomTools.createTextElement(doc, strings[15], alterValue);
				// An alter of "0" never gets the plus-minus attribute. Any other alter, such as
				// "-1" or "1", gets it when plusMinus came from suffixPlusMinusSet.
				if (printDegrees && !alterValue.equals("0") && plusMinus) {
					degreeAlterElement.setAttribute(strings[13], strings[16]);
				}
				hdElement.appendChild(degreeAlterElement);	
				Element degreeSymbolElement = DomTools.createTextElement(doc, strings[25], degreeSymbol);
				// Symbol styling covers two cases. The first is the same printed third on a suffix
				// containing strings[8], which chooses strings[10] or strings[8] depending on
				// whether strings[14] or strings[11] occurs after index 0. The second is a printed
				// ninth with symbol strings[9] on suffix strings[19], which gets an empty
				// attribute value.
				if (printDegrees && degreeValue.equals("3") && degreeSymbol.equals(strings[1])
								 && (suffixName.contains(strings[8]))) {
					if (suffixName.indexOf(strings[14]) > 0) {
						degreeSymbolElement.setAttribute(strings[12], strings[10]);
					} else if (suffixName.indexOf(strings[11])>0) {
						degreeSymbolElement.setAttribute(strings[12], strings[8]);
					}
				} else if (printDegrees && degreeValue.equals("9") && degreeSymbol.equals(strings[9])
						&& suffixName.equals(strings[19])) {
					degreeSymbolElement.setAttribute(strings[12], "");
				}
				// Children are appended as value, alter, symbol, even though the text is parsed as
				// symbol, value, alter. Each degree element lands in harmElement after the root
				// element.
				hdElement.appendChild(degreeSymbolElement);	
				harmElement.appendChild(hdElement);	
			}
		}
		} catch (Exception ex)
		{ throw new DoletRuntimeException(ex, strings[24]); 
		}
	}

	// Table of <kind>, <bass> and <degrees> sequences
	private static final Map<HarmArray, String> valMap;

	static {
		// Runs once when the class is initialized, so every instance shares these sets, patterns
		// and tables, and all static finals are assigned here in textual order.
		styleScandinavian = new StringHashSet();
		styleGerman = new StringHashSet();
		// Compiled at class initialization; a pattern that fails to compile makes the class itself
		// fail to initialize.
		symbolPattern = Pattern.compile(decodeString(decodeChars("")));
		notMajorPattern = Pattern.compile(decodeString(decodeChars("")));
		majorPattern = Pattern.compile(decodeString(decodeChars("")));
		minorPattern = Pattern.compile(decodeString(decodeChars("")));
		augPattern = Pattern.compile(decodeString(decodeChars("")));
		dimPattern = Pattern.compile(decodeString(decodeChars("")));
		parenPattern = Pattern.compile(decodeString(decodeChars("")));
		bracketPattern = Pattern.compile(decodeString(decodeChars("")));
		whitespacePattern = Pattern.compile(decodeString(decodeChars("")));
		suffixMap = new StringStringHashMap();
		suffixNoDegreeSet = new StringHashSet();
		suffixPlusMinusSet = new StringHashSet();
		// strings must be filled before the valMap entries further down that read strings[6].
		strings = new String[] {
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars(""))
		};

		// Entries are ordinary HashMap puts, so a sequence stored twice, such as (-10, -9, -5),
		// keeps only its later value. Most sequences appear both with and without a leading -12,
		// so either form finds its own entry.
		valMap = new HashMap<HarmArray, String>();
		valMap.put(new HarmArray(-8, -5), decodeString(decodeChars("")));
		// This is the set the short-and-boolean overload uses for its default chord when
		// forceParentheses is false.
		valMap.put(new HarmArray(-12, -8, -5), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-6, 4), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-10, -8, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -8, -5), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-10, -9, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -9, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -7, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -7, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -7, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -7, -5), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, 9), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5), decodeString(decodeChars("")));
		// This is the set the same default path uses when forceParentheses is true.
		valMap.put(new HarmArray(-12, -9, -5), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-10, -9, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -9, -5), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -4), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -6, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -6, -1), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-10, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-10, -5, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -5, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-7, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2), decodeString(decodeChars("")));

		// These two sequences have no counterpart without -12, so only the exact forms written
		// here are recognized.
		valMap.put(new HarmArray(-12, -10, -7, -5, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -7, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-7, -5, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-7, -5, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -7, -5, -2, 1, 5, 9), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -6, -3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -6, -3), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-6, -3, 3), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -4, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -6, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -6, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -6, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -6, -2, 2), decodeString(decodeChars("")));

		// Both entries take their value from strings[6], which is why strings must already be
		// filled at this point.
		valMap.put(new HarmArray(-9, -5, -1), strings[6]);
		valMap.put(new HarmArray(-12, -9, -5, -1), strings[6]);
		valMap.put(new HarmArray(-9, -5, -1, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -1, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -4, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -4, -1), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -3, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -3, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -3, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -3, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-5, -2, 4), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -6, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 1, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -2, 1, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -2, 1, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 6), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-5, -1, 3), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -4, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 6), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-5, -2, 3), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -2, 1), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 1), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -7, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -7, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -2, 3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 3), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -2, 1, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 1, 6), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -2, 3, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 3, 6), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-9, -5, -2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 6), decodeString(decodeChars("")));

		// A few sequences, like this one and the next, appear only once, with no -12 pairing.
		valMap.put(new HarmArray(-14, -9, -4, -2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-2, 3, 8, 10), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -4, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-4, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-4, -2, 2, 8), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -6, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 2), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -2, 2, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 2, 5, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 5, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 1, 5, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1, 5, 8), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 2, 6), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 1, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 3, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 3, 6, 9), decodeString(decodeChars("")));

		valMap.put(new HarmArray(-8, -5, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-10, -8, -5, -3, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -8, -5, -3, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-10, -8, -4, -3, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -8, -4, -3, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-10, -8, -6, -3, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -10, -8, -6, -3, -2), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -4, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -4, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -6, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -6, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-14, -10, -8, -3), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-2, 2, 4, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-8, -5, -1, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -8, -5, -1, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 2, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 2, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 1, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 1, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 3, 5, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 3, 6, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-9, -5, -2, 9), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-12, -9, -5, -2, 9), decodeString(decodeChars("")));

		// The shortest keys come last: a playback record holding only (-12, -5) or only (-5) still
		// resolves to a name.
		valMap.put(new HarmArray(-12, -5), decodeString(decodeChars("")));
		valMap.put(new HarmArray(-5), decodeString(decodeChars("")));
	}
	
}
