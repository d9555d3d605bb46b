/*
 * Static helpers that build, read and edit a W3C DOM tree of XML output: they read text and
 * attributes as numbers with defaults, find elements by tag, attribute or text among direct
 * children or all descendants, append small child elements such as durations, voices and
 * transposes, merge notation subtrees, and write layout attributes converted from EVPUs or scaled
 * font sizes. The tag names, attribute names, XPath pieces, error messages and regex patterns all
 * come from the strings table and the patterns built in the static block. The static useXalan flag
 * picks between XPathAPI queries and hand-written DOM walks in every method that tests it, and the
 * static formatter is reconfigured before each use. Failures are rethrown as DoletRuntimeException
 * with a table message, while number-parsing failures inside the readers quietly fall back to a
 * default instead.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Utility methods for easing DOM programming
 */

final class DomTools {
  /**
   * Attribute names that hasRepeatSound looks for. The static block fills it with the value 1 for
   * each key and then calls lock(); only containsKey is used on it, so the stored values are never
   * read here.
   */
  static private final StringIntHashMap repeatSoundAttributes = new StringIntHashMap();

  /**
   * When true, each method that tests this flag evaluates an XPath expression through XPathAPI;
   * when false it walks the DOM by hand. It starts false, and the two branches of each method must
   * be kept in step whenever either one changes.
   */
  static private boolean useXalan = false;

  /**
   * A single shared formatter pinned to Locale.US, so the decimal separator is always a dot. The
   * maximum-fraction-digits setting carries over between calls, which is why addFontSize and
   * scaleFontSize set it again before every format call.
   */
  static private final NumberFormat formatter = NumberFormat
      .getNumberInstance(Locale.US);

  /**
   * Normalize line breaks to LF. Text made only of line breaks gets a leading
   * hard space; text made only of spaces and line breaks gets its spaces
   * turned into hard spaces.
   * 
   * @param value
   *          String
   * @return formatted string
   */
  static private String formatLineBreaks(String value) {
    try {
      String result = value;
      // The replacements run one after another, each on the previous result. crLf matches are
      // rewritten before cr matches, so two-character breaks are already single LFs when the cr
      // pass runs.
      result = crLf.matcher(result).replaceAll("\n");
      result = cr.matcher(result).replaceAll("\n");
      // Text made only of breaks returns straight away after one U+00A0 is prefixed, so the
      // onlySpaceCrLf step below never sees it.
      if (onlyCrLf.matcher(result).matches()) {
        result = '\u00a0' + result;
        return result;
      }
      if (onlySpaceCrLf.matcher(result).matches()) {
        // Every plain space becomes U+00A0, so text made only of spaces and breaks is not
        // collapsed by whitespace handling further down the line.
        result = result.replace(' ', '\u00a0');
      }
      return result;
    } catch (Exception ex) {
      // A null value fails at the first matcher call and is wrapped like any other failure; every
      // method below follows the same catch-and-wrap pattern with its own table message.
      throw new DoletRuntimeException(ex, strings[81]);
    }
  }

  /**
   * Create an element containing Text
   * 
   * @param document
   *          XML document
   * @param tagName
   *          name for new element
   * @param text
   *          Text for element
   * @param keepLineBreaks
   *          true to normalize line breaks in the text
   * @return new element
   */
  static Element createTextElement(Document document, String tagName,
      String text, boolean keepLineBreaks) {
    try {
      // Matches of ctrlChars are stripped before anything else, so formatLineBreaks only ever sees
      // the cleaned text. A null text fails here and is wrapped.
      String sendText = ctrlChars.matcher(text).replaceAll("");
      if (keepLineBreaks) {
        sendText = formatLineBreaks(sendText);
      }
      Element newElement = document.createElement(tagName);
      // The new element gets exactly one Text child, which is the shape replaceText needs later.
      newElement.appendChild(document.createTextNode(sendText));
      return newElement;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[1]);
    }
  }

  /**
   * Create an element containing Text
   * 
   * @param document
   *          XML document
   * @param tagName
   *          name for new element
   * @param text
   *          Text for element
   * @return new element
   */
  static Element createTextElement(Document document, String tagName,
      String text) {
    return createTextElement(document, tagName, text, false);
  }

  /**
   * Create an element containing numeric Text
   * 
   * @param document
   *          XML document
   * @param tagName
   *          name for new element
   * @param number
   *          int numeric Text for element
   * @return new element
   */
  static Element createTextElement(Document document, String tagName, int number) {
    try {
      Element newElement = document.createElement(tagName);
      // No stripping is needed because Integer.toString yields only an optional sign and digits,
      // for example -12 gives "-12".
      newElement.appendChild(document.createTextNode(Integer.toString(number)));
      return newElement;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[83]);
    }
  }

  /**
   * Replace the text child of an element
   * 
   * @param e
   *          Element parent of text
   * @param text
   *          New text to substitute
   */
  static void replaceText(Element e, String text) {
    try {
      // Only the first child changes, and it must be a Text node. An element whose first child is
      // a comment or an element fails with ClassCastException, and an element with no children
      // fails with NullPointerException; both are wrapped. Elements made by createTextElement meet
      // this rule, and any later text children are left as they were.
      String sendText = ctrlChars.matcher(text).replaceAll("");
      ((Text) e.getFirstChild()).setNodeValue(sendText);
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[40]);
    }
  }

  /**
   * Replace the text child of an element
   * 
   * @param e
   *          Element parent of text
   * @param number
   *          New text to substitute
   */
  static void replaceText(Element e, int number) {
    try {
      ((Text) e.getFirstChild()).setNodeValue(Integer.toString(number));
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[89]);
    }
  }

  /**
   * Set attribute to string after removing control characters
   * 
   * @param e
   *          element
   * @param attrName
   *          attribute name
   * @param attrValue
   *          attribute string setting
   * @param required
   *          true to set the attribute even when the value is empty
   */
  static void setTextAttribute(Element e, String attrName, String attrValue,
      boolean required) {
    try {
      String sAttr = ctrlChars.matcher(attrValue).replaceAll("");
      // With required false, a value that is empty once stripped leaves the element untouched, so
      // an existing attribute of that name keeps its old value rather than being cleared.
      if (required || sAttr.length() > 0) {
        e.setAttribute(attrName, sAttr);
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[9]);
    }
  }

  /**
   * Returns "" for null. Otherwise it joins every Text and CDATA descendant in document order, so
   * <a>1<b>2</b>3</a> gives "123", with no trimming. The owner document must implement
   * DocumentTraversal, or the cast fails and is wrapped.
   */
  static String getText(Node element) {
    try {
      String result = "";
      if (element == null) {
        return result;
      } else if (useXalan) {
        result = XPathAPI.eval(element, strings[51]).str();
      } else {
        // The last argument, true, expands entity references, so text inside them is visited as
        // well.
        NodeIterator iterator = ((DocumentTraversal) element
            .getOwnerDocument()).createNodeIterator(element,
            NodeFilter.SHOW_CDATA_SECTION | NodeFilter.SHOW_TEXT, null, true);
        StringBuffer sb = new StringBuffer();
        Node node;
        while ((node = iterator.nextNode()) != null) {
          sb.append(node.getNodeValue());
        }
        result = sb.toString();
        // Each bareLf match is rewritten to the table entry strings[50] before the hard-space
        // check runs.
        result = bareLf.matcher(result).replaceAll(strings[50]);
        // When the whole result matches onlyHardSpaceCrLf, hardSpace matches become plain spaces.
        // This is the opposite direction to the space-to-U+00A0 replacement made in the
        // onlySpaceCrLf branch of formatLineBreaks.
        if (onlyHardSpaceCrLf.matcher(result).matches()) {
          result = hardSpace.matcher(result).replaceAll(" ");
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[49]);
    }
  }

  /**
   * Parses the trimmed text as a double and rounds it, so "2.6" gives 3, "-2.5" gives -2
   * (Math.round rounds halves up) and "1e2" gives 100; blank or unparsable text returns def.
   * Math.round yields a long and the int cast keeps only its low 32 bits, so "3e9" comes back
   * negative.
   */
  static int getIntText(Node element, int def) {
    try {
      String text = DomTools.getText(element).trim();
      if (text.length() == 0) {
        return def;
      } else
        try {
          return (int) Math.round(Double.parseDouble(text));
        } catch (NumberFormatException ex) {
        }
      return def;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[46]);
    }
  }

  /**
   * With a default of 0, a null element, empty text and non-numeric text all look like a real 0;
   * call isInteger first when the difference matters.
   */
  static int getIntText(Node element) {
    return DomTools.getIntText(element, 0);
  }

  /**
   * Stricter than getIntText: parseInt accepts only an optional sign and digits, so "2.0" and
   * "1e2" give false even though getIntText reads them as 2 and 100. Values outside the int range
   * also give false.
   */
  static boolean isInteger(Node element) {
    try {
      String text = DomTools.getText(element).trim();
      if (text.length() == 0) {
        return false;
      } else
        try {
          Integer.parseInt(text);
          return true;
        } catch (NumberFormatException ex) {
        }
      return false;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[12]);
    }
  }

  /**
   * Same rule as isInteger but limited to -32768..32767, so "40000" gives false.
   */
  static boolean isShort(Node element) {
    try {
      String text = DomTools.getText(element).trim();
      if (text.length() == 0) {
        return false;
      } else
        try {
          Short.parseShort(text);
          return true;
        } catch (NumberFormatException ex) {
        }
      return false;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[12]);
    }
  }

  /**
   * Rounds as getIntText does, then casts the long to short, keeping its low 16 bits, so "40000"
   * gives -25536; isShort can guard against this.
   */
  static short getShortText(Node element, short def) {
    try {
      String text = DomTools.getText(element).trim();
      if (text.length() == 0) {
        return def;
      } else
        try {
          return (short) Math.round(Double.parseDouble(text));
        } catch (NumberFormatException ex) {
        }
      return def;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[85]);
    }
  }

  static short getShortText(Node element) {
    return DomTools.getShortText(element, (short) 0);
  }

  /**
   * Double.parseDouble also accepts forms such as "NaN", "Infinity" and a trailing "d" or "f", so
   * these return parsed values rather than def.
   */
  static double getDoubleText(Node element, double def) {
    try {
      String text = DomTools.getText(element).trim();
      if (text.length() == 0) {
        return def;
      } else
        try {
          return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
        }
      return def;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[27]);
    }
  }

  static double getDoubleText(Node element) {
    return DomTools.getDoubleText(element, 0.0);
  }

  /**
   * For non-blank text, true exactly when getDoubleText would return a parsed value instead of its
   * default.
   */
  static boolean isDouble(Node element) {
    try {
      String text = DomTools.getText(element).trim();
      if (text.length() == 0) {
        return false;
      } else
        try {
          Double.parseDouble(text);
          return true;
        } catch (NumberFormatException ex) {
        }
      return false;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[45]);
    }
  }

  /**
   * getAttribute returns "" for an absent attribute, so a missing attribute and an empty one both
   * return def.
   */
  static double getDoubleAttribute(Element e, String attrName, double def) {
    try {
      String attr = e.getAttribute(attrName);
      if (attr.length() == 0) {
        return def;
      } else
        try {
          return Double.parseDouble(attr);
        } catch (NumberFormatException ex) {
        }
      return def;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[13]);
    }
  }

  static double getDoubleAttribute(Element e, String attrName) {
    return DomTools.getDoubleAttribute(e, attrName, 0.0);
  }

  /**
   * Rounds like getIntText, so an attribute of "12.5" gives 13 and "-0.5" gives 0.
   */
  static int getIntAttribute(Element e, String attrName, int def) {
    try {
      String attr = e.getAttribute(attrName);
      if (attr.length() == 0) {
        return def;
      } else
        try {
          return (int) Math.round(Double.parseDouble(attr));
        } catch (NumberFormatException ex) {
        }
      return def;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[58]);
    }
  }

  static int getIntAttribute(Element e, String attrName) {
    return DomTools.getIntAttribute(e, attrName, 0);
  }

  /**
   * Same rounding and 16-bit cast as getShortText, applied to an attribute value.
   */
  static short getShortAttribute(Element e, String attrName, short def) {
    try {
      String attr = e.getAttribute(attrName);
      if (attr.length() == 0) {
        return def;
      } else
        try {
          return (short) Math.round(Double.parseDouble(attr));
        } catch (NumberFormatException ex) {
        }
      return def;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[29]);
    }
  }

  static short getShortAttribute(Element e, String attrName) {
    return DomTools.getShortAttribute(e, attrName, (short) 0);
  }

  /**
   * Get the text of an alteration
   * 
   * @param e
   *          DOM Element
   * @return alteration text
   */
  static String getAlterText(Element e) {
    try {
      // The text is read through getIntText, so blank or unparsable text becomes 0 and falls to
      // the default branch; only -2 returns a table entry.
      switch (DomTools.getIntText(e)) {
      case -2:
        return strings[61];
      case -1:
        return "";
      case 1:
        return "";
      case 2:
        return "";
      default:
        return "";
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[62]);
    }
  }

  /**
   * Tells absence apart from emptiness: an attribute that is present with an empty value returns
   * that value, and only a missing attribute returns def.
   */
  static String getAttributeWithDefault(Element e, String name, String def) {
    try {
      Attr a = e.getAttributeNode(name);
      if (a == null) {
        return def;
      }
      return e.getAttribute(name);
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[48]);
    }
  }

  /**
   * Counts only element nodes among the direct children and ignores text, whitespace and comments,
   * so <p> <a/> x <b/></p> gives 2.
   */
  static int getElementChildCount(Element parent) {
    try {
      NodeList children = parent.getChildNodes();
      int count = 0;
      for (int i = 0, l = children.getLength(); i < l; i++) {
        if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
          count++;
        }
      }
      return count;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[103]);
    }
  }

  /**
   * Walks down from e while each level has exactly one element child. A child with no child nodes
   * at all is returned, so <e><a/></e> gives a. A child that has any child nodes, even only text,
   * is stepped into, and a level with no element children ends the walk and returns that level
   * unless it is e itself: <e><a>x</a></e> gives a, while <e>x</e> gives null.
   */
  static Element getSingleLeaf(Element e) {
    try {
      Element result = null;
      Element previous = e;
      while (result == null && previous != null) {
        Element child = null;
        NodeList children = previous.getChildNodes();
        int elementCount = 0;
        for (int i = 0, l = children.getLength(); i < l; i++) {
          Node c = children.item(i);
          if (c.getNodeType() == Node.ELEMENT_NODE) {
            elementCount++;
            child = (Element) c;
          }
        }
        if (elementCount == 1 && child != null) {
          if (child.hasChildNodes()) {
            previous = child;
          } else {
            result = child;
          }
        } else {
          // Reached when a level does not have exactly one element child. With two or more, child
          // is set, so the result is null; with none below a descendant, that descendant is the
          // leaf.
          return (child == null && e != previous) ? previous : null;
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[74]);
    }
  }

  /**
   * Returns the first descendant with the tag in document order, or null. getElementsByTagName
   * searches below e only, so e itself never matches.
   */
  static Element getFirstOfAll(Element e, String tag) {
    try {
      Element result = null;
      if (useXalan) {
        result = (Element) XPathAPI.selectSingleNode(e, strings[4] + tag);
      } else {
        NodeList descendants = e.getElementsByTagName(tag);
        if (descendants.getLength() != 0) {
          result = (Element) descendants.item(0);
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[5]);
    }
  }

  /**
   * Returns the first direct element child, skipping text and comments, or null when e has none.
   */
  static Element getFirstChild(Element e) {
    try {
      NodeList descendants = e.getChildNodes();
      for (int i = 0, l = descendants.getLength(); i < l; i++) {
        Node child = descendants.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          return (Element) child;
        }
      }
      return null;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[41]);
    }
  }

  /**
   * The DOM branch scans every descendant with the tag in document order and keeps the first whose
   * parent is e. It returns the same node as the limitToChild branch of the next overload, but it
   * may visit a whole subtree, and a tag of "*" matches any name here.
   */
  static Element getFirstChild(Element e, String tag) {
    try {
      if (useXalan) {
        return (Element) XPathAPI.selectSingleNode(e, tag);
      } else {
        NodeList descendants = e.getElementsByTagName(tag);
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          Element child = (Element) descendants.item(i);
          if (child.getParentNode() == e) {
            return child;
          }
        }
        return null;
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[41]);
    }
  }

  static Element getFirstChild(Element e, String tag, boolean limitToChild) {
    try {
      // Compares tag names on direct children only, with no subtree scan; here "*" is taken
      // literally.
      if (limitToChild) {
        NodeList descendants = e.getChildNodes();
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          Node child = descendants.item(i);
          if (child.getNodeType() == Node.ELEMENT_NODE
              && ((Element) child).getTagName().equals(tag)) {
            return (Element) child;
          }
        }
        return null;
      } else {
        return getFirstChild(e, tag);
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[22]);
    }
  }

  /**
   * Returns the first descendant with the tag on which the attribute is present at all, whatever
   * its value, even an empty one.
   */
  static Element getFirstWithAttr(Element e, String tag, String attrName) {
    try {
      Element result = null;
      if (useXalan) {
        StringBuffer path = new StringBuffer(strings[4]);
        path.append(tag);
        path.append(strings[7]);
        path.append(attrName);
        path.append("");
        result = (Element) XPathAPI.selectSingleNode(e, path.toString());
      } else {
        NodeList descendants = e.getElementsByTagName(tag);
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          Element child = (Element) descendants.item(i);
          if (child.getAttributeNode(attrName) != null) {
            result = child;
            break;
          }
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[8]);
    }
  }

  /**
   * Each item is cast to Element, so the list must hold elements only, such as one from
   * getElementsByTagName. Because getAttribute returns "" for a missing attribute, an empty value
   * also matches elements that lack the attribute.
   */
  static Element getFirstWithAttr(NodeList descendants, String attrName,
                                  String value) {
    try {
      Element result = null;
      for (int i = 0, l = descendants.getLength(); i < l; i++) {
        Element child = (Element) descendants.item(i);
        if (child.getAttribute(attrName).equals(value)) {
          result = child;
          break;
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[8]);
    }
  }

  static Element getFirstWithAttr(Element e, String tag, String attrName,
                                  String value) {
    try {
      Element result = null;
      if (useXalan) {
        StringBuffer path = new StringBuffer(strings[4]);
        path.append(tag);
        path.append(strings[7]);
        path.append(attrName);
        path.append(strings[24]);
        path.append(value);
        path.append(strings[26]);
        result = (Element) XPathAPI.selectSingleNode(e, path.toString());
      } else {
        NodeList descendants = e.getElementsByTagName(tag);
        // The DOM branch shares its matching loop with the NodeList overload above.
        result = getFirstWithAttr(descendants, attrName, value);
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[8]);
    }
  }

  static Element getFirstWithAttr(Element e, String tag, String attrName,
                                  int value) {
    // Matching is by text, so 3 matches "3" but not "03" or "3.0".
    return DomTools.getFirstWithAttr(e, tag, attrName, Integer.toString(value));
  }

  /**
   * Looks at direct children only and needs both the tag and the attribute to be present.
   */
  static Element getFirstChildWithAttr(Element e, String tag, String attrName) {
    try {
      Element result = null;
      if (useXalan) {
        StringBuffer path = new StringBuffer(tag);
        path.append(strings[7]);
        path.append(attrName);
        path.append("");
        result = (Element) XPathAPI.selectSingleNode(e, path.toString());
      } else {
        NodeList descendants = e.getChildNodes();
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          if (descendants.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element child = (Element) descendants.item(i);
            if (child.getTagName().equals(tag)
                && child.getAttributeNode(attrName) != null) {
              result = child;
              break;
            }
          }
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[25]);
    }
  }

  static Element getFirstChildWithAttr(Element e, String tag, String attrName,
                                       String value) {
    try {
      Element result = null;
      if (useXalan) {
        StringBuffer path = new StringBuffer(tag);
        path.append(strings[7]);
        path.append(attrName);
        path.append(strings[24]);
        path.append(value);
        path.append(strings[26]);
        result = (Element) XPathAPI.selectSingleNode(e, path.toString());
      } else {
        // Direct children whose tag matches and whose attribute equals value exactly; a missing
        // attribute is compared as an empty value.
        NodeList descendants = e.getChildNodes();
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          if (descendants.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element child = (Element) descendants.item(i);
            if (child.getTagName().equals(tag)
                && child.getAttribute(attrName).equals(value)) {
              result = child;
              break;
            }
          }
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[25]);
    }
  }

  static Element getFirstChildWithAttr(Element e, String tag, String attrName,
                                       int value) {
    return DomTools.getFirstChildWithAttr(e, tag, attrName,
        Integer.toString(value));
  }

  /**
   * Compares the whole, untrimmed getText of each descendant with value. Text " 3" does not match
   * "3", and <x>3<y>4</y></x> reads as "34"; the bareLf rewriting in getText also applies before
   * the comparison.
   */
  static Element getFirstWithValue(Element e, String tag, String value) {
    try {
      Element result = null;
      if (useXalan) {
        StringBuffer path = new StringBuffer(strings[4]);
        path.append(tag);
        path.append(strings[66]);
        path.append(value);
        path.append(strings[26]);
        result = (Element) XPathAPI.selectSingleNode(e, path.toString());
      } else {
        NodeList descendants = e.getElementsByTagName(tag);
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          Element child = (Element) descendants.item(i);
          if (getText(child).equals(value)) {
            result = child;
            break;
          }
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[65]);
    }
  }

  static Element getFirstWithValue(Element e, String tag, int value) {
    // The number is turned into decimal text and then matched exactly, so 7 does not match text
    // "07".
    return DomTools.getFirstWithValue(e, tag, Integer.toString(value));
  }

  static Element getFirstWithValue(Element e, String tag, short value) {
    return DomTools.getFirstWithValue(e, tag, Short.toString(value));
  }

  /**
   * Direct-children version of getFirstWithValue, with the same exact comparison of getText
   * against value.
   */
  static Element getFirstChildWithValue(Element e, String tag, String value) {
    try {
      Element result = null;
      if (useXalan) {
        StringBuffer path = new StringBuffer(tag);
        path.append(strings[44]);
        path.append(value);
        path.append(strings[26]);
        result = (Element) XPathAPI.selectSingleNode(e, path.toString());
      } else {
        NodeList descendants = e.getChildNodes();
        for (int i = 0, l = descendants.getLength(); i < l; i++) {
          if (descendants.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element child = (Element) descendants.item(i);
            if (child.getTagName().equals(tag) && getText(child).equals(value)) {
              result = child;
              break;
            }
          }
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[25]);
    }
  }

  static Element getFirstChildWithValue(Element e, String tag, int value) {
    return DomTools.getFirstChildWithValue(e, tag, Integer.toString(value));
  }

  static Element getFirstChildWithValue(Element e, String tag, short value) {
    return DomTools.getFirstChildWithValue(e, tag, Short.toString(value));
  }

  /**
   * Returns a child only when e has exactly one element child and that child has the tag. With tag
   * a, <p><a/></p> gives a, while <p><a/><b/></p> and <p><b/></p> both give null.
   */
  static Element getOneChild(Element e, String tag) {
    try {
      Element result = null;
      NodeList children = e.getChildNodes();
      int elementCount = 0;
      int nameCount = 0;
      for (int i = 0, l = children.getLength(); i < l; i++) {
        Node c = children.item(i);
        if (c.getNodeType() == Node.ELEMENT_NODE) {
          elementCount++;
          result = (Element) c;
          if (result.getTagName().equals(tag)) {
            nameCount++;
          } else {
            result = null;
          }
        }
      }
      return (nameCount != 1 || elementCount != nameCount) ? null : result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[82]);
    }
  }

  /**
   * Collects, in document order, each element that ElemAttrFilter accepts for tag, attr and value.
   * e itself is checked too, because a NodeIterator starts at its root. Returns an empty array
   * rather than null when nothing matches, and the owner document must support DocumentTraversal.
   */
  static Element[] getAllWithAttr(Element e, String tag, String attr,
                                  String value) {
    try {
      NodeIterator iterator = ((DocumentTraversal) e.getOwnerDocument())
          .createNodeIterator(e, NodeFilter.SHOW_ELEMENT,
              new ElemAttrFilter(tag, attr, value), true);
      Element result;
      ArrayList<Element> l = new ArrayList<Element>();
      int count = 0;
      while ((result = (Element) iterator.nextNode()) != null) {
        l.add(result);
        count++;
      }
      Element[] returning = new Element[count];
      for (int i = 0; i < count; i++) {
        returning[i] = l.get(i);
      }
      return returning;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[0]);
    }
  }

  /**
   * Any Node may be passed, for example a Text node, to find the element after it; text and
   * comment siblings are skipped, and null is returned at the end of the list.
   */
  static Element nextElementSibling(Node sibling) {
    try {
      Element result = null;
      if (useXalan) {
        result = (Element) XPathAPI.selectSingleNode(sibling,
            strings[64]);
      } else {
        Node sib = sibling.getNextSibling();
        while (sib != null) {
          if (sib.getNodeType() == Node.ELEMENT_NODE) {
            result = (Element) sib;
            break;
          }
          sib = sib.getNextSibling();
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[63]);
    }
  }

  /**
   * Mirror of nextElementSibling, walking backwards over earlier siblings.
   */
  static Element previousElementSibling(Node sibling) {
    try {
      Element result = null;
      if (useXalan) {
        result = (Element) XPathAPI.selectSingleNode(sibling,
            strings[79]);
      } else {
        Node sib = sibling.getPreviousSibling();
        while (sib != null) {
          if (sib.getNodeType() == Node.ELEMENT_NODE) {
            result = (Element) sib;
            break;
          }
          sib = sib.getPreviousSibling();
        }
      }
      return result;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[80]);
    }
  }

  /**
   * Add note notations to cumulative list
   * 
   * @param notations
   *          notations in accumulated form
   * @param addNotations
   *          a new set of notations to add
   */
  static void addNotations(Element notations, Element addNotations) {
    try {
      boolean newNotations = false;
      // addTo becomes the first strings[34] descendant of notations. A merge into it is tried only
      // if neither it nor addNotations holds a strings[31] or strings[33] descendant, checked in
      // that order.
      Element addTo = DomTools.getFirstOfAll(notations, strings[34]);
      if (addTo != null) {
        Element addAt = DomTools.getFirstOfAll(addTo, strings[31]);
        if (addAt == null) {
          addAt = DomTools.getFirstOfAll(addTo, strings[33]);
          if (addAt == null) {
            addAt = DomTools.getFirstOfAll(addNotations, strings[31]);
            if (addAt == null) {
              addAt = DomTools.getFirstOfAll(addNotations, strings[33]);
            }
          }
        }
        // Any such find drops addTo, which sends control to the insert branch below.
        if (addAt != null) {
          addTo = null;
        }
      }
      // Here addNotations itself is moved, not copied, into notations before the first strings[35]
      // descendant, or appended last when there is none, since insertBefore with a null reference
      // appends. newNotations then skips the merge loop.
      if (addTo == null) {
        addTo = addNotations;
        newNotations = true;
        notations.insertBefore(addNotations, DomTools.getFirstOfAll(notations,
            strings[35]));
      }
      if (!newNotations) {
        // Merge loop: every child node of addNotations, text included, is deep-cloned into addTo,
        // so addNotations stays where it was and is left unchanged.
        NodeList children = addNotations.getChildNodes();
        for (int i = 0, l = children.getLength(); i < l; i++) {
          Node child = children.item(i);
          Element fermata = null;
          String childName;
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            fermata = (Element) child;
            childName = fermata.getTagName();
          } else {
            childName = "";
          }
          // Children tagged strings[39], strings[36] or strings[37] are merged into the first
          // same-named element under addTo by cloning their own child nodes into it; if there is
          // no such element, the whole child is cloned instead.
          if (childName.equals(strings[39]) || childName.equals(strings[36])
              || childName.equals(strings[37])) {
            Element end = getFirstOfAll(addTo, childName);
            // A strings[37] child is never merged when either the existing element or the incoming
            // one holds a strings[32] descendant; it is then appended as a separate copy.
            if (end != null && childName.equals(strings[37])) {
              Element tremolo = DomTools
                  .getFirstOfAll(end, strings[32]);
              if (tremolo == null && fermata != null) {
                tremolo = DomTools.getFirstOfAll(fermata,
                    strings[32]);
              }
              if (tremolo != null) {
                end = null;
              }
            }
            if (end == null) {
              addTo.appendChild(child.cloneNode(true));
            } else {
              NodeList sublist = child.getChildNodes();
              for (int j = 0, c = sublist.getLength(); j < c; j++) {
                end.appendChild(sublist.item(j).cloneNode(true));
              }
            }
          } else {
            addTo.appendChild(child.cloneNode(true));
          }
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[38]);
    }
  }

  /**
   * Does nothing for null. Otherwise it appends a strings[3] text element holding the number,
   * negative values included; getDuration reads the same tag back.
   */
  static void appendDuration(Element e, int duration) {
    try {
      if (e == null) {
        return;
      }
      e.appendChild(createTextElement(e.getOwnerDocument(), strings[3], duration));
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[57]);
    }
  }

  /**
   * Reads the first direct strings[3] child. A null e, a missing child, blank or unparsable text
   * and negative numbers all give 0, so "-5" gives 0 and "7.6" gives 8.
   */
  static int getDuration(Element e) {
    try {
      if (e == null) {
        return 0;
      }
      Element durationE = getFirstChild(e, strings[3]);
      if (durationE == null) {
        return 0;
      } else {
        int duration = getIntText(durationE);
        return duration >= 0 ? duration : 0;
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[2]);
    }
  }

  /**
   * Appends the strings[60] element for any number, including 0 and negatives, unlike appendStaff.
   */
  static void appendVoice(Element e, int voiceNumber) {
    try {
      if (e == null) {
        return;
      }
      e.appendChild(createTextElement(e.getOwnerDocument(), strings[60], voiceNumber));
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[59]);
    }
  }

  /**
   * Only positive staff numbers are written; 0 or less appends nothing.
   */
  static void appendStaff(Element e, int staffNumber) {
    try {
      if (e == null) {
        return;
      } else if (staffNumber > 0) {
        e.appendChild(createTextElement(e.getOwnerDocument(), strings[93],
            staffNumber));
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[94]);
    }
  }

  /**
   * Builds a strings[88] element holding one duration child and adds it at the end of e.
   */
  static void appendBackup(Element e, int duration) {
    try {
      if (e == null) {
        return;
      }
      Element backup = e.getOwnerDocument().createElement(strings[88]);
      appendDuration(backup, duration);
      e.appendChild(backup);
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[87]);
    }
  }

  /**
   * Same shape as appendBackup but with the strings[42] element.
   */
  static void appendForward(Element e, int duration) {
    try {
      if (e == null) {
        return;
      }
      Element forward = e.getOwnerDocument().createElement(strings[42]);
      appendDuration(forward, duration);
      e.appendChild(forward);
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[43]);
    }
  }

  /**
   * The children go in this order: duration, then voice.
   */
  static void appendForward(Element e, int duration, int voice) {
    try {
      if (e == null) {
        return;
      }
      Element forward = e.getOwnerDocument().createElement(strings[42]);
      appendDuration(forward, duration);
      appendVoice(forward, voice);
      e.appendChild(forward);
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[43]);
    }
  }

  /**
   * Creates a transpose element
   * 
   * @param document
   *          Xml document
   * @param chromatic
   *          chromatic steps
   * @param diatonic
   *          diatonic steps
   * @param octaves
   *          octave change
   * @param always
   *          true to write the octave change even when it is zero
   * @return transpose element
   */
  static Element createTranspose(Document document, int chromatic,
                                 int diatonic, int octaves, boolean always) {
    try {
      // Always writes the chromatic child and then the diatonic child, even when they are 0; the
      // octave child follows only when it is non-zero or always is true, so (2, 1, 0, false) gives
      // two children. The same strings[17] tag is one of those getClefInsertPoint and
      // getStaffDetailsInsertPoint stop at.
      Element transpose = document.createElement(strings[17]);
      transpose.appendChild(createTextElement(document, strings[72], chromatic));
      transpose.appendChild(createTextElement(document, strings[71], diatonic));
      if (octaves != 0 || always) {
        transpose
            .appendChild(createTextElement(document, strings[73], octaves));
      }
      return transpose;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[70]);
    }
  }

  /**
   * Find location for adding clef to musicXML part
   * 
   * @param e
   *          element
   * @return insertion point for a clef
   */
  static Element getClefInsertPoint(Element e) {
    try {
      if (e == null) {
        return null;
      } else if (useXalan) {
        return (Element) XPathAPI.selectSingleNode(e, strings[19]);
      } else {
        // The DOM branch walks the list in document order and returns the first element whose tag
        // is one of four table entries, the transpose tag among them; it returns null when none is
        // found.
        NodeList children = e.getElementsByTagName("");
        for (int i = 0, l = children.getLength(); i < l; i++) {
          Element child = (Element) children.item(i);
          String tagName = child.getTagName();
          if (tagName.equals(strings[20]) || tagName.equals(strings[17])
              || tagName.equals(strings[21]) || tagName.equals(strings[16])) {
            return child;
          }
        }
      }
      return null;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[18]);
    }
  }

  /**
   * Find location for adding symbols to musicXML direction
   * 
   * @param e
   *          element
   * @return insertion point
   */
  static Element getDirectionInsertPoint(Element e) {
    try {
      if (e == null) {
        return null;
      } else if (useXalan) {
        return (Element) XPathAPI.selectSingleNode(e, strings[75]);
      } else {
        // Only direct children are examined; the first tagged strings[76] or strings[42], the tag
        // appendForward creates, is returned.
        NodeList children = e.getChildNodes();
        for (int i = 0, l = children.getLength(); i < l; i++) {
          Node child = children.item(i);
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element directionChild = (Element) child;
            String tagName = directionChild.getTagName();
            if (tagName.equals(strings[76]) || tagName.equals(strings[42])) {
              return directionChild;
            }
          }
        }
      }
      return null;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[77]);
    }
  }

  /**
   * get insertion point within a staff Details element
   * 
   * @param e
   *          element within staff details
   * @return insertion point
   */
  static Element getStaffDetailsInsertPoint(Element e) {
    try {
      if (e == null) {
        return null;
      } else if (useXalan) {
        return (Element) XPathAPI.selectSingleNode(e, strings[68]);
      } else {
        // Same search as getClefInsertPoint, but with three tags, strings[20] not among them.
        NodeList children = e.getElementsByTagName("");
        for (int i = 0, l = children.getLength(); i < l; i++) {
          Element child = (Element) children.item(i);
          String tagName = child.getTagName();
          if (tagName.equals(strings[17]) || tagName.equals(strings[21])
              || tagName.equals(strings[16])) {
            return child;
          }
        }
      }
      return null;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex,
          strings[69]);
    }
  }

  /**
   * Builds a strings[55] element holding offset and inserts it only when e is tagged strings[54].
   * partToXml.setAnyOffset(true) still runs for any non-null e, even when the tag does not match
   * and nothing is inserted.
   */
  static void insertOffset(Element e, int offset, PartToXml partToXml) {
    try {
      if (e == null) {
        return;
      }
      Element offsetE = createTextElement(e.getOwnerDocument(), strings[55], offset);
      if (e.getTagName().equals(strings[54])) {
        if (useXalan) {
          e.insertBefore(offsetE, (Element) XPathAPI.selectSingleNode(e,
              strings[56]));
        } else {
          NodeList children = e.getElementsByTagName(strings[52]);
          if (children.getLength() > 0) {
            // The element goes straight after the last strings[52] descendant; if that one has no
            // next sibling, insertBefore with null appends it.
            e.insertBefore(offsetE, ((Element) children.item(children
                .getLength() - 1)).getNextSibling());
          } else {
            // With no strings[52] descendants the element goes first; for an empty e, the null
            // reference makes insertBefore append it.
            e.insertBefore(offsetE, e.getFirstChild());
          }
        }
      }
      partToXml.setAnyOffset(true);
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[53]);
    }
  }

  static void setPlacement(Element e, String placement) {
    try {
      if (e == null) {
        return;
      } else if (e.getTagName().equals(strings[102])) {
        if (placement.equals(strings[97])) {
          e.setAttribute(strings[100], strings[96]);
        } else if (placement.equals(strings[95])) {
          e.setAttribute(strings[100], strings[99]);
        } else {
          return;
        }
      } else if (placement.length() > 0) {
        // Other elements take strings[98] copied as given when it is not empty; a null placement
        // throws and is wrapped.
        e.setAttribute(strings[98], placement);
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[101]);
    }
  }

  static boolean hasRepeatSound(Element e) {
    try {
      Element result = null;
      if (e == null) {
        return false;
      } else if (useXalan) {
        result = (Element) XPathAPI.selectSingleNode(e, strings[107]);
      } else {
        // The DOM branch gives true when the first direct strings[106] child has any attribute
        // whose name is a key of repeatSoundAttributes; attribute values are not looked at.
        Element sound = getFirstChild(e, strings[106]);
        if (sound != null) {
          NamedNodeMap attrs = sound.getAttributes();
          for (int i = 0, l = attrs.getLength(); i < l; i++) {
            Attr a = (Attr) attrs.item(i);
            if (repeatSoundAttributes.containsKey(a.getName())) {
              return true;
            }
          }
        }
      }
      return result != null;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[105]);
    }
  }

  /**
   * Adds up the element children of every strings[52] descendant, so one with an element plus
   * whitespace and another with two elements gives 3.
   */
  static int getDirectionTypeChildCount(Element element) {
    try {
      int count = 0;
      NodeList directionTypes = element.getElementsByTagName(strings[52]);
      for (int i = 0, l = directionTypes.getLength(); i < l; i++) {
        NodeList children = ((Element) directionTypes.item(i)).getChildNodes();
        for (int j = 0, c = children.getLength(); j < c; j++) {
          if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
            count++;
          }
        }
      }
      return count;
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex,
          strings[67]);
    }
  }

  static void addDirectionPosition(Element e, int x, int y, boolean def) {
    try {
      if (e == null) {
        return;
      }
      boolean xSet = false;
      // For an int x, the test |x| > 2.5 means |x| >= 3, so x = 2 is written only when def is
      // true.
      boolean needX = def || Math.abs(x) > 2.5;
      // strings[6] is the attribute addDefaultX writes and strings[30] the one addRelativeX
      // writes; x is written as given here, with no EVPU conversion.
      String xType = def ? strings[6] : strings[30];
      NodeList directionTypes = e.getElementsByTagName(strings[52]);
      for (int i = 0, l = directionTypes.getLength(); i < l; i++) {
        NodeList children = ((Element) directionTypes.item(i)).getChildNodes();
        // only the first element child of each direction type is positioned
        for (int j = 0, c = children.getLength(); j < c; j++) {
          Node child = children.item(j);
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element textNode = (Element) child;
            // x goes only onto the first positioned element and overwrites any earlier value; y,
            // strings[10] as in addDefaultY, goes onto the first element of every strings[52]
            // descendant but never replaces an existing value.
            if (!xSet && needX) {
              textNode.setAttribute(xType, Integer.toString(x));
              xSet = true;
            }
            if (!textNode.hasAttribute(strings[10])) {
              textNode.setAttribute(strings[10], Integer.toString(y));
            }
            break;
          }
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[91]);
    }
  }

  static void addDirectionXPosition(Element e, int x) {
    try {
      if (e == null) {
        return;
      } else if (Math.abs(x) > 2.5) {
        NodeList directionTypes = e.getElementsByTagName(strings[52]);
        directions: for (int i = 0, l = directionTypes.getLength(); i < l; i++) {
          NodeList children = ((Element) directionTypes.item(i))
              .getChildNodes();
          for (int j = 0, c = children.getLength(); j < c; j++) {
            Node child = children.item(j);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
              Element textNode = (Element) child;
              textNode.setAttribute(strings[30], Integer.toString(x));
              break directions;
            }
          }
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[104]);
    }
  }

  static void addDirectionYPosition(Element e, int y) {
    try {
      if (e == null) {
        return;
      } else if (Math.abs(y) > 5) {
        NodeList directionTypes = e.getElementsByTagName(strings[52]);
        directions: for (int i = 0, l = directionTypes.getLength(); i < l; i++) {
          NodeList children = ((Element) directionTypes.item(i))
              .getChildNodes();
          for (int j = 0, c = children.getLength(); j < c; j++) {
            Node child = children.item(j);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
              Element textNode = (Element) child;
              if (!textNode.hasAttribute(strings[23])) {
                textNode.setAttribute(strings[23], Integer.toString(y));
              }
              break directions;
            }
          }
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[90]);
    }
  }

  /**
   * Set an attribute in tenths from an offset in EVPUs
   * 
   * @param e
   *          element (may be null)
   * @param attr
   *          attribute name to set to the rounded value in tenths
   * @param evpus
   *          offset in EVPUs
   * @param minimum
   *          Smallest size to be noted
   */
  static private void addPositionFromEvpus(Element e, String attr,
                                           double evpus, int minimum) {
    try {
      if (e == null) {
        return;
      } else {
        // The minimum is tested on the raw EVPUs before they are divided by 2.4 and rounded. With
        // minimum 12, 11.9 is skipped and 12 gives "5". With minimum 0, 30 gives "13" (12.5 rounds
        // up), -30 gives "-12", and 1 still writes "0". Any earlier value is overwritten.
        double lines = evpus;
        if (Math.abs(lines) >= minimum) {
          e.setAttribute(attr, Long.toString(Math.round(lines / 2.4)));
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex,
          strings[11]);
    }
  }

  /**
   * Add a horizontal offset from margin
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          horizontal offset from margin in EVPUs
   */
  static void addDefaultX(Element e, double evpus) {
    // Minimum 0, so any value is written, 0 included.
    addPositionFromEvpus(e, strings[6], evpus, 0);
  }

  /**
   * Add a vertical offset from staff origin
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          vertical offset from staff origin in EVPUs
   */
  static void addDefaultY(Element e, double evpus) {
    addPositionFromEvpus(e, strings[10], evpus, 0);
  }

  /**
   * Add an end length
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          end length in EVPUs
   */
  static void addEndLength(Element e, double evpus) {
    addPositionFromEvpus(e, strings[78], evpus, 0);
  }

  /**
   * Add a horizontal offset from notehead
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          horizontal offset from notehead in EVPUs
   * @param minimum
   *          Smallest size to be noted
   */
  static void addRelativeX(Element e, double evpus, int minimum) {
    addPositionFromEvpus(e, strings[30], evpus, minimum);
  }

  /**
   * Add a horizontal offset from notehead
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          horizontal offset from notehead in EVPUs
   */
  static void addRelativeX(Element e, double evpus) {
    // The default minimum of 12 EVPUs equals 5 tenths after conversion; smaller offsets are left
    // out.
    addPositionFromEvpus(e, strings[30], evpus, 12);
  }

  /**
   * Add a vertical offset from notehead
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          vertical offset from notehead in EVPUs
   * @param minimum
   *          Smallest size to be noted
   */
  static void addRelativeY(Element e, double evpus, int minimum) {
    addPositionFromEvpus(e, strings[23], evpus, minimum);
  }

  /**
   * Add a vertical offset from notehead
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          vertical offset from notehead in EVPUs
   */
  static void addRelativeY(Element e, double evpus) {
    // Same default minimum of 12 EVPUs as addRelativeX.
    addPositionFromEvpus(e, strings[23], evpus, 12);
  }

  /**
   * Add a Bezier X offset
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          horizontal offset in EVPUs
   */
  static void addBezierX(Element e, double evpus) {
    // The Bezier setters all use minimum 0, so even tiny offsets are recorded.
    addPositionFromEvpus(e, strings[28], evpus, 0);
  }

  /**
   * Add a Bezier Y offset
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          vertical offset in EVPUs
   */
  static void addBezierY(Element e, double evpus) {
    addPositionFromEvpus(e, strings[47], evpus, 0);
  }

  /**
   * Add a Bezier X offset2
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          horizontal offset in EVPUs
   */
  static void addBezierX2(Element e, double evpus) {
    addPositionFromEvpus(e, strings[84], evpus, 0);
  }

  /**
   * Add a Bezier Y offset2
   * 
   * @param e
   *          element (may be null)
   * @param evpus
   *          vertical offset in EVPUs
   */
  static void addBezierY2(Element e, double evpus) {
    addPositionFromEvpus(e, strings[92], evpus, 0);
  }

  /**
   * Add a font size setting
   * 
   * @param e
   *          element (may be null)
   * @param fontSize
   *          font size in points (multiply by system scaling if systemSized)
   * @param sizeType
   *          Efx size type (must be applied if appropriate)
   * @param systemSized
   *          true to apply the system scaling factor as well
   */
  static void addFontSize(Element e, short fontSize, short sizeType,
                          boolean systemSized) {
    try {
      if (e == null) {
        return;
      } else if (Efx.isAbsolute(sizeType)) {
        e.setAttribute(strings[15], Integer.toString(fontSize));
      } else {
        // The page factor always applies, and the system factor is multiplied in as well when
        // systemSized is true.
        double size = fontSize * Position.getPageScalingFactor();
        if (systemSized) {
          size *= Position.getSystemScalingFactor();
        }
        double frac = size - (int) size;
        // Fractions of exactly .25 or .75 keep two digits; all others keep one. Since 12 × 1.0625
        // = 12.75, that size is written as "12.75", 12.3 as "12.3" and 12.0 as "12". The exact
        // comparison means values only close to a quarter get one digit.
        if (frac == 0.25 || frac == 0.75) {
          formatter.setMaximumFractionDigits(2);
        } else {
          formatter.setMaximumFractionDigits(1);
        }
        String fontSizeText = formatter.format(size);
        e.setAttribute(strings[15], fontSizeText);
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[86]);
    }
  }

  /**
   * Scale all font size attributes within an element
   * 
   * @param e
   *          element
   * @param scaling
   *          scaling factor
   */
  static void scaleFontSize(Element e, double scaling) {
    try {
      if (e == null) {
        return;
      } else {
        // Each element found has its strings[15] attribute, the same one addFontSize writes,
        // multiplied by scaling and rewritten. e itself is included when it passes the filter.
        Element[] elements = DomTools.getAllWithAttr(e, "",
            strings[15], "");
        for (int i = 0, l = elements.length; i < l; i++) {
          Element sized = elements[i];
          double scaledSize = 0.0;
          String scaledText = "";
          try {
            scaledSize = scaling
                * Double.parseDouble(sized.getAttribute(strings[15]));
          } catch (NumberFormatException ex) {
            return;
          }
          double frac = scaledSize - (int) scaledSize;
          // Same digit rule as addFontSize: "12" × 1.0625 gives "12.75", and "10" × 1.25 gives
          // "12.5".
          if (frac == 0.25 || frac == 0.75) {
            formatter.setMaximumFractionDigits(2);
          } else {
            formatter.setMaximumFractionDigits(1);
          }
          scaledText = formatter.format(scaledSize);
          sized.setAttribute(strings[15], scaledText);
        }
      }
    } catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[14]);
    }
  }

  /**
   * Compiled in the static block; createTextElement, replaceText and setTextAttribute delete its
   * matches from text and attribute values.
   */
  static private final Pattern ctrlChars;

  /**
   * Used only by getText, where its matches are rewritten to strings[50].
   */
  static private final Pattern bareLf;

  /**
   * Used only in formatLineBreaks, after crLf has run.
   */
  static private final Pattern cr;

  static private final Pattern lf;

  /**
   * Applied first in formatLineBreaks so its matches are handled before cr runs.
   */
  static private final Pattern crLf;

  /**
   * getText turns its matches into plain spaces when onlyHardSpaceCrLf matches the whole text.
   */
  static private final Pattern hardSpace;

  /**
   * Whole-text test in formatLineBreaks that triggers the U+00A0 prefix and the early return.
   */
  static private final Pattern onlyCrLf;

  /**
   * Whole-text test in formatLineBreaks that turns every space into U+00A0.
   */
  static private final Pattern onlySpaceCrLf;

  /**
   * Whole-text test in getText that gates the hardSpace replacement.
   */
  static private final Pattern onlyHardSpaceCrLf;

  // Encoded string table, each entry decoded by toText(xorChars(...))
  static private final String[] strings = {
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
      toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars(""))
  };

  static {
    // The keys hasRepeatSound checks; each goes through xorChars and then toText, like the table
    // entries.
    repeatSoundAttributes.put(toText(xorChars("")), 1);
    repeatSoundAttributes.put(toText(xorChars("")), 1);
    repeatSoundAttributes.put(toText(xorChars("")), 1);
    repeatSoundAttributes.put(toText(xorChars("")), 1);
    repeatSoundAttributes.put(toText(xorChars("")), 1);
    repeatSoundAttributes.put(toText(xorChars("")), 1);
    // Called only after the last put, so every key is in place first.
    repeatSoundAttributes.lock();
    // The final pattern fields are assigned here during class initialisation, so they exist before
    // any method can run. Static initialisers run in textual order, and this block comes after the
    // strings table, though it does not read it.
    ctrlChars = Pattern.compile(toText(xorChars("")));
    cr = Pattern.compile(toText(xorChars("")));
    lf = Pattern.compile(toText(xorChars("")));
    crLf = Pattern.compile(toText(xorChars("")));
    hardSpace = Pattern.compile(toText(xorChars("")));
    onlyCrLf = Pattern.compile(toText(xorChars("")));
    onlySpaceCrLf = Pattern.compile(toText(xorChars("")));
    onlyHardSpaceCrLf = Pattern.compile(toText(xorChars("")));
    bareLf = Pattern.compile(toText(xorChars("")));
  }

  /**
   * Changes only a one-character input, XORing it with 27; inputs of any other length come back
   * unchanged. toCharArray gives a fresh array, so the caller's String is left untouched.
   */
  static private char[] xorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 27;
    }
    return chars;
  }

  /**
   * XORs each char in place with a mask picked by its index mod 5: 50, 115, 43, 25, then 27 for
   * the fifth, with index 5 starting again at 50. So a single character is XORed with 27 in
   * xorChars and then with 50 here.
   */
  static private String toText(char[] chars) {
    for (int i = 0, l = chars.length; i < l; i++) {
      char mask = 27;
      int mod = i % 5;
      switch (mod) {
      case 0: {
        mask = 50;
        break;
      }
      case 1: {
        mask = 115;
        break;
      }
      case 2: {
        mask = 43;
        break;
      }
      case 3: {
        mask = 25;
        break;
      }
      default: {
        break;
      }
      }
      chars[i] ^= mask;
    }
    // intern() makes equal results share one String instance; the comparisons in this class still
    // use equals, so they do not depend on this.
    return (new String(chars)).intern();
  }
}
