package com.talvovia.finaletools;

import com.talvovia.fonttools.ChordFont;
import com.talvovia.fonttools.MusicFont;
import com.talvovia.util.StringStringHashMap;

import java.util.Arrays;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// This file shows the final portion of the Harmony class. It covers building the textual
// suffix of a chord, creating the chord suffix records, and a small helper array type.
// Members used by this part, declared elsewhere in the class:
//   public int[] getValues()
final class Harmony {
	private HarmArray values = null;
	
	private static final StringStringHashMap defaultKindText;
	private static final StringStringHashMap defaultKindSymbols;
	private static DefaultFontPrefs chordFont;
		
	 private static final String[] strings;

	static {
		defaultKindText = new StringStringHashMap();
		defaultKindSymbols = new StringStringHashMap();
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
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
		};
	}
	
	/**
	 * Compute the string that will appear as the suffix for this chord.  Only return the
	 * suffix part.
	 */
	public static String computeSuffixString(Element elem) {
		try {
			if (elem == null) return "";
			
			Element kind = DomTools.getFirstChild(elem, strings[6]);
			if (kind == null) return "";
			
			String suffix = "";
			
			// Step 1: Take the default symbol if the kind asks for it
			if (kind.getAttribute( strings[21] ).equals(strings[16] ))
				suffix = Harmony.defaultKindSymbols.get( DomTools.getText(kind) );
				 
			if (kind.hasAttribute( strings[12] )) {
				String attr = kind.getAttribute( strings[12] );
				if (attr.length() > 0) {
					// A default symbol longer than one character keeps only its first character
					// before the attribute text.
					if (suffix.length() > 1)
						suffix = suffix.substring(0,1) + attr;
					else
						suffix = suffix + attr;
				}
			}

			
			// Step3: If text value was empty then grab default
			boolean fromName = false;
			if (suffix.length() == 0) {
				suffix = Harmony.defaultKindText.get( DomTools.getText(kind) );
				fromName = true;
			}

			
			// Step 5: Rebuild the degree list...
			StringBuffer degreeStr = new StringBuffer("");
			
			NodeList degreeList = elem.getElementsByTagName(strings[23]);
			int numdegrees = degreeList.getLength();
			if (numdegrees > 0) {
				Degree[] degrees = new Degree[numdegrees];
				
				for (int j = 0; j < numdegrees; ++j) {
					degrees[j] = new Degree( (Element)degreeList.item(j) );
					
					if (degrees[j].isPrintObject())
						degreeStr.append( degrees[j].toSuffixString() );
				} // for (j)
			}
			
			// If no degrees, then return early with suffix intact
			if (degreeStr.length() == 0) return suffix;
			
			// Step 6: If our origin was the list of default names, then we need to strip off all default degree
			// information (truncating) then rebuild text...
			if (fromName) {
				// A '(' at index 0 is not stripped, because only pos > 0 truncates.
				int pos = suffix.indexOf('(');
				if (pos > 0)
					suffix = suffix.substring(0, pos);
			}	
			
			// Step 7: Wrap the degrees in parentheses if requested
			if (kind.getAttribute( strings[2] ).equals(strings[16] ))
				return suffix + '(' + degreeStr.toString() + ')';
			
			// Step 8: Wrap the degrees in brackets if requested
			if (kind.getAttribute( strings[5] ).equals(strings[16] ))
					return  suffix + '[' + degreeStr.toString() + ']';

			suffix = suffix + degreeStr.toString() ;
			
			return suffix;
			} catch (Exception ex) {
				// Any failure, including a missing map entry, comes out as this runtime exception.
				throw new DoletRuntimeException(ex, strings[31]);
			}
	}
	
	/**
	 * Creates the chord suffix records for the suffix text of the harmony element and
	 * returns the cmper of the first record, or -1 if none was created.
	 */
	public static short createSuffix(final Pdk p, final Element elem, final Version f) {
		try {
			String s = computeSuffixString(elem);
			short cmper = -1;
			boolean LT2012 = f.LT(Version.FIN_2012);
			final int strLen = s.length();
			int offset = 0;

			short fontNum;
			ChordSuffix cs;
			
			cs = new ChordSuffix(p,f);
			
			MusicFont mf = MusicFont.getFont(p, chordFont.getFontName());
			com.talvovia.fonttools.ChordFont cf = ChordFont.getFont(p, chordFont.getFontName());

			boolean useMusicFont = mf != null && ! MusicFont.hasFont(chordFont.getFontName());
			boolean useChordFont = cf != null;

			fontNum = chordFont.getFont();
			
			// Check whether the suffix holds symbols that need the chord font
			boolean setJazz = false;
			
			if (chordFont.getFontName().equals(strings[33]))
				setJazz = !MusicText.stripJazzText( s ).equals(s);
			else if (chordFont.getFontName().equals( strings[34] ))
				setJazz = !MusicText.stripJazzTextExtended( s ).equals(s);
			
			// When setJazz is set, the font number changes only if that chord font is found.
			// Otherwise the original font number stays.
			if (setJazz) {
				cf = ChordFont.getFont(p, strings[35]);
				useChordFont = cf != null;
				if (useChordFont)
  				fontNum = FontInfo.fontNameToNum(p, f, strings[35]);
			}
			
			short x = 0;
			boolean sharp=false, flat=false;
			boolean hasChordFont = false;
			
			while (offset < strLen) {
				final int char_ = s.codePointAt(offset);
				int cp = char_; // These are same unless found otherwise below
				// The native value is the code point cut to 16 bits. The lookups below replace it
				// only when LT2012 is set.
				short cpNative = (short) char_;
				boolean accidental = false;
				
				if (useMusicFont) {
					String chr = s.substring(offset, offset+1);

					if (mf.hasChordSymbol( chr )) {
						cp = mf.getChordSymbol(chr);
						
						if (LT2012)
							cpNative = (short) cp;
					}
				}
				
				else if (useChordFont) {
					// Try the whole suffix as a single chord symbol first
					if (offset == 0 && cf.hasChordSymbol(s)) {
						cp = cf.getChordSymbol(s);
						if (LT2012)
  						cpNative = (short) cp;
						hasChordFont = true;
          } 
					// Otherwise map character by character
					if (!hasChordFont) {
						String chr = s.substring(offset, offset+1);
						if (cf.hasChordSymbol(chr)) {
							cp = cf.getChordSymbol(chr);
							if (LT2012)
								cpNative = (short) cp;
						}
					}
				}
				
				else if (char_ == '^') {
					cp = 0xB1;
					if (LT2012)
						cpNative = (short)cp;
					accidental = true;
				}
				else if (char_ == '-') {
					cp = 0x2D;
					if (LT2012)
						cpNative = (short)cp;
					accidental = true;
				}

				if (LT2012) {
					cs.setSymbolNative(cpNative);
					if (Version.guard)
						cs.setSymbol(cp);
				} else {
					cs.setSymbol(cp);
				}
				
				cs.setXdisp(x);
				
				// Accidentals are drawn at double size in font 0, raised by their size
				if (accidental){
					cs.setSize( (short) (2*chordFont.getSize()) );
					cs.setFont((short) 0);
					// The raise equals the doubled size just set.
					cs.setYdisp( cs.getSize() );
					if (Version.guard) {
						cs.setSize( chordFont.getSize() );
						cs.setFont((short) fontNum);
						cs.setYdisp((short)0);
					}
				}
				else {
					cs.setSize( chordFont.getSize() );
					cs.setFont((short) fontNum);
					cs.setYdisp((short)0);
				}

				cs.setEfx( chordFont.getEfx());
				short flag = 0;
				if (flat) flag = 128;
				else
					if (sharp) flag = 64;
				
				cs.setFlag( flag );
				
				// A 'b' or '#' that is not the last character sets a pending flag and gets no
				// record; the next character carries flag 128 (flat) or 64 (sharp) and both flags
				// clear after it. Example: "b9" makes one record, for '9', with flag 128.
				if (offset < strLen-1 && !sharp && !flat) {
					if (char_ == 'b') flat = true;
					else if (char_ == '#') sharp = true;
				}
				
				else {
					flat = false;
					sharp = false;
				}
				
				if (! flat && ! sharp) {
					boolean created = false;
					// Only the first record is created with cmper -1 to get a new cmper. A flagged
					// character at offset 1 counts as first, because the leading 'b' or '#' made
					// no record.
					if (offset == 0 || (flag != 0 && offset == 1)) {
						// Creation of a record should be done with a reset cmper & itemno
						created = cs.create((short)-1, (short)-1);
						if (created) {
							cmper = cs.getCmper();
							// and create again, this time just reset the itemno
	            if (Version.guard)
  							created = cs.create( cmper, (short)-1);
						}
					} else
						created = cs.create(cmper, (short)-1);
					
					// Stops at the first failed create. If that was the first record, -1 is
					// returned.
					if (!created)
						break;
					
					// Advance in units of the record size. 'M' and 'm' take 3, 'i' takes 1, a
					// flagged character takes 4, and anything else takes 2. Example: size 10 and
					// "m7" put 'm' at 0 and '7' at 30.
					if (char_ == 'M' || char_ == 'm')
						x += 3 * cs.getSize();
					else if (char_ == 'i')
  					x += 1 * cs.getSize();
					
					else if (flag != 0) {
						x += 4 * cs.getSize();
						if (Version.guard)
						  x += 2 * cs.getSize();
					}
					else x += 2 * cs.getSize();
				}
				
				offset += Character.charCount(char_);
				
				// A match on the whole suffix is written as one record, so no per-character
				// records follow.
				if (hasChordFont)
					break;
			}
			
			return cmper;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[32]);
		}
		
	}
	
	// First step of decoding a stored string: a single character is XORed with 0x19.
	private static char[] decodeChars(final String in) {
		char[] chars = in.toCharArray();
		
		// Strings of any other length pass through unchanged.
		if (chars.length == 1)
			chars[0] = (char) (0x19 ^ chars[0]);
		
		return chars;
	}
	
	/**
	 * Second step of decoding a stored string: each character is XORed with a
	 * five-value key that repeats over the string.
	 */
	private static String decodeString(final char[] s) {
		for (int i = 0; i < s.length; ++i) {
			final int key;
			
			switch (i % 5) {
			case 0: key =  115; break;
			case 1: key =  23; break;
			case 2: key =  50; break;
			case 3: key =  70; break;
			default: key =  25; break;
			}
				
			s [i] = (char) (s[i] ^ key);
		}

		// Interned, so equal decoded strings share one instance.
		return new String(s).intern();
	}

/**
 * Immutable array of ints compared by value.
 */
private static final class HarmArray {
	private final int[] values;
	
	 /**
	  * Each short is widened to an int, so the stored values keep their sign.
	  */
	 HarmArray(final short[] array) {
		super();
		this.values = new int[array.length];
		for (int i = 0; i < array.length; ++i)
			this.values[i] = array[i];
	}
	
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
