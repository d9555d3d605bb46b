/*
 * Converts between an integer EDU count and a pair made of a type string and a dot count, using
 * static lookup tables filled once when the class loads. parse(int) looks up the type and dots for
 * an exact EDU value. parse(String, int) goes the other way through symbolicEdus. Each parse call
 * overwrites the instance's edus, type and dots and sets the valid flag that the getters expose.
 * The static getEdus overloads turn a notation value and a duration into EDUs, optionally rescaled
 * by two integers read from a DOM element. Every string literal goes through decodeChars and then
 * decodeText before it is used.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Element;

final class Duration {

    /**
     * EDU count from the last parse call; it stays 0 until one runs.
     */
    private int edus = 0;

    /**
     * Type string from the last parse; it starts empty, which parse(int) treats as invalid.
     */
    private String type = "";

    /**
     * Dot count from the last parse; parse(int) accepts only non-negative values here.
     */
    private int dots = 0;

    /**
     * True only when the last parse produced a usable result; it stays false until parse is
     * called.
     */
    private boolean valid = false;

    private final Pdk fx;

    /**
     * Maps each of the 55 exact EDU values set up in the static block to its type string; each
     * value is an undotted base or a base with one to four dots.
     */
    private static IntStringHashMap toTypeMap = new IntStringHashMap();
    /**
     * Maps the same 55 EDU values to their dot counts, 0 to 4. It is built with -1, a value that
     * parse(int) rejects through its dots >= 0 test.
     */
    private static IntIntHashMap dotsMap = new IntIntHashMap(-1);
    /**
     * Maps each of eleven type strings to its undotted EDU value, 16 through 16384; symbolicEdus
     * starts from this value.
     */
    public static StringIntHashMap fromTypeMap = new StringIntHashMap();
    /**
     * Maps six type strings to beam counts 1 through 6; getBeams reads it.
     */
    public static StringIntHashMap beamsTypeMap = new StringIntHashMap();

    public static final short SLACK = 48;

    static {

        // Each of the eleven bases gets five keys: the base, then the base plus one to four
        // successive halvings, each dot adding half of the previous addition. The largest key
        // stays below twice the base, so no two bases share a key. For QUARTER (1024) the keys are
        // 1024, 1536, 1792, 1920 and 1984. Each toTypeMap put is paired with a dotsMap put on the
        // same key, and the two must stay in step.
        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH, 0);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2), decodeText(decodeChars(""))); // = 24
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2), 1);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 4), decodeText(decodeChars(""))); // = 28
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 4), 2);

        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 4) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 8), decodeText(decodeChars(""))); // = 30
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 4) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 8), 3);

        // Here 16 / 16 is 1, so 16 + 8 + 4 + 2 + 1 = 31. Every base is a power of two of at least
        // 16, so all four halvings divide exactly.
        toTypeMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 4) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 8) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 16), decodeText(decodeChars(""))); // = 31
        dotsMap.put(Duration$Type.TWO_HUNDRED_FIFTY_SIXTH + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 2) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 4) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 8) + (Duration$Type.TWO_HUNDRED_FIFTY_SIXTH / 16), 4);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT, 0);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2), decodeText(decodeChars(""))); // = 48
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2), 1);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 4), decodeText(decodeChars(""))); // = 56
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 4), 2);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 4) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 8), decodeText(decodeChars(""))); // = 60
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 4) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 8), 3);

        toTypeMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 4) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 8) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 16), decodeText(decodeChars(""))); // = 62
        dotsMap.put(Duration$Type.ONE_HUNDRED_TWENTY_EIGHT + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 2) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 4) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 8) + (Duration$Type.ONE_HUNDRED_TWENTY_EIGHT / 16), 4);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.SIXTY_FOURTH, 0);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2), decodeText(decodeChars(""))); // = 96
        dotsMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2), 1);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2) + (Duration$Type.SIXTY_FOURTH / 4), decodeText(decodeChars(""))); // = 112
        dotsMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2) + (Duration$Type.SIXTY_FOURTH / 4), 2);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2) + (Duration$Type.SIXTY_FOURTH / 4) + (Duration$Type.SIXTY_FOURTH / 8), decodeText(decodeChars(""))); // = 120
        dotsMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2) + (Duration$Type.SIXTY_FOURTH / 4) + (Duration$Type.SIXTY_FOURTH / 8), 3);

        toTypeMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2) + (Duration$Type.SIXTY_FOURTH / 4) + (Duration$Type.SIXTY_FOURTH / 8) + (Duration$Type.SIXTY_FOURTH / 16), decodeText(decodeChars(""))); // = 124
        dotsMap.put(Duration$Type.SIXTY_FOURTH + (Duration$Type.SIXTY_FOURTH / 2) + (Duration$Type.SIXTY_FOURTH / 4) + (Duration$Type.SIXTY_FOURTH / 8) + (Duration$Type.SIXTY_FOURTH / 16), 4);

        toTypeMap.put(Duration$Type.THIRTY_SECOND, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.THIRTY_SECOND, 0);

        toTypeMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2), decodeText(decodeChars(""))); // = 192
        dotsMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2), 1);

        toTypeMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2) + (Duration$Type.THIRTY_SECOND / 4), decodeText(decodeChars(""))); // = 224
        dotsMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2) + (Duration$Type.THIRTY_SECOND / 4), 2);

        toTypeMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2) + (Duration$Type.THIRTY_SECOND / 4) + (Duration$Type.THIRTY_SECOND / 8), decodeText(decodeChars(""))); // = 240
        dotsMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2) + (Duration$Type.THIRTY_SECOND / 4) + (Duration$Type.THIRTY_SECOND / 8), 3);

        toTypeMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2) + (Duration$Type.THIRTY_SECOND / 4) + (Duration$Type.THIRTY_SECOND / 8) + (Duration$Type.THIRTY_SECOND / 16), decodeText(decodeChars(""))); // = 248
        dotsMap.put(Duration$Type.THIRTY_SECOND + (Duration$Type.THIRTY_SECOND / 2) + (Duration$Type.THIRTY_SECOND / 4) + (Duration$Type.THIRTY_SECOND / 8) + (Duration$Type.THIRTY_SECOND / 16), 4);

        toTypeMap.put(Duration$Type.SIXTEENTH, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.SIXTEENTH, 0);

        toTypeMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2), decodeText(decodeChars(""))); // = 384
        dotsMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2), 1);

        toTypeMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2) + (Duration$Type.SIXTEENTH / 4), decodeText(decodeChars(""))); // = 448
        dotsMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2) + (Duration$Type.SIXTEENTH / 4), 2);

        toTypeMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2) + (Duration$Type.SIXTEENTH / 4) + (Duration$Type.SIXTEENTH / 8), decodeText(decodeChars(""))); // = 480
        dotsMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2) + (Duration$Type.SIXTEENTH / 4) + (Duration$Type.SIXTEENTH / 8), 3);

        toTypeMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2) + (Duration$Type.SIXTEENTH / 4) + (Duration$Type.SIXTEENTH / 8) + (Duration$Type.SIXTEENTH / 16), decodeText(decodeChars(""))); // = 496
        dotsMap.put(Duration$Type.SIXTEENTH + (Duration$Type.SIXTEENTH / 2) + (Duration$Type.SIXTEENTH / 4) + (Duration$Type.SIXTEENTH / 8) + (Duration$Type.SIXTEENTH / 16), 4);

        toTypeMap.put(Duration$Type.EIGHTH, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.EIGHTH, 0);

        toTypeMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2), decodeText(decodeChars(""))); // = 768
        dotsMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2), 1);

        toTypeMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2) + (Duration$Type.EIGHTH / 4), decodeText(decodeChars(""))); // = 896
        dotsMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2) + (Duration$Type.EIGHTH / 4), 2);

        toTypeMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2) + (Duration$Type.EIGHTH / 4) + (Duration$Type.EIGHTH / 8), decodeText(decodeChars(""))); // = 960
        dotsMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2) + (Duration$Type.EIGHTH / 4) + (Duration$Type.EIGHTH / 8), 3);

        toTypeMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2) + (Duration$Type.EIGHTH / 4) + (Duration$Type.EIGHTH / 8) + (Duration$Type.EIGHTH / 16), decodeText(decodeChars(""))); // = 992
        dotsMap.put(Duration$Type.EIGHTH + (Duration$Type.EIGHTH / 2) + (Duration$Type.EIGHTH / 4) + (Duration$Type.EIGHTH / 8) + (Duration$Type.EIGHTH / 16), 4);

        toTypeMap.put(Duration$Type.QUARTER, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.QUARTER, 0);

        toTypeMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2), decodeText(decodeChars(""))); // = 1536
        dotsMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2), 1);

        toTypeMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2) + (Duration$Type.QUARTER / 4), decodeText(decodeChars(""))); // = 1792
        dotsMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2) + (Duration$Type.QUARTER / 4), 2);

        toTypeMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2) + (Duration$Type.QUARTER / 4) + (Duration$Type.QUARTER / 8), decodeText(decodeChars(""))); // = 1920
        dotsMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2) + (Duration$Type.QUARTER / 4) + (Duration$Type.QUARTER / 8), 3);

        toTypeMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2) + (Duration$Type.QUARTER / 4) + (Duration$Type.QUARTER / 8) + (Duration$Type.QUARTER / 16), decodeText(decodeChars(""))); // = 1984
        dotsMap.put(Duration$Type.QUARTER + (Duration$Type.QUARTER / 2) + (Duration$Type.QUARTER / 4) + (Duration$Type.QUARTER / 8) + (Duration$Type.QUARTER / 16), 4);

        toTypeMap.put(Duration$Type.HALF, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.HALF, 0);

        toTypeMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2), decodeText(decodeChars(""))); // = 3072
        dotsMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2), 1);

        toTypeMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2) + (Duration$Type.HALF / 4), decodeText(decodeChars(""))); // = 3584
        dotsMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2) + (Duration$Type.HALF / 4), 2);

        toTypeMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2) + (Duration$Type.HALF / 4) + (Duration$Type.HALF / 8), decodeText(decodeChars(""))); // = 3840
        dotsMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2) + (Duration$Type.HALF / 4) + (Duration$Type.HALF / 8), 3);

        toTypeMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2) + (Duration$Type.HALF / 4) + (Duration$Type.HALF / 8) + (Duration$Type.HALF / 16), decodeText(decodeChars(""))); // = 3968
        dotsMap.put(Duration$Type.HALF + (Duration$Type.HALF / 2) + (Duration$Type.HALF / 4) + (Duration$Type.HALF / 8) + (Duration$Type.HALF / 16), 4);

        toTypeMap.put(Duration$Type.WHOLE, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.WHOLE, 0);

        toTypeMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2), decodeText(decodeChars(""))); // = 6144
        dotsMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2), 1);

        toTypeMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2) + (Duration$Type.WHOLE / 4), decodeText(decodeChars(""))); // = 7168
        dotsMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2) + (Duration$Type.WHOLE / 4), 2);

        toTypeMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2) + (Duration$Type.WHOLE / 4) + (Duration$Type.WHOLE / 8), decodeText(decodeChars(""))); // = 7680
        dotsMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2) + (Duration$Type.WHOLE / 4) + (Duration$Type.WHOLE / 8), 3);

        toTypeMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2) + (Duration$Type.WHOLE / 4) + (Duration$Type.WHOLE / 8) + (Duration$Type.WHOLE / 16), decodeText(decodeChars(""))); // = 7936
        dotsMap.put(Duration$Type.WHOLE + (Duration$Type.WHOLE / 2) + (Duration$Type.WHOLE / 4) + (Duration$Type.WHOLE / 8) + (Duration$Type.WHOLE / 16), 4);

        toTypeMap.put(Duration$Type.BREVE, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.BREVE, 0);

        toTypeMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2), decodeText(decodeChars(""))); // = 12288
        dotsMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2), 1);

        toTypeMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2) + (Duration$Type.BREVE / 4), decodeText(decodeChars(""))); // = 14336
        dotsMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2) + (Duration$Type.BREVE / 4), 2);

        toTypeMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2) + (Duration$Type.BREVE / 4) + (Duration$Type.BREVE / 8), decodeText(decodeChars(""))); // = 15360
        dotsMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2) + (Duration$Type.BREVE / 4) + (Duration$Type.BREVE / 8), 3);

        toTypeMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2) + (Duration$Type.BREVE / 4) + (Duration$Type.BREVE / 8) + (Duration$Type.BREVE / 16), decodeText(decodeChars(""))); // = 15872
        dotsMap.put(Duration$Type.BREVE + (Duration$Type.BREVE / 2) + (Duration$Type.BREVE / 4) + (Duration$Type.BREVE / 8) + (Duration$Type.BREVE / 16), 4);

        toTypeMap.put(Duration$Type.LONG, decodeText(decodeChars(""))); // undotted
        dotsMap.put(Duration$Type.LONG, 0);

        // The short constants are promoted to int in these sums, so keys such as 24576 are
        // computed and stored as int values.
        toTypeMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2), decodeText(decodeChars(""))); // = 24576
        dotsMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2), 1);

        toTypeMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2) + (Duration$Type.LONG / 4), decodeText(decodeChars(""))); // = 28672
        dotsMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2) + (Duration$Type.LONG / 4), 2);

        toTypeMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2) + (Duration$Type.LONG / 4) + (Duration$Type.LONG / 8), decodeText(decodeChars(""))); // = 30720
        dotsMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2) + (Duration$Type.LONG / 4) + (Duration$Type.LONG / 8), 3);

        toTypeMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2) + (Duration$Type.LONG / 4) + (Duration$Type.LONG / 8) + (Duration$Type.LONG / 16), decodeText(decodeChars(""))); // = 31744
        dotsMap.put(Duration$Type.LONG + (Duration$Type.LONG / 2) + (Duration$Type.LONG / 4) + (Duration$Type.LONG / 8) + (Duration$Type.LONG / 16), 4);

        // Both maps are locked only after every put above, so all 55 entries of each are in place
        // first; any new entry must be added before these calls.
        toTypeMap.lock();
        dotsMap.lock();

        // Eleven type strings, one per Duration$Type value, each mapped to the undotted EDU value
        // that symbolicEdus extends with dots.
        fromTypeMap.put(decodeText(decodeChars("")), 16);
        fromTypeMap.put(decodeText(decodeChars("")), 32);
        fromTypeMap.put(decodeText(decodeChars("")), 64);
        fromTypeMap.put(decodeText(decodeChars("")), 128);
        fromTypeMap.put(decodeText(decodeChars("")), 256);
        fromTypeMap.put(decodeText(decodeChars("")), 512);
        fromTypeMap.put(decodeText(decodeChars("")), 1024);
        fromTypeMap.put(decodeText(decodeChars("")), 2048);
        fromTypeMap.put(decodeText(decodeChars("")), 4096);
        fromTypeMap.put(decodeText(decodeChars("")), 8192);
        fromTypeMap.put(decodeText(decodeChars("")), 16384);
        fromTypeMap.lock();

        // Six type strings mapped to beam counts 1 to 6.
        beamsTypeMap.put(decodeText(decodeChars("")), 1);
        beamsTypeMap.put(decodeText(decodeChars("")), 2);
        beamsTypeMap.put(decodeText(decodeChars("")), 3);
        beamsTypeMap.put(decodeText(decodeChars("")), 4);
        beamsTypeMap.put(decodeText(decodeChars("")), 5);
        beamsTypeMap.put(decodeText(decodeChars("")), 6);
        beamsTypeMap.lock();
    }

    /**
     * A new instance starts with edus 0, an empty type, 0 dots and valid false until a parse call
     * fills them.
     */
    public Duration(Pdk fx) {
        this.fx = fx;
    }

    /**
     * Looks up the current type string, so the result reflects whatever the last parse stored.
     */
    public int getBeams() {
        return beamsTypeMap.get(type);
    }

    public int getDots() {
        return dots;
    }

    public String getType() {
        return type;
    }

    public int getEdus() {
        return edus;
    }

    /**
     * Reflects only the most recent parse; the static getEdus methods do not change it.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Needs an exact key: only the 55 values from the static block yield a type and a dot count.
     * For example, 1792 gives 2 dots, but 1800 matches nothing.
     */
    public boolean parse(int edus) {
        try {
            // edus is stored before either lookup, so even an unmatched or failing value replaces
            // the previous one.
            this.edus = edus;
            this.type = toTypeMap.get(edus);
            this.dots = dotsMap.get(edus);
            // Valid needs both a non-negative dot count and a non-empty type string. For a key
            // present in both tables, such as 1536, dots is 1 and the check passes.
            valid = dots >= 0 && type.length() > 0;
            return valid;
        } catch (Exception e) {
            // Any exception from the lookups or the validity test is rethrown wrapped in
            // DoletRuntimeException, with strings[0] passed along.
            throw new DoletRuntimeException(e, strings[0]);
        }
    }

    /**
     * Stores type and dots exactly as given, without checking them against toTypeMap, and derives
     * edus from them; valid is true whenever symbolicEdus returns a nonzero result. For example,
     * the type mapped to 512 with 1 dot gives 512 + 256 = 768. A negative dots value is stored as
     * it is but adds nothing, since the loop in symbolicEdus never runs.
     */
    public boolean parse(String type, int dots) {
        this.type = type;
        this.dots = dots;
        this.edus = symbolicEdus(type, dots);
        valid = edus != 0;
        return valid;
    }

    public static int getEdus(int notationVal, int duration, Element emnx) { // notation value and duration -> EDUs
        // A zero duration returns 0 EDUs at once, before the division below.
        if (duration == 0) {
            return 0;
        }
        // Scales notationVal by 1024 per unit of duration and rounds to the nearest integer:
        // notationVal 1 with duration 4 gives 256, and notationVal 3 with duration 8 gives 384.
        // The product notationVal * 1024 is computed in int before the cast, so notationVal must
        // stay below about 2.1 million.
        int edus = (int) Math.round((double) (notationVal * 1024) / duration);
        // Without an element, the plain scaled value is the result; the two-argument overload
        // always takes this path.
        if (emnx == null) {
            return edus;
        }
        int tickMult, tickDiv;
        // Two integer values read from child elements of emnx, named by strings[2] and strings[1],
        // act as a multiplier and a divisor for notationVal.
        tickMult = DomTools.getIntText(DomTools.getFirstChild(emnx, strings[2]));
        tickDiv = DomTools.getIntText(DomTools.getFirstChild(emnx, strings[1]));
        // The correction applies only when both values are positive, which also keeps tickDiv from
        // being zero; otherwise the uncorrected result from above is returned.
        if (tickMult > 0 && tickDiv > 0) {
            // Example: notationVal 1, tickMult 3 and tickDiv 2 give 1.5, and with duration 4 the
            // result becomes 1.5 * 1024 / 4 = 384 instead of 256. Here too, notationVal * tickMult
            // is an int product computed before the cast.
            double correctedNotationVal = (double) (notationVal * tickMult) / tickDiv;
            edus = (int) Math.round(correctedNotationVal * 1024 / duration);
        }
        return edus;
    }

    /**
     * Same as the three-argument form with no element, so no tick correction is applied.
     */
    public static int getEdus(int notationVal, int duration) { // notation value and duration -> EDUs
        return getEdus(notationVal, duration, null);
    }

    /**
     * Starts from the undotted value that fromTypeMap holds for stype and adds one halving per
     * dot. A lookup result that is not positive is returned unchanged, with no dots added.
     */
    public static int symbolicEdus(String stype, int dots) {
        int edus = fromTypeMap.get(stype);
        if (edus > 0) {
            // each dot adds half of the previous addition
            int dotbit = edus;
            // Example: 512 with 2 dots adds 256 and then 128, giving 896, the same key that
            // toTypeMap holds with 2 dots. Halving uses integer division, so on 16 a fifth dot
            // adds 0 and the result stays 31.
            for (int i = 0; i < dots; i++) {
                dotbit /= 2;
                edus += dotbit;
            }
        }
        return edus;
    }

    // Encoded strings used outside the static initializer:

    private static String strings[] = {
        decodeText(decodeChars("")),
        decodeText(decodeChars("")),
        decodeText(decodeChars("")),
    };

    // First step of decoding a string literal: single-character literals get their first char flipped
    private static char[] decodeChars(String s) {
        // toCharArray returns a newly allocated array, so the in-place changes here and in
        // decodeText never touch the literal itself.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // Applies only to one-char arrays. Flipping the lowest bit twice restores the char, so
            // this step undoes itself.
            chars[0] ^= 1;
        }
        return chars;
    }

    // Second step of decoding a string literal: XOR with a repeating five-value key
    private static String decodeText(char[] chars) {
        // Changes the array in place, one char at a time, with the key chosen by position modulo
        // 5. XOR with the same key undoes itself, so running the loop twice on an array gives back
        // the starting chars.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    // Positions where i % 5 is 4 reach this default.
                    key = 1;
                    break;
            }
            // The XOR result is cast back to char, which keeps only the low 16 bits.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns a canonical instance, so equal decoded strings from separate calls are
        // the same String object.
        return new String(chars).intern();
    }
}
