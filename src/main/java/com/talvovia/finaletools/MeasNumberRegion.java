package com.talvovia.finaletools;

/**
 * A measure number region: the measures from its start measure up to (not including) its end
 * measure are numbered from its offset plus one, in its base; and how the numbers are shown, once
 * for the score and once for the parts. Documents before 2010 keep one set of show settings, which
 * is the score's.
 */
final class MeasNumberRegion extends Other {

    private short startMeas = 1;

    private short endMeas = 1;

    private short offset = 0;

    private short base = 10;

    private boolean scoreShowOnTop = false;

    private boolean scoreShowOnBottom = false;

    private boolean scoreExcludeOthers = false;

    private boolean scoreStartOfLine = false;

    private boolean scoreMultipleOf = false;

    private short scoreIncidence = 1;

    private short scoreStartWith = 0;

    private boolean scoreExceptFirstMeas = false;

    private boolean partShowOnTop = false;

    private boolean partShowOnBottom = false;

    private boolean partExcludeOthers = false;

    private boolean partStartOfLine = false;

    private boolean partMultipleOf = false;

    private short partIncidence = 1;

    private short partStartWith = 0;

    private boolean partExceptFirstMeas = false;

    MeasNumberRegion(Pdk fx, Version version) {
        super(fx, Extag.OT_MEAS_NUMBER_REGION, version);
    }

    /** The first measure of the region. */
    short getStartMeas() {
        return startMeas;
    }

    /** Sets the first measure of the region. */
    void setStartMeas(short startMeas) {
        this.startMeas = startMeas;
    }

    /** The measure after the last one of the region. */
    short getEndMeas() {
        return endMeas;
    }

    /** Sets the measure after the last one of the region. */
    void setEndMeas(short endMeas) {
        this.endMeas = endMeas;
    }

    /** The number of the region's first measure, less one. */
    short getOffset() {
        return offset;
    }

    /** Sets the number of the region's first measure, less one. */
    void setOffset(short offset) {
        this.offset = offset;
    }

    /** The base the numbers are shown in. */
    short getBase() {
        return base;
    }

    /** Whether every measure of the region has its own index as its number. */
    boolean isOneToOne() {
        return offset + 1 == startMeas;
    }

    /**
     * The MusicXML measure-numbering value for the region's settings in the score or the parts:
     * "measure" where numbers are shown on multiples that fall within a piece of the given number
     * of measures, "system" where they are shown at the start of each system, else "none".
     */
    String measureNumberingText(boolean usingScore, int measureCount) {
        boolean multipleOf = usingScore ? scoreMultipleOf : partMultipleOf;
        short incidence = usingScore ? scoreIncidence : partIncidence;
        if (multipleOf && incidence > 0 && incidence <= measureCount) {
            return "measure";
        }
        return (usingScore ? scoreStartOfLine : partStartOfLine) ? "system" : "none";
    }

    /** Whether the score shows the numbers on the top staff. */
    boolean isScoreShowOnTop() {
        return scoreShowOnTop;
    }

    /** Sets whether the score shows the numbers on the top staff. */
    void setScoreShowOnTop(boolean scoreShowOnTop) {
        this.scoreShowOnTop = scoreShowOnTop;
    }

    /** Whether the score shows the numbers on the bottom staff. */
    boolean isScoreShowOnBottom() {
        return scoreShowOnBottom;
    }

    /** Sets whether the score shows the numbers on the bottom staff. */
    void setScoreShowOnBottom(boolean scoreShowOnBottom) {
        this.scoreShowOnBottom = scoreShowOnBottom;
    }

    /** Whether the score shows the numbers on no other staff. */
    boolean isScoreExcludeOthers() {
        return scoreExcludeOthers;
    }

    /** Sets whether the score shows the numbers on no other staff. */
    void setScoreExcludeOthers(boolean scoreExcludeOthers) {
        this.scoreExcludeOthers = scoreExcludeOthers;
    }

    /** Sets whether the score shows a number at the start of each system. */
    void setScoreStartOfLine(boolean scoreStartOfLine) {
        this.scoreStartOfLine = scoreStartOfLine;
    }

    /** Sets whether the score shows the numbers of the multiples of the incidence. */
    void setScoreMultipleOf(boolean scoreMultipleOf) {
        this.scoreMultipleOf = scoreMultipleOf;
    }

    /** Sets every how many measures the score shows a number. */
    void setScoreIncidence(short scoreIncidence) {
        this.scoreIncidence = scoreIncidence;
    }

    /** Sets the measure the score's multiples count from. */
    void setScoreStartWith(short scoreStartWith) {
        this.scoreStartWith = scoreStartWith;
    }

    /** Sets whether the score shows no number on the region's first measure. */
    void setScoreExceptFirstMeas(boolean scoreExceptFirstMeas) {
        this.scoreExceptFirstMeas = scoreExceptFirstMeas;
    }

    /** Whether the parts show the numbers on the top staff. */
    boolean isPartShowOnTop() {
        return partShowOnTop;
    }

    /** Sets whether the parts show the numbers on the top staff. */
    void setPartShowOnTop(boolean partShowOnTop) {
        this.partShowOnTop = partShowOnTop;
    }

    /** Whether the parts show the numbers on the bottom staff. */
    boolean isPartShowOnBottom() {
        return partShowOnBottom;
    }

    /** Sets whether the parts show the numbers on the bottom staff. */
    void setPartShowOnBottom(boolean partShowOnBottom) {
        this.partShowOnBottom = partShowOnBottom;
    }

    /** Whether the parts show the numbers on no other staff. */
    boolean isPartExcludeOthers() {
        return partExcludeOthers;
    }

    /** Sets whether the parts show the numbers on no other staff. */
    void setPartExcludeOthers(boolean partExcludeOthers) {
        this.partExcludeOthers = partExcludeOthers;
    }

    /** Sets whether the parts show a number at the start of each system. */
    void setPartStartOfLine(boolean partStartOfLine) {
        this.partStartOfLine = partStartOfLine;
    }

    /** Sets whether the parts show the numbers of the multiples of the incidence. */
    void setPartMultipleOf(boolean partMultipleOf) {
        this.partMultipleOf = partMultipleOf;
    }

    /** Sets every how many measures the parts show a number. */
    void setPartIncidence(short partIncidence) {
        this.partIncidence = partIncidence;
    }

    /** Sets the measure the parts' multiples count from. */
    void setPartStartWith(short partStartWith) {
        this.partStartWith = partStartWith;
    }

    /** Sets whether the parts show no number on the region's first measure. */
    void setPartExceptFirstMeas(boolean partExceptFirstMeas) {
        this.partExceptFirstMeas = partExceptFirstMeas;
    }

    /** Whether the numbers are shown on the top staff (documents before 2010). */
    boolean isShowOnTop() {
        return scoreShowOnTop;
    }

    /** Sets whether the numbers are shown on the top staff (documents before 2010). */
    void setShowOnTop(boolean showOnTop) {
        scoreShowOnTop = showOnTop;
    }

    /** Whether the numbers are shown on the bottom staff (documents before 2010). */
    boolean isShowOnBottom() {
        return scoreShowOnBottom;
    }

    /** Sets whether the numbers are shown on the bottom staff (documents before 2010). */
    void setShowOnBottom(boolean showOnBottom) {
        scoreShowOnBottom = showOnBottom;
    }

    /** Whether the numbers are shown on no other staff (documents before 2010). */
    boolean isExcludeOthers() {
        return scoreExcludeOthers;
    }

    /** Sets whether the numbers are shown on no other staff (documents before 2010). */
    void setExcludeOthers(boolean excludeOthers) {
        scoreExcludeOthers = excludeOthers;
    }

    /** Sets whether a number is shown at the start of each system (documents before 2010). */
    void setStartOfLine(boolean startOfLine) {
        scoreStartOfLine = startOfLine;
    }

    /** Sets whether the numbers of the multiples are shown (documents before 2010). */
    void setMultipleOf(boolean multipleOf) {
        scoreMultipleOf = multipleOf;
    }

    /** Sets every how many measures a number is shown (documents before 2010). */
    void setIncidence(short incidence) {
        scoreIncidence = incidence;
    }

    /** Sets the measure the multiples count from (documents before 2010). */
    void setStartWith(short startWith) {
        scoreStartWith = startWith;
    }

    /** Sets whether no number is shown on the region's first measure (documents before 2010). */
    void setExceptFirstMeas(boolean exceptFirstMeas) {
        scoreExceptFirstMeas = exceptFirstMeas;
    }
}
