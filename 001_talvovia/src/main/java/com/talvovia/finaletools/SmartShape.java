package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a SmartShape.
 * 
 */
class SmartShape extends Other
{
	private short shapeType = 0;				// SmartShape::shapeType
    private int flag = 0;						// SmartShape::flag (bit field)
    private SsTermSeg startTermSeg = new SsTermSeg();	// SmartShape::startTermSeg
    private SsTermSeg endTermSeg = new SsTermSeg();		// SmartShape::endTermSeg
    private SsCtlPtAdj fullCtlPtAdj = new SsCtlPtAdj();	// SmartShape::fullCtlPtAdj
    private short startNoteID = 0;						// SmartShape::startNoteID
    private short endNoteID = 0;						// SmartShape::endNoteID
    private short ssLineStyleID = 0;					// SmartShape::ssLineStyleID (index leads directly to custom line definition)
    private short flag2 = 0;							// SmartShape::flag2 (bit field)
    private short startLyricNum = 0;					// SmartShape::startLyricNum
    private short endLyricNum = 0;						// SmartShape::endLyricNum
    private short startLyricTag = 0;					// SmartShape::startLyricTag
    private short endLyricTag = 0;						// SmartShape::endLyricTag
	
	// constants
			
	private static final String[] shapeTypeNames = {
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
			xorString(xorChars("")),
    };

	/**
	 * Maps the names of bracket shapes to bracket type numbers.
	 */ 
	private static StringIntHashMap bracketTypes = null; 
    
	private final Pdk fx;
	private final Version version;

	static {
		glissandoLineID = 0;
		tabSlideLineID = 0;
		guitarBendLineID = 0;

		bracketTypes = new StringIntHashMap(-1); // init errValue
		bracketTypes.put(xorString(xorChars("")), 11);
		bracketTypes.put(xorString(xorChars("")), 13);
		bracketTypes.put(xorString(xorChars("")), 12);
		bracketTypes.put(xorString(xorChars("")), 19);
		bracketTypes.put(xorString(xorChars("")), 18);
		bracketTypes.put(xorString(xorChars("")), 10);
		bracketTypes.put(xorString(xorChars("")), 6);
		bracketTypes.put(xorString(xorChars("")), 7);
		bracketTypes.put(xorString(xorChars("")), 23); 
		bracketTypes.put(xorString(xorChars("")), 22);
		bracketTypes.lock();
	}
	
    public SmartShape(Pdk fx, Version version)
    {
        super(fx, Extag.OT_SMART_SHAPE, version);
		this.fx = fx;
		this.version = version;
    }
	
	/**
	 * Set or reset the given bit in the <code>flag</code> field.
	 * 
	 * @param bit a mask with the bit to set for <code>set==true</code> or to reset for <code>set==false</code> set to 1.
	 * @param set specifies whether to set or reset the specified bit.
	 */
	private void setFlagBit(int bit, boolean set) {
		if (set)
			flag|=bit;
		else 
			flag&=(~bit);
	}
	
	private void setFlagBits(int mask, int value) {
		flag &= (~mask); // set all bits to 0 which are to be changed
		flag |= (value&mask); // set all to-be-changed bits to their new value
	}
	
	private void setFlag2Bits(short mask, short value) {
		flag2 &= (~mask); // set all bits to 0 which are to be changed
		flag2 |= (value&mask); // set all to-be-changed bits to their new value
	}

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

	/**
	 * Queries the <code>SS_FLAG_ENTRY_BASED</code> bit in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_ENTRY_BASED</code> bit of the flags.
	 */
	public boolean isEntryBased() {
		return (flag & SmartShape.SS_FLAG_ENTRY_BASED)!=0;
	}
	
	/**
	 * Sets the <code>SS_FLAG_ENTRY_BASED</code> bit in the flags of the SmartShape.
	 * 
	 * @param entryBased the value of the <code>SS_FLAG_ENTRY_BASED</code> bit will be set to this value.
	 */
	public void setEntryBased(boolean entryBased) {
		setFlagBit(SmartShape.SS_FLAG_ENTRY_BASED, entryBased);
	}
		
	/**
	 * Queries the <code>SS_FLAG_MAKE_HORZ</code> bit in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_MAKE_HORZ</code> bit of the flags.
	 */
	public boolean isMakeHorz() {
		return (flag & SmartShape.SS_FLAG_MAKE_HORZ)!=0;
	}
	
	/**
	 * Sets the <code>SS_FLAG_MAKE_HORZ</code> bit in the flags of the SmartShape.
	 * 
	 * @param makeHorz the value of the <code>SS_FLAG_MAKE_HORZ</code> bit will be set to this value.
	 */
	public void setMakeHorz(boolean makeHorz) {
		setFlagBit(SmartShape.SS_FLAG_MAKE_HORZ, makeHorz);
	}
	
	/**
	 * Queries the <code>SS_FLAG_PRESET_SHAPE</code> bit in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_PRESET_SHAPE</code> bit of the flags.
	 */
	public boolean isPresetShape() {
		return (flag & SmartShape.SS_FLAG_PRESET_SHAPE)!=0;
	}

	/**
	 * Sets the <code>SS_FLAG_PRESET_SHAPE</code> bit in the flags of the SmartShape.
	 * 
	 * @param presetShape the value of the <code>SS_FLAG_PRESET_SHAPE</code> bit will be set to this value.
	 */
	public void setPresetShape(boolean presetShape) {
		setFlagBit(SmartShape.SS_FLAG_PRESET_SHAPE, presetShape);
	}

	/**
	 * Queries the <code>SS_FLAG_PUSH_END_START</code> bit in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_PUSH_END_START</code> bit of the flags.
	 */
	public boolean isPushEndStart() {
		return (flag & SmartShape.SS_FLAG_PUSH_END_START)!=0;
	}

	/**
	 * Sets the <code>SS_FLAG_PUSH_END_START</code> bit in the flags of the SmartShape.
	 * 
	 * @param pushEndStart the value of the <code>SS_FLAG_PUSH_END_START</code> bit will be set to this value.
	 */
	public void setPushEndStart(boolean pushEndStart) {
		setFlagBit(SmartShape.SS_FLAG_PUSH_END_START, pushEndStart);
	}

	/**
	 * Queries the <code>SS_FLAG_ROTATE</code> bit in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_ROTATE</code> bit of the flags.
	 */
	public boolean isRotate() {
		return (flag & SmartShape.SS_FLAG_ROTATE)!=0;
	}

	/**
	 * Sets the <code>SS_FLAG_ROTATE</code> bit in the flags of the SmartShape.
	 * 
	 * @param rotate the value of the <code>SS_FLAG_ROTATE</code> bit will be set to this value.
	 */
	public void setRotate(boolean rotate) {
		setFlagBit(SmartShape.SS_FLAG_ROTATE, rotate);
	}

	/**
	 * Queries the <code>SS_FLAG_ENGRAVER_SLUR</code> bit field in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_ENGRAVER_SLUR</code> bit field of the flags.
	 */
	public int getEngraverSlur() {
		return (flag & SmartShape.SS_FLAG_ENGRAVER_SLUR);
	}

	/**
	 * Sets the <code>SS_FLAG_ENGRAVER_SLUR</code> bit field in the flags of the SmartShape.
	 * 
	 * @param engraverSlur the value of the <code>SS_FLAG_ENGRAVER_SLUR</code> bit field will be set to this value.
	 */
	public void setEngraverSlur(int engraverSlur) {
		setFlagBits(SmartShape.SS_FLAG_ENGRAVER_SLUR, engraverSlur);
	}

	/**
	 * Queries the <code>SS_FLAG_SLUR_AVOID_ACCI</code> bit field in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_SLUR_AVOID_ACCI</code> bit field of the flags.
	 */
	public int getSlurAvoidAcci() {
		return (flag & SmartShape.SS_FLAG_SLUR_AVOID_ACCI);
	}

	/**
	 * Sets the <code>SS_FLAG_SLUR_AVOID_ACCI</code> bit field in the flags of the SmartShape.
	 * 
	 * @param slurAvoidAcci the value of the <code>SS_FLAG_SLUR_AVOID_ACCI</code> bit field will be set to this value.
	 */
	public void setSlurAvoidAcci(int slurAvoidAcci) {
		setFlagBits(SmartShape.SS_FLAG_SLUR_AVOID_ACCI, slurAvoidAcci);
	}

	/**
	 * Queries the <code>SS_FLAG_YBREAK</code> bit field in the flags of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG_YBREAK</code> bit field of the flags.
	 */
	public int getYbreak() {
		return (flag & SmartShape.SS_FLAG_YBREAK);
	}

	/**
	 * Sets the <code>SS_FLAG_YBREAK</code> bit field in the flags of the SmartShape.
	 * 
	 * @param yBreak the value of the <code>SS_FLAG_YBREAK</code> bit field will be set to this value.
	 */
	public void setYbreak(int yBreak) {
		setFlagBits(SmartShape.SS_FLAG_YBREAK, yBreak);
	}

	/**
	 * Queries the <code>SS_FLAG2_LINE_PLACEMENT_BITS</code> bit field in the flags2 of the SmartShape.
	 * 
	 * @return the current value of the <code>SS_FLAG2_LINE_PLACEMENT_BITS</code> bit field of the flags2.
	 */
	public int getDir() {
		return (flag2 & SmartShape.SS_FLAG2_LINE_PLACEMENT_BITS);
	}

	/**
	 * Sets the <code>SS_FLAG2_LINE_PLACEMENT_BITS</code> bit field in the flags2 of the SmartShape.
	 * 
	 * @param dir the value of the <code>SS_FLAG2_LINE_PLACEMENT_BITS</code> bit field will be set to this value.
	 */
	public void setDir(short dir) {
		setFlag2Bits(SmartShape.SS_FLAG2_LINE_PLACEMENT_BITS, dir);
	}

	/**
	 * Queries the inst bit field in the endpoint of the endTermSeg of the SmartShape.
	 * 
	 * @return the current value of the inst bit field of the endpoint of the endTermSeg.
	 */
	public short getEndInst() {
		return endTermSeg.getEndPt().getInst();
	}

	/**
	 * Sets the inst bit field in the endpoint of the endTermSeg of the SmartShape.
	 * 
	 * @param instVal the value of the of the inst bit field of the endpoint of the endTermSeg will be set to this value.
	 */
	public void setEndInst(short instVal) {
		endTermSeg.getEndPt().setInst(instVal);
	}

	/**
	 * Queries the measure bit field in the endpoint of the endTermSeg of the SmartShape.
	 * 
	 * @return the current value of the measure bit field of the endpoint of the endTermSeg.
	 */
	public short getEndMeas() {
		return endTermSeg.getEndPt().getMeas();
	}

	/**
	 * Sets the measure bit field in the endpoint of the endTermSeg of the SmartShape.
	 * 
	 * @param measureVal the value of the of the measure bit field of the endpoint of the endTermSeg will be set to this value.
	 */
	public void setEndMeas(short measureVal) {
		endTermSeg.getEndPt().setMeas(measureVal);
	}

	/**
	 * Queries the edu/entry bit field in the endpoint of the endTermSeg of the SmartShape.
	 * 
	 * @return the current value of the edu/entry bit field of the endpoint of the endTermSeg.
	 */
	public int getEndEduEntry() {
		return endTermSeg.getEndPt().getEduOrEntry();
	}

	/**
	 * Sets the edu/entry bit field in the endpoint of the endTermSeg of the SmartShape.
	 * 
	 * @param eduEntryVal the value of the of the edu/entry bit field of the endpoint of the endTermSeg will be set to this value.
	 */
	public void setEndEduEntry(int eduEntryVal) {
		endTermSeg.getEndPt().setEduOrEntry(eduEntryVal);
	}

	/**
	 * Queries the on flag in the endPtAdj of the endTermSeg of the SmartShape.
	 * 
	 * @return the current value of the on flag of the endPtAdj of the endTermSeg.
	 */
	public boolean isEndEndPtAdjOn() {
		return endTermSeg.getEndPtAdj().isOn();
	}

	/**
	 * Sets the on flag in the endPtAdj of the endTermSeg of the SmartShape.
	 * 
	 * @param onVal the value of the of the on flag of the endPtAdj of the endTermSeg will be set to this value.
	 */
	public void setEndEndPtAdjOn(boolean onVal) {
		endTermSeg.getEndPtAdj().setOn(onVal);
	}

	/**
	 * Queries the on flag in the fullCtlPtAdj of the SmartShape.
	 * 
	 * @return the current value of the on flag of the fullCtlPtAdj.
	 */
	public boolean isFullCtlPtAdjOn() {
		return fullCtlPtAdj.isOn();
	}

	/**
	 * Sets the on flag in the fullCtlPtAdj of the SmartShape.
	 * 
	 * @param onVal the value of the of the on flag of the fullCtlPtAdj will be set to this value.
	 */
	public void setFullCtlPtAdjOn(boolean onVal) {
		fullCtlPtAdj.setOn(onVal);
	}

	/**
	 * Queries the inst bit field in the endpoint of the startTermSeg of the SmartShape.
	 * 
	 * @return the current value of the inst bit field of the endpoint of the startTermSeg.
	 */
	public short getStartInst() {
		return startTermSeg.getEndPt().getInst();
	}

	/**
	 * Sets the inst bit field in the endpoint of the startTermSeg of the SmartShape.
	 * 
	 * @param instVal the value of the of the inst bit field of the endpoint of the startTermSeg will be set to this value.
	 */
	public void setStartInst(short instVal) {
		startTermSeg.getEndPt().setInst(instVal);
	}

	/**
	 * Queries the measure bit field in the endpoint of the startTermSeg of the SmartShape.
	 * 
	 * @return the current value of the measure bit field of the endpoint of the startTermSeg.
	 */
	public short getStartMeas() {
		return startTermSeg.getEndPt().getMeas();
	}

	/**
	 * Sets the measure bit field in the endpoint of the startTermSeg of the SmartShape.
	 * 
	 * @param measureVal the value of the of the measure bit field of the endpoint of the startTermSeg will be set to this value.
	 */
	public void setStartMeas(short measureVal) {
		startTermSeg.getEndPt().setMeas(measureVal);
	}

	/**
	 * Queries the edu/entry bit field in the endpoint of the startTermSeg of the SmartShape.
	 * 
	 * @return the current value of the edu/entry bit field of the endpoint of the startTermSeg.
	 */
	public int getStartEduEntry() {
		return startTermSeg.getEndPt().getEduOrEntry();
	}

	/**
	 * Sets the edu/entry bit field in the endpoint of the startTermSeg of the SmartShape.
	 * 
	 * @param eduEntryVal the value of the of the edu/entry bit field of the endpoint of the startTermSeg will be set to this value.
	 */
	public void setStartEduEntry(int eduEntryVal) {
		startTermSeg.getEndPt().setEduOrEntry(eduEntryVal);
	}

	/**
	 * Queries the on flag in the endPtAdj of the startTermSeg of the SmartShape.
	 * 
	 * @return the current value of the on flag of the endPtAdj of the startTermSeg.
	 */
	public boolean isStartEndPtAdjOn() {
		return startTermSeg.getEndPtAdj().isOn();
	}

	/**
	 * Sets the on flag in the endPtAdj of the startTermSeg of the SmartShape.
	 * 
	 * @param onVal the value of the of the on flag of the endPtAdj of the startTermSeg will be set to this value.
	 */
	public void setStartEndPtAdjOn(boolean onVal) {
		startTermSeg.getEndPtAdj().setOn(onVal);
	}
	
	/**
	 * Tests if this entry is a bend shape. 
	 *  
	 * @return <code>true</code> if this entry is a bend shape, otherwise <code>false</code>.
	 */
	public boolean isBendShape() {
		return (shapeType==SmartShape.SS_TYPE_TAB_SLIDE || shapeType==SmartShape.SS_TYPE_GUITAR_BEND);
	}

	/**
	 * Returns the name of this entry's shape type.
	 *  
	 * @return the name of this entry's shape type.
	 */
	public String getShapeTypeName() {
		String shapeTypeStr = encodedStrings[12] + shapeType + "";
		if (shapeType<0 || shapeType>=shapeTypeNames.length)
			return shapeTypeStr;
		return shapeTypeNames[shapeType];
	}

	static public short getGlissandoLineID() {
		return glissandoLineID;
	}

	static public void setGlissandoLineID(short glissandoLineID) {
		SmartShape.glissandoLineID = glissandoLineID;
	}

	static public short getTabSlideLineID() {
		return tabSlideLineID;
	}

	static public void setTabSlideLineID(short tabSlideLineID) {
		SmartShape.tabSlideLineID = tabSlideLineID;
	}

	static public short getGuitarBendLineID() {
		return guitarBendLineID;
	}

	static public void setGuitarBendLineID(short guitarBendLineID) {
		SmartShape.guitarBendLineID = guitarBendLineID;
	}

	/**
	 * Tests if this entry is an octave shape. 
	 *  
	 * @return <code>true</code> if this entry is an octave shape, otherwise <code>false</code>.
	 */
	public boolean isOctaveShape() { 
		return (shapeType==SmartShape.SS_TYPE_8VA || shapeType==SmartShape.SS_TYPE_8VB
				|| shapeType==SmartShape.SS_TYPE_15MA || shapeType==SmartShape.SS_TYPE_15MB);
	}

	/**
	 * Set curve direction to over
	 */
	public void setCtrlOver() {
		try {
			short ctrlpt_flag = SmartShape.SS_OVER;
			SsCtlPtAdj ctl = startTermSeg.getCtlPtAdj();
			ctl.setFlag((short)0);
			ctl.setOn(true);
			ctl.setDirContext(ctrlpt_flag);
			ctrlpt_flag = ctl.getFlag();
			endTermSeg.getCtlPtAdj().setFlag(ctrlpt_flag);
			fullCtlPtAdj.setFlag(ctrlpt_flag);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, encodedStrings[18]);
		}
	}

	/**
	 * Set curve direction to under
	 */
	public void setCtrlUnder() {
		try {
			short ctrlpt_flag = SmartShape.SS_UNDER;
			SsCtlPtAdj ctl = startTermSeg.getCtlPtAdj();
			ctl.setFlag((short)0);
			ctl.setOn(true);
			ctl.setDirContext(ctrlpt_flag);
			// all on and flag settings are identical in start, end and full ctlpt
			ctrlpt_flag = ctl.getFlag();
			endTermSeg.getCtlPtAdj().setFlag(ctrlpt_flag);
			fullCtlPtAdj.setFlag(ctrlpt_flag);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, encodedStrings[13]);
		}
	}

	/**
	 * Set the control point's x position
	 */
	public void setCtrlX(short ctrlPtX) {
		try {
			startTermSeg.getCtlPtAdj().setX1offset(ctrlPtX);
			startTermSeg.getCtlPtAdj().setX2offset((short) -ctrlPtX); // note -1 * value works also but we need the short data type not int
			endTermSeg.getCtlPtAdj().setX1offset(ctrlPtX);
			endTermSeg.getCtlPtAdj().setX2offset((short) -ctrlPtX);
			fullCtlPtAdj.setX1offset(ctrlPtX);
			fullCtlPtAdj.setX2offset((short) -ctrlPtX);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, encodedStrings[14]);
		}
	}

	/**
	 * Set the control points y position
	 */
	public void setCtrlY(short ctrlPtY) {
		try {
			startTermSeg.getCtlPtAdj().setY1offset(ctrlPtY);
			startTermSeg.getCtlPtAdj().setY2offset(ctrlPtY);
			endTermSeg.getCtlPtAdj().setY1offset(ctrlPtY);
			endTermSeg.getCtlPtAdj().setY2offset(ctrlPtY);
			fullCtlPtAdj.setY1offset(ctrlPtY);
			fullCtlPtAdj.setY2offset(ctrlPtY);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, encodedStrings[11]);
		}
	}

	boolean create(short sItem)
	{
		return create(sItem, (short) 0);	
	}

	boolean load(short iItem)
	{
		return load(iItem, (short) 0);
	}

	boolean previous(short sItem)
	{
		return previous(sItem, (short) 0);
	}

	boolean next(short sItem)
	{
		return next(sItem, (short) 0);
	}
    /**
     * Returns the notehead shape element of this shape, built from its custom line style.
     * The text of the line is left out when <code>timelinePrintIntermediate</code> is set.
     */
    public Element getNoteheadShapeTag(Document xmlDocument, boolean timelinePrintIntermediate) {
    	try {
			Element noteheadShape;

			String style;
			// fall back to the default line style of the shape type when none is set
			short lineIndex = ssLineStyleID;
            switch (shapeType) {
            case SS_TYPE_GLISSANDO: 
            	style = encodedStrings[10];
                if (lineIndex==0) lineIndex = SmartShape.getGlissandoLineID();
            	break;
            case SS_TYPE_ALT_NOTATION_DASHES:
                style = encodedStrings[0];
                if (lineIndex==0) lineIndex = SmartShape.getTabSlideLineID();
                break;
            case SS_TYPE_GUITAR_BEND:
                return xmlDocument.createElement(encodedStrings[5]);
            case SS_TYPE_TAB_SLIDE:
            	style = encodedStrings[5];
				if (lineIndex==0) lineIndex = SmartShape.getGuitarBendLineID();
            	break;
            default:
            	return null;
            }
            
            // create notehead shape object and set the children of this object
			CustomLineDefinition customLineDefinition = new CustomLineDefinition(fx, getVersion());
			if (!customLineDefinition.load(lineIndex)) return xmlDocument.createElement(style);

			String text = RawText.getParsedText(fx, version, Extag.TX_SMART_SHAPE, customLineDefinition.getCenterFullTextID());
			// no text for intermediate notes and for this shape type
			if (text.length() > 0 && !timelinePrintIntermediate && shapeType != SS_TYPE_TAB_SLIDE) {
				noteheadShape = DomTools.createTextElement(xmlDocument, style, text);
			} else {
				noteheadShape = xmlDocument.createElement(style);
			}

			// set line style attribute
			switch (customLineDefinition.getLineType()) { 
			case 0:
				if (shapeType != SS_TYPE_TAB_SLIDE)
			    	noteheadShape.setAttribute(encodedStrings[8], encodedStrings[3]);
			    return noteheadShape; 
			case 1:
				noteheadShape.setAttribute(encodedStrings[8], encodedStrings[7]);
                return noteheadShape;
			case 2:
			    // fall out to detail check
			    break;
			default: // continue without line style attribute
			    return noteheadShape;
			}
		    switch (customLineDefinition.getLineTypeInfo()) { 
			case 46: // dot .......
				noteheadShape.setAttribute(encodedStrings[8], encodedStrings[2]);
				return noteheadShape;
			case 32: // space
				break;
			case 126: // ~~~~~~~
                noteheadShape.setAttribute(encodedStrings[8], encodedStrings[1]);
                return noteheadShape;
			default: // unknown line pattern
			    return null;
			}
			String lowerText = text.trim().toLowerCase();
			if (lowerText.equals("")) {
				if (timelinePrintIntermediate) 
					return xmlDocument.createElement(encodedStrings[9]);
				return DomTools.createTextElement(xmlDocument, encodedStrings[9], text);
			}
			if (lowerText.equals("")) {
				if (timelinePrintIntermediate) 
					return xmlDocument.createElement(encodedStrings[4]);
				return DomTools.createTextElement(xmlDocument, encodedStrings[4], text);
			}	
	        return null;
			
		} catch (Exception e) {
			throw new DoletRuntimeException(e, encodedStrings[6]);
		}
    }
    
    /**
     * Returns the start line type corresponding to a given line shape and start shape.
     * @param lineShape  the shape of the line.
     * @param startShape the shape of the start of the line.
     * @return the start line type
     */
    public static short getStartLineType(String lineShape, String startShape)
    {
    	try {
			if (lineShape.equals(encodedStrings[7])) {
			    if (startShape.equals(encodedStrings[16])) {
			    	return 23;  	}
			    else if (startShape.equals(encodedStrings[15])){
			    	return 10; 	}
				else {
			    	return 22;}
			}
			else {
			    if (startShape.equals(encodedStrings[16]))
			    	return 19;
			    else if (startShape.equals(encodedStrings[15])) {
			    	return 11;	}
				else {
			    	return 18;	}
			}
    	} catch (Exception e) {
			throw new DoletRuntimeException(e, encodedStrings[17]);
    	}
    }

    /**
     * Returns the end line type corresponding to a given bracket shape.
     * @param lineShape  the shape of the bracket.
     * @return the end line type
     */
    public static short getEndLineType(String lineShape)
    {
        return (short) bracketTypes.get(lineShape);
    }

    // bits of flag and flag2
    private static final int SS_FLAG_PRESET_SHAPE = 1 << 15;
    private static final int SS_FLAG_ROTATE = 1 << 29;
    private static final int SS_FLAG_ENTRY_BASED = 1 << 30;
    private static final int SS_FLAG_MAKE_HORZ = 1 << 10;
    private static final int SS_FLAG_PUSH_END_START = 1 << 9;
    private static final int SS_FLAG_YBREAK = 3 << 0;
    private static final int SS_FLAG_SLUR_AVOID_ACCI = 3 << 2;
    private static final int SS_FLAG_ENGRAVER_SLUR = 3 << 4;
    private static final short SS_FLAG2_LINE_PLACEMENT_BITS = 3 << 12;
    private static final int SS_OVER = (1 << 9);
    private static final int SS_UNDER = (1 << 8);

    // shape types
    private static final short SS_TYPE_8VA = 4;
    private static final short SS_TYPE_8VB = 5;
    private static final short SS_TYPE_15MA = 20;
    private static final short SS_TYPE_15MB = 21;
    private static final short SS_TYPE_GLISSANDO = 25;
    private static final short SS_TYPE_ALT_NOTATION_DASHES = 26;
    private static final short SS_TYPE_GUITAR_BEND = 27;
    private static final short SS_TYPE_TAB_SLIDE = 28;
	
	private static short glissandoLineID; // default custom line for glissandos without a line style
    private static short tabSlideLineID; // default custom line for shape type 26 without a line style
    private static short guitarBendLineID; // default custom line for shape type 28 without a line style

    // encoded string constants
    private static String[] encodedStrings = {
		xorString(xorChars("")), // 0
		xorString(xorChars("")), // 1 
		xorString(xorChars("")), // 2
    	xorString(xorChars("")), // 3
		xorString(xorChars("")), // 4
		xorString(xorChars("")), // 5
    	xorString(xorChars("")), // 6
    	xorString(xorChars("")), // 7
    	xorString(xorChars("")), // 8
		xorString(xorChars("")), // 9
		xorString(xorChars("")), // 10
		xorString(xorChars("")), // 11
		xorString(xorChars("")), // 12
		xorString(xorChars("")), // 13
		xorString(xorChars("")), // 14
		xorString(xorChars("")), // 15
		xorString(xorChars("")), // 16
		xorString(xorChars("")), // 17
		xorString(xorChars("")), // 18
    };

	/*
	 * first decoding step: flips the single character of a one-character string
	 */
	private static char[] xorChars(String raw) {
		char[] chars = raw.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x5f;
		}
		return chars;
	}

	/*
	 * second decoding step: xors all characters with a rotating key
	 */
	private static String xorString(char[] xored) {

		char[] chars = xored;
		for( int i = 0; i<chars.length; i++) {
			switch (i%5) {
				case 0:
					chars[i] ^= 'P';
					break;
				case 1:
					chars[i] ^= 'o';
					break;
				case 2:
					chars[i] ^= 'p';
					break;
				case 3:
					chars[i] ^= 0x0a;
					break;
				default: //case 4:
					chars[i] ^= '_';
					break;
			}
		}
		return new String(chars).intern(); 
	}


}
