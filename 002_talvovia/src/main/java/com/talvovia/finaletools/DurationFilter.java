/*
 * Counts DOM elements whose tag name is in a fixed, locked set of names; the count grows with each
 * accepted node until reset() is called.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

final class DurationFilter implements NodeFilter {

	private static final StringHashSet elementNames;

	private int count = 0;

	static {
		elementNames = new StringHashSet();
		elementNames.add(decodeString("".toCharArray()));
		elementNames.add(decodeString("".toCharArray()));
		elementNames.add(decodeString("".toCharArray()));
		elementNames.add(decodeString("".toCharArray()));
		elementNames.lock();
	}

	public int getCount() {
		return count;
	}

	/* (non-Javadoc)
	 * @see org.w3c.dom.traversal.NodeFilter#acceptNode(org.w3c.dom.Node)
	 */
	public short acceptNode(final Node node) {
		// The cast requires that only element nodes reach this filter.
		final String name = ((Element)node).getTagName();
		if (elementNames.contains(name)) {
			++count;
			return FILTER_ACCEPT;
		}
		// In a TreeWalker, FILTER_REJECT also skips the rejected element's descendants.
		return FILTER_REJECT;
	}

	public void reset() {
		count = 0;
	}

	/**
	 * XORs each character in place with a five-character key, repeating it by index modulo 5, then
	 * interns the result.
	 */
	private static String decodeString(char[] chars) {
		final char[] key = new char[] {98, 85, 50, 121, 77};
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
