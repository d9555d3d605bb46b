/*
 * Represents one font record of the document, read and written through the superclass by record
 * number (cmper) and inci, and holds its name, packed charset-and-OS word and pitch-and-family
 * value. After each load, previous or next, checkFont sorts the record into music, music-text,
 * text or standard-text using static name tables, and checkEncoding then derives a Java encoding
 * name. Those results are cached in fontChecked, so the getters can work them out on demand.
 * Static state is shared by all instances: fixed tables filled and locked in the static
 * initializer, plus caches (documentFonts, fontEncodings, unknownEncodings, engraverFontSet) that
 * resetStatics clears and rebuilds. Name lookups only see fonts that resetStatics, fontNameToNum
 * or createNewFont have put into documentFonts.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.io.UnsupportedEncodingException;

/**
 * Each instance mirrors one font record at a time; its classification flags and encoding are valid
 * only while fontChecked is true.
 */
final class FontInfo extends OtherNoInci
{

    /**
     * Creates a new <code>FontInfo</code> object.
     */
    private FontInfo(final Pdk fx)
    {
        super(fx, Extag.XOT_FONT_INFO);
        // fx must be assigned before checkMacEncoding runs, because that method reads the platform
        // from it.
        this.fx = fx;

        checkMacEncoding();
    }

    /**
     * Creates a new <code>FontInfo</code> object.
     */
    public FontInfo(final Pdk fx, final Version version)
    {
        super(fx, Extag.XOT_FONT_INFO, version);
        this.fx = fx;

        checkMacEncoding();
    }

    /**
     * The word is packed: the top four bits (mask 0xf000) select which table checkEncoding uses,
     * and the low twelve bits (mask 0x0fff) index that table. For example, 0x20ee splits into bank
     * 0x2000 and value 0x0ee.
     */
    public short getCharsetAndOS()
    {
        return charsetAndOS;
    }

    /**
     * Changing the word does not clear fontChecked, so getEncoding and the flag getters keep their
     * earlier results until the record is loaded or created again.
     */
    public void setCharsetAndOS(final short charsetAndOS)
    {
        this.charsetAndOS = charsetAndOS;
    }

    /**
     * The bank bits stay in place instead of being shifted down, so callers compare the result
     * against 0x1000 or 0x2000, as checkEncoding does.
     */
    public short getCharsetBank()
    {
        return (short)(charsetAndOS & 0xf000);
    }

    public void setCharsetBank(final short charsetBank)
    {
        // Only the top four bits of the argument are used, and the stored low twelve bits survive.
        // With 0x20ee stored, passing 0x1000 gives 0x10ee.
        charsetAndOS &= 0x0fff;
        charsetAndOS |= (charsetBank & 0xf000);
    }

    public short getCharsetVal()
    {
        return (short)(charsetAndOS & 0x0fff);
    }

    public void setCharsetVal(final short charsetVal)
    {
        // Only the low twelve bits of the argument are kept, under the existing bank; with 0x20ee
        // stored, passing 0x1234 gives 0x2234.
        charsetAndOS &= 0xf000;
        charsetAndOS |= (charsetVal & 0x0fff);
    }

    public short getPitchAndFamily()
    {
        return pitchAndFamily;
    }

    public void setPitchAndFamily(final short pitchAndFamily)
    {
        this.pitchAndFamily = pitchAndFamily;
    }

    public String getFontName()
    {
        return fontName;
    }

    /**
     * Returns the encoding for this font, checking the font first if that has
     * not been done yet.
     * 
     * @return A <code>String</code>.
     */
    public String getEncoding()
    {
        // Records reached through create have fontChecked cleared but are not classified, so the
        // first query does the work here.
        if (!fontChecked)
        {
            checkFont();
        }

        return encoding;
    }

    /**
     * These process-wide flags are read by checkEncoding only when a standard text font has
     * charset value 0. Changing them does not reclassify instances that are already checked, and
     * resetStatics sets both back to false.
     */
    public static boolean isTextEncodingKnown()
    {
        return textEncodingKnown;
    }

    public static void setTextEncodingKnown(final boolean textEncodingKnown)
    {
        FontInfo.textEncodingKnown = textEncodingKnown;
    }

    public static boolean isTextEncodingMac()
    {
        return textEncodingMac;
    }

    public static void setTextEncodingMac(final boolean textEncodingMac)
    {
        FontInfo.textEncodingMac = textEncodingMac;
    }

    public static String getDefaultMusicFontName()
    {
        return defaultMusicFontName;
    }

    /**
     * The static isMusicFont also accepts this name even when musicFonts lacks it. resetStatics
     * and the static initializer restore it to strings[28].
     */
    public static void setDefaultMusicFontName(final String defaultMusicFontName)
    {
        FontInfo.defaultMusicFontName = defaultMusicFontName;
    }

    /**
     * Returns -1 if not found.
     * 
     * @return A <code>short</code>.
     * 
     */
    public static short getDocumentFont(final String fontName)
    {
        // Reads only the documentFonts cache, and keys are either a bare font name or the name
        // followed by the decimal charsetAndOS. For example, name X with 0x20ee (8430) gives key
        // X8430. A name that was never cached yields -1.
        return (short)FontInfo.documentFonts.get(fontName);
    }

    private void checkMacEncoding()
    {
        // Runs at most once per class load, because macEncodingChecked is set only to true and
        // resetStatics leaves it alone. Every constructor still calls this method, so the guard
        // must come first.
        try
        {
            if (FontInfo.macEncodingChecked)
            {
                // it's already been done, so exit
                return;
            }

            // Starts as true, so on any platform other than strings[8] the encoding counts as
            // usable without a test.
            FontInfo.macEncodingOK = true;

            // on this platform, test at runtime whether the encoding is supported
            if (fx.finalePlatform().equals(FontInfo.strings[8]))
            {
                // One byte is enough to make the String constructor resolve the charset named by
                // strings[9]. Only the exception matters; the new String is thrown away.
                final byte[] arg = new byte[1];
                arg[0] = (byte)' ';

                try
                {
                    new String(arg, FontInfo.strings[9]);
                }
                catch (final UnsupportedEncodingException e)
                {
                    FontInfo.macEncodingOK = false;
                }
            }

            FontInfo.macEncodingChecked = true;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[10]);
        }
    }

    boolean create(final short id, final short inci)
    {
        // Clears the cached classification without recomputing it, so the flags and encoding are
        // worked out later, on the first query.
        fontChecked = false;
        return super.create(id, inci);
    }

    boolean create(final short id)
    {
        return create(id, (short)0);
    }

    boolean load(final short id, final short inci)
    {
        try
        {
            fontChecked = false;
            // Resetting encoding first means the test below sees only what this load's checkFont
            // produced, not a value left from the previous record.
            encoding = "";

            boolean noError = super.load(id, inci);
            checkFont();

            // When the first pass gives a non-empty encoding other than strings[1], the record is
            // read again with the same id and inci and classified again. The method then returns
            // the result of that second read.
            if (!encoding.equals("") && !encoding.equals(strings[1]))
            {
                noError = super.load(id, inci);
                checkFont();
            }

            return noError;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[25]);
        }
    }

    boolean load(final short id)
    {
        return load(id, (short)0);
    }

    /**
     * Follows the same two-pass pattern as load, starting from a step backwards through the
     * records.
     */
    boolean previous(final short id, final short inci)
    {
        try
        {
            fontChecked = false;
            encoding = "";

            boolean noError = super.previous(id, inci);
            checkFont();

            if (!encoding.equals("") && !encoding.equals(strings[1]))
            {
                // The second read uses getCmper and getInci of the record reached by the step, not
                // the id passed in, because the step may have moved to a different record.
                noError = super.load(getCmper(), getInci());
                checkFont();
            }

            return noError;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[31]);
        }
    }

    boolean previous(final short id)
    {
        return previous(id, (short)0);
    }

    boolean next(final short id, final short inci)
    {
        try
        {
            fontChecked = false;
            encoding = "";

            boolean noError = super.next(id, inci);
            checkFont();

            if (!encoding.equals("") && !encoding.equals(strings[1]))
            {
                // As in previous, the record is re-read by its own cmper and inci rather than by
                // the starting id.
                noError = super.load(getCmper(), getInci());
                checkFont();
            }

            return noError;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[2]);
        }
    }

    boolean next(final short id)
    {
        return next(id, (short)0);
    }

    /**
     * This getter and the other three flag getters share one checkFont pass per loaded record.
     */
    public boolean isMusicFont()
    {
        if (!fontChecked)
        {
            checkFont();
        }

        return musicFont;
    }

    public boolean isMusicTextFont()
    {
        if (!fontChecked)
        {
            checkFont();
        }

        return musicTextFont;
    }

    public boolean isStandardTextFont()
    {
        if (!fontChecked)
        {
            checkFont();
        }

        return standardTextFont;
    }

    public boolean isTextFont()
    {
        if (!fontChecked)
        {
            checkFont();
        }

        return textFont;
    }

    /**
     * Builds a font record named newFontName, copies pitch and family from the templateFont
     * record, and registers it in documentFonts. Returns the new cmper, or -1 when create fails.
     */
    public static short createNewFont(
        final Pdk fx,
        final String newFontName,
        final String newEncoding,
        final short templateFont)
    {
        try
        {
            // used to store the parameters of the template font
            final FontInfo tempFont = new FontInfo(fx);

            // this is the font to be added to the document
            final FontInfo newFont = new FontInfo(fx);

            newFont.encoding = newEncoding;
            newFont.fontName = newFontName;
            // findCharsetAndOS gives -1 for an encoding missing from allCharsetAndOS, and the
            // negative tests below rely on that.
            newFont.charsetAndOS = findCharsetAndOS(newEncoding);

            // If the template fails to load, pitch and family stay 0 and an unknown charset falls
            // through to the default of 0.
            if (tempFont.load(templateFont))
            {
                // no known charset for the encoding, so take the template's
                if (newFont.charsetAndOS < 0)
                {
                    newFont.charsetAndOS = tempFont.charsetAndOS;
                }

                newFont.pitchAndFamily = tempFont.pitchAndFamily;
            }

            // still no charset, so set a default of 0.
            if (newFont.charsetAndOS < 0)
            {
                newFont.charsetAndOS = 0;
            }

            // The -1 id is handed straight to the superclass create; the number it assigns is read
            // back through getCmper.
            if (!newFont.create((short)-1))
            {
                return -1;
            }

            // Both key forms are registered, so later lookups by bare name or by name plus charset
            // find this record without a rescan.
            FontInfo.documentFonts.put(newFont.fontName, newFont.getCmper());

            FontInfo.documentFonts.put(
                newFont.fontName + newFont.charsetAndOS,
                newFont.getCmper());

            return newFont.getCmper();
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[0]);
        }
    }

    /**
     * Works out the encoding from the flags that checkFont has just set, so checkFont must set
     * them before calling this. Fonts that are not standard text get strings[1]. A standard text
     * font gets an encoding chosen by its charset value and bank, or the empty string when the
     * bank is neither 0x1000 nor 0x2000.
     */
    private void checkEncoding()
    {
        try
        {
            final short bitSet = getCharsetVal();

            if (standardTextFont)
            {
                // Example: with charsetAndOS 0x1000, textEncodingKnown true, textEncodingMac true
                // and macEncodingOK false, this branch picks strings[24]. Because it comes first,
                // it overrides the bank tables whenever the value is 0.
                if ((bitSet == 0) && FontInfo.textEncodingKnown)
                {
                    encoding = FontInfo.textEncodingMac
                        ? (FontInfo.macEncodingOK ? FontInfo.strings[9]
                            : FontInfo.strings[24])
                        : FontInfo.strings[24];

                    return;
                }

                if (getCharsetBank() == 0x2000)
                {
                    encoding = FontInfo.winEncodings.get(bitSet);

                    return;
                }

                if (getCharsetBank() == 0x1000)
                {
                    encoding = FontInfo.macEncodings.get(bitSet);

                    // A value of 0 in bank 0x1000 maps to strings[9] in macEncodings. When the
                    // runtime test in checkMacEncoding failed, that entry is replaced with
                    // strings[24]. Non-zero values keep their table entry either way.
                    if (FontInfo.macEncodingOK || (bitSet != 0))
                    {
                        return;
                    }

                    encoding = FontInfo.strings[24];

                    return;
                }

                // A standard text font whose bank is neither 0x1000 nor 0x2000 ends with an empty
                // encoding. load, previous and next treat that as needing no second read.
                encoding = "";

                return;
            }

            encoding = FontInfo.strings[1];
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[23]);
        }
    }

    private void checkFont()
    {
        try
        {
            // Record 0 is treated as the music font whatever its name, so checkEncoding will give
            // it strings[1].
            if (getCmper() == 0)
            {
                // this is MusicFont
                musicFont = true;
                musicTextFont = false;
                textFont = false;
                standardTextFont = false;

                checkEncoding();
                fontChecked = true;

                return;
            }

            // A font with no name counts as a standard text font, so its encoding comes from the
            // charset bits.
            if (fontName.length() == 0)
            {
                musicFont = false;
                musicTextFont = false;
                textFont = true;
                standardTextFont = true;

                checkEncoding();
                fontChecked = true;

                return;
            }

            musicFont = FontInfo.musicFonts.containsKey(fontName);
            musicTextFont = FontInfo.musicTextFonts.containsKey(fontName);

            // Names in the percussion, chord or special tables are excluded from text even though
            // they are neither music nor music-text fonts.
            final boolean haveSpecialMusicFont =
                FontInfo.percFonts.containsKey(fontName) || FontInfo.chordFonts.containsKey(
                    fontName) || FontInfo.specialFonts.containsKey(fontName);

            textFont = !musicFont && !musicTextFont && !haveSpecialMusicFont;

            if (textFont)
            {
                // Text fonts listed in asciiOnly are text but not standard text, so they get
                // strings[1] instead of a charset-based encoding.
                standardTextFont = !FontInfo.asciiOnly.containsKey(fontName);
            }
            else
            {
                standardTextFont = false;
            }

            checkEncoding();
            fontChecked = true;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[11]);
        }
    }

    /**
     * Record 0 from version FIN_2K4 on is written as strings[35]. Every other record is written
     * with its name and decimal charsetAndOS, e.g. 8430 for 0x20ee. Everything follows the prefix
     * strings[34].
     */
    public String carets()
    {
        final StringBuffer buf = new StringBuffer(strings[34]);

        if ((getCmper() == 0) && (getVersion().GE(Version.FIN_2K4)))
        {
            buf.append(strings[35]);
        }
        else
        {
            buf.append(fontName);
            buf.append("");
            buf.append(Integer.toString(charsetAndOS));
        }

        buf.append("");

        return buf.toString();
    }

    public String carets(final short id, final short inci)
    {
        try
        {
            // Extends the record-only form with strings[26], the id in decimal, and the inci
            // rendered by Efx.carets for this record's version.
            final StringBuffer buf = new StringBuffer(carets());
            buf.append(strings[26]);
            buf.append(id);
            buf.append("");
            buf.append(Efx.carets(inci, getVersion()));

            return buf.toString();
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[27]);
        }
    }

    public static boolean isMusicFont(final Pdk fx, final String fontName)
    {
        // The current default music font name counts as a music font even when musicFonts does not
        // list it, for example after setDefaultMusicFontName has changed it.
        if (fontName.equals(FontInfo.defaultMusicFontName))
        {
            return true;
        }

        return FontInfo.musicFonts.containsKey(fontName);
    }

    public static boolean isMusicTextFont(final Pdk fx, final String fontName)
    {
        return FontInfo.musicTextFonts.containsKey(fontName);
    }

    public static boolean isTextFont(final Pdk fx, final String fontName)
    {
        return FontInfo.textFonts.containsKey(fontName);
    }

    public static boolean isPercussionFont(final Pdk fx, final String fontName)
    {
        return FontInfo.percFonts.containsKey(fontName);
    }

    public static FontInfo findFont(
        final Pdk fx,
        final String fontName,
        final boolean isFullString)
    {
        // Returns a loaded instance or null. It never returns an instance whose load failed.
        try
        {
            final FontInfo font = new FontInfo(fx);

            if (isFullString)
            {
                // A full-string lookup goes through fontNameToNum, which can fall back to fx and
                // add to the cache.
                final short fontNum = fontNameToNum(fx, fontName);

                return font.load(fontNum) ? font : null;
            }

            // Without isFullString, only documentFonts is consulted, so names that were never
            // cached give -1 and then null. Record 0 is a valid hit.
            final short fontNum = (short)FontInfo.documentFonts.get(fontName);

            if (fontNum < 0)
            {
                return null;
            }

            return font.load(fontNum) ? font : null;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[36]);
        }
    }

    public static FontInfo findFont(final Pdk fx, final String fontName)
    {
        return findFont(fx, fontName, false);
    }

    public static short getEngraverFontSet(final Pdk fx)
    {
        try
        {
            // -2 means not yet looked up and -1 means looked up and not found. Both outcomes are
            // cached until resetStatics sets the value back to -2.
            if (FontInfo.engraverFontSet < -1)
            {
                // Uses the cache-only findFont, so the answer depends on documentFonts having been
                // filled first.
                final FontInfo engFont = findFont(fx, strings[12]);

                if (engFont == null)
                {
                    FontInfo.engraverFontSet = -1;
                    return FontInfo.engraverFontSet;
                }

                FontInfo.engraverFontSet = engFont.getCmper();
            }

            return FontInfo.engraverFontSet;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[13]);
        }
    }

    public static void resetStatics(final Pdk fx)
    {
        try
        {
            // macEncodingChecked and macEncodingOK are left as they are, so the platform test is
            // not repeated.
            FontInfo.engraverFontSet = -2;

            FontInfo.textEncodingKnown = false;
            FontInfo.textEncodingMac = false;

            FontInfo.defaultMusicFontName = strings[28];

            FontInfo.fontEncodings.clear();
            FontInfo.unknownEncodings.clear();
            // Rebuilt last, after the encoding caches are emptied; it loads every record from 0
            // upward.
            initializeDocumentFonts(fx);
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[29]);
        }
    }

    public static FontInfo findEngraverText(final Pdk fx, final boolean andLoad)
    {
        try
        {
            // Tries strings[16], strings[14] and strings[15] in that order, the same three names
            // listed in musicTextFonts, and uses only the documentFonts cache.
            FontInfo etFont = findFont(fx, strings[16]);

            if (etFont == null)
            {
                etFont = findFont(fx, strings[14]);

                if (etFont == null)
                {
                    etFont = findFont(fx, strings[15]);
                }
            }

            if (etFont != null)
            {
                return etFont;
            }

            if (!andLoad)
            {
                return null;
            }

            // Only when andLoad is set does the method fall back to the full-string lookup, and
            // only for strings[16]. The result may still be null.
            final FontInfo tempFont = findFont(fx, strings[16], true);

            return tempFont;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[17]);
        }
    }

    public static String percussionFont(final String fontName)
    {
        // Names without an entry get the matchPercFonts constructor value, strings[37].
        return FontInfo.matchPercFonts.get(fontName);
    }

    public static String findEncoding(final Pdk fx, final short cmper)
    {
        try
        {
            // A cache miss returns UNKNOWN_ENCODING, the value fontEncodings was built with, and
            // that result is what triggers a load here.
            String val = FontInfo.fontEncodings.get(cmper);

            if (val.equals(FontInfo.UNKNOWN_ENCODING))
            {
                final FontInfo font = new FontInfo(fx);

                if (font.load(cmper))
                {
                    val = font.getEncoding();
                    // Only successful loads are cached. A failed cmper is not put into
                    // fontEncodings, so later calls try the load again.
                    FontInfo.fontEncodings.put(cmper, val);
                }
                else
                {
                    // Failures are recorded so that isUnknownEncoding can report them; the value 0
                    // stored alongside is not read here.
                    FontInfo.unknownEncodings.put(cmper, 0);
                    val = FontInfo.UNKNOWN_ENCODING;
                }
            }

            return val;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[3]);
        }
    }

    public static boolean isUnknownEncoding(final short cmper)
    {
        return FontInfo.unknownEncodings.containsKey(cmper);
    }

    /**
     * Scans records 0, 1, 2 and so on until the first load that fails. Records beyond the first
     * failing number are not indexed.
     */
    private static void initializeDocumentFonts(final Pdk fx)
    {
        try
        {
            FontInfo.documentFonts.clear();

            short cmperOrig = 0;
            final FontInfo font = new FontInfo(fx);

            while (font.load(cmperOrig))
            {
                // Each record goes in under its bare name and under name plus decimal
                // charsetAndOS. Record 3 named X with 0x1000 gives keys X and X4096, both mapping
                // to 3.
                FontInfo.documentFonts.put(font.fontName, cmperOrig);

                FontInfo.documentFonts.put(
                    font.fontName + font.charsetAndOS,
                    cmperOrig);

                cmperOrig++;
            }

            return;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[33]);
        }
    }

    public static short fontNameToNum(final Pdk fx, final String fontName)
    {
        try
        {
            // A cache hit (0 or more) returns at once. Otherwise fx supplies the number, and it is
            // cached only if that record loads.
            short fontNum = (short)FontInfo.documentFonts.get(fontName);

            if (fontNum >= 0)
            {
                return fontNum;
            }

            fontNum = fx.fontNameToNum(fontName);

            final FontInfo font = new FontInfo(fx);

            if (font.load(fontNum))
            {
                FontInfo.documentFonts.put(fontName, fontNum);

                FontInfo.documentFonts.put(
                    fontName + font.charsetAndOS,
                    fontNum);
            }

            // The number from fx is returned even when the record failed to load, so callers must
            // check it themselves.
            return fontNum;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[32]);
        }
    }

    public static String newTextFontName(
        final Pdk fx,
        final String oldFontName,
        final boolean byCase)
    {
        try
        {
            final String platform = fx.finalePlatform();
            final boolean platformMatches = platform.equals(FontInfo.strings[19]);
            String textFontName = oldFontName;

            // Text after the first comma is dropped, so Name,Bold becomes Name.
            int comma = textFontName.indexOf(',');

            if (comma >= 0)
            {
                textFontName = textFontName.substring(0, comma);
            }

            // The names strings[6] and strings[7] are replaced with platform-dependent names when
            // byCase is set, or with the empty string otherwise. platformMatches compares against
            // strings[19].
            if (textFontName.equals(FontInfo.strings[6]))
            {
                return byCase
                    ? (platformMatches ? FontInfo.strings[21] : FontInfo.strings[18])
                    : "";
            }

            if (textFontName.equals(FontInfo.strings[7]))
            {
                return byCase
                    ? (platformMatches ? FontInfo.strings[22] : FontInfo.strings[21])
                    : "";
            }

            // strings[5] becomes empty, and checkFont treats an empty name as standard text.
            if (textFontName.equals(FontInfo.strings[5]))
            {
                textFontName = "";
            }

            return textFontName;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, FontInfo.strings[20]);
        }
    }

    /**
     * Like newTextFontName without byCase, but strings[5], strings[6] and strings[7] all become
     * the empty string with no platform test.
     */
    public static String newFontName(final String oldFontName)
    {
        try
        {
            String textFontName = oldFontName;

            final int comma = textFontName.indexOf(',');

            if (comma >= 0)
            {
                textFontName = textFontName.substring(0, comma);
            }

            if (textFontName.equals(strings[5]) || textFontName.equals(strings[6]) ||
                    textFontName.equals(strings[7]))
            {
                return "";
            }

            return textFontName;
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[4]);
        }
    }

    /**
     * Sets the name and encoding of this font. If the font name includes text
     * after a comma, it will be ignored. This method will find the right font
     * to load from the file, and may create a new font.
     * 
     * @param newfontName The new font name
     * @param newEncoding The new font encoding
     * 
     * @return <code>true</code> if successful
     */
    public boolean loadFontNameEncoding(final String newfontName, final String newEncoding)
    {
        try
        {
            final String justFontName = newFontName(newfontName);

            String key = justFontName;

            // With an encoding, the key becomes name plus charset, e.g. X8430 for an encoding
            // mapped to 0x20ee. An encoding not in allCharsetAndOS appends -1, giving X-1.
            if (newEncoding.length() > 0)
            {
                key += findCharsetAndOS(newEncoding);
            }

            short fontLookUp = getDocumentFont(key);

            // A result of 0 is handled like a miss, so this path never reuses record 0. The
            // current record serves as the template for the new font.
            if (fontLookUp <= 0)
            {
                fontLookUp =
                    createNewFont(fx, justFontName, newEncoding, getCmper());
            }

            if (fontLookUp < 0)
            {
                return false;
            }

            // If the match is the record already held, it returns true without reloading, so the
            // flags and encoding stay as they were.
            if (fontLookUp == getCmper())
            {
                return true;
            }

            return load(fontLookUp);
        }
        catch (final Exception exc)
        {
            throw new DoletRuntimeException(exc, strings[30]);
        }
    }

    public static short findCharsetAndOS(final String encoding)
    {
        // Returns -1 for an encoding not listed, and the callers' negative checks depend on that.
        return (short)FontInfo.allCharsetAndOS.get(encoding);
    }

    private static final char[] xorEnc(final String str)
    {
        final char[] carray = str.toCharArray();

        // a single character gets an extra mask; longer strings pass through
        if (carray.length < 2)
        {
            carray[0] = (char)(carray[0] ^ 39);
        }

        return carray;
    }

    /**
     * The key depends only on the character index modulo 5, so the key sequence repeats every five
     * characters. The resulting String is interned.
     */
    private static final String xorDec(final char[] carray)
    {
        int i = 0;

        // undo the rotating xor mask on every character
        do
        {
            final int key;

            switch (i % 5)
            {
                case 0:
                    key = 18;

                    break;

                case 1:
                    key = 46;

                    break;

                case 2:
                    key = 116;

                    break;

                case 3:
                    key = 100;

                    break;

                default:
                    key = 39;

                    break;
            }

            carray[i] = (char)(carray[i] ^ key);
            i++;
        }
        while (i < carray.length);

        return new String(carray).intern();
    }

    /**
     * Holds the bank in the top four bits and the charset value in the low twelve; see
     * getCharsetBank and getCharsetVal.
     */
    private short charsetAndOS = 0;
    private short pitchAndFamily = 0;
    private String fontName = "";
    private boolean musicFont = false;
    private boolean musicTextFont = false;
    private boolean textFont = false;
    private boolean standardTextFont = false;
    private String encoding = "";
    private final Pdk fx;
    /**
     * Cleared by create, load, previous and next, and set by checkFont. While it is false the flag
     * fields and encoding are not meaningful.
     */
    private boolean fontChecked = false;

    private static final String UNKNOWN_ENCODING;
    /**
     * -2 means not yet looked up; otherwise the value is a cached cmper, or -1 for not found.
     */
    private static short engraverFontSet = -2;
    private static boolean macEncodingOK;
    private static boolean macEncodingChecked;
    private static final StringIntHashMap musicFonts;
    private static final StringIntHashMap musicTextFonts;
    private static final StringIntHashMap textFonts;
    private static final StringIntHashMap asciiOnly;
    private static final StringIntHashMap percFonts;
    private static final StringIntHashMap chordFonts;
    private static final StringIntHashMap specialFonts;
    private static final StringStringHashMap matchPercFonts;
    private static final IntStringHashMap winEncodings;
    private static final IntStringHashMap macEncodings;
    private static final StringIntHashMap allCharsetAndOS;
    /**
     * Maps both bare names and name-plus-charset keys to cmper. Filled by initializeDocumentFonts,
     * fontNameToNum and createNewFont.
     */
    private static final StringIntHashMap documentFonts;
    /**
     * Cache from cmper to encoding, with UNKNOWN_ENCODING returned for absent keys.
     */
    private static final IntStringHashMap fontEncodings;
    private static final IntIntHashMap unknownEncodings;
    /**
     * Shared names and messages, selected by index throughout the class. Index 28 is the default
     * music font name and 37 is the fallback percussion font.
     */
    private static String[] strings;
    private static boolean textEncodingKnown = false;
    private static boolean textEncodingMac = false;
    private static String defaultMusicFontName;

    static
    {
        UNKNOWN_ENCODING = xorDec(xorEnc(""));

        String[] locStrings =
        {
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc("")),
            xorDec(xorEnc(""))
        };

        // Must be assigned before the table setup below, which reads strings[9], [12], [14] to
        // [16], [18], [21], [22], [24], [28] and [37].
        strings = locStrings;

        FontInfo.textEncodingKnown = false;
        FontInfo.textEncodingMac = false;
        FontInfo.engraverFontSet = -2;
        FontInfo.defaultMusicFontName = strings[28];

        // The -1 given to each StringIntHashMap matches the absent-key result that
        // getDocumentFont, findCharsetAndOS and the negative checks expect.
        musicFonts = new StringIntHashMap(-1);
        musicTextFonts = new StringIntHashMap(-1);
        textFonts = new StringIntHashMap(-1);
        asciiOnly = new StringIntHashMap(-1);
        percFonts = new StringIntHashMap(-1);
        chordFonts = new StringIntHashMap(-1);
        specialFonts = new StringIntHashMap(-1);

        // strings[37] is the value percussionFont returns for unmapped names.
        matchPercFonts = new StringStringHashMap(strings[37]);

        winEncodings = new IntStringHashMap();
        macEncodings = new IntStringHashMap();
        allCharsetAndOS = new StringIntHashMap(-1);
        documentFonts = new StringIntHashMap(-1);
        fontEncodings = new IntStringHashMap(UNKNOWN_ENCODING);
        unknownEncodings = new IntIntHashMap();

        // This class only tests membership, so the 0 and 1 values stored here are not read.
        musicFonts.put(strings[28], 0);
        musicFonts.put(xorDec(xorEnc("")), 0);
        musicFonts.put(xorDec(xorEnc("")), 0);
        musicFonts.put(xorDec(xorEnc("")), 0);
        musicFonts.put(strings[12], 0);

        musicFonts.put(xorDec(xorEnc("")), 0);
        musicFonts.put(xorDec(xorEnc("")), 0);

        musicFonts.put(xorDec(xorEnc("")), 1);
        musicFonts.put(xorDec(xorEnc("")), 1);
        // Each fixed table is locked once filled. documentFonts, fontEncodings and
        // unknownEncodings stay unlocked because the lookups and resetStatics keep writing to
        // them.
        musicFonts.lock();

        musicTextFonts.put(strings[16], 0);
        musicTextFonts.put(strings[14], 0);
        musicTextFonts.put(strings[15], 0);
        musicTextFonts.lock();

        textFonts.put(strings[18], 0);
        textFonts.put(xorDec(xorEnc("")), 0);
        textFonts.put(strings[21], 0);
        textFonts.put(strings[22], 0);
        textFonts.put(xorDec(xorEnc("")), 0);
        textFonts.put(xorDec(xorEnc("")), 0);
        textFonts.lock();

        asciiOnly.put(xorDec(xorEnc("")), 0);
        asciiOnly.put(xorDec(xorEnc("")), 0);
        asciiOnly.lock();

        percFonts.put(xorDec(xorEnc("")), 0);
        percFonts.put(xorDec(xorEnc("")), 0);
        percFonts.put(xorDec(xorEnc("")), 0);
        percFonts.put(strings[37], 0);
        percFonts.lock();

        matchPercFonts.put(strings[28], xorDec(xorEnc("")));
        matchPercFonts.put(xorDec(xorEnc("")), xorDec(xorEnc("")));
        matchPercFonts.put(xorDec(xorEnc("")), xorDec(xorEnc("")));
        matchPercFonts.put(xorDec(xorEnc("")), xorDec(xorEnc("")));
        matchPercFonts.put(xorDec(xorEnc("")), xorDec(xorEnc("")));
        matchPercFonts.put(xorDec(xorEnc("")), xorDec(xorEnc("")));
        matchPercFonts.put(strings[12], strings[37]);
        matchPercFonts.put(xorDec(xorEnc("")), strings[37]);
        matchPercFonts.lock();

        chordFonts.put(xorDec(xorEnc("")), 0);
        chordFonts.lock();

        specialFonts.put(xorDec(xorEnc("")), 0);
        specialFonts.lock();

        // Keys are charset values for bank 0x2000. Each one reappears in allCharsetAndOS with the
        // bank added, e.g. 0xee becomes 0x20ee.
        winEncodings.put(0, strings[24]);
        winEncodings.put(0xee, xorDec(xorEnc("")));
        winEncodings.put(0xcc, xorDec(xorEnc("")));
        winEncodings.put(0xa1, xorDec(xorEnc("")));
        winEncodings.put(0xa2, xorDec(xorEnc("")));
        winEncodings.put(0xb1, xorDec(xorEnc("")));
        winEncodings.put(0xb2, xorDec(xorEnc("")));
        winEncodings.put(0xba, xorDec(xorEnc("")));
        winEncodings.put(0xa3, xorDec(xorEnc("")));
        winEncodings.put(0xde, xorDec(xorEnc("")));
        winEncodings.put(0x80, xorDec(xorEnc("")));
        winEncodings.put(0x81, xorDec(xorEnc("")));
        winEncodings.put(0x86, xorDec(xorEnc("")));
        winEncodings.put(0x88, xorDec(xorEnc("")));
        winEncodings.lock();

        // Maps encoding names back to full charsetAndOS words, the reverse of the two bank tables.
        // The table is locked only after both groups are added.
        allCharsetAndOS.put(strings[24], 0x2000);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20ee);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20cc);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20a1);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20a2);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20b1);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20b2);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20ba);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20a3);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x20de);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x2080);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x2081);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x2086);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x2088);

        // Keys are charset values for bank 0x1000, in decimal. 21 pairs with 0x1015 and 152 (0x98)
        // with 0x1098 in allCharsetAndOS.
        macEncodings.put(0, strings[9]);
        macEncodings.put(1, xorDec(xorEnc("")));
        macEncodings.put(2, xorDec(xorEnc("")));
        macEncodings.put(3, xorDec(xorEnc("")));
        macEncodings.put(4, xorDec(xorEnc("")));
        macEncodings.put(5, xorDec(xorEnc("")));
        macEncodings.put(6, xorDec(xorEnc("")));
        macEncodings.put(7, xorDec(xorEnc("")));
        macEncodings.put(21, xorDec(xorEnc("")));
        macEncodings.put(25, xorDec(xorEnc("")));
        macEncodings.put(29, xorDec(xorEnc("")));
        macEncodings.put(33, xorDec(xorEnc("")));
        macEncodings.put(34, xorDec(xorEnc("")));
        macEncodings.put(35, xorDec(xorEnc("")));
        macEncodings.put(36, xorDec(xorEnc("")));
        macEncodings.put(37, xorDec(xorEnc("")));
        macEncodings.put(38, xorDec(xorEnc("")));
        macEncodings.put(152, xorDec(xorEnc("")));
        macEncodings.lock();

        allCharsetAndOS.put(strings[9], 0x1000);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1001);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1002);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1003);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1004);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1005);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1006);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1007);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1015);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1019);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x101d);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1021);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1022);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1023);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1024);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1025);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1026);
        allCharsetAndOS.put(xorDec(xorEnc("")), 0x1098);
        allCharsetAndOS.lock();
    }
}
