/*
 * Holds the settings of one custom line definition as short fields and converts them to and from a
 * marker-based text form. createFromXml parses a text, fills a new instance by direct assignment
 * or through fillBracket or fillTrill, creates any RawText pieces the fields point to by number,
 * and then calls create. getName, getXmlLineType and getXmlLineEnd work the other way, turning the
 * fields and the loaded texts back into strings drawn from the same masked strings table. Two
 * static Shape templates, built by the first constructor call, let isPedalChangeStart and
 * isPedalChangeEnd recognise shape-based end points. The fromXml helper is shared state: it
 * supplies default thicknesses, dash and hook sizes and fonts, and it caches the number of a
 * reusable bracket text.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Document;

/**
 * Final Data Object for Custom Line Definition
 */

final class CustomLineDefinition extends OtherNoInci {



	/**
	 * Chooses the drawing mode used in this class. 0 uses only a thickness in lineTypeInfo, 1 also
	 * uses dash length and dash space, and 2 uses a font size plus one of the fixed values in
	 * lineTypeInfo.
	 */
	private short lineType = 0;
	/**
	 * For lineType 0 and 1 this is the thickness taken from fromXml. For lineType 2 it is one of
	 * 126, 46 or 32, which are the only values getXmlLineType maps back to a name.
	 */
	private short lineTypeInfo = 0;
	/**
	 * This class only assigns it for lineType 1, where it receives the default dash length.
	 */
	private short fontIDLength = 0;
	/**
	 * Receives the dash space for lineType 1, or the music font size when fillBracket or fillTrill
	 * sets lineType 2.
	 */
	private short fontSizeSpace = 0;
	private short efx = 0;
	/**
	 * Set together with baselineAdjustLo, as the pair -1 and -88, by fillTrill and by the
	 * verb-text path in createFromXml.
	 */
	private short baselineAdjustHi = 0;
	private short baselineAdjustLo = 0;
	/**
	 * End point style for each end. 0 means plain or text, 1 means arrow data of 1, 2 means a
	 * Shape whose number is held in the Lo arrow field, and 3 means a hook whose signed length is
	 * held in Lo, with Hi set to -1 for the negative variant.
	 */
	private short endPointStyleStart = 0;
	private short endPointStyleEnd = 0;
	/**
	 * The meaning of the Lo and Hi pair depends on the matching end point style. Style 3 stores 64
	 * times the hook length, and style 2 stores the number passed to Shape.load.
	 */
	private short startArrowDataLo = 0;
	private short startArrowDataHi = 0;
	private short endArrowDataLo = 0;
	private short endArrowDataHi = 0;
	/**
	 * The bit values set in this class are 1, 2 (set whenever a left start text is attached) and 4
	 * (set whenever a right end text is attached).
	 */
	private short flag = 0;
	/**
	 * Text IDs are RawText numbers. Every check in this class treats a value of 0 or below as no
	 * text.
	 */
	private short leftStartTextID = 0;
	private short leftContTextID = 0;
	private short rightEndTextID = 0;
	private short centerFullTextID = 0;
	private short centerAbbrTextID = 0;
	/**
	 * Per-text offsets. For example, leftStartTextVert becomes -8 for a bracket text, -4 for a
	 * label and 0, 117 or 88 for a trill, and centerFullTextVert becomes 7 for verb text.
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
	 * Set to 6 whenever a label text is placed at the start.
	 */
	private short lineAdjustStartHoriz = 0;
	private short lineAdjustStartVert = 0;
	private short lineAdjustEndHoriz = 0;
	private short lineAdjustEndVert = 0;
	private short lineAdjustContinueHoriz = 0;
	/**
	 * Kept so that the RawText, Shape and MusicText objects this class creates later use the same
	 * fx that was passed to the superclass.
	 */
	private final Pdk fx;
	private final Version version;
	
	
	
	public CustomLineDefinition(Pdk fx, Version version)
	{
		super(fx, Extag.OT_CUSTOM_LINE_DEFINITION, version);
		this.fx = fx;
		this.version = version;
		
		// The templates are static, so the first instance builds them with its own fx and every
		// later instance reuses them. The null checks stop later constructions from rebuilding
		// them.
		if (pedalChangeStartArrow == null) initializePedalChangeStartArrow();
		if (pedalChangeEndArrow == null) initializePedalChangeEndArrow();
	}



	public short getBaselineAdjustHi()
	{
		return baselineAdjustHi;
	}


	public void setBaselineAdjustHi(short baselineAdjustHi)
	{
		this.baselineAdjustHi = baselineAdjustHi;
	}


	public short getBaselineAdjustLo()
	{
		return baselineAdjustLo;
	}


	public void setBaselineAdjustLo(short baselineAdjustLo)
	{
		this.baselineAdjustLo = baselineAdjustLo;
	}


	public short getCenterAbbrTextHoriz()
	{
		return centerAbbrTextHoriz;
	}


	public void setCenterAbbrTextHoriz(short centerAbbrTextHoriz)
	{
		this.centerAbbrTextHoriz = centerAbbrTextHoriz;
	}


	public short getCenterAbbrTextID()
	{
		return centerAbbrTextID;
	}


	public void setCenterAbbrTextID(short centerAbbrTextID)
	{
		this.centerAbbrTextID = centerAbbrTextID;
	}


	public short getCenterAbbrTextVert()
	{
		return centerAbbrTextVert;
	}


	public void setCenterAbbrTextVert(short centerAbbrTextVert)
	{
		this.centerAbbrTextVert = centerAbbrTextVert;
	}


	public short getCenterFullTextHoriz()
	{
		return centerFullTextHoriz;
	}


	public void setCenterFullTextHoriz(short centerFullTextHoriz)
	{
		this.centerFullTextHoriz = centerFullTextHoriz;
	}


	public short getCenterFullTextID()
	{
		return centerFullTextID;
	}


	public void setCenterFullTextID(short centerFullTextID)
	{
		this.centerFullTextID = centerFullTextID;
	}


	public short getCenterFullTextVert()
	{
		return centerFullTextVert;
	}


	public void setCenterFullTextVert(short centerFullTextVert)
	{
		this.centerFullTextVert = centerFullTextVert;
	}


	public short getEfx()
	{
		return efx;
	}


	public void setEfx(short efx)
	{
		this.efx = efx;
	}


	public short getEndArrowDataHi()
	{
		return endArrowDataHi;
	}


	public void setEndArrowDataHi(short endArrowDataHi)
	{
		this.endArrowDataHi = endArrowDataHi;
	}


	public short getEndArrowDataLo()
	{
		return endArrowDataLo;
	}


	public void setEndArrowDataLo(short endArrowDataLo)
	{
		this.endArrowDataLo = endArrowDataLo;
	}


	public short getEndPointStyleEnd()
	{
		return endPointStyleEnd;
	}


	public void setEndPointStyleEnd(short endPointStyleEnd)
	{
		this.endPointStyleEnd = endPointStyleEnd;
	}


	public short getEndPointStyleStart()
	{
		return endPointStyleStart;
	}


	public void setEndPointStyleStart(short endPointStyleStart)
	{
		this.endPointStyleStart = endPointStyleStart;
	}


	public short getFlag()
	{
		return flag;
	}


	public void setFlag(short flag)
	{
		this.flag = flag;
	}


	public short getFontIDLength()
	{
		return fontIDLength;
	}


	public void setFontIDLength(short fontIDLength)
	{
		this.fontIDLength = fontIDLength;
	}


	public short getFontSizeSpace()
	{
		return fontSizeSpace;
	}


	public void setFontSizeSpace(short fontSizeSpace)
	{
		this.fontSizeSpace = fontSizeSpace;
	}


	public short getLeftContTextHoriz()
	{
		return leftContTextHoriz;
	}


	public void setLeftContTextHoriz(short leftContTextHoriz)
	{
		this.leftContTextHoriz = leftContTextHoriz;
	}


	public short getLeftContTextID()
	{
		return leftContTextID;
	}


	public void setLeftContTextID(short leftContTextID)
	{
		this.leftContTextID = leftContTextID;
	}


	public short getLeftContTextVert()
	{
		return leftContTextVert;
	}


	public void setLeftContTextVert(short leftContTextVert)
	{
		this.leftContTextVert = leftContTextVert;
	}


	public short getLeftStartTextHoriz()
	{
		return leftStartTextHoriz;
	}


	public void setLeftStartTextHoriz(short leftStartTextHoriz)
	{
		this.leftStartTextHoriz = leftStartTextHoriz;
	}


	public short getLeftStartTextID()
	{
		return leftStartTextID;
	}


	public void setLeftStartTextID(short leftStartTextID)
	{
		this.leftStartTextID = leftStartTextID;
	}


	public short getLeftStartTextVert()
	{
		return leftStartTextVert;
	}


	public void setLeftStartTextVert(short leftStartTextVert)
	{
		this.leftStartTextVert = leftStartTextVert;
	}


	public short getLineAdjustContinueHoriz()
	{
		return lineAdjustContinueHoriz;
	}


	public void setLineAdjustContinueHoriz(short lineAdjustContinueHoriz)
	{
		this.lineAdjustContinueHoriz = lineAdjustContinueHoriz;
	}


	public short getLineAdjustEndHoriz()
	{
		return lineAdjustEndHoriz;
	}


	public void setLineAdjustEndHoriz(short lineAdjustEndHoriz)
	{
		this.lineAdjustEndHoriz = lineAdjustEndHoriz;
	}


	public short getLineAdjustEndVert()
	{
		return lineAdjustEndVert;
	}


	public void setLineAdjustEndVert(short lineAdjustEndVert)
	{
		this.lineAdjustEndVert = lineAdjustEndVert;
	}


	public short getLineAdjustStartHoriz()
	{
		return lineAdjustStartHoriz;
	}


	public void setLineAdjustStartHoriz(short lineAdjustStartHoriz)
	{
		this.lineAdjustStartHoriz = lineAdjustStartHoriz;
	}


	public short getLineAdjustStartVert()
	{
		return lineAdjustStartVert;
	}


	public void setLineAdjustStartVert(short lineAdjustStartVert)
	{
		this.lineAdjustStartVert = lineAdjustStartVert;
	}


	public short getLineType()
	{
		return lineType;
	}


	public void setLineType(short lineType)
	{
		this.lineType = lineType;
	}


	public short getLineTypeInfo()
	{
		return lineTypeInfo;
	}


	public void setLineTypeInfo(short lineTypeInfo)
	{
		this.lineTypeInfo = lineTypeInfo;
	}


	public short getRightEndTextHoriz()
	{
		return rightEndTextHoriz;
	}


	public void setRightEndTextHoriz(short rightEndTextHoriz)
	{
		this.rightEndTextHoriz = rightEndTextHoriz;
	}


	public short getRightEndTextID()
	{
		return rightEndTextID;
	}


	public void setRightEndTextID(short rightEndTextID)
	{
		this.rightEndTextID = rightEndTextID;
	}


	public short getRightEndTextVert()
	{
		return rightEndTextVert;
	}


	public void setRightEndTextVert(short rightEndTextVert)
	{
		this.rightEndTextVert = rightEndTextVert;
	}


	public short getStartArrowDataHi()
	{
		return startArrowDataHi;
	}


	public void setStartArrowDataHi(short startArrowDataHi)
	{
		this.startArrowDataHi = startArrowDataHi;
	}


	public short getStartArrowDataLo()
	{
		return startArrowDataLo;
	}


	public void setStartArrowDataLo(short startArrowDataLo)
	{
		this.startArrowDataLo = startArrowDataLo;
	}
	
	
	
	/**
	 * Stay null until the first constructor call. The pedal-change tests compare loaded shapes
	 * against these templates.
	 */
	private static Shape pedalChangeStartArrow = null;
	private static Shape pedalChangeEndArrow = null;
	
	/**
	 * Filled at class load and read only in getName, where the key is a trimmed centre text.
	 */
	private static final StringStringHashMap hammerPulls = new StringStringHashMap();
	
	static
	{
		hammerPulls.put("", decodeString(xorChars("")));
		hammerPulls.put("", decodeString(xorChars("")));
		hammerPulls.put("", decodeString(xorChars("")));
		hammerPulls.put("", decodeString(xorChars("")));
		// lock() is called after every entry has been put, so the map is complete before any
		// lookup.
		hammerPulls.lock();
	}
	
	/**
	 * Builds a path of 9 instructions and 22 data words. The third PathInst argument is the offset
	 * of that instruction's first data word and equals the previous offset plus the previous
	 * count: 0+11=11, 11+1=12, 12+2=14, then 16, 18, 20 and 22. The sizes passed to Shape(fx, 9,
	 * 22) must match, so adding an instruction means raising both counts and shifting the later
	 * offsets.
	 */
	private void initializePedalChangeStartArrow()
	{
		try
		{
			pedalChangeStartArrow = new Shape(fx, 9, 22);
			// START_OBJECT owns the eleven data words at offsets 0 through 10.
			pedalChangeStartArrow.setPathInst(0, new PathInst(Etag.ST_START_OBJECT.getValue(), 11, 0));
			pedalChangeStartArrow.setPathData(0, new PathData((short)-12));
			pedalChangeStartArrow.setPathData(1, new PathData((short)0));
			pedalChangeStartArrow.setPathData(2, new PathData((short)-12));
			pedalChangeStartArrow.setPathData(3, new PathData((short)0));
			pedalChangeStartArrow.setPathData(4, new PathData((short)12));
			pedalChangeStartArrow.setPathData(5, new PathData((short)-24));
			pedalChangeStartArrow.setPathData(6, new PathData((short)1000));
			pedalChangeStartArrow.setPathData(7, new PathData((short)1000));
			pedalChangeStartArrow.setPathData(8, new PathData((short)0));
			pedalChangeStartArrow.setPathData(9, new PathData((short)0));
			pedalChangeStartArrow.setPathData(10, new PathData((short)0));
			pedalChangeStartArrow.setPathInst(1, new PathInst(Etag.ST_LINE_WIDTH.getValue(), 1, 11));
			pedalChangeStartArrow.setPathData(11, new PathData((short)224));
			pedalChangeStartArrow.setPathInst(2, new PathInst(Etag.ST_RMOVE_TO.getValue(), 2, 12));
			pedalChangeStartArrow.setPathData(12, new PathData((short)0));
			pedalChangeStartArrow.setPathData(13, new PathData((short)0));
			pedalChangeStartArrow.setPathInst(3, new PathInst(Etag.ST_SET_DASH.getValue(), 2, 14));
			pedalChangeStartArrow.setPathData(14, new PathData((short)18));
			pedalChangeStartArrow.setPathData(15, new PathData((short)0));
			// Three relative line steps follow, (0,0), (12,-24) and (12,24). The stroke leaves its
			// start by -24 in the second coordinate and returns to it, ending 24 units along the
			// first coordinate.
			pedalChangeStartArrow.setPathInst(4, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 16));
			pedalChangeStartArrow.setPathData(16, new PathData((short)0));
			pedalChangeStartArrow.setPathData(17, new PathData((short)0));
			pedalChangeStartArrow.setPathInst(5, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 18));
			pedalChangeStartArrow.setPathData(18, new PathData((short)12));
			pedalChangeStartArrow.setPathData(19, new PathData((short)-24));
			pedalChangeStartArrow.setPathInst(6, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 20));
			pedalChangeStartArrow.setPathData(20, new PathData((short)12));
			pedalChangeStartArrow.setPathData(21, new PathData((short)24));
			// STROKE and the ZERO entry take no data, so both point at offset 22, one past the
			// last data word.
			pedalChangeStartArrow.setPathInst(7, new PathInst(Etag.ST_STROKE.getValue(), 0, 22));
			pedalChangeStartArrow.setPathInst(8, new PathInst(Etag.ZERO.getValue(), 0, 22));
		}
		catch (Exception x)
		{
			// Any failure while building the template is rethrown as DoletRuntimeException with
			// message strings[46].
			throw new DoletRuntimeException(x, strings[46]);
		}

	}


	/**
	 * Uses the same instruction layout and offsets as the start template. It differs only in data
	 * words 3, 5, 19 and 21, so its steps are (12,24) and then (12,-24).
	 */
	private void initializePedalChangeEndArrow()
	{
		try
		{
			pedalChangeEndArrow = new Shape(fx, 9, 22);
			pedalChangeEndArrow.setPathInst(0, new PathInst(Etag.ST_START_OBJECT.getValue(), 11, 0));
			pedalChangeEndArrow.setPathData(0, new PathData((short)-12));
			pedalChangeEndArrow.setPathData(1, new PathData((short)0));
			pedalChangeEndArrow.setPathData(2, new PathData((short)-12));
			pedalChangeEndArrow.setPathData(3, new PathData((short)24));
			pedalChangeEndArrow.setPathData(4, new PathData((short)12));
			pedalChangeEndArrow.setPathData(5, new PathData((short)0));
			pedalChangeEndArrow.setPathData(6, new PathData((short)1000));
			pedalChangeEndArrow.setPathData(7, new PathData((short)1000));
			pedalChangeEndArrow.setPathData(8, new PathData((short)0));
			pedalChangeEndArrow.setPathData(9, new PathData((short)0));
			pedalChangeEndArrow.setPathData(10, new PathData((short)0));
			pedalChangeEndArrow.setPathInst(1, new PathInst(Etag.ST_LINE_WIDTH.getValue(), 1, 11));
			pedalChangeEndArrow.setPathData(11, new PathData((short)224));
			pedalChangeEndArrow.setPathInst(2, new PathInst(Etag.ST_RMOVE_TO.getValue(), 2, 12));
			pedalChangeEndArrow.setPathData(12, new PathData((short)0));
			pedalChangeEndArrow.setPathData(13, new PathData((short)0));
			pedalChangeEndArrow.setPathInst(3, new PathInst(Etag.ST_SET_DASH.getValue(), 2, 14));
			pedalChangeEndArrow.setPathData(14, new PathData((short)18));
			pedalChangeEndArrow.setPathData(15, new PathData((short)0));
			pedalChangeEndArrow.setPathInst(4, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 16));
			pedalChangeEndArrow.setPathData(16, new PathData((short)0));
			pedalChangeEndArrow.setPathData(17, new PathData((short)0));
			pedalChangeEndArrow.setPathInst(5, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 18));
			pedalChangeEndArrow.setPathData(18, new PathData((short)12));
			pedalChangeEndArrow.setPathData(19, new PathData((short)24));
			pedalChangeEndArrow.setPathInst(6, new PathInst(Etag.ST_RLINE_TO.getValue(), 2, 20));
			pedalChangeEndArrow.setPathData(20, new PathData((short)12));
			pedalChangeEndArrow.setPathData(21, new PathData((short)-24));
			pedalChangeEndArrow.setPathInst(7, new PathInst(Etag.ST_STROKE.getValue(), 0, 22));
			pedalChangeEndArrow.setPathInst(8, new PathInst(Etag.ZERO.getValue(), 0, 22));
		}
		catch (Exception x)
		{
			// The failure message here is strings[0].
			throw new DoletRuntimeException(x, strings[0]);
		}

	}

	
	
	/**
	 * Fills the line, start-end, end-end and label settings from four separate tokens. It returns
	 * false as soon as a RawText cannot be created; createFromXml then skips create and returns
	 * null.
	 */
	private boolean fillBracket(String line, String start, String end, String label, FinaleFromXml fromXml)
	{
		try
		{
			boolean ok = true;
			// A line token that matches none of the four names falls to the final else, which
			// gives the same result as strings[43].
			if (line.equals(strings[43]))
			{
				lineType = 0;
				lineTypeInfo = fromXml.getDefaultLineThickness();
			}
			else if (line.equals(strings[45]))
			{
				lineType = 1;
				lineTypeInfo = fromXml.getDefaultLineThickness();
				fontIDLength = fromXml.getDefaultDashLength();
				fontSizeSpace = fromXml.getDefaultDashSpace();
			}
			else if (line.equals(strings[41]))
			{
				lineType = 2;
				// 126 and 46 are the values getXmlLineType maps back to strings[41] and
				// strings[42].
				lineTypeInfo = 126;
				fontSizeSpace = fromXml.getMusicFont().getSize();
			}
			else if (line.equals(strings[42]))
			{
				lineType = 2;
				lineTypeInfo = 46;
				fontSizeSpace = fromXml.getMusicFont().getSize();
			}
			else
			{
				lineType = 0;
				lineTypeInfo = fromXml.getDefaultLineThickness();
			}

			if (start.equals(strings[38]))
			{
				endPointStyleStart = 0;
			}
			else if (start.equals(strings[35]))
			{
				endPointStyleStart = 1;
				startArrowDataLo = 1;
			}
			else if (start.equals(strings[39]))
			{
				endPointStyleStart = 3;
				// Example: a hook length of 3 gives 192, and the strings[40] variant gives -192
				// with Hi set to -1. The product is cast to short, so 64 times 512 (32768) wraps
				// to -32768.
				startArrowDataLo = (short)(64 * fromXml.getDefaultHookLength());
			}
			else if (start.equals(strings[40]))
			{
				endPointStyleStart = 3;
				startArrowDataLo = (short)(-64 * fromXml.getDefaultHookLength());
				startArrowDataHi = -1;
			}
			else if (start.equals(strings[37]))
			{
				endPointStyleStart = 0;
				// The bracket text number cached in fromXml is shared by every definition built
				// with the same fromXml. Only the first definition that needs the text creates it,
				// and later ones reuse its number.
				short id = fromXml.getBothBracketTextID();
				if (id > 0)
				{
					leftStartTextID = id;
				}
				else
				{
					RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
					rawText.setText(fromXml.getTextFont().carets() + "");
					// The guard means that, once one creation has failed, no further RawText is
					// created in this call.
					if (ok) ok = rawText.create((short)-1);
					if (ok)
					{
						id = rawText.getRawTextNumber();
						leftStartTextID = id;
						fromXml.setBothBracketTextID(id);
					}
				}
				// leftStartTextID stays 0 if creation failed, so the offset and flag are applied
				// only when a text actually exists. setFlag((short)2) replaces the flag value,
				// which is still 0 at this point.
				if (leftStartTextID > 0)
				{
					leftStartTextVert = -8;
					setFlag((short)2);
				}
			}
			else
				endPointStyleStart = 0;

			if (end.equals(strings[38]))
			{
				endPointStyleEnd = 0;
			}
			else if (end.equals(strings[35]))
			{
				endPointStyleEnd = 1;
				endArrowDataLo = 1;
			}
			else if (end.equals(strings[39]))
			{
				endPointStyleEnd = 3;
				endArrowDataLo = (short)(64 * fromXml.getDefaultHookLength());
			}
			else if (end.equals(strings[40]))
			{
				endPointStyleEnd = 3;
				endArrowDataLo = (short)(-64 * fromXml.getDefaultHookLength());
				endArrowDataHi = -1;
			}
			else if (end.equals(strings[37]))
			{
				endPointStyleEnd = 0;
				short id = fromXml.getBothBracketTextID();
				if (id > 0)
				{
					rightEndTextID = id;
				}
				else
				{
					RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
					rawText.setText(fromXml.getTextFont().carets() + "");
					if (ok) ok = rawText.create((short)-1);
					if (ok)
					{
						id = rawText.getRawTextNumber();
						rightEndTextID = id;
						fromXml.setBothBracketTextID(id);
					}
				}
				if (rightEndTextID > 0)
				{
					rightEndTextVert = -8;
					// The OR keeps the start bit. For example, text at both ends gives 2 | 4 = 6.
					setFlag((short)(getFlag() | 4));					
				}
			}
			else
				endPointStyleEnd = 0;

			// A non-empty label gets its own RawText, whose number overwrites leftStartTextID. If
			// a start bracket text was already set, strings[50] is appended to the label first.
			if (label.length() > 0)
			{
				String text = label;
				if (leftStartTextID > 0) text += strings[50];
				RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
				rawText.setText(text);
				if (ok) ok = rawText.create((short)-1);
				if (ok)
				{
					short id = rawText.getRawTextNumber();
					leftStartTextID = id;
					leftStartTextVert = -4;
					lineAdjustStartHoriz = 6;
					setFlag((short)(getFlag() | 2));	
				}
			}
			
			return ok;
		}
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[49]);
		}
	}


	/**
	 * Builds one string in the music font: the font carets, then an optional start symbol wrapped
	 * in strings[27], strings[30] and strings[28], then the trill symbol, then an optional end
	 * symbol. Text stored as a single RawText becomes the left start text.
	 */
	private boolean fillTrill(String start, String end, FinaleFromXml fromXml)
	{
		try
		{
			DefaultFontPrefs fontPrefs = fromXml.getMusicFont();
			StringBuffer msb = new StringBuffer(fontPrefs.carets());
			char trillSymbol = MusicChar.getSymbol(strings[29]);
			int y = 0;

			if (start.length() > 0)
			{
				char c = 0;
				c = MusicChar.getSymbol(start);
				if (c > (char)0) 
				{
					msb.append(strings[27]);
					msb.append(c);
					msb.append(strings[30]);
					msb.append(strings[28]);
					// y is the later vertical offset. It is 117 with a known start symbol only, 88
					// whenever the end symbol is known, and 0 when neither symbol is found.
					y = 117;
				}
				// A start name whose symbol is not found still takes this branch, so the output
				// gets strings[31] and the trill symbol but no start symbol.
				msb.append(strings[31]);
				msb.append(trillSymbol);
			}
			else
			{
				if (end.length() > 0)
				{
					msb.append(strings[32]);
					msb.append(trillSymbol);
				}
				else
					msb.append(trillSymbol);
			}

			if (end.length() > 0)
			{
				char c = 0;
				c = MusicChar.getSymbol(end);
				if (c > (char)0) 
				{
					msb.append(strings[30]);
					msb.append(strings[28]);
					// The separator chosen before the end symbol depends on whether a start name
					// was given, not on whether its symbol was found.
					if (start.length() > 0)
					{
						msb.append(strings[34]);
					}
					else
					{
						msb.append(strings[26]);
					}
					msb.append(c);
					y = 88;
				}
			}

			RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
			rawText.setText(msb.toString());
			boolean ok = rawText.create((short)-1);
			if (ok)
			{
				// lineType 2 with 126 matches the strings[41] case in fillBracket, so
				// getXmlLineType reports strings[41] for trills as well. The two setFlag calls
				// leave the flag at 3.
				lineType = 2;
				lineTypeInfo = 126;
				fontSizeSpace = fontPrefs.getSize();
				leftStartTextID = rawText.getRawTextNumber();
				setFlag((short)2);
				setFlag((short)(getFlag() | 1));
				baselineAdjustHi = -1;
				baselineAdjustLo = -88;
				leftStartTextVert = (short)y;	
			}
			return ok;
		}
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[33]);
		}
	}


	/**
	 * Only style 2 can match. The shape numbered by startArrowDataLo is loaded and compared with
	 * equals against the static template, and the method returns false when the load fails. The
	 * template is always built before this runs, because the constructor builds it.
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
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[47]);
		}
	}


	/**
	 * Same test as isPedalChangeStart, applied to the end style, endArrowDataLo and the end
	 * template.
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
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[48]);
		}
	}


	/**
	 * Reverses the line mapping in fillBracket. With lineType 2, a lineTypeInfo other than 126, 46
	 * or 32 falls through to default and gives "", and so does any lineType above 2. The value 32
	 * maps to strings[38] and is the value the verb-text path of createFromXml stores.
	 */
	public String getXmlLineType()
	{
		try
		{
			switch (lineType)
			{
			case 0:
				return strings[43];
			case 1:
				return strings[45];
			case 2:
				switch (lineTypeInfo)
				{
				case 126:
					return strings[41];
				case 46:
					return strings[42];
				case 32:
					return strings[38];
				}
			default:
				return "";
			}
		}
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[44]);
		}
	}


	/**
	 * When end is true the end style is read, otherwise the start style. Style 0 gives strings[37]
	 * only when name is empty, and style values outside 0 to 3 keep the default strings[38].
	 * Example: fillBracket with strings[40] and hook length 3 stores style 3, Lo -192 and Hi -1,
	 * which reads back as strings[40], while strings[39] stores Lo 192 and Hi 0, which reads back
	 * as strings[39].
	 */
	public String getXmlLineEnd(boolean end, String name)
	{
		try
		{
			String out = strings[38];
			if (end)
			{
				switch (endPointStyleEnd)
				{
				case 0:
					out = name.equals("") ? strings[37] : strings[38];
					break;
				case 1:
					out = strings[35];
					break;
				case 2:
					out = strings[38];
					break;
				case 3:
					if (endArrowDataHi == 0 && endArrowDataLo == 0)
						out = strings[38];
					else if (endArrowDataHi < 0)
						out = strings[40];
					else
						out = strings[39];
				}
			}
			else
			{
				switch (endPointStyleStart)
				{
				case 0:
					out = name.equals("") ? strings[37] : strings[38];
					break;
				case 1:
					out = strings[35];
					break;
				case 2:
					out = strings[38];
					break;
				case 3:
					if (startArrowDataHi == 0 && startArrowDataLo == 0)
						out = strings[38];
					else if (startArrowDataHi < 0)
						out = strings[40];
					else
						out = strings[39];
				}
			}
			return out;
		}
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[36]);
		}
	}


	/**
	 * Builds a name from the fields and the three texts. A line-style name is built when there is
	 * no centre text, and a table name is looked up for a centre-only verb text. Texts at the
	 * edges are then joined on through MusicText, and an empty result means no name could be
	 * formed.
	 */
	public String getName(FinaleFromXml fromXml, Document document)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			RawText leftStartText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
			RawText centerFullText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
			RawText rightEndText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
			
			boolean hasLeftStartText = false;
			boolean hasCenterFullText = false;
			boolean hasRightEndText = false;
			boolean hasBlankLeftText = false;
			boolean hasBlankRightText = false;
			
			// A failed load leaves the matching has-flag false. A successful load counts only when
			// getText is non-empty.
			if (leftStartText.load(leftStartTextID))
			{
				hasLeftStartText = leftStartText.getText().length() > 0;
			}
			if (centerFullText.load(centerFullTextID))
			{
				hasCenterFullText = centerFullText.getText().length() > 0;
			}
			if (rightEndText.load(rightEndTextID))
			{
				hasRightEndText = rightEndText.getText().length() > 0;
			}
			if (hasLeftStartText)
			{
				if (endPointStyleStart == 0)
				{
					// A text with non-empty getText but empty toString is treated as a blank
					// bracket text rather than a real label. If fromXml has no bracket text number
					// cached yet, this text's number becomes the cached one, which the fillBracket
					// path of createFromXml then reuses.
					if (leftStartText.toString().equals(""))
					{
						hasBlankLeftText = true;
						hasLeftStartText = false;
						short id = fromXml.getBothBracketTextID();
						if (id == 0) fromXml.setBothBracketTextID(leftStartTextID);
					}
				}
			}
			if (hasRightEndText)
			{
				if (endPointStyleEnd == 0)
				{
					if (rightEndText.toString().equals(""))
					{
						hasBlankRightText = true;
						hasRightEndText = false;
						short id = fromXml.getBothBracketTextID();
						if (id == 0) fromXml.setBothBracketTextID(rightEndTextID);
					}
				}
			}
			
			// Style 2 (shape) ends suppress the line-style name, which is built from the
			// strings[8] prefix that createFromXml tests for.
			if (!hasCenterFullText && (endPointStyleStart != 2 && endPointStyleEnd != 2))
			{
				sb.append(strings[8]);
				String lineName = getXmlLineType();
				if (lineName.length() > 0)
				{
					sb.append("");
					sb.append(lineName);
				}
				// Start token rules: style 0 gives strings[21] for a blank text and strings[24]
				// otherwise. Style 3 with non-zero hook data gives strings[14] when Hi is negative
				// and strings[20] otherwise, and zero hook data is treated like style 0. Other
				// style values append nothing.
				switch (endPointStyleStart)
				{
				case 0:
					if (hasBlankLeftText)
							sb.append(strings[21]);
					else
						sb.append(strings[24]);
					break;
				case 1:
					sb.append(strings[15]);
					break;
				case 3:
					if (startArrowDataHi != 0 || startArrowDataLo != 0)
						if (startArrowDataHi < 0)
							sb.append(strings[14]);
						else
							sb.append(strings[20]);
					else if (hasBlankLeftText)
						sb.append(strings[21]);
					else
						sb.append(strings[24]);
				}
				// The end token follows the same rules as the start token, using strings[17],
				// strings[25], strings[22], strings[19] and strings[23].
				switch (endPointStyleEnd)
				{
				case 0:
					if (hasBlankRightText)
						sb.append(strings[17]);
					else
						sb.append(strings[25]);
					break;
				case 1:
					sb.append(strings[22]);
					break;
				case 3:
					if (endArrowDataHi != 0 || endArrowDataLo != 0)
						if (endArrowDataHi < 0)
							sb.append(strings[19]);
						else
							sb.append(strings[23]);
					else if (hasBlankRightText)
						sb.append(strings[17]);
					else
						sb.append(strings[25]);
				}
				// An assembled name equal to strings[18] is replaced by strings[3], the marker
				// that createFromXml checks alongside a bracket text.
				if (sb.toString().equals(strings[18]))
				{
					sb = new StringBuffer(strings[3]);
				}
			}
			else if (hasCenterFullText)
			{
				// Matches only what the verb-text path of createFromXml creates: lineType 2 with
				// 32, a centre text, and no edge texts.
				if (!hasLeftStartText && !hasRightEndText && lineType == 2 && lineTypeInfo == 32)
				{
					String nthStr = centerFullText.toString().trim();
					sb.append(hammerPulls.get(nthStr));
				}
			}


			// The edge texts are added only when a name exists. MusicText.createXml is given false
			// for the start and true for the end, and an empty MusicText name on either side
			// clears the whole result.
			if (sb.length() > 0)
			{
				if (hasLeftStartText)
				{
					MusicText musicText = new MusicText(fx, getVersion());
					musicText.createXml(document, this, false);
					// Special case: with no end text, a start name beginning with strings[12] (the
					// trill marker in createFromXml) and a body equal to strings[16], the
					// MusicText name alone becomes the result.
					if (!hasRightEndText && musicText.getName().startsWith(strings[12]) && sb.toString().equals(strings[16]))
					{
						sb = new StringBuffer(musicText.getName());						
					}
					else
						if (musicText.getName().length() > 0)
						{
							sb.insert(0, "");
							sb.insert(0, musicText.getName());
						}
						else
							sb = new StringBuffer();
				}
				if (hasRightEndText)
				{
					MusicText musicText = new MusicText(fx, getVersion());
					musicText.createXml(document, this, true);
					if (musicText.getName().length() > 0)
					{
						sb.append("");
						sb.append(musicText.getName());
					}
					else
						sb = new StringBuffer();
				}
				
			}

			return sb.toString();
		}
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[13]);
		}
	}


	/**
	 * Tries four forms in a fixed order: verb text, bracket text with strings[3], the strings[8]
	 * line form and the strings[12] trill form. The first form that matches decides the result,
	 * and it returns null when its RawText or create step fails. Text matching no form also gives
	 * null, and an exception is rethrown as DoletRuntimeException.
	 */
	public static CustomLineDefinition createFromXml(Pdk fx, String text, FinaleFromXml fromXml)
	{
		try
		{
			String finBracketText = "";
			String finVerbText = "";
			String extraText = text;
			
			DefaultFontPrefs textFont = fromXml.getTextFont();
			Version version = fromXml.getVersion();
			
			// The prefix is removed by a fixed count of 5 characters. The font starts as a plain
			// copy of the text font, and up to three one-character markers are then consumed in
			// order: the first adds bold, the second italic, and the third only advances.
			if (extraText.startsWith(strings[11]))
			{
				extraText = extraText.substring(5);
				DefaultFontPrefs fontPrefs = new DefaultFontPrefs(fx, fromXml.getVersion());
				fontPrefs.copyFrom(textFont);
				fontPrefs.setEfx(Efx.setPlain(fontPrefs.getEfx(), true));
				if (extraText.startsWith(""))
				{
					extraText = extraText.substring(1);
					fontPrefs.setEfx(Efx.setBold(fontPrefs.getEfx(), true));					
				}
				if (extraText.startsWith(""))
				{
					extraText = extraText.substring(1);
					fontPrefs.setEfx(Efx.setItalic(fontPrefs.getEfx(), true));					
				}
				if (extraText.startsWith(""))
				{
					extraText = extraText.substring(1);
				}
				
				// When strings[1] is found after position 0, the text before it becomes the
				// bracket text in the chosen font, and 10 characters from the match onward are
				// skipped. When it is found at 0, only those 10 characters are dropped, and when
				// it is not found the text is left unchanged.
				int index = extraText.indexOf(strings[1]);
				if (index > 0)
				{
					finBracketText = fontPrefs.carets() + extraText.substring(0, index);
					extraText = extraText.substring(index + 10);
				}
				else if (index == 0)
				{
					extraText = extraText.substring(10);
				}
			}
			
			// Verb forms are considered only when there is no bracket text. Their text starts
			// after a fixed 10 or 9 characters, and anything not longer than that leaves
			// finVerbText empty, so the later forms are tried.
			if (finBracketText.length() == 0)
			{
				if (extraText.startsWith(strings[6]))
				{
					if (extraText.length() > 10)
					{
						finVerbText = extraText.substring(10);
					}
				}
				else if (extraText.startsWith(strings[10]))
				{
					if (extraText.length() > 9)
					{
						finVerbText = extraText.substring(9);
					}				
				}
			}
					
					
			if (finVerbText.length() > 0)
			{
				RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
				rawText.setText(textFont.carets() + finVerbText);
				if (rawText.create((short)-1))
				{
					CustomLineDefinition customLineDefinition = new CustomLineDefinition(fx, fromXml.getVersion());
					customLineDefinition.lineType = 2;
					customLineDefinition.lineTypeInfo = 32;
					customLineDefinition.centerFullTextID = rawText.getRawTextNumber();
					customLineDefinition.centerFullTextVert = 7;
					customLineDefinition.baselineAdjustHi = -1;
					customLineDefinition.baselineAdjustLo = -88;
					if (customLineDefinition.create((short)-1)) return customLineDefinition;
				}
				return null;
			}

			// Makes a dashed (lineType 1) definition with the bracket text at the start. The same
			// offsets as a fillBracket label are used, and the flag ends at 3.
			if (finBracketText.length() > 0 && extraText.startsWith(strings[3]))
			{
				RawText rawText = new RawText(fx, version, Extag.TX_SMART_SHAPE);
				rawText.setText(finBracketText);
				if (rawText.create((short)-1))
				{
					CustomLineDefinition customLineDefinition = new CustomLineDefinition(fx, fromXml.getVersion());
					customLineDefinition.lineType = 1;
					customLineDefinition.lineTypeInfo = fromXml.getDefaultLineThickness();
					customLineDefinition.fontIDLength = fromXml.getDefaultDashLength();
					customLineDefinition.fontSizeSpace = fromXml.getDefaultDashSpace();
					customLineDefinition.leftStartTextID = rawText.getRawTextNumber();
					customLineDefinition.leftStartTextVert = -4;
					customLineDefinition.lineAdjustStartHoriz = 6;
					customLineDefinition.setFlag((short)2);
					customLineDefinition.setFlag((short)(customLineDefinition.getFlag() | 1));
					if (customLineDefinition.create((short)-1)) return customLineDefinition;
				}
				return null;
			}

			// Skips 8 characters, then splits the rest at strings[7] (skipping 7 characters) and
			// strings[5] (skipping 6). All three pieces must be non-empty. Note the positions:
			// startStr, endStr and leftStr fill the line, start and end parameters of fillBracket,
			// and finBracketText is passed as the label.
			if (extraText.startsWith(strings[8]))
			{
				extraText = extraText.substring(8);
				String startStr = "";
				String endStr = "";
				String leftStr = "";
				
				int emark = extraText.indexOf(strings[7]);
				if (emark >= 0)
				{
					startStr = extraText.substring(0, emark);
					extraText = extraText.substring(emark + 7);
					emark = extraText.indexOf(strings[5]);
					if (emark >= 0)
					{
						endStr = extraText.substring(0, emark);
						leftStr = extraText.substring(emark + 6);
					}
				}
				if (startStr.length() > 0 && endStr.length() > 0 && leftStr.length() > 0)
				{
					CustomLineDefinition customLineDefinition = new CustomLineDefinition(fx, fromXml.getVersion());
					if (customLineDefinition.fillBracket(startStr, endStr, leftStr, finBracketText, fromXml))
					{
						if (customLineDefinition.create((short)-1)) return customLineDefinition;
					}
				}
				return null;
			}

			// The start and end names follow strings[2] and strings[9], each skipping 7
			// characters, and are cut at the next terminator. A missing marker leaves that name
			// empty, and with both names empty fillTrill writes the trill symbol alone.
			if (finBracketText.length() == 0 && extraText.startsWith(strings[12]))
			{
				String startStr = "";
				String endStr = "";
				int emark = extraText.indexOf(strings[2]);
				if (emark >= 0)
				{
					startStr = extraText.substring(emark + 7);
					emark = startStr.indexOf("");
					if (emark >= 0)
					{
						startStr = startStr.substring(0, emark);
					}
				}
				emark = extraText.indexOf(strings[9]);
				if (emark >= 0)
				{
					endStr = extraText.substring(emark + 7);
					emark = endStr.indexOf("");
					if (emark >= 0)
					{
						endStr = endStr.substring(0, emark);
					}
				}

				CustomLineDefinition customLineDefinition = new CustomLineDefinition(fx, fromXml.getVersion());
				if (customLineDefinition.fillTrill(startStr, endStr, fromXml))
				{
					if (customLineDefinition.create((short)-1)) return customLineDefinition;
				}
				
			}
			// Reached when no form matched or when the trill path failed.
			return null;
		}
		catch (Exception x)
		{
			throw new DoletRuntimeException(x, strings[4]);
		}
	}
	
	
	/**
	 * Decoded once at class load. Static initialisers run in textual order, so the static block
	 * above runs before this array exists and must not read strings.
	 */
	private static String[] strings = {decodeString(xorChars("")), //0
			decodeString(xorChars("")), //1
			decodeString(xorChars("")), //2
			decodeString(xorChars("")), //3
			decodeString(xorChars("")), //4
			decodeString(xorChars("")), //5
			decodeString(xorChars("")), //6 
			decodeString(xorChars("")), //7 
			decodeString(xorChars("")), //8
			decodeString(xorChars("")), //9 
			decodeString(xorChars("")), //10 
			decodeString(xorChars("")), //11 
			decodeString(xorChars("")), //12
			decodeString(xorChars("")), //13
			decodeString(xorChars("")), //14
			decodeString(xorChars("")), //15
			decodeString(xorChars("")), //16
			decodeString(xorChars("")), //17
			decodeString(xorChars("")), //18
			decodeString(xorChars("")), //19
			decodeString(xorChars("")), //20
			decodeString(xorChars("")), //21
			decodeString(xorChars("")), //22
			decodeString(xorChars("")), //23
			decodeString(xorChars("")), //24
			decodeString(xorChars("")), //25
			decodeString(xorChars("")), //26
			decodeString(xorChars("")), //27
			decodeString(xorChars("")), //28
			decodeString(xorChars("")), //29
			decodeString(xorChars("")), //30
			decodeString(xorChars("")), //31
			decodeString(xorChars("")), //32
			decodeString(xorChars("")), //33
			decodeString(xorChars("")), //34
			decodeString(xorChars("")), //35
			decodeString(xorChars("")), //36
			decodeString(xorChars("")), //37
			decodeString(xorChars("")), //38
			decodeString(xorChars("")), //39
			decodeString(xorChars("")), //40
			decodeString(xorChars("")), //41
			decodeString(xorChars("")), //42
			decodeString(xorChars("")), //43
			decodeString(xorChars("")), //44
			decodeString(xorChars("")), //45
			decodeString(xorChars("")), //46
			decodeString(xorChars("")), //47
			decodeString(xorChars("")), //48
			decodeString(xorChars("")), //49
			decodeString(xorChars(""))}; //50
	
	// Strings are stored masked; these two methods remove the mask.
	private static char[] xorChars(String encoded)
	{
		// Only a one-character input is altered, by XOR with 'k'. toCharArray returns a new array,
		// so the caller's String is untouched.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) chars[0] ^= 'k';
		return chars;
	}
 
	private static String decodeString(char[] chars)
	{
		// The XOR key cycles every five characters. For example, index 7 uses 7 % 5 = 2, which is
		// '{'. Because XOR undoes itself, running the same cycle again restores the input.
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			c ^= ((i % 5) == 0) ? '\''	: 
								  (((i % 5) == 1) ? 'W' : 
									  (((i % 5) == 2) ? '{' : 
										  (((i % 5) == 3) ? 'O' : 'k'
										  ))
								  );
			chars[i] = c;
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	
}
