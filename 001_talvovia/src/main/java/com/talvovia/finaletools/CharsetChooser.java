/*
 * Picks a character encoding name for a piece of text by testing it against a fixed sequence of
 * compiled regular expressions and returning the name paired with the first pattern that finds a
 * match. The static initializer builds every pattern and a 28-entry name table by passing each
 * literal through unmask and then assemble. getEncoding tries the ascii pattern first, then the
 * pattern that matched on the previous call, then one of two ordered lists chosen by the platform
 * reported by fx. The last match is kept in instance fields, so results can depend on the order of
 * earlier calls on the same instance.
 */
package com.talvovia.finaletools;

import java.util.regex.Pattern;

final class CharsetChooser {

    /**
     * Consulted only for its finalePlatform value, which selects between the two pattern lists in
     * getEncoding.
     */
    private final Pdk fx;
    /**
     * Written by matchFound on every successful match and cleared by getEncoding when nothing
     * matches; read back to try the previous winner early.
     */
    private Pattern lastPattern = null;
    private String lastEncoding = "";

    // Compiled regular expressions
    private static final Pattern ascii;
    private static final Pattern hebrew;
    private static final Pattern arabic;

    private static final Pattern win1250;
    private static final Pattern win1251;
    private static final Pattern win1252;
    private static final Pattern win1253;
    private static final Pattern win1254;
    private static final Pattern win1255;
    private static final Pattern win1256;
    private static final Pattern win1257;
    private static final Pattern win1258;
    private static final Pattern macRoman;
    private static final Pattern macCentralEurope;
    private static final Pattern macGreek;
    private static final Pattern macCyrillic;
    private static final Pattern macTurkish;

    private static final Pattern sjis;
    private static final Pattern big5;
    private static final Pattern eucKr;
    private static final Pattern eucCn;

    private static final Pattern ms874;
    private static final Pattern ms932;
    private static final Pattern ms936;
    private static final Pattern ms949;
    private static final Pattern ms950;

    /**
     * Indexed 0 to 27: most entries are encoding names returned by getEncoding, index 24 is
     * compared with the platform, and indexes 11 and 27 are used as error messages.
     */
    private static final String[] strings;

    static {
        ascii = Pattern.compile(assemble(unmask("")));
        hebrew = Pattern.compile(assemble(unmask("")));
        arabic = Pattern.compile(assemble(unmask("")));
        win1250 = Pattern.compile(assemble(unmask("")));
        win1251 = Pattern.compile(assemble(unmask("")));
        win1252 = Pattern.compile(assemble(unmask("")));
        win1253 = Pattern.compile(assemble(unmask("")));
        win1254 = Pattern.compile(assemble(unmask("")));
        win1255 = Pattern.compile(assemble(unmask("")));
        win1256 = Pattern.compile(assemble(unmask("")));
        win1257 = Pattern.compile(assemble(unmask("")));
        win1258 = Pattern.compile(assemble(unmask("")));
        macRoman = Pattern.compile(assemble(unmask("")));
        macCentralEurope = Pattern.compile(assemble(unmask("")));
        macGreek = Pattern.compile(assemble(unmask("")));
        macCyrillic = Pattern.compile(assemble(unmask("")));
        macTurkish = Pattern.compile(assemble(unmask("")));
        sjis = Pattern.compile(assemble(unmask("")));
        big5 = Pattern.compile(assemble(unmask("")));
        eucKr = Pattern.compile(assemble(unmask("")));
        eucCn = Pattern.compile(assemble(unmask("")));
        ms874 = Pattern.compile(assemble(unmask("")));
        ms932 = Pattern.compile(assemble(unmask("")));
        ms936 = Pattern.compile(assemble(unmask("")));
        ms949 = Pattern.compile(assemble(unmask("")));
        ms950 = Pattern.compile(assemble(unmask("")));
        strings = new String[] {
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask("")), assemble(unmask("")), assemble(unmask("")),
            assemble(unmask(""))
        };
    }

    public CharsetChooser(Pdk fx) {
        this.fx = fx;
    }

    /**
     * Uses find, so a match anywhere in the text counts rather than requiring the whole text to
     * match.
     */
    private boolean matchFound(Pattern p, String encoding, String text) {

        try {
            boolean b = p.matcher(text).find();
            if (b) {
                // Records the winner as a side effect, which is what lets getEncoding reuse it on
                // the next call.
                lastPattern = p;
                lastEncoding = encoding;
            }
            return b;
        } catch (Exception e) {
            // Any failure while matching is rethrown wrapped with the message in strings[27].
            throw new DoletRuntimeException(e, strings[27]);
        }
    }

    /**
     * The first matching test wins, so reordering the checks below changes the result whenever a
     * text matches more than one pattern.
     */
    public String getEncoding(String text) {

        try {
            // The ascii match stores the literal empty name as lastEncoding, so the length test at
            // the cache check skips the cache until a later match stores a non-empty name.
            if (matchFound(ascii, "", text)) {
                return "";
            }
            // Try the encoding that matched last time before the full list
            if (lastPattern != null && lastEncoding.length() > 0 && matchFound(lastPattern, lastEncoding, text)) {
                return lastEncoding;
            }

            // Hebrew and arabic are tested only in this branch and the win and ms patterns only in
            // the else branch, so the platform decides which encodings can be returned at all.
            if (fx.finalePlatform().equals(strings[24])) {
                if (matchFound(macRoman, strings[12], text)) {
                    return strings[12];
                }
                if (matchFound(macCentralEurope, strings[15], text)) {
                    return strings[15];
                }
                if (matchFound(macCyrillic, strings[7], text)) {
                    return strings[7];
                }
                if (matchFound(macGreek, strings[10], text)) {
                    return strings[10];
                }
                if (matchFound(macTurkish, strings[26], text)) {
                    return strings[26];
                }
                if (matchFound(hebrew, strings[20], text)) {
                    return strings[20];
                }
                if (matchFound(arabic, strings[16], text)) {
                    return strings[16];
                }
                if (matchFound(sjis, strings[21], text)) {
                    return strings[21];
                }
                if (matchFound(big5, strings[1], text)) {
                    return strings[1];
                }
                if (matchFound(eucKr, strings[19], text)) {
                    return strings[19];
                }
                if (matchFound(eucCn, strings[8], text)) {
                    return strings[8];
                }
            } else {
                if (matchFound(win1252, strings[0], text)) {
                    return strings[0];
                }
                if (matchFound(win1250, strings[4], text)) {
                    return strings[4];
                }
                if (matchFound(win1251, strings[13], text)) {
                    return strings[13];
                }
                if (matchFound(win1253, strings[2], text)) {
                    return strings[2];
                }
                if (matchFound(win1257, strings[23], text)) {
                    return strings[23];
                }
                if (matchFound(win1254, strings[9], text)) {
                    return strings[9];
                }
                if (matchFound(win1255, strings[5], text)) {
                    return strings[5];
                }
                if (matchFound(win1256, strings[14], text)) {
                    return strings[14];
                }
                if (matchFound(win1258, strings[6], text)) {
                    return strings[6];
                }
                if (matchFound(ms932, strings[3], text)) {
                    return strings[3];
                }
                if (matchFound(ms949, strings[18], text)) {
                    return strings[18];
                }
                if (matchFound(ms936, strings[17], text)) {
                    return strings[17];
                }
                if (matchFound(ms950, strings[25], text)) {
                    return strings[25];
                }
                if (matchFound(ms874, strings[22], text)) {
                    return strings[22];
                }
            }

            // Clearing the cache here means a failed lookup never leaves a stale winner; the
            // literal empty result is the same one returned for an ascii match.
            lastPattern = null;
            lastEncoding = "";
            return "";
        } catch (Exception e) {
            // Wraps failures from the whole lookup, including the platform call, with the message
            // in strings[11].
            throw new DoletRuntimeException(e, strings[11]);
        }

    }

    // First step of decoding the class's encrypted string constants
    private static char[] unmask(String str) {
        // toCharArray gives a fresh array, so assemble can change it in place without touching the
        // source string.
        char[] prm = str.toCharArray();
        // Only a one-character input is altered here; longer or empty input passes through
        // unchanged.
        if (prm.length == 1) {
            prm[0] ^= 0x52;
        }
        return prm;
    }

    // Second step: XORs each char with a five-value key cycle
    private static String assemble(char msk[]) {
        // Aliases the argument, so the caller's array is rewritten in place.
        char[] chr = msk;
        for (int x = 0; x < chr.length; x++) {
            char c = chr[x];
            // The key repeats every five positions; for example index 7 gives 7 % 5 = 2 and is
            // XORed with 33, and index 9 falls to the default and uses 82.
            switch (x % 5) {
                case 0:
                    c = (char) (c ^ 36);
                    break;
                case 1:
                    c = (char) (c ^ 93);
                    break;
                case 2:
                    c = (char) (c ^ 33);
                    break;
                case 3:
                    c = (char) (c ^ 48);
                    break;
                default:
                    c = (char) (c ^ 82);
                    break;
            }
            chr[x] = c;
        }
        // Interning returns the canonical pooled instance, so equal decoded names share one String
        // object.
        return (new String(chr)).intern();
    }
}
