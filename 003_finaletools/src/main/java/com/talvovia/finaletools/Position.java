package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;

/**
 * Position conversion between Finale and XML.
 */
final class Position {

    /** Default etchit scaling factor of 2.4. */
    public static final double defaultEvpuFactor = 2.4;

    /** Default staff 4*EVPU height. */
    public static final short defaultEvpuStaffHeight = 96;

    /** Default quarter space EVPU's. */
    public static final int defaultEvpuQuarterSpace = 6;

    /** Default half space EVPU's. */
    public static final int defaultEvpuHalfSpace = 12;

    /** Default space EVPU's. */
    public static final int defaultEvpuSpace = 24;

    /** Default space Finale internal units (EFIX). */
    public static final int defaultEfixSpace = 1536;

    /** Default two space EVPU's. */
    public static final int defaultEvpuTwoSpaces = 48;

    /** Default three space EVPU's. */
    public static final int defaultEvpuThreeSpaces = 72;

    /** Scaling factor from Finale etchit calculation. */
    private static double evpuFactor = defaultEvpuFactor;

    /** Quarter space EVPU's derived from the etchit factor. */
    private static int evpuQuarterSpace = defaultEvpuQuarterSpace;

    /** Half space EVPU's derived from the etchit factor. */
    private static int evpuHalfSpace = defaultEvpuHalfSpace;

    /** Space EVPU's derived from the etchit factor. */
    private static int evpuSpace = defaultEvpuSpace;

    /** Two space EVPU's derived from the etchit factor. */
    private static int evpuTwoSpaces = defaultEvpuTwoSpaces;

    /** Three space EVPU's derived from the etchit factor. */
    private static int evpuThreeSpaces = defaultEvpuThreeSpaces;

    /** Page scaling factor, whole number form. */
    private static int pageScaling = 100;

    /** System scaling factor, whole number form. */
    private static int systemScaling = 100;

    /** EVPU staff height. */
    private static short evpuStaffHeight = defaultEvpuStaffHeight;

    /** Combined page and system scaling percent. */
    private static int scalingPercent = 10000;

    /** Page scaling factor double form. */
    private static double pageScalingFactor = 1;

    /** System scaling factor double form. */
    private static double systemScalingFactor = 1;

    /** Etchit EDU's = EVPU's * 10. */
    public static final short EDU_FACTOR = 10;

    /** MusicXML space factor. */
    public static final short XML_SPACE = 10;

    /** MusicXML half space factor. */
    public static final short XML_HALF_SPACE = XML_SPACE / 2;

    /** MusicXML quarter space factor. */
    public static final double XML_QUARTER_SPACE = XML_SPACE / 4.0;

    /** Default MusicXML placement for directions. */
    public static final short EXPR_ABOVE = (short) (XML_SPACE * 3.6);

    /** Default MusicXML placement for directions. */
    public static final short EXPR_BELOW = (short) -(XML_SPACE * 18);

    /** Default y value for words above staff when no matching element. */
    private static final int WORDS_ABOVE = (int) Math.round(EXPR_ABOVE);

    /** Default y value for words below staff when no matching element. */
    private static final int WORDS_BELOW = (int) Math.round(EXPR_BELOW);

    /** Default y value for coda above staff. */
    private static final int CODA_ABOVE =
        (int) Math.round(EXPR_ABOVE + XML_SPACE * 2.4);

    /** Default y value for coda below staff. */
    private static final int CODA_BELOW =
        (int) Math.round(EXPR_BELOW + XML_SPACE * 3.0);

    /** Default y value (options menu) when no matching element. */
    private static StringIntHashMap yAbove = new StringIntHashMap(WORDS_ABOVE);

    /** Default y value (options menu) when no matching element. */
    private static StringIntHashMap yBelow = new StringIntHashMap(WORDS_BELOW);

    /** Top or bottom default placement (options menu) when no matching element. */
    private static StringStringHashMap yCheck;

    /** Compiler converted text strings. */
    private static String[] strs={
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
        toText(toChars("")), //$NON-NLS-1$
    };


    static {
        yCheck = new StringStringHashMap(strs[17]);
        // initialize default top staff line y-offsets
        yAbove.put(toText(toChars("")), CODA_ABOVE); //$NON-NLS-1$
        yBelow.put(toText(toChars("")), CODA_BELOW); //$NON-NLS-1$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yAbove.put(toText(toChars("")), CODA_ABOVE); //$NON-NLS-1$
        yBelow.put(toText(toChars("")), CODA_BELOW); //$NON-NLS-1$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yAbove.put(toText(toChars("")), CODA_ABOVE); //$NON-NLS-1$
        yBelow.put(toText(toChars("")), CODA_BELOW); //$NON-NLS-1$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yAbove.put(toText(toChars("")), CODA_ABOVE); //$NON-NLS-1$
        yBelow.put(toText(toChars("")), CODA_BELOW); //$NON-NLS-1$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yCheck.put("", toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yCheck.put(toText(toChars("")), toText(toChars(""))); //$NON-NLS-1$ //$NON-NLS-2$
        yAbove.lock();
        yBelow.lock();
        yCheck.lock();
    }

    /**
     * Fetch EVPU etchit factor.
     *
     * @return double EVPU factor (2.4 default).
     */
    public static double getEvpuFactor() {
        return evpuFactor;
    }

    /**
     * Set EVPU etchit factor.
     *
     * @param etchitFactor double etchit factor.
     */
    public static void setEvpuFactor(final double etchitFactor) {
        evpuFactor = etchitFactor;
        evpuSpace = (int) Math.round(evpuFactor * EDU_FACTOR);
        evpuTwoSpaces = (int) (Math.round(evpuFactor * 2 * EDU_FACTOR));
        evpuThreeSpaces = (int) (Math.round(evpuFactor * (3 * EDU_FACTOR)));
        evpuHalfSpace = (int) (Math.round(evpuFactor * EDU_FACTOR / 2));
        evpuQuarterSpace = (int) (Math.round(evpuFactor * EDU_FACTOR / 4));
    }

    /**
     * Fetch page scaling factor.
     *
     * @return page scaling factor, double form.
     */
    public static double getPageScalingFactor() {
        return pageScalingFactor;
    }

    /**
     * Set page scaling factor.
     *
     * @param scaling double page scaling.
     */
    public static void setPageScalingFactor(final double scaling) {
        pageScalingFactor = scaling;
        pageScaling = (int) Math.round(scaling * 100);
        double staffScaled = evpuStaffHeight * systemScaling / 96.0;
        scalingPercent = (int) Math.round(pageScaling * staffScaled);
    }

    /**
     * Fetch system scaling factor.
     *
     * @return system scaling factor, double form.
     */
    public static double getSystemScalingFactor() {
        return systemScalingFactor;
    }

    /**
     * Set system scaling factor.
     *
     * @param scaling double system scaling.
     */
    public static void setSystemScalingFactor(final double scaling) {
        systemScalingFactor = scaling;
        double staffScaled = evpuStaffHeight * systemScaling / 96.0;
        scalingPercent = (int) Math.round(pageScaling * staffScaled);
    }

    /**
     * Get computed page and system scaling factor.
     *
     * @return double computed factor.
     */
    public static double getPageAndSystemScalingFactor() {
        return pageScalingFactor * systemScalingFactor;
    }

    /**
     * Fetch page and system scaling percent.
     *
     * @return page and system scaling percent, whole number form.
     */
    public static int getScalingPercent() {
        return scalingPercent;
    }

    /**
     * Fetch EVPU staff height, including system scaling.
     *
     * @return scaled staff height of 5 line staff.
     */
    public static short getEvpuScaledStaffHeight() {
        double scaledStaff = defaultEvpuStaffHeight * systemScalingFactor;
        return  (short) (Math.round(scaledStaff));
    }

    /**
     * Fetch EVPU staff height.
     *
     * @return staff height of 5 line staff.
     */
    public static short getEvpuStaffHeight() {
        return evpuStaffHeight;
    }

    /**
     * Compute original EVPU etchit factor.
     *
     * @param fx Pdk.
     * @param version Finale version.
     */
    public static void computeOriginalEvpuFactor(final Pdk fx, final Version version) {
        try {
            // set defaults
            evpuStaffHeight =  defaultEvpuStaffHeight;
            systemScaling = 100;
            pageScaling = 100;
            pageScalingFactor = 1;
            scalingPercent = 10000;
            systemScalingFactor = 1;
            setEvpuFactor(defaultEvpuFactor);

            Settings39 pageSettings = new Settings39(fx);
            Settings76 systemSettings = new Settings76(fx);
            Settings93 staffSettings = new Settings93(fx);

            boolean gotIt = pageSettings.load();
            if (gotIt && version.GE(Version.FIN_2K2)) {
                gotIt = systemSettings.load();
                if (gotIt) {
                    gotIt = staffSettings.load();
                }
            }
            if (!gotIt) {
                return;
            }
            // get page scaling
            short scaling = PageSpec.getAllPageScaling(fx);

            if (scaling > 0) {
                // valid common scaling; use it
                pageScaling = scaling;
                if (FinaleFromXml.guard != 0) {
                    pageScaling = pageSettings.getScorePageScaling();
                }
            } else {
                // no common page scaling; use the score page scaling
                pageScaling = pageSettings.getScorePageScaling();
            }

            if (version.GE(Version.FIN_2K2)) {
                // get EVPU staff height and system scaling
                evpuStaffHeight = staffSettings.getScoreEvpuStaffHeight();
                systemScaling = systemSettings.getScoreSystemScaling();
            }
            double staffScaled = evpuStaffHeight * systemScaling / 96.0;
            scalingPercent = (int) Math.round(pageScaling * staffScaled);
            setEvpuFactor(evpuStaffHeight * systemScaling / 4000.0);
            systemScalingFactor = staffScaled / 100;
            pageScalingFactor = pageScaling / 100.0;
        }
        catch (Exception err) {
            throw new DoletRuntimeException(err, strs[9]);
        }
    }

    /**
     * Fetch default EVPU quarter space.
     *
     * @return int EVPU quarter space.
     */
    public static int getEvpuQuarterSpace() {
        return evpuQuarterSpace;
    }

    /**
     * Fetch default EVPU half space.
     *
     * @return int EVPU half space.
     */
    public static int getEvpuHalfSpace() {
        return evpuHalfSpace;
    }

    /**
     * Fetch default EVPU space.
     *
     * @return int EVPU space.
     */
    public static int getEvpuSpace() {
        return evpuSpace;
    }

    /**
     * Fetch two space EVPU's.
     *
     * @return int EVPU's.
     */
    public static int getEvpuTwoSpaces() {
        return evpuTwoSpaces;
    }

    /**
     * Fetch three space EVPU's.
     *
     * @return int EVPU's.
     */
    public static int getEvpuThreeSpaces() {
        return evpuThreeSpaces;
    }

    /**
     * Compute x value for non-explicit XML positions.
     *
     * @param extagXml Current element (after the new element has been inserted).
     * @param placement XML default placement string (above or below).
     * @return int default x value.
     */
    public static int defaultX(final Element extagXml, final String placement) {
        int defx = 0;
        return defx;
    }

    /**
     * Compute y value for non-explicit XML positions.
     *
     * @param extagXml Current element (after the new element has been inserted).
     * @param placement XML default placement string (above or below).
     * @return int default y value.
     */
    public static int defaultY(final Element extagXml, final String placement) {
        try {
            // initialize for extags not in hash tables
            String key = ""; //$NON-NLS-1$
            if (extagXml != null) {
                key = extagXml.getTagName();
                // extend the key when the element carries the matching attribute value
                if (key.equals(strs[13]) //$NON-NLS-1$
                    && extagXml.getAttribute(strs[16]).equals(strs[12])) { //$NON-NLS-1$
                    key = key + strs[14]; //$NON-NLS-1$
                }
            }
            String placeElem = yCheck.get(key);
            int defy = 0;
            // pick the table by comparing the requested placement with the stored one
            if (placeElem.equals(strs[17])) { //$NON-NLS-1$
                defy = placement.equals(placeElem) ? yAbove.get(key) : yBelow.get(key);
            } else {
                defy = placement.equals(placeElem) ? yBelow.get(key) : yAbove.get(key);
            }
            return defy;
        }
        catch (Exception err) {
            throw new DoletRuntimeException(err, strs[15]);
        }
    }

    /**
     * Compute relative bounce y offset in etchit EVPU's for end point where Finale has the segment
     * adjustment y value as zero.  The default y value is subtracted from the seg offset since
     * Finale is only looking at the user modification.  Note that the default factor of 2.4 is
     * used, not the current etchit factor.
     *
     * @param extagXml Starting XML element used for default y value.
     * @param custLine Finale custom line of interest.
     * @param placement XML default placement string (above or below).
     * @return int y value in etchit EVPU's.
     */
    public static int endRelativeY(
        final Element extagXml, final SmartShape custLine, final String placement) {
        int defaultY = Position.defaultY(extagXml, placement);
        int relative =
            (int) (Math.round(
                (custLine.getEndTermSeg().getEndPtAdj().getYoffset()
                - defaultY) / defaultEvpuFactor));
        return relative;
    }

    /**
     * Compute relative bounce y offset in etchit EVPU's.  The default y value is subtracted from the
     * seg offset since Finale is only looking at the user modification.  Note that the default
     * factor of 2.4 is used, not the current etchit factor.
     *
     * @param extagXml Starting XML element used for default y value.
     * @param custLine Finale custom line of interest.
     * @param placement XML default placement string (above or below).
     * @return int y value in etchit EVPU's.
     */
    public static int startRelativeY(
        final Element extagXml, final SmartShape custLine, final String placement) {
        int defaultY = Position.defaultY(extagXml, placement);
        int relative =
            (int) (Math.round(
                (custLine.getStartTermSeg().getEndPtAdj().getYoffset()
                - defaultY) / defaultEvpuFactor));
        return relative;
    }

    /**
     * Compute relative x offset in etchit EVPU's for end point where Finale has the segment
     * adjustment x value as zero.
     * Finale is only looking at the user modification.
     *
     * @param custLine Finale custom line of interest.
     * @param musMet measure metrics of interest.
     * @return double x value in etchit EVPU's.
     */
    public static double endRelativeX(final SmartShape custLine, final MeasureMetrics musMet) {
        try {
            double relative = custLine.getEndTermSeg().getEndPtAdj().getXoffset();
            if (musMet != null && musMet.isUseAdjustX()) {
                relative = relative * musMet.getAdjustX();
            }
            return relative;
        }
        catch (Exception error) {
            throw new DoletRuntimeException(error, strs[18]);
        }
    }

    /**
     * Compute relative x offset in etchit EVPU's for starting point.
     * Finale is only looking at the user modification.
     *
     * @param custLine Finale custom line of interest.
     * @param musMet measure metrics of interest.
     * @return double x value in etchit EVPU's.
     */
    public static double startRelativeX(final SmartShape custLine, final MeasureMetrics musMet) {
        try {
            double relative = custLine.getStartTermSeg().getEndPtAdj().getXoffset();
            if (musMet != null && musMet.isUseAdjustX()) {
                relative = relative * musMet.getAdjustX();
            }
            return relative;
        }
        catch (Exception error) {
            throw new DoletRuntimeException(error, strs[6]);
        }
    }

    /**
     * Adjust absolute Y by FIP when requested, but always account for any scaling.
     *
     * @param defaultY double absolute y from non-zero frame, may include frame position itself.
     * @param musMet measure metrics of interest.
     * @param fipOrNot boolean true if frame is non-zero.
     * @return double absolute Y adjusted by FIP top and scaling (if any).
     */
    public static double adjustDefaultY(final double defaultY, final MeasureMetrics musMet, final boolean fipOrNot) {
        try {
            double adjustedY = defaultY;

            if (musMet != null) {
                if (fipOrNot) {
                    // offset by the distance between FIP top and its top staff line
                    adjustedY += (musMet.getFipTop() - musMet.getFipTopStaffLine());
                }
                if (musMet.isUseAdjustY()) {
                    adjustedY = adjustedY * musMet.getAdjustY();
                }
            }
            return adjustedY;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[23]);
        }
    }

    /**
     * Compute default y offset in etchit EVPU's for end point where Finale has the segment
     * adjustment y value as zero.
     * Always account for any y scaling.
     *
     * @param custLine Finale custom line of interest.
     * @param musMet measure metrics of interest.
     * @return double y value in etchit EVPU's.
     */
    public static double endDefaultY(final SmartShape custLine, final MeasureMetrics musMet) {
        try {
            double defaulty = custLine.getEndTermSeg().getEndPtAdj().getYoffset();

            defaulty = adjustDefaultY(defaulty, musMet, false);
            return defaulty;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[20]);
        }
    }

    /**
     * Compute default y offset in etchit EVPU's for starting point.
     * Always account for any y scaling.
     *
     * @param custLine Finale custom line of interest.
     * @param musMet measure metrics of interest.
     * @return double y value in etchit EVPU's.
     */
    public static double startDefaultY(final SmartShape custLine, final MeasureMetrics musMet) {
        try {
            double defaulty = custLine.getStartTermSeg().getEndPtAdj().getYoffset();
            defaulty = adjustDefaultY(defaulty, musMet, false);
            return defaulty;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[8]);
        }
    }

    /**
     * Compute default y offset in etchit EVPU's for end point where Finale has the segment
     * adjustment y value as zero.
     * Always account for any y scaling.
     *
     * @param custLine Finale custom line of interest.
     * @param custLineDef Finale custom line definition.
     * @param musMet measure metrics of interest.
     * @return double y value in etchit EVPU's.
     */
    public static double endDefaultY(final SmartShape custLine, final CustomLineDefinition custLineDef,
                                    final MeasureMetrics musMet) {
        try {
            double defaulty = custLine.getEndTermSeg().getEndPtAdj().getYoffset() + custLineDef.getRightEndTextVert();
            defaulty = adjustDefaultY(defaulty, musMet, false);
            return defaulty;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[11]);
        }
    }

    /**
     * Compute default y offset in etchit EVPU's for starting point.
     * Always account for any y scaling.
     *
     * @param custLine Finale custom line of interest.
     * @param custLineDef Finale custom line definition.
     * @param musMet measure metrics of interest.
     * @return double y value in etchit EVPU's.
     */
    public static double startDefaultY(final SmartShape custLine, final CustomLineDefinition custLineDef,
                                       final MeasureMetrics musMet) {
        try {
           double defaulty = custLine.getStartTermSeg().getEndPtAdj().getYoffset() + custLineDef.getLeftStartTextVert();
           defaulty = adjustDefaultY(defaulty, musMet, false);
            return defaulty;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[21]);
        }
    }

    /**
     * Compute default y offset in etchit EVPU's for start and end point where Finale has the segment
     * adjustment y value as zero.  Factor in center full text adjustment.
     * Always account for any y scaling.
     *
     * @param custLine Finale custom line of interest.
     * @param custLineDef Finale custom line definition.
     * @param musMet measure metrics of interest.
     * @return double y value in etchit EVPU's.
     */
    public static double centerDefaultY(final SmartShape custLine, final CustomLineDefinition custLineDef,
                                        final MeasureMetrics musMet) {
        try {
            double defaulty =
                (custLine.getStartTermSeg().getEndPtAdj().getYoffset()
                + custLine.getEndTermSeg().getEndPtAdj().getYoffset()) / 2.0 + custLineDef.getCenterFullTextVert();
            defaulty = adjustDefaultY(defaulty, musMet, false);
            return defaulty;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[24]);
        }
    }

    /**
     * Convert Finale EDU position (maybe measure position) and XML position
     * to Finale x value.
     *
     * @param extagXml starting XML element used as default x value, or null if none.
     * @param value int measure position in EDU's.
     * @param noteDuration Finale note/rest duration or zero if wanting to set
     * value to measure position.
     * @param dots int note dots.
     * @return int Finale value of Interest.
     */
    public static int getFinaleX(
        final Element extagXml, final int value,
        final int noteDuration,
        final int dots) {
        int calcX = 0;
        int adjustedMeasurePosition = 0;
        int adjustedNotePosition = 0;
        try {
            // skip position if no element
            if (extagXml == null) {
                return calcX;
            }

            int finalePos = value;
            if (noteDuration != 0) {
                finalePos = finalePos + Duration.getEdus(noteDuration, dots);
            }

            // get original positions
            adjustedMeasurePosition = DomTools.getIntAttribute(extagXml, strs[5]);
            adjustedNotePosition = DomTools.getIntAttribute(extagXml, strs[3]);

            // compute x using 10:1 ratio
            calcX =
                (Math.round((adjustedMeasurePosition + adjustedNotePosition) * 10));
            finalePos = finalePos + calcX;
            if (finalePos < 0) {
                double fudgeFactor = finalePos * evpuFactor / 10.0;
                finalePos = (int) Math.round(fudgeFactor);
            }
            calcX = finalePos;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[4]);
        }
        return calcX;
    }

    /**
     * Convert EDU position (maybe measure position) and attribute xml position to a
     * Finale short posadd value.
     *
     * @param extagXml where Finale element is located, or null if next element.
     * @param value int measure position in EDU's.
     * @param noteDuration Finale note/rest duration or zero if wanting to set value to
     * measure position.
     * @param dots int number of duration dots.
     * @return short Finale posadd value.
     */
    public static short getFinalePosadd(
        final Element extagXml, final int value,
        final int noteDuration,
        final int dots) {
        int calcX = 0;
        short shortX = 0;
        try {
            calcX = getFinaleX(extagXml, value, noteDuration, dots);
            if (calcX > Short.MAX_VALUE) {
                calcX = Short.MAX_VALUE;
            }
            if (calcX < Short.MIN_VALUE) {
                calcX = Short.MIN_VALUE;
            }
            shortX = (short) calcX;
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[7]);
        }
        return shortX;
    }

    /**
     * Convert EDU position (maybe measure position) and attribute xml position to a
     * Finale value of interest.
     *
     * @param extagXml where Finale element is located, or null if next element.
     * @param value int measure position in EDU's.
     * @param noteDuration Finale note/rest duration or zero if wanting to set
     * value to measure position.
     * @param dots int number of duration dots.
     * @return short Finale value in EVPUs of interest.
     */
    public static short getFinalePosaddEvpu(
        final Element extagXml, final int value,
        final int noteDuration,
        final int dots) {
        int calcX = 0;
        int adjustedMeasurePosition = 0;
        int adjustedNotePosition = 0;
        try {
            // skip position if no element
            if (extagXml == null) {
                // get low 16 bits
                return ((short) calcX);
            }

            calcX = value;
            if (noteDuration != 0) {
                calcX = (int) (calcX + Math.round(Duration.getEdus(noteDuration, dots) / 10.0));
            }

            // get original positions
            adjustedMeasurePosition = DomTools.getIntAttribute(extagXml, strs[5]);
            adjustedNotePosition = DomTools.getIntAttribute(extagXml, strs[3]);

            int finalePos = calcX +
                (adjustedMeasurePosition + adjustedNotePosition);
            calcX = (int) Math.round(finalePos * evpuFactor);

            // get low 16 bits
            return ((short) calcX);
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[19]);
        }
    }

    /**
     * Convert relative X to Finale EVPUs for direction, bass or tuplet with note reference.
     *
     * @param eltExtagXml direction extag XML metadata containing Finale relative x position,
     *    null if direction has none or no direction lookup table generated.
     * @return short Finale value in EVPUs of interest.
     */
    public static short getEvpusRelativeX(final Element eltExtagXml) {
        int relativeX = 0;
        try {
            // skip position if no valid relative x
            relativeX = DomTools.getIntAttribute(eltExtagXml, strs[3]);

            if (relativeX == 0) {
                return 0;
            }
            // convert to etchit EVPU
            relativeX = (int) Math.round(relativeX * evpuFactor);

            // clamp to short range
            if (relativeX > Short.MAX_VALUE) {
                relativeX = Short.MAX_VALUE;
            }
            if (relativeX < Short.MIN_VALUE) {
                relativeX = Short.MIN_VALUE;
            }
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[10]);
        }
        return (short) relativeX;
    }

    /**
     * Convert relative Y to Finale EVPUs for direction, bass or tuplet
     * with note reference.
     *
     * @param fxDir direction element (Music or StaffExpr)
     * @return short Finale value in EVPUs of interest.
     */
    public static short getEvpusRelativeY(final Element fxDir) {
        int relativeYEvpu = 0;
        try {
            // skip position if no valid relative y
            relativeYEvpu = DomTools.getIntAttribute(fxDir, strs[1]);

            if (relativeYEvpu == 0) {
                return 0;
            }

            relativeYEvpu = (int) Math.round(relativeYEvpu * evpuFactor);

            // clamp to short range
            if (relativeYEvpu > Short.MAX_VALUE) {
                relativeYEvpu = Short.MAX_VALUE;
            }
            if (relativeYEvpu < Short.MIN_VALUE) {
                relativeYEvpu = Short.MIN_VALUE;
            }

        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[25]);
        }
        return (short) relativeYEvpu;
    }

    /**
     * Check if Finale Y is present.
     *
     * @param extagXml where Finale element is located, or null if next element.
     * @return boolean true if has Finale extag or true XML element position.
     */
    public static boolean hasFinaleY(final Element extagXml) {
        try {
            // skip position if no element
            if (extagXml == null) {
                return false;
            }

            // Finale element position
            if (extagXml.hasAttribute(strs[2])) {
                return true;
            }
            // relative position info provided by Finale
            if (extagXml.hasAttribute(strs[1])) {
                return true;
            }
            return false;
        }
        catch (Exception error) {
            throw new DoletRuntimeException(error, strs[0]);
        }
    }

    /**
     * Convert EDU position (maybe measure position) and attribute xml position to a
     * Finale 76 short posadd value (etchit Y files).
     *
     * @param extagXml where Finale element is located, or null if next element.
     * @param placement MusicXML placement above or below, used to generate default y
     * if none provided by Finale or direction has none and is within staff.
     * @param adjust 1 to lower the value by 48 EVPU's, any other value for no adjustment.
     * @return short Finale posadd value.
     */
    public static short getFinaleY(
        final Element extagXml, final String placement, final int adjust) {
        int calcY = 0;
        int adjustedYAttribute = 0;
        int adjustedOffsetAttribute = 0;
        try {
            // skip position if no element
            if (extagXml == null) {
                // get low 16 bits
                return ((short) Position.defaultY(extagXml, placement));
            }

            // use Finale element position if available;
            // otherwise, use MusicXML default or computed position
            if (extagXml.hasAttribute(strs[2])) {
                adjustedYAttribute = DomTools.getShortAttribute(extagXml, strs[2]);
                calcY = (short) (int) (adjustedYAttribute * defaultEvpuFactor);
                if (FinaleFromXml.guard != 0) {
                    calcY = (short) Position.defaultY(extagXml, placement);
                }
            } else {
                // use MusicXML default or computed position
                calcY = (short) Position.defaultY(extagXml, placement);
            }
            // include any relative position info provided by Finale
            adjustedOffsetAttribute = DomTools.getShortAttribute(extagXml, strs[1]);
            if (adjustedOffsetAttribute != 0) {
                calcY = (short) (int) (calcY + adjustedOffsetAttribute * defaultEvpuFactor);
            }
            if (adjust == 1) {
                calcY = calcY - 48;
            }
            // get low 16 bits
            return ((short) calcY);
        } catch (Exception error) {
            throw new DoletRuntimeException(error, strs[22]);
        }
    }

    /**
     * Convert EDU position (maybe measure position) and attribute xml position to a
     * Finale 76 short posadd value (etchit Y files).
     *
     * @param extagXml where Finale element is located, or null if next element.
     * @param placement MusicXML placement above or below, used to generate default y
     * if none provided by Finale or direction has none and is within staff.
     * @return short Finale posadd value.
     */
    public static short getFinaleY(final Element extagXml, final String placement) {
        return getFinaleY(extagXml, placement, 5);
    }

    /**
     * Compile time text conversion to an intermediate char array.
     *
     * @param inStr Source text string
     * @return  Encoded char string
     */
    private static char[] toChars(final String inStr) {
        char[] outStr = inStr.toCharArray();
        int length;
        do {
            length = outStr.length;
            if (length >= 2) {
                return outStr;
            }
        } while (length == 0);
        // single character text only gets a fixed xor
        outStr[0] ^= 'F';
        return outStr;
    }

    /**
     * Runtime conversion from the char array to a text string.
     *
     * @param inStr Char array
     * @return Usable String
     */
    private static String toText(final char[] inStr) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 70;
                    break;
            }
            inStr[i] = (char) (inStr[i] ^ key);
            i++;
        } while (i < inStr.length);
        return new String(inStr).intern();
    }

}
