package com.talvovia.finaletools;

/**
 * The stem direction of an entry, "up", "down" or "" where it is not known. An entry's own frozen
 * stem comes first, then a frozen stem of its beam (the stems of a beam go one way), then the
 * layer's frozen stems, then the direction the layout drew; without those a note that names an
 * instrument (percussion) or stands on a one-line staff of an imported part has its stem up. On
 * export the direction written may be overridden by the staff's stem setting.
 */
final class Stemming {

    /** The imported part, null on export. */
    private final PartFromXml part;

    /** The staff's stem setting, "" for none: it is written in place of the entry's direction. */
    private String xmlOverride = "";

    /** The layout of the entry, or null. */
    private EntryMetrics metrics = null;

    /** The entry's stem direction. */
    private String finaleStem = "";

    /** The stem written for the entry. */
    private String xmlStem = "";

    /** The instrument the imported note names, "" for none. */
    private String instrument = "";

    /**
     * A stemming for a part.
     *
     * @param fx the document
     * @param part the imported part, null for an exported one
     */
    Stemming(Pdk fx, PartFromXml part) {
        this.part = part;
    }

    /** Starts a new layer: no entry, no layout. */
    void reset() {
        finaleStem = "";
        xmlStem = "";
        metrics = null;
    }

    /** Sets the staff's stem setting ("" for none), which is written in place of the entry's direction. */
    void setXmlOverride(String xmlOverride) {
        this.xmlOverride = xmlOverride;
    }

    /** Sets the layout of the next entry. */
    void setMetrics(EntryMetrics metrics) {
        this.metrics = metrics;
    }

    /** Whether the layout of the entry shows a stem. */
    boolean isMetricsOK() {
        return metrics != null && metrics.getStemRect().getTop() != metrics.getStemRect().getBottom();
    }

    /** The vertical position of the end of the entry's stem in the layout. */
    double getDefaultY() {
        return finaleStem.equals("down") ? metrics.getStemRect().getBottom() : metrics.getStemRect().getTop();
    }

    /** The entry's stem direction. */
    String getFinaleStem() {
        return finaleStem;
    }

    /** The stem written for the entry: the staff's setting, else the entry's direction. */
    String getXmlStem() {
        return xmlStem;
    }

    /** Sets the instrument the imported note names ("" for none). */
    void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    /**
     * Finds the stem of an exported entry.
     *
     * @param tgf the frame of the entry
     * @param gf the staff's measure
     * @param entryIndex the entry's index in the frame
     * @param staff the staff (0-based) in the part
     * @param firstStem the layer's frozen stem direction, "" for none
     */
    void entryStem(Tgf tgf, Gfhold gf, short entryIndex, short staff, String firstStem) {
        finaleStem = "";
        if (tgf.getEntry(entryIndex).isNote()) {
            finaleStem = frozenStem(tgf, entryIndex);
            if (finaleStem.isEmpty()) {
                finaleStem = firstStem;
            }
            if (finaleStem.isEmpty() && isMetricsOK()) {
                finaleStem = metrics.getStemRect().getTop() > metrics.getHeadRect().getTop() ? "up" : "down";
            }
            if (finaleStem.isEmpty()) {
                finaleStem = staffStem(staff);
            }
        }
        xmlStem = xmlOverride.isEmpty() ? finaleStem : xmlOverride;
    }

    /**
     * The stem an entry has when nothing is written for it: its own or its beam's frozen stem,
     * else the one of its staff.
     *
     * @param tgf the frame of the entry
     * @param gf the staff's measure, or null
     * @param entryIndex the entry's index in the frame
     * @param staff the staff (0-based) in the part
     * @return "up", "down" or "" (a rest, or not known)
     */
    String defaultStem(Tgf tgf, Gfhold gf, short entryIndex, short staff) {
        if (!tgf.getEntry(entryIndex).isNote()) {
            return "";
        }
        String stem = frozenStem(tgf, entryIndex);
        return stem.isEmpty() ? staffStem(staff) : stem;
    }

    /** The frozen stem of the entry, else of the first frozen entry of its beam, else "". */
    private static String frozenStem(Tgf tgf, short entryIndex) {
        Entry entry = tgf.getEntry(entryIndex);
        if (entry.isFreezeStem()) {
            return entry.isUpstemBit() ? "up" : "down";
        }
        int first = entryIndex;
        while (first > 0 && isBeamed(tgf.getEntry(first - 1), tgf.getEntry(first))) {
            first--;
        }
        for (int i = first; i < tgf.getNumEntries(); i++) {
            Entry member = tgf.getEntry(i);
            if (i > first && !isBeamed(tgf.getEntry(i - 1), member)) {
                break;
            }
            if (member.isFreezeStem()) {
                return member.isUpstemBit() ? "up" : "down";
            }
        }
        return "";
    }

    /** Whether an entry is beamed to the one before it: notes shorter than a quarter, of one voice, no beam start. */
    private static boolean isBeamed(Entry before, Entry entry) {
        return before.isNote() && entry.isNote() && before.getDura() < 1024 && entry.getDura() < 1024
            && !entry.isBeamBit() && before.isGraceNote() == entry.isGraceNote() && before.isV2() == entry.isV2();
    }

    /** The stem of a note by its staff: up for a note naming an instrument or on a one-line staff of an imported part. */
    private String staffStem(short staff) {
        if (!instrument.isEmpty() || (part != null && part.getStaffLines(staff) == 1)) {
            return "up";
        }
        return "";
    }
}
