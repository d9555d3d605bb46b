package com.talvovia.finaletools;

import java.util.function.Consumer;

import org.w3c.dom.Element;

/**
 * The slurs a part has open while it is exported: where each starts and ends (system, staff,
 * layer, grace note, cross-staff, stem, layout), the systems it crosses, and what kinds of notes
 * and stems were seen under it, for its direction.
 */
final class SlurOutputShapes extends OutputShapes {

    /** One slur. */
    private static final class SlurSlot extends Slot {

        private short startSystem = 0;

        private short endSystem = 0;

        private short startInst = 0;

        private short endInst = 0;

        private short startLayer = 0;

        private short endLayer = 0;

        private boolean startGrace = false;

        private boolean endGrace = false;

        private boolean startCrossStaff = false;

        private boolean endCrossStaff = false;

        private String startStem = "";

        private String endStem = "";

        private MeasureMetrics startMeasureMetrics = null;

        private MeasureMetrics endMeasureMetrics = null;

        private boolean startMultiVoice = false;

        private boolean regularNoteFound = false;

        private boolean frozenFound = false;

        private boolean multiVoiceFound = false;

        private boolean upstemFound = false;

        private boolean downstemFound = false;

        /** The layout of the last measure of the first system the slur is on, or null. */
        private MeasureMetrics firstSystemMetrics = null;

        private short firstSystem = 0;

        /** The layout of the first measure of the last system the slur reached, or null. */
        private MeasureMetrics lastSystemMetrics = null;

        private short lastSystem = 0;

        /** Whether the slur is open and starts or ends on the staff. */
        private boolean isOpenOn(short inst) {
            return isOpen() && (startInst == inst || endInst == inst);
        }
    }

    /** A new slur slot. */
    @Override
    Slot newSlot() {
        return new SlurSlot();
    }

    /** The slur on a number. */
    private SlurSlot slur(int index) {
        return (SlurSlot) slot(index);
    }

    /**
     * The index of a slur's number.
     *
     * @param cmper the slur's cmper
     * @param staff the staff (1-based in the part, 0 for a single staff)
     * @param recycle whether the numbers of slurs whose ends were both seen are free at once
     * @return the index, -1 when all numbers are held
     */
    int getShapeIndex(short cmper, int staff, boolean recycle) {
        return shapeIndex(cmper, staff, recycle);
    }

    /** Sets the system the slur starts on. */
    void setStartSystem(int index, short system) {
        slur(index).startSystem = system;
    }

    /** Sets the system the slur ends on. */
    void setEndSystem(int index, short system) {
        slur(index).endSystem = system;
    }

    /** The staff (inst) the slur starts on, 0 while not known. */
    short getStartInst(int index) {
        return slur(index).startInst;
    }

    /** Sets the staff (inst) the slur starts on. */
    void setStartInst(int index, short inst) {
        slur(index).startInst = inst;
    }

    /** The staff (inst) the slur ends on, 0 while not known. */
    short getEndInst(int index) {
        return slur(index).endInst;
    }

    /** Sets the staff (inst) the slur ends on. */
    void setEndInst(int index, short inst) {
        slur(index).endInst = inst;
    }

    /** Sets the layer the slur starts in. */
    void setStartLayer(int index, short layer) {
        slur(index).startLayer = layer;
    }

    /** Sets the layer the slur ends in. */
    void setEndLayer(int index, short layer) {
        slur(index).endLayer = layer;
    }

    /** Sets whether the slur starts on a grace note. */
    void setStartGrace(int index, boolean grace) {
        slur(index).startGrace = grace;
    }

    /** Sets whether the slur ends on a grace note. */
    void setEndGrace(int index, boolean grace) {
        slur(index).endGrace = grace;
    }

    /** Sets whether the slur starts on a cross-staff entry. */
    void setStartCrossStaff(int index, boolean crossStaff) {
        slur(index).startCrossStaff = crossStaff;
    }

    /** Sets whether the slur ends on a cross-staff entry. */
    void setEndCrossStaff(int index, boolean crossStaff) {
        slur(index).endCrossStaff = crossStaff;
    }

    /** Sets the stem direction of the entry the slur starts on. */
    void setStartStem(int index, String stem) {
        slur(index).startStem = stem;
    }

    /** Sets the stem direction of the entry the slur ends on. */
    void setEndStem(int index, String stem) {
        slur(index).endStem = stem;
    }

    /** Sets the layout of the measure the slur starts in. */
    void setStartMeasureMetrics(int index, MeasureMetrics metrics) {
        slur(index).startMeasureMetrics = metrics;
    }

    /** Sets the layout of the measure the slur ends in. */
    void setEndMeasureMetrics(int index, MeasureMetrics metrics) {
        slur(index).endMeasureMetrics = metrics;
    }

    /** Sets whether the slur starts where several voices sound. */
    void setStartMultiVoice(int index, boolean multiVoice) {
        slur(index).startMultiVoice = multiVoice;
    }

    /** Sets whether a regular (not grace) note was seen under the slur. */
    void setRegularNoteFound(int index, boolean found) {
        slur(index).regularNoteFound = found;
    }

    /** Sets whether a frozen stem was seen under the slur. */
    void setFrozenFound(int index, boolean found) {
        slur(index).frozenFound = found;
    }

    /** Sets whether several voices were seen under the slur. */
    void setMultiVoiceFound(int index, boolean found) {
        slur(index).multiVoiceFound = found;
    }

    /** Sets whether an up stem was seen under the slur. */
    void setUpstemFound(int index, boolean found) {
        slur(index).upstemFound = found;
    }

    /** Sets whether a down stem was seen under the slur. */
    void setDownstemFound(int index, boolean found) {
        slur(index).downstemFound = found;
    }

    /** Sets, for every slur open on the staff (inst), whether a regular note was seen under it. */
    void setAllRegularNoteFound(boolean found, short inst) {
        forOpen(inst, slur -> slur.regularNoteFound = found);
    }

    /** Sets, for every slur open on the staff (inst), whether a frozen stem was seen under it. */
    void setAllFrozenFound(boolean found, short inst) {
        forOpen(inst, slur -> slur.frozenFound = found);
    }

    /** Sets, for every slur open on the staff (inst), whether several voices were seen under it. */
    void setAllMultiVoiceFound(boolean found, short inst) {
        forOpen(inst, slur -> slur.multiVoiceFound = found);
    }

    /** Sets, for every slur open on the staff (inst), whether an up stem was seen under it. */
    void setAllUpstemFound(boolean found, short inst) {
        forOpen(inst, slur -> slur.upstemFound = found);
    }

    /** Sets, for every slur open on the staff (inst), whether a down stem was seen under it. */
    void setAllDownstemFound(boolean found, short inst) {
        forOpen(inst, slur -> slur.downstemFound = found);
    }

    /**
     * Notes, for every slur open on the staff (inst), the layout of the first measure of a system
     * it reached (the last such system so far).
     */
    void setAllLastSystemMetrics(MeasureMetrics metrics, short system, short inst) {
        forOpen(inst, slur -> {
            slur.lastSystemMetrics = metrics;
            slur.lastSystem = system;
        });
    }

    /**
     * Notes, for every slur open on the staff (inst), the layout of the last measure of the first
     * system it is on (once).
     */
    void setAllFirstSystemMetrics(MeasureMetrics metrics, short system, short inst) {
        forOpen(inst, slur -> {
            if (slur.firstSystemMetrics == null) {
                slur.firstSystemMetrics = metrics;
                slur.firstSystem = system;
            }
        });
    }

    /** Acts on every slur open on the staff (inst). */
    private void forOpen(short inst, Consumer<SlurSlot> action) {
        for (Slot s : slots()) {
            if (((SlurSlot) s).isOpenOn(inst)) {
                action.accept((SlurSlot) s);
            }
        }
    }

    /** Places the part's slurs written at both ends. */
    void finish() {
        for (Slot s : made) {
            if (s.start != null && s.stop != null) {
                finish(s);
            }
        }
    }

    /**
     * Places a slur whose shape left its side to the layout (its start has no placement): where
     * several voices sound, on the side of its start's stem (its end's where the start has none);
     * else away from the stems under it, above where they go both ways.
     */
    private void finish(Slot s) {
        SlurSlot slur = (SlurSlot) s;
        boolean up = slur.upstemFound || slur.startStem.equals("up") || slur.endStem.equals("up");
        boolean down = slur.downstemFound || slur.startStem.equals("down") || slur.endStem.equals("down");
        String stem = slur.startStem.isEmpty() ? slur.endStem : slur.startStem;
        String placement = "";
        if (slur.startMultiVoice || slur.multiVoiceFound) {
            placement = stem.equals("up") ? "above" : stem.equals("down") ? "below" : "";
        } else if (up || down) {
            placement = up && !down ? "below" : "above";
        }
        if (!placement.isEmpty() && !slur.start.hasAttribute("placement")) {
            for (Element end : new Element[] {slur.start, slur.stop}) {
                end.setAttribute("placement", placement);
            }
        }
    }
}
