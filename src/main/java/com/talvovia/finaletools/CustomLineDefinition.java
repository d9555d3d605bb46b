/*
 * Models one custom line style as short and int fields, converts it to and from line names used in
 * an XML exchange, and stores any text it needs as separate raw text records that it references by
 * number. Import enters through createFromXml, which peels prefixes and markers off a name and
 * passes the pieces to fillBracket, fillTrill, fillLineTypeName or fillDashSpaceLength before
 * calling the inherited create(-1). Export runs the other way through getName, getXmlLineType,
 * getXmlLineEnd and addDashFormatting, which turn the stored fields back into name parts. Several
 * accessors read and write different fields depending on whether version.GE(Version.FIN_2012)
 * holds, so callers must use them rather than the raw fields. The bracket text ID kept on the
 * FinaleFromXml object is shared between calls: fillBracket and getName both store into it when it
 * is unset, so later lines reuse one record.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.MusicFont;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds both the newer and the older field layout at once. Which set is live is decided on every
 * call by version, and the inactive set keeps its zero defaults.
 */
final class CustomLineDefinition extends OtherNoInci {
    /**
     * Values stored in lineType. getXmlLineType turns SOLID and DASHED directly into name strings,
     * while CHARACTER also depends on the line character.
     */
    interface LineType {
        short SOLID = 0;
        short DASHED = 1;
        short CHARACTER = 2;
    }

    /**
     * Endpoint styles for each end of the line. For HOOK, the sign of the matching point data
     * picks the direction: positive, negative and zero map to different name strings in
     * getXmlLineEnd and getName.
     */
    interface EndPoint {
        short NONE = 0;
        short PRESET = 1;
        short CUSTOM = 2;
        short HOOK = 3;
    }

    /**
     * Single-bit masks combined in the flag field. Each is a distinct power of two (1, 2, 4, 8),
     * so setFlagBit can set or clear one bit without disturbing the others.
     */
    interface Flags {
        short LINE_ADJUST_CONT_HORIZ = 8;
        short LINE_ADJUST_END_HORIZ = 4;
        short LINE_ADJUST_START_HORIZ = 2;
        short HORIZONTAL = 1;
    }

    /**
     * The fill methods and createFromXml assign lineType directly instead of going through
     * setLineType.
     */
    private short lineType = LineType.SOLID;
    private int lineChar = 0; //lineTypeInfo
    private short lineWidth = 0; //lineTypeInfo
    private short dashOn = 0; //fontIDLength
    private short dashOff = 0; //fontSizeSpace
    private short font = 0;  //fontIDLength
    private short size = 0; //fontSizeSpace
    /**
     * When version.GE(Version.FIN_2012) is false, setLineChar and setLineWidth both write here, so
     * whichever is called last wins. setLineChar also narrows its int to short on that path.
     */
    private short lineTypeInfo = 0; //can set either lineChar or lineWidth
    /**
     * Older-layout storage written by both setDashOn and setFont. On those versions a dash length
     * and a font value cannot be held at the same time.
     */
    private short fontIDLength = 0;
    /**
     * Older-layout storage written by both setDashOff and setSize. A character line's size and a
     * dash space therefore overwrite each other on those versions.
     */
    private short fontSizeSpace = 0;
    private short efx = 0;
    /**
     * Used only when version.GE(Version.FIN_2012) holds. Otherwise the value is split across
     * baselineAdjustHi and baselineAdjustLo.
     */
    private int baselineShiftEms = 0;
    /**
     * Upper and lower 16 bits of the baseline shift for the older layout. getBaselineShiftEms
     * joins them back into one int.
     */
    private short baselineAdjustHi = 0;
    private short baselineAdjustLo = 0;
    private short endPointStyleStart = EndPoint.NONE;
    private short endPointStyleEnd = EndPoint.NONE;
    /**
     * Start and end point data is a whole int in the newer layout, or a hi/lo short pair in the
     * older one. For HOOK styles the sign carries the direction. For PRESET, fillBracket stores 1
     * at the start and -1 at the end.
     */
    private int startPointData = 0;
    private short startArrowDataLo = 0;
    private short startArrowDataHi = 0;
    private int endPointData = 0;
    private short endArrowDataLo = 0;
    private short endArrowDataHi = 0;
    /**
     * Bit set built from Flags. setFlag replaces every bit at once, while the boolean setters
     * change a single bit each.
     */
    private short flag = 0;
    /**
     * Raw text record numbers for the side and centre texts. fillBracket and getName test them
     * with > 0 to decide whether a text is linked.
     */
    private short leftStartTextID = 0;
    private short leftContTextID = 0;
    private short rightEndTextID = 0;
    private short centerFullTextID = 0;
    private short centerAbbrTextID = 0;
    /**
     * Per-text offsets. The import paths write fixed values here: -8 for shared bracket texts, -4
     * for start labels, 7 or 12 for centred text, and for trills a value computed in fillTrill.
     */
    private short leftStartTextHoriz = 0;
    private short leftStartTextVert = 0;
    private short leftContTextHoriz = 0;
    private short leftContTextVert = 0;
    private short rightEndTextHoriz = 0;
    private short rightEndTextVert = 0;
    private short centerFullTextHoriz = 0;
    private short centerFullTextVert = 0;
    private short centerAbbrTextHoriz = 0;
    private short centerAbbrTextVert = 0;
    /**
     * Line adjustment amounts. The same names also exist as boolean flag setters:
     * setLineAdjustStartHoriz(short) sets this field, while setLineAdjustStartHoriz(boolean) sets
     * a flag bit.
     */
    private short lineAdjustStartHoriz = 0;
    private short lineAdjustStartVert = 0;
    private short lineAdjustEndHoriz = 0;
    private short lineAdjustEndVert = 0;
    private short lineAdjustContinueHoriz = 0;
    /**
     * Kept so that the text records and MusicText objects built here use the same context and
     * version as the line itself.
     */
    private final Pdk fx;
    private final Version version;

    /**
     * Passes the custom line definition tag to the superclass along with both arguments. A new
     * object starts as a solid line with no endpoints and every offset at zero.
     */
    CustomLineDefinition(Pdk fx, Version version) {
        super(fx, Extag.OT_CUSTOM_LINE_DEFINITION_2012, version);
        this.fx = fx;
        this.version = version;
    }

    /**
     * Sets the bit when value is true and clears it otherwise. For example, flag 0b0101 with bit 4
     * and false gives 0b0001, and with bit 2 and true gives 0b0111. The compound assignments
     * narrow the int result back to short.
     */
    private void setFlagBit(short bit, boolean value)
    {
        if (value)
            flag |= bit;
        else
            flag &= ~bit;
    }

    /**
     * pass-through for int field that only exists in Finale 2012 or higher
     */
    int getBaselineShiftEms() {
        // The older layout rebuilds the int from two shorts. The low half is masked with 0xFFFF so
        // its sign bit does not spread into the upper 16 bits: hi -1 and lo -88 (0xFFA8) give
        // 0xFFFF0000 | 0x0000FFA8 = -88.
        if (version.GE(Version.FIN_2012)) {
            return baselineShiftEms;
        }
        return (baselineAdjustHi << 16) | (baselineAdjustLo & 0xFFFF);
    }

    void setBaselineShiftEms(int baselineShiftEms) {
        if (version.GE(Version.FIN_2012)) {
            this.baselineShiftEms = baselineShiftEms;
            return;
        }
        // The mask and the arithmetic shift keep the sign in the high half. For example, -88
        // (0xFFFFFFA8) gives hi -1 and lo (short) 0xFFA8 = -88, which getBaselineShiftEms joins
        // back to -88.
        baselineAdjustHi = (short) ((baselineShiftEms & 0xFFFF0000) >> 16);
        baselineAdjustLo = (short) (baselineShiftEms & 0xFFFF);
    }

    public short getCenterAbbrTextHoriz() {
        return centerAbbrTextHoriz;
    }

    public void setCenterAbbrTextHoriz(short centerAbbrTextHoriz) {
        this.centerAbbrTextHoriz = centerAbbrTextHoriz;
    }

    public short getCenterAbbrTextID() {
        return centerAbbrTextID;
    }

    public void setCenterAbbrTextID(short centerAbbrTextID) {
        this.centerAbbrTextID = centerAbbrTextID;
    }

    public short getCenterAbbrTextVert() {
        return centerAbbrTextVert;
    }

    public void setCenterAbbrTextVert(short centerAbbrTextVert) {
        this.centerAbbrTextVert = centerAbbrTextVert;
    }

    public short getCenterFullTextHoriz() {
        return centerFullTextHoriz;
    }

    public void setCenterFullTextHoriz(short centerFullTextHoriz) {
        this.centerFullTextHoriz = centerFullTextHoriz;
    }

    public short getCenterFullTextID() {
        return centerFullTextID;
    }

    public void setCenterFullTextID(short centerFullTextID) {
        this.centerFullTextID = centerFullTextID;
    }

    public short getCenterFullTextVert() {
        return centerFullTextVert;
    }

    public void setCenterFullTextVert(short centerFullTextVert) {
        this.centerFullTextVert = centerFullTextVert;
    }

    /**
     * @return center full text string.
     */
    public String getCenterFullText() {
        // Loads a new RawText by centerFullTextID. A failed load yields an empty string rather
        // than null, and any exception is rethrown wrapped with a fixed message from UNSCRAMBLE.
        try {
            RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);

            if (! rawText.load(centerFullTextID))
                return "";

            return rawText.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[55]);
        }
    }

    /**
     * In the older layout this reads the shared fontIDLength, so there it returns the same value
     * as getFont().
     */
    public short getDashOn() {
        if (version.GE(Version.FIN_2012)) {
            return dashOn;
        }
        return fontIDLength;
    }

    public void setDashOn(short dashOn) {
        if (version.GE(Version.FIN_2012)) {
            this.dashOn = dashOn;
            return;
        }
        fontIDLength = dashOn;
    }

    /**
     * In the older layout this reads the shared fontSizeSpace, so there it returns the same value
     * as getSize().
     */
    public short getDashOff() {
        if (version.GE(Version.FIN_2012)) {
            return dashOff;
        }
        return fontSizeSpace;
    }

    public void setDashOff(short dashOff) {
        if (version.GE(Version.FIN_2012)) {
            this.dashOff = dashOff;
            return;
        }
        fontSizeSpace = dashOff;
    }

    public short getEfx() {
        return efx;
    }

    public void setEfx(short efx) {
        this.efx = efx;
    }

    /**
     * Joined the same way as getBaselineShiftEms: hi 0 with lo 128 gives 128, and hi -1 with lo
     * -128 gives -128, so a hook's sign survives the split.
     */
    int getEndPointData() {
        if (version.GE(Version.FIN_2012)) {
            return endPointData;
        }
        return (endArrowDataHi << 16) | (endArrowDataLo & 0xFFFF);
    }

    void setEndPointData(int endPointData) {
        if (version.GE(Version.FIN_2012)) {
            this.endPointData = endPointData;
            return;
        }
        // The split keeps the sign in the high half, so the negative data set for hooks and for a
        // preset end (-1) reads back unchanged.
        endArrowDataHi = (short) ((endPointData & 0xFFFF0000) >> 16);
        endArrowDataLo = (short) (endPointData & 0xFFFF);
    }

    public short getEndPointStyleEnd() {
        return endPointStyleEnd;
    }

    public void setEndPointStyleEnd(short endPointStyleEnd) {
        this.endPointStyleEnd = endPointStyleEnd;
    }

    public short getEndPointStyleStart() {
        return endPointStyleStart;
    }

    public void setEndPointStyleStart(short endPointStyleStart) {
        this.endPointStyleStart = endPointStyleStart;
    }

    public short getFlag() {
        return flag;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    /**
     * Shares fontIDLength with the dash length in the older layout, so a dashed line's dash
     * setting shows up here on those versions.
     */
    public short getFont() {
        if (version.GE(Version.FIN_2012)) {
            return font;
        }
        return fontIDLength;
    }

    public void setFont(short font) {
        if (version.GE(Version.FIN_2012)) {
            this.font = font;
            return;
        }
        fontIDLength = font;
    }

    public short getLeftContTextHoriz() {
        return leftContTextHoriz;
    }

    public void setLeftContTextHoriz(short leftContTextHoriz) {
        this.leftContTextHoriz = leftContTextHoriz;
    }

    public short getLeftContTextID() {
        return leftContTextID;
    }

    public void setLeftContTextID(short leftContTextID) {
        this.leftContTextID = leftContTextID;
    }

    public short getLeftContTextVert() {
        return leftContTextVert;
    }

    public void setLeftContTextVert(short leftContTextVert) {
        this.leftContTextVert = leftContTextVert;
    }

    public short getLeftStartTextHoriz() {
        return leftStartTextHoriz;
    }

    public void setLeftStartTextHoriz(short leftStartTextHoriz) {
        this.leftStartTextHoriz = leftStartTextHoriz;
    }

    public short getLeftStartTextID() {
        return leftStartTextID;
    }

    public void setLeftStartTextID(short leftStartTextID) {
        this.leftStartTextID = leftStartTextID;
    }

    public short getLeftStartTextVert() {
        return leftStartTextVert;
    }

    public void setLeftStartTextVert(short leftStartTextVert) {
        this.leftStartTextVert = leftStartTextVert;
    }

    public short getLineAdjustContinueHoriz() {
        return lineAdjustContinueHoriz;
    }

    public void setLineAdjustContinueHoriz(short lineAdjustContinueHoriz) {
        this.lineAdjustContinueHoriz = lineAdjustContinueHoriz;
    }

    public short getLineAdjustEndHoriz() {
        return lineAdjustEndHoriz;
    }

    public void setLineAdjustEndHoriz(short lineAdjustEndHoriz) {
        this.lineAdjustEndHoriz = lineAdjustEndHoriz;
    }

    public short getLineAdjustEndVert() {
        return lineAdjustEndVert;
    }

    public void setLineAdjustEndVert(short lineAdjustEndVert) {
        this.lineAdjustEndVert = lineAdjustEndVert;
    }

    public short getLineAdjustStartHoriz() {
        return lineAdjustStartHoriz;
    }

    public void setLineAdjustStartHoriz(short lineAdjustStartHoriz) {
        this.lineAdjustStartHoriz = lineAdjustStartHoriz;
    }

    public short getLineAdjustStartVert() {
        return lineAdjustStartVert;
    }

    public void setLineAdjustStartVert(short lineAdjustStartVert) {
        this.lineAdjustStartVert = lineAdjustStartVert;
    }

    /**
     * In the older layout the value passes through a short, so character codes above 0x7FFF come
     * back negative.
     */
    public int getLineChar() {
        if (version.GE(Version.FIN_2012)) {
            return lineChar;
        }
        return lineTypeInfo;
    }

    public void setLineChar(int lineChar) {
        if (version.GE(Version.FIN_2012)) {
            this.lineChar = lineChar;
            return;
        }
        lineTypeInfo = (short) lineChar;
    }

    public short getLineType() {
        return lineType;
    }

    public void setLineType(short lineType) {
        this.lineType = lineType;
    }

    /**
     * Reads the same older-layout field as getLineChar, so on those versions a character line's
     * code and a solid line's width are one value.
     */
    public short getLineWidth() {
        if (version.GE(Version.FIN_2012)) {
            return lineWidth;
        }
        return lineTypeInfo;
    }

    public void setLineWidth(short lineWidth) {
        if (version.GE(Version.FIN_2012)) {
            this.lineWidth = lineWidth;
            return;
        }
        lineTypeInfo = lineWidth;
    }

    public short getRightEndTextHoriz() {
        return rightEndTextHoriz;
    }

    public void setRightEndTextHoriz(short rightEndTextHoriz) {
        this.rightEndTextHoriz = rightEndTextHoriz;
    }

    public short getRightEndTextID() {
        return rightEndTextID;
    }

    public void setRightEndTextID(short rightEndTextID) {
        this.rightEndTextID = rightEndTextID;
    }

    public short getRightEndTextVert() {
        return rightEndTextVert;
    }

    public void setRightEndTextVert(short rightEndTextVert) {
        this.rightEndTextVert = rightEndTextVert;
    }

    /**
     * Shares fontSizeSpace with the dash space in the older layout.
     */
    public short getSize() {
        if (version.GE(Version.FIN_2012)) {
            return size;
        }
        return fontSizeSpace;
    }

    public void setSize(short size) {
        if (version.GE(Version.FIN_2012)) {
            this.size = size;
            return;
        }
        fontSizeSpace = size;
    }

    /**
     * Uses the same layout switch and 16-bit join as getEndPointData, applied to the start fields.
     */
    int getStartPointData() {
        if (version.GE(Version.FIN_2012)) {
            return startPointData;
        }
        return (startArrowDataHi << 16) | (startArrowDataLo & 0xFFFF);
    }

    void setStartPointData(int startPointData) {
        if (version.GE(Version.FIN_2012)) {
            this.startPointData = startPointData;
            return;
        }
        startArrowDataHi = (short) ((startPointData & 0xFFFF0000) >> 16);
        startArrowDataLo = (short) (startPointData & 0xFFFF);
    }

    /**
     * @return true if shape is horizontal
     */
    public boolean isHorizontal() {
        return (flag & Flags.HORIZONTAL) != 0;
    }

    /**
     * @param horizontal true if line is horizontal
     */
    public void setHorizontal(boolean horizontal) {
        setFlagBit(Flags.HORIZONTAL, horizontal);
    }

    /**
     * The three line-adjust tests read bits 8, 4 and 2 of flag. They are independent of the short
     * fields with similar names.
     */
    public boolean isLineAdjustContHoriz() {
        return (flag & Flags.LINE_ADJUST_CONT_HORIZ) != 0;
    }

    public void setLineAdjustContHoriz(boolean horizontal) {
        setFlagBit(Flags.LINE_ADJUST_CONT_HORIZ, horizontal);
    }

    public boolean isLineAdjustEndHoriz() {
        return (flag & Flags.LINE_ADJUST_END_HORIZ) != 0;
    }

    public void setLineAdjustEndHoriz(boolean horizontal) {
        setFlagBit(Flags.LINE_ADJUST_END_HORIZ, horizontal);
    }

    public boolean isLineAdjustStartHoriz() {
        return (flag & Flags.LINE_ADJUST_START_HORIZ) != 0;
    }

    public void setLineAdjustStartHoriz(boolean horizontal) {
        setFlagBit(Flags.LINE_ADJUST_START_HORIZ, horizontal);
    }

    private void fillLineTypeName(String lineTypeName, FinaleFromXml finaleFile) {
        try {
            // Each recognised name picks a type and seeds it from the file defaults. These four
            // strings are the same ones getXmlLineType emits, so an exported type name imports
            // back as the same type and character.
            if (lineTypeName.equals(UNSCRAMBLE[28])) {
                lineType = LineType.SOLID;
                setLineWidth(finaleFile.getDefaultLineThickness());
                return;
            }

            if (lineTypeName.equals(UNSCRAMBLE[26])) {
                lineType = LineType.DASHED;
                setLineWidth(finaleFile.getDefaultLineThickness());
                // Dash lengths come from the file defaults, cast to short. fillBracket and
                // createFromXml may then override them through fillDashSpaceLength.
                setDashOn((short) finaleFile.getDefaultDashLength());
                setDashOff((short) finaleFile.getDefaultDashSpace());
                return;
            }

            if (lineTypeName.equals(UNSCRAMBLE[29])) {
                lineType = LineType.CHARACTER;
                // Character lines take their size from the music font. 0x7E is the code that
                // getXmlLineType maps back to UNSCRAMBLE[29].
                setLineChar(0x007e);
                setSize(finaleFile.getMusicFont().getSize());
                return;
            }

            if (lineTypeName.equals(UNSCRAMBLE[27])) {
                lineType = LineType.CHARACTER;
                setLineChar(0x002e);
                setSize(finaleFile.getMusicFont().getSize());
                return;
            }
            // Any other name, including an empty one, falls back to a solid line rather than
            // failing.
            lineType = LineType.SOLID;
            setLineWidth(finaleFile.getDefaultLineThickness());
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[30]);
        }
    }

    /**
     * Import brackets as custom line definition.
     * @return true if brackets created okay
     */
    private boolean fillBracket(String lineType, String styleStart, String styleEnd, String textStart,
                                FinaleFromXml finaleFile) {
        try {
            // isOkay turns false once a text record fails to create. Later text creations in this
            // call are then skipped, and the false result stops createFromXml from calling create.
            boolean isOkay = true;

            String dashOnString = "";
            String dashOffString = "";

            // The dash-off part is cut off first, taking the text from six characters past its
            // marker. The dash-on marker is then searched for only in what remains, so with the on
            // part placed before the off part both values are isolated.
            int atPos = lineType.indexOf(UNSCRAMBLE[19]);
            if (atPos >= 0) {
                dashOffString = lineType.substring(atPos + 6);
                lineType = lineType.substring(0, atPos);
            }

            atPos = lineType.indexOf(UNSCRAMBLE[18]);
            if (atPos >= 0) {
                dashOnString = lineType.substring(atPos + 5);
                lineType = lineType.substring(0, atPos);
            }

            // Type and defaults are set before the endpoints and dash overrides. This way
            // fillDashSpaceLength below sees the final lineType, and only dashed names get custom
            // dash lengths.
            fillLineTypeName(lineType, finaleFile);

            // Start style mapping, the inverse of getXmlLineEnd: UNSCRAMBLE[1] means none, [5]
            // preset with data 1, [0] hook with positive data, [3] hook with negative data, and
            // [4] no endpoint but a shared text record. Anything else is treated as none.
            if (styleStart.equals(UNSCRAMBLE[1])) {
                endPointStyleStart = EndPoint.NONE;
            } else if (styleStart.equals(UNSCRAMBLE[5])) {
                endPointStyleStart = EndPoint.PRESET;
                setStartPointData(1);
            } else if (styleStart.equals(UNSCRAMBLE[0])) {
                endPointStyleStart = EndPoint.HOOK;
                // Hook data is getDefaultHookLength() scaled by 64. A default of 2 stores 128
                // here, or -128 for the [3] style, and getXmlLineEnd later reads only the sign.
                setStartPointData(finaleFile.getDefaultHookLength() * 64);
            } else if (styleStart.equals(UNSCRAMBLE[3])) {
                endPointStyleStart = EndPoint.HOOK;
                setStartPointData(- finaleFile.getDefaultHookLength() * 64);
            } else if (styleStart.equals(UNSCRAMBLE[4])) {
                endPointStyleStart = EndPoint.NONE;
                // The text record is shared across brackets. An existing positive ID from the file
                // is reused; otherwise a record is created once and stored back on finaleFile for
                // the next bracket.
                short textNum = finaleFile.getBothBracketTextID();
                if (textNum > 0) {
                    leftStartTextID = textNum;
                } else {
                    RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
                    text.setText(finaleFile.getTextFont().carets() + "|");
                    // A failed creation sets isOkay to false and leaves leftStartTextID at zero,
                    // so the offsets below are not applied.
                    isOkay = text.create((short) -1);
                    if (isOkay) {
                        textNum = text.getRawTextNumber();
                        leftStartTextID = textNum;
                        finaleFile.setBothBracketTextID(textNum);
                    }
                }

                // Offsets are applied whether the ID was reused or newly created. The start-adjust
                // flag is set through the boolean overload, not the short field.
                if (leftStartTextID > 0) {
                    leftStartTextVert = -8;
                    setLineAdjustStartHoriz(true);
                }
            } else {
                endPointStyleStart = EndPoint.NONE;
            }

            // The end style mapping mirrors the start one, except that a preset end stores -1
            // instead of 1 and the shared text record's content differs from the start one.
            if (styleEnd.equals(UNSCRAMBLE[1])) {
                endPointStyleEnd = EndPoint.NONE;
            } else if (styleEnd.equals(UNSCRAMBLE[5])) {
                endPointStyleEnd = EndPoint.PRESET;
                setEndPointData(-1);
            } else if (styleEnd.equals(UNSCRAMBLE[0])) {
                endPointStyleEnd = EndPoint.HOOK;
                setEndPointData(finaleFile.getDefaultHookLength() * 64);
            } else if (styleEnd.equals(UNSCRAMBLE[3])) {
                endPointStyleEnd = EndPoint.HOOK;
                setEndPointData(- finaleFile.getDefaultHookLength() * 64);
            } else if (styleEnd.equals(UNSCRAMBLE[4])) {
                endPointStyleEnd = EndPoint.NONE;
                short textNum = finaleFile.getBothBracketTextID();
                if (textNum > 0) {
                    rightEndTextID = textNum;
                } else {
                    RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
                    text.setText(finaleFile.getTextFont().carets() + "");
                    // Creation is only tried while isOkay still holds, so a failed start text
                    // prevents a second attempt here.
                    if (isOkay) {
                        isOkay = text.create((short) -1);
                        if (isOkay) {
                            textNum = text.getRawTextNumber();
                            rightEndTextID = textNum;
                            finaleFile.setBothBracketTextID(textNum);
                        }
                    }
                }

                if (rightEndTextID > 0) {
                    rightEndTextVert = -8;
                    setLineAdjustEndHoriz(true);
                }
            } else {
                endPointStyleEnd = EndPoint.NONE;
            }

            // Dash overrides need non-empty input and either an import version of at least 30 or
            // the schema flag. The same gate appears in createFromXml.
            if ((dashOnString.length() > 0 || dashOffString.length() > 0) &&
                    (finaleFile.getImportVersion() >= 30 || finaleFile.isUsingOsfpvgSchema()))
                fillDashSpaceLength(dashOnString, dashOffString);

            // A label replaces any shared bracket text at the start. When one was already linked,
            // UNSCRAMBLE[23] is appended to the label, and the new record's number overwrites
            // leftStartTextID.
            if (textStart.length() > 0) {
                if (leftStartTextID > 0)
                    textStart += UNSCRAMBLE[23];

                RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);

                text.setText(textStart);

                if (isOkay) {
                    isOkay = text.create((short) -1);
                    if (isOkay) {
                        leftStartTextID = text.getRawTextNumber();
                        leftStartTextVert = -4;
                        // Assigns the short adjustment amount 6 directly, then sets the matching
                        // flag bit. Both steps are needed because the amount field and the flag
                        // are stored separately.
                        lineAdjustStartHoriz = 6;
                        setLineAdjustStartHoriz(true);
                    }
                }
            }

            return isOkay;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[22]);
        }
    }

    /**
     * Fill dash on and off lengths (on/off = line/space) from the given dot values.
     * @param dotsOnString Length for dash line
     * @param dotsOffString Length for intervening space
     * @return true if values were set okay, false if no change
     */
    private boolean fillDashSpaceLength(String dotsOnString, String dotsOffString) {
        try {
            // Only dashed lines accept overrides. For every other type the call returns false and
            // changes nothing.
            if (lineType != LineType.DASHED)
                return false;

            double onLength = 0;
            double offLength = 0;

            if (dotsOnString.length() > 0) {
                try {
                    // Unparsable text counts as 0, which later leaves that length at its current
                    // value instead of throwing.
                    onLength = Double.parseDouble(dotsOnString);
                } catch (NumberFormatException e) {
                    onLength = 0.00;
                }
            }

            if (dotsOffString.length() > 0) {
                try {
                    offLength = Double.parseDouble(dotsOffString);
                } catch (NumberFormatException e) {
                    offLength = 0.00;
                }
            }

            // convert dots to EVPUs
            double pointsPerDot =.300 / .125;
            // pointsPerDot is 0.3 / 0.125 = 2.4, and with the factor 64 one dot becomes 153.6
            // units. For example, "5" gives 5 * 2.4 = 12, then 12 * 64 = 768.
            onLength *= pointsPerDot;
            offLength *= pointsPerDot;
            // Math.round returns a long that the cast narrows to short. Results beyond 32767
            // (inputs above about 213.3 dots) therefore wrap around instead of being clamped.
            short onEvpu = (short) Math.round(onLength * 64.0);
            short offEvpu = (short) Math.round(offLength * 64.0);

            boolean changed = false;

            // Zero or negative results leave the existing length, normally the file default,
            // untouched. changed reports whether either length was written.
            if (onEvpu > 0) {
                setDashOn(onEvpu);
                changed = true;
            }
            if (offEvpu > 0) {
                setDashOff(offEvpu);
                changed = true;
            }

            return changed;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[6]);
        }
    }

    /**
     * Fill values for trill line definitions.
     * Create music text for start and end.
     * Create line definition from these settings.
     * @return true if created okay
     */
    private boolean fillTrill(String textStart, String textEnd, FinaleFromXml finaleFile) {
        try {
            // The text is built as one string that starts with the music font's carets prefix, and
            // it is stored as the single start text. The line itself is a tilde character line.
            DefaultFontPrefs musicFont = finaleFile.getMusicFont();

            StringBuffer jazzcode = new StringBuffer(musicFont.carets());

            MusicFont font = MusicFont.getFont(fx, musicFont.getFontName());

            // symbolMid is the glyph looked up for UNSCRAMBLE[51]. Every branch below appends it
            // exactly once, between the optional start and end parts.
            int symbolMid = font.getSymbol(UNSCRAMBLE[51]);
            int rotateAngle = 0;

            if (textStart.length() > 0) {
                int symbolType = 0;
                // A start name with no glyph (getSymbol not above zero) adds nothing of its own,
                // but the UNSCRAMBLE[54] separator and the middle glyph are still appended.
                int symbolNum = font.getSymbol(textStart);
                if (symbolNum > 0) {
                    jazzcode.append(UNSCRAMBLE[48]);
                    // Character.toChars builds a surrogate pair for code points above 0xFFFF, so
                    // glyphs outside the basic plane are kept whole.
                    jazzcode.append(new String(Character.toChars(symbolNum)));
                    jazzcode.append(UNSCRAMBLE[46]);
                    jazzcode.append(UNSCRAMBLE[49]);
                    // rotateAngle ends up in leftStartTextVert and is not used as an angle here.
                    // It is 117 when a start glyph is found.
                    rotateAngle = 117;
                }

                jazzcode.append(UNSCRAMBLE[54]);
                jazzcode.append(new String(Character.toChars(symbolMid)));
            } else if (textEnd.length() > 0) {
                // With only end text, the separator UNSCRAMBLE[50] comes before the middle glyph.
                // With neither text, the middle glyph stands alone.
                jazzcode.append(UNSCRAMBLE[50]);
                jazzcode.append(new String(Character.toChars(symbolMid)));
            } else {
                jazzcode.append(new String(Character.toChars(symbolMid)));
            }

            if (textEnd.length() > 0) {
                int symbolType = 0;
                int symbolNum = font.getSymbol(textEnd);
                if (symbolNum > 0) {
                    jazzcode.append(UNSCRAMBLE[46]);
                    jazzcode.append(UNSCRAMBLE[49]);
                    // The separator before the end glyph depends on whether a start name was
                    // given, not on whether its glyph was found.
                    if (textStart.length() > 0) {
                        jazzcode.append(UNSCRAMBLE[53]);
                    } else {
                        jazzcode.append(UNSCRAMBLE[52]);
                    }

                    jazzcode.append(new String(Character.toChars(symbolNum)));

                    // -72 + 160 is 88. A found end glyph overrides the 117 from the start, so the
                    // stored value is 0 (no glyphs), 117 or 88.
                    rotateAngle = -72 + 160;
                }
            }

            RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
            text.setText(jazzcode.toString());

            // Fields are set only after the text record exists. On failure the object keeps its
            // defaults and false is returned, so createFromXml skips create.
            boolean isOkay = text.create((short) -1);

            if (isOkay) {
                lineType = LineType.CHARACTER;
                setLineChar(0x007E); // '~'
                setSize(musicFont.getSize());

                leftStartTextID = text.getRawTextNumber();

                setLineAdjustStartHoriz(true);

                setHorizontal(true);
                // The baseline shift of -88 goes through the setter so it lands in the right
                // layout. createFromXml uses the same shift for centred-text lines.
                setBaselineShiftEms(-88);
                leftStartTextVert = (short) rotateAngle;
            }

            return isOkay;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[47]);
        }
    }

    /**
     * Add dash on and off lengths (on/off = line/space) to the element.
     * @param elemOther
     */
    public void addDashFormatting(Element elemOther) {
        try {
            // Non-dashed lines add nothing. The arithmetic inverts fillDashSpaceLength: a dash of
            // 768 / 64 = 12, and 12 / 2.4 = 5 dots. Reading through getDashOn and getDashOff picks
            // the field for the current layout.
            if (lineType == LineType.DASHED) {
                double onLength = getDashOn();
                onLength /= 64.0;

                double offLength = getDashOff();
                offLength /= 64.0;

                // convert to dots
                double pointsPerDot = .300 / .125;
                onLength /= pointsPerDot;
                offLength /= pointsPerDot;

                DomTools.addDashFormatting(elemOther, onLength, offLength);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[24]);
        }
    }

    public String getXmlLineType() {
        try {
            String xmlLineType = "";

            // Returns "" for an unknown lineType or for a character line whose character is not a
            // period, tilde or space. getName tests this length before adding the type.
            switch (lineType) {
                case LineType.SOLID:
                    xmlLineType = UNSCRAMBLE[28];
                    break;
                case LineType.DASHED:
                    xmlLineType = UNSCRAMBLE[26];
                    break;
                case LineType.CHARACTER:
                    switch (getLineChar()) {
                        case 0x002E: //period
                            xmlLineType = UNSCRAMBLE[27];
                            break;
                        case 0x007E: //tilde
                            xmlLineType = UNSCRAMBLE[29];
                            break;
                        // A space character maps to UNSCRAMBLE[1], the same string used elsewhere
                        // for a plain endpoint.
                        case 0x0020: //space
                            xmlLineType = UNSCRAMBLE[1];
                            break;
                    }
                    break;
            }

            return xmlLineType;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[25]);
        }
    }

    /**
     * @param isFinishEnd true for end point, false for start
     */
    public String getXmlLineEnd(boolean isFinishEnd, String centerText) {
        try {
            String hook;

            // Both branches apply one rule set, to endPointStyleEnd or endPointStyleStart and
            // their point data. NONE gives UNSCRAMBLE[4] only when centerText is exactly empty,
            // otherwise [1]. CUSTOM, unknown styles and zero hook data give [1]; PRESET gives [5];
            // negative hook data gives [3] and positive gives [0]. With NONE, a null centerText
            // throws and is rethrown wrapped.
            if (isFinishEnd) { // end
                switch (endPointStyleEnd) {
                    case EndPoint.NONE:
                        if (centerText.equals(""))
                            hook = UNSCRAMBLE[4];
                        else
                            hook = UNSCRAMBLE[1];
                        break;
                    case EndPoint.PRESET:
                        hook = UNSCRAMBLE[5];
                        break;
                    case EndPoint.CUSTOM:
                        hook = UNSCRAMBLE[1];
                        break;
                    case EndPoint.HOOK:
                        if (getEndPointData() == 0)
                            hook = UNSCRAMBLE[1];
                        else if (getEndPointData() < 0)
                            hook = UNSCRAMBLE[3];
                        else
                            hook = UNSCRAMBLE[0];
                        break;
                    default:
                        hook = UNSCRAMBLE[1];
                }
            } else { // start
                switch (endPointStyleStart) {
                    case EndPoint.NONE:
                        if (centerText.equals(""))
                            hook = UNSCRAMBLE[4];
                        else
                            hook = UNSCRAMBLE[1];
                        break;
                    case EndPoint.PRESET:
                        hook = UNSCRAMBLE[5];
                        break;
                    case EndPoint.CUSTOM:
                        hook = UNSCRAMBLE[1];
                        break;
                    case EndPoint.HOOK:
                        if (getStartPointData() == 0)
                            hook = UNSCRAMBLE[1];
                        else if (getStartPointData() < 0)
                            hook = UNSCRAMBLE[3];
                        else
                            hook = UNSCRAMBLE[0];
                        break;
                    default:
                        hook = UNSCRAMBLE[1];
                }
            }

            return hook;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[2]);
        }
    }

    /**
     * Compose name for line based on its properties.
     */
    public String getName(FinaleFromXml finaleFile, Document docxml) {
        try {
            // Builds the name in stages: first a bracket body from type and endpoints, or a
            // centred-text name, then start and end text names added around it. Any stage that
            // cannot name a side text resets the result to empty.
            StringBuffer name = new StringBuffer();

            RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
            // textAbbr is loaded from rightEndTextID, not centerAbbrTextID, so it stands for the
            // end text throughout.
            RawText textFull = new RawText(fx, version, Extag.TX_SMART_SHAPE);
            RawText textAbbr = new RawText(fx, version, Extag.TX_SMART_SHAPE);

            boolean hasTextStart = false;
            boolean hasTextFull = false;
            boolean hasTextEnd = false;

            boolean line3aTruncatable = false;
            boolean line3bTruncatable = false;

            // A text counts as present only when load succeeds and the raw text is non-empty.
            if (text.load(leftStartTextID))
                hasTextStart = (text.getText().length() > 0);

            if (textFull.load(centerFullTextID))
                hasTextFull = (textFull.getText().length() > 0);

            if (textAbbr.load(rightEndTextID))
                hasTextEnd = (textAbbr.getText().length() > 0);

            // A start text with non-empty raw content, an empty toString() and a NONE endpoint is
            // treated as a bracket marker rather than a label. It is dropped from hasTextStart,
            // selects UNSCRAMBLE[39] below, and becomes the file's shared bracket text when none
            // is set yet.
            if (hasTextStart && endPointStyleStart == EndPoint.NONE && text.toString().equals("")) {
                line3aTruncatable = true;
                hasTextStart = false;

                if (finaleFile.getBothBracketTextID() == 0) {
                    finaleFile.setBothBracketTextID(leftStartTextID);
                }
            }

            // Same test for the end text. A match selects UNSCRAMBLE[40] below and may register
            // rightEndTextID as the shared bracket text.
            if (hasTextEnd && endPointStyleEnd == EndPoint.NONE && textAbbr.toString().equals("")) {
                line3bTruncatable = true;
                hasTextEnd = false;

                if (finaleFile.getBothBracketTextID() == 0) {
                    finaleFile.setBothBracketTextID(rightEndTextID);
                }
            }

            // The bracket form is used only when there is no centre text and neither end is
            // CUSTOM. CUSTOM ends without centre text, and centre text combined with side text,
            // produce an empty name.
            if (!hasTextFull && endPointStyleStart != EndPoint.CUSTOM && endPointStyleEnd != EndPoint.CUSTOM) {
                name.append(UNSCRAMBLE[12]);

                String xmlLineType = getXmlLineType();
                if (xmlLineType.length() > 0)
                    name.append('-').append(xmlLineType);

                //start hook
                switch (endPointStyleStart) {
                    case EndPoint.NONE:
                        if (line3aTruncatable)
                            name.append(UNSCRAMBLE[39]);
                        else
                            name.append(UNSCRAMBLE[31]);
                        break;
                    case EndPoint.PRESET:
                        name.append(UNSCRAMBLE[41]);
                        break;
                    case EndPoint.HOOK:
                        // Zero hook data is named like a NONE endpoint, matching getXmlLineEnd,
                        // where zero hook data also gives the plain string.
                        if (getStartPointData() == 0) {
                            if (line3aTruncatable)
                                name.append(UNSCRAMBLE[39]);
                            else
                                name.append(UNSCRAMBLE[31]);
                        } else if (getStartPointData() < 0)
                            name.append(UNSCRAMBLE[36]);
                        else
                            name.append(UNSCRAMBLE[33]);
                        break;
                    default:
                        break;
                }

                //end hook
                switch (endPointStyleEnd) {
                    case EndPoint.NONE:
                        if (line3bTruncatable)
                            name.append(UNSCRAMBLE[40]);
                        else
                            name.append(UNSCRAMBLE[37]);
                        break;
                    case EndPoint.PRESET:
                        name.append(UNSCRAMBLE[38]);
                        break;
                    case EndPoint.HOOK:
                        if (getEndPointData() == 0) {
                            if (line3bTruncatable)
                                name.append(UNSCRAMBLE[40]);
                            else
                                name.append(UNSCRAMBLE[37]);
                        } else if (getEndPointData() < 0)
                            name.append(UNSCRAMBLE[44]);
                        else
                            name.append(UNSCRAMBLE[35]);
                        break;
                    default:
                        break;
                }

                // When the assembled body equals UNSCRAMBLE[32], it is replaced with
                // UNSCRAMBLE[11], the same prefix createFromXml checks for dashed lines.
                if (name.toString().equals(UNSCRAMBLE[32]))
                    name = new StringBuffer(UNSCRAMBLE[11]);
            } else if (hasTextFull && !hasTextStart && !hasTextEnd) {
                // A space-character line is the form createFromXml builds for centred text, so its
                // trimmed text is looked up in hammerPulls. Other types yield a name only when the
                // text starts with UNSCRAMBLE[43] in any case and the type has a name string.
                if (lineType == LineType.CHARACTER &&
                        getLineChar() == 0x20) { // space
                    String centerTextFull = textFull.toString().trim();
                    name.append(hammerPulls.get(centerTextFull));
                } else {
                    String centerTextFull = textFull.toString().trim();
                    String xmlLineType = getXmlLineType();
                    if (centerTextFull.toLowerCase().startsWith(UNSCRAMBLE[43]) &&
                            xmlLineType.length() > 0)
                        name.append(UNSCRAMBLE[34]).append(xmlLineType).append('-').append(centerTextFull);
                }
            }

            //suffix -left
            if (name.length() > 0) {
                // MusicText.createXml names each side text on the shared document, with false for
                // the start and true for the end. A start name beginning with UNSCRAMBLE[13], with
                // no end text and a body equal to UNSCRAMBLE[42], replaces the body entirely;
                // otherwise it is prefixed with a dash.
                if (hasTextStart) {
                    MusicText musicText3a = new MusicText(fx, getVersion());
                    musicText3a.createXml(docxml, this, false);

                    if (!hasTextEnd && musicText3a.getName().startsWith(UNSCRAMBLE[13]) &&
                            name.toString().equals(UNSCRAMBLE[42])) {
                        name = new StringBuffer(musicText3a.getName());
                    } else if (musicText3a.getName().length() > 0) {
                        name.insert(0, '-');
                        name.insert(0, musicText3a.getName());
                    } else {
                        // An empty MusicText name discards everything built so far.
                        name = new StringBuffer(); //reset
                    }
                }

                if (hasTextEnd) {
                    MusicText musicText3b = new MusicText(fx, getVersion());
                    musicText3b.createXml(docxml, this, true);
                    
                    if (musicText3b.getName().length() > 0) {
                        name.append('-').append(musicText3b.getName());
                    } else {
                        name = new StringBuffer(); //reset
                    }
                }
            }

            return name.toString();
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[45]);
        }
    }

    public static CustomLineDefinition createFromXml(Pdk fx, String name, FinaleFromXml finaleFile) {
        try {
            // Decides the line kind from prefixes on name, tried in a fixed order: centred text,
            // dashed with dash lengths or a label, bracket, trill, then a plain line with optional
            // centre text. Each kind returns the created line or null, and a name that matches
            // none returns null.
            String fullNameString = name;
            String styledText = "";
            String centerTextFull = "";

            String dashOnString = "";
            String dashOffString = "";

            final DefaultFontPrefs defaultFont = finaleFile.getTextFont();
            final Version version = finaleFile.getVersion();

            //Check for font styles
            boolean hasFontSpec = name.startsWith(UNSCRAMBLE[8]);
            // An optional font-spec prefix (UNSCRAMBLE[8], with five characters skipped) lets the
            // following characters switch text effects on a font that starts plain.
            if (hasFontSpec) {
                fullNameString = name.substring(5);

                // Plain
                DefaultFontPrefs shapeFont = new DefaultFontPrefs(fx, version);
                // Styling is applied to a new DefaultFontPrefs filled by copyFrom rather than to
                // defaultFont itself.
                shapeFont.copyFrom(defaultFont);
                shapeFont.setEfx(Efx.setPlain(shapeFont.getEfx(), true)); // initially plain

                // Bold
                if (fullNameString.startsWith("")) {
                    fullNameString = fullNameString.substring(1);
                    shapeFont.setEfx(Efx.setBold(shapeFont.getEfx(), true));
                }

                // Italic
                if (fullNameString.startsWith("")) {
                    fullNameString = fullNameString.substring(1);
                    shapeFont.setEfx(Efx.setItalic(shapeFont.getEfx(), true));
                }

                // Underline
                if (fullNameString.startsWith("")) {
                    fullNameString = fullNameString.substring(1);
                    shapeFont.setEfx(Efx.setUnderline(shapeFont.getEfx(), true));
                }

                // Strike out
                if (fullNameString.startsWith("")) {
                    fullNameString = fullNameString.substring(1);
                    shapeFont.setEfx(Efx.setStrikeout(shapeFont.getEfx(), true));
                }

                if (fullNameString.startsWith(""))
                    fullNameString = fullNameString.substring(1);

                // End delimiter
                int endDelimPos = fullNameString.indexOf(UNSCRAMBLE[10]);
                // Text before the UNSCRAMBLE[10] delimiter, prefixed with the styled font's
                // carets, becomes styledText, and the name continues ten characters past the
                // delimiter's start. A delimiter at position 0 is only skipped, and a missing one
                // leaves styledText empty, so the styling goes unused.
                if (endDelimPos > 0) {
                    styledText = shapeFont.carets() + fullNameString.substring(0, endDelimPos);
                    fullNameString = fullNameString.substring(endDelimPos + 10);
                } else if (endDelimPos == 0) {
                    fullNameString = fullNameString.substring(10);
                }
            }

            //Check for center full text
            if (styledText.length() == 0) {
                // Centre text is taken only when no styled label was found. The text after a
                // ten-character prefix UNSCRAMBLE[15] or a nine-character prefix UNSCRAMBLE[9]
                // becomes centerTextFull, and a bare prefix gives empty text.
                if (fullNameString.startsWith(UNSCRAMBLE[15])) {
                    if (fullNameString.length() > 10)
                        centerTextFull = fullNameString.substring(10);
                    else
                        centerTextFull = "";
                }
                // Custom Level 1 - simple line definition for center full name
                else if (fullNameString.startsWith(UNSCRAMBLE[9]))
                {
                    if (fullNameString.length() > 9)
                        centerTextFull = fullNameString.substring(9);
                    else
                        centerTextFull = "";
                }
            }

            // Custom Level 2
            if (centerTextFull.length() == 0 && fullNameString.startsWith(UNSCRAMBLE[11]))
            {
                // Dash suffixes are split off only for dashed-prefix names without centre text,
                // and only under the import-version or schema gate. The markers and offsets are
                // the same as in fillBracket.
                dashOnString = "";
                dashOffString = "";

                if (finaleFile.getImportVersion() >= 30 || finaleFile.isUsingOsfpvgSchema()) {
                    int atPos = fullNameString.indexOf(UNSCRAMBLE[19]);
                    if (atPos >= 0) {
                        dashOffString = fullNameString.substring(atPos + 6);
                        fullNameString = fullNameString.substring(0, atPos);
                    }

                    atPos = fullNameString.indexOf(UNSCRAMBLE[18]);
                    if (atPos >= 0) {
                        dashOnString = fullNameString.substring(atPos + 5);
                        fullNameString = fullNameString.substring(0, atPos);
                    }
                }
            }

            //Create line with center text only
            if (centerTextFull.length() > 0)
            {
                // Centre-text lines are character lines drawn with a space and sized to the music
                // font. Both the text record and the line must be created; either failure returns
                // null without trying the other kinds.
                RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
                text.setText(defaultFont.carets() + centerTextFull);

                if (text.create((short)-1)) {
                    CustomLineDefinition lineFull = new CustomLineDefinition(fx, version);

                    lineFull.lineType = LineType.CHARACTER;
                    lineFull.setLineChar(0x0020); // space
                    lineFull.setSize(finaleFile.getMusicFont().getSize());

                    lineFull.centerFullTextID = text.getRawTextNumber();
                    lineFull.centerFullTextVert = 7;

                    lineFull.setBaselineShiftEms(-88);

                    if (lineFull.create((short)-1))
                        return lineFull;
                }
                return null;
            }

            // Create dashed line with dash lengths and/or start text
            if (fullNameString.startsWith(UNSCRAMBLE[11]) &&
                    (styledText.length() > 0 ||
                    dashOnString.length() > 0 || dashOffString.length() > 0)) {
                // Dashed lines start from the file defaults. The dash gate is checked again here,
                // so fillDashSpaceLength runs only for qualifying imports.
                CustomLineDefinition dashedLine = new CustomLineDefinition(fx, version);

                dashedLine.lineType = LineType.DASHED;
                dashedLine.setLineWidth(finaleFile.getDefaultLineThickness());

                dashedLine.setDashOn((short) finaleFile.getDefaultDashLength());
                dashedLine.setDashOff((short) finaleFile.getDefaultDashSpace());

                boolean createdDash = false;
                boolean createdText = false;

                if (finaleFile.getImportVersion() >= 30 || finaleFile.isUsingOsfpvgSchema()) {
                    createdDash = dashedLine.fillDashSpaceLength(dashOnString, dashOffString);
                }

                if (styledText.length() > 0) {
                    RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
                    text.setText(styledText);

                    createdText = text.create((short) -1);
                    if (createdText) {
                        dashedLine.leftStartTextID = text.getRawTextNumber();
                        dashedLine.leftStartTextVert = (short) -4;
                        dashedLine.lineAdjustStartHoriz = 6;
                        dashedLine.setLineAdjustStartHoriz(true);
                        dashedLine.setHorizontal(true);
                    }
                }

                // A line is created only if something beyond the defaults was applied: a label
                // record or a changed dash length. Otherwise null is returned even though the
                // prefix matched.
                if ((createdText || createdDash) && dashedLine.create((short) -1))
                    return dashedLine;
                return null;
            }

            //Create brackets: lineType styleStart styleEnd [text]
            if (fullNameString.startsWith(UNSCRAMBLE[12])) {
                // Skips an eight-character prefix and splits the rest at UNSCRAMBLE[7] (seven
                // characters) into the type and the styles. The styles are then split at
                // UNSCRAMBLE[17] (six characters) into start and end. styledText, when present,
                // becomes the bracket's start label.
                fullNameString = fullNameString.substring(8);

                String lineType = "";
                String styleStart = "";
                String styleEnd = "";

                int styleDivider = fullNameString.indexOf(UNSCRAMBLE[7]);
                if (styleDivider >= 0) {
                    lineType = fullNameString.substring(0, styleDivider);
                    fullNameString = fullNameString.substring(styleDivider + 7);
                    styleDivider = fullNameString.indexOf(UNSCRAMBLE[17]);
                    if (styleDivider >= 0) {
                        styleStart = fullNameString.substring(0, styleDivider);
                        styleEnd = fullNameString.substring(styleDivider + 6);
                    }
                }

                // All three parts must be non-empty. Otherwise, or on any creation failure, null
                // is returned.
                if (lineType.length() > 0 &&
                        styleStart.length() > 0 && styleEnd.length() > 0) {
                    CustomLineDefinition bracket = new CustomLineDefinition(fx, version);

                    // && short-circuits, so create is not called when fillBracket reports a failed
                    // text record.
                    boolean createdBracket = bracket.fillBracket(lineType, styleStart, styleEnd, styledText, finaleFile)
                            && bracket.create((short) -1);

                    if (createdBracket)
                        return bracket;
                }
                return null;
            }

            //Check for trill
            if (styledText.length() == 0 && fullNameString.startsWith(UNSCRAMBLE[13]))
            {
                // Trill names may carry a start part after UNSCRAMBLE[14] and an end part after
                // UNSCRAMBLE[20]. Each part is read from seven characters past its marker.
                String textStart = "";

                int startDelim = fullNameString.indexOf(UNSCRAMBLE[14]);
                if (startDelim >= 0) {
                    String trillTemp = fullNameString.substring(startDelim + 7);
                    int endDelim = trillTemp.indexOf("");
                    if (endDelim >= 0) {
                        textStart = trillTemp.substring(0, endDelim);
                    } else {
                        textStart = trillTemp;
                    }
                }

                String textEnd = "";

                startDelim = fullNameString.indexOf(UNSCRAMBLE[20]);
                if (startDelim >= 0) {
                    String trillTemp = fullNameString.substring(startDelim + 7);
                    int endDelim = trillTemp.indexOf("");
                    if (endDelim >= 0) {
                        textEnd = trillTemp.substring(0, endDelim);
                    } else {
                        textEnd = trillTemp;
                    }
                }

                CustomLineDefinition trillLine = new CustomLineDefinition(fx, version);

                // As with brackets, create runs only when fillTrill has created its text record.
                boolean createdTrill = trillLine.fillTrill(textStart, textEnd, finaleFile)
                        && trillLine.create((short) -1);

                if (createdTrill)
                    return trillLine;
                return null;
            }

            //Check for line only, with optional center text
            if (fullNameString.startsWith(UNSCRAMBLE[16]) && styledText.length() == 0)
            {
                // Plain lines skip a ten-character prefix, and the remainder names the line type
                // for fillLineTypeName, which falls back to solid for unknown names. An optional
                // trailing part becomes italic centre text at offset 12.
                String lineTypeString = fullNameString.substring(10);

                String styleEndline = "";
                int divider = lineTypeString.indexOf("");
                if (divider >= 0) {
                    if (divider < lineTypeString.length() - 1)
                        styleEndline = lineTypeString.substring(divider + 1);
                    lineTypeString = lineTypeString.substring(0, divider);
                }

                CustomLineDefinition solidLine = new CustomLineDefinition(fx, version);

                solidLine.fillLineTypeName(lineTypeString, finaleFile);

                boolean isOkay = true;

                if (styleEndline.length() > 0) {
                    RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);

                    DefaultFontPrefs endFont = new DefaultFontPrefs(fx, version);
                    endFont.copyFrom(defaultFont);
                    // Italic is set on a copy filled by copyFrom, so defaultFont's own effects are
                    // not changed by this call.
                    endFont.setEfx(Efx.setItalic(endFont.getEfx(), true));
                    text.setText(endFont.carets() + styleEndline);

                    isOkay = text.create((short) -1);
                    if (isOkay) {
                        solidLine.centerFullTextID = text.getRawTextNumber();
                        solidLine.centerFullTextVert = 12;
                    }
                }

                // If the centre text fails, the line is not created and the method falls through
                // to the final null.
                if (isOkay && solidLine.create((short) -1))
                    return solidLine;
            }

            return null;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, UNSCRAMBLE[21]);
        }
    }

    /**
     * Maps trimmed centre text to a name fragment; getName uses it for space-character lines.
     * lock() is called after the entries are added.
     */
    private final static StringStringHashMap hammerPulls = new StringStringHashMap();
    static {
        hammerPulls.put("", unscramble(scramble("")));
        hammerPulls.put("", unscramble(scramble("")));
        hammerPulls.put("", unscramble(scramble("")));
        hammerPulls.put("", unscramble(scramble("")));
        hammerPulls.lock();
    }

    private static char[] scramble(String in) {
        char[] cchars = in.toCharArray();

        if (cchars.length < 2) {
            for (int i = 0; i < cchars.length; i++) {
                cchars[i] ^= 0x4b;
            }
        }

        return cchars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * interns the resulting string.
     */
    private static String unscramble(char[] cchars) {
        for (int i = 0; i < cchars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0: key = 0xc; break;
                case 1: key = 0x63; break;
                case 2: key = 0x14; break;
                case 3: key = 0x4; break;
                default: key = 0x4b; break;
            }
            cchars[i] ^= key;
        }

        return new String(cchars).intern();
    }

    /**
     * Fixed strings used above for name matching, name building and exception messages, addressed
     * by index. They are built when the class is initialised, and reordering the array changes
     * every lookup.
     */
    private final static String[] UNSCRAMBLE = new String[] {
        unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
            unscramble(scramble("")),
    };
}
