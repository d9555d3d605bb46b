package com.talvovia.finaletools;

/**
 * An articulation definition: the symbol an articulation shows (a character of a font, or a
 * shape), its flipped form for the other side of the note, where it goes and how it plays.
 */
final class ArticulationDefinition extends OtherNoInci {

    /** The main symbol's size and font (see SizeFont). */
    private short sizeFontMain = 0;

    /** The main symbol's efx and character (see EfxSymbol). */
    private short efxSymbolMain = 0;

    /** The flipped symbol's size and font (see SizeFont). */
    private short sizeFontFlipped = 0;

    /** The flipped symbol's efx and character (see EfxSymbol). */
    private short efxSymbolFlipped = 0;

    /** Whether the main symbol is a shape instead of a character. */
    private boolean mainIsShape = false;

    /** The main symbol's shape number. */
    private short mainShape = 0;

    /** Whether the flipped symbol is a shape instead of a character. */
    private boolean flippedIsShape = false;

    /** The flipped symbol's shape number. */
    private short flipShape = 0;

    /** Whether the articulation is not printed. */
    private boolean noPrint = false;

    /** Whether the symbol is positioned horizontally by the host. */
    private boolean autoHorz = false;

    /** Whether the symbol is positioned vertically by the host. */
    private boolean autoVert = false;

    /** The side the host puts the symbol on (see Placement). */
    private short autoVertMode = 0;

    /** The default distance from the note (EVPUs). */
    private short defVertPos = 0;

    /** The main symbol's horizontal offset (EVPUs). */
    private short xoffset = 0;

    /** The main symbol's vertical offset (EVPUs). */
    private short yoffset = 0;

    /** The flipped symbol's horizontal offset (EVPUs). */
    private short x2offset = 0;

    /** The flipped symbol's vertical offset (EVPUs). */
    private short y2offset = 0;

    /** Whether the symbol repeats along the entry (iterant). */
    private boolean imrkIterant = false;

    /** Whether an iterant symbol repeats horizontally (else vertically). */
    private boolean horzIterant = false;

    /** Whether the flipped symbol is used above the note. */
    private boolean aboveSymbol = false;

    /** Whether the flipped symbol is used below the note. */
    private boolean belowSymbol = false;

    /** Whether the symbol avoids the staff lines. */
    private boolean avoidStaffLines = false;

    /** Whether the symbol is kept outside the staff. */
    private boolean outsideStaff = false;

    /** Whether the symbol is kept inside slurs. */
    private boolean insideSlur = false;

    /** Whether the articulation changes playback. */
    private boolean play = false;

    /** Whether the duration changes are percentages. */
    private boolean durPercent = false;

    /** The duration change of the bottom note. */
    private short durBotNote = 0;

    /** The duration change of the top note. */
    private short durTopNote = 0;

    /** Whether the key velocity changes are percentages. */
    private boolean ampPercent = false;

    /** The key velocity change of the bottom note. */
    private short ampBotNote = 0;

    /** The key velocity change of the top note. */
    private short ampTopNote = 0;

    /** The start time change of the bottom note (EDUs). */
    private short startBotNote = 0;

    /** The start time change of the top note (EDUs). */
    private short startTopNote = 0;

    /** A definition of the document, to load or create. */
    ArticulationDefinition(Pdk fx) {
        super(fx, Extag.OT_ARTICULATION_DEFINITION);
    }

    /** The main symbol's size and font (see SizeFont). */
    short getSizeFontMain() {
        return sizeFontMain;
    }

    /** Sets the main symbol's size and font (see SizeFont). */
    void setSizeFontMain(short sizeFontMain) {
        this.sizeFontMain = sizeFontMain;
    }

    /** The main symbol's efx and character (see EfxSymbol). */
    short getEfxSymbolMain() {
        return efxSymbolMain;
    }

    /** Sets the main symbol's efx and character (see EfxSymbol). */
    void setEfxSymbolMain(short efxSymbolMain) {
        this.efxSymbolMain = efxSymbolMain;
    }

    /** Sets the flipped symbol's size and font (see SizeFont). */
    void setSizeFontFlipped(short sizeFontFlipped) {
        this.sizeFontFlipped = sizeFontFlipped;
    }

    /** Sets the flipped symbol's efx and character (see EfxSymbol). */
    void setEfxSymbolFlipped(short efxSymbolFlipped) {
        this.efxSymbolFlipped = efxSymbolFlipped;
    }

    /** Whether the main symbol is a shape instead of a character. */
    boolean isMainIsShape() {
        return mainIsShape;
    }

    /** The main symbol's shape number. */
    short getMainShape() {
        return mainShape;
    }

    /** Whether the flipped symbol is a shape instead of a character. */
    boolean isFlippedIsShape() {
        return flippedIsShape;
    }

    /** The flipped symbol's shape number. */
    short getFlipShape() {
        return flipShape;
    }

    /** Whether the articulation is not printed. */
    boolean isNoPrint() {
        return noPrint;
    }

    /** Sets whether the symbol is positioned horizontally by the host. */
    void setAutoHorz(boolean autoHorz) {
        this.autoHorz = autoHorz;
    }

    /** Sets whether the symbol is positioned vertically by the host. */
    void setAutoVert(boolean autoVert) {
        this.autoVert = autoVert;
    }

    /** Sets the side the host puts the symbol on (see Placement). */
    void setAutoVertMode(short autoVertMode) {
        this.autoVertMode = autoVertMode;
    }

    /** The default distance from the note (EVPUs). */
    short getDefVertPos() {
        return defVertPos;
    }

    /** Sets the default distance from the note (EVPUs). */
    void setDefVertPos(short defVertPos) {
        this.defVertPos = defVertPos;
    }

    /** The main symbol's horizontal offset (EVPUs). */
    short getXoffset() {
        return xoffset;
    }

    /** Sets the main symbol's horizontal offset (EVPUs). */
    void setXoffset(short xoffset) {
        this.xoffset = xoffset;
    }

    /** The main symbol's vertical offset (EVPUs). */
    short getYoffset() {
        return yoffset;
    }

    /** Sets the main symbol's vertical offset (EVPUs). */
    void setYoffset(short yoffset) {
        this.yoffset = yoffset;
    }

    /** The flipped symbol's horizontal offset (EVPUs). */
    short getX2offset() {
        return x2offset;
    }

    /** Sets the flipped symbol's horizontal offset (EVPUs). */
    void setX2offset(short x2offset) {
        this.x2offset = x2offset;
    }

    /** The flipped symbol's vertical offset (EVPUs). */
    short getY2offset() {
        return y2offset;
    }

    /** Sets the flipped symbol's vertical offset (EVPUs). */
    void setY2offset(short y2offset) {
        this.y2offset = y2offset;
    }

    /** Whether the symbol repeats along the entry (iterant). */
    boolean isImrkIterant() {
        return imrkIterant;
    }

    /** Sets whether the symbol repeats along the entry (iterant). */
    void setImrkIterant(boolean imrkIterant) {
        this.imrkIterant = imrkIterant;
    }

    /** Whether an iterant symbol repeats horizontally (else vertically). */
    boolean isHorzIterant() {
        return horzIterant;
    }

    /** Whether the flipped symbol is used above the note. */
    boolean isAboveSymbol() {
        return aboveSymbol;
    }

    /** Whether the flipped symbol is used below the note. */
    boolean isBelowSymbol() {
        return belowSymbol;
    }

    /** Sets whether the flipped symbol is used below the note. */
    void setBelowSymbol(boolean belowSymbol) {
        this.belowSymbol = belowSymbol;
    }

    /** Whether the symbol avoids the staff lines. */
    boolean isAvoidStaffLines() {
        return avoidStaffLines;
    }

    /** Sets whether the symbol avoids the staff lines. */
    void setAvoidStaffLines(boolean avoidStaffLines) {
        this.avoidStaffLines = avoidStaffLines;
    }

    /** Whether the symbol is kept outside the staff. */
    boolean isOutsideStaff() {
        return outsideStaff;
    }

    /** Sets whether the symbol is kept outside the staff. */
    void setOutsideStaff(boolean outsideStaff) {
        this.outsideStaff = outsideStaff;
    }

    /** Sets whether the symbol is kept inside slurs. */
    void setInsideSlur(boolean insideSlur) {
        this.insideSlur = insideSlur;
    }

    /** Sets whether the articulation changes playback. */
    void setPlay(boolean play) {
        this.play = play;
    }

    /** Sets whether the duration changes are percentages. */
    void setDurPercent(boolean durPercent) {
        this.durPercent = durPercent;
    }

    /** Sets the duration change of the bottom note. */
    void setDurBotNote(short durBotNote) {
        this.durBotNote = durBotNote;
    }

    /** Sets the duration change of the top note. */
    void setDurTopNote(short durTopNote) {
        this.durTopNote = durTopNote;
    }

    /** Sets whether the key velocity changes are percentages. */
    void setAmpPercent(boolean ampPercent) {
        this.ampPercent = ampPercent;
    }

    /** Sets the key velocity change of the bottom note. */
    void setAmpBotNote(short ampBotNote) {
        this.ampBotNote = ampBotNote;
    }

    /** Sets the key velocity change of the top note. */
    void setAmpTopNote(short ampTopNote) {
        this.ampTopNote = ampTopNote;
    }

    /** Sets the start time change of the bottom note (EDUs). */
    void setStartBotNote(short startBotNote) {
        this.startBotNote = startBotNote;
    }

    /** Sets the start time change of the top note (EDUs). */
    void setStartTopNote(short startTopNote) {
        this.startTopNote = startTopNote;
    }

    /** The main symbol's font number. */
    short getMainFont() {
        return SizeFont.getFont(sizeFontMain);
    }

    /** The main symbol's size. */
    short getMainSize() {
        return SizeFont.getSize(sizeFontMain);
    }

    /** The main symbol's character. */
    short getMainSymbol() {
        return EfxSymbol.getSymbol(efxSymbolMain);
    }

    /** The main symbol's efx. */
    short getMainEfx() {
        return EfxSymbol.getEfx(efxSymbolMain);
    }

    /** The flipped symbol's font number. */
    short getFlippedFont() {
        return SizeFont.getFont(sizeFontFlipped);
    }

    /** The flipped symbol's size. */
    short getFlippedSize() {
        return SizeFont.getSize(sizeFontFlipped);
    }

    /** The flipped symbol's character. */
    short getFlippedSymbol() {
        return EfxSymbol.getSymbol(efxSymbolFlipped);
    }

    /** The flipped symbol's efx. */
    short getFlippedEfx() {
        return EfxSymbol.getEfx(efxSymbolFlipped);
    }

    /** Where the symbol goes: its vertical mode's side when the host positions it, else MANUAL. */
    Placement getPlacement() {
        return autoVert ? Placement.fromAutoVertMode(autoVertMode) : Placement.MANUAL;
    }
}
