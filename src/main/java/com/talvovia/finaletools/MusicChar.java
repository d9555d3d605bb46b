/*
 * Turns one entry of a font's character table into DOM elements in the shape of MusicXML, and
 * offers static lookups of symbol codes in generic fonts. A static factory reads the entry's name
 * and parent from the font it selects. createXml then dispatches first on the parent and then on
 * prefixes of the name to build a main element, an optional second element and a wrapper that
 * holds both, which the getters expose afterwards. The string constants, lookup maps and suffix
 * arrays are built once at class initialization and only read afterwards. The building methods
 * rethrow any failure as DoletRuntimeException with a message of their own.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.fonttools.MusicFont;
import com.talvovia.fonttools.MusicTextFont;
import com.talvovia.fonttools.TextFont;
import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance converts one table entry and keeps the results; createXml runs once per instance,
 * so its state never changes after a factory returns.
 */
final class MusicChar
{
  /**
   * Constants addressed by index throughout the class, each passed through both decoding steps at
   * class initialization. Indexes are fixed positions, so inserting or removing an entry shifts
   * every reference after it, including those in tipDirections, arrowStyles and the static block.
   */
  final static private String[] strings =
  {
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars(""))
  };

  /**
   * Maps a character name to the element name of its metronome direction; only
   * createMetronomeCharDirection reads it.
   */
  final static private StringStringHashMap metronomeDirectionNames = new StringStringHashMap();

  /**
   * Direction text for the same keys as metronomeDirectionNames, read together with it.
   */
  final static private StringStringHashMap metronomeDirectionTexts = new StringStringHashMap();

  /**
   * Beat-unit names accepted by createBeatUnit.
   */
  final static private StringHashSet metronomeBeatUnits = new StringHashSet();

  /**
   * Must stay declared after strings: Java runs static initializers in textual order, and the
   * first two entries index into strings, which would still be null if this came first, failing
   * class initialization.
   */
  final static private String tipDirections[] = {
    strings[43],
    strings[56],
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars(""))
  };

  /**
   * Suffixes tested by endingArrowStyle; its first entry is also the attribute value set in
   * createXml's strings[26] branch.
   */
  final static private String arrowStyles[] = {
    strings[81],
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars("")),
    fromXorChars(toXorChars(""))
  };

  final private Pdk fx;

  /**
   * Private, so that instances come only from the four factories, which fill name and parent and
   * build the elements.
   */
  private MusicChar(Pdk p)
  {
    fx = p;
  }

  /**
   * Second sibling element, set only by the prefix branches that build two elements, and appended
   * after element inside xmlParent.
   */
  private Element element2 = null;

  public Element getElement2()
  {
    return element2;
  }

  private Element element = null;

  public Element getElement()
  {
    return element;
  }

  /**
   * Character name read from the font table; the prefix and word tests in createXml all match
   * against it.
   */
  private String name = "";

  public String getName()
  {
    return name;
  }

  private String parent = "";

  public String getParent()
  {
    return parent;
  }

  /**
   * Wrapper holding element and element2; stays null when no element was built.
   */
  private Element xmlParent = null;

  public Element getXmlParent()
  {
    return xmlParent;
  }

  private Element createMetronomeCharDirection(Document doc)
  {
    try {
      // Both maps are filled in pairs under the same keys, so a known name yields an element name
      // and a text together.
      String directionType = metronomeDirectionNames.get(name);

      String text = metronomeDirectionTexts.get(name);

      // An empty value in either map means the name gives no direction; the caller then gets null
      // and builds no wrapper.
      if (directionType.length() > 0 && text.length() > 0) {
        String text2 = text;

        return DomTools.createTextElement(doc, directionType, text2, true);
      }

      return null;
    }
    catch (Exception ex) {
      // Any failure inside the lookup is wrapped with a message unique to this method, as in every
      // building method here.
      throw new DoletRuntimeException(ex, strings[3]);
    }
  }

  private String endingArrowStyle(String name)
  {
    try {
      String arrowStyle;

      // Scans in array order and returns the first matching suffix, so when one style is also a
      // suffix of another, the entry listed first wins; no match gives an empty string, which
      // callers test by length.
      for (final String as : arrowStyles) {
        if (name.endsWith(as)) {
          arrowStyle = as;

          return arrowStyle;
        }
      }

      arrowStyle = "";

      return arrowStyle;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[2]);
    }
  }

  private Element createArrowTechnical(Document doc)
  {
    try {
      Element elementTechnical = doc.createElement(strings[8]);

      // A split limit of 2 keeps everything after the first space together, so a three-word name
      // yields the first word and the other two as one part.
      String parts[] = name.split(" ", 2);

      if (parts.length < 2) {
        return null;
      }

      // The first word must equal the element name itself; otherwise no element is produced, even
      // though the caller's prefix test already matched.
      if (!parts[0].equals(strings[8])) {
        return null;
      }

      String text = parts[1];

      String arrowStyle = endingArrowStyle(text);

      if (arrowStyle.length() > 0) {
        // Removes the style plus the one separating character before it: a 20-character text
        // ending in a 4-character style keeps its first 15 characters.
        text = text.substring(0, text.length() - (arrowStyle.length() + 1));
      }

      if (text.startsWith(strings[6])) {
        // This branch drops the first nine characters and does not record any arrow style stripped
        // above, so the result has just this one child.
        text = text.substring(9);

        Element elementText = DomTools.createTextElement(doc, strings[5], text);

        elementTechnical.appendChild(elementText);

        return elementTechnical;
      }

      Element elementName = DomTools.createTextElement(doc, strings [7], text);

      elementTechnical.appendChild(elementName);

      // The style child always follows the name child.
      if (arrowStyle.length() > 0) {
        Element elementArrowStyle = DomTools.createTextElement(doc, strings[9], arrowStyle);

        elementTechnical.appendChild(elementArrowStyle);
      }

      return elementTechnical;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[10]);
    }
  }

  private String endingTipDirection(String name)
  {
    try {
      String tipDirection;

      for (final String td : tipDirections) {
        if (name.endsWith(td)) {
          tipDirection = td;

          return tipDirection;
        }
      }

      tipDirection = "";

      return tipDirection;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[0]);
    }
  }

  private Element createMordent(Document doc)
  {
    try {
      Element elementOrnament;

      // Any name not starting with strings[48] gets the strings[37] element; createXml only calls
      // this for names starting with one of the two.
      if (name.startsWith(strings[48])) {
        elementOrnament = doc.createElement(strings [48]);
      }
      else {
        elementOrnament = doc.createElement(strings[37]);
      }

      if (name.contains(strings[111])) {
        elementOrnament.setAttribute(strings[111], strings[17]);
      }

      // Only the first occurrence counts; nine characters from its start are skipped and the rest
      // is tested against two values, leaving the attribute unset if neither matches.
      int index = name.indexOf(strings [107]);

      if (index >= 0) {
        String lower = name.substring(index + 9);

        if (lower.startsWith(strings[106])) {
          elementOrnament.setAttribute(strings[110], strings[106]);
        }
        else if (lower.startsWith(strings[108])) {
          elementOrnament.setAttribute(strings[110], strings[108]);
        }
      }

      // Checked independently of the block above, so one name can set both attributes; here ten
      // characters are skipped from the match.
      index = name.indexOf(strings[105]);

      if (index >= 0) {
        String lower = name.substring(index + 10);

        if (lower.startsWith(strings[106])) {
          elementOrnament.setAttribute(strings[109], strings[106]);
        }
        else if (lower.startsWith(strings[108])) {
          elementOrnament.setAttribute(strings[109], strings[108]);
        }
      }

      return elementOrnament;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[104]);
    }
  }

  private Element createPercussionDirection(Document doc)
  {
    try {
      Element elementDirection = doc.createElement(strings[79]);

      // The name splits at its first space into the direction type and the rest.
      String[] parts = name.split(" ", 2);

      if (parts.length < 1) {
        return null;
      }
      else if (parts.length == 1) {
        // single words direction types have no value

        if (parts[0].equals(strings[98])) {
          elementDirection.appendChild(doc.createElement(parts[0]));

          return elementDirection;
        }

        // Any other single word yields no direction.
        return null;
      }

      // Each branch below builds from the first word's role; in the catch-all at the end the first
      // word itself becomes an element name, so it must be a valid XML name or the DOM throws and
      // the catch wraps the error.
      if (parts[0].equals(strings[103])) {
        Element element = doc.createElement(strings [103]);

        Element stickType = null;
        Element stickLocation = null;

        String text = parts[1];

        // The tip direction comes off the end first, so the prefix tests below see only the stick
        // description; it returns later as an attribute.
        String tipDirection = endingTipDirection(text);

        if (tipDirection.length() > 0) {
          text = text.substring(0, text.length() - (tipDirection.length() + 1));
        }

        // Prefixes are tried in order, and each drops its own fixed count of leading characters
        // (10, 8, 5, 10 and 17) to leave the location text; a text matching none leaves both
        // children null and the method returns null.
        if (text.startsWith(strings[91])) {
          stickType = DomTools.createTextElement(doc, strings[94], strings[89]);

          stickLocation = DomTools.createTextElement(doc, strings[100], text.substring(10));
        }
        else if (text.startsWith(strings[96])) {
          stickType = DomTools.createTextElement(doc, strings[94], strings[98]);

          stickLocation = DomTools.createTextElement(doc, strings[100], text.substring(8));
        }
        else if (text.startsWith(strings[90])) {
          stickType = DomTools.createTextElement(doc, strings[94], strings[99]);

          stickLocation = DomTools.createTextElement(doc, strings[100], text.substring(5));
        }
        else if (text.startsWith(strings[93])) {
          stickType = DomTools.createTextElement(doc, strings[94], strings[102]);

          stickLocation = DomTools.createTextElement(doc, strings[100], text.substring(10));
        }
        else if (text.startsWith(strings[95])) {
          stickType = DomTools.createTextElement(doc, strings[94], strings[88]);

          stickLocation = DomTools.createTextElement(doc, strings[100], text.substring(17));
        }

        if (stickType == null || stickLocation == null) {
          return null;
        }

        // Stick type is always appended before stick location.
        element.appendChild(stickType);

        element.appendChild(stickLocation);

        if (tipDirection.length() > 0) {
          element.setAttribute(strings[92], tipDirection);
        }

        elementDirection.appendChild(element);

        return elementDirection;
      }

      // This branch keeps the whole remainder, minus any tip direction, as the element's text.
      if (parts[0].equals(strings[97])) {
        String text = parts[1];

        String tipDirection = endingTipDirection(text);

        if (tipDirection.length() > 0) {
          text = text.substring(0, text.length() - (tipDirection.length() + 1));
        }

        Element elementSticks = DomTools.createTextElement(doc, strings[97], text);

        if (tipDirection.length() > 0) {
          elementSticks.setAttribute(strings [92], tipDirection);
        }

        elementDirection.appendChild(elementSticks);

        return elementDirection;
      }

      // any other direction type takes the rest of the name as its text
      Element elementPlacement = DomTools.createTextElement(doc, parts[0], parts[1]);

      elementDirection.appendChild(elementPlacement);

      return elementDirection;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[101]);
    }
  }

  private Element createPrincipalVoice(Document doc)
  {
    try {
      // A limit of 3 keeps everything after the second space in the last part: the words "a b c d"
      // give "a", "b" and "c d". The first word is not read, since the caller already matched it
      // by prefix; fewer than three words give null.
      String parts[] = name.split(" ", 3);

      if (parts.length < 3) {
        return null;
      }

      Element elementPrincipalVoice = doc.createElement(strings[84]);

      elementPrincipalVoice.setAttribute(strings[24], parts [1]);

      elementPrincipalVoice.setAttribute(strings[85], parts [2]);

      return elementPrincipalVoice;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[86]);
    }
  }

  private void createXml(Document doc)
  {
    try {
      // All three outputs are cleared first, so any path that builds nothing, including a name
      // matching no rule, leaves them null for the getters.
      element = null;

      element2 = null;

      xmlParent = null;

      if (name.length() == 0) {
        return;
      }

      // Parent is checked before name: these four parents take the name verbatim as the text of an
      // element named after the parent, whatever the name contains.
      if (parent.equals(strings[50]) || parent.equals(strings[34])
        || parent.equals(strings[25]) || parent.equals(strings[77])) {
        element = DomTools.createTextElement(doc, parent, name);
      }
      else if (parent.equals(strings[23])) {
        element = createMetronomeCharDirection(doc);
      }
      else if (parent.equals(strings[38])) {
        element = DomTools.createTextElement(doc, strings[38], name);
      }
      else if (parent.equals(strings[79])) {
        element = createPercussionDirection(doc);
      }
      else if (parent.equals(strings[83]) || parent.length() == 0) {
        element = null;
      }
      else if (name.contains(" ")) {
        if (name.startsWith(strings[70])) {
          element =
            DomTools.createTextElement(doc, strings[30], name.substring(10));
        }
        else if (name.startsWith(strings[61])) {
          String start = "";

          // Only matches starting at index 8 or later count, so text inside the first eight
          // characters cannot pick the start value; with no match the element is created empty.
          if (name.indexOf(strings[18]) > 7) {
            start = strings [18];
          }
          else if (name.indexOf(strings[27]) > 7) {
            start = strings[27];
          }

          if (start.length() > 0) {
            element =
              DomTools.createTextElement(doc, strings[42], start);
          }
          else {
            element = doc.createElement(strings[42]);
          }

          // The fallback takes everything from index 8 on: for a 12-character name, the last four
          // characters become the attribute value.
          if (name.indexOf(strings[58]) > 7) {
            element.setAttribute(strings [24], strings[58]);
          }
          else if (name.indexOf(strings [45]) > 7) {
            element.setAttribute(strings[24], strings[45]);
          }
          else {
            element.setAttribute(strings[24], name.substring(8));
          }
        }
        else if (name.startsWith(strings [62])) {
          element = doc.createElement(strings [74]);
          element.setAttribute(strings[24], name.substring(6));
          element.setAttribute(strings [73], strings[33]);
        }
        else if (name.startsWith(strings[39])) {
          element = doc.createElement(strings[59]);
          element.setAttribute(strings[24], name.substring(12));
        }
        else if (name.startsWith(strings[46])) {
          // Returns null for a name of fewer than three words, in which case no wrapper is built.
          element = createPrincipalVoice(doc);
        }
        else if (name.startsWith(strings[26])) {
          element = DomTools.createTextElement(doc, strings[35], name.substring(8));
          element.setAttribute(strings[24], strings[81]);
        }
        else if (name.startsWith(strings[36])) {
          element = DomTools.createTextElement(doc, strings[65], name.substring(6));
        }
        else if (name.startsWith(strings[20])) {
          element = DomTools.createTextElement(doc, strings[55], name.substring(7));
        }
        else if (name.startsWith(strings[29])) {
          element = DomTools.createTextElement(doc, strings[16], name.substring(9));
        }
        else if (name.startsWith(strings [66])) {
          // createArrowTechnical parses the full name again rather than taking a remainder from
          // here.
          element = createArrowTechnical(doc);
        }
        else if (name.startsWith(strings[60])) {
          // Only the two nested prefixes build an element; a name matching strings[60] but neither
          // of them leaves element and element2 null. Under the first, a name longer than 19
          // characters supplies the second element's name from index 19, so a 25-character name
          // gives a six-character element name.
          String tiel = "";

          if (name.startsWith(strings[68])) {
            element = doc.createElement(strings[19]);
            element.setAttribute(strings[24], strings [56]);

            if (name.length() > 19) {
              tiel = name.substring(19);
            }
          }
          else if (name.startsWith(strings [57])) {
            element = doc.createElement(strings[19]);
            element.setAttribute(strings[24], strings[43]);

            if (name.length() > 17) {
              tiel = name.substring(17);
            }
          }

          if (tiel.length() > 0) {
            element2 = doc.createElement(tiel);
          }
        }
        else if (name.startsWith(strings[75])) {
          element = doc.createElement(strings [71]);
          // The remainder after seven characters names a second sibling element, so it must be a
          // valid XML name or the DOM throws and the catch below wraps the error.
          element2 = doc.createElement(name.substring(7));
        }
        else if (name.startsWith(strings [53])) {
          element = doc.createElement(strings [44]);

          // The attribute is set only when characters remain after the first eleven.
          if (name.length() > 11) {
            element.setAttribute(strings[51], name.substring(11));
          }
        }
        else if (name.startsWith(strings[48])
          || name.startsWith(strings[37])) {
          element = createMordent(doc);
        }
        else if (name.startsWith(strings [64])
          || name.startsWith(strings [47])
          || name.startsWith(strings[78])
          || name.startsWith(strings[76])) {
          // the element is named after the first word of the name
          element = doc.createElement(name.substring(0, name.indexOf(" ")));

          // The four markers are tested in order, and only the first one found sets the attribute;
          // the two markers below set a separate attribute in the same way, and a name may carry
          // none of them.
          if (name.contains(strings[80])) {
            element.setAttribute(strings [72], strings[80]);
          }
          else if (name.contains(strings [22])) {
            element.setAttribute(strings[72], strings [22]);
          }
          else if (name.contains(strings [69])) {
            element.setAttribute(strings[72], strings[69]);
          }
          else if (name.contains(strings[21])) {
            element.setAttribute(strings[72], strings[21]);
          }

          if (name.contains(strings[63])) {
            element.setAttribute(strings[82], strings [63]);
          }
          else if (name.contains(strings [54])) {
            element.setAttribute(strings[82], strings[54]);
          }
        }
        else if (name.startsWith(strings [15])) {
          element = DomTools.createTextElement(doc, strings[49], name.substring(6));
        }
      }
      else {
        // A one-word name is used directly as the element name, so it too must be a valid XML
        // name.
        element = doc.createElement(name);

        if (name.equals(strings[40])) {
          element.setAttribute(strings[67], strings[17]);
        }
        else if (name.equals(strings [32])) {
          element.setAttribute(strings[24], strings[52]);
        }
      }

      // Wrapping happens only when element exists, with element2 after it as a second child.
      // Several parents share wrapper names, and any other parent names its own wrapper.
      if (element != null && parent.length() > 0) {
        if (parent.equals(strings[38]) || parent.equals(strings[34])) {
          xmlParent = doc.createElement(strings[28]);
        }
        else if (parent.equals(strings[50])
          || parent.equals(strings[23])
          || parent.equals(strings[79])) {
          xmlParent = doc.createElement(strings [31]);
        }
        else {
          xmlParent = doc.createElement(parent);
        }

        xmlParent.appendChild(element);

        if (element2 != null) {
          xmlParent.appendChild(element2);
        }
      }
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[41]);
    }
  }

  private void createFromFont(FinaleFont musicFont, Document doc, int tableIndex,
    Version ver)
  {
    try {
      // A null font leaves name and parent at their initial empty values and builds nothing, so
      // the element getters return null.
      if (musicFont != null) {
        // Name and parent come from the same table index and must both be set before createXml,
        // which reads only these fields.
        name = musicFont.getName(tableIndex);

        parent = musicFont.getParent(tableIndex);

        createXml(doc);
      }
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[14]);
    }
  }

  public static Element createBeatUnit(Document doc, String name)
  {
    try {
      String n = name;

      // A name ending in the suffix loses its last twelve characters before the lookup: a
      // 20-character name keeps its first eight.
      if (name.endsWith(strings[13])) {
        n = name.substring(0, name.length() - 12);
      }

      // Only beat units registered in the static block produce an element; anything else gives
      // null.
      if (!metronomeBeatUnits.contains(n)) {
        return null;
      }

      return DomTools.createTextElement(doc, strings[12], n);
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[11]);
    }
  }

  /**
   * Builds an instance from the table entry found through FinaleFont.findFont; the other three
   * factories differ only in which font class supplies the entry, and each wraps failures with its
   * own message.
   */
  public static MusicChar create(Pdk fx, Document doc, int tableIndex,
    String fontName, Version ver)
  {
    try {
      MusicChar musicChar = new MusicChar(fx);

      musicChar.createFromFont(FinaleFont.findFont(fx, fontName, false, true), doc,
        tableIndex, ver);

      return musicChar;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[4]);
    }
  }

  public static MusicChar createFromMusic(Pdk fx, Document doc, int tableIndex,
    String fontName, Version ver)
  {
    try {
      MusicChar musicChar = new MusicChar(fx);

      musicChar.createFromFont(MusicFont.getFont(fx, fontName), doc, tableIndex, ver);

      return musicChar;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[1]);
    }
  }

  public static MusicChar createFromMusicText(Pdk fx, Document doc, int tableIndex,
    String fontName, Version ver)
  {
    try {
      MusicChar musicChar = new MusicChar(fx);

      musicChar.createFromFont(MusicTextFont.getFont(fx, fontName), doc, tableIndex,
        ver);

      return musicChar;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[87]);
    }
  }

  public static MusicChar createFromText(Pdk fx, Document doc, int tableIndex,
    String fontName, Version ver)
  {
    try {
      MusicChar musicChar = new MusicChar(fx);

      musicChar.createFromFont(TextFont.getFont(fx, fontName), doc, tableIndex, ver);

      return musicChar;
    }
    catch (Exception ex) {
      throw new DoletRuntimeException(ex, strings[112]);
    }
  }

  /**
   * The code of a symbol in the generic music font.
   *
   * @param name the symbol's name
   * @return the code, 0 if the font has no such symbol
   */
  public static char getSymbol(String name)
  {
    // The cast to char keeps the low 16 bits of the returned code.
    return (char) MusicFont.getGeneric().getSymbol(name);
  }

  /**
   * The code of a symbol in the generic music text font.
   *
   * @param name the symbol's name
   * @return the code, 0 if the font has no such symbol
   */
  public static char getMusicTextSymbol(String name)
  {
    return (char) MusicTextFont.getGeneric().getSymbol(name);
  }

  /**
   * Whether a character is a named glyph of the generic music text font.
   *
   * @param c the character
   * @return true if the font names the character
   */
  public static boolean hasMusicTextName(char c)
  {
    return MusicTextFont.getGeneric().hasName(c);
  }

  /**
   * Whether the generic music font has a symbol of the name.
   *
   * @param name the symbol's name
   * @return true if the font has the symbol
   */
  public static boolean hasSymbol(String name)
  {
    return MusicFont.getGeneric().hasSymbol(name);
  }

  /**
   * The code of a symbol in the golden-age music font; the music fonts share one glyph table.
   *
   * @param name the symbol's name
   * @return the code, 0 if the font has no such symbol
   */
  public static char getGoldenAgeSymbol(String name)
  {
    // Goes through the generic music font exactly as getSymbol does, so both return the same code
    // for any name.
    return (char) MusicFont.getGeneric().getSymbol(name);
  }

  /**
   * Whether the golden-age music font has a symbol of the name; the music fonts share one glyph
   * table.
   *
   * @param name the symbol's name
   * @return true if the font has the symbol
   */
  public static boolean hasGoldenAgeSymbol(String name)
  {
    return MusicFont.getGeneric().hasSymbol(name);
  }

  /**
   * The code of a symbol in the jazz music font; the music fonts share one glyph table.
   *
   * @param name the symbol's name
   * @return the code, 0 if the font has no such symbol
   */
  public static char getJazzSymbol(String name)
  {
    return (char) MusicFont.getGeneric().getSymbol(name);
  }

  /**
   * The code of a symbol in the generic text font.
   *
   * @param name the symbol's name
   * @return the code, 0 if the font has no such symbol
   */
  public static char getTextSymbol(String name)
  {
    return (char) TextFont.getGeneric().getSymbol(name);
  }

  /**
   * Whether the generic text font has a symbol of the name.
   *
   * @param name the symbol's name
   * @return true if the font has the symbol
   */
  public static boolean hasTextSymbol(String name)
  {
    return TextFont.getGeneric().hasSymbol(name);
  }

  /**
   * The MusicXML parent element of a character of the generic music font.
   *
   * @param c the character
   * @return the parent's name, "" if the font does not name the character
   */
  public static String getParent(short c)
  {
    return MusicFont.getGeneric().getParent(c);
  }

  // first decoding step: a single character carries an extra mask
  private static char[] toXorChars(String s)
  {
    // toCharArray returns a new array, so the in-place xor here and in fromXorChars touches no
    // shared data.
    char[] chars = s.toCharArray();

    // Only one-character strings get the extra mask; since fromXorChars then xors index 0 with 94,
    // such a character ends up xored with 0x62 ^ 94, which is 0x3C.
    if (chars.length == 1) {
      chars[0] ^= 0x62;
    }

    return chars;
  }

  // second decoding step: xor every character with a repeating five-value key
  private static String fromXorChars(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;

      // The key cycles by index mod 5: index 7 gives 2 and key 96, while the fourth and fifth
      // positions of each cycle both fall to the default 98.
      switch (i % 5) {
        case 0:
          key = 94;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 96;
          break;
        default:
          key = 98;
          break;
      }

      chars[i] = (char) (chars[i] ^ key);
    }

    // Interning returns the canonical instance, so equal results built in different places are the
    // same object.
    return new String(chars).intern();
  }

  /**
   * Runs after every static field above has been initialized, since static initializers run in
   * textual order, and fills the lookup maps and set from strings and newly decoded keys.
   */
  static
  {
    // Each name entry is paired with a text entry under the same key, because
    // createMetronomeCharDirection reads both; strings[49] or strings[50] serves as the direction
    // element name.
    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), Character.toString('\u00A0'));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), "");

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), "");

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    // Some keys are also registered as beat units, which createBeatUnit checks.
    metronomeBeatUnits.add(fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeBeatUnits.add(fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeBeatUnits.add(fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeBeatUnits.add(fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeBeatUnits.add(fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeBeatUnits.add(fromXorChars(toXorChars("")));

    // strings[111] is registered in all three collections, and createMordent also tests names for
    // it.
    metronomeDirectionNames.put(strings[111], strings[50]);

    metronomeDirectionTexts.put(strings[111], fromXorChars(toXorChars("")));

    metronomeBeatUnits.add(strings[111]);

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put("", strings[49]);

    metronomeDirectionTexts.put("", "");

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), "");

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), "");

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[50]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    metronomeDirectionNames.put(fromXorChars(toXorChars("")), strings[49]);

    metronomeDirectionTexts.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));

    // Locking comes only after the last entry is added; the rest of the class only reads these
    // collections.
    metronomeDirectionNames.lock();

    metronomeDirectionTexts.lock();

    metronomeBeatUnits.lock();
  }
}
