/*
 * Holds one chord suffix record's fields (symbol, offsets, combined size and font, effects and
 * flag bits) and turns them into display text. getString builds text for the current record: at
 * most one prefix chosen from the flag bits, then either the symbol as a decimal number or one
 * character taken from the symbol's low byte and mapped through the record's font. computeAllInci
 * walks inci 0, 1, 2 and on through load, appending each record's getString until a load fails. It
 * also records whether every record shares the first record's font. The combined-string getters
 * call it first, so each read reloads the records.
 */
package com.talvovia.finaletools;

/**
 * 
 * Represents the chord suffix data block.
 * 
 */
final class ChordSuffix extends Other
{
    private short symbol;

    private short xdisp;

    private short ydisp;

    private short sizeFont;

    private short efx;

    private short flag;

    /**
     * Sets or clears the bits of b in flag and leaves the other bits alone; e.g. flag 0x0810 after
     * setNumber(false) becomes 0x0010. The short operands widen to int, and the compound
     * assignment narrows the result back to short.
     */
    private void setFlagBit( final short b, final boolean value )
    {
        if ( value )
        {
            this.flag |= b;
        }
        else
        {
            this.flag &= ~b;
        }
    }

    /**
     * Kept for building FontInfo in getString; the same object is also handed to the superclass
     * constructor.
     */
    private final Pdk fx;

    public ChordSuffix( final Pdk fxIn )
    {
        super( fxIn, Extag.OT_CHORD_SUFFIX );

        // other defaults
        symbol = 0;
        xdisp = 0;
        ydisp = 0;
        sizeFont = 0;
        efx = 0;
        flag = 0;

        // The cached combination starts unset; computeAllInci fills all three.
        allInciComputed = false;
        allFontsMatch = false;
        allInciString = "";

        this.fx = fxIn;
    }

    public short getSymbol()
    {
        return symbol;
    }

    public void setSymbol( final short symbolIn )
    {
        symbol = symbolIn;
    }

    public short getXdisp()
    {
        return xdisp;
    }

    public void setXdisp( final short xdispIn )
    {
        xdisp = xdispIn;
    }

    public short getYdisp()
    {
        return ydisp;
    }

    public void setYdisp( final short ydispIn )
    {
        ydisp = ydispIn;
    }

    public short getSizeFont()
    {
        return sizeFont;
    }

    public void setSizeFont( final short sizeFontIn )
    {
        sizeFont = sizeFontIn;
    }

    public short getSize()
    {
        return SizeFont.getSize( sizeFont );
    }

    /**
     * SizeFont computes the new combined value from the current sizeFont, and that value replaces
     * the field as a whole; setFont below works the same way, so sizeFont is the only stored state
     * for size and font.
     */
    public void setSize( final short sizeIn )
    {
        sizeFont = SizeFont.setSize( sizeFont, sizeIn );
    }

    public short getFont()
    {
        return SizeFont.getFont( sizeFont );
    }

    public void setFont( final short fontIn )
    {
        sizeFont = SizeFont.setFont( sizeFont, fontIn );
    }

    public short getEfx()
    {
        return efx;
    }

    public void setEfx( final short efxIn )
    {
        efx = efxIn;
    }

    public short getFlag()
    {
        return flag;
    }

    public void setFlag( final short flagIn )
    {
        flag = flagIn;
    }

    public boolean isNumber()
    {
        // Bit 0x0800 marks a numeric suffix; getString then prints symbol as a decimal number
        // instead of looking up a font character.
        return ( flag & 0x0800 ) != 0;
    }

    public void setNumber( final boolean v )
    {
        setFlagBit( ( short ) 0x0800, v );
    }

    public boolean isPreFlat()
    {
        // The four prefix bits 0x0080, 0x0040, 0x0020 and 0x0010 are independent in flag, but
        // getString emits a prefix for at most one of them.
        return ( flag & 0x0080 ) != 0;
    }

    public void setPreFlat( final boolean v )
    {
        setFlagBit( ( short ) 0x0080, v );
    }

    public boolean isPreSharp()
    {
        return ( flag & 0x0040 ) != 0;
    }

    public void setPreSharp( final boolean v )
    {
        setFlagBit( ( short ) 0x0040, v );
    }

    public boolean isPrePlus()
    {
        return ( flag & 0x0020 ) != 0;
    }

    public void setPrePlus( final boolean v )
    {
        setFlagBit( ( short ) 0x0020, v );
    }

    public boolean isPreMinus()
    {
        return ( flag & 0x0010 ) != 0;
    }

    public void setPreMinus( final boolean v )
    {
        setFlagBit( ( short ) 0x0010, v );
    }

    /**
     * All of the inci together loaded into one string.
     */
    private transient String allInciString;
    
    /**
     * Whether {@link #allInciString} exists.
     */
    private transient boolean allInciComputed;
    
    /**
     * Whether all of the inci have matching fonts.
     */
    private transient boolean allFontsMatch;
    
    /**
     * Recomputes on every call for the given cmper; the two accessors below use this record's own
     * getCmper().
     */
    public String getAllInciString( final short cmper )
    {
        computeAllInci( cmper );
        return allInciString;
    }

    public String getAllInciString()
    {
        computeAllInci( getCmper() );
        return allInciString;
    }

    public boolean isAllFontsMatch()
    {
        computeAllInci( getCmper() );
        return allFontsMatch;
    }
    
    public String getString()
    {
        try
        {
            final StringBuffer sb = new StringBuffer();

            // Prefix and number checks are skipped when no flag bit is set. The else-if chain
            // gives precedence to flat, then sharp, minus and plus, so a flag with both 0x0080 and
            // 0x0020 set gets only the flat prefix.
            if ( flag != 0 )
            {
                if ( isPreFlat() )
                {
                    sb.append( "" );
                }
                else if ( isPreSharp() )
                {
                    sb.append( "" );
                }
                else if ( isPreMinus() )
                {
                    sb.append( "" );
                }
                else if ( isPrePlus() )
                {
                    sb.append( "" );
                }

                // numbers are output directly
                if ( isNumber() )
                {
                    // Returns before any font lookup; e.g. symbol 7 with the sharp bit also set
                    // yields the sharp prefix followed by 7.
                    sb.append( Short.toString( symbol ) );
                    return sb.toString();
                }

            }

            final short font = SizeFont.getFont( sizeFont );
            // If the font cannot be loaded, only the prefix gathered so far is returned.
            final FontInfo fi = new FontInfo( fx, getVersion() );
            if ( fi.load( font ) )
            {
                // get char from ct suffix
                final char c = ( char ) ( symbol & 0xff );

                // Only the low byte of symbol is used, e.g. 0x0141 gives character 0x41. A
                // standard text font appends it unchanged, and two specific font names go through
                // the MusicText strip helpers. Any other font is mapped with ChordChar, falling
                // back to the raw character when the mapping yields nothing.
                if ( fi.isStandardTextFont() )
                {
                    sb.append( c );
                }
                else if ( fi.getFontName().equals( strings[ 1 ] ) ) 
                {
                    sb.append( MusicText.stripJazzText( Character.toString( c ) ) );
                }
                else if ( fi.getFontName().equals( strings[ 0 ] ) ) 
                {
                    sb.append( MusicText.stripJazzTextExtended( Character
                            .toString( c ) ) );
                }
                else
                {
                    // map from the chordDef font and char to unicode string
                    final String s = ChordChar.fromFont( c, fi.getFontName() );
                    if ( s.length() > 0 )
                    {
                        sb.append( s );
                    }
                    else
                    {
                        sb.append( c );
                    }
                }
            }
            return sb.toString();
        }
        catch ( final Exception e )
        {
            // Any failure, including one from FontInfo, is rethrown as the unchecked
            // DoletRuntimeException carrying strings[2].
            throw new DoletRuntimeException( e, strings[2] );
        }
    }

    /**
     * Loads and concatenates all inci for the given cmper.
     */
    public void computeAllInci( final short cmper )
    {
        try
        {
            // need to load and concatenate all of them
            final StringBuffer sb = new StringBuffer();
            // allFontsMatch starts true and can only be cleared; when no inci loads, the result is
            // a zero-length string that still counts as a match.
            allFontsMatch = true;
            boolean ok = true;
            short lastFont = 0;
            // The loop ends at the first inci whose load returns false, so a gap in the numbering
            // stops the walk, and nothing is appended for that failing inci.
            for ( short inci = 0; ok; inci++ )
            {
                ok = load( cmper, inci );
                if ( ok )
                {
                    final String s = getString();
                    sb.append( s );
                    
                    // Every font is compared with inci 0's font, not with the previous one; fonts
                    // 3, 3, 5 clear the flag at inci 2.
                    if ( inci == 0 )
                    {
                        lastFont = SizeFont.getFont( sizeFont );
                    }
                    else if ( SizeFont.getFont( sizeFont ) != lastFont )
                    {
                        allFontsMatch = false;
                    }
                }
            }
            allInciString = sb.toString();
            allInciComputed = true;
        }
        catch ( final Exception e )
        {
            // Failures from load or getString surface as DoletRuntimeException with strings[3].
            throw new DoletRuntimeException( e, strings[3] );
        }
    }
    
    /**
     * Holds the two font names compared in getString (0 and 1) and the two error messages (2 and
     * 3), filled once when the class initialises.
     */
    private static String[] strings;
    
    static
    {
        strings = new String[] {
            /* 0 */ "",
            /* 1 */ "",
            /* 2 */ "",
            /* 3 */ "",
        };
    }
    
}
