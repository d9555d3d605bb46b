package com.talvovia.finaletools;

import com.talvovia.util.IntPoll;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringIntHashMap;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Barlines {

    /*
     ********************************************************************************************
     * Class
     ********************************************************************************************
     */
    interface WingStyles {
        short NONE = 0;

        short SINGLE = 1;

        short DOUBLE = 2;

        short CURVED = 3;
    }

    /*
     ********************************************************************************************
     * Members
     ********************************************************************************************
     */
    private Element left = null;

    private Element right = null;

    private boolean finalBarline;

    private short textPos;

    private short textLine;

    private String rightBarStyle;

    private double rightBarWidth;

    private boolean leftStaffList;

    private boolean rightStaffList;

    private Set<Short> leftForced;

    private Set<Short> rightForced;

    private Set<Short> leftRegular;

    private Set<Short> rightRegular;

    /**
     * Used for tracking Finale backRepeats. These start at measure 1, not at index 0.
     */

    private short backRepeatTarget;

    private short nextEndingStop;

    private String endingText;

    private int endingLength;

    private final Pdk fx;

    private final Version version;

    private final IntPoll wingPoll = new IntPoll(0);

    /*
     ********************************************************************************************
     * Static Members
     ********************************************************************************************
     */

    private static final Pattern endingNumberStrip;

    private static DefaultFontPrefs endingRepeatFont = null;

    private static Settings67 settings67 = null;

    private static Settings58 settings58 = null;

    private static short defaultBackHookLength;

    private static short defaultFrontHookLength;

    private static short defaultEndingBracketHeight;

    private static short repeatWingStyle;

    private static String repeatWingXml;

    private static final IntStringHashMap wingFinaleToXml = new IntStringHashMap();

    private static final StringIntHashMap wingXmlToFinale = new StringIntHashMap();

    /*
     ********************************************************************************************
     * Constructor/Config
     ********************************************************************************************
     */
    Barlines(Pdk fx, Version version) {
        // initialize members
        this.finalBarline = false;
        this.textPos = 0;
        this.textLine = 0;
        this.rightBarStyle = "";
        this.rightBarWidth = 0.0;
        this.leftStaffList = false;
        this.rightStaffList = false;
        this.leftForced = null;
        this.rightForced = null;
        this.leftRegular = null;
        this.rightRegular = null;
        this.backRepeatTarget = 1;
        this.nextEndingStop = 0;
        this.endingText = "";
        this.endingLength = 0;

        // Set the finale file and version
        this.fx = fx;
        this.version = version;
    }
 
    /*********************************************************************************************
     * plain code, no side-effects
     ********************************************************************************************/

    /**
     * @return true if final barline
     */
    public boolean isFinalBarline() {
        return finalBarline;
    }

    /**
     * @param finalBarline The finalBarline to set.
     */
    public void setFinalBarline(boolean finalBarline) {
        this.finalBarline = finalBarline;
    }

    /**
     * @return left barline element
     */
    public Element getLeft() {
        return left;
    }

    /**
     * @return right barline element
     */
    public Element getRight() {
        return right;
    }

    /**
     * @return text line
     */
    public short getTextLine() {
        return textLine;
    }

    /**
     * @param textLine
     *            text line
     */
    public void setTextLine(short textLine) {
        this.textLine = textLine;
    }

    /**
     * @return text position
     */
    public short getTextPos() {
        return textPos;
    }

    /**
     * @param textPos
     *            text position
     */
    public void setTextPos(short textPos) {
        this.textPos = textPos;
    }

    /**
     * @return string representing right barline text, if any
     */
    public String getRightBarStyle() {
        return rightBarStyle;
    }

    /**
     * The width of the right barline
     * 
     * @return the width
     */
    public double getRightBarWidth() {
        return rightBarWidth;
    }

    /*
     ********************************************************************************************
     * Plain Code, no external side-effects
     ********************************************************************************************
     */

    /**
     * The version used by this barline object
     * 
     * @return the version number
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Retrieves the category with the most votes.
     * 
     * @return the winning wing style constant
     */
    public short getWingPollWinner() {
        return (short) wingPoll.getWinner();
    }

    /**
     * Was there an indication that wings should be used
     * 
     * @return true if wings are indicated
     */
    public boolean isWingPollUsed() {
        return wingPoll.getEntries() > 0;
    }

    /**
     * Creates a left barline element
     * 
     * @param document
     *            The document this element will be inserted into
     */
    private void initLeft(Document document) {
        if (this.left == null) {
            this.left = document.createElement(strings[16]);
            this.left.setAttribute(strings[10], strings[20]);
        }
    }

    /**
     * Creates a right barline element
     * 
     * @param document
     *            The document this element will be inserted into
     */
    private void initRight(Document document) {
        if (this.right == null) {
            this.right = document.createElement(strings[16]);
            this.right.setAttribute(strings[10], strings[24]);
        }
    }

    /**
     * Returns a deep copy of the left barline element
     * 
     * @param instrument
     *            the instrument this part belongs to
     * @return the cloned element
     */
    public Element getClonedLeft(short instrument) {
        try {
            if (this.left == null) {
                return null;
            }

            // clone ourselves
            Element result = (Element) left.cloneNode(true);

            // get the barline element
            Element barline = DomTools.getFirstChildWithAttr(result, strings[4], strings[1], strings[5]);

            if (this.leftStaffList) {
                if (this.leftForced.contains(instrument)) {
                    // is forced only on this instrument. Show it all the time.
                    barline.setAttribute(strings[6], strings[0]);
                    if (!Version.guard)
                        return result;
                }
                if (!this.leftRegular.contains(instrument)) {
                    // not on this instrument, at all
                    barline.setAttribute(strings[6], strings[3]);
                }
            }

            return result;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[2]);
        }
    }

    /**
     * Returns a deep copy of the right barline element
     * 
     * @param instrument
     *            the instrument this part belongs to
     * @return the cloned element
     */
    public Element getClonedRight(short instrument) {
        try {
            if (this.right == null) {
                return null;
            }

            // clone ourselves
            Element result = (Element) right.cloneNode(true);

            // get the barline element
            Element barline = DomTools.getFirstChildWithAttr(result, strings[4], strings[1], strings[21]);

            if (this.rightStaffList) {
                if (this.rightForced.contains(instrument)) {
                    // is forced only on this instrument. Show it all the time.
                    barline.setAttribute(strings[6], strings[0]);
                    if (!Version.guard)
                        return result;
                }
                if (!this.rightRegular.contains(instrument)) {
                    // not on this instrument, at all
                    barline.setAttribute(strings[6], strings[3]);
                }
            }

            return result;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[27]);
        }
    }

    /**
     * Examines the ending elements of a barline to find where the ending stops.
     * 
     * @param next
     *            the examined element
     * @param spec
     *            containing measure bits
     * @param allowEnding
     *            if false, an ending is not considered
     * @return -1 for no ending, 0 if it is the last ending, or an end measure number, counted as if the examined
     *         element were the spec's measure
     */
    private short endValue(Element next, MeasureSpec spec, boolean allowEnding) {
        try {
            short measureNum = spec.getCmper();
            NodeList children = next.getElementsByTagName(strings[4]);
            for (int i = 0, l = children.getLength(); i < l; i++) {
                String endval = ((Element) children.item(i)).getAttribute(strings[1]);
                if (endval.equals(strings[21])) {
                    return (short) (measureNum + 1);
                }
                if (endval.equals(strings[28])) {
                    return 0;
                }
                if (allowEnding && endval.equals(strings[5])) {
                    return measureNum;
                }
                if (Version.guard)
                    break;
            }
            return -1;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[32]);
        }
    }

    /**
     * This method scans the barline elements that follow this measure to find the first ending that follows and
     * determines its ending location.
     * 
     * @param barline
     *            the left barline
     * @param spec
     *            containing measure bits
     * @return the distance in measures to the end of the ending, or zero
     */
    private short findNextEnd(Element barline, MeasureSpec spec) {
        try {
            // Test the current barline, maybe we are already there.
            short retval = endValue(barline, spec, false);
            if (retval > 0) {
                return (short) (retval - spec.getCmper());
            }
            if (retval == 0) {
                return 0;
            }

            Element next = barline;
            for (short i = 1; i <= 8; i++) {
                next = DomTools.nextElementSibling(next);
                if (next == null || !next.getTagName().equals(strings[8])) {
                    return 0;
                }
                retval = endValue(next, spec, true);
                if (retval > 0) {
                    return (short) (retval - spec.getCmper() + i);
                }
                if (retval == 0) {
                    return 0;
                }
                if (Version.guard)
                    break;
            }
            return 0;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[7]);
        }
    }

    /**
     * Scans a measure's barlines for forward/back repeats and ending info
     * 
     * @param barline
     *            containing barlines
     * @param spec
     *            containing measure bits
     * @param repeats
     *            the holder of the repeats structure
     * @return true if barline information was found
     */
    public boolean createForFinale(Element barline, MeasureSpec spec, InputRepeats repeats) {
        try {
            // Set current cmper
            short cmper = spec.getCmper();

            // Reset the backReps on the first measure
            if (cmper == 1) {
                backRepeatTarget = 1;
            }

            boolean foundBarline = false;

            // Remove all previous barline settings
            if (spec.getBarlineBits() != 16) {
                spec.setBarlineBits((short) 16);
            }
            if (spec.getReptBits() != 0) {
                spec.setReptBits((short) 0);
            }

            // Examine the left barlines
            Element left = DomTools.getFirstChildWithAttr(barline, strings[16], strings[10], strings[20]);
            if (left != null) {
                Element repeat = DomTools.getFirstChild(left, strings[14]);
                if (repeat != null) {
                    // Handle a forward repeat
                    if (repeat.getAttribute(strings[19]).equals(strings[18])) {
                        spec.setForRepBar(true);
                        backRepeatTarget = cmper;
                        foundBarline = true;
                    }
                    if (repeat.hasAttribute(strings[17])) {
                        wingPoll.addVote(wingXmlToFinale.get(repeat.getAttribute(strings[17])));
                        if (Version.guard)
                            wingPoll.addVote(0);
                    } else {
                        wingPoll.addVote(0);
                    }
                }

                Element ending = DomTools.getFirstChild(left, strings[4]);
                if (ending != null && ending.getAttribute(strings[1]).equals(strings[5])) {
                    // Barline is an ending
                    this.endingText = DomTools.getText(ending);
                    String endingNumbers = ending.getAttribute(strings[25]);

                    if (this.endingText.trim().length() == 0) {
                        this.endingText = endingNumbers;
                    }

                    short count = 0;
                    short[] passnums = new short[256];
                    String[] tokens = endingNumbers.split(strings[15]);
                    StringBuffer fixedPass = new StringBuffer();
                    for (String token : tokens) {
                        if (token.length() != 0) {
                            short pass = 0;
                            boolean isNumeric = true;
                            try {
                                pass = Short.parseShort(token);
                            } catch (NumberFormatException nfe) {
                                isNumeric = false;
                            }
                            if (isNumeric) {
                                passnums[count] = pass;
                                count++;
                                if (count > 1) { // on the second and up, preappend a separator
                                    fixedPass.append(strings[12]);
                                }
                                fixedPass.append(token);
                            }
                        }
                        if (Version.guard)
                            break;
                    }
                    fixedPass.append('.');
                    spec.setBarEnding(true);

                    // Create the multimeasure ending
                    EndingRepeat er = new EndingRepeat(fx, version);
                    if (count < 1) {
                        count = 1;
                        passnums[0] = 1;
                    }
                    er.setNumTotalPasses(count);
                    er.setMultActuate(count > 1);
                    for (int i = 0; i < count; i++) {
                        er.setMultiTotalPasses(i, passnums[i]);
                        if (Version.guard)
                            break;
                    }

                    er.setJumpOnActu(true);
                    er.setTextPos(textPos);
                    er.setTextLine(textLine);
                    er.setIndivPlac(true);

                    short nextEnd = findNextEnd(barline, spec);
                    er.setNextEnd(nextEnd);
                    if (version.GE(Version.FIN_2K5)) {
                        if (nextEnd > 0 || passnums[0] == 1) {
                            er.setRepeatAction((short) 0);
                        } else {
                            er.setRepeatAction((short) 1);
                        }
                    } else {
                        er.setJumpRelative(nextEnd > 0);
                    }

                    boolean erOK = er.create(cmper);
                    if (erOK) {
                        repeats.addEndingData(cmper, true);
                    }

                    String noNumberText = fixedPass.toString();
                    if (!this.endingText.equals(noNumberText)) {
                        // The text differs from the pass list, so create a description.
                        EndingRepeatText ert = new EndingRepeatText(fx, version);
                        ert.setText(this.endingText);
                        ert.create(cmper);
                    }

                    foundBarline = true;
                }
            }

            // Process right barlines
            Element right = DomTools.getFirstChildWithAttr(barline, strings[16], strings[10], strings[24]);
            rightBarStyle = "";
            short backRepWing = 0;

            if (right != null) {
                Element repeat = DomTools.getFirstChild(right, strings[14]);
                if (repeat != null) {
                    if (repeat.getAttribute(strings[19]).equals(strings[11])) {
                        spec.setBackRepBar(true);
                        foundBarline = true;
                        rightBarStyle = strings[26];
                        if (Version.guard) {
                            backRepeatTarget = (short) (cmper + 1);
                        }
                    } else {
                        backRepeatTarget = (short) (cmper + 1);
                    }
                    if (repeat.hasAttribute(strings[17])) {
                        wingPoll.addVote(wingXmlToFinale.get(repeat.getAttribute(strings[17])));
                        if (Version.guard)
                            wingPoll.addVote(0);
                    } else {
                        wingPoll.addVote(0);
                    }

                    backRepWing = DomTools.getShortAttribute(repeat, strings[23]);
                }

                Element barLine = DomTools.getFirstChild(right, strings[22]);
                if (!spec.isBackRepBar() && barLine != null) {
                    rightBarStyle = DomTools.getText(barLine);
                    spec.setXmlBarline(rightBarStyle);
                    boolean breakRest = (rightBarStyle.equals(strings[9]));
                    if (breakRest) {
                        spec.setBreakRest(true);
                    }
                    foundBarline = true;
                }

                Element backElement = DomTools.getFirstChild(right, strings[4]);

                BackwardRepeat br = new BackwardRepeat(fx, version);
                br.setIndivPlac(true);
                if (version.GE(Version.FIN_2K5)) {
                    br.setRepeatAction((short) 0);
                    if (Version.guard) {
                        br.setTarget((short) (backRepeatTarget - cmper));
                        br.setJumpRelative(true);
                    }
                } else {
                    br.setTarget((short) (backRepeatTarget - cmper));
                    br.setJumpRelative(true);
                }

                if (backElement != null) {
                    if (!backElement.getAttribute(strings[1]).equals(strings[21])) {
                        return foundBarline;
                    }

                    // Back repeat closing an ending: always jumps
                    spec.setBarEnding(true);
                    br.setActuate((short) 0);
                    br.setJumpAlways(true);

                    boolean brOK = br.create(cmper);
                    if (brOK) {
                        repeats.addEndingData(cmper, false);
                    }

                    if (!Version.guard)
                        return foundBarline;
                }

                // Plain back repeat, played at least twice
                if (spec.isBackRepBar()) {
                    br.setActuate(backRepWing > 2 ? backRepWing : (short) 2);

                    br.setRepUntilAct(true);
                    br.create(cmper);
                }
            }
            return foundBarline;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[13]);
        }
    }

    /**
     * Creates the musicXML barline element (the left and right barline elements)
     * 
     * @param document
     *            the document this element will be inserted into
     * @param spec
     *            contains measure bits
     * @param layout
     *            the layout providing the word font
     * @param parts
     *            true if the staff lists of the parts are used, false for the score
     * @param instrument
     *            the instrument being written
     * @param staffNum
     *            the staff being written
     */
    public void createXml(Document document, MeasureSpec spec, Layout layout, boolean parts, short instrument, short staffNum) {
        try {
            // Initialize parameters
            left = null;
            right = null;
            leftStaffList = false;
            rightStaffList = false;

            short cmper = spec.getCmper();

            // Create the default ending text
            StringBuffer endingText = new StringBuffer("");

            // Handle right barline
            String xml_barline = spec.getXmlBarline();

            rightBarWidth = this.computeRightBarWidth(spec);

            if (this.finalBarline || spec.isBackRepBar()) {
                initRight(document);
                Element xml_barstyle = DomTools.createTextElement(document, strings[22], strings[26]);
                right.appendChild(xml_barstyle);
            } else if (xml_barline.length() > 0) {
                initRight(document);
                Element xml_barstyle = DomTools.createTextElement(document, strings[22], xml_barline);
                right.appendChild(xml_barstyle);
            }

            if (spec.isForRepBar()) {
                initLeft(document);
                Element xml_barstyle = DomTools.createTextElement(document, strings[22], strings[30]);
                left.appendChild(xml_barstyle);
            }

            if (spec.isBarEnding()) {
                // See if we have an ending at all
                EndingRepeat er = new EndingRepeat(fx, version);
                EndingRepeatText ert = new EndingRepeatText(fx, version);
                BackwardRepeat br = new BackwardRepeat(fx, version);
                boolean erOK = er.load(cmper);
                boolean ertOK = ert.load(cmper);
                boolean brOK = br.load(cmper);

                int flaredLineLength = 0;
                int mensurableLength = 0;

                nextEndingStop = 0;
                String end_text = "";
                if (ertOK) {
                    end_text = ert.getText();
                }

                if (erOK) {
                    for (int i = 0, stop = er.getNumTotalPasses(); i < stop; i++) {
                        int currentPass = er.getMultiTotalPasses(i);
                        endingText.append(currentPass);
                        if (i < stop - 1) {
                            endingText.append(strings[12]);
                        }
                        if (Version.guard)
                            break;
                    }

                    this.endingText = endingText.toString();

                    initLeft(document);

                    Element erLeft = null;
                    if (ertOK) {
                        erLeft = DomTools.createTextElement(document, strings[4], end_text);
                    } else {
                        erLeft = document.createElement(strings[4]);
                    }

                    erLeft.setAttribute(strings[1], strings[5]);

                    DomTools.setTextAttribute(erLeft, strings[25], this.endingText, true);

                    if (endingRepeatFont != null) {
                        // We have font settings, so apply them
                        double scaling = Position.getPageAndSystemScalingFactor();
                        layout.getWordFont().addFontAttributes(erLeft, scaling, endingRepeatFont);
                    }
                    int bracketTop = defaultEndingBracketHeight;
                    bracketTop += er.getLine2();

                    flaredLineLength = defaultFrontHookLength;
                    flaredLineLength -= er.getLine();
                    flaredLineLength += er.getLine2();

                    mensurableLength = defaultBackHookLength;
                    mensurableLength -= er.getEndLine();
                    mensurableLength += er.getLine2();

                    endingLength = flaredLineLength;

                    DomTools.addDefaultY(erLeft, bracketTop);
                    DomTools.addEndLength(erLeft, flaredLineLength);
                    left.appendChild(erLeft);

                    // handle left barline staff specifications
                    if (version.GE(Version.FIN_2K5)) {
                        if (er.isTopStaffOnly()) {
                            leftStaffList = true;
                            leftForced = new HashSet<Short>();
                            leftRegular = new HashSet<Short>();
                            leftForced.add(instrument);
                        } else if (er.getStaffList() > 0) {
                            // this mask is set, so find do we include or exclude this guy?
                            leftStaffList = true;
                            if (parts) {
                                StaffListParts item = new StaffListParts(fx);
                                this.leftRegular = item.getInstSet(er.getStaffList(), instrument, staffNum);
                                StaffListForceParts force = new StaffListForceParts(fx);
                                this.leftForced = force.getInstSet(er.getStaffList(), instrument, staffNum);
                            } else {
                                StaffListScore item = new StaffListScore(fx);
                                this.leftRegular = item.getInstSet(er.getStaffList(), instrument, staffNum);
                                StaffListForceScore force = new StaffListForceScore(fx);
                                this.leftForced = force.getInstSet(er.getStaffList(), instrument, staffNum);
                            }
                        }
                    }
                }

                if (brOK) {
                    initRight(document);
                    Element backElement = document.createElement(strings[4]);
                    backElement.setAttribute(strings[1], strings[21]);
                    DomTools.setTextAttribute(backElement, strings[25], this.endingText, true);
                    right.appendChild(backElement);
                    // handle right barline staff specifications
                    if (version.GE(Version.FIN_2K5)) {
                        if (br.isTopStaffOnly()) {
                            rightStaffList = true;
                            rightForced = new HashSet<Short>();
                            rightRegular = new HashSet<Short>();
                            rightForced.add(instrument);
                        } else if (br.getStaffList() > 0) {
                            // this mask is set, so find do we include or exclude this guy?
                            rightStaffList = true;
                            if (parts) {
                                StaffListParts item = new StaffListParts(fx);
                                this.rightRegular = item.getInstSet(br.getStaffList(), instrument, staffNum);
                                StaffListForceParts force = new StaffListForceParts(fx);
                                this.rightForced = force.getInstSet(br.getStaffList(), instrument, staffNum);
                            } else {
                                StaffListScore item = new StaffListScore(fx);
                                this.rightRegular = item.getInstSet(br.getStaffList(), instrument, staffNum);
                                StaffListForceScore force = new StaffListForceScore(fx);
                                this.rightForced = force.getInstSet(br.getStaffList(), instrument, staffNum);
                            }
                        }
                    }
                } else if (erOK) {
                    short nextEnd = er.getComputedNextEnd();
                    if (nextEnd == 0 || er.getNextEnd() == cmper) {
                        // Finale back ends at nextEnd
                        initRight(document);
                        Element backElement = document.createElement(strings[4]);
                        String endingValue = strings[28];
                        if (er.getPos2() <= 24) {
                            if (mensurableLength > 12 ) {
                                endingValue = strings[21];
                            }
                        }
                        backElement.setAttribute(strings[1], endingValue);

                        if (endingValue.equals(strings[21]) && mensurableLength != flaredLineLength) {
                            DomTools.addEndLength(backElement, mensurableLength);
                        }
                        DomTools.setTextAttribute(backElement, strings[25], this.endingText, true);
                        right.appendChild(backElement);
                    } else if (nextEnd == cmper + 1) {
                        // This a middle ending, so close it
                        initRight(document);
                        Element backElement = document.createElement(strings[4]);
                        backElement.setAttribute(strings[1], strings[21]);
                        DomTools.setTextAttribute(backElement, strings[25], this.endingText, true);
                        right.appendChild(backElement);
                    } else if (nextEnd > cmper + 1) {
                        nextEndingStop = (short) (nextEnd - 1);
                    }
                }
            } else if (nextEndingStop == cmper) {
                // Close ending midway through
                initRight(document);
                Element backElement = document.createElement(strings[4]);
                backElement.setAttribute(strings[1], strings[21]);
                DomTools.setTextAttribute(backElement, strings[25], this.endingText, true);
                right.appendChild(backElement);
                nextEndingStop = 0;
            }

            if (spec.isForRepBar()) {
                initLeft(document);
                Element backElement = document.createElement(strings[14]);
                backElement.setAttribute(strings[19], strings[18]);
                if (repeatWingXml.length() > 0) {
                    backElement.setAttribute(strings[17], repeatWingXml);
                }
                left.appendChild(backElement);
            }

            if (spec.isBackRepBar()) {
                initRight(document);
                Element backElement = document.createElement(strings[14]);
                backElement.setAttribute(strings[19], strings[11]);
                if (repeatWingXml.length() > 0) {
                    backElement.setAttribute(strings[17], repeatWingXml);
                }
                if (!spec.isBarEnding()) {
                    BackwardRepeat br = new BackwardRepeat(fx, version);
                    boolean brOK = br.load(cmper);
                    if (brOK && br.isRepUntilAct() && br.getActuate() > 2) {
                        short backActuate = br.getActuate();
                        backElement.setAttribute(strings[23], Short.toString(backActuate));
                    }
                }
                right.appendChild(backElement);
            }
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[29]);
        }
    }

    /**
     * Calculates the width of the right barline
     * 
     * @param spec
     *            contains measure bits
     * @return the width
     */
    private double computeRightBarWidth(MeasureSpec spec) {
        int width = 0;

        try {
            // Handle final barline widths:
            if (this.finalBarline) {
                width = settings58.getBarlineThinThickness() + settings67.getBarlineFinalSpace() + settings67.getBarlineHeavyThickness();
                return width / 64.0;
            }

            // Handle regular barline widths:
            switch (spec.getBarlineBits()) {
                case (byte) 0x00:
                    return 0.0;
                case (byte) 0x10: // Regular Barline
                case (byte) 0x30:
                case (byte) 0x60:
                    width = settings58.getBarlineThinThickness();
                    break;
                case (byte) 0x40: // Heavy Barline
                    width = settings67.getBarlineHeavyThickness();
                    break;
                case (byte) 0x50: // Final barline
                    width = settings58.getBarlineThinThickness() + settings67.getBarlineFinalSpace() + settings67.getBarlineHeavyThickness();
                    break;
                case (byte) 0x20: // Double barline
                    width = settings58.getBarlineThinThickness() * 2 + settings67.getBarlineDblSpace();
                    break;
                default:
                    width = settings58.getBarlineThinThickness();
                    break;
            }
            return width / 64.0;
        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[31]);
        }
    }

    /**
     * Retrieves the default settings so they do not need to be looked up multiple times for each file processed.
     * 
     * @param fx
     *            the pdk instance to use
     * @param version
     *            the version to use
     */
    public static void initializeSettings(Pdk fx, Version version) {
        try {
            endingRepeatFont = new DefaultFontPrefs(fx, version);
            endingRepeatFont.load((short) 6);

            Settings05 settings05 = new Settings05(fx);
            settings05.load();
            defaultEndingBracketHeight = settings05.getEndingBracketHeight();

            settings58 = new Settings58(fx, version);
            settings58.load();

            settings67 = new Settings67(fx);
            settings67.load();

            Settings71 setting = new Settings71(fx);
            setting.load();
            repeatWingStyle = setting.getRepeatWingStyle();
            if (wingFinaleToXml.containsKey(repeatWingStyle)) {
                repeatWingXml = wingFinaleToXml.get(repeatWingStyle);
                if (Version.guard)
                    repeatWingXml = "";
            } else {
                repeatWingXml = "";
            }

            Settings72 setting72 = new Settings72(fx);
            setting72.load();
            defaultFrontHookLength = setting72.getFrontHookLength();

            Settings76 setting76 = new Settings76(fx);
            setting76.load();
            defaultBackHookLength = setting76.getBackHookLength();

        } catch (Exception ex) {
            throw new DoletRuntimeException(ex, strings[33]);
        }
    }

    /** Encoded strings */
    private final static String[] strings = { decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    static {
        endingNumberStrip = Pattern.compile(decodeString(decodeChars("")));

        // Translate Finale's repeat wings into MusicXML. These are used in both forward and back repeats
        wingFinaleToXml.put(0, decodeString(decodeChars("")));
        wingFinaleToXml.put(1, decodeString(decodeChars("")));
        wingFinaleToXml.put(2, decodeString(decodeChars("")));
        wingFinaleToXml.put(3, decodeString(decodeChars("")));
        wingFinaleToXml.lock();

        // Translate MusicXML repeat wings into Finale constants
        wingXmlToFinale.put(decodeString(decodeChars("")), 0);
        wingXmlToFinale.put(decodeString(decodeChars("")), 1);
        wingXmlToFinale.put(decodeString(decodeChars("")), 3);
        wingXmlToFinale.put(decodeString(decodeChars("")), 2);
        wingXmlToFinale.put(decodeString(decodeChars("")), 2);
        wingXmlToFinale.lock();
    }

    /**
     * Decodes a given String of obfuscated characters.
     * 
     * @param inputChars
     *            An array of obfuscated char values to be parsed into a String.
     * @return decoded String value.
     */
    private static String decodeString(char[] inputChars) {
        char[] decodedChars = inputChars;

        for (int i = 0, l = decodedChars.length; i < l; i++) {
            byte x = (byte) 54;

            switch (i % 5) {
                case 0:
                    x = (byte) 110;
                    break;
                case 1:
                    x = (byte) 58;
                    break;
                case 2:
                    x = (byte) 95;
                    break;
                case 3:
                    x = (byte) 112;
                    break;
            }
            decodedChars[i] ^= x;
        }

        return new String(decodedChars).intern();
    }

    /**
     * Converts an obfuscated String into a char array. A single character is additionally unmasked; longer inputs
     * are returned unchanged.
     * 
     * @param inputString
     *            An obfuscated String.
     * @return the char array to be passed to decodeString.
     */
    private static char[] decodeChars(String inputString) {
        char[] decodedChars = inputString.toCharArray();

        if (decodedChars.length == 1) {
            decodedChars[0] ^= (byte) 54;
        }

        return decodedChars;
    }

}
