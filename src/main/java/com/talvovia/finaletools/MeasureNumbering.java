package com.talvovia.finaletools;

import java.util.ArrayList;

final class MeasureNumbering {

    private String measureNumberingText = "";
    private String number = "";
    private boolean implicit = false;
    private short regionCount = 0;
    private int measureCount;
    private boolean showOnTop = false;
    private boolean showOnBottom = false;
    private boolean excludeOthers = false;
    private boolean oneToOne = false;
    private boolean inRegion = false;
    private final Pdk fx;
    private final Version version;
    
    // These variables keep track of the current measure number region. 
    // They are used by 'nextMeasure' to calculate the measure numbers.
    private int lastXmlMeasure = 0; // last XML measure number seen
    private int lastImplicitMeasure = 0; // last implicit measure number used
    private int lastFinaleMeasure = 0; // last Finale measure number seen
    private boolean usingScore = true; // the score regions are used rather than the part regions
    private short lastRegion = -1;
    private final ArrayList<MeasNumberRegion> regions = new ArrayList<>();

    MeasureNumbering(Pdk fx, Version version) {
        this.fx = fx;
        this.version = version;
    }

    public String getMeasureNumberingText() {
        return measureNumberingText;
    }

    public String getNumber() {
        return number;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public short getRegionCount() {
        return regionCount;
    }

    public boolean isShowOnTop() {
        return showOnTop;
    }

    public boolean isShowOnBottom() {
        return showOnBottom;
    }

    public boolean isExcludeOthers() {
        return excludeOthers;
    }
    

    //************************************************************************
    // The interface below consists of methods that provide information about
    // a specific measure number region. To use it, you loop through the 
    // following steps: 
    //
    //  1. Call the 'initialize' method to read all the measure number regions
    //     from Finale.
    // 
    //  2. If getRegionCount() > 0 then call getStartMeas() to get
    //     the first measure of the first region (with index zero). If this is
    //     less than or equal to the current measure, then the current measure 
    //     is in region 0. Otherwise, it is not in any region. 
    //
    //  3. If the current measure is in region N, then the current measure
    //     number can be adjusted by subtracting getStartMeas() from 
    //     the current measure number, adding 1, and then adding in getOffset();
    //
    //  4. If the current measure number reaches getEndMeas(), then
    //     increment N by 1 and go to step 2.
    //
    //  5. If N is the last region, its end is unbounded, so there are no
    //     other regions to examine.
    //
    // Refer to the code in 'nextMeasure' for an example of how to write this
    // type of loop.
    //
    public short getBase(int n) {
        return regions.get(n).getBase();
    }

    public short getOffset(int n) {
        return regions.get(n).getOffset();
    }

    public short getEndMeas(int n) {
        return regions.get(n).getEndMeas();
    }

    public short getStartMeas(int n) {
        return regions.get(n).getStartMeas();
    }

    public void initialize(int measureCount) {
        try {
            regionCount = 0;
            regions.clear();

            lastXmlMeasure = 0;
            lastImplicitMeasure = 0;
            lastFinaleMeasure = 0;
            lastRegion = -1;
            inRegion = false;

            this.measureCount = measureCount;
            oneToOne = true;
            if (version.GE(Version.FIN_2K8)) {
                usingScore = (fx.getCurrentPartID()==0);
            } else {
                usingScore = true;
            }
            short cmper1 = 0;
            short inci = 0;
            boolean last = false;
            boolean possible = false;
            while (!last) {
                MeasNumberRegion mnr = new MeasNumberRegion(fx, version);
                if (mnr.next(cmper1, inci)) {
                    cmper1 = mnr.getCmper();
                    inci = mnr.getInci();
                    regionCount++;
                    if (mnr.getBase() != 10) {
                        possible = true;
                    }
                    if (!mnr.isOneToOne()) {
                        oneToOne = false;
                    }
                    regions.add(mnr);
                } 
                else {
                    last = true;
                }
            }
            if (possible) {
                oneToOne = true;
            }

            // The text and the 'showOnTop', 'showOnBottom' and 'excludeOthers'
            // variables are taken from the first region in the list of measure
            // numbering regions, provided it starts at or before measure 2.
            if (regionCount > 0) {
                MeasNumberRegion nr = regions.get(0);
                if (nr.getStartMeas() <= 2) {
                    measureNumberingText = nr.measureNumberingText(usingScore, measureCount);
                    if (version.GE(Version.FIN_2010)) {
                        if (usingScore) {
                            showOnTop = nr.isScoreShowOnTop();
                            showOnBottom = nr.isScoreShowOnBottom();
                            excludeOthers = (showOnTop||showOnBottom) && nr.isScoreExcludeOthers();
                        } 
                        else {
                            showOnTop = nr.isPartShowOnTop();
                            showOnBottom = nr.isPartShowOnBottom();
                            excludeOthers = (showOnTop||showOnBottom) && nr.isPartExcludeOthers();
                        }
                    } 
                    else {
                        showOnTop = nr.isShowOnTop();
                        showOnBottom = nr.isShowOnBottom();
                        if (version.GE(Version.FIN_2K7) && (showOnTop||showOnBottom)) {
                            excludeOthers = nr.isExcludeOthers();
                        } 
                        else {
                            excludeOthers = false;
                        }
                    }
                } 
                else {
                    measureNumberingText = "";
                    showOnTop = false;
                    showOnBottom = false;
                    excludeOthers = false;
                }
            } 
            else {
                measureNumberingText = "";
                showOnTop = false;
                showOnBottom = false;
                excludeOthers = false;
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[3]);
        }
    }

    public void nextMeasure(boolean hide) {
        try {
            boolean first = lastFinaleMeasure == 0;
            lastFinaleMeasure++;

            if (hide)
            {
                if (first)
                {
                    number = "";
                } else {
                    lastImplicitMeasure++;
                    number = "" + lastImplicitMeasure;
                }
                implicit = true;
                return;
            }

            if (oneToOne) {
                lastXmlMeasure++;
                number = Integer.toString(lastXmlMeasure);
                implicit = false;
                return;
            }

            if (lastRegion < 0) {
                MeasNumberRegion region1 = regions.get(0);
                if (lastFinaleMeasure < region1.getStartMeas()) {
                    // Before the first region
                    if (first) {
                        number = "";
                    } else {
                        lastImplicitMeasure++;
                        number = "" + lastImplicitMeasure;
                    }
                    implicit = true;
                    return;
                }

                lastRegion = 0;
                lastXmlMeasure = lastFinaleMeasure + (region1.getOffset() + 1) - region1.getStartMeas();
                number = Integer.toString(lastXmlMeasure);
                implicit = false;
                return;
            }

            MeasNumberRegion region = regions.get(lastRegion);
            if ((lastFinaleMeasure < region.getEndMeas()) || (lastRegion==(regionCount-1))) {
                // Still inside the current region
                lastXmlMeasure++;
                number = Integer.toString(lastXmlMeasure);
                implicit = false;
                return;
            }

            MeasNumberRegion newRegion = regions.get(lastRegion + 1);
            if (lastFinaleMeasure >= newRegion.getStartMeas()) {
                lastRegion++;
                int m = lastFinaleMeasure + newRegion.getOffset() + 1 - newRegion.getStartMeas();
                if (m>lastXmlMeasure) {
                    lastXmlMeasure = m;
                    number = Integer.toString(lastXmlMeasure);
                    implicit = false;
                } else {
                    lastImplicitMeasure++;
                    number = "" + lastImplicitMeasure;
                    implicit = true;
                }
                return;
            }

            lastImplicitMeasure++;
            number = "" + lastImplicitMeasure;
            implicit = true;
            return;
        }
        catch (Exception e) {
            throw new DoletRuntimeException(e, strings[4]);
        }
    }
    
   /**
     * Update a set of measure numbering regions by setting the specified
     * show at top and show at bottom values and applying the specified style
     * to each region.
     * @param fx the pdk object used to access the current Finale document
     * @param version the Finale version
     * @param style the numbering style to apply
     * @param showOnTop whether numbers are shown on the top staff
     * @param showOnBottom whether numbers are shown on the bottom staff
     */
    static void updateImportRegions(Pdk fx, Version version, String style,
            boolean showOnTop, boolean showOnBottom) 
    {
        try {
            boolean startOfLine = style.equals(strings[2]);
            boolean multipleOf1 = style.equals(strings[0]);
            boolean last = false;
            short cmper1 = 0;
            short inci = 0;
            while (!last) {
                MeasNumberRegion region = new MeasNumberRegion(fx, version);
                if (region.next(cmper1, inci)) {
                    cmper1 = region.getCmper();
                    inci = region.getInci();
                    if (version.GE(Version.FIN_2010)) {
                        if (multipleOf1) {
                            region.setScoreStartOfLine(false);
                            region.setScoreMultipleOf(true);
                            region.setScoreIncidence((short) 1);
                            region.setScoreStartWith((short) 0);
                            region.setScoreExceptFirstMeas(false);
                            region.setPartStartOfLine(false);
                            region.setPartMultipleOf(true);
                            region.setPartIncidence((short) 1);
                            region.setPartStartWith((short) 0);
                            region.setPartExceptFirstMeas(false);
                        }
                        else if (startOfLine) {
                            region.setScoreMultipleOf(false);
                            region.setScoreStartOfLine(true);
                            region.setScoreExceptFirstMeas(true);
                            region.setPartMultipleOf(false);
                            region.setPartStartOfLine(true);
                            region.setPartExceptFirstMeas(true);
                        }
                        region.setScoreShowOnTop(showOnTop);
                        region.setScoreShowOnBottom(showOnBottom);
                        region.setScoreExcludeOthers(false);
                        region.setPartShowOnTop(showOnTop);
                        region.setPartShowOnBottom(showOnBottom);
                        region.setPartExcludeOthers(false);
                    } else {
                        if (multipleOf1) {
                            region.setStartOfLine(false);
                            region.setMultipleOf(true);
                            region.setIncidence((short) 1);
                            region.setStartWith((short) 0);
                            region.setExceptFirstMeas(false);
                        }
                        else if (startOfLine) {
                            region.setMultipleOf(false);
                            region.setStartOfLine(true);
                            region.setExceptFirstMeas(true);
                        }
                        region.setShowOnTop(showOnTop);
                        region.setShowOnBottom(showOnBottom);
                        region.setExcludeOthers(false);
                    }
                    region.save();
                } else {
                    last = true;
                }
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[1]);
        }
    }
    private final static String strings[];

    // The style names and error messages are stored XOR-encoded.
    static {
        String decoded[] = new String[5];
        char chars[];

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 != 0 ? ((char) (i % 5 != 1 ? ((char) (i % 5 != 2 ? ((char) (i % 5 != 3 ? 'a' : 'Y')) : '\033')) : '9')) : '\u000b');
        }
        decoded[0] = new String(chars).intern();
        
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 != 0 ? ((char) (i % 5 != 1 ? ((char) (i % 5 != 2 ? ((char) (i % 5 != 3 ? 'a' : 'Y')) : '\033')) : '9')) : '\u000b');
        }
        decoded[1] = new String(chars).intern();
        
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 != 0 ? ((char) (i % 5 != 1 ? ((char) (i % 5 != 2 ? ((char) (i % 5 != 3 ? 'a' : 'Y')) : '\033')) : '9')) : '\u000b');
        }
        decoded[2] = new String(chars).intern();
        
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 != 0 ? ((char) (i % 5 != 1 ? ((char) (i % 5 != 2 ? ((char) (i % 5 != 3 ? 'a' : 'Y')) : '\033')) : '9')) : '\u000b');
        }
        decoded[3] = new String(chars).intern();
        
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 != 0 ? ((char) (i % 5 != 1 ? ((char) (i % 5 != 2 ? ((char) (i % 5 != 3 ? 'a' : 'Y')) : '\033')) : '9')) : '\u000b');
        }
        decoded[4] = new String(chars).intern();
        strings = decoded;
    }
}
