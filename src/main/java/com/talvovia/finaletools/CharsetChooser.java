/*
 * Chooses a character-encoding name for a text by testing it against a series of precompiled
 * regular expressions and returning the name paired with the first one that finds a match. The
 * version and the platform come from the objects passed to the constructor. From FIN_2012 on, the
 * platform's Unicode encoding is returned without any pattern test. The most recent successful
 * pattern and name are kept on the instance and tried before the full list, so one chooser carries
 * state from call to call. The patterns and the message/name table are built once at class load by
 * charsOf and stringOf.
 */
package com.talvovia.finaletools;

import java.util.regex.Pattern;

final class CharsetChooser {
  private final Pdk fx;
  private final Version version;
  /**
   * Cache of the last hit, written only by matchFound and cleared by getEncoding when nothing
   * matches; a null pattern or an empty name means there is nothing to reuse.
   */
  private Pattern lastPattern = null;
  private String lastEncoding = "";
  private static final Pattern ascii;
  private static final Pattern hebrew;
  private static final Pattern arabic;
  private static final Pattern win1250;
  private static final Pattern win1251;
  private static final Pattern win1252;
  private static final Pattern win1253;
  private static final Pattern win1254;
  private static final Pattern win1255;
  private static final Pattern win1256;
  private static final Pattern win1257;
  private static final Pattern win1258;
  private static final Pattern macRoman;
  private static final Pattern macCentralEurope;
  private static final Pattern macGreek;
  private static final Pattern macCyrillic;
  private static final Pattern macTurkish;
  private static final Pattern sjis;
  private static final Pattern big5;
  private static final Pattern eucKr;
  private static final Pattern eucCn;
  private static final Pattern ms874;
  private static final Pattern ms932;
  private static final Pattern ms936;
  private static final Pattern ms949;
  private static final Pattern ms950;
  private static final Pattern whitespace;
  // Encoded string table, decoded when the class is loaded.
  private static final String[] strings = { stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")) };
  // No copy holds the patterns' sources: each is hidden like the table above.
  static {
    ascii = Pattern.compile(stringOf(charsOf("")));
    hebrew = Pattern.compile(stringOf(charsOf("")));
    arabic = Pattern.compile(stringOf(charsOf("")));
    win1250 = Pattern.compile(stringOf(charsOf("")));
    win1251 = Pattern.compile(stringOf(charsOf("")));
    win1252 = Pattern.compile(stringOf(charsOf("")));
    win1253 = Pattern.compile(stringOf(charsOf("")));
    win1254 = Pattern.compile(stringOf(charsOf("")));
    win1255 = Pattern.compile(stringOf(charsOf("")));
    win1256 = Pattern.compile(stringOf(charsOf("")));
    win1257 = Pattern.compile(stringOf(charsOf("")));
    win1258 = Pattern.compile(stringOf(charsOf("")));
    macRoman = Pattern.compile(stringOf(charsOf("")));
    macCentralEurope = Pattern.compile(stringOf(charsOf("")));
    macGreek = Pattern.compile(stringOf(charsOf("")));
    macCyrillic = Pattern.compile(stringOf(charsOf("")));
    macTurkish = Pattern.compile(stringOf(charsOf("")));
    sjis = Pattern.compile(stringOf(charsOf("")));
    big5 = Pattern.compile(stringOf(charsOf("")));
    eucKr = Pattern.compile(stringOf(charsOf("")));
    eucCn = Pattern.compile(stringOf(charsOf("")));
    ms874 = Pattern.compile(stringOf(charsOf("")));
    ms932 = Pattern.compile(stringOf(charsOf("")));
    ms936 = Pattern.compile(stringOf(charsOf("")));
    ms949 = Pattern.compile(stringOf(charsOf("")));
    ms950 = Pattern.compile(stringOf(charsOf("")));
    whitespace = Pattern.compile(stringOf(charsOf("")));
  }
	/**
	 * Records the pattern and name as the new cache only when find() succeeds, so a failed test
	 * never overwrites an earlier hit.
	 */
	private boolean matchFound(Pattern pattern, String encoding, String text) {
		try {
			final boolean found = pattern.matcher(text).find();
			if (found) {
				this.lastPattern = pattern;
				this.lastEncoding = encoding;
			}
			return found;
		}
		catch (Exception e) {
			// Each method wraps failures with its own table entry as the message: strings[1] here,
			// strings[3] in getEncoding and strings[0] in hasWhitespace.
			throw new DoletRuntimeException(e,strings[1]);
		}
	}
	
	CharsetChooser(Pdk fx, Version version) {
		this.fx = fx;
		this.version = version;
	}
	
	/**
	 * Returns "" when the ascii pattern matches or when no pattern matches at all, so callers
	 * cannot tell those two cases apart from the result.
	 */
	public String getEncoding(String text) {
		try {
			if (version.GE(Version.FIN_2012)) {
				// From Finale 2012 on, the Unicode encoding is used.
				return fx.getUnicodeEncoding();
			}
	
			// Plain ASCII text needs no encoding.
			if (matchFound(ascii, "", text)) return "";
			
			// If the last successful encoding produces a match, then just use it again.
			if (lastPattern != null && lastEncoding.length() > 0 && matchFound(lastPattern, lastEncoding, text)) {
				// A hit on ascii stores an empty name, so on the next call the cache check fails
				// on length and the full list is searched again; that hit also discards whatever
				// encoding was cached before.
				return lastEncoding;
			}
	
			// The platform decides whether the Mac or the Windows encodings are tried.
			if (fx.finalePlatform().equals(strings[20])) {
				// find() accepts any matching subsequence, so a text that several patterns accept
				// gets the earliest one in this order.
				if (matchFound(macRoman,strings[19],text)) return strings[19];
				if (matchFound(macCentralEurope,strings[14],text)) return strings[14];
				if (matchFound(macCyrillic,strings[5],text)) return strings[5];
				if (matchFound(macGreek,strings[22],text)) return strings[22];
				if (matchFound(macTurkish,strings[18],text)) return strings[18];
				if (matchFound(hebrew,strings[6],text)) return strings[6];
				if (matchFound(arabic,strings[24],text)) return strings[24];
				if (matchFound(sjis,strings[27],text)) return strings[27];
				if (matchFound(big5,strings[28],text)) return strings[28];
				if (matchFound(eucKr,strings[11],text)) return strings[11];
				if (matchFound(eucCn,strings[4],text)) return strings[4];
			}
			else {
				// The Windows list is ordered the same way, with the first matching pattern
				// winning, so reordering these lines can change the returned name for mixed text.
				if (matchFound(win1252,strings[10],text)) return strings[10];
				if (matchFound(win1250,strings[23],text)) return strings[23];
				if (matchFound(win1251,strings[17],text)) return strings[17];
				if (matchFound(win1253,strings[9],text)) return strings[9];
				if (matchFound(win1257,strings[15],text)) return strings[15];
				if (matchFound(win1254,strings[25],text)) return strings[25];
				if (matchFound(win1255,strings[13],text)) return strings[13];
				if (matchFound(win1256,strings[7],text)) return strings[7];
				if (matchFound(win1258,strings[8],text)) return strings[8];
				if (matchFound(ms932,strings[12],text)) return strings[12];
				if (matchFound(ms949,strings[26],text)) return strings[26];
				if (matchFound(ms936,strings[16],text)) return strings[16];
				if (matchFound(ms950,strings[21],text)) return strings[21];
				if (matchFound(ms874,strings[2],text)) return strings[2];
			}
			
			// Clearing here stops a stale name from being reused on the next call after text that
			// no pattern accepts.
			lastPattern = null;
			lastEncoding = "";
	
			return "";
		}
		catch (Exception e) {
			throw new DoletRuntimeException(e,strings[3]);
		}
	}
	
	/**
	 * Static and independent of the cache, so it can be called without a chooser; it returns true
	 * if any subsequence matches the whitespace pattern.
	 */
	public static boolean hasWhitespace(String text) {
		try {
			return whitespace.matcher(text).find();
		}
		catch (Exception e) {
			throw new DoletRuntimeException(e,strings[0]);
		}
	}
// First step of decoding an obfuscated string constant: single chars get an extra XOR.
private static char[] charsOf(String s) {
final char[] chars = s.toCharArray();
// Only one-character strings get this extra XOR with 57. stringOf then XORs index 0 with 32, so
// the net change is 57 ^ 32 = 25.
if (chars.length == 1) {
chars[0] ^= 57;
}
return chars;
}
// Second step: XOR each char with a five-value cycling key and intern the result.
private static String stringOf(char[] chars) {
final int len = chars.length;
int idx = 0;
while (idx < len) {
final int m = idx % 5;
// The key cycles with idx % 5 as 32, 121, 89, 93, 57. For example, idx 7 gives m = 2, so that char
// is XORed with 89.
final int magic = m == 3 ? 93 : m == 1 ? 121 : m == 2 ? 89 : m == 0 ? 32 : 57;
chars[idx] ^= (char) magic;
idx = idx + 1;
}
// Interning means that equal results share one instance; the platform comparison still uses
// equals, so it does not depend on this.
return new String(chars).intern();
}
}
