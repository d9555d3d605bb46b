/*
 * Holds one custom line definition as a set of short fields and converts between those fields and
 * text names in both directions. createFromXml parses a name into one of four forms: centered
 * text, dashed fingering line, bracket or trill. It fills a fresh instance directly or through
 * fillBracket or fillTrill, and returns it only after create succeeds. getName, getXmlLineType and
 * getXmlLineEnd read the same fields back into name pieces. Raw texts created along the way are
 * referenced by number, and one bracket text number is shared through the FinaleFromXml object.
 * Two static arrow shapes are built by the constructor while still null and serve as templates in
 * isPedalChangeStart and isPedalChangeEnd.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;

final class CustomLineDefinition
  extends OtherNoInci
{
  /**
   * The Pdk and Version also go to the superclass; they are kept here because the RawText, Shape
   * and MusicText objects built in the methods below need them.
   */
  private final Pdk fx;
  private final Version version;
  
  public CustomLineDefinition(Pdk inPdk, Version inVersion)
  {
    super(inPdk, Extag.OT_CUSTOM_LINE_DEFINITION, inVersion);
    fx = inPdk;
    version = inVersion;
    // The arrow templates are static and shared, so only a constructor that finds one still null
    // builds it; later instances reuse the same shapes for comparison.
    if (pedalChangeStartArrow == null) {
      initializePedalChangeStartArrow();
    }
    if (pedalChangeEndArrow == null) {
      initializePedalChangeEndArrow();
    }
  }
  
  public short getBaselineAdjustHi()
  {
    return baselineAdjustHi;
  }
  
  public void setBaselineAdjustHi(short inBaselineAdjustHi)
  {
    baselineAdjustHi = inBaselineAdjustHi;
  }
  
  public short getBaselineAdjustLo()
  {
    return baselineAdjustLo;
  }
  
  public void setBaselineAdjustLo(short inBaselineAdjustLo)
  {
    baselineAdjustLo = inBaselineAdjustLo;
  }
  
  public short getCenterAbbrTextHoriz()
  {
    return centerAbbrTextHoriz;
  }
  
  public void setCenterAbbrTextHoriz(short inCenterAbbrTextHoriz)
  {
    centerAbbrTextHoriz = inCenterAbbrTextHoriz;
  }
  
  public short getCenterAbbrTextID()
  {
    return centerAbbrTextID;
  }
  
  public void setCenterAbbrTextID(short inCenterAbbrTextID)
  {
    centerAbbrTextID = inCenterAbbrTextID;
  }
  
  public short getCenterAbbrTextVert()
  {
    return centerAbbrTextVert;
  }
  
  public void setCenterAbbrTextVert(short inCenterAbbrTextVert)
  {
    centerAbbrTextVert = inCenterAbbrTextVert;
  }
  
  public short getCenterFullTextHoriz()
  {
    return centerFullTextHoriz;
  }
  
  public void setCenterFullTextHoriz(short inCenterFullTextHoriz)
  {
    centerFullTextHoriz = inCenterFullTextHoriz;
  }
  
  public short getCenterFullTextID()
  {
    return centerFullTextID;
  }
  
  public void setCenterFullTextID(short inCenterFullTextID)
  {
    centerFullTextID = inCenterFullTextID;
  }
  
  public short getCenterFullTextVert()
  {
    return centerFullTextVert;
  }
  
  public void setCenterFullTextVert(short inCenterFullTextVert)
  {
    centerFullTextVert = inCenterFullTextVert;
  }
  
  public short getEfx()
  {
    return efx;
  }
  
  public void setEfx(short inEfx)
  {
    efx = inEfx;
  }
  
  public short getEndArrowDataHi()
  {
    return endArrowDataHi;
  }
  
  public void setEndArrowDataHi(short inEndArrowDataHi)
  {
    endArrowDataHi = inEndArrowDataHi;
  }
  
  public short getEndArrowDataLo()
  {
    return endArrowDataLo;
  }
  
  public void setEndArrowDataLo(short inEndArrowDataLo)
  {
    endArrowDataLo = inEndArrowDataLo;
  }
  
  public short getEndPointStyleEnd()
  {
    return endPointStyleEnd;
  }
  
  public void setEndPointStyleEnd(short inEndPointStyleEnd)
  {
    endPointStyleEnd = inEndPointStyleEnd;
  }
  
  public short getEndPointStyleStart()
  {
    return endPointStyleStart;
  }
  
  public void setEndPointStyleStart(short inEndPointStyleStart)
  {
    endPointStyleStart = inEndPointStyleStart;
  }
  
  public short getFlag()
  {
    return flag;
  }
  
  /**
   * Replaces the whole flag word. Callers that add a single bit read getFlag first and OR the bit
   * in, as fillBracket does with 4 for the end label.
   */
  public void setFlag(short inFlag)
  {
    flag = inFlag;
  }
  
  public short getFontIDLength()
  {
    return fontIDLength;
  }
  
  public void setFontIDLength(short inFontIDLength)
  {
    fontIDLength = inFontIDLength;
  }
  
  public short getFontSizeSpace()
  {
    return fontSizeSpace;
  }
  
  public void setFontSizeSpace(short inFontSizeSpace)
  {
    fontSizeSpace = inFontSizeSpace;
  }
  
  public short getLeftContTextHoriz()
  {
    return leftContTextHoriz;
  }
  
  public void setLeftContTextHoriz(short inLeftContTextHoriz)
  {
    leftContTextHoriz = inLeftContTextHoriz;
  }
  
  public short getLeftContTextID()
  {
    return leftContTextID;
  }
  
  public void setLeftContTextID(short inLeftContTextID)
  {
    leftContTextID = inLeftContTextID;
  }
  
  public short getLeftContTextVert()
  {
    return leftContTextVert;
  }
  
  public void setLeftContTextVert(short inLeftContTextVert)
  {
    leftContTextVert = inLeftContTextVert;
  }
  
  public short getLeftStartTextHoriz()
  {
    return leftStartTextHoriz;
  }
  
  public void setLeftStartTextHoriz(short inLeftStartTextHoriz)
  {
    leftStartTextHoriz = inLeftStartTextHoriz;
  }
  
  public short getLeftStartTextID()
  {
    return leftStartTextID;
  }
  
  public void setLeftStartTextID(short inLeftStartTextID)
  {
    leftStartTextID = inLeftStartTextID;
  }
  
  public short getLeftStartTextVert()
  {
    return leftStartTextVert;
  }
  
  public void setLeftStartTextVert(short inLeftStartTextVert)
  {
    leftStartTextVert = inLeftStartTextVert;
  }
  
  public short getLineAdjustContinueHoriz()
  {
    return lineAdjustContinueHoriz;
  }
  
  public void setLineAdjustContinueHoriz(short inLineAdjustContinueHoriz)
  {
    lineAdjustContinueHoriz = inLineAdjustContinueHoriz;
  }
  
  public short getLineAdjustEndHoriz()
  {
    return lineAdjustEndHoriz;
  }
  
  public void setLineAdjustEndHoriz(short inLineAdjustEndHoriz)
  {
    lineAdjustEndHoriz = inLineAdjustEndHoriz;
  }
  
  public short getLineAdjustEndVert()
  {
    return lineAdjustEndVert;
  }
  
  public void setLineAdjustEndVert(short inLineAdjustEndVert)
  {
    lineAdjustEndVert = inLineAdjustEndVert;
  }
  
  public short getLineAdjustStartHoriz()
  {
    return lineAdjustStartHoriz;
  }
  
  public void setLineAdjustStartHoriz(short inLineAdjustStartHoriz)
  {
    lineAdjustStartHoriz = inLineAdjustStartHoriz;
  }
  
  public short getLineAdjustStartVert()
  {
    return lineAdjustStartVert;
  }
  
  public void setLineAdjustStartVert(short inLineAdjustStartVert)
  {
    lineAdjustStartVert = inLineAdjustStartVert;
  }
  
  public short getLineType()
  {
    return lineType;
  }
  
  public void setLineType(short inLineType)
  {
    lineType = inLineType;
  }
  
  public short getLineTypeInfo()
  {
    return lineTypeInfo;
  }
  
  public void setLineTypeInfo(short inLineTypeInfo)
  {
    lineTypeInfo = inLineTypeInfo;
  }
  
  public short getRightEndTextHoriz()
  {
    return rightEndTextHoriz;
  }
  
  public void setRightEndTextHoriz(short inRightEndTextHoriz)
  {
    rightEndTextHoriz = inRightEndTextHoriz;
  }
  
  public short getRightEndTextID()
  {
    return rightEndTextID;
  }
  
  public void setRightEndTextID(short inRightEndTextID)
  {
    rightEndTextID = inRightEndTextID;
  }
  
  public short getRightEndTextVert()
  {
    return rightEndTextVert;
  }
  
  public void setRightEndTextVert(short inRightEndTextVert)
  {
    rightEndTextVert = inRightEndTextVert;
  }
  
  public short getStartArrowDataHi()
  {
    return startArrowDataHi;
  }
  
  public void setStartArrowDataHi(short inStartArrowDataHi)
  {
    startArrowDataHi = inStartArrowDataHi;
  }
  
  public short getStartArrowDataLo()
  {
    return startArrowDataLo;
  }
  
  public void setStartArrowDataLo(short inStartArrowDataLo)
  {
    startArrowDataLo = inStartArrowDataLo;
  }
  
  /**
   * Builds the start-arrow template from nine path instructions over 22 data values. Each PathInst
   * gives its opcode, how many data values it takes and the index of the first. For example, the
   * line-width instruction takes one value at index 11, and the first relative line-to takes two
   * values at 16 and 17.
   */
  private void initializePedalChangeStartArrow()
  {
    try
    {
      // The sizes 9 and 22 match the highest indices used below, 8 for instructions and 21 for
      // data.
      pedalChangeStartArrow = new Shape(fx, 9, 22);
      // The start-object instruction takes the eleven values at 0 through 10, so the next
      // instruction begins at index 11.
      pedalChangeStartArrow.setPathInst(0, new PathInst(Etag.ST_START_OBJECT.getValue(), 11, 0));
      pedalChangeStartArrow.setPathData(0, new PathData(-12));
      pedalChangeStartArrow.setPathData(1, new PathData(0));
      pedalChangeStartArrow.setPathData(2, new PathData(-12));
      pedalChangeStartArrow.setPathData(3, new PathData(0));
      pedalChangeStartArrow.setPathData(4, new PathData(12));
      pedalChangeStartArrow.setPathData(5, new PathData(-24));
      pedalChangeStartArrow.setPathData(6, new PathData(1000));
      pedalChangeStartArrow.setPathData(7, new PathData(1000));
      pedalChangeStartArrow.setPathData(8, new PathData(0));
      pedalChangeStartArrow.setPathData(9, new PathData(0));
      pedalChangeStartArrow.setPathData(10, new PathData(0));
      pedalChangeStartArrow.setPathInst(1, new PathInst(Etag.ST_LINE_WIDTH.getValue(), 1, 11));
      pedalChangeStartArrow.setPathData(11, new PathData(224));
      pedalChangeStartArrow.setPathInst(2, new PathInst(Etag.ST_RMOVE_TO.getValue(), 2, 12));
      pedalChangeStartArrow.setPathData(12, new PathData(0));
      pedalChangeStartArrow.setPathData(13, new PathData(0));
      pedalChangeStartArrow.setPathInst(3, new PathInst(Etag.ST_SET_DASH.getValue(), 2, 14));
      pedalChangeStartArrow.setPathData(14, new PathData(18));
      pedalChangeStartArrow.setPathData(15, new PathData(0));
      pedalChangeStartArrow.setPathInst(4, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 16));
      pedalChangeStartArrow.setPathData(16, new PathData(0));
      pedalChangeStartArrow.setPathData(17, new PathData(0));
      pedalChangeStartArrow.setPathInst(5, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 18));
      pedalChangeStartArrow.setPathData(18, new PathData(12));
      pedalChangeStartArrow.setPathData(19, new PathData(-24));
      pedalChangeStartArrow.setPathInst(6, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 20));
      pedalChangeStartArrow.setPathData(20, new PathData(12));
      pedalChangeStartArrow.setPathData(21, new PathData(24));
      // Stroke and the closing ZERO instruction take no data, so both point at 22, one past the
      // last value.
      pedalChangeStartArrow.setPathInst(7, new PathInst(Etag.ST_STROKE.getValue(), 0, 22));
      pedalChangeStartArrow.setPathInst(8, new PathInst(Etag.ZERO.getValue(), 0, 22));
    }
    catch (Exception e)
    {
      throw new DoletRuntimeException(e, strings[0]);
    }
  }
  
  /**
   * Same layout as the start arrow; only data 3 and 5 and the last two line segments differ. Data
   * 19 and 21 here are 24 and -24, where the start arrow has -24 and 24, so the vertical offsets
   * come in the opposite order.
   */
  private void initializePedalChangeEndArrow()
  {
    try
    {
      pedalChangeEndArrow = new Shape(fx, 9, 22);
      pedalChangeEndArrow.setPathInst(0, new PathInst(Etag.ST_START_OBJECT.getValue(), 11, 0));
      pedalChangeEndArrow.setPathData(0, new PathData(-12));
      pedalChangeEndArrow.setPathData(1, new PathData(0));
      pedalChangeEndArrow.setPathData(2, new PathData(-12));
      pedalChangeEndArrow.setPathData(3, new PathData(24));
      pedalChangeEndArrow.setPathData(4, new PathData(12));
      pedalChangeEndArrow.setPathData(5, new PathData(0));
      pedalChangeEndArrow.setPathData(6, new PathData(1000));
      pedalChangeEndArrow.setPathData(7, new PathData(1000));
      pedalChangeEndArrow.setPathData(8, new PathData(0));
      pedalChangeEndArrow.setPathData(9, new PathData(0));
      pedalChangeEndArrow.setPathData(10, new PathData(0));
      pedalChangeEndArrow.setPathInst(1, new PathInst(Etag.ST_LINE_WIDTH.getValue(), 1, 11));
      pedalChangeEndArrow.setPathData(11, new PathData(224));
      pedalChangeEndArrow.setPathInst(2, new PathInst(Etag.ST_RMOVE_TO.getValue(), 2, 12));
      pedalChangeEndArrow.setPathData(12, new PathData(0));
      pedalChangeEndArrow.setPathData(13, new PathData(0));
      pedalChangeEndArrow.setPathInst(3, new PathInst(Etag.ST_SET_DASH.getValue(), 2, 14));
      pedalChangeEndArrow.setPathData(14, new PathData(18));
      pedalChangeEndArrow.setPathData(15, new PathData(0));
      pedalChangeEndArrow.setPathInst(4, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 16));
      pedalChangeEndArrow.setPathData(16, new PathData(0));
      pedalChangeEndArrow.setPathData(17, new PathData(0));
      pedalChangeEndArrow.setPathInst(5, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 18));
      pedalChangeEndArrow.setPathData(18, new PathData(12));
      pedalChangeEndArrow.setPathData(19, new PathData(24));
      pedalChangeEndArrow.setPathInst(6, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 20));
      pedalChangeEndArrow.setPathData(20, new PathData(12));
      pedalChangeEndArrow.setPathData(21, new PathData(-24));
      pedalChangeEndArrow.setPathInst(7, new PathInst(Etag.ST_STROKE.getValue(), 0, 22));
      pedalChangeEndArrow.setPathInst(8, new PathInst(Etag.ZERO.getValue(), 0, 22));
    }
    catch (Exception e)
    {
      throw new DoletRuntimeException(e, strings[2]);
    }
  }
  
  /**
   * Holds a LineType code; getXmlLineType switches on it to rebuild the line-type name.
   */
  private short lineType = 0;
  /**
   * For solid and dashed lines this is the xml default thickness. For character lines it is 126,
   * 46 or 32, the codes getXmlLineType maps back.
   */
  private short lineTypeInfo = 0;
  /**
   * For dashed lines this holds the xml default dash length, written by fillBracket and by the
   * fingering form of createFromXml.
   */
  private short fontIDLength = 0;
  /**
   * Holds the dash space for dashed lines and the music font size for character lines.
   */
  private short fontSizeSpace = 0;
  private short efx = 0;
  /**
   * Written only as the pair -1 and -88, by fillTrill and by the centered-text form of
   * createFromXml.
   */
  private short baselineAdjustHi = 0;
  private short baselineAdjustLo = 0;
  /**
   * Holds an EndPoint code. The default 0 (NONE) also serves as the fallback when a start-point
   * name matches nothing.
   */
  private short endPointStyleStart = 0;
  private short endPointStyleEnd = 0;
  /**
   * Its meaning depends on the start style: 1 for PRESET, 64 times the hook length for HOOK, and
   * for CUSTOM a shape number that isPedalChangeStart loads.
   */
  private short startArrowDataLo = 0;
  /**
   * Set to -1 only for the negated hook. getXmlLineEnd and getName read Hi < 0 as that direction,
   * and read Hi and Lo both zero as no hook.
   */
  private short startArrowDataHi = 0;
  private short endArrowDataLo = 0;
  private short endArrowDataHi = 0;
  /**
   * Holds Flags bits, for example 3 for LINE_ADJUST_START_HORIZ plus HORIZONTAL after fillTrill.
   */
  private short flag = 0;
  /**
   * These text IDs are raw text numbers; the code treats any value of 0 or less as no text.
   */
  private short leftStartTextID = 0;
  private short leftContTextID = 0;
  private short rightEndTextID = 0;
  private short centerFullTextID = 0;
  private short centerAbbrTextID = 0;
  /**
   * Label offsets written by the fill paths: -8 for bracket texts, -4 for start labels, 117 or 88
   * for trill text and 7 for centered text.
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
   * Set to 6 whenever a start label is attached by fillBracket's text step or by the fingering
   * form, together with flag bit 2.
   */
  private short lineAdjustStartHoriz = 0;
  private short lineAdjustStartVert = 0;
  private short lineAdjustEndHoriz = 0;
  private short lineAdjustEndVert = 0;
  private short lineAdjustContinueHoriz = 0;
  /**
   * A lookup table filled in the static block and then locked. getName queries it with the trimmed
   * center text of a character line with code 32 that has no side texts.
   */
  private static final StringStringHashMap hammerPulls = new StringStringHashMap();
  /**
   * Null until a constructor builds them, then shared by every instance for the pedal-change
   * comparisons.
   */
  private static Shape pedalChangeStartArrow = null;
  private static Shape pedalChangeEndArrow = null;
  
  /**
   * Static initialisers run in textual order, so this block runs before the strings table below is
   * assigned and must not read it. lock() closes the table before any instance can exist.
   */
  static
  {
    hammerPulls.put("", decodeString(decryptToChars("")));
    hammerPulls.put("", decodeString(decryptToChars("")));
    hammerPulls.put("", decodeString(decryptToChars("")));
    hammerPulls.put("", decodeString(decryptToChars("")));
    hammerPulls.lock();
  }
  
  /**
   * Sets the line type, both endpoint styles and optional labels from name pieces, returning false
   * if a raw text creation fails; exceptions are rethrown wrapped. createFromXml passes its parsed
   * left, right and text pieces as inLineType, inStartPoint and inEndPoint, and its fingering text
   * as inText.
   */
  private boolean fillBracket(String inLineType, String inStartPoint, String inEndPoint, String inText, FinaleFromXml xml)
  {
    // When mode is 0, each labelled block stops at its first matching branch. Any other value lets
    // the later comparisons run as well, so later assignments overwrite earlier ones.
    int mode = FinaleFromXml.guard;
    try {
      boolean ok = true;
      lineTypeDone: {
        // Table entries 5, 8, 9 and 4 select solid, dashed and two character variants; any other
        // string falls through to solid with the xml thickness.
        if (inLineType.equals(strings[5])) {
          lineType = 0;
          lineTypeInfo = xml.getDefaultLineThickness();
          if (mode == 0) {
            break lineTypeDone;
          }
        }
        if (inLineType.equals(strings[8])) {
          lineType = 1;
          lineTypeInfo = xml.getDefaultLineThickness();
          fontIDLength = xml.getDefaultDashLength();
          fontSizeSpace = xml.getDefaultDashSpace();
          if (mode == 0) {
            break lineTypeDone;
          }
        }
        if (inLineType.equals(strings[9])) {
          lineType = 2;
          // Character lines store a code in lineTypeInfo and the music font size in fontSizeSpace,
          // not a thickness and dash space.
          lineTypeInfo = 126;
          fontSizeSpace = xml.getMusicFont().getSize();
          if (mode == 0) {
            break lineTypeDone;
          }
        }
        // With a nonzero mode, every path ends here or in the else branch, so lineType always ends
        // as 0, while dash fields set earlier stay set.
        if (inLineType.equals(strings[4])) {
          lineType = 2;
          lineTypeInfo = 46;
          fontSizeSpace = xml.getMusicFont().getSize();
          if (mode != 0) {
            lineType = 0;
            lineTypeInfo = xml.getDefaultLineThickness();
          }
        } else {
          lineType = 0;
          lineTypeInfo = xml.getDefaultLineThickness();
        }
      }
      startPointDone: {
        // Entry 7 means NONE, entry 22 means PRESET with arrow data 1, and entries 23 and 21 mean
        // HOOK with opposite signs.
        if (inStartPoint.equals(strings[7])) {
          endPointStyleStart = 0;
          if (mode == 0) {
            break startPointDone;
          }
        }
        if (inStartPoint.equals(strings[22])) {
          endPointStyleStart = 1;
          startArrowDataLo = 1;
          if (mode == 0) {
            break startPointDone;
          }
        }
        if (inStartPoint.equals(strings[23])) {
          endPointStyleStart = 3;
          // For example, a default hook length of 3 gives 192. The short cast keeps only 16 bits,
          // so a product above 32767 wraps.
          startArrowDataLo = ((short)(64 * xml.getDefaultHookLength()));
          if (mode == 0) {
            break startPointDone;
          }
        }
        if (inStartPoint.equals(strings[21])) {
          endPointStyleStart = 3;
          // The negated hook also sets Hi to -1; a hook length of 3 gives Lo -192 and Hi -1.
          startArrowDataLo = ((short)(-64 * xml.getDefaultHookLength()));
          startArrowDataHi = -1;
          if (mode == 0) {
            break startPointDone;
          }
        }
        // Entry 20 keeps the NONE style but attaches a bracket text at the start. The text number
        // is cached in xml, so later definitions reuse one raw text. A new one is created only
        // when no number is cached yet, or when mode is nonzero, and the cache is updated on
        // success.
        if (inStartPoint.equals(strings[20])) {
          endPointStyleStart = 0;
          short bothBracketTextID = xml.getBothBracketTextID();
          if (bothBracketTextID > 0) {
            leftStartTextID = bothBracketTextID;
          }
          if ((bothBracketTextID <= 0) || (mode != 0)) {
            RawText extraText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
            extraText.setText(xml.getTextFont().carets() + "");
            ok = extraText.create((short)-1);
            if (ok) {
              bothBracketTextID = extraText.getRawTextNumber();
              leftStartTextID = bothBracketTextID;
              xml.setBothBracketTextID(bothBracketTextID);
            }
          }
          // Any attached start text gets vertical offset -8, and setFlag(2) replaces the whole
          // flag word with LINE_ADJUST_START_HORIZ.
          if (leftStartTextID > 0) {
            leftStartTextVert = -8;
            setFlag((short)2);
          }
          if (mode != 0) {
            endPointStyleStart = 0;
          }
        } else {
          // Reached by any string other than entry 20, including earlier matches when mode is
          // nonzero; those styles then end as NONE while their arrow data stays set.
          endPointStyleStart = 0;
        }
      }
      endPointDone: {
        // Mirrors the start-point block using the end fields. Here raw text creation is skipped
        // once ok is already false.
        if (inEndPoint.equals(strings[7])) {
          endPointStyleEnd = 0;
          if (mode == 0) {
            break endPointDone;
          }
        }
        if (inEndPoint.equals(strings[22])) {
          endPointStyleEnd = 1;
          endArrowDataLo = 1;
          if (mode == 0) {
            break endPointDone;
          }
        }
        if (inEndPoint.equals(strings[23])) {
          endPointStyleEnd = 3;
          endArrowDataLo = ((short)(64 * xml.getDefaultHookLength()));
          if (mode == 0) {
            break endPointDone;
          }
        }
        if (inEndPoint.equals(strings[21])) {
          endPointStyleEnd = 3;
          endArrowDataLo = ((short)(-64 * xml.getDefaultHookLength()));
          endArrowDataHi = -1;
          if (mode == 0) {
            break endPointDone;
          }
        }
        if (inEndPoint.equals(strings[20])) {
          endPointStyleEnd = 0;
          short bothBracketTextID = xml.getBothBracketTextID();
          if (bothBracketTextID > 0) {
            rightEndTextID = bothBracketTextID;
          }
          if ((bothBracketTextID <= 0) || (mode != 0)) {
            RawText extraText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
            extraText.setText(xml.getTextFont().carets() + "");
            if (ok) {
              ok = extraText.create((short)-1);
              if (ok) {
                bothBracketTextID = extraText.getRawTextNumber();
                rightEndTextID = bothBracketTextID;
                xml.setBothBracketTextID(bothBracketTextID);
              }
            }
          }
          if (rightEndTextID > 0) {
            rightEndTextVert = -8;
            // Bit 4 is ORed in rather than set, so bit 2 from a start bracket text survives.
            setFlag((short)(getFlag() | 4));
          }
          if (mode != 0) {
            endPointStyleEnd = 0;
          }
        } else {
          endPointStyleEnd = 0;
        }
      }
      // A nonempty inText becomes the start label. If a bracket text was already attached, table
      // entry 25 is appended, and the new raw text replaces it in leftStartTextID with offset -4,
      // start adjust 6 and flag bit 2 ORed in.
      if (inText.length() > 0) {
        String textToUse = inText;
        if (leftStartTextID > 0)
          textToUse = textToUse + strings[25];
        RawText extraText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
        extraText.setText(textToUse);
        if (ok) {
          ok = extraText.create((short)-1);
          if (ok) {
            leftStartTextID = extraText.getRawTextNumber();
            leftStartTextVert = -4;
            lineAdjustStartHoriz = 6;
            setFlag((short)(getFlag() | 2));
          }
        }
      }
      // Returns false when any raw text creation failed; fields set before the failure stay set.
      return ok;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[24]);
    }
  }
  
  /**
   * Builds one music-font string holding the trill symbol plus optional start and continuation
   * symbols and stores it as a raw text. On success this becomes a character line with code 126
   * and the music font size, with that text as the start label and flags 3.
   */
  private boolean fillTrill(final String inStartText, String inContText, FinaleFromXml xml)
  {
    int mode = FinaleFromXml.guard;
    try {
      DefaultFontPrefs musicFont = xml.getMusicFont();
      StringBuffer buf = new StringBuffer(musicFont.carets());
      // The symbol looked up for table entry 14 is the main trill symbol; a zero char from
      // getSymbol is treated as no symbol throughout.
      char cTr = MusicChar.getSymbol(strings[14]);
      int vert = 0;
      trillStart: {
        // When the start text resolves to a symbol, entries 15 and 17 and 11 surround it and vert
        // becomes 117. Entry 18 and the trill symbol follow whether or not it resolved.
        if (inStartText.length() > 0) {
          char cSymbol = MusicChar.getSymbol(inStartText);
          if (cSymbol > 0) {
            buf.append(strings[15]);
            buf.append(cSymbol);
            buf.append(strings[17]);
            buf.append(strings[11]);
            vert = 117;
          }
          buf.append(strings[18]);
          buf.append(cTr);
          if (mode == 0) {
            break trillStart;
          }
        }
        // Without start text, entry 13 precedes the trill symbol only when continuation text
        // exists; with a nonzero mode the symbol is appended twice.
        if (inContText.length() > 0) {
          buf.append(strings[13]);
          buf.append(cTr);
          if (mode != 0) {
            buf.append(cTr);
          }
        } else {
          buf.append(cTr);
        }
      }
      // The continuation symbol goes last and sets vert to 88. For example, when both a start and
      // a continuation symbol resolve, leftStartTextVert ends as 88, not 117.
      if (inContText.length() > 0) {
        char cSymbol = MusicChar.getSymbol(inContText);
        if (cSymbol > 0) {
          buf.append(strings[17]);
          buf.append(strings[11]);
          if (inStartText.length() > 0) {
            buf.append(strings[16]);
            if (mode != 0) {
              buf.append(strings[12]);
            }
          } else {
            buf.append(strings[12]);
          }
          buf.append(cSymbol);
          vert = 88;
        }
      }
      RawText text = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      text.setText(buf.toString());
      boolean ok = text.create((short)-1);
      if (ok) {
        lineType = 2;
        lineTypeInfo = 126;
        fontSizeSpace = musicFont.getSize();
        leftStartTextID = text.getRawTextNumber();
        // setFlag(2) followed by OR 1 leaves 3: LINE_ADJUST_START_HORIZ plus HORIZONTAL.
        setFlag((short)2);
        setFlag((short)(getFlag() | 1)); baselineAdjustHi = -1;
        baselineAdjustLo = -88;
        leftStartTextVert = ((short)vert);
      }
      return ok;
    } catch (Exception e) {
      throw new DoletRuntimeException(e, strings[10]);
    }
  }
  
  /**
   * True only for a CUSTOM start style (2) whose shape, loaded by the number in startArrowDataLo,
   * equals the static start template; a failed load gives false.
   */
  public boolean isPedalChangeStart()
  {
    try
    {
      if (endPointStyleStart != 2) return false;
      
      Shape shape = new Shape(fx);
      if (!shape.load(startArrowDataLo)) return false;
      
      return shape.equals(pedalChangeStartArrow);
    }
    catch (Exception e) {
      throw new DoletRuntimeException(e, strings[1]);
    }
  }
  
  /**
   * Same test as isPedalChangeStart, using the end style, endArrowDataLo and the end template.
   */
  public boolean isPedalChangeEnd()
  {
    try
    {
      if (endPointStyleEnd != 2) return false;
      
      Shape shape = new Shape(fx);
      if (!shape.load(endArrowDataLo)) return false;
      
      return shape.equals(pedalChangeEndArrow);
    }
    catch (Exception e) {
      throw new DoletRuntimeException(e, strings[3]);
    }
  }
  
  /**
   * Reverses fillBracket's line-type parsing: 0, 1 and 2 map back to entries 5 and 8 and, for
   * character lines, to 9 or 4. Code 32, written by the centered-text form, maps to entry 7. Any
   * other code gets the fallback literal.
   */
  public String getXmlLineType()
  {
    try {
      switch (lineType) {
      case 0: 
        return strings[5];
      case 1: 
        return strings[8];
      case 2: 
        switch (lineTypeInfo) {
        case 126: 
          return strings[9];
        case 46: 
          return strings[4];
        case 32: 
          return strings[7]; }
        return ""; }
      return ""; }
    catch (Exception e) {
      throw new DoletRuntimeException(e, strings[6]);
    }
  }
  
  /**
   * Reverses the endpoint parsing, with inEnd choosing the end fields over the start fields. NONE
   * picks entry 20 or 7 depending on the bracket text argument; CUSTOM and unknown styles give 7;
   * PRESET gives 22. HOOK gives 7 when both data halves are zero, 21 when Hi is negative and 23
   * otherwise; for example, Lo -192 with Hi -1 gives 21.
   */
  public String getXmlLineEnd(boolean inEnd, final String inOptionalBracketText)
  {
    try
    {
      if (inEnd)
      {
        switch (endPointStyleEnd) {
        case 0: 
          if (inOptionalBracketText.equals("")) {
            return strings[20];
          }
          return strings[7];
        case 2: 
          return strings[7];
        case 1: 
          return strings[22];
        case 3: 
          if ((endArrowDataHi == 0) && (endArrowDataLo == 0))
            return strings[7];
          if (endArrowDataHi < 0) {
            return strings[21];
          }
          return strings[23];
        }
        
        return strings[7];
      }
      
      switch (endPointStyleStart) {
      case 0: 
        if (inOptionalBracketText.equals("")) {
          return strings[20];
        }
        return strings[7];
      case 2: 
        return strings[7];
      case 1: 
        return strings[22];
      case 3: 
        if ((startArrowDataHi == 0) && (startArrowDataLo == 0))
          return strings[7];
        if (startArrowDataHi < 0) {
          return strings[21];
        }
        return strings[23];
      }
      
      return strings[7];
    }
    catch (Exception e)
    {
      throw new DoletRuntimeException(e, strings[19]);
    }
  }
  
  /**
   * Rebuilds a name for this definition, the reverse of createFromXml. It loads the start, center
   * and end label texts, builds a line name from table entries and the endpoint styles, then adds
   * the MusicText names of the side labels. An empty line name skips the label step and is
   * returned as is.
   */
  public String getName(FinaleFromXml xml, Document tempDom)
  {
    int mode = FinaleFromXml.guard;
    try {
      StringBuffer name = new StringBuffer();
      RawText lsText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      RawText fullText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      // The third text is loaded from rightEndTextID and stands for the end label in the checks
      // below.
      RawText acText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
      boolean lsTextOK = false;
      boolean fullTextOK = false;
      boolean acTextOK = false;
      boolean startIsAbbreviatedBracket = false;
      boolean endIsAbbreviatedBracket = false;
      // A failed load or an empty text leaves its flag false, so that label is ignored.
      if (lsText.load(leftStartTextID)) {
        lsTextOK = lsText.getText().length() > 0;
      }
      if (fullText.load(centerFullTextID)) {
        fullTextOK = fullText.getText().length() > 0;
      }
      if (acText.load(rightEndTextID)) {
        acTextOK = acText.getText().length() > 0;
      }
      // A start label with NONE style that meets this string test is treated as the shared bracket
      // text: it stops counting as a label, and its number seeds xml's bracket ID if none is set
      // yet.
      if ((lsTextOK) && (endPointStyleStart == 0) && (lsText.toString().equals(""))) {
        startIsAbbreviatedBracket = true;
        lsTextOK = false;
        if (xml.getBothBracketTextID() == 0) {
          xml.setBothBracketTextID(leftStartTextID);
        }
      }
      if ((acTextOK) && (endPointStyleEnd == 0) && (acText.toString().equals(""))) {
        endIsAbbreviatedBracket = true;
        acTextOK = false;
        if (xml.getBothBracketTextID() == 0) {
          xml.setBothBracketTextID(rightEndTextID);
        }
      }
      lineName: {
        // Without center text, the name starts with table entry 35 and the line type, followed by
        // start and end pieces. A CUSTOM style on either end leaves the name empty.
        if (!fullTextOK) {
          if ((endPointStyleStart == 2) || (endPointStyleEnd == 2)) {
            break lineName;
          }
          
          name.append(strings[35]);
          String lineType = getXmlLineType();
          if (lineType.length() > 0) {
            name.append("");
            name.append(lineType);
          }
          startPart: {
            startHook: {
              // Start piece by style: NONE gives entry 47 for an abbreviated bracket and 39
              // otherwise; PRESET gives 38. HOOK behaves like NONE when both data halves are zero,
              // gives 50 when Hi < 0 and 46 otherwise. Other styles add nothing.
              switch (endPointStyleStart) {
              case 0:
                if (startIsAbbreviatedBracket) {
                  name.append(strings[47]);
                  if (mode == 0) {
                    break startPart;
                  }
                }
                name.append(strings[39]);
                if (mode != 0) {
                  break;
                }
                break startPart;
              case 1:
                break;
              case 3:
                break startHook;
              default:
                break startPart;
              }
              name.append(strings[38]);
              if (mode == 0) {
                break startPart;
              }
            }
            if ((startArrowDataHi == 0) && (startArrowDataLo == 0)) {
              if (startIsAbbreviatedBracket) {
                name.append(strings[47]);
                if (mode == 0) {
                  break startPart;
                }
              }
              name.append(strings[39]);
              if (mode == 0) {
                break startPart;
              }
            }
            if (startArrowDataHi < 0) {
              name.append(strings[50]);
              if (mode != 0) {
                name.append(strings[46]);
              }
            } else {
              name.append(strings[46]);
            }
          }
          endPart: {
            endHook: {
              // The end piece mirrors the start piece, using entries 42 or 43, 40, and 44 or 49.
              switch (endPointStyleEnd) {
              case 0:
                if (endIsAbbreviatedBracket) {
                  name.append(strings[42]);
                  if (mode == 0) {
                    break endPart;
                  }
                }
                name.append(strings[43]);
                if (mode != 0) {
                  break;
                }
                break endPart;
              case 1:
                break;
              case 3:
                break endHook;
              default:
                break endPart;
              }
              name.append(strings[40]);
              if (mode == 0) {
                break endPart;
              }
            }
            if ((endArrowDataHi == 0) && (endArrowDataLo == 0)) {
              if (endIsAbbreviatedBracket) {
                name.append(strings[42]);
                if (mode == 0) {
                  break endPart;
                }
              }
              name.append(strings[43]);
              if (mode == 0) {
                break endPart;
              }
            }
            if (endArrowDataHi < 0) {
              name.append(strings[44]);
              if (mode != 0) {
                name.append(strings[49]);
              }
            } else {
              name.append(strings[49]);
            }
          }
          // A name that comes out exactly equal to entry 45 is replaced by entry 36, the token
          // createFromXml pairs with fingering text.
          if (name.toString().equals(strings[45])) {
            name = new StringBuffer(strings[36]);
          }
          if (mode == 0) {
            break lineName;
          }
        }
        // With center text and no side labels, only a character line with code 32 gets a name,
        // taken from hammerPulls by the trimmed text.
        if ((!lsTextOK) && (!acTextOK) && (lineType == 2) && (lineTypeInfo == 32)) {
          String key = fullText.toString().trim();
          name.append(hammerPulls.get(key));
        }
      }
      if (name.length() > 0) {
        startName: {
          if (lsTextOK) {
            MusicText mtStart = new MusicText(fx, getVersion());
            mtStart.createXml(tempDom, this, false);
            // With no end label, a start label whose name begins with entry 27 replaces the whole
            // name when that name equals entry 41. Entry 27 is the prefix createFromXml requires
            // for trills.
            if ((!acTextOK) && (mtStart.getName().startsWith(strings[27])) && 
              (name.toString().equals(strings[41]))) {
              name = new StringBuffer(mtStart.getName());
              if (mode == 0) {
                break startName;
              }
            }
            if (mtStart.getName().length() > 0) {
              name.insert(0, "");
              name.insert(0, mtStart.getName());
              if (mode == 0) {
                break startName;
              }
            }
            // Reached when mode is nonzero or the start label's MusicText name is empty; the name
            // is discarded.
            name = new StringBuffer();
          }
        }
        if (acTextOK) {
          MusicText mtEnd = new MusicText(fx, getVersion());
          // MusicText.createXml is called with false for the start label above and true for the
          // end label here.
          mtEnd.createXml(tempDom, this, true);
          if (mtEnd.getName().length() > 0) {
            name.append("");
            name.append(mtEnd.getName());
            if (mode == 0) {
              return name.toString();
            }
          }
          // As for the start label: reached when mode is nonzero or the end name is empty, and the
          // result is discarded.
          name = new StringBuffer();
        }
      }
      return name.toString();
    }
    catch (Exception e) {
      throw new DoletRuntimeException(e, strings[48]);
    }
  }
  
  /**
   * Parses a name and creates a matching definition, trying in order the centered-text, fingering,
   * bracket and trill forms. When mode is 0, a form that matches but fails to create returns null;
   * otherwise later forms are tried. Each definition is returned only after its create call
   * succeeds.
   */
  public static CustomLineDefinition createFromXml(Pdk fx, String inName, FinaleFromXml xml)
  {
    int mode = FinaleFromXml.guard;
    try {
      String remainder = inName;
      String fingeringText = "";
      String leftText = "";
      DefaultFontPrefs textFont = xml.getTextFont();
      Version version = xml.getVersion();
      DefaultFontPrefs musicFont;
      // After the entry 31 prefix, five characters are dropped, and a plain copy of the text font
      // is built. The one-character prefix tests that follow can make it bold or italic.
      if (remainder.startsWith(strings[31])) {
        remainder = remainder.substring(5);
        musicFont = new DefaultFontPrefs(fx, xml.getVersion());
        musicFont.copyFrom(textFont);
        musicFont.setEfx(Efx.setPlain(musicFont.getEfx(), true));
        if (remainder.startsWith("")) {
          remainder = remainder.substring(1);
          musicFont.setEfx(Efx.setBold(musicFont.getEfx(), true));
        }
        if (remainder.startsWith("")) {
          remainder = remainder.substring(1);
          musicFont.setEfx(Efx.setItalic(musicFont.getEfx(), true));
        }
        if (remainder.startsWith("")) {
          remainder = remainder.substring(1);
        }
        // The text before entry 28 becomes fingering text behind the font's carets() prefix, and
        // ten characters from the match are skipped. For example, a match at 4 keeps characters 0
        // to 3, and the remainder starts at 14. A match at 0 gives no fingering text but still
        // skips ten.
        int pos = remainder.indexOf(strings[28]);
        if (pos > 0) {
          fingeringText = musicFont.carets() + remainder.substring(0, pos);
          remainder = remainder.substring(pos + 10);
        } else if (pos == 0) {
          remainder = remainder.substring(10);
        }
      }
      centerText: {
        // Only without fingering text: after entry 30, everything past ten characters is taken,
        // for example 5 characters from a 15-character remainder, and nothing when the length is
        // 10 or less. After entry 34 the cut is at nine, and a nonzero mode gives nothing.
        if (fingeringText.length() == 0) {
          if (remainder.startsWith(strings[30])) {
            if (remainder.length() > 10) {
              leftText = remainder.substring(10);
              if (mode == 0) {
                break centerText;
              }
            }
            leftText = "";
            if (mode == 0) {
              break centerText;
            }
          }
          if (remainder.startsWith(strings[34])) {
            if ((remainder.length() > 9) && (mode == 0)) {
              leftText = remainder.substring(9);
            } else {
              leftText = "";
            }
          }
        }
      }
      // Builds a centered-text definition: a character line with code 32, the music font size, the
      // text as centerFullTextID with offset 7, and the baseline pair -1 and -88. getName's
      // hammerPulls branch recognises this shape.
      if (leftText.length() > 0) {
        RawText prefixText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
        prefixText.setText(textFont.carets() + leftText);
        if (prefixText.create((short)-1)) {
          CustomLineDefinition clDef = new CustomLineDefinition(fx, xml.getVersion());
          clDef.setLineType((short)2);
          clDef.setLineTypeInfo((short)32);
          clDef.setFontSizeSpace(xml.getMusicFont().getSize());
          clDef.setCenterFullTextID(prefixText.getRawTextNumber());
          clDef.setCenterFullTextVert((short)7);
          clDef.setBaselineAdjustHi((short)-1);
          clDef.setBaselineAdjustLo((short)-88);
          if (clDef.create((short)-1)) {
            return clDef;
          }
        }
        if (mode == 0) {
          return null;
        }
      }
      // Fingering text followed by entry 36 gives a dashed line with the xml dash settings. The
      // fingering text is the start label, with offset -4, start adjust 6 and flags 3.
      if ((fingeringText.length() > 0) && (remainder.startsWith(strings[36])))
      {
        RawText prefixText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
        prefixText.setText(fingeringText);
        if (prefixText.create((short)-1)) {
          CustomLineDefinition clDef = new CustomLineDefinition(fx, xml.getVersion());
          clDef.setLineType((short)1);
          clDef.setLineTypeInfo(xml.getDefaultLineThickness());
          clDef.setFontIDLength(xml.getDefaultDashLength());
          clDef.setFontSizeSpace(xml.getDefaultDashSpace());
          clDef.setLeftStartTextID(prefixText.getRawTextNumber());
          clDef.setLeftStartTextVert((short)-4);
          clDef.setLineAdjustStartHoriz((short)6);
          clDef.setFlag((short)2);
          clDef.setFlag((short)(clDef.getFlag() | 1));
          if (clDef.create((short)-1)) {
            return clDef;
          }
        }
        if (mode == 0) {
          return null;
        }
      }
      // A bracket drops eight characters, then splits at entry 26, skipping 7 characters, and at
      // entry 37, skipping 6. For example, entry 26 at 3 gives a three-character left piece and a
      // remainder from index 10; entry 37 then at 2 gives a two-character right piece and text
      // from index 8. All three pieces must be nonempty.
      if (remainder.startsWith(strings[35]))
      {
        remainder = remainder.substring(8);
        String left = "";
        String right = "";
        String text = "";
        int pos = remainder.indexOf(strings[26]);
        if (pos >= 0) {
          left = remainder.substring(0, pos);
          remainder = remainder.substring(pos + 7);
          pos = remainder.indexOf(strings[37]);
          if (pos >= 0) {
            right = remainder.substring(0, pos);
            text = remainder.substring(pos + 6);
          }
        }
        if ((left.length() > 0) && (right.length() > 0) && (text.length() > 0)) {
          CustomLineDefinition clDef = new CustomLineDefinition(fx, xml.getVersion());
          if (clDef.fillBracket(left, right, text, fingeringText, xml)) {
            if (clDef.create((short)-1)) {
              return clDef;
            }
          }
        }
        if (mode == 0) {
          return null;
        }
      }
      // The trill form applies only without fingering text and with the entry 27 prefix; anything
      // else returns null.
      if ((fingeringText.length() != 0) || (!remainder.startsWith(strings[27])))
      {
        return null;
      }
      String startText = "";
      // The start and continuation texts begin seven characters past entries 33 and 32; with a
      // nonzero mode the whole rest of the remainder is taken.
      int pos = remainder.indexOf(strings[33]);
      if (pos >= 0) {
        String afterStart = remainder.substring(pos + 7);
        int end = afterStart.indexOf("");
        if ((end >= 0) && (mode == 0)) {
          startText = afterStart.substring(0, end);
        } else {
          startText = afterStart;
        }
      }
      String contText = "";
      pos = remainder.indexOf(strings[32]);
      if (pos >= 0) {
        String afterCont = remainder.substring(pos + 7);
        int end = afterCont.indexOf("");
        if ((end >= 0) && (mode == 0)) {
          contText = afterCont.substring(0, end);
        } else {
          contText = afterCont;
        }
      }
      CustomLineDefinition clDef = new CustomLineDefinition(fx, xml.getVersion());
      // Returns null when fillTrill cannot create its raw text or when the final create fails.
      if ((!clDef.fillTrill(startText, contText, xml)) || (!clDef.create((short)-1))) {
        return null;
      }
      return clDef;
    }
    catch (Exception e) {
      throw new DoletRuntimeException(e, strings[29]);
    }
  }
  
  /**
   * Every error message and parsing or naming token in this class is read from this table by
   * index, so reordering entries changes how names are parsed and built.
   */
  private static String[] strings = {
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")), 
    decodeString(decryptToChars("")) };
  
  // Single-character literals get an extra XOR before the general decoding step.
  private static char[] decryptToChars(String str) {
    // toCharArray returns a fresh array, so XORing it in place leaves the literal unchanged.
    char[] temp = str.toCharArray();
    if (temp.length == 1) {
      temp[0] = ((char)(temp[0] ^ 0x3D));
    }
    return temp;
  }
  
  // XORs each character with a five-value rolling key.
  private static String decodeString(char[] varchars) {
    for (int vi = 0; vi < varchars.length; vi++) {
      int key;
      // The position modulo 5 selects the key; for example, index 7 gives 7 % 5 = 2 and key 15,
      // and the sixth character reuses the first key.
      switch (vi % 5) {
      case 0:
        key = 81;
        break;
      case 1:
        key = 40;
        break;
      case 2:
        key = 15;
        break;
      case 3:
        key = 62;
        break;
      default:
        key = 61;
        break;
      }
      varchars[vi] = ((char)(varchars[vi] ^ key));
    }
    // Interning makes equal decoded values share one String instance.
    return new String(varchars).intern();
  }
}
