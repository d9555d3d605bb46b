package com.talvovia.fonttools;

import com.talvovia.finaletools.Pdk;
import com.talvovia.finaletools.Version;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

/**
 * Various font info shared by all fonts.
 */
public abstract class FinaleFont {



	/** Map font index to name */
	protected final IntStringHashMap names				= new IntStringHashMap();

	/** Map font index to parent name */
	protected final IntStringHashMap parents			= new IntStringHashMap();

	/** Map symbol name to font index */
	protected final StringIntHashMap symbols			= new StringIntHashMap();

	/** Map notehead font index to name */
	protected final IntStringHashMap noteheadNames		= new IntStringHashMap();

	/** Map notehead font index to filled property */
	protected final IntStringHashMap noteheadFilled		= new IntStringHashMap();

	/** Map notehead name to font index for open notehead */
	protected final StringIntHashMap noteheadOpen		= new StringIntHashMap();

	/** Map notehead name to font index for closed notehead */
	protected final StringIntHashMap noteheadClosed		= new StringIntHashMap();

	/** Map accidental font index to name */
	protected final IntStringHashMap acciNames			= new IntStringHashMap();

	/** Map accidental symbol name to font index */
	protected final StringIntHashMap acciSymbols		= new StringIntHashMap();

	/** Map chord font index to name */
	protected final IntStringHashMap chordNames			= new IntStringHashMap();

	/** Map chord symbol name to font index */
	protected final StringIntHashMap chordSymbols		= new StringIntHashMap();



	public static boolean guard;

	/** Encoded strings shared by several lookups below */
	private static final String[] strs = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};



	/** Set of all music fonts */
	protected static final StringHashSet musicFonts = new StringHashSet();

	/** Set of all fonts specially built in to Finale */
	protected static final StringHashSet builtinMusicFonts = new StringHashSet();

	/** Set of all fonts implementing handwritten notation */
	protected static final StringHashSet handwrittenFonts = new StringHashSet();

	/** Set of all music text fonts */
	protected static final StringHashSet musicTextFonts = new StringHashSet();

	/** Set of all percussion fonts */
	protected static final StringHashSet percussionFonts = new StringHashSet();

	/** Set of all chord symbol fonts */
	protected static final StringHashSet chordFonts = new StringHashSet();

	/** Set of special fonts */
	protected static final StringHashSet specialFonts = new StringHashSet();



	/** Set of all text fonts */
	protected static final StringHashSet textFonts = new StringHashSet();

	/** Set of all ASCII only fonts */
	protected static final StringHashSet asciiOnlyFonts= new StringHashSet();



	/** Set of 'standard' fonts */
	protected static final StringHashSet standardFonts = new StringHashSet();



	/** Map fonts to matching percussion fonts */
	protected static final StringStringHashMap matchPercFonts = new StringStringHashMap(strs[3]);

	/** Map fonts to generic font */
	protected static final StringStringHashMap genericFonts = new StringStringHashMap();

	static {
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(strs[0]);
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.add(decode(toChars("")));
		musicFonts.lock();

		builtinMusicFonts.add(decode(toChars("")));
		builtinMusicFonts.add(decode(toChars("")));
		builtinMusicFonts.add(decode(toChars("")));
		builtinMusicFonts.add(decode(toChars("")));
		builtinMusicFonts.add(decode(toChars("")));
		builtinMusicFonts.add(decode(toChars("")));
		builtinMusicFonts.add(strs[0]);
		builtinMusicFonts.lock();

		handwrittenFonts.add(decode(toChars("")));
		handwrittenFonts.add(strs[0]);
		handwrittenFonts.lock();

		musicTextFonts.add(decode(toChars("")));
		musicTextFonts.add(decode(toChars("")));
		musicTextFonts.add(decode(toChars("")));
		musicTextFonts.add(decode(toChars("")));
		musicTextFonts.add(decode(toChars("")));
		musicTextFonts.add(decode(toChars("")));
		musicFonts.lock();

		// defines the real text fonts
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.add(decode(toChars("")));
		textFonts.lock();

		asciiOnlyFonts.add(decode(toChars("")));
		asciiOnlyFonts.add(decode(toChars("")));
		asciiOnlyFonts.add(decode(toChars("")));
		asciiOnlyFonts.lock();

		percussionFonts.add(decode(toChars("")));
		percussionFonts.add(decode(toChars("")));
		percussionFonts.add(strs[3]);
		percussionFonts.add(decode(toChars("")));
		percussionFonts.add(decode(toChars("")));
		percussionFonts.add(decode(toChars("")));
		percussionFonts.add(decode(toChars("")));
		percussionFonts.lock();

		chordFonts.add(decode(toChars("")));
		chordFonts.add(decode(toChars("")));
		chordFonts.add(decode(toChars("")));
		chordFonts.add(decode(toChars("")));
		chordFonts.add(decode(toChars("")));
		chordFonts.lock();

		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.add(decode(toChars("")));
		specialFonts.lock();

		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(strs[3]);
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(strs[0]);
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));
		standardFonts.add(decode(toChars("")));

		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), strs[3]);
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(strs[0], decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), strs[3]);
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.put(decode(toChars("")), decode(toChars("")));
		matchPercFonts.lock();

		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.put(strs[0], decode(toChars("")));
		genericFonts.put(decode(toChars("")), decode(toChars("")));
		genericFonts.lock();
	}



	public boolean hasName(final int index) {
		return names.containsKey(index);
	}

	public String getName(final int index) {
		return names.get(index);
	}

	public String getParent(final int index) {
		return parents.get(index);
	}

	public boolean hasSymbol(final String name) {
		return symbols.containsKey(name);
	}

	public int getSymbol(final String name) {
		return symbols.get(name);
	}

	public String getNoteheadName(final int index) {
		return noteheadNames.get(index);
	}

	public String getNoteheadFilled(final int index) {
		return noteheadFilled.get(index);
	}

	public int getNoteheadClosed(final String name) {
		return noteheadClosed.get(name);
	}

	public int getNoteheadOpen(final String name) {
		return noteheadOpen.get(name);
	}

	public int getNotehead(final String name, final boolean filled) {
		return filled ? noteheadClosed.get(name) : noteheadOpen.get(name);
	}

	public String getAcciName(final int index) {
		return acciNames.get(index);
	}

	public boolean hasAcciSymbol(final String name) {
		return acciSymbols.containsKey(name);
	}

	public int getAcciSymbol(final String name) {
		return acciSymbols.get(name);
	}

	public String getChordName(final int index) {
		return chordNames.get(index);
	}

	public boolean hasChordSymbol(final String name) {
		return chordSymbols.containsKey(name);
	}

	public int getChordSymbol(final String name) {
		return chordSymbols.get(name);
	}



	/**
	 * Get the font object for the supplied font name.
	 * @param pdk
	 * @param name The name for the desired font.
	 * @param onlyMusic if true, return null for fonts that are not known.
	 * @param musicFallback if true, treat unknown fonts as music fonts, otherwise as text fonts.
	 * @return The FinaleFont object, or null.
	 */
	public static FinaleFont findFont(final Pdk pdk, final String name, final boolean onlyMusic, final boolean musicFallback) {
		try {
			if (musicFonts.contains(name)) {
				return MusicFont.getFont(pdk, name);
			} else if (musicTextFonts.contains(name)) {
				return MusicTextFont.getFont(pdk, name);
			} else if (percussionFonts.contains(name)) {
				return PercussionFont.getFont(pdk, name);
			} else if (textFonts.contains(name)) {
				return TextFont.getFont(pdk, name);
			} else if (chordFonts.contains(name)) {
				return ChordFont.getFont(pdk, name);
			} else if (specialFonts.contains(name)) {
				return SpecialFont.getFont(pdk, name);
			} else if (onlyMusic) {
				return null;
			} else if (musicFallback) {
				return MusicFont.getFont(pdk, name);
			} else {
				return TextFont.getFont(pdk, name);
			}
		}
		catch (final Exception e) {
			throw new FinaleFontRuntimeException(e, strs[1]);
		}
	}

	/**
	 * Check whether a font is an ASCII only font.
	 * @param pdk
	 * @param name
	 * @return true if the font is an ASCII only font.
	 */
	public static boolean isAsciiOnlyFont(final Pdk pdk, final String name) {
		if (asciiOnlyFonts.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether a font is a built in music font.
	 * @param pdk
	 * @param name
	 * @return true if the font is a built in music font.
	 */
	public static boolean isBuiltinMusicFont(final Pdk pdk, final String name) {
		if (builtinMusicFonts.contains(name)) {
			if (name.equals(strs[0])) {
				return pdk.getVersion().GE(Version.FIN_2010);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether a font is a chord symbol font.
	 * @param name
	 * @return true if the font is a chord symbol font.
	 */
	public static boolean isChordFont(final String name) {
		return chordFonts.contains(name);
	}

	/**
	 * Check whether a font is a handwritten font.
	 * @param pdk
	 * @param name
	 * @return true if the font is a handwritten font.
	 */
	public static boolean isHandwrittenFont(final Pdk pdk, final String name) {
		if (handwrittenFonts.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether a font is a music font.
	 * @param pdk
	 * @param name
	 * @return true if the font is a music font.
	 */
	public static boolean isMusicFont(final Pdk pdk, final String name) {
		if (musicFonts.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether a font is a music text font.
	 * @param name
	 * @return true if the font is a music text font.
	 */
	public static boolean isMusicTextFont(final String name) {
		return musicTextFonts.contains(name);
	}

	/**
	 * Check whether a font is a percussion font.
	 * @param pdk
	 * @param name
	 * @return true if the font is a percussion font.
	 */
	public static boolean isPercussionFont(final Pdk pdk, final String name) {
		if (percussionFonts.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether a font is a special font.
	 * @param name
	 * @return true if the font is a special font.
	 */
	public static boolean isSpecialFont(final String name) {
		return specialFonts.contains(name);
	}

	/**
	 * Check whether a font is a standard built in font.
	 * @param pdk
	 * @param name
	 * @return true if the font is a standard built in font.
	 */
	public static boolean isStandardFont(final Pdk pdk, final String name) {
		if (standardFonts.contains(name)) {
			if (name.startsWith(strs[0])) {
				return pdk.getVersion().GE(Version.FIN_2010);
			} else if (name.startsWith(strs[2])) {
				return pdk.getVersion().GE(Version.FIN_2011);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether a font is a real text font.
	 * @param pdk
	 * @param name
	 * @return true if the font is a real text font.
	 */
	public static boolean isTextFont(final Pdk pdk, final String name) {
		if (textFonts.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * Get the matching percussion font.
	 * @param pdk
	 * @param name
	 * @return the matching percussion font.
	 */
	public static String matchingPercussionFont(final Pdk pdk, final String name) {
		return matchPercFonts.get(name);
	}

	/**
	 * Get the generic font.
	 * @param pdk
	 * @param name
	 * @return the generic font.
	 */
	public static String genericFont(final Pdk pdk, final String name) {
		return genericFonts.get(name);
	}






	private static char[] toChars(String str) {
		char[] ca = str.toCharArray();
		// single characters carry an extra mask
		if (ca.length == 1) {
			ca[0] = (char) (ca[0] ^ 15);
		}
		return ca;
	}

	private static String decode(char[] ca) {
		for (int j = 0; j < ca.length; j++) {
			switch (j % 5) {
				case 0:
					ca[j] = (char) (ca[j] ^ 39);
					break;
				case 1:
					ca[j] = (char) (ca[j] ^ 52);
					break;
				case 2:
					ca[j] = (char) (ca[j] ^ 3);
					break;
				case 3:
					ca[j] = (char) (ca[j] ^ 41);
					break;
				default:
					ca[j] = (char) (ca[j] ^ 15);
					break;
			}
		}
		return new String(ca).intern();
	}
}
