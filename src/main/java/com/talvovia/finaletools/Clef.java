/*
 * Converts between a numeric Finale clef value and a sign, a staff line and an octave change.
 * setFromFinale takes one byte of a stored short and fills those three fields from tables indexed
 * 0 to 17. createFinale goes the other way: it reads the three from child elements of an XML
 * element and picks a value that also depends on the file Version. createXml writes the current
 * fields back out as an element, and staffStepReference turns the value into a Pitch through two
 * more tables. Each of these steps wraps its failures in DoletRuntimeException.
 */
package com.talvovia.finaletools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finale Clef.
 * 
 */
final class Clef
{

    /**
     * Shared with copies made by the copy constructor and passed to every Pitch built by
     * staffStepReference.
     */
    private final Pdk fx;

    /**
     * Not limited to 0..17: setFromFinale keeps any byte value up to 255, and staffStepReference
     * resets out-of-range values to 0.
     */
    private short finaleValue;

    private String sign;

    /**
     * Zero means no line; createXml then leaves the line out.
     */
    private int line;

    private int clefOctaveChange;

    /**
     * Returned by createFinale for the strings[9] sign from FIN_2K1 on; tabDefault plays the same
     * part for the strings[6] sign from FIN_2K3 on.
     */
    private short percussionDefault;
    
    private short tabDefault;

    public Clef( final Pdk fxIn )
    {
        finaleValue = 0;
        sign = "";
        line = 0;
        clefOctaveChange = 0;
        // The defaults 12 and 16 hold until the setters change them; the other two constructors
        // set the same defaults before decoding their value.
        percussionDefault = 12;
        tabDefault = 16;

        fx = fxIn;
    }

    public Clef( final Pdk fxIn, final short value )
    {
        finaleValue = 0;
        sign = "";
        line = 0;
        clefOctaveChange = 0;
        percussionDefault = 12;
        tabDefault = 16;

        fx = fxIn;

        // Decodes the low byte of value; the third constructor lets the caller choose the high
        // byte instead.
        setFromFinale( value, false );
    }

    public Clef( final Pdk fxIn, final short value, final boolean useHigherByte )
    {
        finaleValue = 0;
        sign = "";
        line = 0;
        clefOctaveChange = 0;
        percussionDefault = 12;
        tabDefault = 16;

        fx = fxIn;

        setFromFinale( value, useHigherByte );
    }

    public Clef( final Clef clef )
    {
        // fx is shared rather than duplicated; every other field is a primitive or an immutable
        // String.
        fx = clef.fx;
        finaleValue = clef.finaleValue;
        sign = clef.sign;
        line = clef.line;
        clefOctaveChange = clef.clefOctaveChange;
        percussionDefault = clef.percussionDefault;
        tabDefault = clef.tabDefault;
    }

    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof Clef ) )
        {
            return false;
        }
        final Clef m = ( Clef ) o;

        // percussionDefault, tabDefault and fx are ignored, so clefs that differ only in those
        // compare equal.
        if ( finaleValue != m.finaleValue )
        {
            return false;
        }
        if ( clefOctaveChange != m.clefOctaveChange )
        {
            return false;
        }
        if ( line != m.line )
        {
            return false;
        }
        if ( !sign.equals( m.sign ) )
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return 29 * ( 29 * ( 29 * finaleValue + sign.hashCode() ) + line )
            + clefOctaveChange;
    }

    public String toString()
    {
        // Labels from strings are interleaved with the four fields that equals compares.
        return strings[ 1 ] + finaleValue + strings[ 0 ] + sign + strings[ 3 ] + line + strings[ 2 ]
            + clefOctaveChange;
    }

    // "getters" -----------------------------------------------------

    public int getClefOctaveChange()
    {
        return clefOctaveChange;
    }

    public short getFinaleValue()
    {
        return finaleValue;
    }

    public int getLine()
    {
        return line;
    }

    public String getSign()
    {
        return sign;
    }

    public short getPercussionDefault()
    {
        return percussionDefault;
    }

    /**
     * Changing either default affects only later createFinale calls, not the finaleValue already
     * stored.
     */
    public void setPercussionDefault( final short v )
    {
        percussionDefault = v;
    }

    public short getTabDefault()
    {
        return tabDefault;
    }

    public void setTabDefault( final short v )
    {
        tabDefault = v;
    }
    
    // transform ---------------------------

    public short createFinale( final Element incoming, final Version version )
    {
        try
        {
            // The sign is trimmed and lowercased, so the comparisons below ignore surrounding
            // whitespace and letter case.
            sign = DomTools
                .getText( DomTools.getFirstChild( incoming, strings[ 10 ] ) )
                .trim().toLowerCase();

            final Element elementLine = DomTools.getFirstChild( incoming, strings[ 7 ] );
            // A missing line element and text that is not an integer, such as 2.5, both leave line
            // at 0.
            if ( elementLine != null )
            {
                final String sc = DomTools.getText( elementLine ).trim();

                try
                {
                    line = Integer.parseInt( sc );
                }
                catch ( final NumberFormatException e )
                { // 0 DOM optional / default
                    line = 0;
                }
            }
            else
            {
                // DOM optional element
                line = 0;
            }
            // transposed (octave) clefs
            final Element elementOctave = DomTools.getFirstChild( incoming,
                strings[ 4 ] );
            // Same rule as for line: absent or unparsable text gives 0.
            if ( elementOctave != null )
            {
                final String sc = DomTools.getText( elementOctave ).trim();

                try
                {
                    clefOctaveChange = Integer.parseInt( sc );
                }
                catch ( final NumberFormatException e )
                { // 0 DOM optional / default
                    clefOctaveChange = 0;
                }
            }
            else
            {
                clefOctaveChange = 0;
            }

            // Every sign branch writes finaleValue, and an unmatched sign falls to 0. The sign,
            // line and octave fields parsed above stay set, so a later createXml echoes the input.
            if ( sign.equals( strings[ 0 ] ) )
            {
                if ( line == 1 && version.GE( Version.FIN_2K1 ) )
                {
                    finaleValue = 8;
                }
                else if ( clefOctaveChange == -1 )
                {
                    finaleValue = 5;
                }
                else if ( clefOctaveChange == 1
                    && version.GE( Version.FIN_2K1 ) )
                {
                    finaleValue = 13;
                }
                else
                {
                    finaleValue = 0;
                }
            }
            else

            if ( sign.equals( strings[ 1 ] ) )
            {
                if ( line == 3 )
                {
                    finaleValue = 7;
                }
                else if ( clefOctaveChange == -1 )
                {
                    finaleValue = 6;
                }
                else if ( clefOctaveChange == 1
                    && version.GE( Version.FIN_2K1 ) )
                {
                    finaleValue = 14;
                }
                else
                {
                    finaleValue = 3;
                }
            }
            else

            if ( sign.equals( strings[ 2 ] ) )
            {
                if ( version.GE( Version.FIN_2K1 ) )
                {
                    switch ( line )
                    {
                        case 5:
                            finaleValue = 9;
                            break;
                        case 4:
                            finaleValue = 2;
                            break;
                        case 3:
                            finaleValue = 1;
                            break;
                        case 2:
                            finaleValue = 10;
                            break;
                        case 1:
                            finaleValue = 11;
                            break;
                        default:
                            finaleValue = 1;
                            break;
                    }
                }
                else
                {
                    if ( line == 4 )
                    {
                        finaleValue = 2;
                    }
                    else
                    { // default to normal
                        finaleValue = 1;
                    }
                }
            }
            else

            if ( sign.equals( strings[ 9 ] ) )
            {
                // Before FIN_2K1 the fixed value 4 is used; later versions use percussionDefault,
                // which is 12 unless changed.
                if ( version.LT( Version.FIN_2K1 ) )
                {
                    finaleValue = 4;
                }
                else
                {
                    finaleValue = percussionDefault;
                }
            }

            else

            if ( sign.equals( strings[ 6 ] ) )
            {
                // Before FIN_2K3 the value is 5; otherwise it is tabDefault, which is 16 unless
                // changed.
                if ( version.LT( Version.FIN_2K3 ) )
                {
                    finaleValue = 5;
                }
                else
                {
                    finaleValue = tabDefault;
                }
            }

            else

            if ( sign.equals( strings[ 8 ] ) )
            {
                // Only FIN_2K3 and later get 15; older versions fall back to 0.
                if ( version.GE( Version.FIN_2K3 ) )
                {
                    finaleValue = 15;
                }
                else
                {
                    finaleValue = 0;
                }
            }

            else
            {
                finaleValue = 0;
            }

            return finaleValue;
        }
        catch ( final Exception e )
        {
            throw new DoletRuntimeException( e, strings[ 5 ] );
        }
    }

    public Element createXml( final Document incoming )
    {
        try
        {
            // A sign that is blank after trimming yields null instead of an element, so callers
            // must handle no result.
            if ( sign.trim().length() == 0 )
            {
                return null;
            }

            final Element ret = incoming.createElement( strings[ 13 ] );

            ret
                .appendChild( DomTools.createTextElement( incoming,
                    strings[ 10 ],
                    sign ) );

            // Lines of 0 or below are omitted, matching the 0 that createFinale stores when the
            // line is missing.
            if ( line > 0 )
            {
                ret
                    .appendChild( DomTools.createTextElement( incoming,
                        strings[ 7 ],
                        line ) );
            }

            // transposed (octave) clef
            if ( clefOctaveChange != 0 )
            {
                ret.appendChild( DomTools.createTextElement( incoming,
                    strings[ 4 ],
                    clefOctaveChange ) );
            }

            return ret;
        }
        catch ( final Exception e )
        {
            throw new DoletRuntimeException( e, strings[ 12 ] );
        }
    }

    public void setFromFinale( final short valueIn, final boolean useHigherByte )
    {
        try
        {
            short value;
            // Masking with 0xff00 before >>> 8 removes the sign extension the short picks up when
            // it widens to int; e.g. valueIn 0xFF05 gives 255 with the high byte and 5 with the
            // low byte.
            if ( useHigherByte )
            {
                value = ( short ) ( ( 0xff00 & valueIn ) >>> 8 );
            }
            else
            {
                value = ( short ) ( 0xff & valueIn );
            }

            finaleValue = value;
            // After masking, value lies in 0..255; e.g. 20 keeps finaleValue 20 but takes its
            // sign, line and octave change from entry 0.
            if ( value >= 0 && value <= 17 )
            {
                sign = signs[ value ];
                line = lines[ value ];
                clefOctaveChange = changes[ value ];
            }
            else
            {
                // unknown values keep the raw value but use the first entry
                sign = signs[ 0 ];
                line = lines[ 0 ];
                clefOctaveChange = changes[ 0 ];
            }
        }
        catch ( final Exception e )
        {
            throw new DoletRuntimeException( e, strings[ 11 ] );
        }
    }

    public Pitch staffStepReference()
    {
        try
        {
            // clamp to the known clef range
            if ( finaleValue < 0 || finaleValue > 17 )
            {
                // This writes the field itself, so later getFinaleValue, equals and hashCode calls
                // see 0 as well.
                finaleValue = 0;
            }
            // Both tables are read at finaleValue to give the pitch and the octave handed to Pitch
            // along with fx.
            final Pitch ps = new Pitch( fx, staffStepPitch[ finaleValue ],
                staffStepOctave[ finaleValue ] );
            return ps;
        }
        catch ( final Exception e )
        {
            throw new DoletRuntimeException( e, strings[ 14 ] );
        }
    }

    // --- static ---
    
    private static String[] strings;
    
    /**
     * Must stay above the signs table: static initializers run in textual order, and signs reads
     * strings[8] and strings[9] while it is built.
     */
    static
    {
        strings = new String[] {
            /* 0 */ "",
            /* 1 */ "",
            /* 2 */ "",
            /* 3 */ "",
            /* 4 */ "",
            /* 5 */ "",
            /* 6 */ "",
            /* 7 */ "",
            /* 8 */ "",
            /* 9 */ "",
            /* 10 */ "",
            /* 11 */ "",
            /* 12 */ "",
            /* 13 */ "",
            /* 14 */ "",
        };
    }
    
    /*
     * Indexed by the Finale clef value.
     */
    private final static String[] signs = new String[] {
    /* 00 */"",
        /* 01 */"",
        /* 02 */"",
        /* 03 */"",
        /* 04 */strings[9],
        /* 05 */"",
        /* 06 */"",
        /* 07 */"",
        /* 08 */"",
        /* 09 */"",
        /* 10 */"",
        /* 11 */"",
        /* 12 */strings[9],
        /* 13 */"",
        /* 14 */"",
        /* 15 */decodeString( decodeChars( "" ) ),
        /* 16 */decodeString( decodeChars( "" ) ),
        /* 17 */strings[ 8 ],
    };

    // the staff line of each clef's sign, the inverse of createFinale; 0 writes no line
    private static final int[] lines = new int[] {
    /* 00 */2,
        /* 01 */3,
        /* 02 */4,
        /* 03 */4,
        /* 04 */0,
        /* 05 */2,
        /* 06 */4,
        /* 07 */3,
        /* 08 */1,
        /* 09 */5,
        /* 10 */2,
        /* 11 */1,
        /* 12 */0,
        /* 13 */2,
        /* 14 */4,
        /* 15 */0,
        /* 16 */0,
        /* 17 */0
    };

    /**
     * Octave shift for each clef value, read by setFromFinale. The entries -1 at 5 and 6 and +1 at
     * 13 and 14 match the values createFinale picks for those octave changes.
     */
    private static final int[] changes = new int[] {
    /* 00 */0,
        /* 01 */0,
        /* 02 */0,
        /* 03 */0,
        /* 04 */0,
        /* 05 */-1,
        /* 06 */-1,
        /* 07 */0,
        /* 08 */0,
        /* 09 */0,
        /* 10 */0,
        /* 11 */0,
        /* 12 */0,
        /* 13 */1,
        /* 14 */1,
        /* 15 */0,
        /* 16 */0,
        /* 17 */0
    };

    // reference pitch per clef value
    private final static String[] staffStepPitch = new String[] {
    /* 00 */"",
        /* 01 */"",
        /* 02 */"",
        /* 03 */"",
        /* 04 */"",
        /* 05 */"",
        /* 06 */"",
        /* 07 */"",
        /* 08 */"",
        /* 09 */"",
        /* 10 */"",
        /* 11 */"",
        /* 12 */"",
        /* 13 */"",
        /* 14 */"",
        /* 15 */"",
        /* 16 */"",
        /* 17 */""
    };

    /**
     * Read by staffStepReference at the same index as staffStepPitch.
     */
    private final static short[] staffStepOctave = new short[] {};

    /**
     * XORs each character in place with a key that cycles every five positions (position 7 uses
     * ']' because 7 % 5 is 2). It returns the interned String, so equal results share one pooled
     * instance. The array passed in is overwritten.
     */
    private static String decodeString( char[] input )
    {
        for ( short i = 0; i < input.length; i++ )
        {
            char minus;
            switch ( i % 5 )
            {
            case 0:
                minus = ( char ) 17;
                break;
            case 1:
                minus = 'X';
                break;
            case 2:
                minus = ']';
                break;
            case 3:
                minus = '0';
                break;
            default:
                minus = 'x';
                break;
            }

            input[ i ] = ( char ) ( input[ i ] ^ minus );
        }

        return new String( input ).intern();
    }

    /**
     * toCharArray gives a fresh array, so the in-place work here and in decodeString never touches
     * input. Arrays of zero or of two or more characters pass through unchanged. A single
     * character is XORed with 0x78 here and again with the position-0 key in decodeString.
     */
    private static char[] decodeChars( String input )
    {
        char[] chars = input.toCharArray();
        char[] last = chars;
        if ( last.length >= 2 )
        {
            return last;
        }
        if ( last.length == 0 )
        {
            return last;
        }
        // single characters get an extra key on the first char
        last[ 0 ] ^= 0x78;
        return last;
    }
}
