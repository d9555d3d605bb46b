package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;

/**
 * The Position class has static methods and properties to assist with positioning auxiliary objects (text expressions,
 * tempo indications, etc.) in Finale.
 */
final class Position
{
	
	/** Default number of EVPUs per tenth of a staff space. */
	public static final double defaultEvpuFactor = 2.4;
	
	/** Common staff height. */
	public static final short defaultEvpuStaffHeight = 96;
	
	/** Evpu: Equivalent to 2.5. */
	public static final int defaultEvpuQuarterSpace = 6;
	
	/** Evpu: Equivalent to 5. */
	public static final int defaultEvpuHalfSpace = 12;
	
	/** Evpu: Equivalent to 10. */
	public static final int defaultEvpuSpace = 24;
	
	/** Default space in EFIX units. */
	public static final int defaultEfixSpace = 1536;
	
	/** Evpu: Equivalent to 20. */
	public static final int defaultEvpuTwoSpaces = 48;
	
	/** Evpu: Equivalent to 30. */
	public static final int defaultEvpuThreeSpaces = 72;
	
	private static double evpuFactor = defaultEvpuFactor;
	private static int evpuQuarterSpace = defaultEvpuQuarterSpace;
	private static int evpuHalfSpace = defaultEvpuHalfSpace;
	private static int evpuSpace = defaultEvpuSpace;
	private static int evpuTwoSpaces = defaultEvpuTwoSpaces;
	private static int evpuThreeSpaces = defaultEvpuThreeSpaces;
	private static int pageScaling = 100;
	private static int systemScaling = 100;
	private static short evpuStaffHeight = defaultEvpuStaffHeight;
	private static int scalingPercent = 10000;
	private static double pageScalingFactor = 1.0;
	private static double systemScalingFactor = 1.0;
	
	/**
	 * Get EVPU factor.
	 * @return evpu factor
	 */
	public static double getEvpuFactor()
	{
		return evpuFactor;
	}
	
	/**
	 * Set EVPU factor and recompute the space sizes derived from it.
	 * @param factor double
	 */
	public static void setEvpuFactor(double factor)
	{
		evpuFactor = factor;
		evpuSpace = (int)(Math.round(evpuFactor * ((double)(Position.EDU_FACTOR))));
		evpuTwoSpaces = (int)(Math.round(evpuFactor * ((double)(Position.EDU_FACTOR * 2))));
		evpuThreeSpaces = (int)(Math.round(evpuFactor * ((double)(Position.EDU_FACTOR * 3))));
		evpuHalfSpace = (int)(Math.round(evpuFactor * ((double)XML_HALF_SPACE)));
		evpuQuarterSpace = (int)(Math.round(evpuFactor * XML_QUARTER_SPACE));
	}

	public static double getPageScalingFactor() {
		return pageScalingFactor;
	}

	public static void setPageScalingFactor(double pageScalingFactor) {
		Position.pageScalingFactor = pageScalingFactor;
		pageScaling = (int)Math.round( pageScalingFactor * 100 );
		double scaling = systemScaling * evpuStaffHeight / (double)defaultEvpuStaffHeight;
		scalingPercent = (int)Math.round( scaling * pageScaling );
	}

	public static double getSystemScalingFactor() {
		return systemScalingFactor;
	}

	public static void setSystemScalingFactor(double systemScalingFactor) {
		Position.systemScalingFactor = systemScalingFactor;
		double scaling = systemScaling * evpuStaffHeight / (double)defaultEvpuStaffHeight;
		scalingPercent = (int)Math.round( scaling * pageScaling );
	}
	
	public static double getPageAndSystemScalingFactor() {
		return pageScalingFactor * systemScalingFactor;
	}
	
	public static int getScalingPercent() {
		return scalingPercent;
	}

	public static short getEvpuScaledStaffHeight() {
		return (short)Math.round( defaultEvpuStaffHeight * systemScalingFactor );
	}
	
	public static short getEvpuStaffHeight()
	{
		return evpuStaffHeight;
	}

	/** Computes the scaling values and the EVPU factor from the document's settings. */
	public static void computeOriginalEvpuFactor( Pdk pdk, Version version )
	{
		try {
			evpuStaffHeight = defaultEvpuStaffHeight;
			systemScaling = 100;
			pageScaling = 100;
			pageScalingFactor = 1;
			scalingPercent = 10000;
			systemScalingFactor = 1;
			setEvpuFactor( defaultEvpuFactor );
			Settings39 setting39 = new Settings39( pdk );
			Settings76 setting76 = new Settings76( pdk );
			Settings93 setting93 = new Settings93( pdk );
			boolean rtn = setting39.load();
			if (rtn && version.GE(Version.FIN_2K2)) {
				rtn = setting76.load();
				if (rtn)
					rtn = setting93.load();
			}
			if (!rtn)
				return;
			short pg = PageSpec.getAllPageScaling( pdk );
			if (pg > 0) {
				pageScaling = pg;
				if (FinaleFromXml.flag != 0) {
					pageScaling = setting39.getScorePageScaling();
				}
			} else
				pageScaling = setting39.getScorePageScaling();
			if (version.GE(Version.FIN_2K2)) {
				evpuStaffHeight = setting93.getScoreEvpuStaffHeight();
				systemScaling = setting76.getScoreSystemScaling();
			}
			double scaling = systemScaling * evpuStaffHeight / (double)defaultEvpuStaffHeight;
			scalingPercent = (int)Math.round( scaling * pageScaling );
			setEvpuFactor( (systemScaling * evpuStaffHeight) / 4000.0 );
			systemScalingFactor = scaling / 100.0;
			pageScalingFactor = pageScaling / 100.0;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[0]);
		}
	}
	
	public static int getEvpuQuarterSpace()
	{
		return evpuQuarterSpace;
	}

	public static int getEvpuHalfSpace()
	{
		return evpuHalfSpace;
	}

	public static int getEvpuSpace()
	{
		return evpuSpace;
	}

	public static int getEvpuTwoSpaces()
	{
		return evpuTwoSpaces;
	}
	
	public static int getEvpuThreeSpaces()
	{
		return evpuThreeSpaces;
	}
	
	
	//-----------------------------------------------------------------------------------------------------

	/** Tenths per staff space. */
	public static final short EDU_FACTOR = 10;
	
	/** Space, as standard unit of translated vertical placement. */
	public static final short XML_SPACE = EDU_FACTOR;

	/** Half space. */
	public static final short XML_HALF_SPACE = (short)(XML_SPACE / 2);

	/** Quarter space. */
	public static final double XML_QUARTER_SPACE = (double)(XML_SPACE) / 4.0;
	
	/** The default y coordinate above the staff for expressions. */
	public static final short EXPR_ABOVE = 36;
	
	/** The default y coordinate below the staff for expressions. */
	public static final short EXPR_BELOW = -18 * XML_SPACE;
	
	private static final int WORDS_ABOVE = EXPR_ABOVE;
	private static final int WORDS_BELOW = EXPR_BELOW;

	private static final int CODA_ABOVE = 6 * XML_SPACE;
	private static final int CODA_BELOW = -15 * XML_SPACE;
	
	private static String[] strings = {
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
	};
	
	// default y positions above and below the staff, and the placement each kind checks, by element name
	private static StringIntHashMap yAbove = new StringIntHashMap( WORDS_ABOVE );
	private static StringIntHashMap yBelow = new StringIntHashMap( WORDS_BELOW );
	private static StringStringHashMap yCheck = new StringStringHashMap( strings[2] );
	
	static {
		yAbove.put(decode(decode("")), CODA_ABOVE);
		yBelow.put(decode(decode("")), CODA_BELOW);
		yCheck.put(decode(decode("")), decode(decode("")));
		yAbove.put(decode(decode("")), CODA_ABOVE);
		yBelow.put(decode(decode("")), CODA_BELOW);
		yCheck.put(decode(decode("")), decode(decode("")));
		yAbove.put(decode(decode("")), CODA_ABOVE);
		yBelow.put(decode(decode("")), CODA_BELOW);
		yCheck.put(decode(decode("")), decode(decode("")));
		yAbove.put(decode(decode("")), CODA_ABOVE);
		yBelow.put(decode(decode("")), CODA_BELOW);
		yCheck.put(decode(decode("")), decode(decode("")));
		yCheck.put(decode(decode("")), decode(decode("")));
		yCheck.put(decode(decode("")), decode(decode("")));
		yCheck.put("", decode(decode("")));
		yCheck.put(decode(decode("")), decode(decode("")));
		yAbove.lock();
		yBelow.lock();
		yCheck.lock();
	}
	
	/** 
	 * Default x position for the element's kind.
	 * @param obj element
	 * @param kind placement
	 * @return always zero
	 */
	public static int defaultX( Element obj, String kind )
	{
		return 0;
	}
	
	/** 
	 * Default y position for the element's kind, above or below the staff as the placement selects.
	 * @param obj element, or null
	 * @param kind placement
	 * @return default y position
	 */
	public static int defaultY( Element obj, String kind )
	{
		try {
			String theKind = "";
			if (obj != null) {
				theKind = obj.getTagName();
				if (theKind.equals( strings[3] ) && obj.getAttribute( strings[6] ).equals( strings[4] ))
					theKind = theKind + strings[5];
			}
			String check = (String)yCheck.get( theKind );
			if (check.equals( strings[2] ))
				return (kind.equals( check )) ? (int)(yAbove.get( theKind )) : (int)(yBelow.get( theKind ));
			return (kind.equals( check )) ? (int)(yBelow.get( theKind )) : (int)(yAbove.get( theKind ));
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[1]);
		}
	}
	
	/** 
	 * Y offset of the shape's end point relative to the default y position, in tenths.
	 * @param obj element
	 * @param shape smart shape
	 * @param kind placement
	 * @return relative y
	 */
	public static int endRelativeY( Element obj, SmartShape shape, String kind )
	{
		int origin = Position.defaultY( obj, kind );
		return (int)Math.round( (shape.getEndTermSeg().getEndPtAdj().getYoffset() - origin) / Position.defaultEvpuFactor );
	}
	
	/** 
	 * Y offset of the shape's start point relative to the default y position, in tenths.
	 * @param obj element
	 * @param shape smart shape
	 * @param kind placement
	 * @return relative y
	 */
	public static int startRelativeY( Element obj, SmartShape shape, String kind )
	{
		int origin = Position.defaultY( obj, kind );
		return (int)Math.round( (shape.getStartTermSeg().getEndPtAdj().getYoffset() - origin) / Position.defaultEvpuFactor );
	}
	
	/** 
	 * X offset of the shape's end point, scaled by the measure's x adjustment if used.
	 * @param shape smart shape
	 * @param mc is measure context or null
	 * @return X position of end for this measure
	 */
	public static double endRelativeX( SmartShape shape, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getEndTermSeg().getEndPtAdj().getXoffset());
			if (mc != null && mc.isUseAdjustX())
				r *= mc.getAdjustX();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[10]);
		}
	}
	
	/** 
	 * X offset of the shape's start point, scaled by the measure's x adjustment if used.
	 * @param shape smart shape
	 * @param mc is measure context or null
	 * @return X position of start for this measure
	 */
	public static double startRelativeX( SmartShape shape, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getStartTermSeg().getEndPtAdj().getXoffset());
			if (mc != null && mc.isUseAdjustX())
				r *= mc.getAdjustX();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[9]);
		}
	}
	
	/** 
	 * Y offset of the shape's end point, scaled by the measure's y adjustment if used.
	 * @param shape smart shape
	 * @param mc is measure context or null
	 * @return Y position of end for this measure
	 */
	public static double endDefaultY( SmartShape shape, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getEndTermSeg().getEndPtAdj().getYoffset());
			if (mc != null && mc.isUseAdjustY())
				r *= mc.getAdjustY();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[19]);
		}
	}
	
	/** 
	 * Y offset of the shape's start point, scaled by the measure's y adjustment if used.
	 * @param shape smart shape
	 * @param mc is measure context or null
	 * @return Y position of start for this measure
	 */
	public static double startDefaultY( SmartShape shape, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getStartTermSeg().getEndPtAdj().getYoffset());
			if (mc != null && mc.isUseAdjustY())
				r *= mc.getAdjustY();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[22]);
		}
	}
	
	/** 
	 * Y offset of the shape's end point plus the custom line's right end text offset.
	 * @param shape smart shape
	 * @param cl Custom Line def to get for line
	 * @param mc is measure context or null
	 * @return Y position of end for this measure
	 */
	public static double endDefaultY(
		SmartShape shape, CustomLineDefinition cl, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getEndTermSeg().getEndPtAdj().getYoffset() + cl.getRightEndTextVert());
			if (mc != null && mc.isUseAdjustY())
				r *= mc.getAdjustY();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[7]);
		}
	}
	
	/** 
	 * Y offset of the shape's start point plus the custom line's left start text offset.
	 * @param shape smart shape
	 * @param cl Custom Line def to get for line
	 * @param mc is measure context or null
	 * @return Y position of start for this measure
	 */
	public static double startDefaultY(
		SmartShape shape, CustomLineDefinition cl, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getStartTermSeg().getEndPtAdj().getYoffset() + cl.getLeftStartTextVert());
			if (mc != null && mc.isUseAdjustY())
				r *= mc.getAdjustY();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[8]);
		}
	}
	
	/** 
	 * Mean y offset of the shape's start and end points plus the custom line's center text offset.
	 * @param shape smart shape
	 * @param cl Custom Line def to get for line
	 * @param mc is measure context or null
	 * @return Y position of the center for this measure
	 */
	public static double centerDefaultY(
		SmartShape shape, CustomLineDefinition cl, MeasureMetrics mc )
	{
		try {
			double r = (double)(shape.getStartTermSeg().getEndPtAdj().getYoffset()
					+ shape.getEndTermSeg().getEndPtAdj().getYoffset()) / 2.0;
			r += cl.getCenterFullTextVert();
			if (mc != null && mc.isUseAdjustY())
				r *= mc.getAdjustY();
			return r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[14]);
		}
	}
	
	/**
	 * Finale x position from the start position, the duration and the element's x attributes.
	 * @param obj element, or null
	 * @param beats start
	 * @param dur duration, or 0
	 * @param dots dots used on duration
	 * @return x position
	 */
	public static int getFinaleX( Element obj, int beats, int dur, int dots )
	{
		try {
			if (obj == null)
				return 0;
			int r = beats;
			int d1 = 0;
			int fx = 0;
			if (dur != 0)
				r += Duration.getEdus( dur, dots );
			d1 = DomTools.getIntAttribute( obj, strings[13] );
			r += (int)Math.round( (DomTools.getIntAttribute( obj, strings[12] ) + d1) * 10 );
			if (r >= 0)
				return r;
			return (int)Math.round( (r * evpuFactor) / ((double)EDU_FACTOR) );
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[11]);
		}
	}
	
	/**
	 * As with getFinaleX, clamped to the short range.
	 */
	public static short getFinalePosadd( Element obj, int beats, int dur, int dot )
	{
		try {
			int rel = getFinaleX( obj, beats, dur, dot );
			if (rel > Short.MAX_VALUE)
				return Short.MAX_VALUE;
			else if (rel < Short.MIN_VALUE)
				return Short.MIN_VALUE;
			return (short)rel;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[21]);
		}
	}
	
	/**
	 * As with getFinaleX, but in EVPUs.
	 */
	public static short getFinalePosaddEvpu( Element obj, int beats, int dur, int dot )
	{
		try {
			if (obj == null)
				return 0;
			int r = beats;
			int d1 = 0;
			int fx = 0;
			if (dur != 0)
				r += (int)Math.round( (double)Duration.getEdus( dur, dot ) / 10.0 );
			d1 = (int)DomTools.getIntAttribute( obj, strings[13] );
			r = (int)Math.round( (r + (DomTools.getIntAttribute( obj, strings[12] ) + d1)) * evpuFactor );
			return (short)r;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[23]);
		}
	}

	
	/**
	 * Relative x attribute in EVPUs, clamped to the short range.
	 * @param obj element
	 * @return relative x
	 */
	public static short getEvpusRelativeX( Element obj )
	{
		try {
			int u = DomTools.getIntAttribute( obj, strings[12] );
			if (u == 0)
				return 0;
			u = (int)Math.round( u * evpuFactor );
			if (u > Short.MAX_VALUE)
				return Short.MAX_VALUE;
			if (u < Short.MIN_VALUE)
				return Short.MIN_VALUE;
			return (short)u;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[15]);
		}
	}
	
	/**
	 * Relative y attribute in EVPUs, clamped to the short range.
	 * @param obj element
	 * @return relative y
	 */
	public static short getEvpusRelativeY( Element obj )
	{
		try {
			int u = DomTools.getIntAttribute( obj, strings[17] );
			if (u == 0)
				return 0;
			u = (int)Math.round( u * evpuFactor );
			if (u > Short.MAX_VALUE)
				return Short.MAX_VALUE;
			if (u < Short.MIN_VALUE)
				return Short.MIN_VALUE;
			return (short)u;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[20]);
		}
	}

	/**
	 * Check whether the element has either of the y position attributes.
	 * @param obj element, or null
	 * @return flag for existence of a y position attribute
	 */
	public static boolean hasFinaleY( Element obj )
	{
		try {
			if (obj == null)
				return false;
			if (obj.hasAttribute( strings[18] ))
				return true;
			if (obj.hasAttribute( strings[17] ))
				return true;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[24]);
		}
		return false;
	}
	
	/**
	 * Finale y position of the element, from its attributes or the default for the kind.
	 * @param obj element, or null
	 * @param kind placement
	 * @return y position
	 */
	public static short getFinaleY( Element obj, String kind )
	{
		try {
			short rel = 0;
			if (obj == null)
				return (short)defaultY( obj, kind );
			if (obj.hasAttribute( strings[18] )) {
				rel = (short)(DomTools.getShortAttribute( obj, strings[18] ) * defaultEvpuFactor);
				if (FinaleFromXml.flag != 0)
					rel = (short)defaultY( obj, kind );
			} else
				rel = (short)defaultY( obj, kind );
			short y = DomTools.getShortAttribute( obj, strings[17] );
			if (y != 0)
				rel += y * defaultEvpuFactor;
			return rel;
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[16]);
		}
	}
	
	/** First step of decoding the string constants: flips the first char of one-char strings. */
	private static char[] decode( String text )
	{
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2)
				return chars;
		} while (length == 0);
		chars[0] ^= 83;
		return chars;
	}
	
	/** Second step of decoding the string constants: xors each char with a repeating key. */
	private static String decode( char[] chars )
	{
		int i = 0;
		do {
			char k = chars[i];
			int m;
			switch (i % 5)
			{
				case 0 :
					m = 41;
					break;
				case 1 :
					m = 27;
					break;
				case 2 :
					m = 4;
					break;
				case 3 :
					m = 79;
					break;
				default :
					m = 83;
			}
			chars[i] = (char)(k ^ m);
			i++;
		} while (i < chars.length);
		return new String( chars ).intern();
	}

}
