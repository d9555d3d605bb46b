/*
 * Holds one raw text record (its text plus font, size, effect, colour, tracking and baseline
 * fields) and turns its caret-command markup into a plain string or into DOM elements. The
 * instance methods create, load, save, delete and step through records by passing this object to
 * the Pdk held in fx. toString and toNameDisplay walk the text and replace each caret insert with
 * a value taken from the shared static file-info strings, page numbers or expression data. Every
 * other caret command goes to parseCaretCommand, and its result becomes the rest of the text to
 * walk. The static helpers build a throwaway RawText, set its encoding, load it or assign its
 * text, and return the parsed result; the lookup tables and message strings are built once in the
 * static initializer.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringStringHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class RawText
{
    /**
     * Ids of the file-info records. getFileInfo switches on them to choose which static encoding
     * field records the encoding a record was parsed under, and createFileInfo uses the same id as
     * the record number.
     */
    interface FileInfoID {
        static final short TITLE      = 1;
        static final short COMPOSER   = 2;
        static final short COPYRIGHT  = 3;
        static final short DESCRIPTION = 4;
        static final short LYRICIST   = 5;
        static final short ARRANGER   = 6;
        static final short SUBTITLE   = 7;
    }

    /**
     * Record number of this text. load compares it with the requested number to decide whether to
     * reset scoreExpressionDependent, and the encoding reload in toString and toNameDisplay loads
     * this number again.
     */
    private short           rawTextNumber       = 0;
    private String          text                = "";
    /**
     * Collects a label from strings for each credit-style insert that insertValue resolves. load,
     * next and previous clear it, but repeated toString calls on the same loaded text add to it
     * without clearing.
     */
    private final HashSet<String> creditTypes   = new HashSet<String>();
    /**
     * Instance initializers run after the static block has filled strings, so this index is
     * available; both constructors overwrite the value anyway.
     */
    private String          encoding            = strings[1];
    private short           font                = 0;
    private short           size                = 0;
    private short           efx                 = 0;
    private int             red                 = 0;
    private int             green               = 0;
    private int             blue                = 0;
    private int             tracking            = 0;
    private int             baselineShift       = 0;
    private int             superscript         = 0;
    /**
     * Set to true only when a rehearsal insert resolves through autoRehearsalInsert. next and
     * previous always reset it, and load resets it only when a different number is requested.
     */
    private boolean         scoreExpressionDependent = false;
    /**
     * Set only by the getParsedText overload that is given its text, so that toString does not
     * call load and replace that text when the font encoding changes.
     */
    private boolean         noEncodingReload    = false;

    /**
     * Out-value of accidentalValue and insertValue: the number of characters of the leading caret
     * command they consumed, or 0 when nothing matched. Both reset it first, so callers must read
     * it right after the call and before calling either method again.
     */
    private int             insertLength        = 0;

    private static String   titleText           = "";
    private static String   composerText        = "";
    private static String   copyrightText       = "";
    private static String   descriptionText     = "";
    private static String   partnameText        = "";
    private static String   lyricistText        = "";
    private static String   arrangerText        = "";
    private static String   subtitleText        = "";

    /**
     * Returned as the total-pages insert.
     */
    private static short    pageCount           = 0;
    /**
     * When this is at least 0x1E, text elements that contain whitespace get the attribute
     * strings[15] set to strings[16].
     */
    private static int      saveVersion         = 0x1E;

    /**
     * Encoding under which the shared header strings were last read; checkHeaderEncoding reads the
     * header again whenever this differs from the encoding of the text being parsed.
     */
    private static String   headerEncoding      = "";
    /**
     * These per-field encodings are written by getFileInfo, which records the encoding each record
     * ended with after parsing.
     */
    private static String   partnameEncoding    = "";
    private static String   titleEncoding       = "";
    private static String   composerEncoding    = "";
    private static String   copyrightEncoding   = "";
    private static String   descriptionEncoding = "";
    private static String   lyricistEncoding    = "";
    private static String   arrangerEncoding    = "";
    private static String   subtitleEncoding    = "";

    // non-static (per object) fields
    private boolean         singleCaret         = false;

    // encoded strings, decoded once at class load time
    private static final String[] strings;

    /**
     * From FIN_2012 on, the encoding is the one returned by getUnicodeEncoding on fx; older
     * versions start from strings[1].
     */
    RawText(Pdk fx, Version version, Extag tag)
    {
        this.fx = fx;
        this.version      = version;
        this.versionValue = version.getValue();
        this.tag          = tag;
        this.tagValue     = tag.getValue();

        if (version.GE(Version.FIN_2012)) {
            encoding = fx.getUnicodeEncoding();
        } else {
            encoding = strings[1];
        }
    }

    RawText(Pdk fx, Version version, short tag)
    {
        this.fx = fx;
        this.version      = version;
        this.versionValue = version.getValue();

        // The TEXT tag value goes in the upper 16 bits and the short tag in the lower 16. A
        // negative short is sign-extended before the OR and so also sets the upper bits. Tags that
        // are not in the table fall back to TX_TEXT_BLOCK.
        Integer key = (Etag.TEXT.getValue()<<16) | tag;
        if (tags.containsKey(key)) {
            this.tag = tags.get(key);
        } else {
            this.tag = Extag.TX_TEXT_BLOCK;
        }
        this.tagValue = this.tag.getValue();

        if (this.version.GE(Version.FIN_2012)) {
            this.encoding = fx.getUnicodeEncoding();
        } else {
            this.encoding = strings[1];
        }

    }

    public short    getRawTextNumber()      { return rawTextNumber;       }
    public String   getText()               { return text;                }
    public void     setText(String text)    { this.text = text;           }
    public String   getEncoding()           { return encoding;            }
    public void     setEncoding(String enc) { this.encoding = enc;        }
    public short    getFont()               { return font;                }
    public short    getSize()               { return size;                }
    public short    getEfx()                { return efx;                 }
    public int      getRed()                { return red;                 }
    public int      getGreen()              { return green;               }
    public int      getBlue()               { return blue;                }
    public int      getTracking()           { return tracking;            }
    public int      getBaselineShift()      { return baselineShift;       }
    public int      getSuperscript()        { return superscript;         }
    public boolean  isSingleCaret()         { return singleCaret;         }
    public int      getInsertLength()       { return insertLength;        }
    public boolean  isScoreExpressionDependent() {
      return scoreExpressionDependent;
    }

    public static String   getTitleText()          { return titleText;          }
    public static void     setTitleText(String i) { titleText       = i;        }
    public static String   getComposerText()         { return composerText;        }
    public static void     setComposerText(String i) { composerText     = i;        }
    public static String   getCopyrightText()        { return copyrightText;       }
    public static void     setCopyrightText(String i){ copyrightText    = i;         }
    public static String   getDescriptionText()      { return descriptionText;     }
    public static void     setDescriptionText(String i){ descriptionText  = i;    }
    public static String   getPartnameText()      { return partnameText;     }
    public static void     setPartnameText(String i){ partnameText  = i;    }
    public static String   getLyricistText()         { return lyricistText;        }
    public static void     setLyricistText(String i) { lyricistText = i;          }
    public static String   getArrangerText()         { return arrangerText;        }
    public static void     setArrangerText(String i) { arrangerText = i;          }
    public static String   getSubtitleText()         { return subtitleText;        }
    public static void     setSubtitleText(String i) { subtitleText = i;          }
    public static String   getHeaderEncoding(   )          { return headerEncoding;     }
    public static void     setHeaderEncoding(String i) { headerEncoding   = i;        }
    public static short    getPageCount( )         { return pageCount; }
    public static void     setPageCount(short i)   { pageCount = i;    }

    public static int      getSaveVersion()       { return saveVersion;       }
    public static void     setSaveVersion(int i)  { saveVersion = i;          }

    /**
     * Read-only view of the live set, so it shows labels added after the call.
     */
    public Set<String> getCreditTypes() {
        return Collections.unmodifiableSet(creditTypes);
    }

    boolean create(short number)
    {
        return fx.createRawText( this, number);
    }

    /**
     * Reloading the same number, as the encoding retry in toString does, keeps
     * scoreExpressionDependent. The last argument is 0 here, -1 in previous and 1 in next.
     */
    boolean load(short number)
    {
        if (rawTextNumber != number) {
            scoreExpressionDependent = false;
        }
        creditTypes.clear();
        return fx.loadRawText(this, number, 0);
    }

    boolean save()
    {
        return fx.saveRawText(this);
    }

    boolean delete()
    {
        return fx.deleteRawText(this);
    }

    boolean previous(short nShort)
    {
        scoreExpressionDependent = false;
        creditTypes.clear();
        return fx.loadRawText(this, nShort, -1);
    }

    boolean next(short nShort)
    {
        scoreExpressionDependent = false;
        creditTypes.clear();
        return fx.loadRawText(this, nShort, 1);
    }

    /**
     * Matches a caret accidental at the start of text. It takes the leading caret command as a
     * prefix and looks it up in caretAccidentals; on a non-empty match it returns the value and
     * sets insertLength to the prefix length. Only toNameDisplay uses it.
     */
    private String accidentalValue(String text)
    {
        String        value;

        try {

            // Reset before any early return, so a non-match always leaves insertLength at 0 for
            // the caller's check.
            insertLength = 0;

            value = "";

            if (text.length() == 0) {
                return "";
            }

            if (text.charAt(0) != '^') {
                return "";
            }

            int last = text.indexOf("");
            if (last < 0) {
                return "";
            }

            String s = text.substring(0, last+1);
            value = caretAccidentals.get(s);
            if (value.length() == 0) {
                return "";
            }
            insertLength = s.length();

        } catch (Exception e) {
            // Any failure during the lookup is rethrown wrapped, with strings[11] as the message.
            throw new DoletRuntimeException(
                                    e, strings[11]);
        }
        return value;
    }

    private void checkHeaderEncoding()
    {
        try {
            Header        header;

            if (version.LT(Version.FIN_2K1)) {
                return;
            }
            if (version.GE(Version.FIN_2K8)) {
                return;
            }
            if ( ! headerEncoding.equals(encoding)) {
                header = new Header(fx, version);
                header.setEncoding(encoding);
                if (header.load( )) {
                    titleText       = header.getTitle( );
                    composerText    = header.getComposer( );
                    copyrightText   = header.getUserCopyright( );
                    descriptionText = header.getDescription( );
                    // A null description becomes empty because insertValue returns it directly as
                    // appended text.
                    if (descriptionText == null) {
                        descriptionText = "";
                    }
                    headerEncoding  = encoding;
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(
                                    e, strings[27]);
        }
    }

    private void checkFileInfoEncoding(short which)
    {
        switch (which) {
        default :
            break;
        }
    }

    /**
     * For the font strings[6], every 'I' becomes UNDERTIE on any platform. Otherwise '_' becomes
     * UNDERTIE only when the platform is strings[9] and the font is strings[7], and all other
     * texts come back unchanged.
     */
    private static String convertUnderties(Pdk fx, String destText, String fontName)
    {
        try {
            if (fontName.equals(strings[6])) {
                return destText.replace('I', UNDERTIE);
            }

            String pf = fx.finalePlatform();
            if ( ! pf.equals(strings[9])) {
                return destText;
            }
            if ( ! fontName.equals(strings[7])) {
                return destText;
            }
            return destText.replace('_', UNDERTIE);

        } catch (Exception e) {
            throw new DoletRuntimeException(
                                    e, strings[8]);
        }
    }

    /**
     * Performs the same walk as toString but builds children of a new nameTag element. Runs of
     * plain text become strings[17] elements, and each caret accidental becomes its own
     * strings[14] element holding the accidental's value. Unlike toString, it ignores
     * noEncodingReload and converts a leading 'I' after a command only for the font strings[6].
     * Returns null for null or empty text.
     */
    private Element toNameDisplay(Document doc, String nameTag)
    {
        try {

            if (text == null || text.length() == 0) {
                return null;
            }

            String temp = text;
            String remain = text;

            // Holds the plain text gathered since the last flushed element.
            StringBuffer nameDisplay = new StringBuffer(text.length());


            String fontName = "";
            int lastCaret = -1;
            String value = "";
            boolean done = false;
            boolean tried = false;

            Element outputElement = doc.createElement( nameTag);

            while (!done) {

                String start = remain;

                lastCaret = remain.indexOf('^');
                // With no caret left, the rest is plain text. ASCII-only fonts are stripped, other
                // fonts get undertie conversion, and the loop ends.
                if (lastCaret < 0) {
                    temp = remain;

                    fontName = fx.fontNumToName(font);
                    if (FinaleFont.isAsciiOnlyFont(fx, fontName)) {
                        temp = MusicText.stripAsciiOnlyFont(temp, fontName);
                    } else {
                        temp = convertUnderties(fx, temp, fontName);
                    }

                    nameDisplay.append(temp);
                    done = true;
                    continue;
                }

                // Text before the caret gets only the ASCII-only stripping, with no undertie
                // conversion, and remain then starts at the caret.
                if (lastCaret > 0) {
                    temp = remain.substring(0, lastCaret);

                    fontName = fx.fontNumToName(font);
                    if ( FinaleFont.isAsciiOnlyFont(fx, fontName)) {
                        temp = MusicText.stripAsciiOnlyFont(temp, fontName);
                    }

                    nameDisplay.append(temp);
                    remain = remain.substring(lastCaret);
                }

                // caret accidentals become separate symbol elements
                value = accidentalValue(remain);
                if (insertLength > 0) {

                    // Pending text is flushed as an element first so that it stays before the
                    // accidental symbol in document order.
                    if (nameDisplay.length() > 0) {
                        temp = nameDisplay.toString();

                        Element elem = DomTools.createTextElement(
                                                doc, strings[17], temp, true);
                        if (saveVersion >= 0x1E && CharsetChooser.hasWhitespace(temp)) {
                            elem.setAttribute(strings[15], strings[16]);
                        }
                        outputElement.appendChild(elem);

                    }

                    outputElement.appendChild( DomTools.createTextElement(
                                                    doc, strings[14], value));

                    // Skips the accidental command and starts a fresh buffer for the text that
                    // follows it.
                    remain = remain.substring(insertLength);
                    nameDisplay = new StringBuffer(remain.length());
                    continue;
                }

                // With no expression and a page offset of 0, only the file-info, part-name,
                // total-pages and define inserts can match. Page and expression inserts return ""
                // with insertLength 0 and go on to parseCaretCommand.
                value = insertValue( remain);
                if (insertLength > 0) {
                    nameDisplay.append(value);
                    remain = remain.substring(insertLength);
                    continue;
                }

                temp = remain;
                // This object is passed along, so the call can change its fields, such as font or
                // singleCaret, before the next pass reads them.
                remain = fx.parseCaretCommand(this, temp);

                // If the call consumed nothing, the rest is dropped and the walk ends; without
                // this check the same caret would be tried forever.
                if (remain.equals(start) || remain.equals(temp)) {
                    done = true;
                    remain = "";
                }

                // Before FIN_2012, a command may switch to a font with its own encoding. If that
                // encoding is known and differs, it is adopted. When nothing has been output yet,
                // the record is loaded again under it once, guarded by tried, and the walk
                // restarts from the text.
                if (version.LT(Version.FIN_2012)) {
                    String fontEncoding = FontInfo.findEncoding(fx, version, font);
                    if ( ! FontInfo.isUnknownEncoding(font) && ! encoding.equals(fontEncoding)) {
                        encoding = fontEncoding;
                        if (nameDisplay.length() == 0 && !tried) {
                            load(rawTextNumber);
                            tried = true;
                            remain = text;
                            continue;
                        }
                    }
                }

                // While singleCaret is set, a literal '^' is emitted and the walk continues with
                // the rest.
                if (singleCaret) {
                    nameDisplay.append('^');
                    continue;
                }

                // After a command in the font strings[6], a leading 'I' in the rest is emitted as
                // an undertie and skipped.
                fontName = fx.fontNumToName(font);
                if (fontName.equals(strings[6]) && (remain.length() > 0) && (remain.charAt(0) == 'I')) {
                    nameDisplay.append(RawText.UNDERTIE);
                    if (remain.length() > 1) {
                        remain = remain.substring(1);
                    } else {
                        remain = "";
                    }
                }

            }   // while(!done)

            // Flushes the text that follows the last accidental.
            if (nameDisplay.length() > 0) {

                // add text content child
                String tempString = nameDisplay.toString( );

                Element elem = DomTools.createTextElement(doc, strings[17], tempString, true);
                if (saveVersion >= 0x1E && CharsetChooser.hasWhitespace(tempString)) {
                    elem.setAttribute(strings[15], strings[16]);
                }
                outputElement.appendChild(elem);

            }

            return outputElement;

        } catch (Exception e) {
            throw new DoletRuntimeException(
                                    e, strings[13]);
        }
    }


    public String parseCaretCommand(String orgText)
    {
        return fx.parseCaretCommand(this, orgText);
    }
    
    public boolean any()
    {
        return fx.anyRawText(this);
    }
    
    /**
     * Calls toString only for its side effects: before FIN_2012 the walk may switch the encoding
     * and reload the record. The string it returns is discarded.
     */
    public void checkEncoding()
    {
        this.toString();  // parsing the text re-checks the encoding
    }

    /**
     * Resolves the caret command at the start of text and sets insertLength when it consumes it. A
     * page insert yields pageOffset plus its number. Commands mapped to themselves in
     * caretCommands are filled from the shared file-info strings or from the expression. Commands
     * mapped to other text return that text as a replacement. Every unresolved case returns ""
     * with insertLength 0, so the caller passes the command on to parseCaretCommand.
     */
    public String insertValue(
                            String text,
                            Expression expr,
                            ScoreExpression scoreExpr,
                            int pageOffset)
    {
        try {

            insertLength = 0;

            String value = "";
            String insertText = "";

            if (text.length() == 0) {
                return "";
            }

            if (text.charAt(0) != '^') {
                return "";
            }

            int last = text.indexOf("");
            if (last < 0) {
                return "";
            }

            // search for caret command
            insertText = text.substring(0, last+1);

            // A page insert is resolved only with a non-zero offset, which the private overload
            // never passes. For example, if the number after the prefix is 2 and pageOffset is 5,
            // the result is "7" and strings[26] is added to creditTypes; a number that does not
            // parse returns "".
            if (insertText.startsWith(PAGE_INSERT_START)) {

                if (pageOffset == 0) {
                    return "";
                }

                String num = text.substring(PAGE_INSERT_START.length(), last);

                boolean generate = false;
                int value_ = 0;
                try {
                    value_ = Integer.parseInt(num);
                    generate = true;
                } catch (NumberFormatException nfe) {
                    generate = false;
                }

                if (generate) {
                    insertLength = insertText.length();
                    creditTypes.add(strings[26]);
                    return Integer.toString(pageOffset + value_);

                } else {
                    return "";
                }
            } else {
                value = caretCommands.get(insertText);
            }

            // An empty mapping means the command has no replacement here, so insertLength stays 0.
            if (value.length() == 0) {
                return "";
            }

            // if returned string is same as insertText, the function returns
            // specific data from the file which we need to insert into
            // caret command.
            // otherwise the returned value is used as a define
            // in place of the caret command

            if (value.equals(insertText)) {
                if (value.equals(TITLE_INSERT)) {
                    insertLength = insertText.length();
                    checkHeaderEncoding();
                    creditTypes.add(strings[21]);
                    return titleText;
                } else if (value.equals(COMPOSER_INSERT)) {
                    insertLength = insertText.length();
                    checkHeaderEncoding();
                    creditTypes.add(strings[20]);
                    return composerText;
                } else if (value.equals(COPYRIGHT_INSERT)) {
                    insertLength = insertText.length();
                    checkHeaderEncoding();
                    creditTypes.add(strings[19]);
                    return copyrightText;
                } else if (value.equals(DESCRIPTION_INSERT)) {
                    insertLength = insertText.length();
                    checkHeaderEncoding();
                    return descriptionText;
                } else if (value.equals(LYRICIST_INSERT)) {
                    insertLength = insertText.length();
                    creditTypes.add(strings[23]);
                    return lyricistText;
                } else if (value.equals(ARRANGER_INSERT)) {
                    insertLength = insertText.length();
                    creditTypes.add(strings[25]);
                    return arrangerText;
                } else if (value.equals(SUBTITLE_INSERT)) {
                    insertLength = insertText.length();
                    creditTypes.add(strings[22]);
                    return subtitleText;
                } else if (value.equals(PARTNAME_INSERT)) {
                    insertLength = insertText.length();
                    return partnameText;
                } else if (value.equals(TOTPAGES_INSERT)) {
                    // The total-pages insert checks the version reported by fx rather than this
                    // object's version. Below FIN_2K3 the command stays unconsumed.
                    if (fx.getVersion().GE(Version.FIN_2K3)) {
                        insertLength = insertText.length();
                        return Short.toString(pageCount);
                    } else {
                        return "";
                    }
                }

                // expression value
                if (expr == null) {
                    // The remaining self-mapped inserts read the expression; without one they stay
                    // unconsumed.
                    return "";
                }

                if (value.equals(VALUE_INSERT)) {
                    insertLength = insertText.length();
                    return Short.toString(expr.getValue());
                } else if (value.equals(REHEARSAL_INSERT)) {
                    // insertLength is set before the checks, so from here the command is always
                    // consumed: before FIN_2010, without a score expression, or when
                    // autoRehearsalInsert returns null, it simply disappears from the output.
                    insertLength = insertText.length();


                    if (!version.LT(Version.FIN_2010)
                        && scoreExpr != null) {
                      String tempString
                        = fx.autoRehearsalInsert(expr.getCmper(),
                                                 scoreExpr.getCmper(),
                                                 scoreExpr.getRehearsalMarkOffset());
                      if (null == tempString) {
                        return "";
                      }

                      // The text now depends on the score expression, which callers can query
                      // through isScoreExpressionDependent.
                      scoreExpressionDependent = true;
                      return tempString;
                    }
                    return "";
                } else if (value.equals(CONTROL_INSERT)) {
                    insertLength = insertText.length();
                    return Short.toString( expr.getAuxdata1());
                }
                return "";
            } else {
                // The mapped text replaces the command.
                insertLength = insertText.length();
                return value;
            }

        } catch (Exception e) {
            throw new DoletRuntimeException(
                                    e, strings[24]);
        }
    }
    private String insertValue(String text) {
        return insertValue(text, null, null, 0);
    }

    /**
     * Walks the text from start to end: it appends plain runs, replaces inserts through
     * insertValue, and hands other caret commands to parseCaretCommand until none remain or one
     * consumes nothing. For example, with the text "ab", an insert command, then "cd", it appends
     * "ab", appends the insert's value, and then finishes with the converted "cd". Unlike
     * toNameDisplay, accidentals stay inline, the reload respects noEncodingReload, and the
     * leading-'I' undertie also applies to the font strings[5].
     */
    @Override
    public String toString()
    {
        String temp = "";
        String remain = "";

        String fontName = "";
        int lastCaret = -1;
        String value = "";
        boolean done  = false;
        boolean tried = false;

        try {

            // empty string, get out quickly
            if (text.length() == 0) {
                return "";
            }

            remain = text;

            StringBuffer result = new StringBuffer(text.length());

            while (!done) {


                String start = remain;

                lastCaret = remain.indexOf('^');
                if (lastCaret <  0) {
                    temp = remain;

                    fontName = fx.fontNumToName(font);
                    if ( FinaleFont.isAsciiOnlyFont(fx, fontName)) {
                        // remain equals temp here, so this strips the same text.
                        temp = MusicText.stripAsciiOnlyFont(remain, fontName);
                    } else {
                        temp = convertUnderties(fx, temp, fontName);
                    }

                    result.append(temp);
                    done = true;
                    continue;
                }

                if (lastCaret > 0) {
                    temp = remain.substring(0, lastCaret);

                    fontName = fx.fontNumToName(font);
                    if ( FinaleFont.isAsciiOnlyFont(fx, fontName)) {
                        temp = MusicText.stripAsciiOnlyFont(temp, fontName);
                    }

                    result.append(temp);
                    remain = remain.substring(lastCaret);
                }

                value = insertValue(remain);
                if (insertLength > 0) {
                    result.append(value);
                    remain = remain.substring(insertLength);
                    continue;
                }

                temp = remain;
                remain = fx.parseCaretCommand(this, temp);

                if (remain.equals(start) || remain.equals(temp)) {
                    done = true;
                    remain = "";
                }

                if (version.LT(Version.FIN_2012)) {
                    String fontEncoding = FontInfo.findEncoding(fx, version, font);
                    if ( ! FontInfo.isUnknownEncoding(font) && ! encoding.equals(fontEncoding)) {
                        encoding = fontEncoding;
                        // noEncodingReload keeps text given by a caller from being replaced by a
                        // stored record.
                        if (result.length() == 0 && !tried && ! noEncodingReload) {
                            load(rawTextNumber);
                            tried = true;
                            remain = text;
                            continue;
                        }
                    }
                }

                if (singleCaret) {
                    result.append('^');
                    continue;
                }

                fontName = fx.fontNumToName(font);
                if ((fontName.equals(strings[6])
                  || fontName.equals(strings[5])
                    ) && (remain.length() > 0) && (remain.charAt(0) == 'I')) {
                    result.append(RawText.UNDERTIE);
                    if (remain.length() > 1) {
                        remain = remain.substring(1);
                    } else {
                        remain = "";
                    }
                }

            }   // while(!done)

            return result.toString();

        } catch (Exception e) {
            throw new DoletRuntimeException(
                                    e, strings[4]);
        }
    }

    /**
     * Before FIN_2012, the encoding starts out empty so that during toString the first font with a
     * known, differing encoding is adopted and can trigger the one reload. The result of load is
     * not checked, so the text is parsed as it stands after the call.
     */
    static String getParsedText(
                                 Pdk fx,
                                 Version version,
                                 Extag tag,
                                 short textID  /* raw text  id */)
    {
        String retrieved;
        try {

            RawText text = new RawText(fx, version, tag);

            if (version.GE(Version.FIN_2012)) {
                text.encoding = fx.getUnicodeEncoding();
            } else {
                text.encoding = "";
            }

            text.load(textID);

            retrieved = text.toString();

        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[0]);
        }
        return retrieved;
    }

    /**
     * Same as the overload above, except that the short tag is resolved through the tags table and
     * an unknown tag falls back to TX_TEXT_BLOCK.
     */
    static String getParsedText(
                                 Pdk fx,
                                 Version version,
                                 short tag,
                                 short textID  /* raw text  id */)
    {
        String retrieved;
        try {

            RawText text = new RawText(fx, version, tag);

            if (version.GE(Version.FIN_2012)) {
                text.encoding = fx.getUnicodeEncoding();
            } else {
                text.encoding = "";
            }

            text.load(textID);

            retrieved = text.toString();

        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[0]);
        }
        return retrieved;
    }


    /**
     * Returns null when there is no document or the record cannot be loaded; otherwise it returns
     * the element built by toNameDisplay.
     */
    static Element getNameDisplay(
                                          Pdk          fx,
                                          Version      version,
                                          Document  doc,
                                          String       nameTag,
                                          short        tag,
                                          short        textNum)
    {
        try {

            if (doc == null) {
                return null;
            }

            RawText text = new RawText(fx, version, tag);

            if (version.GE(Version.FIN_2012)) {
                text.encoding = fx.getUnicodeEncoding();
            } else {
                text.encoding = "";
            }

            if (!text.load(textNum)) {
                return null;
            }

            return text.toNameDisplay( doc, nameTag);

        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[18]);
        }
    }

    /**
     * Builds the display from the auto-numbered name for a part and text number instead of a
     * stored record. It gives null before FIN_2012, when there is no document, or when the name is
     * empty.
     */
    static Element getNameDisplay(
                                          Pdk          fx,
                                          Version      version,
                                          Document  doc,
                                          String       nameTag,
                                          short        tag,
                                          short        rawTextNumber,
                                          short        partNum,
                                          short        compTextNum)
    {
        try {
            if (doc == null) {
                return null;
            }

            RawText text = new RawText(fx, version, tag);

            // auto-numbered names are only read from Finale 2012 on
            if (version.LT(Version.FIN_2012)) {
                return null;
            }

            text.text          = fx.autoNumberedName(partNum,
                                                     compTextNum,
                                                     true);
            text.rawTextNumber = rawTextNumber;
            text.encoding      = fx.getUnicodeEncoding();

            if (text.text.length() <= 0) {
                return null;
            }

            return text.toNameDisplay( doc, nameTag);

        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[10]);
        }
    }

    /**
     * Parses text supplied by the caller instead of a loaded record. Before FIN_2012 the caller's
     * encoding is used. noEncodingReload stops a font encoding change from loading record textNum
     * over the given text.
     */
    static String getParsedText(
                                        Pdk fx,
                                        Version version,
                                        Extag tag,
                                        String text,
                                        short textNum,
                                        String textEncoding)
    {
        String retrieved;
        try {

            RawText text1 = new RawText(fx, version, tag);

            if (version.LT(Version.FIN_2012)) {
                text1.encoding = textEncoding;
            } else {
                text1.encoding = fx.getUnicodeEncoding();
            }

            text1.text = text;
            text1.rawTextNumber = textNum;
            text1.noEncodingReload = true;
            retrieved = text1.toString();

        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[0]);
        }
        return retrieved;
    }


    /**
     * Starts at number 0 and repeatedly asks next for the following record. The found number is
     * read before delete so that it can serve as the start of the next search, and the loop ends
     * when next fails.
     */
    public static void deleteAll(Pdk fx, Version version,
                                  Extag tag)
    {
        try {

            RawText text = new RawText(fx, version, tag);
            boolean done = false;
            short textNum = 0;

            while( true )
            {
                done = ! text.next(textNum);
                if ( done ) {
                    return;
                }

                textNum = text.getRawTextNumber();
                text.delete();
            }

        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[3]);
        }
    }


    // === Static (global) functions
   
    public static RawText createFileInfo (Pdk fx, Version version,
                                          short fileID, String newText, String encoding)
    {
        // File-info records exist only from FIN_2K8 on. The fileID serves as the record number,
        // and the caller's encoding applies only before FIN_2012; later versions keep the Unicode
        // encoding set by the constructor. Returns the object when create succeeds, otherwise
        // null.
        try {
            if (version.LT(Version.FIN_2K8)) {
                return null;
            }

            short textID = 0;
            RawText rawText = new RawText(fx, version, Extag.TX_FILE_INFO);
    
            textID = fileID;
            rawText.setText(newText);
            if (version.LT(Version.FIN_2012)) {
                rawText.setEncoding(encoding);
            }
    
            // replace or create file info field
    
            return rawText.create(textID) ? rawText : null;
    
        } catch (Exception e) {
            throw new DoletRuntimeException( e, strings[12]);
        }
    }

   
    /**
     * Loads file-info record fileID and returns its parsed text, or "" before FIN_2K8 or when the
     * load fails. Parsing runs before the switch because toString can change the encoding; the
     * switch then stores that final encoding in the matching static field, and unknown ids only
     * return the text.
     */
    public static String getFileInfo(
                                          Pdk fx, 
                                          Version version,
                                          short fileID)
     {
         String      text;
         try {

             if (version.LT(Version.FIN_2K8)) {
                 return "";
             }

             RawText rawText = new RawText(fx, version, Extag.TX_FILE_INFO);
             if ( ! rawText.load(fileID)) {
                 return "";
             }

             text = rawText.toString();
             
             switch (fileID) {
             case FileInfoID.TITLE :
                 titleEncoding = rawText.encoding;
             break;
             case FileInfoID.COMPOSER :
                 composerEncoding = rawText.encoding;
             break;
             case FileInfoID.COPYRIGHT :
                 copyrightEncoding = rawText.encoding;
             break;
             case FileInfoID.DESCRIPTION :
                 descriptionEncoding = rawText.encoding;
             break;
             case FileInfoID.LYRICIST :
                 lyricistEncoding = rawText.encoding;
             break;
             case FileInfoID.ARRANGER :
                 arrangerEncoding = rawText.encoding;
             break;
             case FileInfoID.SUBTITLE :
                 subtitleEncoding = rawText.encoding;
             break;
             default:
             break;
             }

         } catch (Exception e) {
             throw new DoletRuntimeException( e, strings[2]);
         }
         return text;
    }

    /**
     * Set once by the constructors; versionValue and tagValue cache the numeric values of version
     * and tag.
     */
    private final Pdk fx;
    private final Version version;
    private final int versionValue;
    private final Extag tag;
    private final int tagValue;

    /**
     * caretCommands maps each command either to itself, for inserts that insertValue fills from
     * file or expression data, or to replacement text, possibly empty. caretAccidentals maps
     * accidental commands to their symbol values. tags maps combined tag values to Extag
     * constants.
     */
    private static final StringStringHashMap caretCommands;
    private static final StringStringHashMap caretAccidentals;
    private static       Map<Integer, Extag> tags;

    /**
     * Unicode no-break space, undertie, soft hyphen and en dash. UNDERTIE replaces 'I' or '_' in
     * the texts and fonts that convertUnderties and the walks pick out.
     */
    public static final char HARD_SPACE    = '\u00A0';
    public static final char UNDERTIE      = '\u203F';
    public static final char SOFT_HYPHEN   = '\u00AD';
    public static final char EN_DASH       = '\u2013';

    /**
     * Insert names built at class load. insertValue compares them by equals against the values
     * mapped in caretCommands.
     */
    public static final String VALUE_INSERT       ;
    public static final String CONTROL_INSERT     ;
    public static final String TITLE_INSERT       ;
    public static final String COMPOSER_INSERT    ;
    public static final String COPYRIGHT_INSERT   ;
    public static final String DESCRIPTION_INSERT ;
    public static final String TOTPAGES_INSERT    ;
    public static final String PARTNAME_INSERT    ;
    public static final String LYRICIST_INSERT    ;
    public static final String ARRANGER_INSERT    ;
    public static final String SUBTITLE_INSERT    ;
    public static final String REHEARSAL_INSERT   ;
    private static final String PAGE_INSERT_START;

    static {
      TITLE_INSERT        = decode(toChars(""));
      COMPOSER_INSERT     = decode(toChars(""));
      COPYRIGHT_INSERT    = decode(toChars(""));
      DESCRIPTION_INSERT  = decode(toChars(""));
      TOTPAGES_INSERT     = decode(toChars(""));
      PARTNAME_INSERT     = decode(toChars(""));
      LYRICIST_INSERT     = decode(toChars(""));
      ARRANGER_INSERT     = decode(toChars(""));
      REHEARSAL_INSERT    = decode(toChars(""));
      SUBTITLE_INSERT     = decode(toChars(""));
      CONTROL_INSERT      = decode(toChars(""));
      VALUE_INSERT        = decode(toChars(""));

      PAGE_INSERT_START   = decode(toChars(""));

      // Read by index as exception messages, font and platform names compared with the current
      // font and platform, element and attribute names, and credit-type labels.
      strings = new String[] {
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
      };

      caretCommands = new StringStringHashMap( );

      caretCommands.put( decode( toChars("") ), ""    );
      caretCommands.put( decode( toChars("") ), ""    );
      caretCommands.put( decode( toChars("") ), decode( toChars("") ) );
      caretCommands.put( decode( toChars("") ), decode( toChars("") ) );
      caretCommands.put( decode( toChars("") ), ""    );
      caretCommands.put( decode( toChars("") ), ""    );
      caretCommands.put( VALUE_INSERT             , VALUE_INSERT                   );
      caretCommands.put( CONTROL_INSERT              , CONTROL_INSERT                    );
      caretCommands.put( TITLE_INSERT          , TITLE_INSERT                 );
      caretCommands.put( COMPOSER_INSERT       , COMPOSER_INSERT              );
      caretCommands.put( COPYRIGHT_INSERT      , COPYRIGHT_INSERT             );
      caretCommands.put( DESCRIPTION_INSERT    , DESCRIPTION_INSERT           );
      caretCommands.put( PAGE_INSERT_START           , PAGE_INSERT_START                  );
      caretCommands.put( PARTNAME_INSERT       , PARTNAME_INSERT              );
      caretCommands.put( LYRICIST_INSERT       , LYRICIST_INSERT              );
      caretCommands.put( ARRANGER_INSERT       , ARRANGER_INSERT              );
      caretCommands.put( SUBTITLE_INSERT       , SUBTITLE_INSERT              );
      caretCommands.put( REHEARSAL_INSERT      , REHEARSAL_INSERT             );
      caretCommands.put( TOTPAGES_INSERT          , TOTPAGES_INSERT                  );
      caretCommands.put( decode( toChars("") ), ""    );
      caretCommands.put( decode( toChars("") ), ""    );
      caretCommands.lock( );

      caretAccidentals = new StringStringHashMap( );
      // accidentals
      caretAccidentals.put( decode( toChars("") ), decode( toChars("") ) );
      caretAccidentals.put( decode( toChars("") ), decode( toChars("") ) );
      caretAccidentals.put( decode( toChars("") ), decode( toChars("") ) );
      caretAccidentals.put( decode( toChars("") ), decode( toChars("") ) );
      caretAccidentals.put( decode( toChars("") ), decode( toChars("") ) );
      caretAccidentals.lock( );

      // Keys are the full getValue results, which the short-tag constructor rebuilds by combining
      // the TEXT tag with the short tag; the map is then wrapped as unmodifiable.
      tags = new HashMap<Integer, Extag>();
      tags.put(Extag.TX_TEXT_BLOCK.getValue(),      Extag.TX_TEXT_BLOCK);
      tags.put(Extag.TX_TEXT_EXPRESSION.getValue(), Extag.TX_TEXT_EXPRESSION);
      tags.put(Extag.TX_SMART_SHAPE.getValue(),     Extag.TX_SMART_SHAPE);
      tags.put(Extag.TX_FILE_INFO.getValue(),       Extag.TX_FILE_INFO);
      tags.put(Extag.TX_VERSE_LYRIC.getValue(),     Extag.TX_VERSE_LYRIC);   
      tags.put(Extag.TX_SECTION_LYRIC.getValue(),   Extag.TX_SECTION_LYRIC);   
      tags.put(Extag.TX_CHORUS_LYRIC.getValue(),    Extag.TX_CHORUS_LYRIC);  
      tags = Collections.unmodifiableMap(tags);      
    }

    // single-character strings get an extra xor on their only character
    private static char[] toChars(String s)
    {
      // Arrays of length 0 come back as they are.
      char[] c = s.toCharArray( );
      char[] r;
      if ( c.length < 2 ) {
        r = c;
        if ( r.length == 0 ) {
          return c;
        }
        // r is the same array as c, so the XOR changes the array that is returned.
        r[0] = (char)( r[0] ^ '^' );
      }
      return c;
    }

    // xors every character with a repeating five-value key
    private static String decode(char[] s)
    {
      // The key depends on the index modulo 5; for example, index 7 uses the key for 2, which is
      // 53. The array is changed in place.
      for ( int i = 0; i < s.length; i++ ) {
        int key;
        switch ( i % 5 ) {
          case 0:
            key = 119;
            break;
          case 1:
            key = 87;
            break;
          case 2:
            key = 53;
            break;
          case 3:
            key = 69;
            break;
          default:
            key = 94;
            break;
        }
        s[i] = (char)( s[i] ^ key );
      }
      // Interning makes equal results share one String instance.
      return new String( s ).intern( );
    }
}
