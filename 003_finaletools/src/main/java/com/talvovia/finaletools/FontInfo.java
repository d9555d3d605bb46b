/*
 * Wraps a font record, loaded through the superclass by cmper and inci, and classifies it as a
 * music, music-text or text font, then resolves its text encoding from a packed charset field.
 * Classification is lazy: create, load, next and previous clear fontChecked, and each getter calls
 * checkFont, which ends by calling checkEncoding. Static state is shared by every instance: lookup
 * tables filled once in the static block, a name-to-cmper index (documentFonts) rebuilt by
 * resetStatics, and caches for encodings and the engraver font. Static helpers normalize font
 * names, map names to cmpers and create a new font record when no match exists, and each rethrows
 * failures as DoletRuntimeException.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.io.UnsupportedEncodingException;

final class FontInfo extends OtherNoInci
{
	// low 12 bits: char-set value; upper bits: char-set bank
	// (0x1000 mac, 0x2000 windows)
	private short charsetAndOS = 0;
	/**
	 * createNewFont copies this from the font the new one is based on.
	 */
	private short pitchAndFamily = 0;
	/**
	 * An empty name makes checkFont classify the record as a standard text font.
	 */
	private String fontName = "";

	// these are set by checkFont
	private boolean musicFont = false;
	private boolean musicTextFont = false;
	private boolean textFont = false;
	private boolean standardTextFont = false;

	// set by checkEncoding
	private String encoding = "";
	/**
	 * Static, so shared by all instances; when true, a standard text font whose charset value is 0
	 * takes its encoding from textEncodingMac instead of from the bank tables.
	 */
	private static boolean textEncodingKnown = false;
	/**
	 * Picks strings[21] over strings[24] in that case, but only while macEncodingOK is true.
	 */
	private static boolean textEncodingMac = false;
	private final Pdk fx;
	/**
	 * False means the flags and encoding are stale for the current record; every record change
	 * clears it, and the getters run checkFont before reading.
	 */
	private boolean fontChecked = false;

	/**
	 * Constant table decoded once at class load and referred to by index throughout, for example
	 * [9] as the encoding of non-standard text fonts and [34] as the initial default music font.
	 */
	private static String[] strings = {
			decodeString(encodeChars("")),//0
			decodeString(encodeChars("")),//1
			decodeString(encodeChars("")),//2
			decodeString(encodeChars("")),//3
			decodeString(encodeChars("")),//4
			decodeString(encodeChars("")),//5
			decodeString(encodeChars("")),//6
			decodeString(encodeChars("")),//7
			decodeString(encodeChars("")),//8
			decodeString(encodeChars("")),//9
			decodeString(encodeChars("")),//10
			decodeString(encodeChars("")),//11
			decodeString(encodeChars("")),//12
			decodeString(encodeChars("")),//13
			decodeString(encodeChars("")),//14
			decodeString(encodeChars("")),//15
			decodeString(encodeChars("")),//16
			decodeString(encodeChars("")),//17
			decodeString(encodeChars("")),//18
			decodeString(encodeChars("")),//19
			decodeString(encodeChars("")),//20
			decodeString(encodeChars("")),//21
			decodeString(encodeChars("")),//22
			decodeString(encodeChars("")),//23
			decodeString(encodeChars("")),//24
			decodeString(encodeChars("")),//25
			decodeString(encodeChars("")),//26
			decodeString(encodeChars("")),//27
			decodeString(encodeChars("")),//28
			decodeString(encodeChars("")),//29
			decodeString(encodeChars("")),//30
			decodeString(encodeChars("")),//31
			decodeString(encodeChars("")),//32
			decodeString(encodeChars("")),//33
			decodeString(encodeChars("")),//34
			decodeString(encodeChars("")),//35
			decodeString(encodeChars("")),//36
			decodeString(encodeChars("")),//37
	};

	/**
	 * -2 means not looked up yet and -1 means not in the document; getEngraverFontSet fills it and
	 * resetStatics sets it back to -2.
	 */
	private static short engraverFontSet = -2;
	/**
	 * Results of the one-time charset probe in checkMacEncoding; resetStatics does not clear them.
	 */
	private static boolean macEncodingOK = false;
	private static boolean macEncodingChecked = false;
	/**
	 * Mutable; the static isMusicFont accepts this name even when it is not in musicFonts.
	 */
	private static String defaultMusicFontName = strings[34];

	/**
	 * Classification tables filled once in the static block; the shown code only tests key
	 * presence and never reads the stored values.
	 */
	private static final StringIntHashMap musicFonts;
	private static final StringIntHashMap musicTextFonts;
	private static final StringIntHashMap textFonts;
	private static final StringIntHashMap asciiOnly; // text fonts that aren't known to display non-ascii properly
	private static final StringIntHashMap percFonts;
	private static final StringIntHashMap chordFonts;
	private static final StringIntHashMap specialFonts;

	/**
	 * Font name to its percussion counterpart, read by percussionFont.
	 */
	private static final StringStringHashMap matchPercFonts;

	/**
	 * Charset value (the low 12 bits) to encoding name, one table per bank; checkEncoding picks
	 * the table from the bank bits.
	 */
	private static final IntStringHashMap winEncodings;
	private static final IntStringHashMap macEncodings;
	/**
	 * The reverse direction: encoding name to packed bank plus value, read by findCharsetAndOS.
	 */
	private static final StringIntHashMap allCharsetAndOS;
	/**
	 * Each font is stored under its name and also under its name followed by the decimal
	 * charsetAndOS; for example, bank 0x2000 with value 238 packs to 8430, so the second key ends
	 * in 8430.
	 */
	private static final StringIntHashMap documentFonts;

	/**
	 * findEncoding treats a result equal to this value, which fontEncodings was constructed with,
	 * as a cache miss.
	 */
	private static final String UNKNOWN_ENCODING;
	private static final IntStringHashMap fontEncodings;
	private static final IntIntHashMap unknownEncodings;

	/**
	 * Used by the static helpers; both constructors run the one-time mac charset probe before any
	 * record is touched.
	 */
	private FontInfo(Pdk fx)
	{
		super(fx, Extag.XOT_FONT_INFO);
		this.fx = fx;
		checkMacEncoding();
	}

	public FontInfo(Pdk fx, Version version) {
		super(fx, Extag.XOT_FONT_INFO, version);
		this.fx = fx;
		checkMacEncoding();
	}

	public short getCharsetAndOS() {
		return charsetAndOS;
	}

	public void setCharsetAndOS(short charsetAndOS) {
		this.charsetAndOS = charsetAndOS;
	}

	/**
	 * Keeps only the top four bits, so a packed 8430 gives 8192.
	 */
	public short getCharsetBank() {
		return (short) (this.charsetAndOS & FontInfo$Flags.CHARSETBANK_MASK);
	}
	/**
	 * Keeps the value bits and replaces the bank: 8430 (0x2000|238) with bank 0x1000 becomes 4334.
	 * Bits of the argument outside the bank mask are dropped.
	 */
	public void setCharsetBank(short charsetBank) {
		this.charsetAndOS &= FontInfo$Flags.CHARSETVAL_MASK;
		this.charsetAndOS |= (charsetBank & FontInfo$Flags.CHARSETBANK_MASK);
	}

	public short getCharsetVal() {
		return (short) (this.charsetAndOS & FontInfo$Flags.CHARSETVAL_MASK);
	}
	/**
	 * Mirror of setCharsetBank: keeps the bank and replaces the low 12 bits, so a value above 4095
	 * is cut to its low 12 bits.
	 */
	public void setCharsetVal(short charsetVal) {
		this.charsetAndOS &= FontInfo$Flags.CHARSETBANK_MASK;
		this.charsetAndOS |= (charsetVal & FontInfo$Flags.CHARSETVAL_MASK);
	}

	public short getPitchAndFamily() {
		return pitchAndFamily;
	}

	public void setPitchAndFamily(short pitchAndFamily) {
		this.pitchAndFamily = pitchAndFamily;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * Classifies on first use, so the result always matches the record currently loaded.
	 */
	public String getEncoding() {
		if (!fontChecked)
			checkFont();

		return encoding;
	}

	public static boolean isTextEncodingKnown() {
		return textEncodingKnown;
	}

	public static void setTextEncodingKnown(boolean isTextEncodingKnown) {
		textEncodingKnown = isTextEncodingKnown;
	}

	public static boolean isTextEncodingMac() {
		return textEncodingMac;
	}

	public static void setTextEncodingMac(boolean isTextEncodingMac) {
		textEncodingMac = isTextEncodingMac;
	}

	public static String getDefaultMusicFontName() {
		return defaultMusicFontName;
	}

	public static void setDefaultMusicFontName(String defaultMusicFontName) {
		FontInfo.defaultMusicFontName = defaultMusicFontName;
	}

	/**
	 * Callers treat a negative result as a miss.
	 */
	public static short getDocumentFont(String supposedFontName) {
		return (short) documentFonts.get(supposedFontName);
	}

	/**
	 * Probes once per class load. On the platform that equals strings[20], it decodes a single
	 * space byte with the charset strings[21], and an UnsupportedEncodingException marks mac
	 * encodings unusable; on other platforms they stay usable. The checked flag is set only after
	 * the probe, so any other exception is wrapped and the probe runs again on the next
	 * construction.
	 */
	private void checkMacEncoding()
	{
		try
		{
			if (macEncodingChecked)
				return;

			macEncodingOK = true;

			if (fx.finalePlatform().equals(strings[20]))
			{
				byte[] macEncodeTest1 = new byte[] { (byte) 0x20 }; // space

				try
				{
					new String(macEncodeTest1, strings[21]);
				}
				catch (UnsupportedEncodingException excpt)
				{
					macEncodingOK = false;
				}
			}

			macEncodingChecked = true;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[22]);
		}
	}

	/**
	 * Clearing fontChecked makes the flags recompute for the newly created record.
	 */
	boolean create(short resetCMPER, short resetINCI)
	{
		fontChecked = false;
		return super.create(resetCMPER, resetINCI);
	}

	boolean create(short resetCMPER)
	{
		return this.create(resetCMPER, (short) 0);
	}

	/**
	 * Classifies the loaded record. When that yields an encoding other than empty or strings[9],
	 * the same record is loaded a second time and classified again, and the second load's result
	 * is returned.
	 */
	boolean load(short newCMPER, short newINCI)
	{
		try
		{
			boolean rc;

			fontChecked = false;
			encoding = "";

			rc = super.load(newCMPER, newINCI);
			checkFont();

			if (!encoding.equals("") && !encoding.equals(strings[9]))
			{
				// load once more and check the font again
				rc = super.load(newCMPER, newINCI);
				checkFont();
			}

			return (rc);
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[26]);
		}
	}

	boolean load(short newCMPER)
	{
		return this.load(newCMPER, (short) 0);
	}

	/**
	 * Same double-load pattern as load, but the second load targets the record previous actually
	 * landed on, via getCmper and getInci, rather than the requested keys.
	 */
	boolean previous(short previousCMPER, short previousINCI)
	{
		try
		{
			boolean rc;

			fontChecked = false;
			encoding = "";

			rc = super.previous(previousCMPER, previousINCI);
			checkFont();
			if (!encoding.equals("") && !encoding.equals(strings[9]))
			{
				// reload the record just found
				rc = super.load(getCmper(), getInci());
				checkFont();
			}

			return (rc);
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[17]);
		}
	}

	boolean previous(short previousCMPER)
	{
		return this.previous(previousCMPER, (short) 0);
	}

	// if this returns false, there is no next record.
	boolean next(short nextCMPER, short nextINCI)
	{
		try
		{
			boolean rc;

			fontChecked = false;
			encoding = "";

			rc = super.next(nextCMPER, nextINCI);
			checkFont();

			// As in previous, the reload uses the keys of the record found, not the requested
			// ones.
			if (!encoding.equals("") && !encoding.equals(strings[9]))
			{
				// reload the record just found
				rc = super.load(getCmper(), getInci());
				checkFont();
			}

			return rc;
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[10]);
		}
	}

	boolean next(short nextCMPER)
	{
		return this.next(nextCMPER, (short) 0);
	}

	/**
	 * Each of these getters runs checkFont first when the record has changed since the last check.
	 */
	public boolean isMusicFont()
	{
		if (!fontChecked)
			checkFont();
		return musicFont;
	}

	public boolean isMusicTextFont()
	{
		if (!fontChecked)
			checkFont();
		return musicTextFont;
	}

	public boolean isStandardTextFont()
	{
		if (!fontChecked)
			checkFont();
		return standardTextFont;
	}

	public boolean isTextFont()
	{
		if (!fontChecked)
			checkFont();
		return textFont;
	}

	/**
	 * Builds a new record named newFontName. Its charset comes from txtencName, falling back to
	 * the base font's and then to 0; pitch and family come from basedOnCMPER when that record
	 * loads. After create, it is registered under both documentFonts keys, and the new cmper is
	 * returned, or -1 if create fails. The encoding set here is replaced once checkFont runs,
	 * because create clears fontChecked.
	 */
	public static short createNewFont(Pdk fx, String newFontName, String txtencName, short basedOnCMPER)
	{
		try
		{
			FontInfo existingFont = new FontInfo(fx);
			FontInfo newFont = new FontInfo(fx);

			newFont.encoding = txtencName;
			newFont.fontName = newFontName;
			newFont.charsetAndOS = findCharsetAndOS(txtencName);

			// take pitch+family from the font this one is based on
			if (existingFont.load(basedOnCMPER))
			{
				// use that font's charset if none was found for the encoding
				if (newFont.charsetAndOS < 0)
					newFont.charsetAndOS = existingFont.charsetAndOS;
				newFont.pitchAndFamily = existingFont.pitchAndFamily;
			}
			// An encoding with no charset and no loadable base font still ends with charset 0.
			if (newFont.charsetAndOS < 0)
				newFont.charsetAndOS = 0;
			// the flags and stuff is set, now create the record
			if (!newFont.create((short) -1))
				return -1;

			// Add the new font to the list.
			documentFonts.put(newFont.fontName, newFont.getCmper());
			// also keyed by name plus charset
			documentFonts.put(newFont.fontName+newFont.charsetAndOS, newFont.getCmper());

			return newFont.getCmper();
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[18]);
		}
	}

	/**
	 * Reads the flags set by checkFont, so it must run after them. Fonts that are not standard
	 * text get strings[9]. For standard text fonts, charset value 0 with textEncodingKnown uses
	 * the user's choice. Otherwise bank 0x2000 looks up winEncodings and bank 0x1000 looks up
	 * macEncodings by the low 12 bits, so a packed 8430 gives winEncodings.get(238); any other
	 * bank gives an empty encoding.
	 */
	private void checkEncoding()
	{
		try
		{
			short charsetVal = getCharsetVal();

			if (standardTextFont)
			{
				if (charsetVal == 0 && textEncodingKnown)
				{
					// the user knows something about the charset
					encoding = textEncodingMac && macEncodingOK ?
							strings[21] :
							strings[24];
					return;
				}

				if (getCharsetBank() == FontInfo$Flags.CHARSETBANK_WIN)
				{
					encoding = winEncodings.get(charsetVal);
					return;
				}
				if (getCharsetBank() == FontInfo$Flags.CHARSETBANK_MAC)
				{
					encoding = macEncodings.get(charsetVal);
					// fall back to the windows encoding when the mac encoding isn't supported
					if (!macEncodingOK && charsetVal == 0)
					{
						encoding = strings[24];
						return;
					}
					return;
				}

				encoding = "";
				return;
			}

			encoding = strings[9];
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[23]);
		}
	}

	/**
	 * Cmper 0 always counts as a music font, and a record with no name counts as a standard text
	 * font. Otherwise a text font is one found in none of the music, music-text, percussion, chord
	 * or special tables (textFonts is not consulted here), and it is standard unless asciiOnly
	 * lists it. Every path ends with checkEncoding and then sets fontChecked.
	 */
	private void checkFont()
	{
		try
		{
			if (getCmper() == 0)
			{
				musicFont = true;
				musicTextFont = false;
				textFont = false;
				standardTextFont = false;
				checkEncoding();
				fontChecked = true;
				return;
			}

			if (fontName.length() == 0)
			{
				// some text fonts don't have a name
				musicFont = false;
				musicTextFont = false;
				textFont = true;
				standardTextFont = true;
				checkEncoding();
				fontChecked = true;
				return;
			}

			musicFont = musicFonts.containsKey(fontName);
			musicTextFont = musicTextFonts.containsKey(fontName);
			boolean calc = percFonts.containsKey(fontName) ||
					chordFonts.containsKey(fontName) ||
					specialFonts.containsKey(fontName);
			textFont = !musicFont && !musicTextFont && !calc;

			if (textFont)
				standardTextFont = !asciiOnly.containsKey(fontName);
			else
				standardTextFont = false;

			checkEncoding();
			fontChecked = true;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[25]);
		}
	}

	/**
	 * Starts with strings[15], followed by strings[16] for cmper 0 from version FIN_2K4 on, and
	 * otherwise by the font name and the decimal charsetAndOS.
	 */
	public String carets()
	{
		StringBuffer buf = new StringBuffer(strings[15]);

		if ((getCmper() == 0) && getVersion().GE(Version.FIN_2K4))
		{
			buf.append(strings[16]);
		}
		else
		{
			buf.append(fontName);
			buf.append("");
			buf.append(Integer.toString(charsetAndOS));
		}

		buf.append("");

		return buf.toString();
	}

	/**
	 * Extends carets() with strings[31], the font number and the text Efx.carets gives for the
	 * nesting level.
	 */
	public String carets(short fontNum, short fontNESTLEV)
	{
		try
		{
			StringBuffer buf = new StringBuffer(carets());

			buf.append(strings[31]);
			buf.append(fontNum);
			buf.append("");
			buf.append(Efx.carets(fontNESTLEV, getVersion()));

			return buf.toString();
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[32]);
		}
	}

	/**
	 * Unlike the instance isMusicFont, this also accepts the current defaultMusicFontName, which
	 * setDefaultMusicFontName can change to a name that musicFonts lacks.
	 */
	public static boolean isMusicFont(Pdk fx, String fontName)
	{
		if (fontName.equals(defaultMusicFontName))
			return true;

		return musicFonts.containsKey(fontName);
	}

	public static boolean isMusicTextFont(Pdk fx, String fontName)
	{
		return musicTextFonts.containsKey(fontName);
	}

	public static boolean isTextFont(Pdk fx, String fontName)
	{
		return textFonts.containsKey(fontName);
	}

	public static boolean isPercussionFont(Pdk fx, String fontName)
	{
		return percFonts.containsKey(fontName);
	}

	/**
	 * With onNumber, the argument goes through fontNameToNum, which may call fx and add the name
	 * to documentFonts; otherwise only documentFonts is searched. Null is returned when the name
	 * is not found or the record does not load.
	 */
	public static FontInfo findFont(Pdk fx, String fontNumOrName, boolean onNumber)
	{
		try
		{
			FontInfo fontInfo = new FontInfo(fx);
			short fontCMPER;

			if (onNumber)
			{
				fontCMPER = fontNameToNum(fx, fontNumOrName);
				return fontInfo.load(fontCMPER) ? fontInfo : null;
			}
			else
			{
				fontCMPER = (short) documentFonts.get(fontNumOrName);
				if (fontCMPER < 0)
					return null;
				else
					return fontInfo.load(fontCMPER) ? fontInfo : null;
			}
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[29]);
		}
	}

	public static FontInfo findFont(Pdk fx, String name)
	{
		return findFont(fx, name, false);
	}

	/**
	 * Searches once for the font named strings[28] and keeps its cmper, or -1 if it is absent,
	 * until resetStatics.
	 */
	public static short getEngraverFontSet(Pdk fx)
	{
		try
		{
			// -2: not looked up yet, -1: not in the document
			if (engraverFontSet < -1)
			{
				FontInfo fontInfo = findFont(fx, strings[28]);
				if (fontInfo == null)
					engraverFontSet = -1;
				else
					engraverFontSet = fontInfo.getCmper();
			}

			return engraverFontSet;
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[27]);
		}
	}

	/**
	 * Resets the statics that describe one document, empties both encoding caches and rebuilds
	 * documentFonts by scanning the records; the mac probe flags are kept.
	 */
	public static void resetStatics(Pdk fx)
	{
		try
		{
			engraverFontSet = -2;
			textEncodingKnown = false;
			textEncodingMac = false;
			defaultMusicFontName = strings[34];

			fontEncodings.clear();
			unknownEncodings.clear();
			initializeDocumentFonts(fx);
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[35]);
		}
	}

	/**
	 * Tries strings[14], [13] and [12] by name, the three entries of musicTextFonts. If none is in
	 * documentFonts and useFontnum is set, it resolves strings[14] through fontNameToNum instead.
	 */
	public static FontInfo findEngraverText(Pdk fx, boolean useFontnum)
	{
		try
		{
			FontInfo textFont = findFont(fx, FontInfo.strings[14]); // preference

			if (textFont == null)
			{
				textFont = findFont(fx, FontInfo.strings[13]);
				if (textFont == null)
					textFont = findFont(fx, FontInfo.strings[12]);
			}

			if (textFont != null)
				return textFont;
			if (!useFontnum)
				return null;

			return findFont(fx, FontInfo.strings[14], true);
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[11]);
		}
	}

	public static String percussionFont(String fontName)
	{
		return matchPercFonts.get(fontName);
	}

	/**
	 * Returns the cached encoding for cmper. On a miss, it loads the record, caches the encoding
	 * and returns it. A record that fails to load is noted in unknownEncodings but not cached, so
	 * the next call tries again and returns UNKNOWN_ENCODING again if the load still fails.
	 */
	public static String findEncoding(Pdk fx, short cmper)
	{
		try
		{
			String encoding = fontEncodings.get(cmper);

			if (encoding.equals(UNKNOWN_ENCODING))
			{
				// never seen the font before, so get the info
				FontInfo fontInfo = new FontInfo(fx);

				if (fontInfo.load(cmper))
				{
					encoding = fontInfo.getEncoding();
					// only cache the ones that are known
					fontEncodings.put(cmper, encoding);
				}
				else
				{
					// remember fonts that couldn't be loaded
					unknownEncodings.put(cmper, 0);
					encoding = UNKNOWN_ENCODING;
				}
			}

			return encoding;
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[33]);
		}
	}

	public static boolean isUnknownEncoding(short cmper)
	{
		return unknownEncodings.containsKey(cmper);
	}

	/**
	 * Loads cmper 0, 1, 2 and so on, and stops at the first one that fails to load; names resolved
	 * later through fontNameToNum are added then.
	 */
	private static void initializeDocumentFonts(Pdk fx)
	{
		try
		{
			documentFonts.clear();

			short cmper = 0;
			FontInfo fontInfo = new FontInfo(fx);

			while (fontInfo.load(cmper))
			{
				documentFonts.put(fontInfo.fontName, cmper);
				// also keyed by name plus charset
				documentFonts.put(fontInfo.fontName+fontInfo.charsetAndOS, cmper);
				cmper++;
			}
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[30]);
		}
	}

	/**
	 * Checks the cache first, then fx.fontNameToNum. That result is cached only if its record
	 * loads, but it is returned either way.
	 */
	public static short fontNameToNum(Pdk fx, String fontName)
	{
		try
		{
			short cmper = (short) documentFonts.get(fontName);
			if (cmper >= 0)
				return cmper;

			cmper = fx.fontNameToNum(fontName);

			FontInfo fontInfo = new FontInfo(fx);
			if (fontInfo.load(cmper))
			{
				// Add the new font to the list.
				documentFonts.put(fontName, cmper);
				// also keyed by name plus charset
				documentFonts.put(fontName+fontInfo.charsetAndOS, cmper);

			}
			return cmper;
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[36]);
		}
	}

	/**
	 * Cuts the name at its first comma. It then maps strings[5] and strings[2] to a substitute
	 * chosen by comparing the platform with strings[6] when updatingTextFont is set, and to an
	 * empty name otherwise. strings[4] always becomes empty.
	 */
	public static String newTextFontName(Pdk fx, String fontName, boolean updatingTextFont)
	{
		try
		{
			String newTextFontName = fontName;
			boolean isMacPlatform = fx.finalePlatform().equals(strings[6]);
			int indx;

			if ((indx = newTextFontName.indexOf(',')) >= 0)
				newTextFontName = newTextFontName.substring(0, indx);

			if (newTextFontName.equals(strings[5]))
			{
				if (updatingTextFont)
				{
					return isMacPlatform ? strings[3] : strings[1];
				}
				return "";
			}
			if (newTextFontName.equals(strings[2]))
			{
				if (updatingTextFont)
				{
					return isMacPlatform ? strings[7] : strings[3];
				}
				return "";
			}
			if (newTextFontName.equals(strings[4]))
				newTextFontName = "";

			return newTextFontName;
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[8]);
		}
	}

	/**
	 * Same comma trimming as newTextFontName, but all three special names become empty whatever
	 * the platform.
	 */
	public static String newFontName(String fontName)
	{
		try
		{
			String newFontName = fontName;
			int indx;

			// cut everything from the first comma on
			if ((indx = newFontName.indexOf(',')) >= 0)
				newFontName = newFontName.substring(0, indx);

			if (newFontName.equals(strings[4]) ||
					newFontName.equals(strings[5]) ||
					newFontName.equals(strings[2]))
				newFontName = "";

			return newFontName;
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[19]);
		}
	}

	/**
	 * The lookup key is the normalized name, plus the packed charset when an encoding is given;
	 * for example, a name X,Y with an encoding packed as 8430 gives the key X8430. A miss, or a
	 * hit on cmper 0, creates a new font based on the current record. The method returns false if
	 * creation fails, true without reloading if the match is the current record, and otherwise the
	 * load result.
	 */
	public boolean loadFontNameEncoding(String newFontName, String txtencName)
	{
		try
		{
			newFontName = newFontName(newFontName);

			String key = newFontName;
			if (txtencName.length() > 0)
				key += findCharsetAndOS(txtencName);
			short fontCMPER = getDocumentFont(key);
			if (fontCMPER <= 0)
				fontCMPER = FontInfo.createNewFont(fx, newFontName, txtencName, getCmper());
			if (fontCMPER < 0)
				return false;
			else if (fontCMPER == getCmper())
				return true;
			else
				return load(fontCMPER);
		}

		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[0]);
		}
	}

	/**
	 * createNewFont treats a negative result as no charset for that name.
	 */
	public static short findCharsetAndOS(String txtencName)
	{
		return (short) allCharsetAndOS.get(txtencName);
	}

	/**
	 * Fills each fixed table and calls lock() on it once filled; documentFonts and the two
	 * encoding caches start empty and change at run time.
	 */
	static
	{
		musicFonts = new StringIntHashMap(-1);
		musicTextFonts = new StringIntHashMap(-1);
		textFonts = new StringIntHashMap(-1);
		asciiOnly = new StringIntHashMap(-1);
		percFonts = new StringIntHashMap(-1);
		chordFonts = new StringIntHashMap(-1);
		specialFonts = new StringIntHashMap(-1);

		matchPercFonts = new StringStringHashMap(strings[37]);

		winEncodings = new IntStringHashMap();
		macEncodings = new IntStringHashMap();
		allCharsetAndOS = new StringIntHashMap(-1);

		documentFonts = new StringIntHashMap(-1);

		UNKNOWN_ENCODING = decodeString(encodeChars(""));
		fontEncodings = new IntStringHashMap(UNKNOWN_ENCODING);
		unknownEncodings = new IntIntHashMap();

		// strings[34] is also the initial defaultMusicFontName, and strings[28] is the name
		// getEngraverFontSet searches for.
		musicFonts.put(strings[34], 0);
		musicFonts.put(decodeString(encodeChars("")), 0);
		musicFonts.put(decodeString(encodeChars("")), 0);
		musicFonts.put(decodeString(encodeChars("")), 0);
		musicFonts.put(strings[28], 0);
		musicFonts.put(decodeString(encodeChars("")), 0);
		musicFonts.put(decodeString(encodeChars("")), 0);
		musicFonts.put(decodeString(encodeChars("")), 1);
		musicFonts.put(decodeString(encodeChars("")), 1);
		musicFonts.lock();

		musicTextFonts.put(strings[14], 0);
		musicTextFonts.put(strings[13], 0);
		musicTextFonts.put(strings[12], 0);
		musicTextFonts.lock();

		textFonts.put(strings[1], 0);
		textFonts.put(decodeString(encodeChars("")), 0);
		textFonts.put(strings[3], 0);
		textFonts.put(strings[7], 0);
		textFonts.put(decodeString(encodeChars("")), 0);
		textFonts.put(decodeString(encodeChars("")), 0);
		textFonts.lock();

		asciiOnly.put(decodeString(encodeChars("")), 0);
		asciiOnly.put(decodeString(encodeChars("")), 0);
		asciiOnly.lock();

		percFonts.put(decodeString(encodeChars("")), 0);
		percFonts.put(decodeString(encodeChars("")), 0);
		percFonts.put(decodeString(encodeChars("")), 0);
		percFonts.put(strings[37], 0);
		percFonts.lock();

		chordFonts.put(decodeString(encodeChars("")), 0);
		chordFonts.lock();

		specialFonts.put(decodeString(encodeChars("")), 0);
		specialFonts.lock();

		matchPercFonts.put(strings[34], decodeString(encodeChars("")));
		matchPercFonts.put(decodeString(encodeChars("")), decodeString(encodeChars("")));
		matchPercFonts.put(decodeString(encodeChars("")), decodeString(encodeChars("")));
		matchPercFonts.put(decodeString(encodeChars("")), decodeString(encodeChars("")));
		matchPercFonts.put(decodeString(encodeChars("")), decodeString(encodeChars("")));
		matchPercFonts.put(decodeString(encodeChars("")), decodeString(encodeChars("")));
		// strings[37] is also a percFonts entry and the value this map was constructed with.
		matchPercFonts.put(strings[28], strings[37]);
		matchPercFonts.put(decodeString(encodeChars("")), strings[37]);
		matchPercFonts.lock();

		// Keys are charset values; below, allCharsetAndOS stores the same numbers ORed with the
		// Windows bank, for example CHARSETBANK_WIN|238 = 8430, which splits back into bank 8192
		// and value 238.
		winEncodings.put(0, strings[24]);
		winEncodings.put(238, decodeString(encodeChars("")));
		winEncodings.put(204, decodeString(encodeChars("")));
		winEncodings.put(161, decodeString(encodeChars("")));
		winEncodings.put(162, decodeString(encodeChars("")));
		winEncodings.put(177, decodeString(encodeChars("")));
		winEncodings.put(178, decodeString(encodeChars("")));
		winEncodings.put(186, decodeString(encodeChars("")));
		winEncodings.put(163, decodeString(encodeChars("")));
		winEncodings.put(222, decodeString(encodeChars("")));

		winEncodings.put(128, decodeString(encodeChars("")));
		winEncodings.put(129, decodeString(encodeChars("")));
		winEncodings.put(134, decodeString(encodeChars("")));
		winEncodings.put(136, decodeString(encodeChars("")));

		winEncodings.lock();

		// bank plus charset value
		allCharsetAndOS.put(strings[24], FontInfo$Flags.CHARSETBANK_WIN);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 238);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 204);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 161);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 162);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 177);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 178);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 186);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 163);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 222);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 128);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 129);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 134);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_WIN | 136);

		// Mac bank counterpart: value 0 maps to strings[21], the charset probed in
		// checkMacEncoding, and the same values ORed with CHARSETBANK_MAC fill allCharsetAndOS
		// below.
		macEncodings.put(0, strings[21]);
		macEncodings.put(1, decodeString(encodeChars("")));
		macEncodings.put(2, decodeString(encodeChars("")));
		macEncodings.put(3, decodeString(encodeChars("")));
		macEncodings.put(4, decodeString(encodeChars("")));
		macEncodings.put(5, decodeString(encodeChars("")));
		macEncodings.put(6, decodeString(encodeChars("")));
		macEncodings.put(7, decodeString(encodeChars("")));
		macEncodings.put(21, decodeString(encodeChars("")));
		macEncodings.put(25, decodeString(encodeChars("")));
		macEncodings.put(29, decodeString(encodeChars("")));
		macEncodings.put(33, decodeString(encodeChars("")));
		macEncodings.put(34, decodeString(encodeChars("")));
		macEncodings.put(35, decodeString(encodeChars("")));
		macEncodings.put(36, decodeString(encodeChars("")));
		macEncodings.put(37, decodeString(encodeChars("")));
		macEncodings.put(38, decodeString(encodeChars("")));
		macEncodings.put(152, decodeString(encodeChars("")));

		macEncodings.lock();

		// bank plus charset value
		allCharsetAndOS.put(strings[21], FontInfo$Flags.CHARSETBANK_MAC);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 1);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 2);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 3);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 4);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 5);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 6);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 7);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 21);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 25);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 29);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 33);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 34);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 35);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 36);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 37);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 38);
		allCharsetAndOS.put(decodeString(encodeChars("")), FontInfo$Flags.CHARSETBANK_MAC | 152);

		allCharsetAndOS.lock();

	}

	// first step of string decoding: a single character gets an extra mask
	private static char[] encodeChars(String s)
	{
		// An array of two or more characters is returned as it is; only a single character is
		// changed.
		char[] ca = s.toCharArray();
		do
		{
			if (ca.length >= 2)
				return ca;
		}
		while (ca.length == 0);
		ca[0] ^= 0x4c;
		return ca;
	}

	// second step of string decoding: xor with a repeating five-value key
	private static String decodeString(char[] ac)
	{
		// Works in place on the given array, then interns the result so that equal constants share
		// one String.
		int i = 0;
		do
		{
			int key;
			// Position i uses the key for i mod 5, so index 7 gets the same key as index 2.
			switch (i % 5)
			{
			case 0:
				key = 94;
				break;
			case 1:
				key = 97;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 76;
				break;
			}
			ac[i] ^= key;
			i++;
		}
		while (i < ac.length);

		return new String(ac).intern();
	}
}
