package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Filter to count up direction elements in the passed in element.  When a
 * direction is encountered, its count is incremented.  Nothing else is
 * accepted.
 */
final class DirectionFilter
    implements NodeFilter {

  /** The count of directions found so far. */
  private int count = 0;
  
  /**
   * Get the number of direction elements found.
   *
   * @return the count
   */
  public int getCount() {
    return this.count;
  }
  
  /**
   * Accept or reject a DOM node into the node set.
   *
   * @param node the candidate to accept or reject
   *
   * @return {@link NodeFilter#FILTER_REJECT} if this is not a direction element
   * or {@link NodeFilter#FILTER_ACCEPT} if it is --- and if we accept, the
   * counter is incremented as well.
   */
  public short acceptNode(Node node) {
    if(node.getNodeType() == Node.ELEMENT_NODE) {
      if(((Element) node).getTagName().equals(tag)) {
        this.count++;
        return NodeFilter.FILTER_ACCEPT;
      }
    }
    
    return NodeFilter.FILTER_REJECT;
  }

  /**
   * Reset the counter.
   */
  public void reset() {
    this.count = 0;
  }

  /** Mask used to unscramble the stored string. */
  private static final char[] KEY = { 62, 117, 91, 117, 64 };

  /**
   * The tag name for a direction element.
   */
  private static final String tag;

  static {
    tag = decode("");
  }

  /**
   * Unmask a stored string with the repeating key.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= KEY[i % KEY.length];
    }
    return new String(chars).intern();
  }
}
