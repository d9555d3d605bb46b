/*
 * Wraps one font record of a document reached through the PDK, and keeps static tables and caches
 * that map font names and encodings to font numbers. A record's charsetAndOS packs a 12-bit
 * charset value under a 4-bit platform bank. checkFont classifies the loaded font through
 * FinaleFont, and checkEncoding then turns the bank and value into an encoding name through the
 * Windows and Mac tables. Record navigation (load, previous, next) classifies right after each
 * read, while the is-getters and getEncoding classify lazily through fontChecked. The static
 * documentFonts map, keyed both by name and by name plus charsetAndOS, is rebuilt by resetStatics
 * and extended by createNewFont and fontNameToNum, so lookups see only the fonts registered since
 * resetStatics last ran.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

final class FontInfo extends OtherNoInci
	{
	/**
	 * Low 12 bits hold the charset value and high 4 bits the platform bank, split by the Flags
	 * masks; for example 8430 is bank 0x2000 with value 238.
	 */
	private short charsetAndOS = 0;
	private short pitchAndFamily = 0;
	private String fontName = "";
	/**
	 * Derived flags, recomputed by checkFont from the cmper and fontName; they are only valid
	 * while fontChecked is true.
	 */
	private transient boolean musicFont = false;
	private transient boolean musicTextFont = false;
	private transient boolean textFont = false;
	private transient boolean standardTextFont = false;
	private transient boolean builtInTextFont = false;
	private transient boolean asciiOnlyFont = false;
	/**
	 * Derived by checkEncoding from the bank, the value and the flags above; navigation clears it
	 * before each read.
	 */
	private transient String encoding = "";

	/**
	 * Process-wide choice that checkEncoding uses when a standard text font has charset value 0;
	 * resetStatics clears both flags.
	 */
	static private boolean textEncodingKnown = false;
	static private boolean textEncodingMac = false;
	/**
	 * canUseAwtFont fills these once per process; resetStatics does not clear them.
	 */
	static private boolean awtFontUseChecked = false;
	static private boolean awtFontUseOK = true;

	private final Pdk fx;
	private final Version version;
	/**
	 * Set at the end of checkFont and cleared by create and by every navigation, so the lazy
	 * getters reclassify only after the record has changed.
	 */
	private transient boolean fontChecked = false;

	/**
	 * -2 means not looked up yet, -1 means looked up and not found, and any other value is the
	 * font number found.
	 */
	static private short engraverFontSet = -2;

	private interface Flags
		{
		/**
		 * The bank mask is the complement of 0xFFF, i.e. 0xF000 as a short (-4096), so a bank with
		 * its top bit set makes charsetAndOS negative.
		 */
		static public final short CHARSETVAL_MASK = 0xFFF;
		static public final short CHARSETBANK_MASK = (short) (~CHARSETVAL_MASK);
		static public final short CHARSETBANK_MAC = 0x1000;
		static public final short CHARSETBANK_WIN = (short) 0x2000;
		}

	static private final String[] strs = new String[]
		{
			/*00*/decodeString(decodeChars("")),
			/*01*/decodeString(decodeChars("")),
			/*02*/decodeString(decodeChars("")),
			/*03*/decodeString(decodeChars("")),
			/*04*/decodeString(decodeChars("")),
			/*05*/decodeString(decodeChars("")),
			/*06*/decodeString(decodeChars("")),
			/*07*/decodeString(decodeChars("")),
			/*08*/decodeString(decodeChars("")),
			/*09*/decodeString(decodeChars("")),
			/*10*/decodeString(decodeChars("")),
			/*11*/decodeString(decodeChars("")),
			/*12*/decodeString(decodeChars("")),
			/*13*/decodeString(decodeChars("")),
			/*14*/decodeString(decodeChars("")),
			/*15*/decodeString(decodeChars("")),
			/*16*/decodeString(decodeChars("")),
			/*17*/decodeString(decodeChars("")),
			/*18*/decodeString(decodeChars("")),
			/*19*/decodeString(decodeChars("")),
			/*20*/decodeString(decodeChars("")),
			/*21*/decodeString(decodeChars("")),
			/*22*/decodeString(decodeChars("")),
			/*23*/decodeString(decodeChars("")),
			/*24*/decodeString(decodeChars("")),
			/*25*/decodeString(decodeChars("")),
			/*26*/decodeString(decodeChars("")),
			/*27*/decodeString(decodeChars("")),
			/*28*/decodeString(decodeChars("")),
			/*29*/decodeString(decodeChars("")),
			/*30*/decodeString(decodeChars("")),
			/*31*/decodeString(decodeChars("")),
			/*32*/decodeString(decodeChars("")),
			/*33*/decodeString(decodeChars("")),
			/*34*/decodeString(decodeChars("")),
			/*35*/decodeString(decodeChars("")),
			/*36*/decodeString(decodeChars("")),
			/*37*/decodeString(decodeChars("")),
			/*38*/decodeString(decodeChars("")),
			/*39*/decodeString(decodeChars("")),
			/*40*/decodeString(decodeChars("")),
			/*41*/decodeString(decodeChars("")),
			/*42*/decodeString(decodeChars("")),
			/*43*/decodeString(decodeChars("")),
			/*44*/decodeString(decodeChars("")),
			/*45*/decodeString(decodeChars(""))
		};

	/**
	 * checkMacEncoding fills these once per process; macEncodingOK turns false only when the JVM
	 * cannot build a String with the charset named by strs[3].
	 */
	static private boolean macEncodingOK = true;
	static private boolean macEncodingChecked = false;

	static private String defaultMusicFontName = strs[38];

	/**
	 * Charset value to encoding name, one table per bank; checkEncoding picks the table from the
	 * bank bits.
	 */
	static private final IntStringHashMap winEncodings = new IntStringHashMap();
	static private final IntStringHashMap macEncodings = new IntStringHashMap();

	static private final StringStringHashMap encodingsToXmlLang = new StringStringHashMap();
	static private final StringStringHashMap encodingsToDir = new StringStringHashMap();

	/**
	 * Reverse of the two tables: encoding name to a full charsetAndOS value with the bank bits
	 * included; callers treat a negative result as no charset.
	 */
	static private final StringIntHashMap allCharsetAndOS = new StringIntHashMap(-1);

	static private final StringStringHashMap genericWinTextFontFamilies = new StringStringHashMap();
	static private final StringStringHashMap genericMacTextFontFamilies = new StringStringHashMap();
	static private final StringStringHashMap genericMusicFontFamilies = new StringStringHashMap();
	static private final StringHashSet genericMusicXMLFamilies = new StringHashSet();

	/**
	 * Holds two kinds of key per font, the bare name and the name followed by the decimal
	 * charsetAndOS; a font "N" with charsetAndOS 4096 gets keys "N" and "N4096".
	 */
	static private final StringIntHashMap documentFonts = new StringIntHashMap(-1);

	/**
	 * Must be initialized before fontEncodings, which takes it as the value returned for numbers
	 * not yet cached.
	 */
	static private final String UNKNOWN_ENCODING = decodeString(decodeChars(""));

	static private final IntStringHashMap fontEncodings = new IntStringHashMap(UNKNOWN_ENCODING);
	/**
	 * Font numbers whose record findEncoding could not load; isUnknownEncoding reads this set.
	 */
	static private final Set<Short> unknownEncodings = new HashSet<Short>();

	static
		{
		// Each Windows value here pairs with an allCharsetAndOS entry equal to 0x2000 plus the
		// value, for example 238 with 8430 and 128 with 8320.
		winEncodings.put(0, strs[33]);
		winEncodings.put(2, strs[13]);
		winEncodings.put(238, decodeString(decodeChars("")));
		winEncodings.put(204, decodeString(decodeChars("")));
		winEncodings.put(161, decodeString(decodeChars("")));
		winEncodings.put(162, decodeString(decodeChars("")));
		winEncodings.put(177, decodeString(decodeChars("")));
		winEncodings.put(178, decodeString(decodeChars("")));
		winEncodings.put(186, decodeString(decodeChars("")));
		winEncodings.put(163, decodeString(decodeChars("")));
		winEncodings.put(222, decodeString(decodeChars("")));
		winEncodings.put(128, decodeString(decodeChars("")));
		winEncodings.put(129, decodeString(decodeChars("")));
		winEncodings.put(134, decodeString(decodeChars("")));
		winEncodings.put(136, decodeString(decodeChars("")));
		winEncodings.lock();

		allCharsetAndOS.put(strs[33], 8192);
		allCharsetAndOS.put(strs[13], 8194);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8430);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8396);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8353);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8354);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8369);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8370);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8378);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8355);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8414);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8320);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8321);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8326);
		allCharsetAndOS.put(decodeString(decodeChars("")), 8328);

		// Each Mac value pairs with 0x1000 plus the value, for example 21 with 4117, 152 with 4248
		// and 4095 with 8191.
		macEncodings.put(0, strs[3]);
		macEncodings.put(4095, strs[13]);
		macEncodings.put(1, decodeString(decodeChars("")));
		macEncodings.put(2, decodeString(decodeChars("")));
		macEncodings.put(3, decodeString(decodeChars("")));
		macEncodings.put(4, decodeString(decodeChars("")));
		macEncodings.put(5, decodeString(decodeChars("")));
		macEncodings.put(6, decodeString(decodeChars("")));
		macEncodings.put(7, decodeString(decodeChars("")));
		macEncodings.put(21, decodeString(decodeChars("")));
		macEncodings.put(25, decodeString(decodeChars("")));
		macEncodings.put(29, decodeString(decodeChars("")));
		macEncodings.put(33, decodeString(decodeChars("")));
		macEncodings.put(34, decodeString(decodeChars("")));
		macEncodings.put(35, decodeString(decodeChars("")));
		macEncodings.put(36, decodeString(decodeChars("")));
		macEncodings.put(37, decodeString(decodeChars("")));
		macEncodings.put(38, decodeString(decodeChars("")));
		macEncodings.put(152, decodeString(decodeChars("")));
		macEncodings.lock();

		allCharsetAndOS.put(strs[3], 4096);
		// strs[13] was already put with 8194 for Windows value 2; both puts use one key, so
		// findCharsetAndOS can return only one of the two values for it.
		allCharsetAndOS.put(strs[13], 8191);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4097);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4098);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4099);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4100);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4101);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4102);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4103);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4117);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4121);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4125);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4129);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4130);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4131);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4132);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4133);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4134);
		allCharsetAndOS.put(decodeString(decodeChars("")), 4248);
		allCharsetAndOS.lock();

		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToXmlLang.lock();

		encodingsToDir.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToDir.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToDir.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToDir.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		encodingsToDir.lock();

		genericWinTextFontFamilies.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		genericWinTextFontFamilies.put(strs[21], strs[27]);
		genericWinTextFontFamilies.put(decodeString(decodeChars("")), "");
		genericWinTextFontFamilies.put(decodeString(decodeChars("")), "");
		genericWinTextFontFamilies.put(decodeString(decodeChars("")),
				decodeString(decodeChars("")));
		genericWinTextFontFamilies.lock();

		genericMacTextFontFamilies.put(decodeString(decodeChars("")), strs[28]);
		genericMacTextFontFamilies.put(strs[21], strs[22]);
		genericMacTextFontFamilies.put(decodeString(decodeChars("")), "");
		genericMacTextFontFamilies.put(decodeString(decodeChars("")), "");
		genericMacTextFontFamilies.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		genericMacTextFontFamilies.lock();

		genericMusicFontFamilies.put(decodeString(decodeChars("")), strs[38]);
		genericMusicFontFamilies.put(decodeString(decodeChars("")), strs[38]);
		genericMusicFontFamilies.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
		genericMusicFontFamilies.lock();

		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.add(strs[21]);
		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.add(decodeString(decodeChars("")));
		genericMusicXMLFamilies.lock();
		}

	/**
	 * fx must be assigned before checkMacEncoding runs, because that check reads the field.
	 */
	FontInfo(Pdk fx, Version version)
		{
		super(fx, Extag.OT_FONT_INFO, version);
		this.fx = fx;
		this.version = version;
		checkMacEncoding();
		}

	public short getCharsetAndOS()
		{
		return charsetAndOS;
		}

	public void setCharsetAndOS(short charsetAndOS)
		{
		this.charsetAndOS = charsetAndOS;
		}

	public short getCharsetBank()
		{
		// For charsetAndOS 8430 this returns 0x2000 (8192), and getCharsetVal returns 238.
		return (short) (charsetAndOS & Flags.CHARSETBANK_MASK);
		}

	public void setCharsetBank(short charsetBank)
		{
		// Clears the old bank while keeping the value, then ORs in the new bank; 8430 with bank
		// 0x1000 becomes 4334.
		charsetAndOS &= Flags.CHARSETVAL_MASK;
		charsetAndOS |= (charsetBank & Flags.CHARSETBANK_MASK);
		}

	public short getCharsetVal()
		{
		return (short) (charsetAndOS & Flags.CHARSETVAL_MASK);
		}

	public void setCharsetVal(short charsetVal)
		{
		// Keeps the bank and replaces the value, which is cut to 12 bits; a value of 5000 is
		// stored as 904.
		charsetAndOS &= Flags.CHARSETBANK_MASK;
		charsetAndOS |= (charsetVal & Flags.CHARSETVAL_MASK);
		}

	public short getPitchAndFamily()
		{
		return pitchAndFamily;
		}

	public void setPitchAndFamily(short pitchAndFamily)
		{
		this.pitchAndFamily = pitchAndFamily;
		}

	public String getFontName()
		{
		return fontName;
		}

	/**
	 * Classifies first if the record changed, since the encoding is derived from the flags.
	 */
	public String getEncoding()
		{
		if (!fontChecked) checkFont();

		return encoding;
		}

	static public boolean isTextEncodingKnown()
		{
		return textEncodingKnown;
		}

	static public void setTextEncodingKnown(boolean textEncodingKnown)
		{
		FontInfo.textEncodingKnown = textEncodingKnown;
		}

	static public boolean isTextEncodingMac()
		{
		return textEncodingMac;
		}

	static public void setTextEncodingMac(boolean textEncodingMac)
		{
		FontInfo.textEncodingMac = textEncodingMac;
		}

	static public String getDefaultMusicFontName()
		{
		return defaultMusicFontName;
		}

	static public void setDefaultMusicFontName(String defaultMusicFontName)
		{
		FontInfo.defaultMusicFontName = defaultMusicFontName;
		}

	/**
	 * A missing key comes back as the map's miss value narrowed to short; loadFontNameEncoding
	 * treats any result of zero or less as absent.
	 */
	static public short getDocumentFont(String fontNameAndEncoding)
		{
		return (short) documentFonts.get(fontNameAndEncoding);
		}

	static public String getXmlLang(String encoding)
		{
		return encodingsToXmlLang.get(encoding);
		}

	static public String getDir(String encoding)
		{
		return encodingsToDir.get(encoding);
		}

	private void checkMacEncoding()
		{
		try
			{
			// Runs once per process, so the platform of the first constructed instance decides the
			// result for all later ones.
			if (!macEncodingChecked)
				{
				macEncodingOK = true;
				if (fx.finalePlatform().equals(strs[4]))
					{
					// Decodes one byte only to test whether the JVM supports the charset; the
					// String it builds is thrown away.
					byte[] b = new byte[] { (byte) 0x20 };
					try
						{
						new String(b, strs[3]);
						}
					catch (UnsupportedEncodingException uee)
						{
						macEncodingOK = false;
						}
					}

				macEncodingChecked = true;
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[2]);
			}
		}

	@Override
	boolean create(short cmper, short inci)
		{
		// Clearing fontChecked makes the next getter classify the newly created record instead of
		// returning stale flags.
		fontChecked = false;
		return super.create(cmper, inci);
		}

	@Override
	boolean create(short cmper)
		{
		return create(cmper, (short) 0);
		}

	@Override
	boolean load(short cmper, short inci)
		{
		try
			{
			// Both resets come before the read, so a failed read still leaves no encoding from the
			// previous record.
			fontChecked = false;
			encoding = "";

			boolean loaded = super.load(cmper, inci);
			// checkFont runs even when the read failed, classifying whatever state the record now
			// holds.
			checkFont();
			// A non-empty encoding other than strs[13] causes one more read of the same record and
			// a new classification; the returned flag then comes from the second read.
			if (encoding.length() != 0 && !encoding.equals(strs[13]))
				{
				loaded = super.load(cmper, inci);
				checkFont();
				}

			return loaded;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[12]);
			}
		}

	@Override
	boolean load(short cmper)
		{
		return load(cmper, (short) 0);
		}

	@Override
	boolean previous(short cmper, short inci)
		{
		try
			{
			fontChecked = false;
			encoding = "";

			boolean loaded = super.previous(cmper, inci);
			checkFont();
			if (encoding.length() != 0 && !encoding.equals(strs[13]))
				{
				// The second read uses the position previous moved to, through getCmper and
				// getInci, not the arguments passed in.
				loaded = super.load(getCmper(), getInci());
				checkFont();
				}

			return loaded;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[31]);
			}
		}

	@Override
	boolean previous(short cmper)
		{
		return previous(cmper, (short) 0);
		}

	@Override
	boolean next(short cmper, short inci)
		{
		try
			{
			fontChecked = false;
			encoding = "";

			boolean loaded = super.next(cmper, inci);
			checkFont();
			if (encoding.length() != 0 && !encoding.equals(strs[13]))
				{
				// As in previous, the second read targets the record now current, not the cmper
				// and inci passed in.
				loaded = super.load(getCmper(), getInci());
				checkFont();
				}

			return loaded;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[34]);
			}
		}

	@Override
	boolean next(short cmper)
		{
		return next(cmper, (short) 0);
		}

	public boolean isAsciiOnlyFont()
		{
		if (!fontChecked) checkFont();

		return asciiOnlyFont;
		}

	/**
	 * Each is-getter here classifies lazily the same way before returning its flag.
	 */
	public boolean isMusicFont()
		{
		if (!fontChecked) checkFont();

		return musicFont;
		}

	public boolean isMusicTextFont()
		{
		if (!fontChecked) checkFont();

		return musicTextFont;
		}

	public boolean isStandardTextFont()
		{
		if (!fontChecked) checkFont();

		return standardTextFont;
		}

	public boolean isTextFont()
		{
		if (!fontChecked) checkFont();

		return textFont;
		}

	static public short createNewFont(Pdk fx, Version version, String fontName, String encoding,
			short cmper)
		{
		try
			{
			// sourceFont reads the record at cmper to supply fallback charset and pitch values;
			// destFont carries the new name and encoding.
			FontInfo sourceFont = new FontInfo(fx, version);
			FontInfo destFont = new FontInfo(fx, version);

			destFont.encoding = encoding;
			destFont.fontName = fontName;
			// A negative result means the encoding has no entry in allCharsetAndOS, which triggers
			// the fallbacks below.
			destFont.charsetAndOS = findCharsetAndOS(encoding);

			// When the source cannot be loaded nothing is copied, and the charset falls to 0 below
			// if it is still negative.
			boolean copyCharsetAndOSBank = sourceFont.load(cmper);

			if (copyCharsetAndOSBank)
				{
				if (destFont.charsetAndOS < 0)
					{
					// An ASCII-only source and a non-ASCII destination get no copied charset; the
					// platform picks the default, strs[3] on the platform named strs[0] and
					// strs[33] on others.
					if (FinaleFont.isAsciiOnlyFont(fx, sourceFont.fontName)
							&& !FinaleFont.isAsciiOnlyFont(fx, destFont.fontName))
						{
						if (fx.finalePlatform().equals(strs[0]))
							{
							destFont.charsetAndOS = findCharsetAndOS(strs[3]);
							}
						else
							{
							destFont.charsetAndOS = findCharsetAndOS(strs[33]);
							}
						}
					else
						{
						destFont.charsetAndOS = sourceFont.charsetAndOS;
						}
					}

				destFont.pitchAndFamily = sourceFont.pitchAndFamily;
				}

			// Any charset still negative becomes 0, so the record and the documentFonts key never
			// carry -1.
			if (destFont.charsetAndOS < 0)
				{
				destFont.charsetAndOS = 0;
				}

			// On a failed create, -1 is returned and documentFonts is left unchanged.
			if (!destFont.create((short) -1))
				{
				return -1;
				}

			// For name N with charset 8192 the key is "N8192"; the bare name is always replaced
			// when no encoding was given, and otherwise set only if no font holds it yet.
			documentFonts.put(destFont.fontName + destFont.charsetAndOS, destFont.getCmper());
			if (encoding.length() == 0 || documentFonts.get(destFont.fontName) == -1)
				{
				documentFonts.put(destFont.fontName, destFont.getCmper());
				}

			return destFont.getCmper();
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[37]);
			}
		}

	/**
	 * Called only from checkFont, after standardTextFont and builtInTextFont are set, since it
	 * reads both.
	 */
	private void checkEncoding()
		{
		try
			{
			short val = getCharsetVal();

			if (standardTextFont)
				{
				// Value 0 with a known text encoding uses the process-wide choice, taking the Mac
				// encoding only if the JVM supports it.
				if (val == 0 && textEncodingKnown)
					{
					encoding = (textEncodingMac && macEncodingOK) ? strs[3] : strs[33];
					}
				else
					{
					// Otherwise the bank picks the table: charsetAndOS 8396 is bank 0x2000 with
					// value 204, so the result is winEncodings' entry for 204.
					if (getCharsetBank() == Flags.CHARSETBANK_WIN)
						{
						encoding = winEncodings.get(val);
						}
					else if (getCharsetBank() == Flags.CHARSETBANK_MAC)
						{
						encoding = macEncodings.get(val);
						// Mac value 0 falls back to strs[33] when the JVM lacks the charset named
						// by strs[3].
						if (!macEncodingOK && val == 0)
							{
							encoding = strs[33];
							}
						}
					else
						{
						// Neither bank bit is set, for example charsetAndOS 0 while
						// textEncodingKnown is false.
						encoding = "";
						}
					}

				// A built-in text font whose table lookup gave strs[13] gets an encoding picked by
				// platform and bank instead.
				if (encoding.equals(strs[13]) && builtInTextFont)
					{
					if (fx.finalePlatform().equals(strs[0]))
						{
						encoding = (getCharsetBank() == Flags.CHARSETBANK_MAC) ? ""
								: strs[33];
						}
					else
						{
						encoding = (getCharsetBank() == Flags.CHARSETBANK_WIN) ? ""
								: (macEncodingOK) ? strs[3] : strs[33];
						}
					}
				}
			else
				{
				// Every font that is not a standard text font (music, special or ASCII-only) gets
				// strs[13].
				encoding = strs[13];
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[32]);
			}
		}

	private void checkFont()
		{
		try
			{
			// Record 0 is always treated as the music font, whatever its name.
			if (getCmper() == 0)
				{
				musicFont = true;
				musicTextFont = false;
				textFont = false;
				standardTextFont = false;
				builtInTextFont = false;
				asciiOnlyFont = false;
				}
			else if (fontName.length() == 0)
				{
				musicFont = false;
				musicTextFont = false;
				textFont = true;
				standardTextFont = true;
				builtInTextFont = false;
				asciiOnlyFont = false;
				}
			else
				{
				musicFont = FinaleFont.isMusicFont(fx, fontName);
				musicTextFont = FinaleFont.isMusicTextFont(fontName);
				builtInTextFont = FinaleFont.isTextFont(fx, fontName);

				boolean specialTextFont = FinaleFont.isPercussionFont(fx, fontName)
						|| FinaleFont.isChordFont(fontName) || FinaleFont.isSpecialFont(fontName);

				// A font is text only when it is not a music, music-text, percussion, chord or
				// special font.
				textFont = !musicFont && !musicTextFont && !specialTextFont;

				if (textFont)
					{
					asciiOnlyFont = FinaleFont.isAsciiOnlyFont(fx, fontName);
					// Only text fonts that are not ASCII-only count as standard, and only those
					// get a table-derived encoding in checkEncoding.
					standardTextFont = !asciiOnlyFont;
					}
				else
					{
					asciiOnlyFont = false;
					standardTextFont = false;
					}
				}

			// checkEncoding reads the flags set above, so it must follow them; fontChecked is set
			// last so that a failure leaves it false.
			checkEncoding();
			fontChecked = true;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[45]);
			}
		}

	public String carets(boolean typeScore)
		{
		try
			{
			StringBuffer sb = new StringBuffer(strs[40]);

			if (typeScore && getVersion().GE(Version.FIN_2K9))
				{
				// Reads the musicFont field directly rather than through isMusicFont, so it
				// reflects the last classification of this record.
				if (musicFont)
					{
					sb.append(strs[43]);
					}
				else
					{
					sb.append(strs[44]);
					}
				}

			sb.append('(');

			// From FIN_2K4 on, record 0 writes strs[41] in place of a name; otherwise name N with
			// charsetAndOS 4096 is written as "(N,4096)" after the prefix.
			if (getCmper() == 0 && getVersion().GE(Version.FIN_2K4))
				{
				sb.append(strs[41]);
				}
			else
				{
				sb.append(fontName);
				sb.append(',');
				sb.append(Integer.toString(charsetAndOS));
				}

			sb.append(')');

			return sb.toString();
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[42]);
			}
		}

	public String carets(boolean typeScore, short textNum, short staffNum)
		{
		try
			{
			StringBuffer sb = new StringBuffer(carets(typeScore));

			sb.append(strs[7]);
			sb.append(textNum);
			sb.append("");

			// The staff part comes from Efx.carets for the same version, appended after the text
			// number.
			String nums = Efx.carets(staffNum, getVersion());
			sb.append(nums);

			return sb.toString();
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[6]);
			}
		}

	static public boolean isMusicFont(Pdk fx, String fontName)
		{
		// The configured default music font name counts as music even if FinaleFont does not list
		// it; setDefaultMusicFontName changes which name this is.
		if (fontName.equals(defaultMusicFontName)) return true;
		return FinaleFont.isMusicFont(fx, fontName);
		}

	/**
	 * Load the font with the given name, through the PDK when <code>mappedName</code> is set,
	 * otherwise from the known document fonts.
	 * 
	 * @param fontName name of the font to load
	 * @param mappedName whether to look the name up through the PDK
	 * @return <code><b>true</b></code> if the font was loaded.
	 */
	public boolean loadFont(String fontName, boolean mappedName)
		{
		try
			{
			if (mappedName)
				{
				// fontNameToNum may ask the PDK and register the name in documentFonts, so this
				// path can find fonts the document map lacked.
				short fontNum = fontNameToNum(fx, version, fontName);
				return load(fontNum);
				}

			short fontNum = (short) documentFonts.get(fontName);

			// Negative means the name is not in documentFonts; font 0 is still loaded here.
			if (fontNum < 0)
				{
				return false;
				}
			else
				{
				return load(fontNum);
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[36]);
			}
		}

	static public FontInfo findFont(Pdk fx, Version version, String fontName)
		{
		FontInfo font = new FontInfo(fx, version);
		// Always unmapped, so this overload never asks the PDK and only finds registered fonts.
		if (font.loadFont(fontName, false))
			{
			return font;
			}
		else
			{
			return null;
			}
		}

	/**
	 * Find a font of the document by name: through the PDK when <code>mappedName</code> is set
	 * (adding the font to the document if it is absent), otherwise among the known document fonts.
	 * 
	 * @param fx the document
	 * @param fontName name of the font
	 * @param mappedName whether to look the name up through the PDK
	 * @return the loaded font, or <code>null</code> if it was not found.
	 */
	static public FontInfo findFont(Pdk fx, String fontName, boolean mappedName)
		{
		FontInfo font = new FontInfo(fx, fx.getVersion());
		if (font.loadFont(fontName, mappedName))
			{
			return font;
			}
		else
			{
			return null;
			}
		}

	/**
	 * Find the preferred engraver text font among the document fonts, trying the fonts in the
	 * order of {@link #loadEngraverText}.
	 * 
	 * @param fx the document
	 * @param useFontnum whether to look the preferred font up through the PDK when the document
	 *            has none of them
	 * @return the loaded font, or <code>null</code> if none was found.
	 */
	static public FontInfo findEngraverText(Pdk fx, boolean useFontnum)
		{
		try
			{
			Version version = fx.getVersion();
			FontInfo textFont = findFont(fx, version, strs[29]);

			if (textFont == null)
				{
				textFont = findFont(fx, version, strs[24]);
				}
			if (textFont == null)
				{
				textFont = findFont(fx, version, strs[23]);
				}

			if (textFont != null)
				{
				return textFont;
				}
			if (!useFontnum)
				{
				return null;
				}

			// Last resort: asks the PDK for strs[29], which may register it in documentFonts.
			return findFont(fx, strs[29], true);
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, decodeString(decodeChars("")));
			}
		}

	static public short getEngraverFontSet(Pdk fx, Version version)
		{
		try
			{
			// Computed on the first call and then cached until resetStatics, so later calls ignore
			// their fx and version.
			if (engraverFontSet < (short) -1)
				{
				FontInfo fontInfo = findFont(fx, version, strs[20]);

				if (fontInfo == null)
					{
					engraverFontSet = -1;
					}
				else
					{
					engraverFontSet = fontInfo.getCmper();
					}
				}

			return engraverFontSet;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[19]);
			}
		}

	static public void resetStatics(Pdk fx, Version version)
		{
		try
			{
			// The macEncoding and AWT checks are not reset here; they stay fixed for the process.
			engraverFontSet = -2;
			textEncodingKnown = false;
			textEncodingMac = false;
			defaultMusicFontName = strs[38];

			fontEncodings.clear();
			unknownEncodings.clear();

			// Rebuilds documentFonts after the caches are cleared, reading every record of the
			// given document.
			initializeDocumentFonts(fx, version);
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[39]);
			}
		}

	public boolean loadEngraverText(String staffName, boolean textExpression)
		{
		try
			{
			boolean found = false;

			// The staff name's prefix picks which of strs[24], strs[29] and strs[23] is tried
			// first; these three branches look fonts up through the PDK.
			if (staffName.startsWith(strs[27]) || staffName.startsWith(strs[22])
					|| staffName.equals(strs[21]))
				{
				found = loadFont(strs[24], true);

				if (!found)
					{
					found = loadFont(strs[29], true);
					}
				if (!found)
					{
					found = loadFont(strs[23], true);
					}

				return found;
				}
			else if (staffName.startsWith(strs[28]))
				{
				found = loadFont(strs[29], true);

				if (!found)
					{
					found = loadFont(strs[23], true);
					}
				if (!found)
					{
					found = loadFont(strs[24], true);
					}

				return found;
				}
			else if (staffName.startsWith(strs[25]))
				{
				found = loadFont(strs[23], true);

				if (!found)
					{
					found = loadFont(strs[29], true);
					}
				if (!found)
					{
					found = loadFont(strs[24], true);
					}

				return found;
				}
			else
				{
				// For other names the registered document fonts are tried first, and only then
				// strs[29] through the PDK.
				found = loadFont(strs[29], false);

				if (!found)
					{
					found = loadFont(strs[24], false);
					}
				if (!found)
					{
					found = loadFont(strs[23], false);
					}

				if (!found)
					{
					found = loadFont(strs[29], true);
					}

				return found;
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[26]);
			}
		}

	static public String findEncoding(Pdk fx, Version version, short fontNum)
		{
		try
			{
			// Uncached numbers come back as UNKNOWN_ENCODING, the value the map was built with.
			String encoding = fontEncodings.get(fontNum);

			if (encoding.equals(UNKNOWN_ENCODING))
				{
				FontInfo info = new FontInfo(fx, version);
				if (info.load(fontNum))
					{
					encoding = info.getEncoding();
					// Only successful loads are cached, so a number that failed is loaded again on
					// each later call.
					fontEncodings.put(fontNum, encoding);
					return encoding;
					}

				// Adding a number already in the set changes nothing, so repeated failures leave
				// one entry.
				unknownEncodings.add(fontNum);
				encoding = UNKNOWN_ENCODING;
				}

			return encoding;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[35]);
			}
		}

	static public boolean isUnknownEncoding(short fontNum)
		{
		return unknownEncodings.contains(fontNum);
		}

	static private void initializeDocumentFonts(Pdk fx, Version version)
		{
		try
			{
			documentFonts.clear();

			FontInfo font = new FontInfo(fx, version);

			short numFont = 0;

			// Reads numbers from 0 upward and stops at the first record that fails to load, so a
			// gap in the numbering ends the scan.
			while (font.load(numFont))
				{
				// The lowest number wins for each key; later records with the same name or name
				// plus charset do not replace it.
				if (!documentFonts.containsKey(font.fontName))
					{
					documentFonts.put(font.fontName, numFont);
					}
				if (!documentFonts.containsKey(font.fontName + font.charsetAndOS))
					{
					documentFonts.put(font.fontName + font.charsetAndOS, numFont);
					}

				numFont++;
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[8]);
			}
		}

	static public short fontNameToNum(Pdk fx, Version version, String name)
		{
		try
			{
			short fontNum = (short) documentFonts.get(name);

			// Font 0 counts as found here, unlike in loadFontNameEncoding, which treats 0 as
			// absent.
			if (fontNum >= 0)
				{
				return fontNum;
				}

			fontNum = fx.fontNameToNum(name);
			FontInfo font = new FontInfo(fx, version);
			// The record is loaded to learn its charsetAndOS for the second key; the PDK number is
			// returned even when this load fails.
			if (font.load(fontNum))
				{
				if (!documentFonts.containsKey(name))
					{
					documentFonts.put(name, fontNum);
					}
				if (!documentFonts.containsKey(name + font.charsetAndOS))
					{
					documentFonts.put(name + font.charsetAndOS, fontNum);
					}
				}

			return fontNum;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[14]);
			}
		}

	static public String newTextFontName(Pdk fx, String fontName, int charSet, boolean useGeneric)
		{
		try
			{
			boolean macFont = fx.finalePlatform().equals(strs[0]);

			StringTokenizer st = new StringTokenizer(fontName, "");
			String newFontName = "";
			int tokens = st.countTokens();
			// Every branch returns during the first pass, so only the first token is used, mapped
			// to a generic family when useGeneric is set and the token is listed; a name with no
			// tokens gives an empty result.
			for (int i = 0; i < tokens; i++)
				{
				newFontName = st.nextToken();

				if (macFont)
					{
					if (genericMacTextFontFamilies.containsKey(newFontName))
						{
						if (useGeneric)
							{
							newFontName = genericMacTextFontFamilies.get(newFontName);
							}

						return newFontName;
						}

					return newFontName;
					}

				if (genericWinTextFontFamilies.containsKey(newFontName))
					{
					if (useGeneric)
						{
						newFontName = genericWinTextFontFamilies.get(newFontName);
						}

					return newFontName;
					}

				return newFontName;
				}

			return newFontName;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[1]);
			}
		}

	static public String newMusicFontName(Pdk fx, String fontName)
		{
		try
			{
			String newFontName = "";

			StringTokenizer st = new StringTokenizer(fontName, "");
			int tokens = st.countTokens();
			// Unlike newTextFontName this scans all tokens: a built-in music font returns at once,
			// a listed generic family returns its mapping, and otherwise the first token is kept.
			for (int i = 0; i < tokens; i++)
				{
				String fontNameToken = st.nextToken();

				if (FinaleFont.isBuiltinMusicFont(fx, fontNameToken))
					{
					return fontNameToken;
					}

				if (genericMusicFontFamilies.containsKey(fontNameToken))
					{
					return genericMusicFontFamilies.get(fontNameToken);
					}

				if (newFontName.length() == 0)
					{
					newFontName = fontNameToken;
					}
				}

			return newFontName;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[30]);
			}
		}

	static public String newFontName(String fontName, boolean musicXML)
		{
		try
			{
			StringTokenizer st = new StringTokenizer(fontName, "");
			int tokens = st.countTokens();
			// Only the first token counts: it is returned unless it names a generic MusicXML
			// family, in which case the result is empty.
			for (int i = 0; i < tokens; i++)
				{
				String newFontName = st.nextToken();

				if (!genericMusicXMLFamilies.contains(newFontName))
					{
					return newFontName;
					}

				return "";
				}

			return "";
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[30]);
			}
		}

	static private boolean canUseAwtFont()
		{
		try
			{
			if (awtFontUseChecked) return awtFontUseOK;

			Properties properties = System.getProperties();
			// A missing property gives null and the startsWith call throws, which is rethrown as a
			// DoletRuntimeException.
			String family = properties.getProperty(strs[15]);
			String platform = properties.getProperty(strs[18]);

			// AWT lookup is refused only when both properties start with their prefixes; the
			// result is cached for the process.
			awtFontUseOK = !(family.startsWith(strs[17]) && platform.startsWith(strs[0]));
			awtFontUseChecked = true;

			return awtFontUseOK;
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[16]);
			}
		}

	static public boolean isFontPresent(Pdk fx, String fontName)
		{
		try
			{
			if (canUseAwtFont())
				{
				// Font.decode substitutes a default family for a name it cannot find, so an exact,
				// case-sensitive family match means the font is installed.
				Font font = Font.decode(fontName);
				return font.getFamily().equals(fontName);
				}
			else
				{
				// Without AWT, presence is decided by FinaleFont's list of standard fonts.
				return FinaleFont.isStandardFont(fx, fontName);
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[9]);
			}
		}

	static public boolean isFontPresent(Pdk fx, String fontName, int fontSize)
		{
		try
			{
			if (canUseAwtFont())
				{
				String fontNameAndSize = fontName + ' ' + fontSize;

				// Sizes of zero or less are left out of the decoded name
				if (fontSize <= 0)
					{
					fontNameAndSize = fontName;
					}

				Font font = Font.decode(fontNameAndSize);
				return font.getFamily().equals(fontName);
				}
			else
				{
				return FinaleFont.isStandardFont(fx, fontName);
				}
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[5]);
			}
		}

	/**
	 * Create font as necessary (if it doesn't already exist) for given font name and encoding
	 * and load it.
	 * 
	 * @param fontName
	 * @param encoding
	 * @return <code><b>true</b></code> if font successfully loaded.
	 */
	public boolean loadFontNameEncoding(String fontName, String encoding)
		{
		try
			{
			String newFontName = newFontName(fontName, true);

			String newFontEncoding = "";

			// Before FIN_2012 the encoding is part of the lookup key; later versions match on the
			// name alone.
			if (version.LT(Version.FIN_2012))
				{
				newFontEncoding = encoding;

				// ASCII-only fonts always use strs[11], whatever encoding was passed.
				if (FinaleFont.isAsciiOnlyFont(fx, fontName))
					{
					newFontEncoding = strs[11];
					}
				}

			String newDocumentFontKey = newFontName;

			if (newFontEncoding.length() > 0)
				{
				// For name N and an encoding that maps to 4096 the key is "N4096"; an encoding
				// missing from the table gives "N-1".
				newDocumentFontKey += findCharsetAndOS(newFontEncoding);
				}

			short fontNum = getDocumentFont(newDocumentFontKey);

			// Zero counts as not found, so a key that maps to font 0 also leads to a new font.
			if (fontNum <= 0)
				{
				// The current record is the source of fallback charset and pitch for the new font.
				fontNum = createNewFont(fx, version, newFontName, newFontEncoding, getCmper());
				}

			if (fontNum < 0)
				{
				return false;
				}

			// Already on the wanted record, so no reload is needed.
			if (fontNum == getCmper())
				{
				return true;
				}

			return load(fontNum);
			}
		catch (Exception e)
			{
			throw new DoletRuntimeException(e, strs[10]);
			}
		}

	static public short findCharsetAndOS(String encoding)
		{
		// The int from the map is narrowed to short; the -1 miss value stays -1.
		return (short) allCharsetAndOS.get(encoding);
		}

	// A single-character string gets its character masked
	static private char[] decodeChars(String string)
		{
		// Works on the string's own copy of the characters and returns that same array, masked in
		// place.
		char[] stripe = string.toCharArray();
		char[] array = stripe;
		int limit = array.length;
		if (limit == 1)
			{
			stripe[0] ^= '-';
			}

		return array;
		}

	// Unmasks every character with a key cycling over five values
	static private String decodeString(char[] array)
		{
		// The passed array is changed in place; a one-character array has thus been masked twice,
		// once by decodeChars and once here.
		int stripe = 0;
		int limit = array.length;
		// For arrays longer than one, decoded starts true, so the first outer pass only tests for
		// the end; each later pass masks one character and sets decoded again.
		boolean decoded = (limit > 1);
		char[] chars;
		while (true)
			{
			if (!decoded && stripe < limit)
				{
				chars = array;
				int start = stripe;
				while (true)
					{
					stripe = start;

					char c = chars[stripe];
					char key;

					int position = stripe;
					// The key depends only on the index modulo 5, so each position gets the same
					// key on every call.
					switch (position % 5)
						{
						case 0:
							key = 'c';
							break;
						case 1:
							key = 'l';
							break;
						case 2:
							key = '8';
							break;
						case 3:
							key = 'w';
							break;
						default:
							key = '-';
							break;
						}

					chars[stripe] = (char) (c ^ key);
					stripe++;

					if (limit != 0)
						{
						decoded = true;
						break;
						}

					start = stripe;
					chars = array;
					}
				}
			decoded = false;
			chars = array;
			if (limit <= stripe)
				{
				// The result is interned, so identical results share one String instance.
				return new String(chars).intern();
				}
			}
		}
	}
