/*
 * Converts MusicXML placement values (tenths, or offsets stored as attributes on DOM elements)
 * into Finale horizontal and vertical units, and reads smart-shape end points back out as
 * MusicXML-style offsets. computeOriginalEvpuFactor is meant to run first for a document: it
 * resets every scaling field, reads page and staff-system scaling from the document's specs or
 * settings, and finishes with setEvpuFactor, which derives the per-space EVPU sizes that the
 * getters return. All of this scaling state is static, so whatever the last call set applies to
 * every later conversion. defaultY supplies fallback vertical positions from three lookup tables
 * filled in the static block, and most conversions round through roundToShort into the signed
 * 16-bit range. Any failure inside a conversion is rethrown as a DoletRuntimeException carrying an
 * entry from the strings table.
 */
package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;

/**
 * Static-only helper; every method reads or writes the shared static scaling fields below.
 */
final class Position {
	
	public static final double defaultEvpuFactor = 2.4;			// Default EVPUs per MusicXML tenth, if actual value unknown
	public static final short defaultEvpuStaffHeight = 96;		// Default staff height in EVPUs
	public static final int defaultEvpuQuarterSpace = 6;	// Default EVPUs per quarter staff space
	public static final int defaultEvpuHalfSpace = 12;		// Default EVPUs per half staff space
	public static final int defaultEvpuSpace = 24;			// Default EVPUs per staff space
	public static final int defaultEfixSpace = 1536;		// Default EFIX units per staff space (64 EFIX per EVPU)
	public static final int defaultEvpuTwoSpaces = 48;		// Default EVPUs per two staff spaces
	public static final int defaultEvpuThreeSpaces = 72;	// Default EVPUs per three staff spaces
	
	/**
	 * Table of text used by index: some entries are element or attribute names passed to the DOM,
	 * one is the placement value compared in defaultY, and the rest are messages attached to
	 * DoletRuntimeException.
	 */
	private static final String[] strings = new String[] {
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars ("")),
		decode (toChars (""))
	};
	
	/**
	 * Starts at the default and is replaced by setEvpuFactor, either directly or at the end of
	 * computeOriginalEvpuFactor.
	 */
	private static double evpuFactor = defaultEvpuFactor;		// EVPUs per MusicXML tenth
	
	/**
	 * These five sizes are only ever set together by setEvpuFactor, so they stay consistent with
	 * evpuFactor.
	 */
	private static int evpuQuarterSpace = defaultEvpuQuarterSpace;	// EVPUs per quarter staff space
	private static int evpuHalfSpace = defaultEvpuHalfSpace;		// EVPUs per half staff space
	private static int evpuSpace = defaultEvpuSpace;				// EVPUs per staff space
	private static int evpuTwoSpaces = defaultEvpuTwoSpaces;			// EVPUs per two staff spaces
	private static int evpuThreeSpaces = defaultEvpuThreeSpaces;		// EVPUs per three staff spaces
	
	/**
	 * Whole-number percentages; scalingPercent below is their product, adjusted for staff height,
	 * so 100 and 100 give 10000.
	 */
	private static int pageScaling = 100;						// Page scaling percentage
	private static int systemScaling = 100;						// System scaling percentage
	/**
	 * Reset to the default by setSystemScalingFactor and computeOriginalEvpuFactor; only the
	 * latter may load a real value.
	 */
	private static short evpuStaffHeight = defaultEvpuStaffHeight;
																// Actual System staff height in EVPUs
	private static int scalingPercent = 10000;					// Page scaling percentage * system scaling percentage
	
	private static double pageScalingFactor = 1;				// Page scaling factor
	private static double systemScalingFactor = 1;				// System scaling factor
	
	/**
	 * Multiplies tenths into the units that getFinaleX adds to note positions, and divides EVPU
	 * factors back; 2.4 EVPU per tenth times 10 gives the 24 EVPU staff space.
	 */
	public static final short EDU_FACTOR = 10;
	public static final short XML_SPACE = EDU_FACTOR;	// MusicXML tenths per staff space
	public static final short XML_HALF_SPACE = XML_SPACE / 2;
	public static final double XML_QUARTER_SPACE = XML_SPACE / 4.0;
	public static final short EXPR_ABOVE = 36;		// Finale y value of an expression above the staff
	public static final short EXPR_BELOW = -180;	// Finale y value of an expression below the staff
	private static final int WORDS_ABOVE = EXPR_ABOVE;
	private static final int WORDS_BELOW = EXPR_BELOW;
	/**
	 * Coda and image offsets are registered per element name in the static block; other names fall
	 * back to the expression values.
	 */
	private static final int CODA_ABOVE = 60;
	private static final int CODA_BELOW = -150;
	private static final int IMAGE_ABOVE = 0;
	private static final int IMAGE_BELOW = -96;
	
												// Default y values above and below the staff, and placement checks, by element name
	private static final StringIntHashMap yAbove = new StringIntHashMap (EXPR_ABOVE);
	/**
	 * Each table is constructed with the value used for names that were never registered.
	 */
	private static final StringIntHashMap yBelow = new StringIntHashMap (EXPR_BELOW);
	private static final StringStringHashMap yCheck = new StringStringHashMap (strings[1]);
	
	static {
	
		// Each group registers one element name with its y above, its y below, and the placement
		// value that decides between them in defaultY.
		yAbove.put (decode (toChars ("")), CODA_ABOVE);
		yBelow.put (decode (toChars ("")), CODA_BELOW);
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
	  
		yAbove.put (decode (toChars ("")), CODA_ABOVE);
		yBelow.put (decode (toChars ("")), CODA_BELOW);
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
		
		yAbove.put (decode (toChars ("")), CODA_ABOVE);
		yBelow.put (decode (toChars ("")), CODA_BELOW);
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
		
		yAbove.put (decode (toChars ("")), CODA_ABOVE);
		yBelow.put (decode (toChars ("")), CODA_BELOW);
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
		
		// The image entry sits on the top line above the staff and one default staff height, 96
		// EVPU, below it.
		yAbove.put (decode (toChars ("")), IMAGE_ABOVE);
		yBelow.put (decode (toChars ("")), IMAGE_BELOW);
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
	  
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
	
		// defaultY looks up this empty-name entry when it is given a null expression, as the
		// getFinaleY overloads do.
		yCheck.put ("", decode (toChars ("")));
	  
		yCheck.put (decode (toChars ("")), decode (toChars ("")));
		
		yAbove.lock();
		yBelow.lock();
		yCheck.lock();				
	}
	
	/**
	 * Private constructor: there are no instances, only static members.
	 */
	private Position () {}
	
	/**
	 * Adds the duration's EDUs and ten times the two tenths offsets to noteX; only a negative
	 * total is rescaled by evpuFactor / 10, so noteX 0 with offsets summing to -5 gives -50, then
	 * -12 at the default factor.
	 */
	private static double getFinaleX (double xVPo, double xAdjust, int noteX, int duration, int dots) {
		
		try {
			double d = (double)noteX;
		
			if (duration != 0)
				d += Duration.getEdus (duration, dots);
			
			d += (xAdjust + xVPo) * EDU_FACTOR;
			
			if (d < 0)
				d *= evpuFactor / EDU_FACTOR;
				
			return d;
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[17]);
		}
	}
	
	/**
	 * Clamps before rounding so values outside the short range saturate instead of wrapping: 40000
	 * gives 32767, and -40000 gives -32768.
	 */
	private static short roundToShort (double d) {
		
		if (d > (double)(Short.MAX_VALUE))
			return Short.MAX_VALUE;
		if (d < (double)(Short.MIN_VALUE))
			return Short.MIN_VALUE;
		return (short)Math.round (d);
	}
	
	public static double getEvpuFactor () {
		return evpuFactor;
	}
	
	/**
	 * Derives each space size by rounding on its own, so half-up rounding applies per size: 2.5
	 * gives 25, 50 and 75, a half space of 13 from 12.5, and a quarter space of 6 from 6.25.
	 */
	public static void setEvpuFactor (double evpuf) {
	
		evpuFactor = evpuf;
		evpuSpace = (int)Math.round (evpuf * EDU_FACTOR);
		evpuTwoSpaces = (int)Math.round (evpuf * EDU_FACTOR * 2);
		evpuThreeSpaces = (int)Math.round (evpuf * (EDU_FACTOR * 3));
		evpuHalfSpace = (int)Math.round (evpuf * EDU_FACTOR / 2);
		evpuQuarterSpace = (int)Math.round (evpuf * EDU_FACTOR / 4);
		}
	
	public static double getPageScalingFactor () {
		return pageScalingFactor;
		}
	
	/**
	 * Staff size is evpuStaffHeight * systemScaling / 96, so at the default 96 and 100 a page
	 * factor of 0.85 stores 85 and a scaling percent of 8500.
	 */
	public static void setPageScalingFactor (double pageFactor) {
	
		pageScalingFactor = pageFactor;
		pageScaling = (int)Math.round (pageFactor * 100);
		double staffSize = evpuStaffHeight * systemScaling / (double)defaultEvpuStaffHeight;
		scalingPercent = (int)Math.round (pageScaling * staffSize);
		}
	
	public static double getSystemScalingFactor () {
		return systemScalingFactor;
		}
	
	/**
	 * Resets the staff height to the default and recomputes the percent from the page percent and
	 * the new factor, for example 85 and 0.8 give 6800.
	 */
	public static void setSystemScalingFactor (double systemFactor) {				
	
		systemScalingFactor = systemFactor;
		evpuStaffHeight = defaultEvpuStaffHeight;
		systemScaling = (short)Math.round (systemFactor * 100);
		scalingPercent = (int)Math.round (pageScaling * systemScalingFactor * 100);
		}
	
	public static double getPageAndSystemScalingFactor () {
		return pageScalingFactor * systemScalingFactor;
	}

	public static int getScalingPercent () {
		return scalingPercent;
	}
	
	/**
	 * Scales the 96 EVPU default height by the system factor alone, so a factor of 0.75 gives 72.
	 */
	public static short getEvpuScaledStaffHeight () {
		return (short)Math.round (defaultEvpuStaffHeight * systemScalingFactor);
		} 
	
	/**
	 * Resets all scaling to the defaults first, so an early return leaves a consistent default
	 * state. The page percent comes from the page spec when that is positive, and otherwise from
	 * settings39; in debug mode settings39 is always loaded, and the method returns right after
	 * taking its page percent.
	 */
	public static void computeOriginalEvpuFactor (Pdk document, Version fileVersion) {
		
		boolean debug = Version.inDebugMode;
		
		try {
			evpuStaffHeight = defaultEvpuStaffHeight;
			systemScaling = 100;
			pageScaling = 100;
			pageScalingFactor = 1;
			scalingPercent = 10000;
			systemScalingFactor = 1;
			setEvpuFactor (defaultEvpuFactor);
			Settings39 settings39 = new Settings39 (document);
			Settings76 settings76 = new Settings76 (document);
			Settings93 settings93 = new Settings93 (document);
			short percent = PageSpec.getAllPercent ();
			if (percent > 0)
				pageScaling = percent;
			// If settings39 cannot be loaded here, the method returns with only the defaults set.
			if ((percent <= 0) || debug) {
				if (! settings39.load())
					return;
				pageScaling = settings39.getScorePageScaling();
				if (debug)
					return;
			}
			pageScalingFactor = ((double)pageScaling)/ 100;
			// Staff-system scaling is read only for file versions at or above FIN_2K2; older files
			// keep a staff height of 96 and 100 percent.
			if (fileVersion.GE (Version.FIN_2K2)) {
				short EvpuStaffHeight = StaffSystemSpec.getAllEvpuStaffHeight();
				percent = StaffSystemSpec.getAllPercent();
				boolean specFound = ( EvpuStaffHeight > 0) && (percent > 0);
				if (specFound) {
					evpuStaffHeight = EvpuStaffHeight;
					systemScaling = percent;
				}
				// Fall back to the score settings when no staff system spec gives the scaling
				if ((! specFound || debug) && settings93.load() && settings76.load()) {
					evpuStaffHeight = settings93.getScoreEvpuStaffHeight();
					systemScaling = settings76.getScoreSystemScaling();
				}
			}
			// With a staff height of 96 and system scaling 75: systemSize is 75, the system factor
			// is 0.75, the percent is 7500 at page 100, and the EVPU factor is 96 * 75 / 4000, or
			// 1.8.
			double systemSize = evpuStaffHeight * systemScaling / (double)defaultEvpuStaffHeight;
			systemScalingFactor = systemSize / 100;
			scalingPercent = (int)Math.round (pageScaling * systemSize);
			
			setEvpuFactor (evpuStaffHeight * systemScaling / 4000.0);				
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[6]);
		}
	}
		
	public static int getEvpuQuarterSpace () {
		return evpuQuarterSpace;
	}
	
	public static int getEvpuHalfSpace () {
		return evpuHalfSpace;
	}
	
	public static int getEvpuSpace () {
		return evpuSpace;
	}
	
	public static int getEvpuTwoSpaces () {
		return evpuTwoSpaces;
	}
	
	public static int getEvpuThreeSpaces () {
		return evpuThreeSpaces;
	}
	
	public static int defaultX (Element expression, String abbrstem) {
		
		return 0;
	}

	/**
	 * Builds a lookup key from the tag name, with a suffix added when one attribute has a
	 * particular value. That key's check value selects which table applies, and only one of above
	 * or below is ever set, so the sum is just that one value. An unregistered name gets the table
	 * defaults of 36 above or -180 below.
	 */
	public static int defaultY (Element expression, String placement) {
		
		try {
			int above = 0;
			int below = 0;
			String expressionName = "";
			if (expression != null) {
				expressionName = expression.getTagName();
				if ((expressionName.equals (strings[4]))
					&& (expression.getAttribute (strings[3]).equals (strings[5])))
					expressionName += strings[2];
			}
			String check = yCheck.get (expressionName);
			// In this branch a placement equal to the check value means above; in the other branch
			// the same match means below.
			if (check.equals (strings[1])) {
				if (placement.equals (check)) {
					above = yAbove.get (expressionName);
				} else {
					below = yBelow.get (expressionName);
				}
			} else {
				if (placement.equals (check)) {
					below = yBelow.get (expressionName);
				} else {
					above = yAbove.get (expressionName);
				}
			}
			return above + below;
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[0]);
		}
		}
	
	/**
	 * Converts the end point's EVPU y offset, taken relative to the default y, into tenths with
	 * the fixed 2.4 factor: an offset of 60 against a default of 36 gives 10.
	 */
	public static int endRelativeY (Element expression, SmartShape smartShape, String placement) {
		
		int ypos = defaultY (expression, placement);
		return (int)Math.round ((smartShape.getEndTermSeg().getEndPtAdj().getYoffset() - ypos) / defaultEvpuFactor);
	}

	public static int startRelativeY (Element expression, SmartShape smartShape, String placement) {
		
		int ypos = defaultY (expression, placement);
		return (int)Math.round ((smartShape.getStartTermSeg().getEndPtAdj().getYoffset() - ypos) / defaultEvpuFactor);
	}

	/**
	 * Returns the end point's x offset unchanged unless metrics asks for horizontal adjustment, in
	 * which case it is multiplied by the metrics' factor.
	 */
	public static double endRelativeX (SmartShape smartShape, MeasureMetrics metrics) {
		
		try {
			double xpos = smartShape.getEndTermSeg().getEndPtAdj().getXoffset();
			if ((metrics != null) && (metrics.isUseAdjustX()))
				xpos *= metrics.getAdjustX();
			return xpos;
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[16]);
		}
	}
	
	public static double startRelativeX (SmartShape smartShape, MeasureMetrics metrics) {
		
		try {
			double xpos = smartShape.getStartTermSeg().getEndPtAdj().getXoffset();
			if ((metrics != null) && (metrics.isUseAdjustX()))
				xpos *= metrics.getAdjustX();
			return xpos;
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[20]);
		}
	}
	
	/**
	 * The shift to the top of the frame is added before the multiply, so the shift itself is
	 * scaled too; every caller in this class passes false for aboveStaff.
	 */
	public static double adjustDefaultY (double ypos, MeasureMetrics metrics, boolean aboveStaff) {
		
		try {
			double y = ypos;
			if (metrics != null) {
				if (aboveStaff)
					y += metrics.getFipTop() - metrics.getFipTopStaffLine();
				if (metrics.isUseAdjustY())
					y *= metrics.getAdjustY();
			}
			return y;
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[30]);
		}
	}
	
	public static double endDefaultY (SmartShape smartShape, MeasureMetrics metrics) {
		
		try {
			return adjustDefaultY (smartShape.getEndTermSeg().getEndPtAdj().getYoffset(), metrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[29]);
		}
	}
	
	public static double startDefaultY (SmartShape smartShape, MeasureMetrics metrics) {
		
		try {
			return adjustDefaultY (smartShape.getStartTermSeg().getEndPtAdj().getYoffset(), metrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[26]);
		}
	}
	
	public static double endDefaultY (SmartShape smartShape, int offsetY, MeasureMetrics metrics) {
		
		try {
			double y = smartShape.getEndTermSeg().getEndPtAdj().getYoffset() + offsetY;
			return adjustDefaultY (y, metrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[14]);
		}
	}
	
	public static double startDefaultY (SmartShape smartShape, int offsetY, MeasureMetrics metrics) {
		
		try {
			double y = smartShape.getStartTermSeg().getEndPtAdj().getYoffset() + offsetY;
			return adjustDefaultY (y, metrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[25]);
		}
	}
	
	/**
	 * Averages the two end points' y offsets and adds the custom line's text offset: ends at 20
	 * and 40 give 30 plus that offset.
	 */
	public static double centerDefaultY (SmartShape smartShape, CustomLineDefinition customLine, MeasureMetrics metrics) {
		
		try {
			double yEst = (smartShape.getStartTermSeg().getEndPtAdj().getYoffset()
				+ smartShape.getEndTermSeg().getEndPtAdj().getYoffset()) / 2.0;
			double y = yEst + customLine.getCenterFullTextVert();
			return adjustDefaultY (y, metrics, false);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[23]);
		}
	}
	
	/**
	 * Returns 0 when there is no element. Otherwise it follows the private overload above but
	 * reads both tenths offsets from attributes and rounds to an int before checking the sign.
	 */
	public static int getFinaleX (Element expression, int noteX, int duration, int dots) {
		
		try {
			if (expression == null)
				return 0;
			double d = (double)noteX;
			double midpoint = 0;
			double courseCorrection = 0;
			if (duration != 0)
				d += Duration.getEdus (duration, dots);
			double fipX = DomTools.getDoubleAttribute (expression, strings[12]);
			double xVPo = DomTools.getDoubleAttribute (expression, strings[10]);
			d += (fipX + xVPo) * EDU_FACTOR;
			int result = (int)Math.round (d);
			if (result < 0) {
				d = d * evpuFactor / EDU_FACTOR;
				result = (int)Math.round (d);
			}
			return result;
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[22]);
		}
	}
	
	public static short getFinalePosadd (Element expression, int noteX, int duration, int dots) {
		
		try {
			return roundToShort (getFinaleX (expression, noteX, duration, dots));
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[11]);
		}
	}
	
	/**
	 * The two tenths values are only summed, so their order in the call to the private overload
	 * has no effect on the result.
	 */
	public static short getFinalePosadd (double fipX, double xVPo, int noteX, int duration, int dots) {
		try {
			return roundToShort (getFinaleX (fipX, xVPo, noteX, duration, dots));
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[21]);
		}
	}

	/**
	 * Negative totals are clamped to 0, so the returned EDU offset is never negative.
	 */
	public static int getFinaleHorzEduOff (int noteX, int duration, int dots) {
		
		int horzOff;
		try {
			horzOff = noteX;
			if (duration != 0)
				horzOff += Duration.getEdus (duration, dots);
			if (horzOff < 0)
				horzOff = 0;
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[28]);
		}
		return horzOff;
	}
	
	/**
	 * Ten tenths at the default factor of 2.4 give 24 EVPU, one staff space.
	 */
	public static short getFinaleHorzEvpuOff (double fipX, double xVPo) {
		try {
			return roundToShort ((fipX + xVPo) * evpuFactor);
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[15]);
		}
	}

	/**
	 * Unlike getFinaleX, this divides the duration's EDUs by 10 and then scales the whole sum,
	 * noteX included, by evpuFactor; EDUs of 1024 plus offsets of 5 give (102.4 + 5) * 2.4, which
	 * rounds to 258.
	 */
	public static short getFinalePosaddEvpu (Element expression, int noteX, int duration, int dots) {
		
		try {
			if (expression == null)
				return 0;
			double d = (double)noteX;
			double fipY = 0;
			double fipX = 0;
			if (duration != 0)
				d += Duration.getEdus (duration, dots) / (double)EDU_FACTOR;
			fipX = DomTools.getDoubleAttribute (expression, strings[12]);
			double xVPo = DomTools.getDoubleAttribute (expression, strings[10]);
			d += fipX + xVPo;
			d *= evpuFactor;
			return roundToShort (d);
		}
		catch (Exception e) {
			throw new DoletRuntimeException (e, strings[13]);
		}
	}
	
	public static short getEvpusRelativeX (Element expression) {
		
		try {
			return roundToShort (DomTools.getDoubleAttribute (expression, strings[10])
				* evpuFactor);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[9]);
		}
	}
	
	public static short getEvpusRelativeY (Element expression) {
		try {
			return roundToShort (DomTools.getDoubleAttribute (expression, strings[8])
				* evpuFactor);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[7]);
		}
	}
	
	/**
	 * True when either of the two vertical attributes that getFinaleY reads is present on the
	 * element.
	 */
	public static boolean hasFinaleY (Element expression) {
		
		try {
			if (expression == null)
				return false;
			if  (expression.hasAttribute (strings[19]))
				return true;
			if  (expression.hasAttribute (strings[8]))
				return true;
			return false;
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[18]);
		}
		}
	
	/**
	 * The base y is the first attribute times 2.4 when it is present, or defaultY otherwise; debug
	 * mode always uses defaultY. The second attribute is then added in tenths times 2.4, and the
	 * total is divided by the percent. For example, 36 plus 10 tenths gives 60, a percent of 80
	 * gives 75, and a flag of 1 gives 27.
	 */
	public static short getFinaleY (Element expression, String placement, int scalingPercent, int useMicioscalingFlag) {
		
		try {
			if (expression == null)
				return (short)defaultY (expression, placement);
			double y = 0;
			double fipY = 0;
			if (expression.hasAttribute (strings[19])) {
				y = DomTools.getDoubleAttribute (expression, strings[19]) * defaultEvpuFactor;
				if (Version.inDebugMode)
					y = (short)defaultY (expression, placement);
			} else {
				y = (short)defaultY (expression, placement);
			}
			y += (DomTools.getDoubleAttribute (expression, strings[8])) * defaultEvpuFactor;
			if ((scalingPercent > 0) && (scalingPercent != 100))
				y = y * 100 / scalingPercent;
			if (useMicioscalingFlag == 1)
				y -= 48;
			return roundToShort (y);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[24]);
		}
	}
	
	/**
	 * The same steps as the element overload, but the caller supplies the raw and corrected tenths
	 * values, and the defaults are looked up under the null-expression entry.
	 */
	public static short getFinaleY (boolean useRawGivenY, double rawGivenY, double correctedGivenY, String placement, int scalingPercent, int useMicioscalingFlag) {
		
		try {
			double y = 0;
			double fipY = 0;
			if (useRawGivenY) {
				y = rawGivenY * defaultEvpuFactor;
				if (Version.inDebugMode)
					y = (short)defaultY (null, placement);
			} else {
				y = (short)defaultY (null, placement);
			}
			y += correctedGivenY * defaultEvpuFactor;
			if ((scalingPercent > 0) && (scalingPercent != 100))
				y = y * 100 / scalingPercent;
			if (useMicioscalingFlag == 1)
				y -= 48;
			return roundToShort (y);
		} catch (Exception e) {
			throw new DoletRuntimeException (e, strings[27]);
		}
	}
	
	public static short getFinaleY (Element expression, String placement, int scalingPercent) {
		// Passes 5 as the flag, so the 48 EVPU subtraction is never applied here or in the
		// overload below.
		return getFinaleY (expression, placement, scalingPercent, 5);
	}
	
	public static short getFinaleY (Element expression, String placement) {
		return getFinaleY (expression, placement, 100, 5);
	}
	
	/**
	 * Returns the array unchanged when it is empty or has two or more characters, so the loop body
	 * never runs more than once; a one-character input is XORed here and again in decode.
	 */
	private static char[] toChars (String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2 || length == 0)
				return chars;
		} while (length == 0);
		// A single-character string only gets its first character masked
		chars[0] = (char)(chars[0] ^ 0x47);
		return chars;
	}
	
	/**
	 * XORs each character in place with a key chosen by its index modulo 5, so the five keys
	 * repeat every five characters; the result is interned so that equal table entries share one
	 * String instance.
	 */
	private static String decode (char[] chars) {
		
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 71;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		
		return new String (chars).intern();
	}
	
}
