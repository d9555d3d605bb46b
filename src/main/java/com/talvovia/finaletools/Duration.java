package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Element;

/**
 * Encapsulates a variety of duration information including the number of edu's, the
 * duration type (whole, half, etc), and the number of dots.
 */
final class Duration {

	// A map for converting edu's to duration type
	private final static IntStringHashMap toTypeMap = new IntStringHashMap();

	// A map for converting edu's to dots
	private final static IntIntHashMap dotsMap = new IntIntHashMap(-1);

	// A map for converting a duration type to edu's
	private final static StringIntHashMap fromTypeMap = new StringIntHashMap();

	// A map for converting the duration type to beam's
	private final static StringIntHashMap beamsTypeMap = new StringIntHashMap();

	// A map for converting a beam count to a duration type string
	private final static IntStringHashMap typeBeamsMap = new IntStringHashMap();

	// Duration in edu's
	private int edus = 0;

	// Duration type as a string
	private String type = "";

	// Number of dots
	private int dots = 0;

	// True if edus, type, and dots are all valid
	private boolean valid = false;

	private final Pdk fx;

	// Decoded string constants
	private static final String[] strings;

	static {
		strings = new String[] {
				 decodeString(decodeChars(""))
				,decodeString(decodeChars(""))
				,decodeString(decodeChars(""))
		};

		toTypeMap.put(  4, decodeString(decodeChars("")));
		dotsMap  .put(  4, 0);
		toTypeMap.put(  6, decodeString(decodeChars("")));
		dotsMap  .put(  6, 1);
		toTypeMap.put(  7, decodeString(decodeChars("")));
		dotsMap  .put(  7, 2);
		toTypeMap.put(  8, decodeString(decodeChars("")));
		dotsMap  .put(  8, 0);
		toTypeMap.put( 12, decodeString(decodeChars("")));
		dotsMap  .put( 12, 1);
		toTypeMap.put( 14, decodeString(decodeChars("")));
		dotsMap  .put( 14, 2);
		toTypeMap.put( 15, decodeString(decodeChars("")));
		dotsMap  .put( 15, 3);
		toTypeMap.put( 16, decodeString(decodeChars("")));
		dotsMap  .put( 16, 0);
		toTypeMap.put( 24, decodeString(decodeChars("")));
		dotsMap  .put( 24, 1);
		toTypeMap.put( 28, decodeString(decodeChars("")));
		dotsMap  .put( 28, 2);
		toTypeMap.put( 30, decodeString(decodeChars("")));
		dotsMap  .put( 30, 3);
		toTypeMap.put( 31, decodeString(decodeChars("")));
		dotsMap  .put( 31, 4);
		toTypeMap.put( 32, decodeString(decodeChars("")));
		dotsMap  .put( 32, 0);
		toTypeMap.put( 48, decodeString(decodeChars("")));
		dotsMap  .put( 48, 1);
		toTypeMap.put( 56, decodeString(decodeChars("")));
		dotsMap  .put( 56, 2);
		toTypeMap.put( 60, decodeString(decodeChars("")));
		dotsMap  .put( 60, 3);
		toTypeMap.put( 62, decodeString(decodeChars("")));
		dotsMap  .put( 62, 4);
		toTypeMap.put( 64, decodeString(decodeChars("")));
		dotsMap  .put( 64, 0);
		toTypeMap.put( 96, decodeString(decodeChars("")));
		dotsMap  .put( 96, 1);
		toTypeMap.put(112, decodeString(decodeChars("")));
		dotsMap  .put(112, 2);
		toTypeMap.put(120, decodeString(decodeChars("")));
		dotsMap  .put(120, 3);
		toTypeMap.put(124, decodeString(decodeChars("")));
		dotsMap  .put(124, 4);
		toTypeMap.put(128, decodeString(decodeChars("")));
		dotsMap  .put(128, 0);
		toTypeMap.put(192, decodeString(decodeChars("")));
		dotsMap  .put(192, 1);
		toTypeMap.put(224, decodeString(decodeChars("")));
		dotsMap  .put(224, 2);
		toTypeMap.put(240, decodeString(decodeChars("")));
		dotsMap  .put(240, 3);
		toTypeMap.put(248, decodeString(decodeChars("")));
		dotsMap  .put(248, 4);
		toTypeMap.put(256, decodeString(decodeChars("")));
		dotsMap  .put(256, 0);
		toTypeMap.put(384, decodeString(decodeChars("")));
		dotsMap  .put(384, 1);
		toTypeMap.put(448, decodeString(decodeChars("")));
		dotsMap  .put(448, 2);
		toTypeMap.put(480, decodeString(decodeChars("")));
		dotsMap  .put(480, 3);
		toTypeMap.put(496, decodeString(decodeChars("")));
		dotsMap  .put(496, 4);
		toTypeMap.put(512, decodeString(decodeChars("")));
		dotsMap  .put(512, 0);
		toTypeMap.put(768, decodeString(decodeChars("")));
		dotsMap  .put(768, 1);
		toTypeMap.put(896, decodeString(decodeChars("")));
		dotsMap  .put(896, 2);
		toTypeMap.put(960, decodeString(decodeChars("")));
		dotsMap  .put(960, 3);
		toTypeMap.put(992, decodeString(decodeChars("")));
		dotsMap  .put(992, 4);
		toTypeMap.put(1024,decodeString(decodeChars("")));
		dotsMap  .put(1024,0);
		toTypeMap.put(1536,decodeString(decodeChars("")));
		dotsMap  .put(1536,1);
		toTypeMap.put(1792,decodeString(decodeChars("")));
		dotsMap  .put(1792,2);
		toTypeMap.put(1920,decodeString(decodeChars("")));
		dotsMap  .put(1920,3);
		toTypeMap.put(1984,decodeString(decodeChars("")));
		dotsMap  .put(1984,4);
		toTypeMap.put(2048,decodeString(decodeChars("")));
		dotsMap  .put(2048,0);
		toTypeMap.put(3072,decodeString(decodeChars("")));
		dotsMap  .put(3072,1);
		toTypeMap.put(3584,decodeString(decodeChars("")));
		dotsMap  .put(3584,2);
		toTypeMap.put(3840,decodeString(decodeChars("")));
		dotsMap  .put(3840,3);
		toTypeMap.put(3968,decodeString(decodeChars("")));
		dotsMap  .put(3968,4);
		toTypeMap.put(4096,decodeString(decodeChars("")));
		dotsMap  .put(4096,0);
		toTypeMap.put(6144,decodeString(decodeChars("")));
		dotsMap  .put(6144,1);
		toTypeMap.put(7168,decodeString(decodeChars("")));
		dotsMap  .put(7168,2);
		toTypeMap.put(7680,decodeString(decodeChars("")));
		dotsMap  .put(7680,3);
		toTypeMap.put(7936,decodeString(decodeChars("")));
		dotsMap  .put(7936,4);
		toTypeMap.put(8192,decodeString(decodeChars("")));
		dotsMap  .put(8192,0);
		toTypeMap.put(12288,decodeString(decodeChars("")));
		dotsMap  .put(12288,1);
		toTypeMap.put(14336,decodeString(decodeChars("")));
		dotsMap  .put(14336,2);
		toTypeMap.put(15360,decodeString(decodeChars("")));
		dotsMap  .put(15360,3);
		toTypeMap.put(15872,decodeString(decodeChars("")));
		dotsMap  .put(15872,4);
		toTypeMap.put(16384,decodeString(decodeChars("")));
		dotsMap  .put(16384,0);
		toTypeMap.put(24576,decodeString(decodeChars("")));
		dotsMap  .put(24576,1);
		toTypeMap.put(28672,decodeString(decodeChars("")));
		dotsMap  .put(28672,2);
		toTypeMap.put(30720,decodeString(decodeChars("")));
		dotsMap  .put(30720,3);
		toTypeMap.put(31744,decodeString(decodeChars("")));
		dotsMap  .put(31744,4);

		toTypeMap.lock();
		dotsMap  .lock();

		fromTypeMap.put(decodeString(decodeChars("")), 4);
		fromTypeMap.put(decodeString(decodeChars("")), 8);
		fromTypeMap.put(decodeString(decodeChars("")), 16);
		fromTypeMap.put(decodeString(decodeChars("")), 32);
		fromTypeMap.put(decodeString(decodeChars("")), 64);
		fromTypeMap.put(decodeString(decodeChars("")), 128);
		fromTypeMap.put(decodeString(decodeChars("")), 256);
		fromTypeMap.put(decodeString(decodeChars("")), 512);
		fromTypeMap.put(decodeString(decodeChars("")), 1024);
		fromTypeMap.put(decodeString(decodeChars("")), 2048);
		fromTypeMap.put(decodeString(decodeChars("")), 4096);
		fromTypeMap.put(decodeString(decodeChars("")), 8192);
		fromTypeMap.put(decodeString(decodeChars("")), 16384);
		fromTypeMap.lock();

		beamsTypeMap.put(decodeString(decodeChars("")), 1);
		beamsTypeMap.put(decodeString(decodeChars("")), 2);
		beamsTypeMap.put(decodeString(decodeChars("")), 3);
		beamsTypeMap.put(decodeString(decodeChars("")), 4);
		beamsTypeMap.put(decodeString(decodeChars("")), 5);
		beamsTypeMap.put(decodeString(decodeChars("")), 6);
		beamsTypeMap.put(decodeString(decodeChars("")), 7);
		beamsTypeMap.put(decodeString(decodeChars("")), 8);
		beamsTypeMap.lock();

		typeBeamsMap.put(1, decodeString(decodeChars("")));
		typeBeamsMap.put(2, decodeString(decodeChars("")));
		typeBeamsMap.put(3, decodeString(decodeChars("")));
		typeBeamsMap.put(4, decodeString(decodeChars("")));
		typeBeamsMap.put(5, decodeString(decodeChars("")));
		typeBeamsMap.put(6, decodeString(decodeChars("")));
		typeBeamsMap.put(7, decodeString(decodeChars("")));
		typeBeamsMap.put(8, decodeString(decodeChars("")));
		typeBeamsMap.lock();
	}

	Duration(final Pdk fx) {
		this.fx = fx;
	}

	public int getBeams() {
		return beamsTypeMap.get(type);
	}

	public int getDots() {
		return dots;
	}

	public String getType() {
		return type;
	}

	public int getEdus() {
		return edus;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Convert a raw edu value to duration type and dots.
	 * @param edu The edu value.
	 * @return true if everything was valid.
	 */
	public boolean parse(final int edu) {
		boolean result = false;
		try {
			this.edus = edu;
			// try to get the type of the duration and dots
			type = toTypeMap.get(edus);
			dots = dotsMap.get(edus);
			valid = dots >= 0 && type.length() > 0;
			result = valid;
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[2]);
		}
		return result;
	}

	/**
	 * Get the edu's from the given duration type and number of dots.
	 * @param typeString The duration type.
	 * @param dotsInt The number of dots.
	 * @return true if everything was valid.
	 */
	public boolean parse(final String typeString, final int dotsInt) {
		type = typeString;
		dots = dotsInt;
		edus = symbolicEdus(type, dots);
		valid =  edus != 0;
		return valid;
	}

	/**
	 * Convert duration divisions to duration edu's.
	 * @param divisions Number of divisions indicated by the note duration.
	 * @param scoreDivisions Number of divisions per quarter note.
	 * @param element The element holding the scaling ratio, or null.
	 * @return The edu's.
	 */
	public static int getEdus(int divisions, int scoreDivisions, final Element element) {

		int edus = 0;
		if (scoreDivisions != 0) {
			int ratio = 1024; // edu's per quarter note
			edus = (int) Math.round((double) (divisions * ratio) / scoreDivisions);
			if (element == null)
				return edus;

			int numerator = DomTools.getIntText(DomTools.getFirstChild(element, strings[0]));
			int denominator = DomTools.getIntText(DomTools.getFirstChild(element, strings[1]));
			// Only scale when both parts of the ratio are positive
			if (numerator > 0 && denominator > 0) {
				double scaled = (double) (divisions * numerator) / denominator;
				edus = (int) Math.round(scaled * ratio / scoreDivisions);
			}
		}
		return edus;
	}

	/**
	 * Convert duration divisions to duration edu's.
	 * See Duration.getEdus(int, int, Element)
	 * @param divisions See Duration.getEdus(int, int, Element)
	 * @param scoreDivisions See Duration.getEdus(int, int, Element)
	 * @return The edu's.
	 */
	public static int getEdus(int divisions, int scoreDivisions) {
		return getEdus(divisions, scoreDivisions, null);
	}

	/**
	 * Calculate the symbolic duration of a note in edu's based on its duration type and
	 * number of dots
	 * @param typeString The note duration type
	 * @param dotsInt The number of dots
	 * @return The number of edu's
	 */
	public static int symbolicEdus(final String typeString, final int dotsInt) {
		// Get the duration in EDUs
		int edus = fromTypeMap.get(typeString);
		if (edus > 0) {
			int augmentation = edus;
			// Increase the duration by the given number of dots
			for (int i = 0; i < dotsInt; ++i) {
				augmentation /= 2;
				edus += augmentation;
			}
		}
		return edus;
	}

	/**
	 * Convert a beam count to a duration type.
	 * @param beamCount The beam element count in a single note.
	 * @return The duration type.
	 */
	public static String getTypeFromBeams(int beamCount) {
		return typeBeamsMap.get(beamCount);
	}

	interface Type {
		short ONE_THOUSAND_TWENTY_FOURTH = 4;

		short FIVE_HUNDRED_TWELFTH = 8;

		short TWO_HUNDRED_FIFTY_SIXTH = 16;

		short ONE_HUNDRED_TWENTY_EIGHT = 32;

		short SIXTY_FOURTH = 64;

		short THIRTY_SECOND = 128;

		short SIXTEENTH = 256;

		short EIGHTH = 512;

		short QUARTER = 1024;

		short HALF = 2048;

		short WHOLE = 4096;

		short BREVE = 8192;

		short LONG = 16384;
	}

	public static final short SLACK = 48;

	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		while (chars.length == 1) {
			if (chars.length != 0) {
				// A single character gets an extra mask
				chars[0] ^= 40;
				break;
			}
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		final char[] key = new char[] {89, 90, 65, 45, 40};
		int i = 0;
		while (i < chars.length) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
}
