package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A wrapper class for direction elements in the DOM tree.
 */
final class Direction {

  /**
   * The direction element being wrapped.
   */
  private final Element direction;
  
  /**
   * The version this element belongs to.
   */
  private final Version version;
  
  /**
   * The number of addressable text objects owned by this element.
   */
  private int textCount = 0;
  
  /**
   * The number of addressable shapes owned by this element.
   */
  private int shapeCount = 0;
  
  /**
   * The number of addressable smart-shapes owned by this element.
   */
  private int smartShapeCount = 0;
  
  /**
   * The number of addressable graphics owned by this element.
   */
  private int graphicCount = 0;
  
  /**
   * The names of the direction elements that occur here.  This array is
   * created in parallel to the children NodeList and then the two link up, so
   * direction #i has a type of #i.
   */
  private String[] directionTypes = null;
  
  /**
   * The list of child elements found by tag name within this element.
   */
  private NodeList children = null;
  
  /**
   * The set of element names (tags) that, if encountered in a DIRECTION,
   * represent iterable text objects.
   */
  private static final StringHashSet textTags;
  
  /**
   * The set of element names (tags) that, if encountered in a DIRECTION,
   * represent smart-shape attachments.
   */
  private static final StringHashSet smartShapeTags;
  
  /**
   * The set of element names (tags) that, if encountered in a DIRECTION,
   * represent iterable graphic attachments.
   */
  private static final StringHashSet graphicTags;

  /** Mask used to unscramble the stored strings. */
  private static final char[] key = { 75, 99, 26, 49, 11 };

  /** strings */
  private static final String[] strings = {
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
  };

  /*
   * Fill the tag sets.
   */
  static {
    textTags = new StringHashSet();
    smartShapeTags = new StringHashSet();
    graphicTags = new StringHashSet();

    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.add(strings[1]);
    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.add(decode(toChars("")));
    textTags.lock();

    smartShapeTags.add(decode(toChars("")));
    smartShapeTags.add(decode(toChars("")));
    smartShapeTags.add(decode(toChars("")));
    smartShapeTags.add(decode(toChars("")));
    smartShapeTags.lock();

    graphicTags.add(decode(toChars("")));
    graphicTags.lock();
  }

  /**
   * Wrap a direction element.
   *
   * @param direction the data to wrap, may be <code>null</code>
   * @param version the version this element belongs to
   */
  Direction(Element direction, Version version) {
    this.direction  = direction;
    this.version    = version;
  }

  /**
   * Get the number of addressable graphic attachments.  This value is set by
   * the analyze() method.
   *
   * @return the count
   */
  public int getGraphicCount() {
    return this.graphicCount;
  }

  /**
   * Get the number of addressable shapes.  This value is set by the analyze()
   * method.
   *
   * @return the count
   */
  public int getShapeCount() {
    return this.shapeCount;
  }

  /**
   * Get the number of addressable smart-shapes.  This value is set by the
   * analyze() method.
   *
   * @return the count
   */
  public int getSmartShapeCount() {
    return this.smartShapeCount;
  }

  /**
   * Get the number of addressable text objects.  This value is set by the
   * analyze() method.
   *
   * @return the count
   */
  public int getTextCount() {
    return this.textCount;
  }

  /**
   * Get the total number of direction elements.
   *
   * @return the count (0 or greater)
   */
  public int getTypeCount() {
    return this.directionTypes == null ? 0 : this.directionTypes.length;
  }

  /**
   * Get the list of child nodes found by analyze().
   *
   * @return the list or <code>null</code>
   */
  public NodeList getChildren() {
    return this.children;
  }

  /**
   * Determine if the passed in element name is one that defines a
   * graphic that can show up in a DIRECTION container.
   *
   * @param test the tag name
   *
   * @return <code>true</code> if the element is a graphic, else <code>false</code>.
   */
  public static boolean isGraphicTag(String test) {
    return graphicTags.contains(test);
  }

  /**
   * Determine if the passed in element name is one that defines a
   * smart-shape that can show up in a DIRECTION container.
   *
   * @param test the tag name
   *
   * @return <code>true</code> if the element is a smart-shape, else <code>false</code>.
   */
  public static boolean isSmartShapeTag(String test) {
    return smartShapeTags.contains(test);
  }

  /**
   * Determine if the passed in element name is one that defines a
   * text object that can show up in a DIRECTION container.
   *
   * @param test the tag name
   *
   * @return <code>true</code> if the element is a text object, else <code>false</code>.
   */
  public static boolean isTextTag(String test) {
    return textTags.contains(test);
  }

  /**
   * Figure out what is in this element's contents and keep the counts up to
   * date.
   *
   * @exception DoletRuntimeException if the child list cannot be obtained
   * (probably won't ever happen).
   */
  public void analyze() {
    try {
      if (direction == null) {
        directionTypes = new String[0];
        children = null;
        return;
      }

      children = direction.getElementsByTagName(strings[6]);

      int max = children.getLength();
      directionTypes = new String[max];
      Element dirType;
      String name;

      // reset the text and smart-shape counts before counting
      this.smartShapeCount = 0;
      this.textCount = 0;
 
      for (int i = 0; i < max; i++) {
        // we should always have an element node in here somewhere
        dirType = DomTools.getFirstChild((Element) children.item(i));

        if (dirType == null) {
          directionTypes[i] = "";
          continue;
        }

        name = dirType.getTagName();

        directionTypes[i] = name;

        /*
         * Figure out whether we have a text or a smart shape.  It is a smart
         * shape if the attribute matches and the version is at least FIN_2K2;
         * otherwise it is text.
         */
        if (name.equals(strings[2])) {
          if (dirType.getAttribute(strings[3]).
              equals(strings[5]) &&
              this.version.GE(Version.FIN_2K2)) {
            smartShapeCount++;
            continue;
          }

          textCount++;
          continue;
        }
        
        /*
         * With a reference child this counts as a shape.
         */
        if(name.equals(strings[1]) &&
           DomTools.getFirstChild(dirType, strings[0]) != null) {
          shapeCount++;

          continue;
        }
        
        /*
         * Without a reference child it counts as text.
         */
        if(name.equals(strings[1])) {
          textCount++;
          
          continue;
        }
        
        if (textTags.contains(name)) {
          textCount++;
          continue;
        }
        
        if (smartShapeTags.contains(name)) {
          smartShapeCount++;
          continue;
        }

        if (graphicTags.contains(name)) {
          graphicCount++;
          continue;
        }
      }
    }
    catch(Exception e) {
      throw new DoletRuntimeException(e, strings[4]);
    }
  }
  
  /**
   * Turn a stored string into characters; single-character strings carry an
   * extra mask on their only character.
   */
  private static char[] toChars(String s) {
    char[] b = s.toCharArray();
    if (b.length == 1) {
      b[0] ^= 0x0b;
    }
    return b;
  }

  /**
   * Unmask the characters with the repeating key.
   */
  private static String decode(char[] b) {
    for (int i = 0; i < b.length; i++) {
      b[i] ^= key[i % key.length];
    }
    return (new String(b)).intern();
  }
}
