package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The items attached to the measures of one staff, written as the staff's entries pass them: the
 * measure expressions shown on the staff (those of a staff list holding it, the others on the
 * score's top staff), at the time the measure's beat chart gives their horizontal place, and the
 * text repeats of the top staff, marks at the measure's start and jumps at its end.
 */
final class MeasureItems {

    private final FinaleToXml exporter;

    private final Pdk fx;

    private final Version version;

    /** The staff (inst). */
    private final short inst;

    /** The measure whose items are read, 0 for none. */
    private short measure = 0;

    /** The expressions of the measure not yet written, with their times. */
    private final List<Timed> expressions = new ArrayList<>();

    /** The text repeats of the measure not yet written. */
    private final List<TextRepeat> repeats = new ArrayList<>();

    /** An expression and its time (EDUs from the measure's start). */
    private static final class Timed {

        private final ScoreExpression expression;

        private final int time;

        /** An expression at a time. */
        private Timed(ScoreExpression expression, int time) {
            this.expression = expression;
            this.time = time;
        }
    }

    /** The directions for the measure's start found by the last load. */
    private final List<Element> startDirections = new ArrayList<>();

    /** The directions found by the last load. */
    private final List<Element> directions = new ArrayList<>();

    /** The notations (for the entry at hand) found by the last load. */
    private final List<Element> notations = new ArrayList<>();

    /**
     * The items of one staff.
     *
     * @param exporter the exporter
     * @param inst the staff
     */
    MeasureItems(FinaleToXml exporter, short inst) {
        this.exporter = exporter;
        this.fx = exporter.getPdk();
        this.version = exporter.getVersion();
        this.inst = inst;
    }

    /** The directions for the measure's start found by the last load. */
    List<Element> getStartDirections() {
        return startDirections;
    }

    /** The directions found by the last load, for the place reached. */
    List<Element> getDirections() {
        return directions;
    }

    /** The notations found by the last load, for the entry at the place reached. */
    List<Element> getNotations() {
        return notations;
    }

    /**
     * Finds the items of a measure that the place reached has passed: at the first load of a
     * measure its repeat marks, then each expression once the place reaches its time, and at the
     * end the remaining expressions and the repeat jumps.
     *
     * @param doc the document written
     * @param meas the measure
     * @param edu the place reached (EDUs from the measure's start)
     * @param displayStaff the staff (1-based in the part, 0 for a single staff)
     * @param metrics the measure's layout on the staff, or null
     * @param atEnd whether the place is the measure's end
     * @return whether any item was found
     */
    boolean load(Document doc, short meas, int edu, int displayStaff, MeasureMetrics metrics, boolean atEnd) {
        startDirections.clear();
        directions.clear();
        notations.clear();
        if (meas != measure) {
            read(meas);
            for (int i = repeats.size() - 1; i >= 0; i--) {
                if (repeats.get(i).getTarget() == 0) {
                    startDirections.add(0, repeat(doc, repeats.remove(i), displayStaff));
                }
            }
        }
        expressions.removeIf(t -> {
            if (atEnd || t.time <= edu) {
                expression(doc, t.expression, displayStaff);
                return true;
            }
            return false;
        });
        if (atEnd) {
            for (TextRepeat r : repeats) {
                Element direction = repeat(doc, r, displayStaff);
                if (direction != null) {
                    directions.add(direction);
                }
            }
            repeats.clear();
        }
        startDirections.removeIf(Objects::isNull);
        return !startDirections.isEmpty() || !directions.isEmpty() || !notations.isEmpty();
    }

    /** Reads the expressions of a measure shown on the staff, and its text repeats on the top staff. */
    private void read(short meas) {
        measure = meas;
        expressions.clear();
        repeats.clear();
        short bottom = 0;
        while (fx.slotToInst((short) (bottom + 1)) != 0) {
            bottom++;
        }
        short slot = fx.instToSlot(inst);
        BeatChart chart = new BeatChart(fx, meas);
        for (short inci = 0; ; inci++) {
            ScoreExpression e = new ScoreExpression(fx);
            if (!e.load(meas, inci)) {
                break;
            }
            boolean shown = slot == 1;
            if (e.isListInst()) {
                shown = false;
                for (short s : new StaffListScore(fx).getSlots(e.getListNum(), (short) 1, bottom)) {
                    shown |= s == slot;
                }
            }
            if (shown) {
                expressions.add(new Timed(e, Math.max(chart.closestEduFromEvpu(e.getPosadd()), 0)));
            }
        }
        for (short inci = 0; slot == 1; inci++) {
            TextRepeat r = new TextRepeat(fx, version);
            if (!r.load(meas, inci)) {
                break;
            }
            repeats.add(r);
        }
    }

    /** Writes an expression: its direction (with its sound) and its notations, at its offsets. */
    private void expression(Document doc, ScoreExpression e, int displayStaff) {
        MusicText text = new MusicText(fx, version);
        if (e.isShapeObject()) {
            ShapeExpression shape = new ShapeExpression(fx, version);
            if (!shape.load(e.getDynumber())) {
                return;
            }
            text.createXml(doc, shape, true);
        } else {
            TextExpression textExpression = new TextExpression(fx, version);
            if (!textExpression.load(e.getDynumber())) {
                return;
            }
            text.createXml(doc, textExpression, true);
        }
        Element direction = text.getDirection();
        if (direction != null) {
            DomTools.addRelativeX(DomTools.getSingleLeaf(direction), e.getPosadd());
            DomTools.addRelativeY(DomTools.getSingleLeaf(direction), e.getLineadd());
            if (text.getSound() != null) {
                direction.appendChild(text.getSound());
            }
            DomTools.appendStaff(direction, displayStaff);
            directions.add(direction);
        }
        if (text.getNotations() != null) {
            notations.add(text.getNotations());
        }
    }

    /** The direction of a text repeat, or null. */
    private Element repeat(Document doc, TextRepeat r, int displayStaff) {
        TextRepeatStyle style = new TextRepeatStyle(fx, version);
        if (!style.load(r.getRepnum())) {
            return null;
        }
        MusicText text = new MusicText(fx, version);
        text.createXml(doc, r, style, exporter);
        Element direction = text.getDirection();
        DomTools.appendStaff(direction, displayStaff);
        return direction;
    }
}
