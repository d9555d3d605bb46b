/*
 * Models one smart shape record (registered with the superclass under Extag.OT_SMART_SHAPE): a
 * shape type code, two packed flag words, start and end terminal segments, a whole-shape
 * control-point adjustment, and note and lyric anchors. Bit-field accessors read and write masked
 * parts of flag and flag2 through the shared setFlag helpers, and the start/end shortcuts reach
 * into each segment's end point. The control-point helpers write the same values into all three
 * adjustments. Static tables translate between Preset codes, display names, line-type strings and
 * DOM elements. The static line IDs are shared by every instance and act as fallbacks in
 * getNoteheadShapeTag.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SmartShape extends Other
{
    /**
     * Masks for the 32-bit flag word: single bits in the top half and at 0x8000–0x0100, plus three
     * two-bit fields (engraver slur at bits 4–5, accidental avoidance at bits 2–3, y-break at bits
     * 0–1) whose values are stored in place rather than shifted down to start at zero.
     */
    public interface Flags
    {
        int RESERVED = 0x80000000; //     0b10000000_00000000_00000000_00000000
        int ENTRY_BASED = 0x40000000; //  0b01000000_00000000_00000000_00000000
        int ROTATE = 0x20000000; //       0b00100000_00000000_00000000_00000000
        int LYRIC_BASED = 0x10000000; //  0b00010000_00000000_00000000_00000000

        int PRESET_SHAPE = 0x8000; //     0b00000000_00000000_10000000_00000000
        int MAKE_HORZ = 0x0400; //        0b00000000_00000000_00000100_00000000
        int PUSH_END_START = 0x0200; //   0b00000000_00000000_00000010_00000000
        int MAKE_VERT = 0x0100; //        0b00000000_00000000_00000001_00000000
        int ENGRAVER_SLUR_BITS = 0x30; // 0b00000000_00000000_00000000_00110000
        int ENGRAVER_SLUR_AUTO = 0x00; // 0b00000000_00000000_00000000_00000000
        int ENGRAVER_SLUR_OFF = 0x10; //  0b00000000_00000000_00000000_00010000
        int ENGRAVER_SLUR_ON = 0x20; //   0b00000000_00000000_00000000_00100000
        int SLUR_AVOID_ACCI_BITS = 0x0C; //0b00000000_00000000_00000000_00001100
        int SLUR_AVOID_ACCI_AUTO = 0x00; //0b00000000_00000000_00000000_00000000
        int SLUR_AVOID_ACCI_OFF = 0x04; //0b00000000_00000000_00000000_00000100
        int SLUR_AVOID_ACCI_ON = 0x08; //0b00000000_00000000_00000000_00001000
        int YBREAK_TYPE_BITS = 0x03; //   0b00000000_00000000_00000000_00000011
        /**
         * Not storable through setYbreak: masking with YBREAK_TYPE_BITS turns 0xFFFFFFFF into
         * 0x03, the same as YBREAK_LENGTH_PROP.
         */
        int YBREAK_INVALID = 0xFFFFFFFF; // 0b11111111_11111111_11111111_11111111
        int YBREAK_SAME = 0x00; //        0b00000000_00000000_00000000_00000000
        int YBREAK_OPPOSITE = 0x01; //    0b00000000_00000000_00000000_00000001
        int YBREAK_SSYS_PROP = 0x02; //   0b00000000_00000000_00000000_00000010
        int YBREAK_LENGTH_PROP = 0x03; // 0b00000000_00000000_00000000_00000011
    }

    /**
     * Masks for the 16-bit flag2 word; only the direction field at bits 12–13 is defined, with
     * over and under as separate bits and 0 meaning auto.
     */
    interface Flags2
    {
        short DIR_BITS = 0x3000; //       0b00110000_00000000
        short DIR_OVER = 0x2000; //       0b00100000_00000000
        short DIR_UNDER = 0x1000; //      0b00010000_00000000
        short DIR_AUTO = 0x0000; //       0b00000000_00000000
    }

    /**
     * Codes kept in shapeType; code 24 is not defined, and the largest code, 39, matches the last
     * index of shapeTypeNames.
     */
    interface Preset
    {
        short INVALID = -1;
        short SLUR_DOWN = 0;
        short SLUR_UP = 1;
        short DECRESC = 2;
        short CRESC = 3;
        short OCTAVE_DOWN = 4;
        short OCTAVE_UP = 5;
        short DASH_LINE_UP = 6;
        short DASH_LINE_DOWN = 7;
        short DASH_SLUR_DOWN = 8;
        short DASH_SLUR_UP = 9;
        short DASH_LINE = 10;
        short SOLID_LINE = 11;
        short SOLID_LINE_DOWN = 12;
        short SOLID_LINE_UP = 13;
        short TRILL = 14;
        short SLUR_AUTO = 15;
        short DASH_SLUR_AUTO = 16;
        short TRILL_EXT = 17;
        short SOLID_LINE_DOWN2 = 18;
        short SOLID_LINE_UP2 = 19;
        short TWO_OCTAVE_DOWN = 20;
        short TWO_OCTAVE_UP = 21;
        short DASH_LINE_DOWN2 = 22;
        short DASH_LINE_UP2 = 23;
        short GLISSANDO = 25;
        short TAB_SLIDE = 26;
        short BEND_HAT = 27;
        short BEND_CURVE = 28;
        short SMART_LINE = 29;
        short SOLID_LINE_UP_LEFT = 30;
        short SOLID_LINE_DOWN_LEFT = 31;
        short DASH_LINE_UP_LEFT = 32;
        short DASH_LINE_DOWN_LEFT = 33;
        short SOLID_LINE_UP_DOWN = 34;
        short SOLID_LINE_DOWN_UP = 35;
        short DASH_LINE_UP_DOWN = 36;
        short DASH_LINE_DOWN_UP = 37;
        short HYPHEN = 38;
        short WORD_EXT = 39;
    }

    /**
     * Holds a Preset code; the default 0 equals Preset.SLUR_DOWN.
     */
    private short shapeType = 0;
    /**
     * Packed bits laid out as in Flags; change it through the setFlagBit/setFlagBits helpers so
     * neighbouring fields keep their values.
     */
    private int flag = 0;
    /**
     * Each instance starts with its own segments; the setters replace the reference, so the
     * start/end shortcut accessors then read the new object.
     */
    private SsTermSeg startTermSeg = new SsTermSeg();
    private SsTermSeg endTermSeg = new SsTermSeg();
    private SsCtlPtAdj fullCtlPtAdj = new SsCtlPtAdj();
    private short startNoteID = 0;
    private short endNoteID = 0;
    private short ssLineStyleID = 0;
    /**
     * Packed bits laid out as in Flags2.
     */
    private short flag2 = 0;
    private short startLyricNum = 0;
    private short endLyricNum = 0;
    private short startLyricTag = 0;
    private short endLyricTag = 0;

    // helper
    private static short glissandoLineID = 0;
    /**
     * Like glissandoLineID, these are static, so a value set for one document applies to every
     * SmartShape until it is set again; getNoteheadShapeTag uses them only when ssLineStyleID is
     * 0.
     */
    private static short tabSlideLineID = 0;
    private static short guitarBendLineID = 0;

    /**
     * Nineteen entries (indexes 0–18), built at class initialisation through toChars then toText;
     * they serve as exception messages, element and attribute names, and comparison values below.
     */
    private static String[] strings =
            {
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")),
            };

    /**
     * Forty entries indexed directly by shapeType in getShapeTypeName, so position n must name
     * Preset code n.
     */
    private static final String[] shapeTypeNames =
            {
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
                    toText(toChars("")), toText(toChars("")),
            };

    /**
     * Built with -1, the same value as Preset.INVALID; getEndLineType returns whatever get yields,
     * narrowed to short.
     */
    private static StringIntHashMap bracketTypes = new StringIntHashMap(-1);

    /**
     * Fills the map with the ten solid and dashed line presets before lock is called, so all
     * entries are in place before any lookup.
     */
    static
    {
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.SOLID_LINE);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.SOLID_LINE_UP);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.SOLID_LINE_DOWN);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.SOLID_LINE_UP2);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.SOLID_LINE_DOWN2);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.DASH_LINE);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.DASH_LINE_UP);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.DASH_LINE_DOWN);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.DASH_LINE_UP2);
        bracketTypes.put(toText(toChars("")), SmartShape.Preset.DASH_LINE_DOWN2);
        bracketTypes.lock();
    }

    // end helper

    private final Pdk fx;

    private final Version version;

    /**
     * fx and version also go to the superclass; they are kept here as well because
     * getNoteheadShapeTag passes them to CustomLineDefinition and RawText.
     */
    public SmartShape(Pdk fx, Version version)
    {
        super(fx, Extag.OT_SMART_SHAPE, version);
        this.fx = fx;
        this.version = version;
    }

    /**
     * Sets or clears every bit in bitMask at once; bits outside the mask are left as they are.
     */
    private void setFlagBit(int bitMask, boolean setBit)
    {
        if (setBit)
        {
            flag |= bitMask;
        }
        else
        {
            flag &= ~bitMask;
        }
    }

    /**
     * Clears the field, then ORs in only the bits of value inside the mask; for example
     * setFlagBits(0x30, 0x25) leaves 0x20 in bits 4–5 and drops the stray 0x05.
     */
    private void setFlagBits(int bitMask, int value)
    {
        flag &= ~bitMask;
        flag |= value & bitMask;
    }

    /**
     * Same clear-then-set steps as setFlagBits for flag2; the compound assignments narrow the int
     * result back to short without a cast.
     */
    private void setFlag2Bits(short bitMask, short value)
    {
        flag2 &= ~bitMask;
        flag2 |= value & bitMask;
    }

    public short getEndLyricNum()
    {
        return endLyricNum;
    }

    public void setEndLyricNum(short endLyricNum)
    {
        this.endLyricNum = endLyricNum;
    }

    public short getEndLyricTag()
    {
        return endLyricTag;
    }

    public void setEndLyricTag(short endLyricTag)
    {
        this.endLyricTag = endLyricTag;
    }

    public short getEndNoteID()
    {
        return endNoteID;
    }

    public void setEndNoteID(short endNoteID)
    {
        this.endNoteID = endNoteID;
    }

    public SsTermSeg getEndTermSeg()
    {
        return endTermSeg;
    }

    public void setEndTermSeg(SsTermSeg endTermSeg)
    {
        this.endTermSeg = endTermSeg;
    }

    public short getFlag2()
    {
        return flag2;
    }

    public void setFlag2(short flag2)
    {
        this.flag2 = flag2;
    }

    public int getFlag()
    {
        return flag;
    }

    public void setFlag(int flag)
    {
        this.flag = flag;
    }

    public SsCtlPtAdj getFullCtlPtAdj()
    {
        return fullCtlPtAdj;
    }

    public void setFullCtlPtAdj(SsCtlPtAdj fullCtlPtAdj)
    {
        this.fullCtlPtAdj = fullCtlPtAdj;
    }

    public short getShapeType()
    {
        return shapeType;
    }

    public void setShapeType(short shapeType)
    {
        this.shapeType = shapeType;
    }

    public short getSsLineStyleID()
    {
        return ssLineStyleID;
    }

    public void setSsLineStyleID(short ssLineStyleID)
    {
        this.ssLineStyleID = ssLineStyleID;
    }

    public short getStartLyricNum()
    {
        return startLyricNum;
    }

    public void setStartLyricNum(short startLyricNum)
    {
        this.startLyricNum = startLyricNum;
    }

    public short getStartLyricTag()
    {
        return startLyricTag;
    }

    public void setStartLyricTag(short startLyricTag)
    {
        this.startLyricTag = startLyricTag;
    }

    public short getStartNoteID()
    {
        return startNoteID;
    }

    public void setStartNoteID(short startNoteID)
    {
        this.startNoteID = startNoteID;
    }

    public SsTermSeg getStartTermSeg()
    {
        return startTermSeg;
    }

    public void setStartTermSeg(SsTermSeg startTermSeg)
    {
        this.startTermSeg = startTermSeg;
    }

    // flags
    public boolean isEntryBased()
    {
        return ((flag & SmartShape.Flags.ENTRY_BASED) != 0);
    }

    public void setEntryBased(boolean entryBased)
    {
        setFlagBit(SmartShape.Flags.ENTRY_BASED, entryBased);
    }

    public boolean isMakeHorz()
    {
        return ((flag & SmartShape.Flags.MAKE_HORZ) != 0);
    }

    public void setMakeHorz(boolean makeHorz)
    {
        setFlagBit(SmartShape.Flags.MAKE_HORZ, makeHorz);
    }

    public boolean isPresetShape()
    {
        return ((flag & SmartShape.Flags.PRESET_SHAPE) != 0);
    }

    public void setPresetShape(boolean presetShape)
    {
        setFlagBit(SmartShape.Flags.PRESET_SHAPE, presetShape);
    }

    public boolean isPushEndStart()
    {
        return ((flag & SmartShape.Flags.PUSH_END_START) != 0);
    }

    public void setPushEndStart(boolean pushEndStart)
    {
        setFlagBit(SmartShape.Flags.PUSH_END_START, pushEndStart);
    }

    public boolean isRotate()
    {
        return ((flag & SmartShape.Flags.ROTATE) != 0);
    }

    public void setRotate(boolean rotate)
    {
        setFlagBit(SmartShape.Flags.ROTATE, rotate);
    }

    /**
     * Returns the masked bits still in place (0x00, 0x10 or 0x20), so compare against the
     * ENGRAVER_SLUR constants rather than 0, 1 or 2.
     */
    public int getEngraverSlur()
    {
        return flag & SmartShape.Flags.ENGRAVER_SLUR_BITS;
    }

    public void setEngraverSlur(int engraverSlur)
    {
        setFlagBits(SmartShape.Flags.ENGRAVER_SLUR_BITS, engraverSlur);
    }

    /**
     * Returns 0x00, 0x04 or 0x08 in place, to be compared with the SLUR_AVOID_ACCI constants.
     */
    public int getSlurAvoidAcci()
    {
        return flag & SmartShape.Flags.SLUR_AVOID_ACCI_BITS;
    }

    public void setSlurAvoidAcci(int slurAvoidAcci)
    {
        setFlagBits(SmartShape.Flags.SLUR_AVOID_ACCI_BITS, slurAvoidAcci);
    }

    /**
     * Always in the range 0–3, matching YBREAK_SAME through YBREAK_LENGTH_PROP.
     */
    public int getYbreak()
    {
        return flag & SmartShape.Flags.YBREAK_TYPE_BITS;
    }

    public void setYbreak(int ybreak)
    {
        setFlagBits(SmartShape.Flags.YBREAK_TYPE_BITS, ybreak);
    }

    // flags2
    public int getDir()
    {
        // flag2 is widened to int before masking, so the result is 0x0000, 0x1000, 0x2000 or
        // 0x3000.
        return flag2 & SmartShape.Flags2.DIR_BITS;
    }

    public void setDir(short dir)
    {
        setFlag2Bits(SmartShape.Flags2.DIR_BITS, dir);
    }

    // end segment
    public short getEndInst()
    {
        // The end shortcuts all go through endTermSeg.getEndPt(), so they act on whatever segment
        // object is currently set.
        return endTermSeg.getEndPt().getInst();
    }

    public void setEndInst(short inst)
    {
        endTermSeg.getEndPt().setInst(inst);
    }

    public short getEndMeas()
    {
        return endTermSeg.getEndPt().getMeas();
    }

    public void setEndMeas(short meas)
    {
        endTermSeg.getEndPt().setMeas(meas);
    }

    public int getEndEduEntry()
    {
        return endTermSeg.getEndPt().getEduOrEntry();
    }

    public void setEndEduEntry(int eduEntry)
    {
        endTermSeg.getEndPt().setEduOrEntry(eduEntry);
    }

    /**
     * Reads the on switch of the end segment's end-point adjustment, not its control-point
     * adjustment.
     */
    public boolean isEndEndPtAdjOn()
    {
        return endTermSeg.getEndPtAdj().isOn();
    }

    public void setEndEndPtAdjOn(boolean on)
    {
        endTermSeg.getEndPtAdj().setOn(on);
    }

    // full
    public boolean isFullCtlPtAdjOn()
    {
        // Only the whole-shape adjustment; the per-segment control-point adjustments are reached
        // through the segments themselves.
        return fullCtlPtAdj.isOn();
    }

    public void setFullCtlPtAdjOn(boolean on)
    {
        fullCtlPtAdj.setOn(on);
    }

    // start segment
    public short getStartInst()
    {
        // The start shortcuts mirror the end ones but act on startTermSeg's end point.
        return startTermSeg.getEndPt().getInst();
    }

    public void setStartInst(short inst)
    {
        startTermSeg.getEndPt().setInst(inst);
    }

    public short getStartMeas()
    {
        return startTermSeg.getEndPt().getMeas();
    }

    public void setStartMeas(short meas)
    {
        startTermSeg.getEndPt().setMeas(meas);
    }

    public int getStartEduEntry()
    {
        return startTermSeg.getEndPt().getEduOrEntry();
    }

    public void setStartEduEntry(int eduEntry)
    {
        startTermSeg.getEndPt().setEduOrEntry(eduEntry);
    }

    public boolean isStartEndPtAdjOn()
    {
        return startTermSeg.getEndPtAdj().isOn();
    }

    public void setStartEndPtAdjOn(boolean on)
    {
        startTermSeg.getEndPtAdj().setOn(on);
    }

    public boolean isBendShape()
    {
        // True only for the two guitar-bend presets.
        return (shapeType == SmartShape.Preset.BEND_CURVE) || (shapeType == SmartShape.Preset.BEND_HAT);
    }

    public String getShapeTypeName()
    {
        // Any code from 0 to 39 indexes the name table, including the undefined code 24.
        if ((shapeType >= 0) && (shapeType < SmartShape.shapeTypeNames.length))
        {
            return SmartShape.shapeTypeNames[shapeType];
        }
        else
        {
            // Codes outside the table, such as -1 or 40, produce strings[16] followed by the
            // number in decimal.
            StringBuffer sb = new StringBuffer();
            sb.append(strings[16]);
            sb.append(shapeType);
            sb.append("");
            return sb.toString();
        }
    }

    public static short getGlissandoLineID()
    {
        return SmartShape.glissandoLineID;
    }

    /**
     * Shared by all instances; set it before building note-head tags if glissandos with no line
     * style of their own should pick it up.
     */
    public static void setGlissandoLineID(short glissandoLineID)
    {
        SmartShape.glissandoLineID = glissandoLineID;
    }

    public static short getTabSlideLineID()
    {
        return SmartShape.tabSlideLineID;
    }

    public static void setTabSlideLineID(short tabSlideLineID)
    {
        SmartShape.tabSlideLineID = tabSlideLineID;
    }

    public static short getGuitarBendLineID()
    {
        return SmartShape.guitarBendLineID;
    }

    public static void setGuitarBendLineID(short guitarBendLineID)
    {
        SmartShape.guitarBendLineID = guitarBendLineID;
    }

    public boolean isOctaveShape()
    {
        // True for the one- and two-octave presets in both directions; every other code, including
        // INVALID, gives false.
        switch (shapeType)
        {
        case Preset.OCTAVE_UP:
        case Preset.OCTAVE_DOWN:
        case Preset.TWO_OCTAVE_UP:
        case Preset.TWO_OCTAVE_DOWN:
            return true;
        default:
            return false;
        }
    }

    // Smart Shape and Line graphic options
    public void setCtrlOver()
    {
        try
        {
            {
                // Resets the start control-point adjustment's flag to 0, turns it on and sets
                // direction context 512; the flag is read only after these calls, so whatever they
                // changed is what gets copied.
                SsCtlPtAdj ctlPtAdj = startTermSeg.getCtlPtAdj();
                ctlPtAdj.setFlag((short) 0);
                ctlPtAdj.setOn(true);
                ctlPtAdj.setDirContext((short) 512);
                short flag = ctlPtAdj.getFlag();
                // Only the flag reaches the end segment and the whole-shape adjustment; their
                // offsets and other values stay as they are.
                endTermSeg.getCtlPtAdj().setFlag(flag);
                fullCtlPtAdj.setFlag(flag);
            }

            return;
        }
        catch (Exception ex)
        {
            throw new DoletRuntimeException(ex, strings[17]);
        }
    }

    public void setCtrlUnder()
    {
        try
        {
            {
                // Same steps as setCtrlOver with direction context 256 in place of 512.
                SsCtlPtAdj ctlPtAdj = startTermSeg.getCtlPtAdj();
                ctlPtAdj.setFlag((short) 0);
                ctlPtAdj.setOn(true);
                ctlPtAdj.setDirContext((short) 256);
                short flag = ctlPtAdj.getFlag();
                endTermSeg.getCtlPtAdj().setFlag(flag);
                fullCtlPtAdj.setFlag(flag);
            }

            return;
        }
        catch (Exception ex)
        {
            throw new DoletRuntimeException(ex, strings[18]);
        }
    }

    public void setCtrlX(short xOffset)
    {
        try
        {
            // The second control point gets the negated offset in all three adjustments; for
            // example 40 gives X1 = 40 and X2 = -40, while -32768 negates to itself after the
            // short cast.
            startTermSeg.getCtlPtAdj().setX1offset(xOffset);
            startTermSeg.getCtlPtAdj().setX2offset((short) -xOffset);
            endTermSeg.getCtlPtAdj().setX1offset(xOffset);
            endTermSeg.getCtlPtAdj().setX2offset((short) -xOffset);
            fullCtlPtAdj.setX1offset(xOffset);
            fullCtlPtAdj.setX2offset((short) -xOffset);

            return;
        }
        catch (Exception ex)
        {
            throw new DoletRuntimeException(ex, strings[12]);
        }
    }

    public void setCtrlY(short yOffset)
    {
        try
        {
            // Unlike setCtrlX, both control points get the same vertical offset in all three
            // adjustments.
            startTermSeg.getCtlPtAdj().setY1offset(yOffset);
            startTermSeg.getCtlPtAdj().setY2offset(yOffset);
            endTermSeg.getCtlPtAdj().setY1offset(yOffset);
            endTermSeg.getCtlPtAdj().setY2offset(yOffset);
            fullCtlPtAdj.setY1offset(yOffset);
            fullCtlPtAdj.setY2offset(yOffset);
        }
        catch (Exception ex)
        {
            // Any exception from the adjustment setters is rethrown wrapped in
            // DoletRuntimeException with strings[0] as the message.
            throw new DoletRuntimeException(ex, strings[0]);
        }
    }

    /**
     * These four one-argument forms call the two-argument overloads with 0 as the second argument.
     */
    boolean create(short id)
    {
        return create(id, (short) 0);
    }

    boolean load(short id)
    {
        return load(id, (short) 0);
    }

    boolean previous(short id)
    {
        return previous(id, (short) 0);
    }

    boolean next(short id)
    {
        return next(id, (short) 0);
    }

    public Element getNoteheadShapeTag(Document document, boolean omitShapeText)
    {
        try
        {
            String tagName = "";
            short shapeLineStyleID = ssLineStyleID;
            // Only glissando, tab slide and the two bend presets produce an element; every other
            // shape type returns null.
            switch (shapeType)
            {
            case Preset.GLISSANDO:
                tagName = strings[7];
                // A line style of 0 on the shape falls back to the static ID for its kind.
                if (shapeLineStyleID == 0)
                    shapeLineStyleID = glissandoLineID;
                break;

            case Preset.TAB_SLIDE:
                tagName = strings[10];
                if (shapeLineStyleID == 0)
                    shapeLineStyleID = tabSlideLineID;
                break;

            // The bend hat returns a bare element at once, skipping the line-style lookup and any
            // text or attributes.
            case Preset.BEND_HAT:
                return document.createElement(strings[5]);

            case Preset.BEND_CURVE:
                tagName = strings[5];
                if (shapeLineStyleID == 0)
                    shapeLineStyleID = guitarBendLineID;
                break;

            default:
                return null;
            }

            Element element = null;
            // Built with getVersion() from the superclass, while the text lookup below uses the
            // version field.
            CustomLineDefinition clDef = new CustomLineDefinition(fx, getVersion());
            if (clDef.load(shapeLineStyleID))
            {
                // Fetches the centre text of the custom line; it is used both as element content
                // and, for line type 2, to choose the element.
                String shapeText = RawText.getParsedText(fx, version, Extag.TX_SMART_SHAPE, clDef.getCenterFullTextID());
                // The text becomes element content only when it is non-empty, the caller did not
                // ask to omit it, and the shape is not a bend curve.
                if ((shapeText.length() > 0) && (!omitShapeText) && (shapeType != Preset.BEND_CURVE))
                {
                    element = DomTools.createTextElement(document, tagName, shapeText, true);
                }
                else
                {
                    element = document.createElement(tagName);
                }

                // Line types 0 and 1 add an attribute to the element already built; type 2 may
                // replace it; any other type keeps the element unchanged.
                switch (clDef.getLineType())
                {
                // Bend curves get no attribute for line type 0.
                case 0:
                    if (shapeType != Preset.BEND_CURVE)
                        element.setAttribute(strings[6], strings[9]);
                    break;
                case 1:
                    element.setAttribute(strings[6], strings[4]);
                    break;
                // A line-type-info value outside the three cases makes the whole method return
                // null.
                case 2:
                    // the line type info selects the attribute, or a text based element
                    switch (clDef.getLineTypeInfo())
                    {
                    case 0x7e:
                        element.setAttribute(strings[6], strings[1]);
                        break;
                    case 0x2e:
                        element.setAttribute(strings[6], strings[2]);
                        break;
                    // Builds a new element from the trimmed, lower-cased shape text, discarding
                    // the element made above with its text, or sets null when the text matches
                    // neither comparison.
                    case 0x20:
                    {
                        String trimmedText = shapeText.trim().toLowerCase();
                        if (trimmedText.equals(""))
                        {
                            element = (omitShapeText) ? 
                                document.createElement(strings[8])
                                :
                                DomTools.createTextElement(document, strings[8], shapeText, true);
                        }
                        else if (trimmedText.equals(""))
                        {
                            element = (omitShapeText) ? 
                                document.createElement(strings[11])
                                :
                                DomTools.createTextElement(document, strings[11], shapeText, true);
                        }
                        else
                        {
                            element = null;
                        }
                        break;
                    }
                    default:
                        return null;
                    }
                    break;
                }
            }
            else
            {
                // When the line style cannot be loaded, the caller still gets a plain element with
                // the tag name chosen above, without text or attributes.
                element = document.createElement(tagName);
            }
            return element;
        }
        catch (Exception ex)
        {
            // Any failure, including a null document, is rethrown wrapped in DoletRuntimeException
            // with strings[3] as the message.
            throw new DoletRuntimeException(ex, strings[3]);
        }

    }

    public static short getStartLineType(String shapeType, String lineType)
    {
        try
        {
            // A shape type equal to strings[4] picks the dashed family; anything else picks the
            // solid family.
            if (shapeType.equals(strings[4]))
            {
                if (lineType.equals(strings[15]))
                {
                    return SmartShape.Preset.DASH_LINE_UP2;
                }
                if (lineType.equals(strings[13]))
                {
                    return SmartShape.Preset.DASH_LINE;
                }

                // Line types that match neither comparison fall back to the "DOWN2" preset of the
                // family.
                return SmartShape.Preset.DASH_LINE_DOWN2;
            }

            if (lineType.equals(strings[15]))
            {
                return SmartShape.Preset.SOLID_LINE_UP2;
            }

            if (lineType.equals(strings[13]))
            {
                return SmartShape.Preset.SOLID_LINE;
            }

            return SmartShape.Preset.SOLID_LINE_DOWN2;
        }
        catch (Exception ex)
        {
            // A null shapeType, or a null lineType reaching an equals call, throws
            // NullPointerException, which is rethrown wrapped with strings[14].
            throw new DoletRuntimeException(ex, strings[14]);
        }
    }

    public static short getEndLineType(String shapeValue)
    {
        // Looks the value up in the ten bracket entries filled in the static block; the result is
        // narrowed to short.
        return (short) bracketTypes.get(shapeValue);
    }

    // first step of decoding the string constants
    private static char[] toChars(String x)
    {
        // toCharArray gives a fresh array, so the in-place change below does not touch the
        // literal.
        char[] sc = x.toCharArray();
        char[] tc = sc;
        int length;
        char[] result;
        do
        {
            length = tc.length;
            result = sc;
            // Arrays of two or more characters come back unchanged.
            if (length >= 2)
            {
                return result;
            }
            sc = result;
            tc = result;
        }
        while (length == 0);
        result = sc;
        // A one-character array has that character XORed with 0x69 in place.
        tc[0] ^= 0x69;
        return result;
    }

    // second step of decoding the string constants: xor with a repeating five-value key
    private static String toText(char[] x)
    {
        // i is the position being transformed and j the length; the same array is changed in place
        // and then turned into a String.
        int length = x.length;
        int i = 0;
        int j = length;
        char[] c = x;
        // b alternates between the bounds check and one XOR step; a one-character array starts
        // with the XOR step because b begins false.
        boolean b = length > 1;
        while (true)
        {
            if (b)
            {
                if (j <= i)
                {
                    // Interning makes equal results share one String instance.
                    return new String(c).intern();
                }
                b = false;
                continue;
            }
            char[] d = c;
            int k = i;
            while (true)
            {
                char ch = d[k];
                int key;
                // The key repeats every five positions, so in a six-character array positions 0
                // and 5 both use 64.
                switch (i % 5)
                {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 105;
                    break;
                }
                d[k] = (char) (ch ^ key);
                i++;
                // For any non-empty array this always sets b and leaves the inner loop after one
                // character, so the outer loop checks the bound before each next step.
                if (j != 0)
                {
                    b = true;
                    break;
                }
                d = c;
                k = j;
            }
        }
    }
}
