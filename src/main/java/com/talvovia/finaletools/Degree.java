package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;

/**
 * Degree class stores information about a MusicXML degree element
 * with built-in support for Finale symbols.
 *
 */
final class Degree implements Comparable<Degree> {

	/** given value of the degree */
	private final int value;

	/** given alteration of the degree */
	private final int alter;

	/** type of the degree */
	private final String type;

	/** text attribute of the type element */
	private String typeText = ""; // default is ""

	/** true if type text is given */
	private boolean hasTypeText = false;

	/** true if value has a symbol attribute */
	private boolean hasValueSymbol = false;

	/** Name of a symbol whose string should be printed instead of a given value */
	private String valueSymbol = ""; // default is ""

	/** text attribute of the value element */
	private String valueText = ""; // default is ""

	/** true if value has a text attribute */
	private boolean hasValueText = false;

	/** the print attribute of the degree element
	 * rendered into a boolean, default is true, i.e., print object */
	private boolean printObject = true;

	/** attribute of the alter element rendered into a boolean, default is false */
	private boolean plusMinus = false;

	/** this symbol map maps Finale value symbol names into corresponding strings to be printed */
	private static final StringStringHashMap symbols;

	/** encoded element names, attribute names and messages */
	private final static String[] strs = { decode(decode("")), decode(decode("")), decode(decode("")),
			decode(decode("")), decode(decode("")),
			decode(decode("")), decode(decode("")), decode(decode("")),
			decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
			decode(decode("")), decode(decode("")), decode(decode(""))
	};

	static {
		symbols = new StringStringHashMap();
		symbols.put(decode(decode("")), "");
		symbols.put(decode(decode("")), "");
		symbols.put(decode(decode("")), "");
		symbols.put(decode(decode("")), "");
		symbols.put(decode(decode("")), "");
		symbols.lock();
	}

	Degree(Element degree) {
		try {
			Element element;

			element = DomTools.getFirstChild(degree, strs[5]);
				this.type = DomTools.getText(element);
				if (element == null) {
					hasTypeText = false;
					typeText = ""; // default
				} else {
					hasTypeText = element.hasAttribute(strs[2]);
					typeText = element.getAttribute(strs[2]);
				}

			element = DomTools.getFirstChild(degree, strs[3]);
				value = DomTools.getIntText(element);
				if (element == null) {
					hasValueSymbol = false;
					valueSymbol = ""; // default
					hasValueText = false;
					valueText = ""; // default
				} else {
					hasValueSymbol = element.hasAttribute(strs[0]);
					valueSymbol = element.getAttribute(strs[0]);

					hasValueText = element.hasAttribute(strs[2]);
					valueText = element.getAttribute(strs[2]);
				}

			element = DomTools.getFirstChild(degree, strs[8]);
				alter = DomTools.getIntText(element);
				plusMinus = element != null && element.getAttribute(strs[7]).equals(strs[9]);

			printObject = !degree.getAttribute(strs[6]).equals(strs[1]);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strs[4]);
		}
	}

	public int getValue() {
		return value;
	}

	public int getAlter() {
		return alter;
	}

	public String getType() {
		return type;
	}

	public boolean isPrintObject() {
		return printObject;
	}

	/**
	 * Equality is defined by comparing value, alter, and type.
	 * printObject is not compared. 
	 *
	 * @param o
	 * @return
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final Degree degree = (Degree) o;

		if (alter != degree.alter)
			return false;
		if (value != degree.value)
			return false;
		if (type != null ? !type.equals(degree.type) : degree.type != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = value;
		result = 31 * result + alter;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	/**
	 * Sort order depends first on the value. 
	 * If value is the same, the type is used for comparison.
	 * If the type is the same, alter is used for comparison. 
	 * @param degree
	 * @return	negative, 0, or positive depending on sort order
	 */
	public int compareTo(Degree degree) {
		if (value < degree.value) {
			return -1;
		} else if (value > degree.value) {
			return 1;
		}
		final int result = type.compareTo(degree.type);
		if (result != 0) {
			return result;
		}
		if (alter < degree.alter) {
			return -1;
		} else if (alter > degree.alter) {
			return 1;
		} else { 
			return 0;
		}
	}

	/**
	 * Returns a string using the terminology used in MusicXML files.
	 *
	 * @return
	 */
	@Override
	public String toString() {
		final StringBuffer result = new StringBuffer(type);
		result.append('-');
		result.append(value);
		result.append('-');
		result.append(alter);
		return result.toString();
	}

	/**
	 * Returns string for writing to the suffix chunk of a chord name.
	 * Does not add spaces before the string.
	 * If the printObject attribute is yes, the suffix string should be used,
	 * otherwise it should be ignored.
	 * 
	 * @return
	 */
	public String toSuffixString() {
		try {
		String str = "";
		if (hasValueSymbol) str = symbols.get(valueSymbol);
		if (hasValueText) str += valueText;
		if (str.length() == 0) str = Integer.toString(value); // use default value if not symbols and no text

		if (type.equals(strs[13])) {
			if (hasTypeText) return typeText + str;
			else return strs[14] + str;
		}
		switch (alter) {
		case -2:
			return typeText + strs[10] + str;
		case -1: 
			if (plusMinus) return typeText + '-' + str; 
			else return typeText + 'b' + str;
		case 0: 
			if (type.equals(strs[11])) {
				if (hasTypeText) return typeText + str; 
				else return strs[11] + str;
			}
			if (hasTypeText) return typeText + str; 
			else return str;
		case 1: 
			if (plusMinus) return typeText + '+' + str; 
			else return typeText + '#' + str;
		case 2: 
			return typeText + 'x' + str;
		default:
			return typeText + str;
		}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strs[12]);
		}
	}

	/**
	 * First step of decoding a string stored in encoded form.
	 *
	 * @param c encoded string
	 * @return  characters for the second step
	 */
	private static char[] decode(String c) {
		char[] cs = c.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x4f;
		}
		return cs;
	}

	/**
	 * Second step of decoding a string stored in encoded form.
	 *
	 * @param c characters from the first step
	 * @return  decoded string
	 */
	private static String decode(char[] c) {
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 100;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 29;
				break;
			default:
				key = 79;
				break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c).intern();
	}
}
