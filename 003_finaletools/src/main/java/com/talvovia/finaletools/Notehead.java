/*
 * Converts notehead shapes between an XML element and one-character codes in a music, jazz or
 * percussion font. The element carries the shape name as its text, plus optional fill and
 * parentheses attributes. A static initializer fills per-font lookup tables: code-to-name and
 * code-to-fill maps for writing XML, and name-to-code maps (open and closed) for reading it.
 * createFinale reads an element and returns a code, createXml builds an element from a code, and
 * isOpenNotehead tests an element's text against a fixed set. Every string literal comes from a
 * table built at class load by two XOR passes.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Notehead
{

  /**
   * Music-font tables. The Names and Filled maps go from a character code to a shape name and a
   * fill value, for createXml. The Open and Closed maps go from a shape name back to a code, for
   * createFinale, which picks one of them from the wanted fill.
   */
  private static IntStringHashMap musicNames;
  private static StringIntHashMap musicOpen;
  private static IntStringHashMap musicFilled;
  private static StringIntHashMap musicClosed;
  /**
   * Jazz-font tables, with the same four roles as the music set. They are chosen by an exact
   * font-name match with strings[1].
   */
  private static IntStringHashMap jazzNames;
  private static StringIntHashMap jazzOpen;
  private static IntStringHashMap jazzFilled;
  private static StringIntHashMap jazzClosed;
  /**
   * Percussion-font tables, with the same four roles. They are used when FontInfo reports a
   * percussion font.
   */
  private static IntStringHashMap percNames;
  private static StringIntHashMap percOpen;
  private static IntStringHashMap percFilled;
  private static StringIntHashMap percClosed;
  /**
   * Only the keys matter here, since isOpenNotehead only tests membership and every value stored
   * is 0.
   */
  private static StringIntHashMap openNoteheadTypes;
  /**
   * This field is declared above the static block, and Java runs static initializers in text
   * order. So this array is already filled when the block reads strings[11], strings[12] and so
   * on. Moving it below the block would leave it null there.
   */
  private static java.lang.String[] strings = new java.lang.String[]{ fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")) };

  static {
    // Every table must exist before the puts below. Each group of puts sits ahead of that group's
    // lock calls, so new entries belong above the matching lock.
    musicNames = new IntStringHashMap();
    musicOpen = new StringIntHashMap();
    musicFilled = new IntStringHashMap();
    musicClosed = new StringIntHashMap();
    jazzNames = new IntStringHashMap();
    jazzOpen = new StringIntHashMap();
    jazzFilled = new IntStringHashMap();
    jazzClosed = new StringIntHashMap();
    percNames = new IntStringHashMap();
    percOpen = new StringIntHashMap();
    percFilled = new IntStringHashMap();
    percClosed = new StringIntHashMap();
    openNoteheadTypes = new StringIntHashMap();

    // Code 32 is entered in both the open and closed maps under the same name. Such a shape maps
    // back to 32 whatever fill is wanted.
    musicNames.put(32,
                   fromChars(toChars("")));
    musicOpen.put(fromChars(toChars("")),
                  32);
    musicClosed.put(fromChars(toChars("")),
                    32);

    musicNames.put(33,
                   strings[15]);
    musicNames.put(43,
                   fromChars(toChars("")));
    musicOpen.put(fromChars(toChars("")),
                  43);
    musicClosed.put(fromChars(toChars("")),
                    43);

    // Several codes share a name, for example 79, 124, 225 and 226 all give strings[12]. Each
    // reverse map holds one code per name: open gives 225 (at 120) and closed gives 226 (at 127).
    // So reading and writing are not exact inverses for 79 and 124.
    musicNames.put(79,
                   strings[12]);
    musicFilled.put(79,
                    strings[11]);

    // Code 88 has no Names entry. createFinale rewrites 88 to a font-specific code (227, 247, 76,
    // 88 or 0) before returning it.
    musicOpen.put(strings[16],
                  88);
    musicClosed.put(strings[16],
                    88);

    musicNames.put(124,
                   strings[12]);
    musicFilled.put(124,
                    strings[11]);
    // Code 173 is only reachable for an open strings[14]. createFinale turns it into 0 for four
    // named fonts, and createXml maps it back to strings[14] for the strings[9] font.
    musicOpen.put(strings[14],
                  173);

    musicNames.put(177,
                   strings[17]);
    musicFilled.put(177,
                    strings[11]);
    musicOpen.put(strings[17],
                  177);

    musicNames.put(192,
                   "");
    musicOpen.put("",
                  192);
    musicClosed.put("",
                    192);

    musicClosed.put(strings[19],
                    207);

    musicNames.put(202,
                   fromChars(toChars("")));

    musicNames.put(208,
                   strings[14]);
    musicFilled.put(208,
                    strings[2]);
    musicClosed.put(strings[14],
                    208);

    musicNames.put(209,
                   strings[17]);
    musicFilled.put(209,
                    strings[2]);
    musicClosed.put(strings[17],
                    209);

    musicNames.put(213,
                   strings[15]);

    musicNames.put(220,
                   "");
    musicNames.put(225,
                   strings[12]);
    musicFilled.put(225,
                    strings[11]);

    musicOpen.put(strings[12],
                  225);

    musicNames.put(226,
                   strings[12]);
    musicFilled.put(226,
                    strings[2]);
    musicClosed.put(strings[12],
                    226);

    musicNames.put(227,
                   strings[14]);
    musicFilled.put(227,
                    strings[2]);

    musicNames.put(243,
                   strings[15]);
    musicOpen.put(strings[15],
                  243);
    musicClosed.put(strings[15],
                    243);

    musicNames.put(246,
                   fromChars(toChars("")));

    musicOpen.put(strings[19],
                  250);

    // From here on, the music tables get no further entries.
    musicNames.lock();
    musicOpen.lock();
    musicFilled.lock();
    musicClosed.lock();

    // Jazz font

    jazzNames.put(32,
                  fromChars(toChars("")));
    jazzOpen.put(fromChars(toChars("")),
                 32);
    jazzClosed.put(fromChars(toChars("")),
                   32);

    jazzNames.put(33,
                  strings[15]);
    jazzNames.put(43,
                  fromChars(toChars("")));
    jazzOpen.put(fromChars(toChars("")),
                 43);
    jazzClosed.put(fromChars(toChars("")),
                   43);

    jazzNames.put(79,
                  strings[12]);
    jazzFilled.put(79,
                   strings[11]);

    jazzNames.put(121,
                  strings[17]);
    jazzFilled.put(121,
                   strings[11]);

    jazzNames.put(124,
                  strings[12]);
    jazzFilled.put(124,
                   strings[11]);

    jazzNames.put(177,
                  strings[17]);
    jazzFilled.put(177,
                   strings[11]);
    jazzOpen.put(strings[17],
                 177);

    jazzNames.put(192,
                  "");
    jazzOpen.put("",
                 192);
    jazzClosed.put("",
                   192);

    jazzClosed.put(strings[19],
                   207);

    jazzNames.put(202,
                  fromChars(toChars("")));

    // Jazz keeps strings[16] as code 205 in both directions. Unlike the music tables, the jazz
    // path has no 88 remapping in createFinale.
    jazzNames.put(205,
                  strings[16]);
    jazzOpen.put(strings[16],
                 205);
    jazzClosed.put(strings[16],
                   205);

    jazzNames.put(208,
                  strings[15]);

    jazzNames.put(209,
                  strings[15]);

    jazzNames.put(213,
                  strings[15]);

    jazzNames.put(225,
                  strings[12]);
    jazzFilled.put(225,
                   strings[11]);
    jazzOpen.put(strings[12],
                 225);

    jazzNames.put(226,
                  strings[15]);

    jazzNames.put(227,
                  strings[14]);
    jazzFilled.put(227,
                   strings[2]);
    jazzClosed.put(strings[14],
                   227);

    jazzNames.put(243,
                  strings[15]);
    jazzOpen.put(strings[15],
                 243);
    jazzClosed.put(strings[15],
                   243);

    jazzOpen.put(strings[19],
                 250);

    jazzNames.put(253,
                  strings[12]);
    jazzFilled.put(253,
                   strings[11]);

    jazzNames.lock();
    jazzOpen.lock();
    jazzFilled.lock();
    jazzClosed.lock();

    // percussion

    percNames.put(32,
                  fromChars(toChars("")));
    // Percussion is the only set that also records a fill for code 32.
    percFilled.put(32,
                   fromChars(toChars("")));
    percOpen.put(fromChars(toChars("")),
                 32);
    percClosed.put(fromChars(toChars("")),
                   32);

    percNames.put(33,
                  strings[17]);
    percFilled.put(33,
                   strings[11]);
    percOpen.put(strings[17],
                 33);

    percNames.put(35,
                  strings[12]);
    percFilled.put(35,
                   strings[11]);
    percOpen.put(strings[12],
                 35);

    // Codes 37, 53, 69 and 101 all name strings[19]. createFinale produces 101 and 69 only for
    // parenthesized closed or open input, and createXml adds the parentheses back for those two
    // codes.
    percNames.put(37,
                  strings[19]);
    percFilled.put(37,
                   strings[11]);

    percNames.put(41,
                  strings[14]);

    percFilled.put(41,
                   strings[11]);
    percOpen.put(strings[14],
                 41);

    percNames.put(43,
                  fromChars(toChars("")));
    percOpen.put(fromChars(toChars("")),
                 43);
    percClosed.put(fromChars(toChars("")),
                   43);

    percNames.put(47,
                  strings[15]);
    percOpen.put(strings[15],
                 47);
    percClosed.put(strings[15],
                   47);

    percNames.put(48,
                  strings[14]);
    percFilled.put(48,
                   strings[2]);
    percClosed.put(strings[14],
                   48);

    percNames.put(49,
                  strings[17]);
    percFilled.put(49,
                   strings[2]);
    percClosed.put(strings[17],
                   49);

    percNames.put(51,
                  strings[12]);
    percFilled.put(51,
                   strings[2]);
    percClosed.put(strings[12],
                   51);

    percNames.put(53,
                  strings[19]);
    percFilled.put(53,
                   strings[2]);

    percNames.put(63,
                  strings[15]);

    percNames.put(69,
                  strings[19]);
    percFilled.put(69,
                   strings[11]);

    percNames.put(83,
                  strings[15]);

    percNames.put(84,
                  strings[12]);
    percFilled.put(84,
                   strings[11]);

    percNames.put(88,
                  strings[16]);
    percOpen.put(strings[16],
                 88);
    percClosed.put(strings[16],
                   88);

    percNames.put(89,
                  strings[16]);

    percNames.put(90,
                  strings[16]);

    percNames.put(101,
                  strings[19]);
    percFilled.put(101,
                   strings[2]);

    percNames.put(116,
                  strings[12]);
    percFilled.put(116,
                   strings[2]);

    percNames.put(117,
                  strings[12]);
    percFilled.put(117,
                   strings[11]);

    // Codes 120 to 122 are entered with empty names. For 121 and 122, createXml also clears the
    // name for the strings[13] font, so no element is produced there.
    percNames.put(120,
                  "");
    percNames.put(121,
                  "");
    percNames.put(122,
                  "");

    // As in the other fonts, strings[19] resolves to 207 (closed) or 250 (open).
    percOpen.put(strings[19],
                 250);
    percClosed.put(strings[19],
                   207);

    percNames.lock();
    percOpen.lock();
    percFilled.lock();
    percClosed.lock();

    // These four keys are what isOpenNotehead accepts. The stored 0 is never read.
    openNoteheadTypes.put(fromChars(toChars("")),
                          0);

    openNoteheadTypes.put(fromChars(toChars("")),
                          0);

    openNoteheadTypes.put(fromChars(toChars("")),
                          0);

    openNoteheadTypes.put(fromChars(toChars("")),
                          0);

    openNoteheadTypes.lock();

  }

  /**
   * Returns the font character code for a notehead element, or 0 when nothing matches. For fonts
   * that are neither music nor percussion fonts, it returns 0 without any lookup. The filled flag
   * sets the default fill, which the element's fill attribute can override.
   */
  public static short createFinale(Pdk pdk,
                                   Element noteheadElement,
                                   java.lang.String fontName,
                                   boolean filled)
  {

    int notehead = 0;

    try {
      if ( noteheadElement == null )
      {
        // With no element, the fallback is 250 when filled and 207 otherwise. These match the
        // strings[19] entries in the open and closed maps.
        return (( filled ) ? (short)250 : (short)207);
      }

      String notation = DomTools.getText( noteheadElement )
                                .trim();
      // DOM getAttribute returns an empty string for a missing attribute, so the length test below
      // works without a null check.
      String fillVal = noteheadElement.getAttribute(strings[7]);
      String parenVal = noteheadElement.getAttribute(strings[6]);
      // The fill attribute overrides the flag only when it equals strings[2] (closed) or
      // strings[11] (open). Any other non-empty value leaves the default from filled.
      boolean wantClosed = !filled;
      if ((( fillVal ).length() > 0))
      {
        if ((( fillVal.equals( strings[2] ) )))
        {
          wantClosed = true;
        }
        else if ( fillVal.equals( strings[11] ) )
        {
          wantClosed = false;
        }
      }
      boolean parenthesized = parenVal.equals( strings[2] );

      if ( FontInfo.isMusicFont( pdk,
                                 fontName ) )
      {
        // The jazz table is checked only inside the music-font branch. So a jazz font not reported
        // as a music font gets 0.
        if ( fontName.equals( strings[1] ) )
        {
          // Jazz font
          notehead = (( wantClosed ) ? jazzClosed.get( notation ) : jazzOpen.get( notation ));

          if ( parenthesized )
          {
            // In jazz, the two fallback codes have no parenthesized form, so they become 0. Other
            // codes pass through with no parentheses marker.
            switch ( notehead )
            {
              case ( 207 ):
                notehead = 0;
                break;
              case ( 250 ):
                notehead = 0;
                break;
              default:
                break;
            }
          }
          return (short) notehead;
        }

        notehead = (( wantClosed ) ? musicClosed.get( notation ) : musicOpen.get( notation ));

        // Parenthesized music noteheads return early, so the 88 and 173 rewrites below don't apply
        // to them. For example, a parenthesized closed strings[19] gives 207, which becomes 108 in
        // the strings[8] font and 0 elsewhere.
        if ( parenthesized )
        {
          switch ( notehead )
          {
            case ( 207 ):
              notehead = ((( fontName.equals( strings[8] ) )) ? (( 108 )) : ((( 0 ))));
              break;
            case ( 250 ):
              notehead = 0;
              break;
            default:
              break;
          }
          return (short) notehead;
        }
        switch ( notehead )
        {
          case ( 88 ):
            // Worked case: an open strings[16] gives 88 from musicOpen. The strings[9] font turns
            // it into 227, which createXml for strings[9] turns back into strings[16] with no
            // fill. Fonts outside the four listed get 0.
            notehead = ((( fontName.equals( strings[9] ) )) ? (( 227 )) : ((( fontName.equals( strings[4] ) )) ? (( 247 )) : ((( fontName.equals( strings[10] ) )) ? (( 76 )) : ((( fontName.equals( strings[8] ) )) ? (( notehead )) : ((( 0 )))))));
            break;
          case ( 173 ):
            if ( (( fontName.equals( strings[5] ) ) || (( fontName.equals( strings[8] ) ) ) || (( fontName.equals( strings[0] ) ) ) || (( fontName.equals( strings[10] ) ) ) ) )
            {
              notehead = 0;
            }
            break;
          default:
            break;
        }
        return (short) notehead;
      }
      if ( FontInfo.isPercussionFont( pdk,
                                      fontName ) )
      {
        // The percussion path has no early return. Its result falls through to the shared return
        // at the end of the method.
        notehead = (( wantClosed ) ? percClosed.get( notation ) : percOpen.get( notation ));

        if ( parenthesized )
        {
          // Parenthesized fallbacks take their own codes: 207 becomes 101 and 250 becomes 69.
          // createXml reads both back as strings[19] with parentheses set.
          switch ( notehead )
          {
            case ( 207 ):
              notehead = 101;
              break;
            case ( 250 ):
              notehead = 69;
              break;
            default:
              break;
          }
        }
      }
    }

    catch ( Exception e )
    {
      // Any failure in the lookups, including one raised by DomTools or FontInfo, is wrapped in
      // this runtime exception with strings[3] as its message.
      throw new DoletRuntimeException( e, strings[3] );
    }
    return (short) notehead;

  } // createFinale()

  /**
   * Builds a notehead element for character charA in fontName, or returns null when no shape name
   * results. Callers must handle that null. Codes 207 and 250 are handled first, before any font
   * check; the jazz name match comes next, then music and percussion fonts.
   */
  public static Element createXml(Pdk pdk,
                                  Document xmlDoc,
                                  short charA,
                                  java.lang.String fontName,
                                  short value50,
                                  boolean filled)
  {
    boolean parentheses = false;
    String notehead = "";
    String noteheadFill = "";

    // For 207, an element is produced only when value50 is at least 2048 or filled is set. For
    // example, charA 207 with value50 1024 and filled false leaves the name empty and returns
    // null. Code 250 uses the opposite threshold, value50 below 2048.
    if ( charA == 207 )
    {
      if ( value50 >= 2048 || filled )
      {
        notehead = strings[19];
        noteheadFill = strings[2];
      }
    }
    else if ( charA == 250 )
    {
      if ( value50 < 2048 || filled )
      {
        notehead = strings[19];
        noteheadFill = strings[11];
      }
    }
    else if ( fontName.equals( strings[1] ) )
    {
      notehead = jazzNames.get( charA );
      noteheadFill = jazzFilled.get( charA );
    }
    else if ( FontInfo.isMusicFont( pdk,
                                    fontName ) )
    {
      // The base music tables come first. The per-font switches below then override or blank
      // particular codes for named fonts.
      notehead = musicNames.get( charA );
      noteheadFill = musicFilled.get( charA );
      if ( fontName.equals( strings[9] ) )
      {
        switch ( charA )
        {
          case ( 79 ):
          case ( 202 ):
            // Blanking the name here makes the method return null for 79 and 202 in this font.
            notehead = "";
            noteheadFill = "";
            break;
          case ( 173 ):
            notehead = strings[14];
            noteheadFill = strings[11];
            break;
          case ( 227 ):
            notehead = strings[16];
            noteheadFill = "";
            break;
          default:
            break;
        }
      }
      else if ( fontName.equals( strings[0] ) )
      {
        switch ( charA )
        {
          case ( 33 ):
          case ( 124 ):
          case ( 213 ):
          case ( 243 ):
          case ( 244 ):
            notehead = "";
            noteheadFill = "";
            break;
          case ( 224 ):
            notehead = strings[17];
            noteheadFill = strings[2];
            break;
          default:
            break;
        }
      }
      else if ( fontName.equals( strings[4] ) )
      {
        switch ( charA )
        {
          case ( 247 ):
            notehead = strings[16];
            noteheadFill = strings[11];
            break;
          case ( 146 ):
            notehead = strings[12];
            noteheadFill = strings[11];
            break;
          case ( 131 ):
            notehead = strings[12];
            noteheadFill = strings[2];
            break;
          default:
            break;
        }
      }
      else if ( fontName.equals( strings[10] ) )
      {
        switch ( charA )
        {
          case ( 124 ):
            notehead = strings[15];
            noteheadFill = strings[11];
            break;
          case ( 76 ):
            notehead = strings[16];
            noteheadFill = strings[11];
            break;
          default:
            break;
        }
      }
      else if ( notehead.length() == 0 )
      {
        if ( (( fontName.equals( strings[21] ) ) || (( fontName.equals( strings[20] ) )) ) )
        {
          switch ( charA )
          {
            case ( 121 ):
              notehead = strings[17];
              noteheadFill = strings[11];
              break;
            case ( 203 ):
              notehead = strings[15];
              break;
            case ( 194 ):
              notehead = strings[14];
              noteheadFill = strings[11];
              break;
            case ( 173 ):
              notehead = strings[14];
              noteheadFill = strings[11];
              break;
            case ( 180 ):
              notehead = strings[12];
              noteheadFill = strings[11];
              break;
            default:
              break;
          }
        }
        else if ( fontName.equals( strings[8] ) )
        {
          switch ( charA )
          {
            case ( 121 ):
              notehead = strings[19];
              noteheadFill = strings[2];
              // Codes 121 and 108 in the strings[8] font come back as a parenthesized strings[19].
              // This mirrors createFinale, which returns 108 for a parenthesized closed notehead
              // in that font.
              parentheses = true;
              break;
            case ( 108 ):
              notehead = strings[19];
              noteheadFill = strings[2];
              parentheses = true;
              break;
            case ( 88 ):
              notehead = strings[16];
              break;
            default:
              break;
          }
        }
        else if ( fontName.equals( strings[5] ) )
        {
          switch ( charA )
          {
            case ( 194 ):
              notehead = strings[14];
              noteheadFill = strings[11];
              break;
            default:
              break;
          }
        }
        else if ( fontName.equals( strings[10] ) )
        {
          switch ( charA )
          {
            case ( 148 ):
              notehead = "";
              noteheadFill = strings[11];
              break;
            case ( 194 ):
              notehead = strings[14];
              noteheadFill = strings[11];
              break;
            default:
              break;
          }
        }
        else
        {
          switch ( charA )
          {
            case ( 121 ):
              notehead = strings[17];
              noteheadFill = strings[11];
              break;
            case ( 180 ):
              notehead = strings[12];
              noteheadFill = strings[11];
              break;
            default:
              break;
          }
        }
      }
    }
    else if ( FontInfo.isPercussionFont( pdk,
                                         fontName ) )
    {
      // Percussion starts from the table values. Then it blanks four codes for strings[13] and
      // marks 69 and 101 as parenthesized.
      notehead = percNames.get( charA );
      noteheadFill = percFilled.get( charA );
      switch ( charA )
      {
        case ( 121 ):
        case ( 122 ):
        case ( 89 ):
        case ( 90 ):
          if ( fontName.equals( strings[13] ) )
          {
            notehead = "";
            noteheadFill = "";
          }
          break;
        case ( 69 ):
          parentheses = true;
          break;
        case ( 101 ):
          parentheses = true;
          break;
        default:
          break;
      }
    }

    // The element is named strings[18] with the shape name as text. The fill attribute is set only
    // when non-empty, and the parentheses attribute only when flagged, with the value strings[2]
    // that createFinale tests for.
    if ((( notehead ).length() > 0))
    {
      Element noteheadElement = DomTools
                                        .createTextElement(
                                                            xmlDoc,
                                                            strings[18],
                                                            notehead );

      if ( (( ( noteheadFill ).length() > 0) ) )
      {
        noteheadElement.setAttribute( strings[7],
                                      noteheadFill );
      }

      if ( (( parentheses )) )
      {
        noteheadElement.setAttribute( strings[6],
                                      strings[2] );
      }
      return noteheadElement;
    }
    return null;

  } // createXml()

  /**
   * Returns true when the element's trimmed text is one of the four keys stored in
   * openNoteheadTypes.
   */
  public static boolean isOpenNotehead(Element element)
  {
    String notation = DomTools.getText( element ).trim();
    return openNoteheadTypes.containsKey(notation);
  }

  // First decoding step of the string table: single characters are masked.
  private static char[] toChars(String s)
  {
    // Strings of one character get an extra XOR with 86 before fromChars runs. Longer strings pass
    // through unchanged.
    char[] r = s.toCharArray();
    if (r.length < 2)
    {
      r[0] ^= 86;
    }
    return r;
  }

  // Second decoding step of the string table: a repeating five-value mask.
  private static String fromChars(char[] s)
  {
    // Each character is XORed with a key chosen by its index mod 5, cycling through 102, 99, 18,
    // 112 and 86. For example, index 7 gives 7 % 5 = 2 and key 18. The result is interned, so
    // equal table entries share one instance.
    for (int i = 0, n = s.length; i < n; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 102;
          break;
        case 1:
          key = 99;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 86;
          break;
      }
      s[i] ^= key;
    }
    return new String(s).intern();
  }
}
