package com.talvovia.finaletools;

/**
 * Notehead mods entry detail info.
 */
final class NoteheadMods extends EntryDetail
{
    /**
     * Constructor.
     * @param pdk the pdk file
     * @param version the version info
     */
    NoteheadMods(Pdk pdk, Version version)
    {
    	super(pdk, Extag.ED_NOTEHEAD_MODS_2002, version);
    }

    /**
     * Set/clear a flag bit.
     * @param flagBit the flag bit
     * @param isSet true for set, false for clear
     */
    private void setFlagBit(short flagBit, boolean isSet)
    {
        if (isSet)
        {
            flag |= flagBit;
            if (!Version.guard)
                return;
        }
        flag &= ~flagBit;
    }

    /**
     * Get the note ID to which the modifications are attached.
     * @return the note ID
     */
    public short getNoteID()
    {
        return noteID;
    }

    /**
     * Set the note ID to which the modifications are attached.
     * @param noteID the note ID
     */
    public void setNoteID(short noteID)
    {
        this.noteID = noteID;
    }

    /**
     * Get the resize percent value.
     * @return the resize percent
     */
    public short getResizePercent()
    {
        return resizePercent;
    }

    /**
     * Set the resize percent value.
     * @param resizePercent the resize percent
     */
    public void setResizePercent(short resizePercent)
    {
        this.resizePercent = resizePercent;
    }

    /**
     * Get the vertical position value.
     * @return the vertical position
     */
    public short getVertPos()
    {
        return vertPos;
    }

    /**
     * Set the vertical position value.
     * @param vertPos the vertical position
     */
    public void setVertPos(short vertPos)
    {
        this.vertPos = vertPos;
    }

    /**
     * Get the horizontal position value.
     * @return the horizontal position
     */
    public short getHorizPos()
    {
        return horizPos;
    }

    /**
     * Set the horizontal position value.
     * @param horizPos the horizontal position
     */
    public void setHorizPos(short horizPos)
    {
        this.horizPos = horizPos;
    }

    /**
     * Get the font character native encoding.
     * @return the font character native encoding
     */
    public short getFontCharNative()
    {
        return fontCharNative;
    }

    /**
     * Set the font character native encoding.
     * @param fontCharNative the font character native encoding
     */
    public void setFontCharNative(short fontCharNative)
    {
        this.fontCharNative = fontCharNative;
    }

    /**
     * Get the font character.
     * @return the font character
     */
    public int getFontChar()
    {
        return fontChar;
    }

    /**
     * Set the font character.
     * @param fontChar the font character
     */
    public void setFontChar(int fontChar)
    {
        this.fontChar = fontChar;
    }

    /**
     * Get the font ID.
     * @return the font ID
     */
    public short getFontID()
    {
        return fontID;
    }

    /**
     * Set the font ID.
     * @param fontID the font ID
     */
    public void setFontID(short fontID)
    {
        this.fontID = fontID;
    }

    /**
     * Get the font size.
     * @return the font size
     */
    public short getFontSize()
    {
        return fontSize;
    }

    /**
     * Set the font size.
     * @param fontSize the font size
     */
    public void setFontSize(short fontSize)
    {
        this.fontSize = fontSize;
    }

    /**
     * Get the Efx value.
     * @return the Efx value
     */
    public short getEfx()
    {
        return efx;
    }

    /**
     * Set the Efx value.
     * @param efx the Efx value
     */
    public void setEfx(short efx)
    {
        this.efx = efx;
    }

    /**
     * Get the flag value.
     * @return the flag value
     */
    public short getFlag()
    {
        return flag;
    }

    /**
     * Set the flag value.
     * @param flag the flag value
     */
    public void setFlag(short flag)
    {
        this.flag = flag;
    }

    /**
     * Get the vertical position.
     * @return true is the vertical position is used
     */
    public boolean isVerticalPos()
    {
        return (flag & Flags.VERTICAL_POS) != 0;
    }

    /**
     * Set the vertical position.
     * @param isVerticalPos true is the vertical position is used
     */
    public void setVerticalPos(boolean isVerticalPos)
    {
        setFlagBit(Flags.VERTICAL_POS, isVerticalPos);
    }

    /**
     * Get the custom font value.
     * @return true if the custom font is defined
     */
    public boolean isCustomFont()
    {
        return (flag & Flags.CUSTOM_FONT) != 0;
    }

    /**
     * Set the custom font value.
     * @param isCustomFont true if the custom font is defined
     */
    public void setCustomFont(boolean isCustomFont)
    {
        setFlagBit(Flags.CUSTOM_FONT, isCustomFont);
    }

    /** Note ID. */
    private short noteID = 0;

    /** Resize percent. */
    private short resizePercent = 0;

    /** Vertical position. */
    private short vertPos = 0;

    /** Horizontal position. */
    private short horizPos = 0;

    /** Native character encoding. */
    private short fontCharNative = 0;

    /** Character in the specified font. */
    private int fontChar = 0;

    /** Font ID. */
    private short fontID = 0;

    /** Font size. */
    private short fontSize = 0;

    /** Efx effects. */
    private short efx = 0;

    /** Set of flags. */
    private short flag = 0;

    /** A type of axial displacement. */
    private short axdisp = 0;

    /** Flag bit enumeration. */
    private interface Flags
    {
        /** Vertical position. */
        short VERTICAL_POS = 2;

        /** If set this specifier gets a custom font. */
        short CUSTOM_FONT  = 1;
    }
}
