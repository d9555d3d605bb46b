/*
 * Imports one XML measure into score data through the Pdk handle and the owning PartFromXml.
 * load() has XmlEvents split the measure's child nodes into per-staff, per-layer events, opens a
 * Tgf for each staff and layer holding entries, and walks the events in order. A new entry is
 * inserted, filled by loadEntry, saved and reloaded, then given note details by loadEntryDetails,
 * while further chord notes go through loadNote. Other event tags go to clef, attribute,
 * direction, harmony, barline and print handlers, mostly delegated to the part. The private
 * loaders read the current event, Tgf, entry and note from fields that load() sets first.
 */
package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-entry state such as the open beam group in crossStem, the beam counters and the appoggiatura
 * timing is kept in fields, so it carries from one entry to the next within the measure. Each
 * loader wraps any exception in DoletRuntimeException with its own message, so a failure names the
 * step that raised it, and load() wraps again with the stage it had reached.
 */
final class MeasureFromXml {
    private final Pdk fx;
    /**
     * Owning part: supplies divisions, staff count, start slot, clef state and tuplet preferences,
     * and receives most non-note loads such as slurs, directions, barlines and measure shapes.
     */
    private final PartFromXml part;
    private final FinaleFromXml importer;
    /**
     * Taken from the part; gates features by comparing against Version constants, e.g. accidental
     * mods need FIN_2K1, cue and per-note playback handling FIN_2K2, tablature FIN_2K3.
     */
    private final Version version;
    private final Element measure;
    /**
     * Measure number used for every Gfhold and Tgf this object opens; clefs at the measure's end
     * use measureIndex + 1, and the key and time checks at the end of load() query measureIndex -
     * 1.
     */
    private final short measureIndex;
    /**
     * Staff count of the part; sizes the per-staff arrays, bounds the clef number attribute in
     * loadClefs to 1..staves, and drives every per-staff loop in load().
     */
    private final short staves;
    /**
     * Layer limit read from fx.getMaxLayers(); sizes tgfLayers, tgfHolds and tupletStatus, and
     * events whose layer is at or above it get no Tgf, so no entry is made for them.
     */
    private final int MAX_LAYERS;
    /**
     * Set by loadNote whenever a note carries an explicit accidental element; cleared, together
     * with hasParenAcci, at the start of load().
     */
    private boolean hasAccidental = false;
    private boolean hasParenAcci = false;
    /**
     * True once a chord note's stem opposes the entry's stem; checkEntryStem clears it for each
     * new entry, and after that loadNote only marks notes as the upper split.
     */
    private boolean entrySplitStem = false;
    /**
     * Stem text as read from the note's stem child, or empty when the note has none; checkStems,
     * loadTuplet and the blank-stem check in loadEntryDetails compare against it.
     */
    private String entryStemXml = "";
    /**
     * Equal to entryStemXml when a stem child exists, otherwise the default computed by Stemming;
     * passed to every notation loader as the articulation type.
     */
    private String entryStemFinale = "";
    /**
     * Tgf for the current event's staff and layer, taken from the tgfHolds array in load(); null
     * when the layer is out of range.
     */
    private Tgf tgf = null;
    private Entry entry = null;
    /**
     * Position of the current entry inside tgf; checkBeams stores it as a beam group start and
     * checkEntryStem passes it to the default stem calculation.
     */
    private short entryIndex = -1;
    private Note note = null;
    /**
     * Zero-based index of the current note inside the entry, -1 before the first note; note IDs
     * are this index plus one.
     */
    private short noteIndex = -1;
    /**
     * Event being processed; its staff, layer, display staff, start tick, slot and element feed
     * every loader.
     */
    private XmlEvent event = null;
    /**
     * Single Pitch reused by loadNote and loadRestNote for every note, so any per-note setting on
     * it must be reset for each note.
     */
    private Pitch pitch = null;
    /**
     * Number of beam elements on the previous entry; checkBeams compares beam levels against it to
     * find a secondary beam break, and it is cleared in no-beam parts and on STRINGS[49] events.
     */
    private int beamsLastEntry = 0;
    /**
     * Beam level at which the current entry breaks its secondary beams, 0 for none; reset at the
     * start of loadEntry and applied through SecondaryBeamBreakMods after the entry's details are
     * loaded.
     */
    private int secBeamBreakLevel = 0;
    /**
     * Tracks the open beam group across entries: start index, staff, first stem, base stem, last
     * cross-staff entry index and whether the group has already crossed staves.
     */
    private InputCrossStem crossStem = null;
    /**
     * EDU amount an appoggiatura takes from the following note; with appoggiaturaDone it lives for
     * two entries. Trace: the grace entry sets it through checkAppoggiatura and clears the done
     * flag; load() sets the flag before the next entry's details, which delay that entry by the
     * amount; before the entry after that the flag is already set, so load() zeroes the amount.
     */
    private short appoggiaturaEdu = 0;
    private boolean appoggiaturaDone = false;
    /**
     * Per-staff counts of layers and visible layers reported by XmlEvents, filled at stage 3 of
     * load() and used by checkStems to ask the layer preferences for a default stem.
     */
    private int[] layerCount = null;
    private int[] visibleLayerCount = null;
    /**
     * Running tuplet per staff and layer: full length, duration filled so far, the tuplet's entry
     * number, whether it began on a grace note, and a finished flag.
     */
    TupletFromXml tupletStatus = null;

    private static String[] accidentals;

    // encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

    static {
        accidentals = new String[]{decode(prepare("")), decode(prepare("")),
                decode(prepare("")), decode(prepare("")), decode(prepare(""))};
    }

    /**
     * Caches part-level values before any load: importer, version and staff count all come from
     * the part. The per-staff arrays and tupletStatus are sized here, so MAX_LAYERS has to be read
     * before tupletStatus is built; a part with zero staves yields empty arrays and every
     * per-staff loop in load() does nothing.
     */
    public MeasureFromXml (Pdk pdk,
                           PartFromXml partObj,
                           Element measureElem,
                           short measureIx) {

        fx = pdk;
        MAX_LAYERS = fx.getMaxLayers();
        part = partObj;
        importer = part.getParent();
        measure = measureElem;
        measureIndex = measureIx;
        version = part.getVersion();
        staves = part.getStaves();
        pitch = new Pitch (fx);
        crossStem = new InputCrossStem();
        layerCount = new int [(int) staves];
        visibleLayerCount = new int [(int) staves];
        tupletStatus = new TupletFromXml ((int) staves, MAX_LAYERS);
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Returns how many EDUs a grace note takes from the note after it, or 0 when nothing applies.
     * The note needs a child with the tag loadGrace looks for, carrying a nonzero STRINGS[84]
     * value, and its next element sibling must exist and have none of four child tags, among them
     * the tags loadGrace, loadRest and loadCue look for. The amount is a share of that next note's
     * duration: 33 and 66 give exact thirds, other values are divided by 100. With 1024 EDUs next,
     * 33 gives 341, 66 gives 683 and 50 gives 512.
     */
    private short checkAppoggiatura (Element noteElem) {

        try {
            Element appoggNote = DomTools.getFirstChildWithAttr (noteElem,
                                                                 STRINGS[85],
                                                                 STRINGS[84]);
            if (appoggNote == null) {
                return 0;
            }

            int tmType = DomTools.getIntAttribute (appoggNote, STRINGS[84]);

            if (tmType == 0) {
                return 0;
            }

            // Whatever element follows in document order is taken as the next note, so the result
            // depends on sibling order in the measure element.
            Element nextEntry = DomTools.nextElementSibling (noteElem);
            if (nextEntry == null) {
                return 0;
            }

            // the next entry cannot have any of the following elements
            NodeList children = nextEntry.getChildNodes();
            int numChildren = children.getLength();
            for (int i = 0; i < numChildren; ++i) {
                Node   child = children.item (i);
                String childName;

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    childName = ((Element) child).getTagName();
                } else {
                    continue;
                }

                if (childName.equals (STRINGS[85])
                    || childName.equals (STRINGS[82])
                    || childName.equals (STRINGS[83])
                    || childName.equals (STRINGS[58]))
                {
                    return 0;
                }
            }

            // The next note's duration is converted from the part's divisions to EDUs before the
            // share is taken, and Math.round picks the nearest EDU before the short cast.
            int edus = Duration.getEdus (DomTools.getDuration(nextEntry),
                                         part.getDivisions());
            if (tmType == 33) {
                return (short) Math.round (edus / 3.0);
            } else if (tmType == 66) {
                return (short) Math.round ( (edus * 2) / 3.0);
            } else {
                return (short) Math.round ( (edus * tmType) / 100.0);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[81]);
        }
    }

    /**
     * Decides whether the current entry starts a new beam group and updates crossStem and the
     * secondary beam-break state. loadEntry stores the result as the entry's beam bit and then
     * hands it to checkStems.
     */
    private boolean checkBeams (Element noteElem, boolean gotGrace, boolean gotRest) {

        try {
            boolean newBeam = false;
            // When the part imports without beams, a non-grace entry starts a group exactly on a
            // beat: with getDivBeat() of 4, starts 0, 4 and 8 give true and 2 gives false. Grace
            // entries never start one, and the cross-staff tracking is reset because no beam
            // element will be read.
            if (part.isNoBeams()) {
                if (gotGrace) {
                    newBeam = false;
                } else {
                    long start = event.getStart();
                    long divBeat = part.getDivBeat();
                    newBeam = (start % divBeat == 0);
                }
                crossStem.setBeamIndex ( (short) 0);
                crossStem.setCrossed (false);
                beamsLastEntry = 0;
                return newBeam;
            }

            // Outside that mode a non-grace entry starts a group unless a beam element below says
            // it continues; grace entries start out false.
            if (!gotGrace) {
                newBeam = true;
            }

            NodeList beamList = noteElem.getElementsByTagName (STRINGS[105]);

            int numBeams = beamList.getLength();
            boolean beamContinue = false;

            // No beam elements: a rest shorter than 1024 returns false and leaves crossStem
            // untouched; any other entry marks the group as closed with beam index -1, so a later
            // continuing entry is not treated as inside a beam by checkStems.
            if (numBeams == 0) {
                if (gotRest && entry.getDura() < 1024) {
                    newBeam = false;
                    return newBeam;
                }
                crossStem.setBeamIndex ( (short) - 1); // no beam
                crossStem.setCrossed (false);
                return newBeam;
            }

            // Each beam element is checked in order; any of three continuation-type texts clears
            // newBeam, but only STRINGS[163] on the first element allows the search for a
            // secondary break.
            for (int i = 0; i < numBeams; ++i) {
                String beamText = DomTools.getText (beamList.item (i)).trim().
                    toLowerCase();

                if (beamText.equals (STRINGS[163])
                    || beamText.equals (STRINGS[165])
                    || beamText.equals (STRINGS[162]))
                {
                    if (i == 0 && beamText.equals (STRINGS[163])) {
                        beamContinue = true;
                    }

                    newBeam = false;
                }
                // A secondary break is the first level i that reads STRINGS[164] while still below
                // the previous entry's beam count: previous 3 beams, this entry continuing at
                // level 0 and STRINGS[164] at level 1 gives level 1. The break ends the loop,
                // skipping the group-start code, but beamsLastEntry is still updated below.
                if (beamContinue && beamText.equals (STRINGS[164])) {
                    if (secBeamBreakLevel == 0 && i < beamsLastEntry) {
                        secBeamBreakLevel = i;
                        break; // found level
                    }
                }

                // Runs inside the loop, so it repeats for each level until a continuation text
                // clears newBeam. A new group records this entry as its start, its display staff
                // and an uncrossed state; if the last cross-staff entry lies before the new start,
                // the base stem goes back to STRINGS[23].
                if (newBeam) {
                    crossStem.setBeamIndex (entryIndex);
                    crossStem.setBeamStaff (event.getDisplayStaff());
                    crossStem.setCrossed (false);
                    if (crossStem.getCrossStaffIndex() < crossStem.getBeamIndex()) {
                        crossStem.setBaseStem (STRINGS[23]);
                    }
                }
            }

            beamsLastEntry = numBeams;
            return newBeam;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[166]);
        }
    }

    /**
     * Sets entryStemXml and entryStemFinale from the entry's first note and clears entrySplitStem.
     * loadEntry calls it before loadNote because the split-stem test there compares each note's
     * stem with entryStemXml.
     */
    private void checkEntryStem (Element noteElem) {

        try {

            entrySplitStem = false;
            Element stemElem = DomTools.getFirstChild (noteElem,
                STRINGS[17]);
            // Without a stem child the XML value stays empty and the default comes from Stemming,
            // which is given the instrument text of the first STRINGS[15] element found, the Tgf,
            // this entry's index and the event's staff.
            if (stemElem == null) {
                // check for default stem value
                Stemming stem = new Stemming (fx, part);
                Element voiceElem = DomTools.getFirstOfAll (noteElem,
                    STRINGS[15]);
                if (voiceElem != null) {
                    stem.setInstrument (DomTools.getText (voiceElem));
                }
                entryStemXml = "";
                entryStemFinale = stem.defaultStem (tgf, null, entryIndex,
                                                    event.getStaff());
                return;
            }

            // The text is used as read, without the trim that loadNote applies when it reads the
            // same child.
            entryStemXml = DomTools.getText (stemElem);
            entryStemFinale = entryStemXml;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[16]);
        }
    }

    /**
     * Sets the entry's stem bits from entryStemXml, taking beam groups that cross staves into
     * account; STRINGS[39] sets the upstem bit and STRINGS[23] clears it throughout. Needs the
     * result of checkBeams and the fields set by checkEntryStem.
     */
    private void checkStems (boolean newBeam) {

        try {

            if (newBeam) {
                crossStem.setBeamStem (entryStemXml); // remember initial beam
            }

            // A continuing beam (group start index 0 or above) whose first stem differs from this
            // entry's stem may cross staves. A difference on the group's own display staff is left
            // alone; the first difference on another staff turns the group into a crossed one.
            if (!newBeam
                && (crossStem.getBeamIndex() >= 0)
                && !crossStem.getBeamStem().equals (entryStemXml))
            {
                if (crossStem.getBeamStaff() == event.getDisplayStaff()) {
                    // ignore crossing if different stem but same staff
                } else if (!crossStem.isCrossed()) {
                    // If the group's first stem was not already the base stem, the entries from
                    // the group start up to, but not including, this one are rewritten with the
                    // base direction and the matching reverse flag, so they are set the same way
                    // as the crossed entries handled below.
                    if (!crossStem.getBeamStem().equals (crossStem.getBaseStem())) {
                        // fill in previous stems before flipping current
                        if (crossStem.getBaseStem().equals (STRINGS[39])) {
                            short ix = crossStem.getBeamIndex();
                            for (; ix < entryIndex; ++ix) {
                                Entry entry = tgf.getEntry (ix);
                                if (entry != null) {
                                    entry.setUpstemBit (true);
                                    entry.setReverseUpstem (true);
                                }
                            }
                        } else {
                            short ix = crossStem.getBeamIndex();
                            for (; ix < entryIndex; ++ix) {
                                Entry entry = tgf.getEntry (ix);
                                if (entry != null) {
                                    entry.setUpstemBit (false);
                                    entry.setReverseDownstem (true);
                                }
                            }
                        }
                    }
                    crossStem.setCrossed (true);
                }
            }

            // Once crossed, every following entry of the group gets a frozen stem: STRINGS[116]
            // makes a double stem, otherwise the upstem bit follows the base stem and a reverse
            // flag is added when the entry's own stem differs from it. Any other stem value leaves
            // the entry as is. The crossed flag stays until checkBeams clears it or a STRINGS[49]
            // event arrives.
            if (crossStem.isCrossed()) {
                if (entryStemXml.equals (STRINGS[116])) {
                    entry.setFreezeStem (true);
                    entry.setDoubleStem (true);
                    return;
                }
                if (crossStem.getBaseStem().equals (STRINGS[39])) {
                    if (entryStemXml.equals (STRINGS[39])) {
                        entry.setFreezeStem (true);
                        entry.setUpstemBit (true);
                        return;
                    } else if (entryStemXml.equals (STRINGS[23])) {
                        entry.setFreezeStem (true);
                        entry.setUpstemBit (true);
                        entry.setReverseUpstem (true);
                        return;
                    }
                } else {
                    if (entryStemXml.equals (STRINGS[39])) {
                        entry.setFreezeStem (true);
                        entry.setUpstemBit (false);
                        entry.setReverseDownstem (true);
                        return;
                    } else if (entryStemXml.equals (STRINGS[23])) {
                        entry.setFreezeStem (true);
                        entry.setUpstemBit (false);
                        return;
                    }
                }
                return;
           }

            // compare against default stem direction
            String autoStem = importer.getLayerPrefs (event.getLayer())
                .defaultStem(layerCount[event.getStaff()],
                             visibleLayerCount[event.getStaff()]);
            if (entryStemXml.equals (STRINGS[39])) {
                entry.setUpstemBit (true);
                if (!entryStemXml.equals (autoStem)) {
                    entry.setFreezeStem (true);
                }
                return;
            } else if (entryStemXml.equals (STRINGS[23])) {
                entry.setUpstemBit (false);
                if (!entryStemXml.equals (autoStem)) {
                    entry.setFreezeStem (true);
                }
                return;
            } else if (entryStemXml.equals (STRINGS[116])) {
                entry.setDoubleStem (true);
                return;
            }

            // An entry without a stem child keeps its bits, except a grace entry, which is set
            // upward.
            if (entryStemXml.length() == 0 && entry.isGraceNote()) {
                entry.setUpstemBit (true); // grace note without stem gets an upstem
            }

            return;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[117]);
        }
    }

    /**
     * Returns the articulation definition for artKey, creating it on first use and caching it in
     * the importer's shared map. New definitions use the articulation font, or the text font for
     * keys beginning with STRINGS[97]. When artKey cannot be defined, the fallback is tried the
     * same way with the same font; an empty fallback or a failed definition returns null, and
     * callers then add no detail.
     */
    private Articulation getArticulation (String artKey, String fallback) {

        try {

            Map articMap = importer.getArticulations();

            if (articMap.containsKey (artKey)) {
                return (Articulation) articMap.get (artKey);
            }

            Articulation articObj = new Articulation (fx, version);
            DefaultFontPrefs prefs = importer.getArticulationFont();
            if (artKey.startsWith (STRINGS[97])) {
                prefs = importer.getTextFont();
            }
            // The cache key is the definition's main name, which need not equal artKey, so a later
            // request is served from the map only when the two agree.
            if (articObj.createDefinition (artKey, prefs, version)) {
                articMap.put (articObj.getMainName(), articObj);
                return articObj;
            }

            if (fallback.length() == 0) {
                return null;
            }
            if (articMap.containsKey (fallback)) {
                return (Articulation) articMap.get (fallback);
            }

            articObj = new Articulation (fx, version);
            if (!articObj.createDefinition (fallback, prefs, version)) {
                return null;
            }
            articMap.put (articObj.getMainName(), articObj);
            return articObj;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[98]);
        }
    }

    /**
     * Lookup without a fallback: a key that cannot be defined yields null.
     */
    private Articulation getArticulation (String artKey) {

        return getArticulation (artKey, "");
    }

    /**
     * Gives the current note a custom accidental glyph when the element holds a STRINGS[62]
     * element whose text the importer maps to a nonzero character. Skipped before Version.FIN_2K1.
     * load() calls it right after loadEntryDetails, so note and entry already refer to the saved
     * note.
     */
    private void loadAccidentalMods (Element elem) {

        try {

            if (version.LT (Version.FIN_2K1)) {
                return;
            }

            Element percElem = DomTools.getFirstOfAll (elem, STRINGS[62]);
            if (percElem == null) {
                return;
            }

            String percGlyph = DomTools.getText (percElem);
            char acciChar = importer.getAccidentalChar (percGlyph);
            if (acciChar > 0) {
                AccidentalMods mods = new AccidentalMods (fx);

                mods.setNoteID (note.getNoteID());
                // The character is stored with the high byte forced on: 0x41 becomes 0xFF41, which
                // the short cast stores as -191.
                mods.setFontChar ( (short) (acciChar | 0xff00));
                DefaultFontPrefs font = importer.getPercAcciFont();
                // The font number in the shared percussion accidental preferences is resolved from
                // its name on first use and written back, so later notes skip the lookup.
                if (font.getFont() < 0) { // get initial value
                    font.setFont (FontInfo.fontNameToNum (fx, version, font.getFontName()));
                }
                mods.setFontID (font.getFont());
                mods.setFontSize (font.getSize());
                mods.setEfx (font.getEfx());
                mods.setCustomFont (true);

                mods.create (entry.getEntnum(), (short) -1);
                entry.setNoteDetail (true);
                note.setAccidental (true);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[80]);
        }
    }

    /**
     * Adds one articulation for the element passed by loadNotations. With a STRINGS[27] attribute
     * the key is the tag name, a space and the attribute value, falling back to the bare tag name.
     * The detail gets empty placement and type and zero offsets, and the entry is flagged only
     * when the detail was created.
     */
    private void loadArpeggiate (Element elem) {

        try {

            String art = elem.getAttribute (STRINGS[27]);
            String lookup = elem.getTagName();
            Articulation articObj = null;

            if (art.length() > 0) {
                articObj = getArticulation (lookup + " " + art, lookup);
            } else {
                articObj = getArticulation (lookup);
            }

            if (articObj != null) {
                if (articObj.createDetail (entry.getEntnum(), "", "", 0, 0) != null) {
                    entry.setArticulation (true);
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[154]);
        }
    }

    /**
     * Turns each element child of the notation into an articulation detail on the current entry.
     * Some neighbouring pairs are looked up under one combined key and the second element of the
     * pair is then skipped; others get attributes or the stem type appended to their key. artType
     * is the entry's stem string from entryStemFinale.
     */
    private void loadArticulations (Element notations, String artType) {

        try {

            boolean combine = false;
            NodeList artList = notations.getChildNodes();
            int numArt = artList.getLength();
            for (int index = 0; index < numArt; ++index) {
                Node artNode = artList.item (index);

                if (artNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element artic = (Element) artNode;
                // skip the element already combined with the one before
                if (combine) {
                    combine = false;
                    continue;
                }
                String artName = artic.getTagName();
                if (artName.equals (STRINGS[123])) {
                    artName = DomTools.getText (artic);
                }
                String lookup = artName;
                String placement = artic.getAttribute (STRINGS[5]);
                // Offsets are the STRINGS[4] and STRINGS[54] attributes scaled by the EVPU factor
                // and truncated toward zero by the int cast.
                int xAdj = (int) (DomTools.getIntAttribute (artic, STRINGS[4]) *
                    Position.getEvpuFactor());
                int yAdj = (int) (DomTools.getIntAttribute (artic, STRINGS[54]) *
                    Position.getEvpuFactor());

                // Pairs are keyed in one order whichever element comes first: STRINGS[141] then
                // STRINGS[145], and STRINGS[145] then STRINGS[141], both give the key
                // "STRINGS[141] STRINGS[145]". The same holds for STRINGS[141] with STRINGS[146]
                // and for STRINGS[153] with STRINGS[145].
                if (artName.equals (STRINGS[141])) {
                    Element nextElem = DomTools.nextElementSibling (artic);
                    if (nextElem != null) {
                        String nextName = nextElem.getTagName();
                        if (nextName.equals (STRINGS[145])
                            || nextName.equals (STRINGS[146]))
                        {
                            lookup = lookup + " " + nextName;
                            combine = true;
                        }
                    }
                } else if (artName.equals (STRINGS[153])) {
                    Element nextElem = DomTools.nextElementSibling (artic);
                    if (nextElem != null) {
                        String nextName = nextElem.getTagName();
                        if (nextName.equals (STRINGS[145])) {
                            lookup = lookup + " " + nextName;
                            combine = true;
                        }
                    }
                } else if (artName.equals (STRINGS[145])) {
                    Element nextElem = DomTools.nextElementSibling (artic);
                    if (nextElem != null) {
                        String nextName = nextElem.getTagName();
                        if (nextName.equals (STRINGS[141])
                            || nextName.equals (STRINGS[153]))
                        {
                            lookup = nextName + " " + lookup;
                            combine = true;
                        }
                    }
                } else if (artName.equals (STRINGS[146])) {
                    Element nextElem = DomTools.nextElementSibling (artic);
                    if (nextElem != null) {
                        String nextName = nextElem.getTagName();
                        if (nextName.equals (STRINGS[141])) {
                            lookup = nextName + " " + lookup;
                            combine = true;
                        }
                    }
                } else if (artName.equals (STRINGS[148])) {
                    // STRINGS[148] is looked up as STRINGS[145], STRINGS[144] gets the stem type
                    // appended, and four tags append their STRINGS[147] and STRINGS[149] attribute
                    // values when present, each after a space.
                    lookup = STRINGS[145];
                } else if (artName.equals (STRINGS[144])) {
                    lookup = lookup + " " + artType;
                } else if (artName.equals (STRINGS[143])
                           || artName.equals (STRINGS[142])
                           || artName.equals (STRINGS[152])
                           || artName.equals (STRINGS[150]))
                {
                    String firstAttr = artic.getAttribute (STRINGS[147]);
                    String secondAttr = artic.getAttribute (STRINGS[149]);
                    if (firstAttr.length() > 0) {
                        lookup = lookup + " " + firstAttr;
                    }
                    if (secondAttr.length() > 0) {
                        lookup = lookup + " " + secondAttr;
                    }
                } else if (artName.equals (STRINGS[140])) {
                    // STRINGS[140] becomes a staff expression instead of an articulation and skips
                    // the lookup.
                    loadStaffExpression (artic, null);
                    continue;
                }

                Articulation articObj = getArticulation (lookup, artName);
                if (articObj != null) {

                    // If the combined key could not be defined and the element's own name was used
                    // as fallback, the skip is cancelled so the partner element is loaded on its
                    // own in the next round.
                    if (articObj.getMainName().equals (artName)) {
                        combine = false;
                    }

                    if (articObj.createDetail (entry.getEntnum(), placement,
                                               artType, xAdj, yAdj) != null)
                    {
                        entry.setArticulation (true);
                    }
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[151]);
        }
    }

    /**
     * Replaces both the up and the down stem of the current entry with the importer's blank-stem
     * shape, so the stem stays blank whichever way it ends up pointing; loadEntryDetails calls it
     * when the stem text is STRINGS[106].
     */
    private void loadBlankStem() {
        try {

            short shape = importer.getBlankStemID();
            CustomStemModsUp up = new CustomStemModsUp (fx);
            CustomStemModsDown down = new CustomStemModsDown (fx);
            up.setShapeID(shape);
            down.setShapeID(shape);
            up.create (entry.getEntnum());
            down.create (entry.getEntnum());
            entry.setStemDetail (true);

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[96]);
        }
    }

    /**
     * Attaches a chord symbol from a queued harmony event to the current entry. Nothing is added
     * without the element, its STRINGS[102] root child or a computable name. Suffixes are cached
     * by name in the importer's chord map, so a suffix and its playback are created only the first
     * time a name is seen; a cached value below 0 triggers creation, and a negative result from
     * creation adds nothing.
     */
    private void loadChord (Element chordElem, short stavesPerDisplay, int startTick) {

        try {

            if (chordElem == null) {
                return;
            }

            Element root = DomTools.getFirstChild (chordElem,
                                                   STRINGS[102]);
            if (root == null) {
                return;
            }

            String chordText = Harmony.computeName (chordElem);
            if (chordText.length() == 0) {
                return;
            }

            short suffix = (short) importer.getChords().get (chordText);
            if (suffix < 0) {
                suffix = Harmony.createSuffix (fx, chordElem);
                if (suffix < 0) {
                    return;
                }
                importer.getChords().put (chordText, suffix);
                HarmonyPlayback.createChordPlayback (fx, suffix, chordElem);
            }

            Chord chord = new Chord (fx, version);
            chord.setSuffix (suffix);

            // chord root
            Pitch nextPitch = new Pitch (fx);
            nextPitch.createFinalePitch (root, part, stavesPerDisplay);
            chord.setRootScaleNum (nextPitch.getTcd());
            chord.setRootAlter (nextPitch.getFinaleAlteration());
            chord.setShowRoot (true);
            chord.setShowSuffix (true);
            chord.setPlayChord (true);
            chord.setPlayRoot (true);

            // chord bass
            Element bass = DomTools.getFirstChild (chordElem,
                                                   STRINGS[99]);
            if (bass != null) {
                nextPitch.createFinalePitch (bass, part,
                                             stavesPerDisplay);
                chord.setAltBassScaleNum (nextPitch.getTcd());
                chord.setAltBassAlter (nextPitch.getFinaleAlteration());
                chord.setShowAltBass (true);
                chord.setPlayAltBass (true);
            }

            // chord horizontal offset
            Element offset = DomTools.getFirstChild (chordElem,
                                                     STRINGS[42]);
            int offsetEdu = 0;
            if (offset != null) {
                offsetEdu = DomTools.getIntText (offset);
            }
            // The horizontal offset is measured from the entry: the call gets the harmony's start
            // tick minus the entry's getElldur(), plus the STRINGS[42] value in divisions. A
            // harmony at tick 960 on an entry with getElldur() 720 passes 240.
            short offsetEvpu = Position.getFinalePosaddEvpu (chordElem,
                startTick - entry.getElldur(), offsetEdu,
                part.getDivisions());
            chord.setPosadd (offsetEvpu);

            // fretboard
            Element fretboard = DomTools.getFirstChild (chordElem,
                STRINGS[100]);
            // The fretboard starts from the chord's offset and adds its own STRINGS[4] attribute,
            // scaled and rounded.
            short fbOffsetEvpu = offsetEvpu;
            if (fretboard != null) {
                chord.setShowFretboard (true);
                fbOffsetEvpu += (short) Math.round (DomTools.getIntAttribute (
                    fretboard,
                    STRINGS[4]) *
                                                    Position.getEvpuFactor());
            }
            chord.setFbPosadd (fbOffsetEvpu);

            // chord vertical line offset
            if (chordElem.hasAttribute (STRINGS[3])) {
                String chordPlacement = chordElem.getAttribute (
                    STRINGS[5]);
                int absY = Position.getFinaleY (chordElem, chordPlacement,
                                                part.getStaffLines (stavesPerDisplay));

                short slot = fx.slotToInst (event.getSlot());
                ChordBaseline baseline = new ChordBaseline (fx);
                int synchAdjust = baseline.getTotalOffset (
                    part.getSystemNumber(), slot);
                int offsetY = absY - synchAdjust;

                chord.setLineadd ( (short) offsetY);

                if (fretboard != null) {
                    if (fretboard.hasAttribute (STRINGS[3])) {
                        String fbPlacemnt = chordElem.getAttribute (
                            STRINGS[5]);
                        absY = Position.getFinaleY (fretboard, fbPlacemnt,
                                                    part.getStaffLines (stavesPerDisplay));
                        FretboardBaseline fbBaseline = new FretboardBaseline (fx);
                        synchAdjust = fbBaseline.getTotalOffset (part.
                            getSystemNumber(), slot);
                        offsetY = absY - synchAdjust;
                        chord.setFbLineadd ( (short) offsetY);
                    }
                }

            }

            // The entry's chord flag follows the result of create, so a failed record leaves it
            // unset.
            if (chord.create (entry.getEntnum(), (short) -1)) {
                entry.setChord (true);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[101]);
        }
    }

    /**
     * Writes each clef element of the event into the Gfhold of its staff, either as the single
     * clef of the measure or as an element of a mid-measure clef list. The number attribute picks
     * the staff and defaults to 1; numbers outside 1..staves are skipped. After each clef the
     * part's clef state is updated, which is what the unchanged-clef test compares against.
     */
    private void loadClefs (NodeList clefList) {

        try {

            Clef clef = new Clef (fx);
            Gfhold hold;

            short clefCode;
            short percent = importer.getClefPercent();
            short yadjust = importer.getClefOffset();

            DefaultFontPrefs font = importer.getMusicFont();
            // When the music font name equals STRINGS[79], the percussion default passed to Clef
            // is 4.
            if (font.getFontName().equals (STRINGS[79])) {
                clef.setPercussionDefault ( (short) 4);
            }

            short targetSlot;
            int clefsLength = clefList.getLength();
            for (int index = 0; index < clefsLength; ++index) {

                Element clefElem = (Element) clefList.item (index);

                short clefSet = 0;
                short insertInci = 0;
                ClefElement hint = null;

                int number = DomTools.getIntAttribute (clefElem,
                                                       STRINGS[10], 1);
                if (number < 1 || number > (int) staves) {
                    continue;
                }

                targetSlot = (short)(number - 1);
                short slotNumber = (short)(part.getStartSlot() + targetSlot);
                short slot = fx.slotToInst (slotNumber);
                int slotLength = fx.getMeasureDuration (slot, measureIndex);
                // a clef at the end of the measure belongs to the next measure
                boolean forNextMeasure = (event.getStart() >= slotLength)
                    && (measureIndex < part.getMeasureCount());

                clefCode = clef.createFinale (clefElem, version);
                // A clef at or before the measure start that matches the part's current clef for
                // that staff is not written again.
                if (part.getClef (number - 1) != null
                    && clefCode == part.getClef (number - 1).getFinaleValue()
                    && event.getStart() <= 0)
                {
                    continue; // clef unchanged
                }
                // The hold of the target measure is loaded, or created when it does not exist yet.
                hold = new Gfhold (fx);
                if (forNextMeasure) {
                    if (!hold.load (slot, (short) (measureIndex + 1))) {
                        hold.create (slot, (short) (measureIndex + 1));
                    }
                } else {
                    if (!hold.load (slot, measureIndex)) {
                        hold.create (slot, measureIndex);
                    }
                }

                // At the measure start, or when moved to the next measure's start, a hold with a
                // clef list gets another list element at EDU 0, while a plain hold simply takes
                // the new clef code.
                if (event.getStart() == 0 || forNextMeasure) {
                    if (hold.isClefList()) {
                        ClefElement mid = new ClefElement (fx);
                        new ClefElement (fx);
                        clefSet = hold.getClef();
                        mid.setClef (clefCode);
                        mid.setClefEdu ( (short) 0);
                        mid.setPercent (percent);
                        mid.setOffset(yadjust);
                        mid.create (clefSet, (short) -1);
                    } else {
                        hold.setClef (clefCode);
                    }
                } else {
                    // Mid-measure clefs always end in a list. With an existing list the new
                    // element is appended first, then the list is scanned backwards for the last
                    // element whose EDU is at or before the event; insertInci is the slot after
                    // it.
                    ClefElement mid = new ClefElement (fx);
                    if (hold.isClefList()) {
                        mid.create (hold.getClef(), (short) -1);
                        clefSet = hold.getClef();
                        hint = new ClefElement (fx);
                        for (short inci = (short) (mid.getInci() - 1);
                             inci >= 0; --inci)
                        {
                            if (hint.load (clefSet, inci)
                                && hint.getClefEdu()
                                <= event.getStart())
                            {
                                insertInci = (short) (inci + 1);
                                break;
                            }
                        }
                    } else {
                        // Without a list, a new list is created whose first element repeats the
                        // staff's current clef at EDU 0; its getCmper() names the list, and a
                        // second element is created in it for the new clef.
                        mid.setClef (part.getClef (number - 1).getFinaleValue());
                        mid.setClefEdu ( (short) 0);
                        mid.setPercent (percent);
                        mid.setOffset(yadjust);
                        mid.create ( (short) -1, (short) -1);

                        clefSet = mid.getCmper();
                        mid.create (clefSet, (short) -1);
                    }

                    mid.setClef (clefCode);
                    // The clef is placed one EDU before the event when the event starts after tick
                    // 1: a start of 480 gives EDU 479, a start of 1 stays 1.
                    if (event.getStart() > 1) {
                        mid.setClefEdu ( (short) (event.getStart() - 1));
                    } else {
                        mid.setClefEdu ( (short) (event.getStart()));
                    }
                    mid.setPercent (percent);
                    mid.setOffset(yadjust);
                    mid.save();
                    // The appended element sits at the end; to keep the list ordered, each element
                    // from the end down to insertInci + 1 takes its predecessor's data, then
                    // insertInci receives the new clef. Example: EDUs 0, 512, 1536 at inci 0..2,
                    // new clef at 767 appended at 3; the scan found inci 1, so 2 is copied to 3
                    // and 767 is written to 2.
                    if (hint != null) {
                        if (insertInci < mid.getInci()) {
                            ClefElement row = new ClefElement (fx);
                            // "move" existing clef elements rather than delete and add
                            for (short inci = mid.getInci(); inci >= insertInci + 1;
                                 --inci)
                            {
                                if (row.load (hold.getClef(), inci)
                                    && hint.load (hold.getClef(),
                                                  (short) (inci - 1)))
                                {
                                    row.copyFrom (hint);
                                    row.save();
                                }
                            }
                            if (row.load (hold.getClef(), insertInci)) {
                                row.copyFrom (mid);
                                row.save();
                            }
                        }
                    }
                    // The hold now points to the list and is marked as using one; the save() that
                    // follows applies to every path.
                    hold.setClef (clefSet);
                    hold.setClefList (true);
                }

                hold.save();
                // part.getClef(number - 1) is called on every path here, so the staff must already
                // have clef state when a clef is loaded.
                part.getClef(number - 1).setFromFinale(clefCode, false);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[78]);
        }
    }

    /**
     * Before Version.FIN_2K2 nothing is read and the result is false. Otherwise a STRINGS[59]
     * attribute equal to STRINGS[56] turns off spacing for the entry, and a STRINGS[58] child
     * turns off playback and returns true, which loadEntry uses to end appoggiatura timing.
     * loadNote can later clear both entry flags again for a note that lacks them.
     */
    private boolean loadCue (Element noteElem) {

        try {

            if (!version.GE(Version.FIN_2K2)) {
                return false;
            }
            if (noteElem.getAttribute (STRINGS[59]).
                equals (STRINGS[56]))
            {
                entry.setNoSpacing (true);
            }
            Element cueElem = DomTools.getFirstChild (noteElem,
                STRINGS[58]);
            if (cueElem == null) {
                return false;
            }

            entry.setNoPlayback (true);

            return true;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[57]);
        }
    }

    /**
     * Adds a dot offset record only when the dots element has a nonzero relative X in EVPUs; the
     * spacing between dots comes from the importer's preference, and the entry is flagged for
     * special alterations.
     */
    private void loadDotMods (Element dotsElem) {

        try {

            short xdisplacement = Position.getEvpusRelativeX (dotsElem);
            if (xdisplacement != 0) {
                DotMods mods = new DotMods (fx);
                mods.setNoteID (note.getNoteID());
                mods.setHorizPos (xdisplacement);
                mods.setInterspacing (importer.getSpaceBetweenDots());
                mods.create (entry.getEntnum(), (short) -1);
                entry.setSpecialAlts (true);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[77]);
        }
    }

    /**
     * Fills the entry just inserted by load() from the event's element: rest, grace and cue flags,
     * duration, hidden state or horizontal position, stem, first note, tuplet membership, and beam
     * and stem bits. Details that need a saved note, such as lyrics and articulations, come later
     * from loadEntryDetails after load() saves and reloads the Tgf.
     */
    private void loadEntry() {

        try {

            secBeamBreakLevel = 0;

            // *********** basics
            Element noteElem = event.getElement();
            short stavesPerDisplay = event.getStaff();
            short layerNum = event.getLayer();
            entry.setEf (0);
            entry.setXef ( (short) 0);
            // loadRest must run first: it sets the note count and floating flag that the
            // positioned-rest branch below reads.
            boolean gotRest = loadRest (noteElem);
            boolean gotGrace = loadGrace (noteElem);
            boolean gotCue = loadCue (noteElem);

            entry.setDura (event.getFinaleDuration());
            if (gotGrace && entry.getDura() == 0) {
                // need nonzero length for grace notes
                entry.setDura ( (short) 512);
            }

            // *********** entry settings
            entry.setSetBit (true);
            entry.setEntrySorted (true);

            // A STRINGS[65] attribute equal to STRINGS[56] hides the entry; loadNote unhides it if
            // a later chord note lacks that attribute. A visible entry takes a nonzero STRINGS[4]
            // attribute as its horizontal position, scaled and rounded to EVPUs.
            if (noteElem.getAttribute (STRINGS[65])
                .equals (STRINGS[56]))
            {
                entry.setIgnored (true);
            } else {
                short entryOrgx = DomTools.getShortAttribute (noteElem, STRINGS[4]);
                if (entryOrgx != 0) {
                    entry.setOrgposi ( (short) Math.round (entryOrgx *
                        Position.getEvpuFactor()));
                }
            }

            // The stem must be known before loadNote, which compares each note's stem with it.
            checkEntryStem (noteElem);

            // *********** notes
            if (!gotRest) {
                note = entry.getNote (0);
                if (loadNote (noteElem, stavesPerDisplay)) {
                    entry.setNumNotes ( (short) 1);
                    note.setNoteID ( (short) 1);
                    entry.setNote (true);
                }
                else {
                    entry.setNumNotes ( (short) 0);
                }
            } else if (entry.getNumNotes() == 1) {
                // positioned rest
                note = entry.getNote (0);
                // The rest's display position becomes a note with ID 31; if that pitch is invalid
                // the rest floats instead.
                if (loadRestNote (noteElem, stavesPerDisplay)) {
                    note.setNoteID ( (short) 31);
                }
                else {
                    entry.setFloatRest (true);
                }
            }

            // *********** tuplets
            if (DomTools.getFirstChild (noteElem, STRINGS[103]) != null) {
                if (tupletStatus.getMax (stavesPerDisplay, layerNum) > 0) {
                    entry.setInTuplet (true);
                    tupletStatus.addToDura (stavesPerDisplay, layerNum,
                                            entry.getDura());
                }
            } else {
                if (tupletStatus.getMax (stavesPerDisplay, layerNum) > 0) {
                    // An entry without the tuplet child closes an open tuplet only when it is a
                    // grace entry and the tuplet did not start on one. If the total is exactly
                    // half the full length, e.g. 768 of 1536, the tuplet's reference and symbol
                    // durations are halved before the status is cleared.
                    if (gotGrace && !tupletStatus.isGrace (stavesPerDisplay, layerNum)) {
                        if (tupletStatus.getDura (stavesPerDisplay, layerNum) * 2 ==
                            tupletStatus.getMax (stavesPerDisplay, layerNum))
                        {
                            // tuplet filled only half its length: halve its durations
                            Tuplet tup = new Tuplet (fx, version);
                            tup.load(tupletStatus.getEntnum (stavesPerDisplay, layerNum),
                                     (short) 0);
                            tup.setRefDur( (short) (tup.getRefDur() / 2));
                            tup.setTupSymDur( (short) (tup.getTupSymDur() / 2));
                            tup.save();
                        }
                        tupletStatus.clear (stavesPerDisplay, layerNum);
                    }
                }
            }

            // Beams are decided after the duration is set, since a rest without beam elements is
            // judged by getDura().
            boolean newBeam = checkBeams (noteElem, gotGrace, gotRest);
            entry.setBeamBit (newBeam);
            checkStems (newBeam);

            // A rest, grace or cue entry cancels timing from an earlier appoggiatura; a grace
            // entry can still start a new one in loadEntryDetails, which runs afterwards.
            if (gotRest || gotGrace || gotCue) {
                appoggiaturaEdu = 0;
                appoggiaturaDone = true;
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[118]);
        }
    }

    /**
     * Adds the records that refer to a saved note of the current entry: tie direction, tuplet
     * start, notehead and dot mods, performance timing, notations, blank stem and lyrics. load()
     * calls it for the first note of each entry and again for each chord note added, so the
     * records are per note, except the tuplet, which only the first note can start.
     */
    private void loadEntryDetails() {

        try {

            // *********** basics
            Element noteElem = event.getElement();
            short stavesPerDisplay = event.getStaff();
            short layerNum = event.getLayer();

            boolean gotBeam = (DomTools.getFirstChild (noteElem,
                STRINGS[105]) != null);

            // *********** ties
            Element tieElem = DomTools.getFirstWithAttr (noteElem,
                STRINGS[61], STRINGS[55], STRINGS[66]);
            // Only a tie-start element carrying the attribute loadTieMods reads as orientation, or
            // a placement attribute, gets tie mods.
            if (tieElem != null && (tieElem.hasAttribute (STRINGS[75])
                                    || tieElem.hasAttribute (STRINGS[5])))
            {
                loadTieMods (tieElem);
            }

            // *********** tuplets
            if (noteIndex <= 0) {  // do not make tuplets on second note in a chord
                Element timeSigElem = DomTools.getFirstChild (noteElem,
                    STRINGS[103]);
                if (timeSigElem != null) {
                    Element tupletElem = DomTools.getFirstWithAttr (noteElem,
                        STRINGS[115], STRINGS[55],
                        STRINGS[66]);

                    // A new tuplet is started only when none is open on this staff and layer; a
                    // set finished flag instead consumes this entry by clearing the flag and the
                    // stored entry number.
                    if (tupletStatus.getMax (stavesPerDisplay, layerNum) == 0) {
                        if (tupletStatus.isFinished (stavesPerDisplay, layerNum)) {
                            tupletStatus.setFinished (stavesPerDisplay,
                                layerNum, false);
                            tupletStatus.setEntnum (stavesPerDisplay,
                                layerNum, 0);
                        } else {
                            loadTuplet (timeSigElem, tupletElem,
                                        gotBeam);
                        }
                    }
                }
            }

            // *********** notehead size and shape
            boolean smallNote;
            Element cueElem = DomTools.getFirstChild (noteElem, STRINGS[58]);
            // A cue note is small unless getFirstChildWithAttr finds STRINGS[55], STRINGS[111],
            // STRINGS[114]; any other note is small only when it finds STRINGS[55], STRINGS[111],
            // STRINGS[58].
            if (cueElem == null) {
                smallNote = DomTools.getFirstChildWithAttr (noteElem,
                    STRINGS[55], STRINGS[111], STRINGS[58]) != null;
            } else {
                smallNote = DomTools.getFirstChildWithAttr (noteElem,
                    STRINGS[55], STRINGS[111], STRINGS[114]) == null;
            }

            Element instrument = DomTools.getFirstChild (noteElem,
                STRINGS[15]);
            String drumPart = "";
            if (instrument != null) {
                drumPart = instrument.getAttribute (STRINGS[67]);
            }

            Element notesElem = DomTools.getFirstChild (noteElem,
                STRINGS[104]);
            // Notehead mods are needed for a small note or a STRINGS[104] child; the drum part
            // from the instrument's STRINGS[67] attribute lets percussion staves compare with
            // their default noteheads.
            if (smallNote || notesElem != null) {
                loadNoteheadMods (smallNote, notesElem, drumPart);
            }

            Element dots = DomTools.getFirstChild (noteElem, STRINGS[108]);
            if (dots != null) {
                loadDotMods (dots);
            }

            // *********** entry performance
            boolean hasDynamics = noteElem.hasAttribute (STRINGS[87]);
            boolean hasAttack = noteElem.hasAttribute (STRINGS[110]);
            boolean hasRelease = noteElem.hasAttribute (STRINGS[107]);
            short velocity = 0;
            short attack = 0;
            short release = 0;
            // Performance values are read only when fx.isFullVersion() is true. Velocity is the
            // STRINGS[87] attribute minus 64, with 64 as default so a missing value gives 0: 80
            // gives 16. Attack and release are converted from divisions to EDUs.
            if (fx.isFullVersion()) {
                if (hasDynamics) {
                    int dynInt = DomTools.getShortAttribute (noteElem,
                        STRINGS[87],
                        (short) 64);
                    velocity = (short) (dynInt - 64);
                }
                if (hasAttack) {
                    int attackInt = DomTools.getIntAttribute (noteElem,
                        STRINGS[110]);
                    attack = (short) Duration.getEdus (attackInt, part.getDivisions());
                }
                if (hasRelease) {
                    int releaseInt = DomTools.getIntAttribute (noteElem,
                        STRINGS[107]);
                    release = (short) Duration.getEdus (releaseInt, part.getDivisions());
                }
            }
            // A general performance record is written only when at least one of the three values
            // is nonzero.
            boolean generatePerform = !(velocity == 0
                                        && attack == 0
                                        && release == 0);

            boolean gotPerfData = false;
            // An appoggiatura record replaces the general one below: it carries only the start or
            // end shift and the velocity, so attack and release are not written for that note.
            if (appoggiaturaEdu > 0) {
                // note following an appoggiatura starts late
                PerformanceData perform = new PerformanceData (fx);
                perform.setNoteID (note.getNoteID());
                perform.setStartAdd (appoggiaturaEdu);
                if (fx.isFullVersion() && hasDynamics) {
                    perform.setVelocity (velocity);
                }
                perform.create (entry.getEntnum(), (short) -1);
                entry.setPerformanceData (true);
                gotPerfData = true;
            } else {
                // No pending appoggiatura: this note may itself be one, and a nonzero result
                // becomes its own end shift and clears appoggiaturaDone so load() keeps the amount
                // for the next entry.
                appoggiaturaEdu = checkAppoggiatura (noteElem);
                if (appoggiaturaEdu > 0) {
                    PerformanceData perform = new PerformanceData (fx);
                    perform.setNoteID (note.getNoteID());
                    perform.setEndAdd (appoggiaturaEdu);
                    if (fx.isFullVersion() && hasDynamics) {
                        perform.setVelocity (velocity);
                    }
                    perform.create (entry.getEntnum(), (short) -1);
                    entry.setPerformanceData (true);
                    gotPerfData = true;
                    appoggiaturaDone = false;
                }
            }

            if (fx.isFullVersion() && generatePerform && !gotPerfData) {
                PerformanceData perform = new PerformanceData (fx);
                perform.setNoteID (note.getNoteID());
                perform.setStartAdd (attack);
                perform.setEndAdd (release);
                perform.setVelocity (velocity);
                perform.create (entry.getEntnum(), (short) -1);
                entry.setPerformanceData (true);
            }

            // *********** notations
            NodeList notationList = noteElem.getElementsByTagName (STRINGS[109]);
            int numListNodes = notationList.getLength();
            for (int index = 0; index < numListNodes; ++index) {
                Element notation = (Element) notationList.item (index);
                loadNotations (notation, entryStemFinale);
            }

            // *********** blank stem
            if (entryStemXml.equals (STRINGS[106])) {
                loadBlankStem();
            }

            // *********** lyric
            NodeList lyricList = noteElem.getElementsByTagName (
                STRINGS[112]);
            int numLyrics = lyricList.getLength();
            for (int index = 0; index < numLyrics; ++index) {
                Element lyric = (Element) lyricList.item (index);
                loadLyric (lyric, stavesPerDisplay);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[113]);
        }
    }

    /**
     * Adds the STRINGS[52] articulation to the entry with a placement of STRINGS[2], or
     * STRINGS[53] when the type attribute is STRINGS[51]. The key argument, the entry's stem
     * value, is passed as the detail type, and offsets are scaled and truncated as for other
     * articulations.
     */
    private void loadFermata (Element fermElem, String key) {

        try {

            String metaKey = STRINGS[2];
            String type = fermElem.getAttribute (STRINGS[55]);
            if (type.equals (STRINGS[51])) {
                metaKey = STRINGS[53];
            }

            int xAdj = (int) (DomTools.getIntAttribute (fermElem,
                STRINGS[4]) *
                              Position.getEvpuFactor());
            int yAdj = (int) (DomTools.getIntAttribute (fermElem,
                STRINGS[54]) *
                              Position.getEvpuFactor());

            Articulation articObj = getArticulation (STRINGS[52]);
            if (articObj != null) {
                if (articObj.createDetail (entry.getEntnum(),
                                           metaKey, key, xAdj, yAdj) != null)
                {
                    entry.setArticulation (true);
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[50]);
        }
    }

    /**
     * Marks the entry as a grace note when the note has a STRINGS[85] child, and as a slashed
     * grace when its STRINGS[155] attribute equals STRINGS[71]. The result becomes gotGrace in
     * loadEntry, which steers duration, beam and appoggiatura handling.
     */
    private boolean loadGrace (Element noteElem) {

        try {

            Element graceNote = DomTools.getFirstChild (noteElem,
                STRINGS[85]);
            if (graceNote == null) {
                return false;
            }
            entry.setGraceNote (true);
            if (graceNote.getAttribute (STRINGS[155]).
                equals (STRINGS[71]))
            {
                entry.setSlashGrace (true);
            }
            return true;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[156]);
        }
    }

    private void loadLyric (Element lyricElement, short masterStaffInst) {

        try {

            String text = PartLyrics.getLyricText (fx, version, lyricElement, null, null);
            if (text.length() == 0) {
                return;
            }

            String verseType = lyricElement.getAttribute (STRINGS[7]).
                toLowerCase();
            if (verseType.length() == 0) {
                verseType = STRINGS[8];
            }

            int number = DomTools.getIntAttribute (lyricElement,
                STRINGS[10], 1);
            if (number < 1) {
                number = 1;
            }

            number--; // convert to zero-based index

            boolean gotLineAdj = false;
            boolean gotDefaultLine = false;
            int lineAdj = 0;

            short slot = fx.slotToInst (event.getSlot());

            // An explicit STRINGS[3] attribute gives an absolute Y; if the system's staff set
            // scales this slot, the value is rescaled to full size: -96 at 75 percent becomes
            // -128. The staff set is consulted only when the system number is inside the list and
            // the slot does not exceed its getMaxInci().
            if (lyricElement.hasAttribute (STRINGS[3])) {
                gotLineAdj = true;
                String placement = lyricElement.getAttribute (
                    STRINGS[5]);
                lineAdj = Position.getFinaleY (lyricElement, placement,
                                               part.getStaffLines (masterStaffInst));
                ArrayList staffSets = importer.getLayout().getStaffSets();

                if (part.getSystemNumber() < staffSets.size()) {
                    StaffSet staffSet = (StaffSet) staffSets.get (part.
                        getSystemNumber());
                    if (staffSet != null && slot <= staffSet.getMaxInci()) {
                        int staffPercent = staffSet.getStaffPercent (slot - 1);
                        if (staffPercent > 0 && staffPercent != 100) {
                            lineAdj = (int) Math.round (lineAdj * 100.0 / staffPercent);
                        }
                    }
                }
            } else {
                // Without that attribute, a placement of STRINGS[2] asks for the default line.
                if (lyricElement.getAttribute (STRINGS[5]).
                    equals (STRINGS[2]))
                {
                    gotDefaultLine = true;
                }
            }

            short horizSpot = 0;
            boolean hasMode = false;
            boolean gotAdj = false;
            // The horizontal shift is the STRINGS[6] attribute plus STRINGS[4], scaled and
            // rounded; hasMode records that the first was present, which later forces alignment 2.
            if (lyricElement.hasAttribute (STRINGS[6])) {
                hasMode = true;
                gotAdj = true;
                horizSpot = DomTools.getShortAttribute (lyricElement,
                    STRINGS[6]);
            }
            if (lyricElement.hasAttribute (STRINGS[4])) {
                gotAdj = true;
                horizSpot += DomTools.getShortAttribute (lyricElement,
                    STRINGS[4]);
            }

            short horizMod = (short) Math.round (horizSpot * Position.getEvpuFactor());

            Lyric lyric = null;
            if (verseType.equals (STRINGS[12])) {
                lyric = new ChorusLyric (fx, version);
                lyric.setRawTextNum (part.getChorusRawtext (number));
                part.setChorusSyllable (number,
                                        (short) (part.getChorusSyllable (number)
                                                 + 1));
                lyric.setSyll (part.getChorusSyllable (number));
                // The baseline record tag depends on Version.FIN_2K6. An explicit Y is stored
                // relative to the line's total baseline offset; the default-line case changes the
                // line only when the baseline is negative: baseline -96 gives (-48) * -2 = 96,
                // baseline -48 gives 0.
                if (gotLineAdj || gotDefaultLine) {
                    Extag tag = version.LT(Version.FIN_2K6) ? Extag.XDT_CHORUS_BASELINE
                        : Extag.XDT_CHORUS_BASELINE_2006;
                    int baseline = new ChorusBaseline (fx, tag, version).getTotalOffset
                        ( (short) number, part.getSystemNumber(), slot);
                    if (gotLineAdj) {
                        lyric.setLineadd ( (short) (lineAdj - baseline));
                    } else if (baseline < 0) {
                        lyric.setLineadd ( (short) ((baseline + 48) * -2));
                    }
                }
                if (gotAdj) {
                    lyric.setPosadd (horizMod);
                }
            } else if (verseType.equals (STRINGS[11])) {
                // Section lyrics follow the chorus branch step by step, using the section raw
                // text, syllable counter and baseline records.
                lyric = new SectionLyric (fx, version);
                lyric.setRawTextNum (part.getSectionRawtext (number));
                part.setSectionSyllable (number,
                                         (short) (part.getSectionSyllable (number)
                                                  + 1));
                lyric.setSyll (part.getSectionSyllable (number));
                if (gotLineAdj || gotDefaultLine) {
                    Extag tag = version.LT(Version.FIN_2K6) ? Extag.XDT_SECTION_BASELINE
                        : Extag.XDT_SECTION_BASELINE_2006;
                    int baseline = new SectionBaseline (fx, tag, version).getTotalOffset
                        ( (short) number, part.getSystemNumber(), slot);
                    if (gotLineAdj) {
                        lyric.setLineadd ( (short) (lineAdj - baseline));
                    } else if (baseline < 0) {
                        lyric.setLineadd ( (short) ((baseline + 48) * -2));
                    }
                }
                if (gotAdj) {
                    lyric.setPosadd (horizMod);
                }
            } else {
                // Any other type, including the default, is a verse lyric with the verse raw text,
                // counter and baseline records.
                lyric = new VerseLyric (fx, version);
                lyric.setRawTextNum (part.getVerseRawtext (number));
                part.setVerseSyllable (number,
                                      (short) (part.getVerseSyllable (number) + 1));
                lyric.setSyll (part.getVerseSyllable (number));
                if (gotLineAdj || gotDefaultLine) {
                    Extag tag = version.LT(Version.FIN_2K6) ? Extag.XDT_VERSE_BASELINE
                        : Extag.XDT_VERSE_BASELINE_2006;
                    int baseline = new VerseBaseline (fx, tag, version).getTotalOffset
                        ( (short) number, part.getSystemNumber(), slot);
                    if (gotLineAdj) {
                        lyric.setLineadd ( (short) (lineAdj - baseline));
                    } else if (baseline < 0) {
                        lyric.setLineadd ( (short) ((baseline + 48) * -2));
                    }
                }
                if (gotAdj) {
                    lyric.setPosadd (horizMod);
                }
            }
            Element isItalic = DomTools.getFirstChild (lyricElement, STRINGS[1]);
            if (isItalic != null) {
                lyric.setWext ( (short) 40);
            }
            // The entry is flagged only after the lyric exists, and the justification record below
            // uses the lyric's inci, so it must follow create.
            if (lyric.create (entry.getEntnum(), (short) -1)) {
                entry.setLyricDetail (true);
            }

            if (lyricElement.hasAttribute (STRINGS[13])
                || hasMode)
            {
                String justifyRight = lyricElement.getAttribute (
                    STRINGS[13]);
                // Justification 1 is the default and writes nothing; STRINGS[9] gives 2 and
                // STRINGS[14] gives 3. When a STRINGS[6] attribute was present the record is
                // always written, with alignment 2 but the computed justification.
                int justification = 1;
                if (justifyRight.equals (STRINGS[9])) {
                    justification = 2;
                } else if (justifyRight.equals (STRINGS[14])) {
                    justification = 3;
                }
                if (justification != 1 || hasMode) {
                    LyricEntryInfo info = new LyricEntryInfo (fx);
                    if (hasMode) {
                        info.setAlign ( (short) 2);
                    } else {
                        info.setAlign ( (short) justification);
                    }
                    info.setJustify ( (short) justification);
                    info.create (entry.getEntnum(), lyric.getInci());
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[0]);
        }
    }

    /**
     * Dispatches each element child of the notation by tag to the articulation, slur, ornament,
     * technical, fermata, arpeggiate, notehead-shape or expression loader; unknown tags are
     * ignored. artType is the entry's stem value and is passed on as the articulation type.
     */
    private void loadNotations (Element notations, String artType) {

        try {

            NodeList children = notations.getChildNodes();
            int numChildren = children.getLength();
            for (int index = 0; index < numChildren; ++index) {
                Node child = children.item (index);
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element notation = (Element) child;
                String name = notation.getTagName();

                if (name.equals (STRINGS[90])) {
                    loadArticulations (notation, artType);
                } else if (name.equals (STRINGS[92])) {
                    part.loadSlur (notation, entry, event.getStaff(), artType);
                } else if (name.equals (STRINGS[95])) {
                    loadOrnaments (notation, artType);
                } else if (name.equals (STRINGS[93])) {
                    loadTechnical (notation, artType);
                } else if (name.equals (STRINGS[52])) {
                    loadFermata (notation, artType);
                } else if (name.equals (STRINGS[89])) {
                    loadArpeggiate (notation);
                } else if (name.equals (STRINGS[94]) || name.equals (STRINGS[86])) {
                    part.loadNoteheadShape (notation, entry, note, event.getStaff());
                } else if (name.equals (STRINGS[87]) || name.equals (STRINGS[91])) {
                    loadStaffExpression (notation, null);
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[88]);
        }

    }

    /**
     * Sets the pitch, ties, accidental, split stem, hidden state and per-note playback and spacing
     * of the current note from the note element. Returns false only when neither a STRINGS[72] nor
     * a STRINGS[63] element is found; callers then keep the previous note count.
     */
    private boolean loadNote (Element noteElem, short masterStaffInst) {

        try {

            // *********** step, octave, alter, tie
            Element pitchElem = DomTools.getFirstOfAll (noteElem,
                                                        STRINGS[72]);
            if (pitchElem == null) {
                pitchElem = DomTools.getFirstOfAll (noteElem,
                                                    STRINGS[63]);
                if (pitchElem == null) {
                    return false;
                }
            }

            Element instrument = DomTools.getFirstChild (noteElem,
                STRINGS[15]);
            // pitch is shared between notes, so the instrument ID is reset to empty when this note
            // has none, keeping an earlier note's ID out of createFinalePitch.
            if (instrument == null) {
                pitch.setInstrumentID ("");
            } else {
                pitch.setInstrumentID (
                    instrument.getAttribute (STRINGS[67]));
            }

            pitch.createFinalePitch (pitchElem, part, masterStaffInst);
            note.setTcd (pitch.getTcd());
            note.setAlteration (pitch.getFinaleAlteration());
            note.setFlag (0);
            note.setSetBit (true);

            // A tie start is a direct STRINGS[68] child with STRINGS[55] equal to STRINGS[66], or
            // failing that any STRINGS[61] descendant with that value; tie ends use STRINGS[60]
            // the same way.
            Element tieStart = DomTools.getFirstChildWithAttr (noteElem,
                STRINGS[68], STRINGS[55], STRINGS[66]);
            if (tieStart == null) {
                tieStart = DomTools.getFirstWithAttr (noteElem,
                    STRINGS[61], STRINGS[55],
                    STRINGS[66]);
            }
            if (tieStart != null) {
                note.setTieStart (true);
            }

            Element tieEnd = DomTools.getFirstChildWithAttr (noteElem,
                STRINGS[68], STRINGS[55], STRINGS[60]);
            if (tieEnd == null) {
                tieEnd = DomTools.getFirstWithAttr (noteElem, STRINGS[61], STRINGS[55],
                                                    STRINGS[60]);
            }
            if (tieEnd != null) {
                note.setTieEnd (true);
            }

            Element accidental = DomTools.getFirstChild (noteElem,
                STRINGS[62]);
            // An explicit accidental is shown and frozen, and parenthesised when either
            // STRINGS[69] or STRINGS[70] equals STRINGS[71]. In a part flagged for no accidentals,
            // an altered note still shows one unless the staff is percussion or the note ends a
            // tie.
            if (accidental != null) {
                hasAccidental = true;
                note.setAccidental (true);
                note.setFreezeAcci (true);
                if (accidental.getAttribute (STRINGS[69])
                    .equals (STRINGS[71]) ||
                    accidental.getAttribute (STRINGS[70]).equals (STRINGS[71]))
                {
                    note.setParenAccidental (true);
                }
            } else if (part.isNoAccidentals()) {
                if (note.getAlteration() != 0
                    && !part.isPercussionStaff() && (tieEnd == null))
                {
                    note.setAccidental (true);
                }
            }

            Element stemSplit = DomTools.getFirstChild (noteElem,
                STRINGS[17]);
            if (stemSplit != null) {
                // The first note of an entry always matches entryStemXml, so a split can only
                // start with a later chord note whose stem is the opposite of the entry's; from
                // then on each STRINGS[39] note is marked as the upper split.
                String stem = DomTools.getText (stemSplit).trim();
                if (entrySplitStem) {
                    if (stem.equals (STRINGS[39])) {
                        note.setUpSplit (true);
                    }
                } else {
                    if (stem.equals (STRINGS[39]) && entryStemXml.equals (STRINGS[23])
                        || stem.equals (STRINGS[23]) && entryStemXml.equals (STRINGS[39]))
                    {
                        entrySplitStem = true;
                        entry.setSplitStem (true);
                        if (stem.equals (STRINGS[39])) {
                            note.setUpSplit (true);
                        }
                    }
                }
            }

            // The entry stays hidden only while every note so far carries the hidden attribute;
            // one note without it unhides the entry.
            if (entry.isIgnored()) {
                if (!noteElem.getAttribute (STRINGS[65])
                    .equals (STRINGS[56]))
                {
                    entry.setIgnored (false);
                }
            }

            // From Version.FIN_2K2 playback and spacing are tracked per note: a note with the
            // STRINGS[58] child or the STRINGS[59] attribute gets its own flag, and a note without
            // them clears the entry-level flag loadCue may have set.
            if (version.GE(Version.FIN_2K2)) {
                Element timing = DomTools.getFirstChild (noteElem, STRINGS[58]);
                if (timing != null) {
                    note.setNoPlayback (true);
                } else if (entry.isNoPlayback()) {
                    entry.setNoPlayback (false);
                }

                if (noteElem.getAttribute (STRINGS[59]).
                    equals (STRINGS[56]))
                {
                    note.setNoSpacing (true);
                } else if (entry.isNoSpacing()) {
                    entry.setNoSpacing (false);
                }
            }

            return true;

        } catch (Exception exc) {

            throw new DoletRuntimeException (exc, STRINGS[64]);
        }
    }

    /**
     * Adds a size record and a notehead glyph record to the current entry. smallNote requests a 65
     * percent Alter; a notehead element forces the glyph record on non-percussion staves, and on
     * percussion staves only when there is no known drum part or the glyph differs from the drum's
     * open notehead (duration 2048 or more) or closed notehead.
     */
    private void loadNoteheadMods (boolean smallNote, Element notations, String drumPart) {

        try {

            boolean force = false;
            short acci = 0;
            boolean isHalf = entry.getDura() >= 2048;

            DefaultFontPrefs musicFont = importer.getMusicFont();
            DefaultFontPrefs percFont = importer.getPercNoteFont();
            String nameMusic = musicFont.getFontName();
            String namePerc = percFont.getFontName();

            if (notations != null) {

                // On percussion staves the two font names are swapped, so the first glyph lookup
                // uses the percussion note font and the retry below uses the music font.
                if (part.isPercussionStaff()) {
                    nameMusic = percFont.getFontName();
                    namePerc = musicFont.getFontName();
                }
                acci = (short) Notehead.createFinale (fx, notations, nameMusic, entry.getDura());

                if (part.isPercussionStaff()) {
                    if (drumPart.length() == 0) {
                        force = true;
                    } else {
                        Percussion percObj = part.getPercussion (drumPart);
                        if (percObj == null) {
                            force = true;
                        } else if (isHalf) {
                            force = acci != percObj.getOpenNotehead();
                        } else {
                            force = acci != percObj.getClosedNotehead();
                        }
                    }
                } else {
                    force = true;
                }
            }

            // Nothing is written when neither a forced glyph nor a small note is wanted; with
            // notations null, force stays false and only the size record can be made.
            if (!force && !smallNote) {
                return;
            }
            if (smallNote) {
                Alter tiny = new Alter (fx);
                tiny.setPercent ( (short) 65);
                if (tiny.create (entry.getEntnum())) {
                    entry.setNoteDetail (true);
                }
            }
            if (force && note != null) {
                NoteheadMods mods = new NoteheadMods (fx, version);
                mods.setNoteID (note.getNoteID());
                // A found glyph is stored with the high byte forced on, as in loadAccidentalMods.
                // When none is found, from Version.FIN_2K2 the other font is tried and, on
                // success, its font ID, size and effects are written with the custom font flag;
                // otherwise the record is created without a glyph.
                if (acci > 0) {
                    mods.setFontChar ( (short) (acci | 0xff00));
                } else {
                    if (version.GE(Version.FIN_2K2)) {
                        // try the other font
                        acci = (short) Notehead.createFinale (fx, notations, namePerc, entry.getDura());
                        if (acci > 0) {
                            mods.setFontChar ( (short) (acci | 0xff00));
                            if (part.isPercussionStaff()) {
                                mods.setFontID (musicFont.getFont());
                                mods.setFontSize (musicFont.getSize());
                                mods.setEfx (musicFont.getEfx());
                            } else {
                                mods.setFontID (percFont.getFont());
                                mods.setFontSize (percFont.getSize());
                                mods.setEfx (percFont.getEfx());
                            }
                            mods.setCustomFont (true);
                        }
                    }
                }

                if (mods.create (entry.getEntnum(), (short) -1)) {
                    entry.setNoteDetail (true);
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[139]);
        }
    }

    /**
     * Turns each element child of notationElem into an articulation, a measure shape or a staff
     * expression on the current entry. prevPlacement and prevYAdj carry the previous element's
     * placement and Y offset so a following glyph element can be stacked next to it.
     */
    private void loadOrnaments (Element notationElem, String stem) {

        try {

            boolean gotLine = false;
            String prevPlacement = "";
            int prevYAdj = 0;

            NodeList ornamentList = notationElem.getChildNodes();
            int numOrnaments = ornamentList.getLength();
            for (int index = 0; index < numOrnaments; ++index) {
                Node     ornamentNode = ornamentList.item (index);
                if (ornamentNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element ornament = (Element) ornamentNode;
                String ornamentName = ornament.getTagName();
                boolean gotFullGlyph = false;
                boolean useAltName = false;
                boolean shiftRight = false;
                boolean asExpression = false;

                // elements already handled together with a line
                if (gotLine) {
                    // While a line started by STRINGS[124] is pending, its glyph is skipped and
                    // the closing STRINGS[31] ends the pending state; skipped elements do not
                    // update prevPlacement or prevYAdj.
                    if (ornamentName.equals (STRINGS[31])) {
                        gotLine = false;
                        continue;
                    }
                    if (ornamentName.equals (STRINGS[123])) {
                        continue;
                    }
                }

                // STRINGS[123] takes its name from its text and is placed relative to the previous
                // ornament; STRINGS[129] appends its text to the tag; STRINGS[127] uses its text
                // and becomes a staff expression when no articulation exists for it.
                if (ornamentName.equals (STRINGS[123])) {
                    ornamentName = DomTools.getText (ornament);
                    gotFullGlyph = true;
                } else if (ornamentName.equals (STRINGS[129])) {
                    ornamentName = ornamentName + "" + DomTools.getText (ornament);
                } else if (ornamentName.equals (STRINGS[127])) {
                    asExpression = true;
                    ornamentName = DomTools.getText (ornament);
                }

                boolean gotShape = false;
                String placement = ornament.getAttribute (STRINGS[5]);
                int xAdj = (int) (DomTools.getIntAttribute (ornament, STRINGS[4]) *
                              Position.getEvpuFactor());
                int yAdj = (int) (DomTools.getIntAttribute (ornament, STRINGS[54]) *
                              Position.getEvpuFactor());

                // A standalone STRINGS[31] becomes a measure shape starting at the entry and
                // lasting its duration.
                if (ornamentName.equals (STRINGS[31])) {
                    part.loadMeasureShape (ornament, null, event.getStaff(), entry.getElldur(),
                                           placement, 0, entry.getDura());
                    gotShape = true;
                } else if (ornamentName.equals (STRINGS[124])) {
                    gotLine = false;
                    Element glyphCopy = null;
                    Element nextElem = DomTools.nextElementSibling (ornament);
                    if (nextElem != null) {
                        if (nextElem.getTagName().equals (STRINGS[123])) {
                            glyphCopy = (Element) nextElem.cloneNode (true);
                            Element afterElem = DomTools.nextElementSibling (nextElem);
                            if (afterElem != null && afterElem.getTagName().equals (STRINGS[31])) {
                                gotLine = true;
                            }
                        } else if (nextElem.getTagName().equals (STRINGS[31])) {
                            gotLine = true;
                        }
                    }
                    if (gotLine) {
                        part.loadMeasureShape (ornament, glyphCopy, event.getStaff(), entry.getElldur(),
                                               placement, 0, entry.getDura());
                        gotShape = true;
                    }
                } else if (ornamentName.equals (STRINGS[119])) {
                    // STRINGS[119] is looked up as STRINGS[125]; STRINGS[125] with STRINGS[126]
                    // equal to STRINGS[71] tries the name plus STRINGS[128] first; STRINGS[121]
                    // becomes STRINGS[120] shifted right.
                    ornamentName = STRINGS[125];
                } else if (ornamentName.equals (STRINGS[125])) {
                    if (ornament.getAttribute (STRINGS[126]).equals (STRINGS[71])) {
                        useAltName = true;
                    }
                } else if (ornamentName.equals (STRINGS[121])) {
                    ornamentName = STRINGS[120];
                    shiftRight = true;
                }

                if (!gotShape) {
                    Articulation articObj;
                    if (useAltName) {
                        articObj = getArticulation (ornamentName + STRINGS[128], ornamentName);
                    } else {
                        articObj = getArticulation (ornamentName);
                    }
                    if (articObj != null) {
                        String artPlacement = placement;
                        int artYAdj = yAdj;
                        // a glyph is placed relative to the ornament before it
                        if (gotFullGlyph) {
                            artPlacement = prevPlacement;
                            if (yAdj == 0) {
                                if (placement.equals (STRINGS[2])) {
                                    artYAdj = prevYAdj + 24;
                                } else if (placement.equals (STRINGS[53])) {
                                    artYAdj = prevYAdj - 24;
                                }
                            }
                        }
                        ArticulationDetail detail = articObj.createDetail (entry.getEntnum(),
                                                                           artPlacement, stem,
                                                                           xAdj, artYAdj);
                        if (detail != null) {
                            if (shiftRight) {
                                // The shift is a twentieth of the entry's actual duration: 1024
                                // gives 51 after integer division.
                                detail.setPosadd ( (short) (entry.getActdur() / 20));
                                detail.save();
                            }
                            entry.setArticulation (true);
                        }
                    } else if (asExpression) {
                        loadStaffExpression (ornament, null);
                    }
                }
                prevPlacement = placement;
                prevYAdj = yAdj;
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[122]);
        }
    }

    /**
     * Chord notes (new-note events) are never rests. A rest with a STRINGS[137] descendant is
     * positioned and gets one note slot, filled later by loadRestNote; otherwise it floats with no
     * notes.
     */
    private boolean loadRest (Element noteElem) {

        try {

            if (event.isNewNote()) {
                return false;
            }
            Element rest = DomTools.getFirstOfAll (noteElem,
                STRINGS[82]);
            if (rest == null) {
                return false;
            }
            Element position = DomTools.getFirstOfAll (rest,
                STRINGS[137]);
            entry.setNumNotes (position == null ? (short) 0 : (short) 1);
            entry.setFloatRest (position == null);

            return true;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[138]);
        }
    }

    /**
     * Applies the layout carried by printElem: a STRINGS[132] attribute equal to STRINGS[71] moves
     * to the next page and system, a STRINGS[133] one to the next system only. The counters are
     * advanced before any layout is loaded, so the layout calls below address the new system.
     */
    private void loadPrint (Element printElem, short masterStaffInst, int startTick) {

        try {

            boolean styleOverrides = false;
            boolean gotLayout = false;

            if (printElem.getAttribute (STRINGS[132]).
                equals (STRINGS[71]))
            {
                part.setPageNumber ( (short) (part.getPageNumber() + 1));
                part.setSystemNumber ( (short) (part.getSystemNumber() + 1));
                styleOverrides = true;
                gotLayout = true;
            } else if (printElem.getAttribute (STRINGS[133]).
                equals (STRINGS[71]))
            {
                part.setSystemNumber ( (short) (part.getSystemNumber() + 1));
                gotLayout = true;
            }
            // System 1 always takes the style overrides but never copies from a previous system,
            // since none comes before it.
            if (part.getSystemNumber() == 1) {
                styleOverrides = true;
                gotLayout = false;
            }

            Layout layoutObj = importer.getLayout();
            // The previous system's layout is copied first so that the page, system and staff
            // layouts found below override only the values they give.
            if (gotLayout) {
                layoutObj.loadFromPreviousSystem (part);
            }

            Element pageLayout = DomTools.getFirstOfAll (printElem,
                STRINGS[135]);
            Element systemLayout = DomTools.getFirstOfAll (printElem,
                STRINGS[136]);
            NodeList staffList = printElem.getElementsByTagName (
                STRINGS[134]);
            int numStaffs = staffList.getLength();

            if (pageLayout != null || systemLayout != null || numStaffs > 0) {
                if (pageLayout != null) {
                    layoutObj.loadFromPageLayout (pageLayout,
                                                 part.getPageNumber(), part.getSystemNumber());
                }
                if (systemLayout != null) {
                    layoutObj.loadFromSystemLayout (systemLayout,
                                                   part.getSystemNumber(), styleOverrides);
                }
                for (int index = 0; index < numStaffs; ++index) {
                    Element staffLayout = (Element) staffList.item (index);
                    layoutObj.loadFromStaffLayout (staffLayout, part);
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[131]);
        }
    }

    /**
     * Converts the display position of a positioned rest into the note's scale degree through the
     * shared pitch; only the degree is stored, with no alteration or ties. Returns false when the
     * STRINGS[82] child is missing or the pitch is invalid, and loadEntry then floats the rest.
     */
    private boolean loadRestNote (Element noteElem, short masterStaffInst) {

        try {

            Element display = DomTools.getFirstChild (noteElem,
                STRINGS[82]);
            if (display == null) {
                return false;
            }

            note.setFlag (0);
            pitch.createFinalePitch (display, part, masterStaffInst);
            if (!pitch.isValid()) {
                return false;
            }
            note.setTcd (pitch.getTcd());
            note.setSetBit (true);
            return true;

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[161]);
        }
    }

    /**
     * Creates a text expression through the part and attaches it to the current entry as a staff
     * expression; a dynumber of 0 means the part made none, and nothing is added. Offsets come
     * from four attributes, each scaled to EVPUs and rounded.
     */
    private void loadStaffExpression (Element artic, Element print) {

        try {

            short dynumber = part.loadTextExpression (artic, print);

            if (dynumber == 0) {
                return;
            }

            String metaKey = artic.getAttribute (STRINGS[5]);
            boolean modifyY = artic.hasAttribute (STRINGS[3]);
            boolean hasYAdj = artic.hasAttribute (STRINGS[54]);
            short relXAdj = (short) Math.round (DomTools.getIntAttribute (artic, STRINGS[6]) *
                Position.getEvpuFactor());
            short relYAdj = (short) Math.round (DomTools.getIntAttribute (artic, STRINGS[3]) *
                Position.getEvpuFactor());
            short xAdj = (short) Math.round (DomTools.getIntAttribute (artic, STRINGS[4]) *
                Position.getEvpuFactor());
            short yAdj = (short) Math.round (DomTools.getIntAttribute (artic, STRINGS[54]) *
                Position.getEvpuFactor());

            StaffExpression expr = new StaffExpression (fx);
            expr.setDynumber (dynumber);
            expr.setTextObject (true);

            // From Version.FIN_2K4: an explicit STRINGS[3] gives relative plus default Y;
            // otherwise placement STRINGS[2] gives 24 plus the default Y and any other placement
            // -120 plus it, so a default Y of 6 yields 30 or -114.
            if (version.GE(Version.FIN_2K4)) {
                if (modifyY) {
                    expr.setLineadd ( (short) (relYAdj + yAdj));
                } else if (metaKey.equals (STRINGS[2])) {
                    expr.setLineadd ( (short) (24 + yAdj));
                } else {
                    expr.setLineadd ( (short) (-30 * 4 + yAdj));
                }
            } else {
                // Older versions use a default Y as is, and with placement STRINGS[53] also mark
                // the expression as below the note; without one the fixed line is 72 for
                // STRINGS[2] and -100 otherwise.
                if (hasYAdj && metaKey.equals (STRINGS[53])) {
                    expr.setNoteBelow (true);
                }
                if (hasYAdj) {
                    expr.setLineadd (yAdj);
                } else {
                    if (metaKey.equals (STRINGS[2])) {
                        expr.setLineadd ( (short) ( (3 * 24)));
                    } else {
                        expr.setLineadd ( (short) ( (-25 * 4)));
                    }
                }

            }

            expr.setPosadd ( (short) (relXAdj + xAdj));

            if (expr.create (entry.getEntnum(), (short) -1)) {
                entry.setStaffExprDetail (true);
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[130]);
        }
    }

    /**
     * Turns each element child into an articulation on the current entry, except a few tags
     * handled separately: STRINGS[168] with short text becomes a tablature string number from
     * Version.FIN_2K3, STRINGS[169] and STRINGS[171] go to the part's notehead shape loader, and
     * STRINGS[167] becomes a staff expression.
     */
    private void loadTechnical (Element notationElem, String stem) {

        try {

            NodeList children = notationElem.getChildNodes();
            int numChildren = children.getLength();
            for (int index = 0; index < numChildren; ++index) {
                Node child = children.item (index);
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element tech = (Element) child;
                String name = tech.getTagName();

                if (name.equals (STRINGS[168])) {
                    if (version.GE(Version.FIN_2K3) && DomTools.isShort (child)) {
                        TablatureMods tab = new TablatureMods (fx);
                        tab.setNoteID (note.getNoteID());
                        tab.setStringNumber (DomTools.getShortText (tech));
                        if (tab.create (entry.getEntnum(), (short) -1)) {
                            entry.setNoteDetail (true);
                        }
                    }
                    continue;
                } else if (name.equals (STRINGS[169]) || name.equals (STRINGS[171])) {
                    part.loadNoteheadShape (tech, entry, note, event.getStaff());
                    continue;
                } else if (name.equals (STRINGS[167])) {
                    loadStaffExpression (tech, null);
                    continue;
                }

                String placement = tech.getAttribute (STRINGS[5]);
                int xAdj = (int) (DomTools.getIntAttribute (tech, STRINGS[4]) *
                                  Position.getEvpuFactor());
                int yAdj = (int) (DomTools.getIntAttribute (tech, STRINGS[54]) *
                                  Position.getEvpuFactor());

                // STRINGS[97] is keyed by its tag plus its text, and since the key still starts
                // with STRINGS[97], getArticulation defines it with the text font.
                if (name.equals (STRINGS[97])) {
                    name = name + "" + DomTools.getText (tech);
                }

                Articulation articObj = getArticulation (name);
                if (articObj != null) {
                    if (articObj.createDetail (entry.getEntnum(), placement, stem, xAdj, yAdj) != null) {
                        entry.setArticulation (true);
                    }
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[170]);
        }
    }

    /**
     * Freezes the tie direction of the current note when the tie element gives one. Orientation
     * wins over placement: STRINGS[76], or placement STRINGS[53], freezes it down; STRINGS[73], or
     * placement STRINGS[2], freezes it without the down flag. Other values create no record.
     */
    private void loadTieMods (Element tieElem) {

        try {

            String orientation = tieElem.getAttribute (STRINGS[75]);
            String placement = tieElem.getAttribute (STRINGS[5]);

            if (orientation.length() > 0 || placement.length() > 0) {
                TieModsStart startMods = new TieModsStart (fx);
                startMods.setNoteID (note.getNoteID());

                if (orientation.equals (STRINGS[76])) {
                    startMods.setFreeze (true);
                    startMods.setDown (true);
                } else if (orientation.equals (STRINGS[73])) {
                    startMods.setFreeze (true);
                } else if (placement.equals (STRINGS[53])) {
                    startMods.setFreeze (true);
                    startMods.setDown (true);
                } else if (placement.equals (STRINGS[2])) {
                    startMods.setFreeze (true);
                }
                if (startMods.isFreeze()) {
                    startMods.create (entry.getEntnum(), (short) -1);
                    entry.setSpecialAlts (true);
                }
            }

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[74]);
        }
    }

    /**
     * Starts a tuplet on the current entry from timeSigElem and records it in tupletStatus so
     * loadEntry can count later entries into it. The optional tupletElem supplies placement,
     * bracket, number and a Y offset.
     */
    private void loadTuplet (Element timeSigElem, Element tupletElem, boolean gotBeam) {

        try {

            boolean gotPosition = false;
            String placement = "";
            String bracket = "";
            String number = "";
            int offset = 0;
            short staffNum = event.getStaff();
            short layerNum = event.getLayer();
            short division = entry.getDura();

            if (tupletElem != null) {
                gotPosition = true;
                placement = tupletElem.getAttribute (STRINGS[5]);
                bracket = tupletElem.getAttribute (STRINGS[157]);
                number = tupletElem.getAttribute (STRINGS[160]);
                offset = DomTools.getIntAttribute (tupletElem, STRINGS[54]);
                // Y offsets smaller than 5 in magnitude are dropped: 4 becomes 0, while -8 becomes
                // -8 times the EVPU factor, truncated.
                if (offset >= 5 || offset <= -5) {
                    offset = (int) (offset * Position.getEvpuFactor());
                } else {
                    offset = 0;
                }
            }

            Tuplet tup = new Tuplet (fx, version);
            TimeModification tmod = new TimeModification (fx);

            if (tmod.loadFromXml (timeSigElem, division)) {
                tup.create (entry.getEntnum(), (short) -1);
                tup.setFromTimeMod (tmod, 0);
                // The tuplet's full length is its count times its symbol duration, e.g. 3 × 512 =
                // 1536, and this entry's duration seeds the filled total that loadEntry grows.
                tupletStatus.setMax (staffNum, layerNum, tup.getTupNum() * tup.getTupSymDur());
                tupletStatus.setDura (staffNum, layerNum, division);
                tupletStatus.setEntnum (staffNum, layerNum, tup.getEntryNumber());
                tupletStatus.setGrace (staffNum, layerNum, entry.isGraceNote());
                tup.setFromPrefs (part.getTupletPrefs());

                boolean gotDirection = false;
                boolean matchDirection = false;
                boolean isAbove = placement.equals (STRINGS[2]);
                boolean isBelow = placement.equals (STRINGS[53]);
                // For a beamed entry with an explicit stem, gotDirection is set unless the
                // placement lies opposite the stem (STRINGS[2] with STRINGS[23], any other
                // placement with STRINGS[39]); an empty placement also sets it. Otherwise
                // matchDirection is recomputed from the sign of the importer's default tuplet Y:
                // negative matches STRINGS[2], positive matches any other nonempty placement.
                if (gotBeam && entryStemXml.length() > 0) {
                    if (placement.length() > 0) {
                        if (isAbove) {
                            matchDirection = entryStemXml.equals (STRINGS[23]);
                        } else {
                            matchDirection = entryStemXml.equals (STRINGS[39]);
                        }
                    }
                    if (!matchDirection) {
                        gotDirection = true;
                    }
                }

                short partDefaultY = importer.getDefaultTupletOffsetY();
                if (!gotDirection) {
                    if (placement.length() > 0) {
                        if (isAbove) {
                            matchDirection = partDefaultY < 0;
                        } else {
                            matchDirection = partDefaultY > 0;
                        }
                    } else {
                        matchDirection = false;
                    }
                }

                // From Version.FIN_2K5 an explicit placement picks position style 48 or 64;
                // otherwise, and in older versions, gotDirection picks 16 and anything else 0.
                if (version.GE(Version.FIN_2K5)) {
                    if (isAbove) {
                        tup.setPosStyle ( (short) 48);
                    } else if (isBelow) {
                        tup.setPosStyle ( (short) 64);
                    } else if (gotDirection) {
                        tup.setPosStyle ( (short) 16);
                    } else {
                        tup.setPosStyle ( (short) 0);
                    }
                } else {
                    if (gotDirection) {
                        tup.setPosStyle ( (short) 16);
                    } else {
                        tup.setPosStyle ( (short) 0);
                    }
                }

                // For non-engraver tuplets the vertical offset counts a stem length of 100, or 150
                // with an explicit stem. A matching direction flips the tuplet: default Y 12,
                // explicit stem and offset 0 give -(12 + 150 + 0) = -162, and both hooks change
                // sign; otherwise the offset is default Y plus the element's offset.
                if (!tup.isEngraverTuplet()) {
                    int stemLength = 100;
                    if (entryStemXml.length() > 0) {
                        stemLength += 50;
                    }
                    if (matchDirection) {
                        tup.setTupOffY ( (short) -(partDefaultY + stemLength + offset));
                        tup.setLeftHookLen ( (short) - (tup.getLeftHookLen()));
                        tup.setRightHookLen ( (short) - (tup.getRightHookLen()));
                    } else {
                        tup.setTupOffY ( (short) (partDefaultY + offset));
                    }
                }

                // With a tuplet element, number STRINGS[106] sets style 0, STRINGS[159] sets 2,
                // and anything else turns 0 into 1; bracket STRINGS[56] removes it, STRINGS[71]
                // forces 8192 unless it is 4096, and other values enable the automatic bracket
                // only where none was set. Without the element, number and bracket are both off.
                if (gotPosition) {
                    if (number.equals (STRINGS[106])) {
                        tup.setNumStyle ( (short) 0);
                    } else if (number.equals (STRINGS[159])) {
                        tup.setNumStyle ( (short) 2);
                    } else if (tup.getNumStyle() == 0) {
                        tup.setNumStyle ( (short) 1);
                    }

                    if (bracket.equals (STRINGS[56])) {
                        tup.setAutoBrack (false);
                        tup.setAutoBrack2 (false);
                        tup.setBrackStyle ( (short) 0);
                    } else if (bracket.equals (STRINGS[71])) {
                        tup.setAutoBrack (false);
                        tup.setAutoBrack2 (false);
                        if (tup.getBrackStyle() != 4096) {
                            tup.setBrackStyle ( (short) 8192);
                        }
                    } else {
                        if (tup.getBrackStyle() == 0) {
                            tup.setAutoBrack (true);
                            tup.setBrackStyle ( (short) 8192);
                        }
                    }
                } else {
                    tup.setNumStyle ( (short) 0);
                    tup.setBrackStyle ( (short) 0);
                    tup.setAutoBrack (false);
                    tup.setAutoBrack2 (false);
                }
            }

            tup.save();

            entry.setTupletStart (true);
            entry.setInTuplet (true);

        } catch (Exception e) {

            throw new DoletRuntimeException (e, STRINGS[158]);
        }
    }

    /**
     * Runs the whole import of this measure. stage records how far it got and is appended to the
     * message of any wrapped exception; the finally block saves and frees every Tgf still open, so
     * records written before a failure are kept. An exception from XmlEvents.assign does not stop
     * the import: it is rethrown only after everything else has been saved.
     */
    public void load() throws DoletException {

        int stage = 0;
        DoletException delayedException = null;

        // next entry index in each staff and layer
        short[] [] tgfLayers = new short [staves] [MAX_LAYERS];
        Gfhold[] groupHolds = new Gfhold [staves];
        Tgf[] [] tgfHolds = new Tgf [staves] [MAX_LAYERS];
        // Harmony events waiting for the next entry, to which loadChord attaches them.
        ArrayList chordEvents = new ArrayList();

        try {

            stage = 1;
            if (measure == null) {
                throw new DoletRuntimeException (new IllegalStateException(),
                                                 STRINGS[48]);
            }
            if (part == null) {
                throw new DoletRuntimeException (new IllegalStateException(),
                                                 STRINGS[41]);
            }
            NodeList xmlEvents = measure.getChildNodes();
            int numEvents = xmlEvents.getLength();
            // A measure without child nodes returns before any part state is reset; the finally
            // block still runs but finds no open Tgf.
            if (numEvents == 0) {
                return;
            }

            stage = 2;
            // Each staff's layer count in the part is reset to 0 before the events are assigned.
            for (short staff = 0; staff < staves; ++staff) {
                part.setLayers (staff, (short) 0);
            }
            hasAccidental = false;
            hasParenAcci = false;
            XmlEvents eventsObj = new XmlEvents (fx, staves);
            try {
                eventsObj.assign (measure, part);
            } catch (DoletException ex) {
                // rethrown after the measure has been loaded
                delayedException = ex;
            }

            stage = 3;
            for (short staff = 0; staff < staves; ++staff) {
                layerCount [staff] = eventsObj.getLayers (staff);
                visibleLayerCount [staff] = eventsObj.getVisibleLayers (staff);
                short slot = (short) (part.getStartSlot() + staff);
                for (short layer = 0; layer < MAX_LAYERS; ++layer) {
                    // A Tgf is loaded only for staff and layer pairs with at least one entry;
                    // other pairs stay null.
                    if (eventsObj.getEntries (staff, layer) > 0) {
                        tgfHolds [staff] [layer] = new Tgf (fx, version);
                        tgfHolds [staff] [layer].load
                            (InstrumentUsed.GLOBAL,
                             slot, measureIndex, layer,
                             false);
                    }
                }
            }

            // read in the measure
            boolean gotKeyChange = false;
            boolean gotTimeChange = false;
            short crossInst = 0;
            short prevEntries = 0;

            Iterator iter = eventsObj.getList().iterator();
            while (iter.hasNext()) {
                stage = 4;
                event = (XmlEvent) iter.next();
                Element eventElem = event.getElement();
                // Events without an element are treated as STRINGS[35], the same tag that makes a
                // placeholder entry below.
                String eventTagName = STRINGS[35];
                if (eventElem != null) {
                    eventTagName = eventElem.getTagName();
                }
                short staff = event.getStaff();
                short layer = event.getLayer();
                short displayStaff = event.getDisplayStaff();
                short slot = event.getSlot();
                short musicSlot = fx.slotToInst (slot);
                int startTick = event.getStart();

                if (layer < MAX_LAYERS) {
                    tgf = tgfHolds [staff] [layer];
                } else {
                    tgf = null;
                }

                stage = 5;
                if (!event.isNoOutput()) {
                    boolean secStaff = false;

                    stage = 6;
                    // A STRINGS[45] or STRINGS[35] event shown on another staff is cross-staff:
                    // crossInst is that staff's instrument, and the beam's base stem becomes
                    // STRINGS[23] when the display staff has the higher index, else STRINGS[39].
                    if (eventTagName.equals (STRINGS[45])
                        || eventTagName.equals (STRINGS[35]))
                    {
                        if (displayStaff != staff) {
                            secStaff = true;
                            crossInst = fx.slotToInst (
                                (short) (part.getStartSlot() + displayStaff), (short) 0);
                            crossStem.setBaseStem (displayStaff > staff ? STRINGS[23] :
                                                   STRINGS[39]);
                        }
                    }

                    stage = 7;
                    if (layer < MAX_LAYERS) {

                        if (event.isNewEntry()) {
                            // The Tgf was opened for part.getStartSlot() + staff; an event with a
                            // different slot aborts the measure with a message naming slot, staff,
                            // layer, measure and tag.
                            if (tgf.getStaffSlot() != slot) {
                                throw new DoletRuntimeException (
                                    new IllegalStateException(),
                                    STRINGS[22]
                                    + tgf.getStaffSlot() + STRINGS[19]
                                    + slot + STRINGS[43]
                                    + staff
                                    + STRINGS[30]
                                    + layer
                                    + STRINGS[46]
                                    + measureIndex
                                    + STRINGS[19]
                                    + eventTagName + STRINGS[21]);
                            }

                            stage = 8;
                            // The entry is inserted at the layer's next index; noteIndex and
                            // prevEntries restart because a new entry has no notes yet.
                            entryIndex = tgfLayers [staff] [layer];
                            tgf.insertEntry (entryIndex, (short) 1);
                            entry = tgf.getEntry (entryIndex);
                            tgfLayers [staff] [layer]++;
                            noteIndex = -1;
                            prevEntries = 0;

                            // placeholder entries are created hidden without details
                            if (eventTagName.equals (STRINGS[35])
                                || eventTagName.equals (STRINGS[49]))
                            {
                                stage = 9;
                                entry.setDura (event.getFinaleDuration());
                                entry.setSetBit (true);
                                entry.setIgnored (true);
                                entry.setEntrySorted (true);
                            } else {
                                stage = 10;
                                // The cross-staff index is recorded before loadEntry so checkBeams
                                // can compare it with the beam start.
                                if (secStaff) {
                                    crossStem.setCrossStaffIndex (entryIndex);
                                }
                                loadEntry();
                                // The Tgf is saved and reloaded after filling the entry, and the
                                // entry and note are fetched again from it, so the detail loaders
                                // work on the stored note and its ID.
                                tgf.saveAndReload();
                                entry = tgf.getEntry (entryIndex);

                                prevEntries = entry.getNumNotes();
                                noteIndex = (short) (prevEntries - 1);
                                if (noteIndex >= 0) {
                                    // Note IDs are 1-based, so the last note of the entry has ID
                                    // noteIndex + 1.
                                    note = entry.getNoteWithID ( (short) (noteIndex + 1));
                                } else {
                                    note = null;
                                }

                                stage = 11;
                                if (groupHolds [staff] == null) {
                                    groupHolds [staff] = new Gfhold (fx);
                                    groupHolds [staff].load (musicSlot, measureIndex);
                                }
                                // Advances the appoggiatura lifetime described at its field: the
                                // first entry after the grace note only sets the done flag, the
                                // next one clears the amount.
                                if (appoggiaturaEdu > 0) {
                                    if (appoggiaturaDone) {
                                        appoggiaturaEdu = 0;
                                    } else {
                                        appoggiaturaDone = true;
                                    }
                                }
                                stage = 12;
                                loadEntryDetails();
                                loadAccidentalMods (eventElem);

                                // attach pending chord symbols to this entry
                                if (chordEvents.size() > 0) {
                                    for (int ch = 0; ch < chordEvents.size(); ++ch) {
                                        XmlEvent chordEntry = (XmlEvent) chordEvents.get (ch);
                                        loadChord (chordEntry.getElement(),
                                                   staff, chordEntry.getStart());
                                    }
                                    // The queue is emptied once attached, so each harmony goes to
                                    // one entry only.
                                    chordEvents.clear();
                                }

                                // The break level found by checkBeams is written only now, after
                                // the entry has been saved with its details.
                                if (secBeamBreakLevel > 0) {
                                    SecondaryBeamBreakMods.add (fx, entry, secBeamBreakLevel);
                                }

                                if (secStaff) {
                                    CrossStaff.add (fx, entry, crossInst, note);
                                }
                            }
                        } else if (event.isNewNote()) {
                            stage = 13;
                            if (entry == null) {
                                throw new DoletRuntimeException (
                                    new IllegalStateException(),
                                    STRINGS[18]);
                            }

                            // Chord notes beyond 24 are dropped by leaving note null. At the 13th
                            // note (prevEntries 12) the entry is split: the current one becomes
                            // the V1 controller and a new entry with the same duration, Ef and
                            // Xef, marked V2, is inserted after it; noteIndex restarts, so that
                            // note becomes note 0 of the new entry while prevEntries keeps
                            // counting across both.
                            if (prevEntries >= 24) {
                                note = null;
                            } else {
                                if (prevEntries == 12) {
                                    stage = 14;
                                    entry.setV1Controller (true);
                                    Entry prevEntry = entry;
                                    entryIndex = tgfLayers [staff] [layer];
                                    tgf.insertEntry (entryIndex, (short) 1);
                                    entry = tgf.getEntry (entryIndex);
                                    entry.setDura (prevEntry.getDura());
                                    entry.setEf (prevEntry.getEf());
                                    entry.setV1Controller (false);
                                    entry.setV2 (true);
                                    entry.setXef (prevEntry.getXef());
                                    tgf.saveAndReload();
                                    entry = tgf.getEntry (entryIndex);
                                    tgfLayers [staff] [layer]++;
                                    noteIndex = -1;
                                }
                                stage = 15;
                                noteIndex++;
                                note = entry.getNote (noteIndex);
                                // A chord note that yields no pitch undoes the increment so the
                                // next one reuses its slot; a found one raises the note count,
                                // saves, reloads and then loads the note's own details and
                                // accidental.
                                if (loadNote (eventElem, staff)) {
                                    stage = 16;
                                    entry.setNumNotes ( (short) (noteIndex + 1));
                                    tgf.saveAndReload();  // apply note change
                                    entry = tgf.getEntry (entryIndex);
                                    note = entry.getNoteWithID ( (short) (noteIndex + 1));
                                    prevEntries++;
                                    loadEntryDetails();
                                    loadAccidentalMods (eventElem);
                                } else {
                                    noteIndex--; // no note added
                                }

                                if (secStaff) {
                                    stage = 17;
                                    CrossStaff.add (fx, entry, crossInst, note);
                                }
                            }
                        }
                    }

                    stage = 18;
                    // A STRINGS[45] event on a staff with a valid wavy-line shape calls
                    // loadMeasureShape when no STRINGS[31] descendant exists, unless the importer
                    // always stops wavy lines.
                    if (eventTagName.equals (STRINGS[45])) {
                        if (part.isValidWavyLineShape (staff)) {
                            stage = 19;
                            Element direction = DomTools.getFirstOfAll (eventElem,
                                STRINGS[31]);
                            if (direction == null && !importer.isWavyLinesAlwaysStop()) {
                                part.loadMeasureShape (direction, null, staff, startTick, "", 0, 0);
                            }
                        }

                    } else if (eventTagName.equals (STRINGS[24])) {
                        // Divisions, key, time and transposition are set on the part before the
                        // clefs, expressions, measure styles and staff details of the same event
                        // are loaded; a transposition also counts as a key change for the checks
                        // after the loop.
                        stage = 20;
                        Element style = DomTools.getFirstChild (eventElem,
                            STRINGS[29]);
                        if (style != null) {
                            part.setDivisions (DomTools.getIntText (style));
                        }

                        style = DomTools.getFirstChild (eventElem, STRINGS[34]);
                        if (style != null) {
                            part.setKey (style);
                            gotKeyChange = true;
                        }
                        style = DomTools.getFirstChild (eventElem, STRINGS[20]);
                        if (style != null) {
                            part.setTime (style);
                            gotTimeChange = true;
                        }

                        style = DomTools.getFirstChild (eventElem, STRINGS[37]);
                        if (style != null) {
                            part.loadTranspose (style);
                            gotKeyChange = true;
                        }

                        stage = 21;
                        NodeList clefs = eventElem.getElementsByTagName (STRINGS[44]);
                        if (clefs.getLength() > 0) {
                            loadClefs (clefs);
                        }

                        NodeList dirList = eventElem.getElementsByTagName (STRINGS[25]);
                        int nodeLength = dirList.getLength();
                        for (int i = 0; i < nodeLength; ++i) {
                            Element dirElem = (Element) dirList.item (i);
                            part.loadScoreExpression (dirElem, null, staff, startTick, STRINGS[2], 0);
                        }

                        NodeList partStyles = eventElem.getElementsByTagName (
                            STRINGS[38]);
                        nodeLength = partStyles.getLength();
                        for (int i = 0; i < nodeLength; ++i) {
                            Element styleElem = (Element) partStyles.item (i);
                            part.loadMeasureStyle (styleElem, startTick);
                        }

                        NodeList staffList = eventElem.getElementsByTagName (STRINGS[47]);
                        nodeLength = staffList.getLength();
                        for (int i = 0; i < nodeLength; ++i) {
                            Element details = (Element) staffList.item (i);
                            importer.getLayout().loadFromStaffDetails (details, part);
                        }

                    } else if (eventTagName.equals (STRINGS[49])) {
                        // STRINGS[49] events end any cross-staff beam tracking and drop harmony
                        // still waiting for an entry.
                        stage = 22;
                        crossStem.setCrossed (false);
                        beamsLastEntry = 0;
                        chordEvents.clear();

                    } else if (eventTagName.equals (STRINGS[35])) {
                        // A STRINGS[35] event with an element attaches waiting harmony to the
                        // current entry; the Tgf is saved and reloaded first so loadChord sees the
                        // stored entry.
                        stage = 23;
                        if (chordEvents.size() > 0 && eventElem != null) {
                            if (tgf != null) {
                                tgf.saveAndReload();
                                entry = tgf.getEntry (entryIndex);
                                for (int ch = 0; ch < chordEvents.size(); ++ch) {
                                    XmlEvent chordEntry = (XmlEvent) chordEvents.get (ch);
                                    loadChord (chordEntry.getElement(),
                                               staff, chordEntry.getStart());
                                }
                            }
                            chordEvents.clear();
                        }

                    } else if (eventTagName.equals (STRINGS[27])) {
                        stage = 24;
                        String placement = eventElem.getAttribute (STRINGS[5]);
                        Element companion = DomTools.getFirstChild (eventElem, STRINGS[26]);
                        Element offsetElem = DomTools.getFirstChild (eventElem, STRINGS[42]);
                        int offset = 0;
                        if (offsetElem != null) {
                            offset = DomTools.getIntText (offsetElem);
                        }
                        // Exactly two direction types without a STRINGS[26] companion are first
                        // tried as one custom line; if that does not apply, each type is loaded on
                        // its own.
                        boolean gotCustomLine = false;
                        NodeList dirTypes = eventElem.getElementsByTagName (STRINGS[28]);
                        if (dirTypes.getLength() == 2 && companion == null) {
                            gotCustomLine = part.loadCustomLine (dirTypes, staff, startTick,
                                                                 placement, offset);
                        }
                        if (!gotCustomLine) {
                            int numTypes = dirTypes.getLength();
                            for (int i = 0; i < numTypes; ++i) {
                                Element typeElem = (Element) dirTypes.item (i);
                                part.loadDirection (typeElem, companion, staff, startTick,
                                                    placement, offset);
                            }
                        }

                    } else if (eventTagName.equals (STRINGS[33])) {
                        // The barline loader gets the event tick and this measure's duration for
                        // the slot.
                        part.loadBarline (eventElem, startTick, fx.getMeasureDuration (musicSlot, measureIndex));

                    } else if (eventTagName.equals (STRINGS[36])) {
                        stage = 25;
                        // Harmony is queued rather than loaded, since it is attached to the entry
                        // that follows.
                        chordEvents.add (event);

                    } else if (eventTagName.equals (STRINGS[26])) {
                        stage = 26;
                        part.loadScoreExpression (null, eventElem, staff, startTick, "", 0);
                    } else if (eventTagName.equals (STRINGS[40])) {
                        stage = 27;
                        loadPrint (eventElem, staff, startTick);
                    }
                }
            }

            stage = 28;
            // After all events, key and time floats are checked when this or the previous measure
            // changed them or the part floats them, and the time signature is checked against the
            // largest divisions seen unless it is marked checked for measureIndex - 1.
            boolean timeSigChecked = part.getTimeSigChecked (measureIndex - 1);
            boolean checkKey = gotKeyChange || part.isKeyChange (measureIndex - 1)
                || part.isFloatKeys();
            boolean checkTime = gotTimeChange || part.isTimeChange (measureIndex - 1)
                || part.isFloatTime();

            if (checkKey || checkTime) {
                part.checkFloat (checkKey, checkTime);
            }
            if (!timeSigChecked) {
                part.checkTimeSig (eventsObj.getMaxDivisions());
            }

            stage = 29;
            for (short staff = 0; staff < staves; ++staff) {
                for (short layer = 0; layer < MAX_LAYERS; ++layer) {
                    if (tgfHolds [staff] [layer] != null) {
                        // Saving, freeing and nulling each slot here keeps the finally block from
                        // handling the same Tgf twice.
                        tgfHolds [staff] [layer].save();
                        tgfHolds [staff] [layer].free();
                        tgfHolds [staff] [layer] = null;
                    }
                    // Same half-filled rule as in loadEntry, for tuplets still open at the measure
                    // end: with 768 of 1536 filled, the durations are halved.
                    if (tupletStatus.getMax (staff, layer) > 0
                        && tupletStatus.getDura (staff, layer) * 2 == tupletStatus.getMax (staff, layer))
                    {
                        // tuplet filled only half its length: halve its durations
                        stage = 30;
                        Tuplet tup = new Tuplet (fx, version);
                        tup.load (tupletStatus.getEntnum (staff, layer), (short) 0);
                        tup.setRefDur ( (short) (tup.getRefDur() / 2));
                        tup.setTupSymDur ( (short) (tup.getTupSymDur() / 2));
                        tup.save();
                    }
                }
            }

        } catch (Exception e) {

            // The stage number pinpoints the failing step; a failure inside loadEntryDetails for a
            // chord note, for example, reports stage 16.
            throw new DoletRuntimeException (e, STRINGS[32] + stage);

        } finally {
            // On the error path the Tgfs are still open here; on the normal path they were already
            // nulled above and the loop does nothing.
            for (short staff = 0; staff < staves; ++staff) {
                for (short layer = 0; layer < MAX_LAYERS; ++layer) {
                    if (tgfHolds [staff] [layer] != null) {
                        tgfHolds [staff] [layer].save();
                        tgfHolds [staff] [layer].free();
                        tgfHolds [staff] [layer] = null;
                    }
                }
            }
        }

        // When the try block throws, the exception propagates from the catch and this deferred one
        // is never raised.
        if (delayedException != null) {
            throw delayedException;
        }
    }

    /**
     * Turns the input into a fresh char array for decode, which changes it in place; a one-char
     * input is first XORed with 4.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        return chars;
    }

    /**
     * XORs each char with a key chosen by its index modulo 5 from five fixed values, so the key
     * sequence repeats every five chars, and returns the interned result, giving one shared
     * instance per distinct text.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
