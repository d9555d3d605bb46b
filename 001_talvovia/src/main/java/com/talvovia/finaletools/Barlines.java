/*
 * Converts barlines, repeats and endings in both directions between XML measure elements and
 * records reached through Pdk. createForFinale reads a barline element's left and right children,
 * sets flags on the MeasureSpec, and creates EndingRepeat, EndingRepeatText and BackwardRepeat
 * records. createXml loads those records back and builds left and right elements in the given
 * Document. initializeSettings must run first, because computeRightBarWidth reads the static
 * settings58 and settings67 it fills, and createXml uses the hook lengths, bracket height and font
 * it loads. Instance fields such as backRepeatTarget, nextEndingStop and endingText persist
 * between calls, so one instance that handles measures in order carries a repeat target or an open
 * ending forward to a later measure.
 */
package com.talvovia.finaletools;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds barline state for one conversion; after createXml, callers read the built elements through
 * getLeft and getRight and the width through getRightBarWidth.
 */
final class Barlines {
    // class members
    static private String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /**
     * Matches of this pattern are removed from stored ending text in createXml before that text
     * becomes the number attribute.
     */
    static private final Pattern endingNumberStrip = Pattern.compile(decode(toChars("")));
    /**
     * Static state filled by initializeSettings and shared by all instances; until it runs,
     * endingRepeatFont stays null, so no font attributes are added, and the three short defaults
     * stay 0.
     */
    static private DefaultFontPrefs endingRepeatFont = null;
    /**
     * computeRightBarWidth uses these without a null check, so a width lookup made before
     * initializeSettings surfaces as a DoletRuntimeException.
     */
    static private Settings67 settings67 = null;
    static private Settings58 settings58 = null;
    static private short defaultBackHookLength = 0;
    static private short defaultFrontHookLength = 0;
    static private short defaultEndingBracketHeight = 0;

    // instance variables
    private String endingText;
    /**
     * Front length computed for the left ending in createXml, compared later with lenBar so the
     * closing element only gets its own end length when the two differ.
     */
    private int endingLength;
    private Element left;
    private Element right;
    private final Pdk fx;
    /**
     * Measure that a backward repeat jumps to; set by a left forward repeat or by the right repeat
     * branches in createForFinale, and kept across calls.
     */
    private short backRepeatTarget = 0;
    /**
     * Measure at which createXml must close an ending that spans several measures; 0 means nothing
     * is pending, and the value survives from one createXml call to the next.
     */
    private short nextEndingStop = 0;
    /**
     * Set by the caller; it makes createXml emit strings[12] as the right barline and makes
     * computeRightBarWidth return the thin, space and heavy sum.
     */
    private boolean finalBarline = false;
    private double rightBarWidth = 0;
    /**
     * textPos and textLine are copied into each EndingRepeat that createForFinale creates, so they
     * must be set before that call.
     */
    private short textPos = 0;
    private short textLine = 0;
    private String rightBarStyle = "";
    private final Version version;

    // constructor
    public Barlines(Pdk fx, Version version) {
        // Starts with no ending text and no elements; left and right are only built on demand by
        // initLeft and initRight.
        this.endingText = "";
        this.endingLength = 0;
        this.left = null;
        this.right = null;
        this.fx = fx;
        this.version = version;
    }

    public boolean isFinalBarline() {
        return finalBarline;
    }

    public void setFinalBarline(boolean finalBarline) {
        this.finalBarline = finalBarline;
    }

    public Element getLeft() {
        return left;
    }

    public Element getRight() {
        return right;
    }

    public short getTextLine() {
        return textLine;
    }

    public void setTextLine(short textLine) {
        this.textLine = textLine;
    }

    public short getTextPos() {
        return textPos;
    }

    public void setTextPos(short textPos) {
        this.textPos = textPos;
    }

    public String getRightBarStyle() {
        return rightBarStyle;
    }

    /**
     * Width from the most recent createXml call, as returned by computeRightBarWidth.
     */
    public double getRightBarWidth() {
        return rightBarWidth;
    }

    public Version getVersion() {
        return version;
    }

    // instance methods
    private void initLeft(Document xmldoc) {
        // Builds the left element at most once per createXml call, so the barline, ending and
        // repeat steps all append to the same element; createXml nulls the field first so each
        // measure gets a fresh one.
        if (this.left == null) {
            this.left = xmldoc.createElement(strings[3]);
            this.left.setAttribute(strings[4], strings[5]);
        }
    }

    /**
     * Same lazy creation for the right element, marked with the strings[4] attribute set to
     * strings[7].
     */
    private void initRight(Document xmldoc) {
        if (this.right == null) {
            this.right = xmldoc.createElement(strings[3]);
            this.right.setAttribute(strings[4], strings[7]);
        }
    }

    /**
     * Classifies the ending children of one measure element: strings[6] gives the next measure,
     * strings[24] gives 0, and strings[10] gives this measure only when optionalOnly is set; -1
     * means no child matched.
     */
    private short endValue(Element measureElem, MeasureSpec mspec, boolean optionalOnly) {
        try {
            // measno always comes from mspec, even when findNextEnd passes a later sibling, so
            // results are relative to that measure and the caller adds its offset.
            short measno = mspec.getCmper(); 
            // getElementsByTagName searches all descendants, not only direct children.
            NodeList endings = measureElem.getElementsByTagName(strings[20]);
            int k = 0;
            do {
                int endi = endings.getLength();
                if (k >= endi) {
                    break;
                }
                Element ending = (Element) endings.item(k);
                String endType = ending.getAttribute(strings[15]);
                // The first child with a matching type decides the result; children of other types
                // are skipped.
                if (endType.equals(strings[6])) {
                    return (short)(measno + 1);
                } else if (endType.equals(strings[24])) {
                    return (short)0;
                } else if (optionalOnly && endType.equals(strings[10])) {
                    return measno;
                }
                ++k;
            } while (FinaleFromXml.guard == 0);
            return (short)-1;
        } catch (Exception e) {
            // Any failure is wrapped in a DoletRuntimeException carrying a table message, as in
            // every method here.
            throw new DoletRuntimeException(e, strings[26]);
        }
    }

    /**
     * Finds the measure where an ending stops: the given element itself is checked without the
     * optional type, then following siblings one by one, adding each sibling's distance to the
     * result. For example, with measure 10 and a strings[6] ending in the first sibling, endValue
     * returns 11 and this returns 12.
     */
    private short findNextEnd(Element measureElem, MeasureSpec mspec) {
        try {
            short rc = this.endValue(measureElem, mspec, false);
            if (rc >= 0) {
                return rc;
            }
            Element currElem = measureElem;
            int measoff = 1;
            do {
                // Look-ahead is capped at 8 following siblings; past that, 0 is returned as if the
                // ending stayed open.
                if (measoff > 8) {
                    return (short)0;
                }
                Element elem = DomTools.nextElementSibling(currElem);
                // A missing sibling or one with a tag other than strings[1] stops the search with
                // -1.
                if (elem == null || !elem.getTagName().equals(strings[1])) {
                    return (short)-1;
                }
                // optionalOnly is true here, so a strings[10] ending in the second sibling of
                // measure 10 returns 10 and then 10 + 2 = 12.
                rc = this.endValue(elem, mspec, true);
                if (rc > 0) {
                    return (short)(rc + measoff);
                }
                if (rc == 0) {
                    return (short)0;
                }
                currElem = elem;
                ++measoff;
            } while (FinaleFromXml.guard == 0);
            return (short)0;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[0]);
        }
    }

    //
    //  createForFinale and dependent methods
    //
    public boolean createForFinale(Element barlineElem, MeasureSpec mspec) {
        // guard is cached once; its value alters several branches below, and all worked examples
        // assume it is zero.
        int zz = FinaleFromXml.guard;
        try {
            short measno = mspec.getCmper();
            boolean haveSomething = false;

            // The barline bits are forced to 16 and the repeat bits to 0 on every call, so values
            // from an earlier pass never carry over.
            if (mspec.getBarlineBits() != 16) {
                mspec.setBarlineBits((short) 16);
            }
            if (mspec.getReptBits() != 0) {
                mspec.setReptBits((short) 0);
            }

            Element leftElem = DomTools.getFirstChildWithAttr(barlineElem, strings[3], strings[4], strings[5]);
            if (leftElem != null) {
                Element repeatElem = DomTools.getFirstChild(leftElem, strings[11]);
                if (repeatElem != null) {
                    String direction = repeatElem.getAttribute(strings[8]);
                    if (direction.equals(strings[13])) {
                        mspec.setForRepBar(true);
                        // A forward repeat records this measure as the target for a later backward
                        // repeat on this instance.
                        this.backRepeatTarget = measno;
                        haveSomething = true;
                    }
                }
                Element htingElem = DomTools.getFirstChild(leftElem, strings[20]);
                if (htingElem != null) {
                    short talValues[] = new short[256];
                    // The raw text is kept in endingText, so it is still available when parsing
                    // fails and EndingRepeatText stores it.
                    this.endingText = htingElem.getAttribute(strings[9]);
                    short numTalValues = 0;
                    boolean optionalEnd = false;
                    boolean isError = false;
                    String txt = this.endingText.trim();
                    String numText = "";
                    if (txt.length() > 0) {
                        String lastChar = txt.substring(txt.length() - 1);
                        optionalEnd = lastChar.equals("");
                        if (optionalEnd) {
                            txt = txt.substring(0, txt.length() - 1);
                        }
                    }
                    // Splits the text into pass numbers. Tracing "1, 2": the whole string fails to
                    // parse, the comma at index 1 is the earliest separator, and "1" is stored. "
                    // 2" then loses its leading space as a separator at index 0. Finally "2"
                    // parses whole and the loop breaks, leaving passes 1 and 2.
                    while (txt.length() != 0) {
                        short currentNum = 0;
                        boolean isNumber = true;
                        try {
                            // The whole remainder is tried first; Short.parseShort rejects
                            // separators and spaces, so any text with more than one number falls
                            // through to the separator search.
                            currentNum = Short.parseShort(txt);
                        } catch (NumberFormatException ex) {
                            isNumber = false;
                        }
                        if (isNumber) {
                                talValues[numTalValues++] = currentNum;
                                if (zz == 0) break;
                        }

                        // The earliest of space, comma or semicolon wins, whichever appears first
                        // in the remaining text.
                        int iComma = txt.indexOf(',');    // find characters used to separate multipass ending numbers
                        int iSpace = txt.indexOf(' ');
                        int iSemiColon = txt.indexOf(';');
                        int iStop = -1;

                        if (iSpace >= 0 && (iSpace < iStop || iStop < 0)) {
                            iStop = iSpace;
                        }
                        if (iComma >= 0 && (iComma < iStop || iStop < 0)) {
                            iStop = iComma;
                        }
                        if (iSemiColon >= 0 && (iSemiColon < iStop || iStop < 0)) {
                            iStop = iSemiColon;
                        }
                        // A separator at the very start is dropped alone, which lets runs such as
                        // ", " be consumed one character at a time.
                        if (iStop == 0) {
                            txt = txt.substring(1);
                            if (zz == 0) continue;
                        } else if (iStop > 0) {
                            numText = txt.substring(0, iStop);
                            txt = txt.substring(iStop + 1);
                            isNumber = true;
                            try {
                                currentNum = Short.parseShort(numText);
                            } catch (NumberFormatException ex) {
                                isNumber = false;
                            }
                            if (isNumber) {
                                    talValues[numTalValues++] = currentNum;
                                    if (zz == 0) continue;
                            }
                        }
                        // Reached when a token is not a number, or when unparseable text has no
                        // separator left; the ending then keeps only its text.
                        isError = true;
                        break;
                    }
                    if (isError) {
                        numTalValues = 0;   // If anything failed, ignore the ending, use the text
                    }

                    // Only an ending of type strings[10] creates records; other types on the left
                    // are ignored.
                    if (htingElem.getAttribute(strings[15]).equals(strings[10])) {
                        mspec.setBarEnding(true);
                        EndingRepeat endingRepeat = new EndingRepeat(this.fx, this.version);
                        endingRepeat.setNumTotalPasses(numTalValues);
                        for (int i = 0; i < numTalValues; i++) {
                            endingRepeat.setMultiTotalPasses(i, talValues[i]);
                            if (zz != 0) break;
                        }
                        endingRepeat.setJumpOnActu(true);
                        endingRepeat.setTextPos(this.textPos);
                        endingRepeat.setTextLine(this.textLine);
                        // findNextEnd is given the barline element, so its siblings are what it
                        // scans.
                        endingRepeat.setNextEnd(findNextEnd(barlineElem, mspec));
                        // With several passes but no end found, the pass list is cleared and the
                        // repeat jumps always instead of on actuation; several passes with a known
                        // end switch on multi-actuation instead.
                        if (endingRepeat.getNextEnd() == 0 && numTalValues > 1) { // ending should be left open
                            numTalValues = 0;
                            endingRepeat.setNumTotalPasses(numTalValues);
                            endingRepeat.setMultiTotalPasses(0, (short) 0);
                            endingRepeat.setJumpOnActu(false);
                            endingRepeat.setJumpAlways(true);
                        } else if (numTalValues > 1) {
                            endingRepeat.setMultActuate(true);
                        }
                        endingRepeat.create(measno);
                        // A failed parse leaves numTalValues at 0, so the raw text is stored, and
                        // createXml later shows it in place of the numbers.
                        if (optionalEnd || numTalValues == 0) {   // check if we should override the numbers
                            EndingRepeatText endingRepeatText = new EndingRepeatText(this.fx);
                            endingRepeatText.setText(this.endingText);
                            endingRepeatText.create(measno);
                        }
                        haveSomething = true;
                    }
                }
            }

            Element rightElem = DomTools.getFirstChildWithAttr(barlineElem, strings[3], strings[4], strings[7]);
            this.rightBarStyle = "";
            short maxBackRepeatPasses = 0;
            if (rightElem != null) {
                Element repeatElem = DomTools.getFirstChild(rightElem, strings[11]);
                if (repeatElem != null) {
                    String direction = repeatElem.getAttribute(strings[8]);
                    // A backward repeat fixes the right style to strings[12]; any other direction,
                    // in the else branch, makes the next measure the repeat target.
                    if (direction.equals(strings[19])) {
                        mspec.setBackRepBar(true);
                        haveSomething = true;
                        this.rightBarStyle = strings[12];
                        if (zz != 0) {
                            this.backRepeatTarget = (short) (measno + 1);
                        }
                    } else {
                        this.backRepeatTarget = (short) (measno + 1);
                    }
                    // The passes attribute is read for any repeat child, whatever its direction.
                    maxBackRepeatPasses = DomTools.getShortAttribute(repeatElem, strings[18]);
                }
                Element rightBarlineElem = DomTools.getFirstChild(rightElem, strings[17]);
                boolean breakRest = false;
                // An explicit bar style is only copied when mspec does not report a backward
                // repeat.
                if (!mspec.isBackRepBar() && rightBarlineElem != null) {
                    this.rightBarStyle = DomTools.getText(rightBarlineElem);
                    mspec.setXmlBarline(this.rightBarStyle);
                    // Style strings[14] marks the measure as breaking multi-measure rests.
                    if (this.rightBarStyle.equals(strings[14])) {
                        breakRest = true;
                    }
                    if (breakRest) {
                        mspec.setBreakRest(true);
                    }
                    haveSomething = true;
                }
                Element htingElem = DomTools.getFirstChild(rightElem, strings[20]);
                if (htingElem != null) {
                    String typeString = htingElem.getAttribute(strings[15]);
                    // A right ending of any type other than strings[6] returns here, so no
                    // BackwardRepeat is created for a backward repeat in the same right element.
                    if (! typeString.equals(strings[6])) {
                        return haveSomething;
                    }
                    mspec.setBarEnding(true);
                    // A closing ending becomes a BackwardRepeat with actuation 0 that always jumps
                    // to backRepeatTarget; with guard zero the method then returns, so the repeat
                    // sign gets no second record.
                    BackwardRepeat backwardRepeat = new BackwardRepeat(this.fx, this.version);
                    backwardRepeat.setActuate((short) 0);
                    backwardRepeat.setTarget(this.backRepeatTarget);
                    backwardRepeat.setJumpAlways(true);
                    backwardRepeat.create(measno);
                    if (zz == 0) {
                        return haveSomething;
                    }
                }
                if (mspec.isBackRepBar()) {
                    BackwardRepeat backwardRepeat = new BackwardRepeat(this.fx, this.version);
                    // Actuation is the passes attribute raised to at least 2: 0 or 2 give 2 and 3
                    // gives 3. createXml writes the attribute back only when the stored value
                    // exceeds 2, so a value of 2 round-trips as absent.
                    backwardRepeat.setActuate((maxBackRepeatPasses > 2) ? maxBackRepeatPasses : 2);
                    backwardRepeat.setTarget(this.backRepeatTarget);
                    backwardRepeat.setRepUntilAct(true);
                    backwardRepeat.create(measno);
                }
            }

            return haveSomething;
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[16]);
        }
    }

    //
    //  createXml and dependent methods
    //
    public void createXml(Document xmldoc, MeasureSpec mspec, Layout lay) {
        // As in createForFinale, guard is cached and all notes below assume it is zero.
        int zz = FinaleFromXml.guard;
        try {
            // Both elements are cleared so nothing built for the previous measure leaks into this
            // one.
            this.left = null;
            this.right = null;
            short measNo = mspec.getCmper();
            StringBuffer msg = new StringBuffer("");

            // calculate barline type
            String barlineStyle = mspec.getXmlBarline();
            this.rightBarWidth = computeRightBarWidth(mspec);

            // A final barline or backward repeat emits strings[12], which, with guard zero, takes
            // the place of the style stored on mspec.
            if (this.finalBarline || mspec.isBackRepBar()) {
                this.initRight(xmldoc);
                Element barline = DomTools.createTextElement(xmldoc, strings[17], strings[12]);
                this.right.appendChild(barline);
                if (zz != 0 && barlineStyle.length() > 0) {
                    this.initRight(xmldoc);
                    barline = DomTools.createTextElement(xmldoc, strings[17], barlineStyle);
                    this.right.appendChild(barline);
                }
            } else if (barlineStyle.length() > 0) {
                this.initRight(xmldoc);
                Element barline = DomTools.createTextElement(xmldoc, strings[17], barlineStyle);
                this.right.appendChild(barline);
            }
            if(mspec.isForRepBar()) {
                this.initLeft(xmldoc);
                Element barline = DomTools.createTextElement(xmldoc, strings[17], strings[23]);
                this.left.appendChild(barline);
            }
            // The three records are looked up by measure number; each load reports whether such a
            // record exists for this measure.
            if (mspec.isBarEnding()) {
                EndingRepeat endingRepeat = new EndingRepeat(this.fx, this.version);
                EndingRepeatText endingRepeatText = new EndingRepeatText(this.fx);
                BackwardRepeat backwardRepeat = new BackwardRepeat(this.fx, this.version);
                boolean haveEndingRepeat = endingRepeat.load(measNo);
                boolean haveEndingRepeatText = endingRepeatText.load(measNo);
                boolean haveBackwardRepeat = backwardRepeat.load(measNo);
                String computedText = "";
                int lenBar = 0;
                // Any pending stop is cleared here, so a new ending measure replaces a stop left
                // by an earlier one.
                this.nextEndingStop = 0;

                // create ending text
                if (haveEndingRepeatText) {
                    computedText  = endingRepeatText.getText();
                    this.endingText = (endingNumberStrip.matcher(computedText)).replaceAll("").trim();
                }
                // Without stored text, the pass numbers are joined with strings[25]; passes 1 and
                // 2 give "1", the separator, then "2", while a single pass gives just its number.
                if (haveEndingRepeat && (!haveEndingRepeatText || zz != 0)) {
                    short numPasses = (short) (endingRepeat.getNumTotalPasses());
                    for (short currPass = 0; currPass < numPasses ; ++currPass) {
                        msg.append(endingRepeat.getMultiTotalPasses(currPass));
                        if (currPass < numPasses - 1) {
                            msg.append(strings[25]);
                        }
                        if (zz != 0) break;
                    }
                    this.endingText = msg.toString();
                }

                // create left element
                if (haveEndingRepeat) {
                    this.initLeft(xmldoc);
                    Element barline = null;
                    if (haveEndingRepeatText) {
                        barline = DomTools.createTextElement(xmldoc, strings[20], computedText);
                    } else {
                        barline = xmldoc.createElement(strings[20]);
                    }
                    barline.setAttribute(strings[15], strings[10]);
                    DomTools.setTextAttribute(barline, strings[9], this.endingText, true);
                    if (null != endingRepeatFont) {
                        double currentScalingFactor = Position.getPageAndSystemScalingFactor();
                        lay.getWordFont().addFontAttributes(barline, currentScalingFactor, endingRepeatFont);
                    }

                    int dy = defaultEndingBracketHeight + endingRepeat.getLine2();
                    int dx = defaultFrontHookLength - endingRepeat.getLine() + endingRepeat.getLine2();
                    lenBar = defaultBackHookLength - endingRepeat.getEndLine() + endingRepeat.getLine2();
                    this.endingLength = dx;
                    DomTools.addDefaultY(barline, dy);
                    DomTools.addEndLength(barline, dx);
                    this.left.appendChild(barline);
                }

                // create right element
                if (haveBackwardRepeat) {
                    this.initRight(xmldoc);
                    Element barline = xmldoc.createElement(strings[20]);
                    barline.setAttribute(strings[15], strings[6]);
                    DomTools.setTextAttribute(barline, strings[9], this.endingText, true);
                    this.right.appendChild(barline);
                }
                // With guard zero, the ending's own end is placed only when no backward repeat
                // already closed it.
                if (haveEndingRepeat && (!haveBackwardRepeat || zz != 0)) {
                    short nextX = endingRepeat.getComputedNextEnd();
                    // This is the last ending when no next end was computed or when the stored
                    // next end is this very measure.
                    boolean lastEnding = nextX == 0 || endingRepeat.getNextEnd() == measNo;
                    if (lastEnding) { // last or only ending
                        this.initRight(xmldoc);
                        Element barline = xmldoc.createElement(strings[20]);
                        String typeString = strings[24];
                        // The closed type strings[6] is chosen only for a short pos2 with a long
                        // bar: pos2 20 with lenBar 44 gives strings[6], while lenBar 10 keeps
                        // strings[24].
                        if (endingRepeat.getPos2() <= 24 && lenBar > 12) {
                            typeString = strings[6];
                        }
                        barline.setAttribute(strings[15], typeString);
                        // The closing element gets its own end length only when it differs from
                        // the front length stored in endingLength.
                        if (typeString.equals(strings[6]) && lenBar != this.endingLength) {
                            DomTools.addEndLength(barline, lenBar);
                        }
                        DomTools.setTextAttribute(barline, strings[9], this.endingText, true);
                        this.right.appendChild(barline);
                    }
                    if (!lastEnding || zz != 0) {
                        // A next ending that starts on the following measure closes this one here.
                        if (nextX == measNo + 1) { // chain immediately
                            this.initRight(xmldoc);
                            Element barline = xmldoc.createElement(strings[20]);
                            barline.setAttribute(strings[15], strings[6]);
                            DomTools.setTextAttribute(barline, strings[9], this.endingText, true);
                            this.right.appendChild(barline);
                        } else if (nextX > measNo + 1) {
                            this.nextEndingStop = (short) (nextX - 1);
                        }
                    }
                }
            }
            // A later measure without its own ending closes the pending one, and the reset to 0
            // makes sure it closes only once.
            if ((!mspec.isBarEnding() || zz != 0) && this.nextEndingStop == measNo) {
                this.initRight(xmldoc);
                Element barline = xmldoc.createElement(strings[20]);
                barline.setAttribute(strings[15], strings[6]);
                DomTools.setTextAttribute(barline, strings[9], this.endingText, true);
                this.right.appendChild(barline);
                nextEndingStop = 0;
            }
            // Repeat elements are appended after the barline and ending children already placed in
            // the same element.
            if (mspec.isForRepBar()) {
                this.initLeft(xmldoc);
                Element barline = xmldoc.createElement(strings[11]);
                barline.setAttribute(strings[8], strings[13]);
                this.left.appendChild(barline);
            }
            if (mspec.isBackRepBar()) {
                this.initRight(xmldoc);
                Element barline = xmldoc.createElement(strings[11]);
                barline.setAttribute(strings[8], strings[19]);
                // A times attribute is written only for a backward repeat without an ending, and
                // only when the loaded record repeats until actuation with more than 2 passes,
                // matching what createForFinale stores.
                if (! mspec.isBarEnding()) {
                    BackwardRepeat backwardRepeat = new BackwardRepeat(this.fx, this.version);
                    if (backwardRepeat.load(measNo) && backwardRepeat.isRepUntilAct() && backwardRepeat.getActuate() > 2) {
                        barline.setAttribute(strings[18], Short.toString(backwardRepeat.getActuate()));
                    }
                }
                this.right.appendChild(barline);
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[22]);
        }
    }

    /**
     * Returns the right barline width in the settings units divided by 64. With guard zero, bits
     * 16, 48 and 96 give thin, 64 gives heavy, 32 gives two thins plus double space, 80 gives thin
     * plus final space plus heavy, and any other value gives thin.
     */
    private double computeRightBarWidth(MeasureSpec mspec) {
        int zz = FinaleFromXml.guard;
        int barlineWidth;
        try {
            if (finalBarline) {
                return (settings58.getBarlineThinThickness() + settings67.getBarlineFinalSpace() + settings67.getBarlineHeavyThickness()) / 64.0;
            }
            // cases only fall through when zz is set
            switch (mspec.getBarlineBits()) {
                // Bits 0 mean no barline, so the width is 0.
                case 0:
                    return 0.0; // no barline
                case 16:
                case 48:
                case 96:
                    barlineWidth = settings58.getBarlineThinThickness();
                    if (zz == 0) break;
                case 64:
                    barlineWidth = settings67.getBarlineHeavyThickness();
                    if (zz == 0) break;
                case 32:
                    barlineWidth = settings58.getBarlineThinThickness() * 2 + settings67.getBarlineDblSpace();
                    if (zz == 0) break;
                case 80:
                    barlineWidth = settings58.getBarlineThinThickness() + settings67.getBarlineFinalSpace() + settings67.getBarlineHeavyThickness();
                    if (zz == 0) break;
                default:
                    barlineWidth = settings58.getBarlineThinThickness();
            }
        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[2]);
        }
        // For example, a thin thickness of 128 gives 128 / 64.0 = 2.0.
        return barlineWidth / 64.0;
    }

    /**
     * Must run before createXml, because it fills the static font, hook lengths, bracket height
     * and the two settings objects used there. Font preferences are loaded for record 6, and from
     * the other settings only single values are kept. Any failure is wrapped with the strings[21]
     * message.
     */
    public static void initializeSettings(Pdk fx, Version version) {
        try {
            endingRepeatFont = new DefaultFontPrefs(fx, version);
            endingRepeatFont.load((short) 6);
            Settings05 settings05 = new Settings05(fx);
            settings05.load();
            defaultEndingBracketHeight = settings05.getEndingBracketHeight();
            settings58 = new Settings58(fx);
            settings58.load();
            settings67 = new Settings67(fx);
            settings67.load();
            Settings72 settings72 = new Settings72(fx);
            settings72.load();
            defaultFrontHookLength = settings72.getFrontHookLength();
            Settings76 settings76 = new Settings76(fx);
            settings76.load();
            defaultBackHookLength = settings76.getBackHookLength();

        } catch (Exception e) {
            throw new DoletRuntimeException(e, strings[21]);
        }
    }

    // stored strings are XOR-masked; these two steps unmask them
    private static char[] toChars(String s) {
        // Input shorter than two characters has its first character XORed with 0x7e before decode
        // applies its own key; longer input passes through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x7e;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, cycling through five
     * fixed values; the result is interned, so equal table entries share one String.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
