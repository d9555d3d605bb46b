/*
 * Accepts a DOM element only when its tag name is one of four names decoded in the static block,
 * and counts each acceptance. The count grows across every acceptNode call until reset sets it
 * back to zero. A caller that reuses the filter for a new traversal must therefore reset it first.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

final class DurationFilter implements NodeFilter {

    public DurationFilter()
    {
        super();
    }

    // number of accepted elements

    private int count = 0;

    public int getCount() {
        return count;
    }

    private static final StringIntHashMap elementNames = new StringIntHashMap();

    static {
        // Only the keys matter: every value is 0, and acceptNode tests membership alone.
        elementNames.put(decodeText("".toCharArray()), 0);
        elementNames.put(decodeText("".toCharArray()), 0);
        elementNames.put(decodeText("".toCharArray()), 0);
        elementNames.put(decodeText("".toCharArray()), 0);
        elementNames.lock();
    }

    public short acceptNode(Node nodeArg) {
        // Casts the node to Element, so a non-element node throws ClassCastException. Tag names
        // are matched exactly as getTagName returns them.
        String localName = ((Element) nodeArg).getTagName();
        if (elementNames.containsKey(localName)) {
            count++;
            return NodeFilter.FILTER_ACCEPT;
        }
        // FILTER_REJECT makes a TreeWalker skip the node and its whole subtree, while a
        // NodeIterator treats it like FILTER_SKIP.
        return NodeFilter.FILTER_REJECT;
    }

    public void reset() {
        count = 0;
    }

    // Decodes a string literal: XOR with a repeating five-value key
    private static String decodeText(char[] chars) {
        // Uses the same XOR scheme as the decoder in Duration but with its own five key values.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
