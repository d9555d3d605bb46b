/*
 * Holds one smart shape record and exports parts of it as DOM elements. Its fields cover the shape
 * type, two packed flag words, start and end term segments, a full-span control-point adjustment,
 * note and lyric links, and a line style ID. The flag words are read and written through mask
 * helpers, and the pass-through accessors reach into the term segments' end points. The
 * control-point setters write the same values to the start, end and full adjustments.
 * getNoteheadShapeTag combines the shape type, a loaded custom line definition and three static
 * default line IDs that every instance shares to build an element, and createLyricEndExtend builds
 * a word-extension element.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SmartShape extends Other {

	/**
	 * Masks for the int flag word. Single-bit flags sit in the high bits and at bits 8 to 10 and
	 * 15. The two-bit fields are engraver slur at bits 4 to 5, slur accidental avoidance at bits 2
	 * to 3, and y-break type at bits 0 to 1. Each field value is stored already shifted into its
	 * place.
	 */
	interface Flags {
		int RESERVED = 1 << 31;
		int ENTRY_BASED = 1 << 30;
		int ROTATE = 1 << 29;
		int LYRIC_BASED = 1 << 28;
		int PRESET_SHAPE = 1 << 15;
		int MAKE_HORZ = 1 << 10;
		int PUSH_END_START = 1 << 9;
		int MAKE_VERT = 1 << 8;
		int ENGRAVER_SLUR_BITS = 3 << 4;
		int ENGRAVER_SLUR_AUTO = 0;
		int ENGRAVER_SLUR_OFF = 1 << 4;
		int ENGRAVER_SLUR_ON = 1 << 5;
		int SLUR_AVOID_ACCI_BITS = 3 << 2;
		int SLUR_AVOID_ACCI_AUTO = 0;
		int SLUR_AVOID_ACCI_OFF = 1 << 2;
		int SLUR_AVOID_ACCI_ON = 1 << 3;
		int YBREAK_TYPE_BITS = 3 << 0;
		int YBREAK_INVALID = -1;
		int YBREAK_SAME = 0 & YBREAK_TYPE_BITS;
		int YBREAK_OPPOSITE = 1 << 0;
		int YBREAK_SSYS_PROP = 2 << 0;
		int YBREAK_LENGTH_PROP = 3 << 0;

	}

	/**
	 * Direction field of flag2, kept in bits 12 to 13. DIR_OVER is 8192 and DIR_UNDER is 4096, and
	 * both fit in a short.
	 */
	private interface Flags2 {
		short DIR_BITS = 3 << 12;
		short DIR_OVER = 2 << 12;
		short DIR_UNDER = 1 << 12;
		short DIR_AUTO = 0;

	}

	// Besides numbers from zero up, the end lyric number can also have the
	// following values.

	interface EndLyricNum {
		/**
		 * Both sentinels are negative, so createLyricEndExtend returns null for either of them.
		 */
		short WORD_EXT_DELETED_ATTACH = -1;
		short WORD_EXT_ZERO_LENGTH_ATTACH = -2;
	}

	// Preset smart shape types

	interface Preset {
		/**
		 * Values stored in shapeType, which also index shapeTypeNames. Value 24 has no constant
		 * here but still has a slot in that name table.
		 */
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
	 * Preset code. getShapeTypeName, isBendShape, isOctaveShape and getNoteheadShapeTag all switch
	 * on it.
	 */
	private short shapeType;
	/**
	 * Packed bits described by Flags. setFlag replaces every field at once.
	 */
	private int flag;
	/**
	 * The start and end pass-through accessors dereference this segment and its end point, so it
	 * must not be null when they run.
	 */
	private SsTermSeg startTermSeg;
	private SsTermSeg endTermSeg;
	/**
	 * Receives the same control-point flag and offsets as the two term segments through
	 * setCtrlOver, setCtrlUnder, setCtrlX and setCtrlY.
	 */
	private SsCtlPtAdj fullCtlPtAdj;
	private short startNoteID;
	private short endNoteID;
	private short ssLineStyleID;
	/**
	 * Packed bits described by Flags2. Only the direction field has accessors.
	 */
	private short flag2;
	private short startLyricNum;
	private short endLyricNum;
	private short startLyricTag;
	private short endLyricTag;

	/**
	 * These three static IDs are shared by every instance and start at 0. getNoteheadShapeTag uses
	 * them as the line style when a shape's own ssLineStyleID is 0.
	 */
	private static short glissandoLineID = 0;
	private static short tabSlideLineID = 0;
	private static short guitarBendLineID = 0;

	/**
	 * Passed to CustomLineDefinition and RawText when getNoteheadShapeTag exports a shape.
	 */
	private final Pdk fx;
	private final Version version;
	
	// =================================================================
	// initialization values for fields
	// =================================================================
	SmartShape(Pdk fx, Version version) {
		// Every numeric field starts at zero, and each segment and adjustment gets a fresh object
		// so the pass-through accessors have something to dereference.
		super(fx, Extag.OT_SMART_SHAPE, version);
		shapeType = 0;
		flag = 0;
		startTermSeg = new SsTermSeg();
		endTermSeg = new SsTermSeg();
		fullCtlPtAdj = new SsCtlPtAdj();
		startNoteID = 0;
		endNoteID = 0;
		ssLineStyleID = 0;
		flag2 = 0;
		startLyricNum = 0;
		endLyricNum = 0;
		startLyricTag = 0;
		endLyricTag = 0;
		this.fx = fx;
		this.version = version;
	}
	
	/**
	 * Sets or clears every bit in the mask. The callers pass single-bit masks.
	 */
	private void setFlagBit(int bit, boolean value) {
		if (value)
			flag |= bit;
		else
			flag &= ~bit;
	}
	
	/**
	 * Replaces one field and drops any value bits outside the mask. For example, with flag at 48
	 * (both engraver bits set), setFlagBits(48, 16) gives (48 & ~48) | (16 & 48), which is 16.
	 */
	private void setFlagBits(int bits, int value) {
		flag = (flag & ~bits) | (value & bits);
	}
	
	/**
	 * Same masked replace for flag2. The arithmetic is done in int, so the result is cast back to
	 * short.
	 */
	private void setFlag2Bits(short bits, short value) {
		flag2 = (short) ((flag2 & ~bits) | (value & bits));
	}

	// =================================================================
	//	Property based accessors
	// =================================================================
	public short getEndLyricNum() {
		return endLyricNum;
	}

	public void setEndLyricNum(short endLyricNum) {
		this.endLyricNum = endLyricNum;
	}

	public short getEndLyricTag() {
		return endLyricTag;
	}

	public void setEndLyricTag(short endLyricTag) {
		this.endLyricTag = endLyricTag;
	}

	public short getEndNoteID() {
		return endNoteID;
	}

	public void setEndNoteID(short endNoteID) {
		this.endNoteID = endNoteID;
	}

	public SsTermSeg getEndTermSeg() {
		return endTermSeg;
	}

	public void setEndTermSeg(SsTermSeg endTermSeg) {
		this.endTermSeg = endTermSeg;
	}

	public short getFlag2() {
		return flag2;
	}

	public void setFlag2(short flag2) {
		this.flag2 = flag2;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public SsCtlPtAdj getFullCtlPtAdj() {
		return fullCtlPtAdj;
	}

	public void setFullCtlPtAdj(SsCtlPtAdj fullCtlPtAdj) {
		this.fullCtlPtAdj = fullCtlPtAdj;
	}

	public short getShapeType() {
		return shapeType;
	}

	public void setShapeType(short shapeType) {
		this.shapeType = shapeType;
	}

	public short getSsLineStyleID() {
		return ssLineStyleID;
	}

	public void setSsLineStyleID(short ssLineStyleID) {
		this.ssLineStyleID = ssLineStyleID;
	}

	public short getStartLyricNum() {
		return startLyricNum;
	}

	public void setStartLyricNum(short startLyricNum) {
		this.startLyricNum = startLyricNum;
	}

	public short getStartLyricTag() {
		return startLyricTag;
	}

	public void setStartLyricTag(short startLyricTag) {
		this.startLyricTag = startLyricTag;
	}

	public short getStartNoteID() {
		return startNoteID;
	}

	public void setStartNoteID(short startNoteID) {
		this.startNoteID = startNoteID;
	}

	public SsTermSeg getStartTermSeg() {
		return startTermSeg;
	}

	public void setStartTermSeg(SsTermSeg startTermSeg) {
		this.startTermSeg = startTermSeg;
	}

	// =================================================================
	//	Bitfield-derived accessors
	// =================================================================
	public boolean isEntryBased() {
		return (flag & Flags.ENTRY_BASED) != 0;
	}

	public void setEntryBased(boolean value) {
		setFlagBit(Flags.ENTRY_BASED, value);
	}

	public boolean isMakeHorz() {
		return (flag & Flags.MAKE_HORZ) != 0;
	}

	public void setMakeHorz(boolean value) {
		setFlagBit(Flags.MAKE_HORZ, value);
	}

	public boolean isPresetShape() {
		return (flag & Flags.PRESET_SHAPE) != 0;
	}

	public void setPresetShape(boolean value) {
		setFlagBit(Flags.PRESET_SHAPE, value);
	}

	public boolean isPushEndStart() {
		return (flag & Flags.PUSH_END_START) != 0;
	}

	public void setPushEndStart(boolean value) {
		setFlagBit(Flags.PUSH_END_START, value);
	}

	public boolean isRotate() {
		return (flag & Flags.ROTATE) != 0;
	}

	public void setRotate(boolean value) {
		setFlagBit(Flags.ROTATE, value);
	}

	/**
	 * Returns the field without shifting it, so the result is 0, 16 or 32 and compares directly
	 * with the ENGRAVER_SLUR constants.
	 */
	public int getEngraverSlur() {
		return flag & Flags.ENGRAVER_SLUR_BITS;
	}

	/**
	 * Expects a value that is already shifted. Passing 1 instead of ENGRAVER_SLUR_OFF (16) is
	 * masked to 0, which reads back as AUTO.
	 */
	public void setEngraverSlur(int value) {
		setFlagBits(Flags.ENGRAVER_SLUR_BITS, value);
	}

	/**
	 * Returns 0, 4 or 8 unshifted, which match the SLUR_AVOID_ACCI constants.
	 */
	public int getSlurAvoidAcci() {
		return flag & Flags.SLUR_AVOID_ACCI_BITS;
	}

	public void setSlurAvoidAcci(int value) {
		setFlagBits(Flags.SLUR_AVOID_ACCI_BITS, value);
	}

	/**
	 * The field sits at bit 0, so the result is 0 to 3. For example, YBREAK_SSYS_PROP reads back
	 * as 2.
	 */
	public int getYbreak() {
		return flag & Flags.YBREAK_TYPE_BITS;
	}

	public void setYbreak(int value) {
		setFlagBits(Flags.YBREAK_TYPE_BITS, value);
	}

	/**
	 * Returns 0, 4096 or 8192, matching the Flags2 direction constants without any shifting.
	 */
	public int getDir() {
		return flag2 & Flags2.DIR_BITS;
	}

	public void setDir(short value) {
		setFlag2Bits(Flags2.DIR_BITS, value);
	}

	// =================================================================
	//	Pass-thru accessors
	// =================================================================
	public short getEndInst() {
		// This and the other pass-through accessors throw NullPointerException if the segment has
		// been replaced by null.
		return endTermSeg.getEndPt().getInst();
	}

	public void setEndInst(short endInst) {
		endTermSeg.getEndPt().setInst(endInst);
	}

	public short getEndMeas() {
		return endTermSeg.getEndPt().getMeas();
	}

	public void setEndMeas(short endMeas) {
		endTermSeg.getEndPt().setMeas(endMeas);
	}

	public int getEndEduEntry() {
		return endTermSeg.getEndPt().getEduOrEntry();
	}

	public void setEndEduEntry(int endEduEntry) {
		endTermSeg.getEndPt().setEduOrEntry(endEduEntry);
	}

	public boolean isEndEndPtAdjOn() {
		return endTermSeg.getEndPtAdj().isOn();
	}

	public void setEndEndPtAdjOn(boolean value) {
		endTermSeg.getEndPtAdj().setOn(value);
	}

	public boolean isFullCtlPtAdjOn() {
		return fullCtlPtAdj.isOn();
	}

	public void setFullCtlPtAdjOn(boolean value) {
		fullCtlPtAdj.setOn(value);
	}

	public short getStartInst() {
		return startTermSeg.getEndPt().getInst();
	}

	public void setStartInst(short startInst) {
		startTermSeg.getEndPt().setInst(startInst);
	}

	public short getStartMeas() {
		return startTermSeg.getEndPt().getMeas();
	}

	public void setStartMeas(short startMeas) {
		startTermSeg.getEndPt().setMeas(startMeas);
	}

	public int getStartEduEntry() {
		return startTermSeg.getEndPt().getEduOrEntry();
	}

	public void setStartEduEntry(int startEduEntry) {
		startTermSeg.getEndPt().setEduOrEntry(startEduEntry);
	}

	public boolean isStartEndPtAdjOn() {
		return startTermSeg.getEndPtAdj().isOn();
	}

	public void setStartEndPtAdjOn(boolean value) {
		startTermSeg.getEndPtAdj().setOn(value);
	}

	/**
	 * True for both bend presets, 27 and 28.
	 */
	public boolean isBendShape() {
		return shapeType == Preset.BEND_CURVE
				|| shapeType == Preset.BEND_HAT;
	}

	/**
	 * Indexed directly by shapeType, with 40 entries covering codes 0 to 39.
	 */
	private static final String[] shapeTypeNames = { 
		toText(toChars("")), // 0
			toText(toChars("")), // 1
			toText(toChars("")), // 2
			toText(toChars("")), // 3
			toText(toChars("")), // 4
			toText(toChars("")), // 5
			toText(toChars("")), // 6
			toText(toChars("")), // 7
			toText(toChars("")), // 8
			toText(toChars("")), // 9
			toText(toChars("")), // 10
			toText(toChars("")), // 11
			toText(toChars("")), // 12
			toText(toChars("")), // 13
			toText(toChars("")), // 14
			toText(toChars("")), // 15
			toText(toChars("")), // 16
			toText(toChars("")), // 17
			toText(toChars("")), // 18
			toText(toChars("")), // 19
			toText(toChars("")), // 20
			toText(toChars("")), // 21
			toText(toChars("")), // 22
			toText(toChars("")), // 23
			toText(toChars("")), // 24
			toText(toChars("")), // 25
			toText(toChars("")), // 26
			toText(toChars("")), // 27
			toText(toChars("")), // 28
			toText(toChars("")), // 29
			toText(toChars("")), // 30
			toText(toChars("")), // 31
			toText(toChars("")), // 32
			toText(toChars("")), // 33
			toText(toChars("")), // 34
			toText(toChars("")), // 35
			toText(toChars("")), // 36
			toText(toChars("")), // 37
			toText(toChars("")), // 38
			toText(toChars("")), // 39
	};

	/**
	 * A code outside 0 to 39 falls back to strings[6] followed by the number. For example,
	 * shapeType 40 gives strings[6] + "40".
	 */
	public String getShapeTypeName() {
		if (shapeType < 0 || shapeType >= shapeTypeNames.length)
			return strings[6] + shapeType + "";
		return shapeTypeNames[shapeType];
	}

	public static short getGlissandoLineID() {
		return glissandoLineID;
	}

	/**
	 * The value is static, so setting it changes the default line for glissandos exported from
	 * every instance afterward.
	 */
	public static void setGlissandoLineID(short glissandoLineID) {
		SmartShape.glissandoLineID = glissandoLineID;
	}
	
	public static short getTabSlideLineID() {
		return tabSlideLineID;
	}

	public static void setTabSlideLineID(short tabSlideLineID) {
		SmartShape.tabSlideLineID = tabSlideLineID;
	}
	
	public static short getGuitarBendLineID() {
		return guitarBendLineID;
	}

	public static void setGuitarBendLineID(short guitarBendLineID) {
		SmartShape.guitarBendLineID = guitarBendLineID;
	}

	/**
	 * Covers the single and double octave presets in both directions.
	 */
	public boolean isOctaveShape() {
		switch (shapeType) {
		case Preset.OCTAVE_DOWN:
		case Preset.OCTAVE_UP:
		case Preset.TWO_OCTAVE_DOWN:
		case Preset.TWO_OCTAVE_UP:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Clears the start adjustment's flag, turns it on and sets direction context 512. It reads the
	 * flag only after those calls, so the copy carries the result of all three. That same flag
	 * word is then copied into the end and full adjustments. Any failure is rethrown wrapped with
	 * a message.
	 */
	public void setCtrlOver() {
		try {
			SsCtlPtAdj ctlPtAdj = startTermSeg.getCtlPtAdj();
			ctlPtAdj.setFlag((short) 0);
			ctlPtAdj.setOn(true);
			ctlPtAdj.setDirContext((short) 512);
			short cusCtlPtAdjFlag = ctlPtAdj.getFlag();

			ctlPtAdj = endTermSeg.getCtlPtAdj();
			ctlPtAdj.setFlag(cusCtlPtAdjFlag);

			ctlPtAdj = fullCtlPtAdj;
			ctlPtAdj.setFlag(cusCtlPtAdjFlag);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[4]);
		}
	}

	/**
	 * Same sequence as setCtrlOver, but with direction context 256.
	 */
	public void setCtrlUnder() {
		try {
			SsCtlPtAdj ctlPtAdj = startTermSeg.getCtlPtAdj();
			ctlPtAdj.setFlag((short) 0);
			ctlPtAdj.setOn(true);
			ctlPtAdj.setDirContext((short) 256);
			short cusCtlPtAdjFlag = ctlPtAdj.getFlag();

			ctlPtAdj = endTermSeg.getCtlPtAdj();
			ctlPtAdj.setFlag(cusCtlPtAdjFlag);

			ctlPtAdj = fullCtlPtAdj;
			ctlPtAdj.setFlag(cusCtlPtAdjFlag);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[25]);
		}
	}

	/**
	 * Mirrors the X offset at each pair of control points. For example, 10 sets X1 to 10 and X2 to
	 * -10. For -32768 the short cast turns the negation back into -32768.
	 */
	public void setCtrlX(short offset) {
		try {
			startTermSeg.getCtlPtAdj().setX1offset(offset);
			startTermSeg.getCtlPtAdj().setX2offset((short) -offset);

			endTermSeg.getCtlPtAdj().setX1offset(offset);
			endTermSeg.getCtlPtAdj().setX2offset((short) -offset);

			fullCtlPtAdj.setX1offset(offset);
			fullCtlPtAdj.setX2offset((short) -offset);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[5]);
		}
	}

	/**
	 * Unlike setCtrlX, both control points get the same Y offset.
	 */
	public void setCtrlY(short offset) {
		try {
			startTermSeg.getCtlPtAdj().setY1offset(offset);
			startTermSeg.getCtlPtAdj().setY2offset(offset);

			endTermSeg.getCtlPtAdj().setY1offset(offset);
			endTermSeg.getCtlPtAdj().setY2offset(offset);

			fullCtlPtAdj.setY1offset(offset);
			fullCtlPtAdj.setY2offset(offset);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[7]);
		}
	}

	/**
	 * These four overloads delegate to the inherited two-argument forms with 0 as the second
	 * argument.
	 */
	boolean create(short id) {
		return create(id, (short) 0);
	}

	boolean load(short id) {
		return load(id, (short) 0);
	}

	boolean previous(short id) {
		return previous(id, (short) 0);
	}

	boolean next(short id) {
		return next(id, (short) 0);
	}

	/**
	 * Handles only glissando, tab slide, bend hat and bend curve shapes and returns null for any
	 * other type. A line style of 0 is swapped for the matching static default. A bend hat returns
	 * a bare element at once, without loading a line.
	 */
	public Element getNoteheadShapeTag(Document doc, boolean blankTest,
			FinaleToXml xml) {
		try {
			Element shape = null;
			String name = "";
			short lineStyleID = ssLineStyleID;
			boolean legitType = true;
			switch (shapeType) {
			case Preset.GLISSANDO:
				name = strings[19];
				if (lineStyleID == 0) // Here we supply a default line ID if no
										// line specified
					lineStyleID = glissandoLineID;
				break;
			case Preset.TAB_SLIDE:
				name = strings[21];
				if (lineStyleID == 0) // Here we supply a default line ID if no
										// line specified
					lineStyleID = tabSlideLineID;
				break;
			case Preset.BEND_HAT:
				// Bend hats are written without looking at a line definition
				return doc.createElement(strings[22]);
			case Preset.BEND_CURVE:
				name = strings[22];
				if (lineStyleID == 0) // Here we supply a default line ID if no
										// line specified
					lineStyleID = guitarBendLineID;
				break;
			default:
				legitType = false;
			}

			// If this shape is not one of the types above, ignore it
			if (!legitType)
				return null;

			CustomLineDefinition cusLine = new CustomLineDefinition(fx, getVersion());
			// If the line definition fails to load, the result is just the named element with no
			// text or attributes.
			if (!cusLine.load(lineStyleID)) {
				shape = doc.createElement(name);
			} else {
				String text = RawText.getParsedText(fx, version, Extag.TX_SMART_SHAPE, cusLine
						.getCenterFullTextID());
				// The line's text becomes element content only when it is non-empty, blankTest is
				// false and the shape is not a bend curve.
				if (text.length() > 0 && !blankTest && shapeType != Preset.BEND_CURVE) {
					shape = DomTools.createTextElement(doc, name, text, true);
				} else {
					shape = doc.createElement(name);
				}
				switch (cusLine.getLineType()) {
				case 0:
					if (shapeType != Preset.BEND_CURVE) {
						shape.setAttribute(strings[17], strings[16]);
					}
					break;
				case 1:
					shape.setAttribute(strings[17], strings[3]);
					// Dash formatting is added only outside blank tests, and only when the save
					// version is at least 30 or the output is saved as OSF.
					if (!blankTest && (xml.getSaveVersion()>=30 || xml.isSaveAsOsf())) {
						cusLine.addDashFormatting(shape);
					}
					break;
				case 2:
					// the line character decides the line type
					switch (cusLine.getLineChar()) {
					// For a space line character, a matching text returns a different element
					// right away. Otherwise shape is set to null, so the method returns null.
					case 32: // ' '
						String lowerText = text.trim().toLowerCase();
						if (lowerText.equals("")) {
							if (blankTest) {
								shape = doc.createElement(strings[15]);
								return shape;
							} else {
								shape = DomTools.createTextElement(doc, strings[15],
										text, true);
								return shape;
							}
						}
						if (lowerText.equals("")) {
							if (blankTest) {
								shape = doc.createElement(strings[24]);
								return shape;
							} else {
								shape = DomTools.createTextElement(doc, strings[24],
										text, true);
								return shape;
							}
						}
						shape = null;
						break;
					case 46: // '.'
						shape.setAttribute(strings[17], strings[18]);
						break;
					case 126: // '~'
						shape.setAttribute(strings[17], strings[23]);
						break;
					default:
						// A line character other than space, '.' or '~' gives null. A line type
						// other than 0, 1 or 2 leaves the element without any style attribute.
						return null;
					}
					break;
				}
			}
			return shape;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[20]);
		}
	}

	/**
	 * side1 selects the dash or the solid family, and side2 selects up, level or down. Down is the
	 * fallback. For example, a non-dash side1 with side2 equal to strings[2] returns SOLID_LINE
	 * (11). A null side1 throws, and the exception is rethrown wrapped.
	 */
	public static short getStartLineType(String side1, String side2) {
		try {
			if (side1.equals(strings[3])) {
				if (side2.equals(strings[0]))
					return Preset.DASH_LINE_UP2;
				if (side2.equals(strings[2]))
					return Preset.DASH_LINE;
				return Preset.DASH_LINE_DOWN2;
			}
			if (side2.equals(strings[0]))
				return Preset.SOLID_LINE_UP2;
			if (side2.equals(strings[2]))
				return Preset.SOLID_LINE;
			return Preset.SOLID_LINE_DOWN2;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[1]);
		}
	}
	
	/**
	 * Maps text keys to preset codes. The literals here are SOLID_LINE (11), SOLID_LINE_UP (13),
	 * SOLID_LINE_DOWN (12), DASH_LINE_UP (6), DASH_LINE_DOWN (7), DASH_LINE_UP2 (23) and
	 * DASH_LINE_DOWN2 (22).
	 */
	private static final StringIntHashMap bracketTypes = new StringIntHashMap( -1);
	static {
		bracketTypes.put(toText(toChars("")), 11);
		bracketTypes.put(toText(toChars("")), 13);
		bracketTypes.put(toText(toChars("")), 12);
		bracketTypes.put(toText(toChars("")), Preset.SOLID_LINE_UP2);
		bracketTypes.put(toText(toChars("")), Preset.SOLID_LINE_DOWN2);
		bracketTypes.put(toText(toChars("")), Preset.DASH_LINE);
		bracketTypes.put(toText(toChars("")), 6);
		bracketTypes.put(toText(toChars("")), 7);
		bracketTypes.put(toText(toChars("")), 23);
		bracketTypes.put(toText(toChars("")), 22);
		bracketTypes.lock();
	}

	/**
	 * Narrows the map's int result to short, so whatever the map returns for a missing key is
	 * passed back unchecked.
	 */
	public static short getEndLineType(String startEndType) {
		return (short) bracketTypes.get(startEndType);
	}

	/**
	 * Returns null unless this is a word extension with both lyric numbers non-negative and a
	 * start tag that yields a non-empty lyric type. The element's number attribute comes from
	 * startLyricNum.
	 */
	public Element createLyricEndExtend(Document doc) {
		try {
			if (shapeType != Preset.WORD_EXT || endLyricNum < 0
					|| startLyricNum < 0)
				return null;
			Element wordExtend = doc.createElement(strings[8]);
			String lyricType = Lyric.lyricType(startLyricTag);
			if (lyricType.length() == 0)
				return null;
			wordExtend.setAttribute(strings[13], lyricType);
			wordExtend
					.setAttribute(strings[9], Short.toString(startLyricNum));
			Element special = doc.createElement(strings[14]);
			special
					.setAttribute(strings[12],
							strings[11]);
			wordExtend.appendChild(special);
			return wordExtend;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[10]);
		}
	}
	
	
// Encoded Strings

private static final String[] strings = new String[26];
static {
    // Built when the class loads and used by index for the element names, attribute names and
    // exception messages above.
    strings[0] = toText(toChars(""));
    strings[1] = toText(toChars(""));
    strings[2] = toText(toChars(""));
    strings[3] = toText(toChars(""));
    strings[4] = toText(toChars(""));
    strings[5] = toText(toChars(""));
    strings[6] = toText(toChars(""));
    strings[7] = toText(toChars(""));
    strings[8] = toText(toChars(""));
    strings[9] = toText(toChars(""));
    strings[10] = toText(toChars(""));
    strings[11] = toText(toChars(""));
    strings[12] = toText(toChars(""));
    strings[13] = toText(toChars(""));
    strings[14] = toText(toChars(""));
    strings[15] = toText(toChars(""));
    strings[16] = toText(toChars(""));
    strings[17] = toText(toChars(""));
    strings[18] = toText(toChars(""));
    strings[19] = toText(toChars(""));
    strings[20] = toText(toChars(""));
    strings[21] = toText(toChars(""));
    strings[22] = toText(toChars(""));
    strings[23] = toText(toChars(""));
    strings[24] = toText(toChars(""));
    strings[25] = toText(toChars(""));
};

// Single-character strings get an extra mask on their only character
private static char[] toChars(String string) {
    // Copies the characters. A one-character input is XORed with 35 here and then with 53 in
    // toText, which combined is an XOR with 22.
    char key[] = string.toCharArray();
    if (key.length == 1) {
        key[0] ^= 35;
    }
    return key;
}

/**
 * XORs each character with 53, 21, 40, 91 or 35, chosen by index mod 5. For example, index 6 gives
 * 6 % 5, which is 1, so the key is 21. The array is changed in place, and the interned result
 * means equal outputs share one instance.
 */
private static String toText(char[] data) {
    for (int i = 0; i <data.length; i++) {
        data[i] ^= (i % 5) == 0
            ? 53 :
            (i % 5) == 1
                ? 21 :
                (i % 5) == 2
                    ? 40 :
                    (i % 5) == 3
                        ? 91 :
                        35;
    }
    return new String(data).intern();
}

}
