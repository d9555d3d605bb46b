/*
 * Converts one measure of a part from the notation data read through Pdk into XML elements
 * appended to the measure element that PartToXml supplies. load() drives the whole pass: for each
 * staff it applies style, key, transpose and clef changes, then walks every framed layer and every
 * entry, calling loadEntry to build note, rest or forward elements. Helpers add articulations,
 * expressions, smart shapes, ties and tablature, and measure items are placed at a running EDU
 * counter kept in step with backup and forward elements. Cursor fields (staff, layer, entry, note,
 * counter and others) are shared state that load() sets before each helper call, so the helpers
 * only work inside that loop. Four beaming buffers collect note elements per voice and grace kind
 * and are flushed at voice changes and at the end of each layer.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.IntStringHashMap;
import com.talvovia.util.StringBooleanHashMap;
import com.talvovia.util.StringStringHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This class handles the pieces of measure processing that can be held within a measure.
 */
final class MeasureToXml
{

    /**
     * Constructor.
     */
    public MeasureToXml(final Pdk pdk, final PartToXml partToXml, final Document document, final short iMeasure)
    {
        // Copies the collaborators and per-measure lookups into final fields so the helpers below
        // can reach them without parameters; the part supplies the staff count, measure element,
        // slur table and stemming, while the exporter supplies the beat chart, measure spec and
        // global beaming options.
        fx = pdk;
        MAX_LAYERS = pdk.getMaxLayers();
        part = partToXml;
        exporter = part.getParent();
        doc = document;
        measureIndex = iMeasure;
        version = part.getVersion();

        // layers and measureMetrics are sized by the staff count, so both are indexed by the
        // 0-relative staff field used throughout; measureMetrics slots stay null until load() or
        // setEmptyMeasureWidth() computes them for a staff, and several helpers test for that
        // null.
        staves = part.getStaves();
        // getMeasure is given measureIndex less one, while every exporter lookup in this class
        // takes measureIndex unchanged.
        measure = part.getMeasure(measureIndex - 1);
        slurs = part.getSlurs();
        layers = new int[staves];
        measureMetrics = new MeasureMetrics[staves];

        timeMod = new TimeModification(fx);
        oldTab = part.isPre2003Tab();

        beatChart = exporter.getBeatChart(measureIndex);
        measureSpec = exporter.getMeasureSpec(measureIndex);
        // Only the two grace-note beaming buffers receive the never-break option; all four buffers
        // receive the secondary-beams-over-rest option.
        final boolean neverBreakGraceGroup = exporter.isAlwaysSlashGrace();
        final boolean secondaryRestOverride = exporter.isSecondaryBeamsOverRest();

        // Separate buffers for voice 1, voice 2 and the grace notes of each keep their beam groups
        // apart, so a group in one buffer never takes in elements written for another.
        beamingV1 = new Beaming(fx, false, secondaryRestOverride);
        beamingV2 = new Beaming(fx, false, secondaryRestOverride);
        beamingGraceV1 = new Beaming(fx, neverBreakGraceGroup, secondaryRestOverride);
        beamingGraceV2 = new Beaming(fx, neverBreakGraceGroup, secondaryRestOverride);

        // The stemming object comes from the part and is shared; load() resets it at the start of
        // every framed layer and feeds it each entry before loadEntry runs.
        stemming = part.getStemming();
        dur = new Duration(fx);

        // Metrics-based placement (default-x, default-y, measure width) is used only when the
        // version is at least FIN_2K4; below that the stored offsets are written as relative
        // positions instead.
        useMetrics = version.GE(Version.FIN_2K4); // use entry and measure metrics
    }


    /**
     * Return the version
     */
    public Version getVersion()
    {
        return version;
    }


    /**
     * Record for all slurs of the given instrument which kinds of notes and stem directions
     * have been seen.
     */
    private void addSlurAutoDirectionDetails(final String stemOverride, final short inst)
    {
        // guard holds FinaleFromXml.guard as it is at call time; the comments in this class follow
        // the path taken when it is zero, where each of the first two stem branches returns right
        // after setting its flag.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // Reads the entry field, so it is only meaningful while loadEntry is handling that
            // entry; the flags are set on every slur of the instrument, not on one slur.
            if (!entry.isGraceNote())
            {
                slurs.setAllRegularNoteFound(true, inst);
            }

            if (entry.isFreezeStem())
            {
                slurs.setAllFrozenFound(true, inst);
            }

            // Several voices are counted when more than one framed layer has visible entries, or
            // when the entry is itself in voice 2 or controls a voice 2.
            if ((visibleFrameLayers > 1) || entry.isV2() || entry.isV1Controller())
            {
                slurs.setAllMultiVoiceFound(true, inst);
            }

            // The stem value is tested against three table entries in turn: the first sets the
            // upstem flag, the second the downstem flag, the third both; a value matching none
            // leaves the direction flags unchanged.
            if (stemOverride.equals(STRINGS[16]))
            {
                slurs.setAllUpstemFound(true, inst);
                if (!guard)
                {
                    return;
                }
            }

            if (stemOverride.equals(STRINGS[18]))
            {
                slurs.setAllDownstemFound(true, inst);
                if (!guard)
                {
                    return;
                }
            }

            if (stemOverride.equals(STRINGS[29]))
            {
                slurs.setAllUpstemFound(true, inst);
                slurs.setAllDownstemFound(true, inst);
            }
        }
        catch (final Exception e)
        {
            // Any failure is wrapped with a fixed message from STRINGS, distinct per method, so
            // the caller can tell which step failed.
            throw new DoletRuntimeException(e, STRINGS[98]);
        }
    }


    /**
     * Record for the given slur which kinds of notes and stem directions have been seen.
     */
    private void addSlurAutoDirectionDetails(final int index, final String stemOverride)
    {
        // Same checks as the instrument-wide overload, but the flags are recorded on the single
        // slur at index; loadSlur calls it only after slurs.isDone reports that slur complete.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            if (!entry.isGraceNote())
            {
                slurs.setRegularNoteFound(index, true);
            }
            if (entry.isFreezeStem())
            {
                slurs.setFrozenFound(index, true);
            }
            if ((visibleFrameLayers > 1) || entry.isV2() || entry.isV1Controller())
            {
                slurs.setMultiVoiceFound(index, true);
            }

            // The same three-way stem test as above: upstem flag, downstem flag, or both for the
            // third value.
            if (stemOverride.equals(STRINGS[16]))
            {
                slurs.setUpstemFound(index, true);
                if (!guard)
                {
                    return;
                }
            }

            if (stemOverride.equals(STRINGS[18]))
            {
                slurs.setDownstemFound(index, true);
                if (!guard)
                {
                    return;
                }
            }

            if (stemOverride.equals(STRINGS[29]))
            {
                slurs.setUpstemFound(index, true);
                slurs.setDownstemFound(index, true);
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[102]);
        }
    }


    /**
     * backup to measure start
     */
    private void backupToStart(final short iStaff)
    {
        try
        {
            // Nothing is written while the counter is still at the measure start, so the first
            // framed layer of a staff produces no zero-length backup.
            if (counter > 0)
            {
                // A backup of the full counter length returns to the measure start; counter and
                // the voice 1 total restart at zero while lastCounter keeps the old end position
                // for later interpolation.
                DomTools.appendBackup(measure, counter);
                durationV1 = 0;
                lastCounter = counter;
                counter = 0;

                // if we are backing-up to the start, we may need to re-process
                // the style override for this measure before saving out the next
                // layer
                if (measureIndex == part.getStyleChangeMeasure(iStaff))
                {
                    // counter is zero at this point, so the staff style is re-applied at the
                    // measure start before the next layer, and the stem override is recomputed
                    // from the staff spec as it stands after the switch.
                    part.switchStaffStyle(measure, iStaff, counter, false);

                    final String firstStem = exporter.getLayerPrefs(layer).defaultStem(frameLayers, visibleFrameLayers);
                    stemming.setXmlOverride(computeXmlStemOverride(firstStem));
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[105]);
        }
    }


    /**
     * Check the percent-ahead-of-the-beat for an appoggiatura.
     * Returns 0 if not an appoggiatura.
     */
    private int checkAppoggiatura()
    {
        // Returns how far ahead of the beat the grace note plays as a rounded percent of the
        // following note's duration, using performance offsets of the first note of each entry;
        // any missing or out-of-range data gives 0.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // The current entry needs a following entry in the same frame: no frame, a negative
            // index or the last entry gives 0.
            if (tgf == null || entryIndex < 0 || entryIndex >= tgf.getNumEntries() - 1)
            {
                return 0;
            }

            // a grace note followed by a regular note, both with performance data
            final Entry gn1 = tgf.getEntry(entryIndex);
            // Only a grace note followed directly by a regular note qualifies, and both entries
            // must have performance data, be notes and hold at least one note.
            final Entry mn1 = tgf.getEntry(entryIndex + 1);
            if (!gn1.isGraceNote() || mn1.isGraceNote())
            {
                return 0;
            }
            if (!gn1.isPerformanceData() || !mn1.isPerformanceData())
            {
                return 0;
            }
            if (!gn1.isNote() || !mn1.isNote())
            {
                return 0;
            }
            if (gn1.getNumNotes() == 0 || mn1.getNumNotes() == 0)
            {
                return 0;
            }

            // find the performance data of the first note of each entry
            final short gid1 = gn1.getNote(0).getNoteID();
            final short gid2 = mn1.getNote(0).getNoteID();
            final PerformanceData gpd1 = new PerformanceData(fx);
            // Scans the grace entry's performance records by increasing index until the record for
            // the first note's ID is found; load returning false ends the scan and the method
            // returns 0.
            short index = 0;
            boolean more = true;
            while (more)
            {
                more = gpd1.load(gn1.getEntnum(), index);
                if (more && gpd1.getNoteID() == gid1)
                {
                    break;
                }
                index++;
                if (guard)
                {
                    break;
                }
            }
            if (!more)
            {
                return 0;
            }
            // The second scan reuses more, which is still true after the first scan found its
            // match, and finds the main note's record in the same way.
            final PerformanceData mpd1 = new PerformanceData(fx);
            index = 0;
            while (more)
            {
                more = mpd1.load(mn1.getEntnum(), index);
                if (more && mpd1.getNoteID() == gid2)
                {
                    break;
                }
                index++;
                if (guard)
                {
                    break;
                }
            }
            if (!more)
            {
                return 0;
            }

            // make sure that both offsets are within the tolerance here.
            final int graceMaxAheadTicks = 16;

            // The grace note's start offset must lie in 0..16 and the main note's end offset must
            // not exceed 16; e.g. a grace start offset of 20 rejects the pair.
            if (gpd1.getStartAdd() < 0)
            {
                return 0;
            }

            if (gpd1.getStartAdd() > graceMaxAheadTicks)
            {
                return 0;
            }

            if (mpd1.getEndAdd() > graceMaxAheadTicks)
            {
                return 0;
            }

            // compute the percent here
            final int mnDura = mn1.getActdur();
            final short gVal1 = gpd1.getEndAdd();
            final short mVal1 = mpd1.getStartAdd();
            // A zero main-note duration would make the percent a division by zero, so 0 is
            // returned instead.
            if (mnDura == 0)
            {
                return 0;
            }

            double percent = 0.0;
            // Equal offsets use the grace end offset: e.g. both at 8 with a main duration of 256
            // gives 800/256 = 3.125, rounded to 3.
            if (gVal1 == mVal1)
            {
                percent = (gVal1 * 100.0) / mnDura;
                if (!guard)
                {
                    return (int) Math.round(percent);
                }
            }

            // Main start later than grace end: a gap over 16 returns the still-zero percent,
            // otherwise the main start offset is used, e.g. grace end 4, main start 12, duration
            // 256 gives 1200/256 = 4.69, rounded to 5.
            if (gVal1 < mVal1)
            {
                if ((mVal1 - gVal1) > graceMaxAheadTicks)
                {
                    return (int) Math.round(percent);
                }
                percent = (mVal1 * 100.0) / mnDura;
                if (!guard)
                {
                    return (int) Math.round(percent);
                }
            }

            // Grace end after main start: a gap of at most 16 also uses the main start offset,
            // while a larger gap leaves the percent at 0.
            if ((gVal1 - mVal1) <= graceMaxAheadTicks)
            {
                percent = (mVal1 * 100.0) / mnDura;
            }

            return (int) Math.round(percent);
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[101]);
        }
    }


    /**
     * Thin wrapper over the exporter's per-layer preferences; loadEntry uses it for the layer's
     * no-spacing and no-playback settings.
     */
    private LayerPrefs getLayerPrefs(final short l)
    {
        return exporter.getLayerPrefs(l);
    }


    /**
     * find the voice ID for writing out entries to MusicXML
     *
     * @return voice number
     */
    private int getVoice()
    {
        try
        {
            // Voice numbers are laid out in blocks: layer + 1 for voice 1, shifted by MAX_LAYERS
            // for voice 2, and each staff after the first adds 2 * MAX_LAYERS; with MAX_LAYERS at
            // 4, layer 1 in voice 2 on staff index 1 gives 2 + 4 + 8 = 14.
            int voice = layers[staff] + 1; // layer is 0-based
            boolean isV2 = false;
            // A null entry counts as voice 1; otherwise the voice 2 flag of whatever entry the
            // field holds decides, so the field must be current when this runs.
            if (entry != null)
            {
                isV2 = entry.isV2();
            }
            if (isV2) // v2 is the second half of the number space
            {
                voice = voice + MAX_LAYERS;
            }
            if (staff > 0)
            {
                voice = voice + (MAX_LAYERS * 2 * staff); // max voice number for each staff
            }
            return voice;
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[3]);
        }
    }


    /**
     * Insert the directions found for this position into the measure.
     */
    private void insertDirections(final MeasureItems mi, final Element firstNoteCloset, final int edu)
    {
        // Start directions and other directions from the measure items are placed at different
        // points of the measure; both lists are read at the time of the call, so mi must have been
        // loaded for this position just before.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // Start directions go before firstNoteCloset, ahead of the first element written for
            // this staff; when no element has been written yet it is null and insertBefore
            // appends, as the DOM defines.
            for (int index = 0, countj = mi.getStartDirections().size(); index < countj; ++index)
            {
                final Element directionElement = mi.getStartDirections().get(index);
                measure.insertBefore(directionElement, firstNoteCloset);
                // With pre-2003 tablature each direction is also registered with the tab analysis
                // at the given EDU position, so the rebuilt measure can place it.
                if (oldTab)
                {
                    tab.add(directionElement, edu);
                }
                if (guard)
                {
                    break;
                }
            }

            // Other directions are appended at the current end of the measure, after whatever has
            // been written so far for this position.
            for (int index = 0, countj = mi.getDirections().size(); index < countj; ++index)
            {
                final Element directionElement = mi.getDirections().get(index);
                measure.appendChild(directionElement);
                if (oldTab)
                {
                    tab.add(directionElement, edu);
                }
                if (guard)
                {
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[83]);
        }
    }


    /**
     * look for any note-specific accidental modifications
     *
     * @return accidental character string
     */
    private String loadAccidentalMods(final String acciDefault)
    {
        // Returns an accidental name from a per-note modification record, or an empty string when
        // there is none or when it would repeat what the default accidental already shows.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // accidental mods are read from Finale 2001 on
            if (version.LT(Version.FIN_2K1))
            {
                return "";
            }

            // An empty default accidental short-circuits to an empty result, so no records are
            // read.
            if (acciDefault.length() == 0)
            {
                return "";
            }

            final AccidentalMods am = new AccidentalMods(fx);
            // Walks the entry's accidental-mod records by index until one matches the current
            // note's ID or load fails; only the first matching record is read.
            short index = 0;
            String acciNew = "";
            boolean done = false;
            while (!done)
            {
                boolean check = true;
                if (!am.load(entry.getEntnum(), index))
                {
                    done = true;
                    check = guard;
                }
                if (check)
                {
                    if (am.getNoteID() == note.getNoteID())
                    {
                        done = true;
                        // A zero font character leaves acciNew empty; otherwise the low byte of
                        // the character is mapped through the staff's accidental font, or through
                        // the record's own font when it is flagged custom.
                        if (am.getFontChar() != 0)
                        {
                            final short fontChar = (short) (am.getFontChar() & 0xff);
                            String fontName = part.getAccidentalFont(staff);
                            if (am.isCustomFont())
                            {
                                fontName = fx.fontNumToName(am.getFontID());
                            }
                            acciNew = Accidental.getXml(fx, fontChar, fontName);
                            if (guard)
                            {
                                index++;
                            }
                        }
                    }
                    else
                    {
                        index++;
                    }
                }
                if (guard)
                {
                    break;
                }
            }

            // filter out modifications that would duplicate the default accidental
            if (acciNew.length() > 0)
            {
                // Each of the first three checks returns the modification unless the default
                // contains the named table entry, in which case it is dropped: STRINGS[60] and
                // STRINGS[61] are tested against STRINGS[65], STRINGS[62] against STRINGS[63].
                if (acciNew.equals(STRINGS[60]))
                {
                    if (acciDefault.indexOf(STRINGS[65]) < 0)
                    {
                        return acciNew;
                    }
                    acciNew = "";
                    if (!guard)
                    {
                        return acciNew;
                    }
                }

                if (acciNew.equals(STRINGS[62]))
                {
                    if (acciDefault.indexOf(STRINGS[63]) < 0)
                    {
                        return acciNew;
                    }
                    acciNew = "";
                    if (!guard)
                    {
                        return acciNew;
                    }
                }

                if (acciNew.equals(STRINGS[61]))
                {
                    if (acciDefault.indexOf(STRINGS[65]) < 0)
                    {
                        return acciNew;
                    }
                    acciNew = "";
                    if (!guard)
                    {
                        return acciNew;
                    }
                }

                // STRINGS[66] is dropped only when the default contains STRINGS[63]; any other
                // modification is returned as found.
                if (acciNew.equals(STRINGS[66]) && acciDefault.indexOf(STRINGS[63]) >= 0)
                {
                    return "";
                }
            }

            return acciNew;
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[64]);
        }
    }


    /**
     * Load the articulations of the current entry into the given notations element.
     *
     * @param stemOverride - stem direction used for placement
     */
    private void loadArticulation(final Element technical, final String stemOverride)
    {
        // Writes each articulation record of the current entry into technical, deciding for each
        // whether it is flipped, which symbol and offsets to use, its orientation and whether it
        // gets an absolute vertical position.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // Records are read by index; each pass writes at most one articulation and hands the
            // accidental mark it ended with on to the next pass.
            short index = 0;
            boolean more = true;
            final ArticulationDetail ad = new ArticulationDetail(fx);
            final ArticulationDefinition articDef = new ArticulationDefinition(fx);

            final Map articulations = exporter.getArticulations();

            Element acci = null; // accidental mark handed from one articulation to the next
            while (more)
            {
                // A failed load is the normal exit, returning once every record has been handled.
                if (!ad.load(entry.getEntnum(), index))
                {
                    more = false;
                    if (!guard)
                    {
                        return;
                    }
                }

                // cached articulation for this definition
                final String key = Short.toString(ad.getImrkdef());
                // Articulations are kept in the map the exporter returns, keyed by the definition
                // number as a string, so a definition is loaded from the source once and later
                // entries reuse the same object; its per-use settings are overwritten below every
                // time.
                Articulation artic = (Articulation) articulations.get(key);
                if (artic == null)
                {
                    artic = new Articulation(fx, version);
                    artic.loadFromFinale(doc, ad.getImrkdef());
                    articulations.put(key, artic);
                }

                // give up if there is no element nor flipped element
                if (artic.getMainElement() == null && artic.getFlippedElement() == null)
                {
                    // Both skips advance index before continue; without the increment the same
                    // record would be loaded again on every pass.
                    index++;
                    if (!guard)
                    {
                        continue;
                    }
                }
                if (!articDef.load(ad.getImrkdef()))
                {
                    index++;
                    if (!guard)
                    {
                        continue;
                    }
                }

                // computeReverseSettings is called first so that isReverseOffset and
                // getReverseCutoff, read next, reflect the stem direction passed in.
                final Placement updown = articDef.getPlacement();
                updown.computeReverseSettings(stemOverride);
                final boolean reverseOffset = updown.isReverseOffset();
                final int reverseCutoff = updown.getReverseCutoff();

                // is it flipped?
                double adjust = 1.0;
                // adjust starts at 1.0 and is replaced by the staff's Y reduction only on the
                // metrics path, where it scales the articulation positions.
                boolean flipped = false;
                // With metrics, the entry metrics first take the stem override; the mark is
                // flipped when its computed Y, after the record's note offset, lies below the Y of
                // its flipped position.
                if (useMetrics)
                {
                    entryMetrics.overrideStemDirection(stemOverride);
                    adjust = measureMetrics[staff].getYReduction();
                    int yAdjust = entryMetrics.getArticY(articDef, adjust);
                    final int alternateYAdjust = entryMetrics.getArticFlipY(articDef, adjust);
                    if (reverseOffset)
                    {
                        // A reversing placement subtracts the per-record note offset instead of
                        // adding it, so the same stored offset moves the mark the other way.
                        yAdjust -= ad.getNoteadd();
                        if (guard)
                        {
                            yAdjust += ad.getNoteadd();
                        }
                    }
                    else
                    {
                        yAdjust += ad.getNoteadd();
                    }

                    flipped = (yAdjust < alternateYAdjust);
                }
                // Without metrics, the primary Y offset plus the note offset is tested against the
                // reverse cutoff: for a negative cutoff it is reversed when Y is below it,
                // otherwise when Y is above it; e.g. cutoff -20 with Y -30 reverses, cutoff 20
                // with Y 10 does not.
                if (!useMetrics || guard) // use primary Y position
                {
                    int yAdjust = articDef.getYoffset();
                    if (reverseOffset)
                    {
                        yAdjust -= ad.getNoteadd();
                        if (guard)
                        {
                            yAdjust += ad.getNoteadd();
                        }
                    }
                    else
                    {
                        yAdjust += ad.getNoteadd();
                    }

                    boolean reversed;
                    if (reverseCutoff < 0)
                    {
                        reversed = (yAdjust < reverseCutoff);
                        if (guard)
                        {
                            reversed = (yAdjust > reverseCutoff);
                        }
                    }
                    else
                    {
                        reversed = (yAdjust > reverseCutoff);
                    }

                    // flipped is true when the placement, converted for this stem and reversal,
                    // equals STRINGS[11].
                    flipped = updown.convertToXml(reversed, stemOverride).equals(STRINGS[11]);
                }

                // use the second symbol of the definition?
                boolean useSecond;
                // A flipped mark uses the second symbol when the definition has a below symbol, an
                // unflipped one when it has an above symbol; the second symbol also switches to
                // the definition's second pair of offsets.
                if (flipped)
                {
                    useSecond = articDef.isBelowSymbol();
                    if (guard)
                    {
                        useSecond = articDef.isAboveSymbol();
                    }
                }
                else
                {
                    useSecond = articDef.isAboveSymbol();
                }

                short xPrimary;
                short yPrimary;
                if (useSecond)
                {
                    xPrimary = articDef.getX2offset();
                    yPrimary = articDef.getY2offset();
                    if (guard)
                    {
                        xPrimary = articDef.getXoffset();
                        yPrimary = articDef.getYoffset();
                    }
                }
                else
                {
                    xPrimary = articDef.getXoffset();
                    yPrimary = articDef.getYoffset();
                }

                // Horizontal position is the chosen X offset plus the record's position add; a
                // horizontally iterant mark also gets an end position further along by the
                // record's posadder, otherwise the end stays 0.
                final int xTenthLineSpaces = xPrimary + ad.getPosadd();
                int xTenthLineSpaces2 = 0;
                if (articDef.isImrkIterant() && articDef.isHorzIterant())
                {
                    xTenthLineSpaces2 = xTenthLineSpaces + ad.getPosadder();
                }

                int defaultY = 0;
                boolean fillTech = false;
                String orient = "";
                // With metrics, orient compares the mark's Y with the note's Y, both taken with
                // the staff's Y reduction: a smaller Y selects STRINGS[11], otherwise STRINGS[7].
                if (useMetrics)
                {
                    int yTenthLineSpaces = entryMetrics.getArticY(articDef, adjust) + yPrimary;
                    if (reverseOffset)
                    {
                        yTenthLineSpaces -= ad.getNoteadd();
                        if (guard)
                        {
                            yTenthLineSpaces += ad.getNoteadd();
                        }
                    }
                    else
                    {
                        yTenthLineSpaces += ad.getNoteadd();
                    }

                    orient = yTenthLineSpaces < entryMetrics.getNoteY(note, measureMetrics[staff].getYReduction())
                            ? STRINGS[11] : STRINGS[7];

                    final int top = measureMetrics[staff].getFipTopStaffLine();
                    final int bottom = measureMetrics[staff].getFipBottom();
                    // defaultY is the mark's distance from the top staff line scaled by the
                    // staff's Y adjustment; e.g. Y 60 with a top line at 40 and adjustment 1.5
                    // gives round(20 * 1.5) = 30.
                    defaultY = (int) Math.round((yTenthLineSpaces - top) * measureMetrics[staff].getAdjustY());

                    // vertically iterant symbols and symbols inside the staff get no default-y
                    if (fx.isFullVersion())
                    {
                        // fillTech can only become true in the full version; a vertically iterant
                        // mark never gets a default-y.
                        final boolean vertIterant = articDef.isImrkIterant() && !articDef.isHorzIterant();
                        if (vertIterant)
                        {
                            fillTech = false;
                        }
                        if (!vertIterant || guard)
                        {
                            if (articDef.isAvoidStaffLines() || articDef.isOutsideStaff())
                            {
                                // A mark that avoids staff lines or sits outside the staff gets
                                // default-y only when its Y lies outside the band from bottom - 12
                                // to top + 12; e.g. top 0 and bottom -48: Y -30 is inside and gets
                                // none, Y 20 gets one.
                                fillTech = !((yTenthLineSpaces <= top + 12) && (yTenthLineSpaces >= bottom - 12));
                                if (guard)
                                {
                                    fillTech = true;
                                }
                            }
                            else
                            {
                                fillTech = true;
                            }
                        }
                    }
                }
                // Without metrics, orient comes straight from the placement, using the same cutoff
                // test as above applied to the primary Y plus the note offset.
                if (!useMetrics || guard)
                {
                    int yTenthLineSpaces = yPrimary;
                    if (reverseOffset)
                    {
                        yTenthLineSpaces -= ad.getNoteadd();
                        if (guard)
                        {
                            yTenthLineSpaces += ad.getNoteadd();
                        }
                    }
                    else
                    {
                        yTenthLineSpaces += ad.getNoteadd();
                    }

                    boolean reversed;
                    if (reverseCutoff < 0)
                    {
                        reversed = (yTenthLineSpaces < reverseCutoff);
                        if (guard)
                        {
                            reversed = (yTenthLineSpaces > reverseCutoff);
                        }
                    }
                    else
                    {
                        reversed = (yTenthLineSpaces > reverseCutoff);
                    }
                    orient = updown.convertToXml(reversed, stemOverride);
                }

                // The cached Articulation object is reconfigured before loadXml: the accidental
                // mark from the previous record, the symbol choice and both X positions.
                artic.setAccidentalMark(acci);
                artic.setFlipped(useSecond);
                artic.setRelXevpus(xTenthLineSpaces);
                artic.setRelXevpus2(xTenthLineSpaces2);

                // Nothing can be written when the object has neither an element nor shape text;
                // index is advanced before continue so the loop moves on.
                if (artic.getElement() == null && !artic.isShapeText())
                {
                    index++;
                    continue;
                }

                // An element tagged STRINGS[37] is written with neither a default-y nor an
                // orientation.
                if (artic.getElement() != null && artic.getElement().getTagName().equals(STRINGS[37]))
                {
                    fillTech = false;
                    orient = "";
                }

                // When fillTech is false, default-y is switched off explicitly so a value left on
                // the shared object from an earlier use is not written.
                if (fillTech)
                {
                    artic.setDefaultYevpus(defaultY);
                    artic.setUseDefaultY(true);
                    if (guard)
                    {
                        artic.setUseDefaultY(false);
                    }
                }
                else
                {
                    artic.setUseDefaultY(false);
                }

                // loadXml adds the mark under technical, using the display staff and the staff
                // count; orient may be empty.
                artic.loadXml(technical, displayStaff, staves, orient);

                // The accidental mark this articulation ends with is passed to the next record
                // through acci.
                acci = artic.getAccidentalMark();

                index++;
                if (guard)
                {
                    return;
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[99]);
        }
    }


    /**
     * Load dot modifications if they exist.
     */
    private void loadDotMods(final Element dot, final int dotCount)
    {
        // Applies a stored horizontal dot offset to the dot element for the current note, when a
        // dot-mod record exists for it.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // A null note, which loadEntry leaves for entries without notes, ends the method at
            // once.
            if (note == null)
            {
                return;
            }

            // Scans the entry's dot-mod records for the current note's ID; the first match is
            // applied and ends the scan, while a failed load ends it with no change.
            short index = 0;
            boolean more = true;
            final DotMods s = new DotMods(fx);
            while (more)
            {
                if (!s.load(entry.getEntnum(), index))
                {
                    more = false;
                    if (!guard)
                    {
                        continue;
                    }
                }
                if (s.getNoteID() == note.getNoteID())
                {
                    // The stored horizontal position is scaled by the staff's X adjustment when
                    // metrics exist for the staff, and used as stored otherwise.
                    double relX = s.getHorizPos();
                    if (measureMetrics[staff] != null)
                    {
                        relX *= measureMetrics[staff].getAdjustX();
                    }

                    // Only the first dot receives the offset: loadEntry calls this once per dot
                    // with dotCount counting from 1, and later dots get no offset even though the
                    // records are scanned again.
                    if (dotCount == 1)
                    {
                        DomTools.addRelativeX(dot, relX, 1);
                    }
                    more = false;
                    if (!guard)
                    {
                        continue;
                    }
                }
                index++;
                if (guard)
                {
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[79]);
        }
    }


    /**
     * load an empty measure when one is encountered
     *
     * @return pointer to newly appended element
     */
    private Element loadEmptyMeasure()
    {
        // Appends a single rest element spanning the whole measure for the current staff, used
        // when a staff has no framed layers or no frame data at all.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // rest of the whole measure duration
            final short instance = fx.slotToInst((short) (part.getStartSlot() + staff));
            // durationV1 holds the rest length, which load() copies into counter afterwards;
            // measure 1 subtracts the exporter's pickup offset, e.g. a 4096-EDU measure with a
            // 1024 pickup offset gives a 3072 rest.
            durationV1 = fx.getMeasureDuration(instance, part.getFinaleMeasure());
            if (part.getFinaleMeasure() == 1)
            {
                durationV1 -= exporter.getPickupOffset();
            }

            // fill out rest element
            final String printObject = part.defaultPrintObject(layer, staff);

            // Hidden rests set STRINGS[41] to STRINGS[20]; shown rests take the part's default
            // print-object value when that is non-empty.
            final Element note = doc.createElement(STRINGS[32]);
            final Element rest = doc.createElement(STRINGS[57]);

            final boolean showRests = part.isShowRests(staff);
            if (!showRests)
            {
                note.setAttribute(STRINGS[41], STRINGS[20]);
            }
            if (showRests || guard)
            {
                if (printObject.length() > 0)
                {
                    note.setAttribute(STRINGS[41], printObject);
                }
            }

            note.appendChild(rest);
            DomTools.appendDuration(note, durationV1);
            part.checkDuration(durationV1);

            final int voice = getVoice();
            DomTools.appendVoice(note, voice);
            // A voice is registered with the part only the first time it is used, so the part's
            // voice count grows once per distinct voice.
            if (!part.isVoicesUsed(voice))
            {
                part.setVoicesUsed(voice, true);
                part.setVoices(part.getVoices() + 1);
            }

            DomTools.appendStaff(note, displayStaff);
            // Returns the appended element so load() can attach notations to it and insert
            // directions before it.
            return (Element) measure.appendChild(note);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[68]);
        }
    }


    /**
     * load one entry (note, chord or rest) of the current layer
     *
     * @param tiesFollowStems true when tie starts without an orientation follow the stem direction
     * @return first note element added for the entry
     */
    private Element loadEntry(final boolean tiesFollowStems)
    {
        // Writes the current entry into the measure and returns the first element written for it;
        // for chords, each note gets its own element and only the first is returned.
        final boolean guard = FinaleFromXml.guard != 0;
        // lastStatement records the last section reached; the exception handler puts it and the
        // entry number into the message.
        int lastStatement = 0; // for exception handler
        try
        {
            lastStatement = 1;

            Element lastEntry = null;
            boolean noSpacing = false;
            final Pitch pitch = new Pitch(fx);

            // Before FIN_2K2 the ignored flag stands in for no-playback and no-spacing stays
            // false; later versions read both flags from the entry.
            boolean ignore;
            if (version.LT(Version.FIN_2K2))
            {
                ignore = entry.isIgnored();
                if (guard)
                {
                    ignore = entry.isNoPlayback();
                    noSpacing = entry.isNoSpacing();
                }
            }
            else
            {
                ignore = entry.isNoPlayback();
                noSpacing = entry.isNoSpacing();
            }

            // The voice is registered before any element is built, so even a forward entry counts
            // its voice.
            final int voice = getVoice();
            if (!part.isVoicesUsed(voice))
            {
                part.setVoicesUsed(voice, true);
                part.setVoices(part.getVoices() + 1);
            }

            // default logic for print-object on elements which begin in an entry
            final String printObject = part.defaultPrintObject(layer, staff);

            // Section 2: forward entries produce no visible note, only a forward or an invisible
            // rest.
            lastStatement = 2;

            // With no tuplet element and not a grace note, a plain forward of the actual duration
            // is enough; otherwise an invisible rest is written so the grace marker or time
            // modification has a note to belong to.
            if (entry.isForward())
            {
                // loadFromFinale also leaves the actual and normal note counts in timeMod, which
                // checkDuration reads below.
                final Element timeModElement = timeMod.loadFromFinale(doc, tgf, entry, entryIndex, version);

                if (timeModElement == null && !entry.isGraceNote())
                {
                    final Element forward = doc.createElement(STRINGS[47]);
                    DomTools.appendDuration(forward, entry.getActdur());
                    DomTools.appendVoice(forward, voice);
                    DomTools.appendStaff(forward, displayStaff);
                    lastEntry = (Element) measure.appendChild(forward);
                }
                else
                {
                    // invisible rest
                    final Element emptyRest = doc.createElement(STRINGS[32]);
                    emptyRest.setAttribute(STRINGS[41], STRINGS[20]);

                    if (entry.isGraceNote())
                    {
                        emptyRest.appendChild(doc.createElement(STRINGS[39]));
                    }

                    emptyRest.appendChild(doc.createElement(STRINGS[57]));

                    // Grace rests carry no duration and are not reported to checkDuration.
                    if (!entry.isGraceNote())
                    {
                        DomTools.appendDuration(emptyRest, entry.getActdur());
                        part.checkDuration(entry.getDura(), timeMod.getActualNotes(), timeMod.getNormalNotes());
                    }

                    DomTools.appendVoice(emptyRest, voice);

                    // Type and dots come from dur, which load() parses from the entry's duration
                    // before calling this; any dots also set STRINGS[21] to STRINGS[20] on the
                    // rest.
                    if (dur.isValid())
                    {
                        emptyRest.appendChild(DomTools.createTextElement(doc, STRINGS[31], dur.getType()));
                        for (int index = 0; index < dur.getDots(); ++index)
                        {
                            emptyRest.appendChild(doc.createElement(STRINGS[52]));
                            if (guard)
                            {
                                break;
                            }
                        }

                        if (dur.getDots() > 0)
                        {
                            emptyRest.setAttribute(STRINGS[21], STRINGS[20]);
                        }
                    }

                    if (timeModElement != null)
                    {
                        emptyRest.appendChild(timeModElement);
                    }

                    DomTools.appendStaff(emptyRest, displayStaff);

                    lastEntry = (Element) measure.appendChild(emptyRest);

                    // Old tab analysis is given the element with the entry's position so it can be
                    // placed when the measure is rebuilt.
                    if (oldTab)
                    {
                        tab.add(emptyRest, entry.getElldur(), entryIndex, noteIndex);
                    }
                }
            }
            else
            {
                lastStatement = 3;
                // note is cleared before the loop so a rest without note data leaves it null for
                // the helpers that test it.
                note = null;

                // Cross-staff entries build a map from note ID to slot; other entries get an empty
                // map built with -1, and later lookups that give 0 or less keep the current staff.
                final boolean crossStaff = entry.isCrossStaff();
                IntIntHashMap crossStaffToSlot = null;
                if (crossStaff)
                {
                    crossStaffToSlot = CrossStaff.createSlotMap(fx, entry.getEntnum());
                }
                if (!crossStaff || guard)
                {
                    crossStaffToSlot = new IntIntHashMap(-1);
                }

                // orgNoteOffset is the entry's stored horizontal offset divided by the EVPU
                // factor; it is written as relative-x only when default-x is not.
                final double orgNoteOffset = entry.getOrgposi() / Position.getEvpuFactor();
                // A rest is handled as one group; a chord writes one element per note, the first
                // normally and the others marked as chord members.
                final short noteCount = entry.isNote() ? entry.getNumNotes() : (short) 1;

                // articulation element of the first note, copied to the other notes of a chord
                Element articulationElement = null;

                // Each pass builds one element in music; noPlayback, hidden and the tie flags are
                // per note and start false.
                for (short iGroup = 0; iGroup < noteCount; ++iGroup)
                {
                    lastStatement = 4;
                    note = null;
                    if (entry.getNumNotes() > 0)
                    {
                        note = entry.getNote(iGroup);
                    }

                    noteIndex = iGroup;

                    final Element music = doc.createElement(STRINGS[32]);
                    boolean noPlayback = false;
                    boolean isTieStart = false;
                    boolean isTieEnd = false;
                    boolean hidden = false;
                    Element pitchElement = null;
                    Element notehead = null;

                    // Rest path: print-object, grace marker, the rest child (positioned from the
                    // note's data unless it is a floating rest), duration and horizontal position.
                    if (!entry.isNote())
                    {
                        lastStatement = 5;
                        Element rest = null;

                        final boolean showRests = part.isShowRests(staff);
                        if (!showRests)
                        {
                            music.setAttribute(STRINGS[41], STRINGS[20]);
                            hidden = true;
                        }
                        if (showRests || guard)
                        {
                            if (printObject.length() > 0)
                            {
                                music.setAttribute(STRINGS[41], printObject);
                                hidden = printObject.equals(STRINGS[20]);
                            }
                        }

                        if (entry.isGraceNote())
                        {
                            music.appendChild(doc.createElement(STRINGS[39]));
                        }

                        if (!entry.isFloatRest() && note != null)
                        {
                            rest = pitch.createXmlRest(doc, note, part, staff);
                        }

                        if (rest == null)
                        {
                            rest = doc.createElement(STRINGS[57]);
                        }
                        music.appendChild(rest);

                        // a single whole rest lasts for the whole measure
                        final boolean isRestMeasure = (entry.getDura() == 4096) && (tgf.getNumEntries() == 1);
                        // A whole rest (4096) alone in the frame gets the full measure duration
                        // from getMeasureDuration instead of 4096, e.g. 3072 in a measure of that
                        // length.
                        if (isRestMeasure)
                        {
                            DomTools.appendDuration(music, fx.getMeasureDuration(tgf.getInst(), tgf.getMeas()));
                        }
                        if (!isRestMeasure || guard)
                        {
                            if (!entry.isGraceNote())
                            {
                                DomTools.appendDuration(music, entry.getActdur());
                            }
                        }

                        // Hidden rests get no horizontal position. The stored offset is dropped
                        // for grace rests and for a lone whole rest, which keep their default
                        // place.
                        if (!hidden)
                        {
                            final double measureLeft = exporter.getMeasureLeft(measureIndex);
                            double rhythmicOffset = 0.0;
                            if (!entry.isGraceNote() && (tgf.getNumEntries() != 1 || entry.getDura() < 4096)
                                    && orgNoteOffset != 0.0)
                            {
                                rhythmicOffset = orgNoteOffset;
                            }

                            // default-x is the head's left edge minus the measure left, over the X
                            // reduction, times the X adjustment; e.g. head left 500, measure left
                            // 300, reduction 2 and adjustment 1.2 give (200 / 2) * 1.2 = 120.
                            final boolean useDefaultX = fx.isFullVersion() && useMetrics && measureLeft >= 0.0;
                            if (useDefaultX)
                            {
                                DomTools.addDefaultX(music,
                                        (entryMetrics.getHeadRect().getLeft() - exporter.getMeasureLeft(measureIndex))
                                        / measureMetrics[staff].getXReduction() * measureMetrics[staff].getAdjustX());
                            }
                            if (!useDefaultX || guard)
                            {
                                if (rhythmicOffset != 0.0)
                                {
                                    DomTools.addRelativeX(music, rhythmicOffset);
                                }
                            }
                        }

                        lastEntry = (Element) measure.appendChild(music);
                    }

                    // Note path, run once per note of the chord; note is non-null here because
                    // entries with notes were read above.
                    if (entry.isNote() || guard)
                    {
                        lastStatement = 6;

                        // An ignored entry hides the note; otherwise a non-empty part default
                        // print-object is written and decides hidden.
                        final boolean ignored = entry.isIgnored();
                        if (ignored)
                        {
                            music.setAttribute(STRINGS[41], STRINGS[20]);
                            hidden = true;
                        }
                        if (!ignored || guard)
                        {
                            if (printObject.length() > 0)
                            {
                                music.setAttribute(STRINGS[41], printObject);
                                hidden = printObject.equals(STRINGS[20]);
                            }
                        }

                        // No-spacing from the entry (FIN_2K2 on), the note or the layer
                        // preferences sets STRINGS[46] to STRINGS[20].
                        if (noSpacing || note.isNoSpacing() || getLayerPrefs(layer).isNoSpacing())
                        {
                            music.setAttribute(STRINGS[46], STRINGS[20]);
                        }

                        // Only the chord's first note becomes lastEntry, the element load() treats
                        // as the entry and chord symbols are inserted before.
                        if (iGroup == 0)
                        {
                            lastEntry = (Element) measure.appendChild(music); // initial entry
                            if (guard)
                            {
                                measure.appendChild(music);
                            }
                        }
                        else
                        {
                            measure.appendChild(music);
                        }

                        lastStatement = 7;

                        // Grace notes get a grace child, slashed when the entry says so and, with
                        // performance data, given the positive amount from checkAppoggiatura.
                        if (entry.isGraceNote())
                        {
                            final Element grace = doc.createElement(STRINGS[39]);

                            if (entry.isSlashGrace())
                            {
                                grace.setAttribute(STRINGS[43], STRINGS[45]);
                            }

                            if (entry.isPerformanceData())
                            {
                                final int iahead = checkAppoggiatura();
                                if (iahead > 0)
                                {
                                    grace.setAttribute(STRINGS[51], Integer.toString(iahead));
                                }
                            }

                            music.appendChild(grace);
                        }

                        // No-playback comes from the entry flag, the note or the layer
                        // preferences. Regular notes get a STRINGS[22] child; grace notes instead
                        // get an empty STRINGS[27] attribute on their grace child.
                        if (ignore || note.isNoPlayback() || getLayerPrefs(layer).isNoPlayback())
                        {
                            noPlayback = true;
                            if (!entry.isGraceNote())
                            {
                                music.appendChild(doc.createElement(STRINGS[22]));
                            }
                            if (entry.isGraceNote() || guard)
                            {
                                final Element g = DomTools.getFirstOfAll(music, STRINGS[39]);
                                if (g != null)
                                {
                                    g.setAttribute(STRINGS[27], "");
                                }
                            }
                        }

                        // chord element for multiple notes
                        if (iGroup > 0)
                        {
                            // Every chord note after the first gets a STRINGS[34] child marking it
                            // as sounding with the previous one.
                            music.appendChild(doc.createElement(STRINGS[34]));
                        }

                        lastStatement = 8;
                        // Percussion staves write an unpitched element from the note's MIDI value
                        // and, when the part has an active mapping for it, a notehead chosen by
                        // duration: closed below 2048, open from 2048 up; e.g. a quarter at 1024
                        // gets the closed head.
                        if (part.isPercussionStaff())
                        {
                            final short midi = fx.noteToMidi(note.getExnote(), (short) 0);

                            pitchElement = pitch.createXmlUnpitched(doc, note, part, staff, midi);

                            final Percussion percussion = part.getPercussion(midi);
                            if (percussion != null && percussion.isActive())
                            {
                                final String font = part.getNoteheadFont(staff);
                                if (entry.getDura() < 2048) // shorter than a half note
                                {
                                    notehead = Notehead.createXml(fx, doc, percussion.getClosedNotehead(), font,
                                            entry.getDura(), false);
                                }
                                else
                                {
                                    notehead = Notehead.createXml(fx, doc, percussion.getOpenNotehead(), font,
                                            entry.getDura(), false);
                                }
                            }
                        }
                        else
                        {
                            pitchElement = pitch.createXmlPitch(doc, note, part, staff);
                        }

                        music.appendChild(pitchElement);

                        // Grace notes carry no duration element.
                        if (!entry.isGraceNote())
                        {
                            DomTools.appendDuration(music, entry.getActdur());
                        }

                        // TIE
                        lastStatement = 9;

                        // Tie flags come from the note; the tie sound elements below are written
                        // only when the note plays back.
                        isTieStart = note.isTieStart();
                        isTieEnd = note.isTieEnd();

                        if (!noPlayback)
                        {
                            // A tie end is kept only when startOfTie finds its start in this or
                            // the previous measure, or it is the first entry of a measure with
                            // endings or repeats; otherwise isTieEnd is cleared so no tied-stop
                            // notation is written later.
                            if (isTieEnd)
                            {
                                final boolean hiddenTieImplied = (measureSpec.isBarEnding() || measureSpec.isRepeats())
                                        && (entryIndex == 0);

                                final Element tieStartNote = startOfTie(music, voice);
                                if (hiddenTieImplied || tieStartNote != null)
                                {
                                    final Element mei = doc.createElement(STRINGS[48]);
                                    mei.setAttribute(STRINGS[31], STRINGS[55]);
                                    music.appendChild(mei);
                                    if (guard)
                                    {
                                        isTieEnd = false;
                                    }
                                }
                                else
                                {
                                    isTieEnd = false;
                                }
                            }

                            if (isTieStart)
                            {
                                final Element mei = doc.createElement(STRINGS[48]);
                                mei.setAttribute(STRINGS[31], STRINGS[35]);
                                music.appendChild(mei);
                            }
                        }

                        // force tie back for first note following a pickup
                        if (measureIndex == 2 && entryIndex == 0 && exporter.getPickupOffset() > 0 && !isTieEnd
                                && startOfTie(music, voice) != null)
                        {
                            // In measure 2 after a pickup, the first entry becomes a tie end
                            // whenever startOfTie finds a matching start, even without a tie-end
                            // mark on the note.
                            isTieEnd = true;

                            if (!noPlayback)
                            {
                                final Element mei = doc.createElement(STRINGS[48]);
                                mei.setAttribute(STRINGS[31], STRINGS[55]);
                                music.appendChild(mei);
                            }
                        }

                        // A tie end is hidden entirely when the staff does not show ties, which
                        // also skips its horizontal position below.
                        if (isTieEnd && !part.isShowTies(staff))
                        {
                            music.setAttribute(STRINGS[41], STRINGS[20]);
                            hidden = true;
                        }

                        // Same placement rule as for rests, but default-x uses the note's own X
                        // from the entry metrics and relative-x applies to every non-grace note
                        // with a nonzero offset.
                        if (!hidden)
                        {
                            final double measureLeft = exporter.getMeasureLeft(measureIndex);
                            double rhythmicOffset = 0.0;
                            if (!entry.isGraceNote() && orgNoteOffset != 0.0)
                            {
                                rhythmicOffset = orgNoteOffset;
                            }

                            final boolean useDefaultX = fx.isFullVersion() && useMetrics && measureLeft >= 0.0;
                            if (useDefaultX)
                            {
                                DomTools.addDefaultX(music,
                                        (entryMetrics.getNoteX(note) - exporter.getMeasureLeft(measureIndex))
                                        / measureMetrics[staff].getXReduction() * measureMetrics[staff].getAdjustX());
                            }
                            if (!useDefaultX || guard)
                            {
                                if (rhythmicOffset != 0.0)
                                {
                                    DomTools.addRelativeX(music, rhythmicOffset);
                                }
                            }
                        }
                    }

                    lastStatement = 10;
                    // Percussion notes get the instrument element the part creates for their MIDI
                    // value; other notes name an instrument only when the part has more than one
                    // and the layer and staff lookup gives a non-empty ID.
                    final boolean percussionStaff = part.isPercussionStaff();
                    if (percussionStaff && note != null)
                    {
                        final short midi = fx.noteToMidi(note.getExnote(), (short) 0);

                        final Element instrument = part.createPercussionInstrument(midi);
                        if (instrument != null)
                        {
                            music.appendChild(instrument);
                        }
                    }
                    if (!percussionStaff || (note != null && guard))
                    {
                        if (part.getInstruments() > 1)
                        {
                            final Element xmlInstrument = doc.createElement(STRINGS[23]);
                            final String instrumentId = part.getLayerInstruments(layer, staff);

                            if (instrumentId != null && instrumentId.length() > 0)
                            {
                                xmlInstrument.setAttribute(STRINGS[4], instrumentId);
                                music.appendChild(xmlInstrument);
                            }
                        }
                    }

                    // VOICE
                    DomTools.appendVoice(music, voice);

                    // Section 11: type, size and dots, written only when dur holds a valid note
                    // value.
                    lastStatement = 11;

                    // TYPE - note value
                    if (dur.isValid())
                    {
                        // The type element is built first and appended after the size logic, so
                        // any size attribute is already set when it enters the note.
                        final Element xmlDuration = DomTools.createTextElement(doc, STRINGS[31], dur.getType());

                        // size attribute from notehead resizing
                        sizeAttribute:
                        {
                            // Size applies with note details or when the current beam group's
                            // first note was resized. With details, loadNoteheadMods sets
                            // noteheadPercent and may return a replacement notehead; otherwise the
                            // group's percent is taken.
                            if (entry.isNoteDetail() || (entryBeam != null && entryBeam.getFirstNotePercent() != 100))
                            {
                                if (entry.isNoteDetail())
                                {
                                    final Element xmlNotehead = loadNoteheadMods(staff, false);
                                    if (xmlNotehead != null)
                                    {
                                        notehead = xmlNotehead;
                                    }
                                    if (guard)
                                    {
                                        noteheadPercent = entryBeam.getFirstNotePercent();
                                    }
                                }
                                else
                                {
                                    noteheadPercent = entryBeam.getFirstNotePercent();
                                }

                                // 1..99 percent sets STRINGS[53] to STRINGS[22] unless the note is
                                // grace or non-playing, which then get nothing; above 100 sets
                                // STRINGS[40]; at 100 a grace or non-playing note gets
                                // STRINGS[24].
                                if (noteheadPercent > 0 && noteheadPercent < 100)
                                {
                                    if (entry.isGraceNote() || noPlayback)
                                    {
                                        break sizeAttribute;
                                    }
                                    xmlDuration.setAttribute(STRINGS[53], STRINGS[22]);
                                    if (!guard)
                                    {
                                        break sizeAttribute;
                                    }
                                }

                                if (noteheadPercent > 100)
                                {
                                    xmlDuration.setAttribute(STRINGS[53], STRINGS[40]);
                                    if (!guard)
                                    {
                                        break sizeAttribute;
                                    }
                                }

                                if (!entry.isGraceNote() && !noPlayback)
                                {
                                    break sizeAttribute;
                                }
                                xmlDuration.setAttribute(STRINGS[53], STRINGS[24]);
                                if (!guard)
                                {
                                    break sizeAttribute;
                                }
                            }

                            // Reached only when no size condition applied: a non-playing note
                            // still gets STRINGS[24].
                            if (noPlayback)
                            {
                                xmlDuration.setAttribute(STRINGS[53], STRINGS[24]);
                            }
                        }

                        music.appendChild(xmlDuration);

                        // DOT
                        if (dur.getDots() > 0)
                        {
                            // One dot child per dot in dur; hidden dots set STRINGS[21] to
                            // STRINGS[20] on the note instead of leaving the dots out.
                            final boolean showDots = part.isShowDots(staff);

                            for (int index = 0; index < dur.getDots(); ++index)
                            {
                                final Element xmlDot = doc.createElement(STRINGS[52]);

                                // Dot offsets are looked up only for entries with special
                                // alterations on staves that show dots.
                                if (entry.isSpecialAlts() && showDots)
                                {
                                    loadDotMods(xmlDot, index + 1);
                                }

                                music.appendChild(xmlDot);
                                if (guard)
                                {
                                    break;
                                }
                            }

                            if (!showDots)
                            {
                                music.setAttribute(STRINGS[21], STRINGS[20]);
                            }
                        }
                    }

                    lastStatement = 12;

                    // ACCIDENTAL
                    if (entry.isNote() && staff != part.getTabStaff())
                    {
                        // Accidentals are skipped on the part's tab staff. A note marked as
                        // showing an accidental maps the pitch's alter through the accidentals
                        // table.
                        final boolean isAccidental = note.isAccidental();
                        if (isAccidental)
                        {
                            String acciType = accidentals.get(pitch.getXmlAlter());

                            // With note details, a modification is used only when the quarter-tone
                            // table gives it a non-empty alter; the pitch's alter child is then
                            // replaced by that value.
                            if (entry.isNoteDetail())
                            {
                                final String acciMod = loadAccidentalMods(acciType);
                                if (acciMod.length() > 0)
                                {
                                    final String altered = quarterToneAlter.get(acciMod);
                                    if (altered.length() > 0)
                                    {
                                        acciType = acciMod;
                                        final Element alterElement = DomTools.getFirstChild(pitchElement, STRINGS[50]);
                                        final Element octaveElement = DomTools.getFirstChild(pitchElement, STRINGS[54]);

                                        // The old alter is removed before the new one goes in, so
                                        // the pitch holds one alter; a missing octave child makes
                                        // insertBefore append, as the DOM defines.
                                        if (alterElement != null)
                                        {
                                            pitchElement.removeChild(alterElement);
                                        }

                                        pitchElement.insertBefore(DomTools.createTextElement(doc, STRINGS[50], altered),
                                                octaveElement);
                                    }
                                }
                            }

                            if (acciType.length() > 0)
                            {
                                final Element xmlAcci = DomTools.createTextElement(doc, STRINGS[49], acciType);

                                if (note.isParenAccidental())
                                {
                                    xmlAcci.setAttribute(STRINGS[38], STRINGS[45]);
                                }
                                music.appendChild(xmlAcci);
                            }
                        }
                        // A note without a marked accidental still gets one on chromatically
                        // transposing parts, unless the accidental is frozen or the note ends a
                        // tie, and only for a nonzero alter.
                        if (!isAccidental || guard)
                        {
                            // only if freeze off, not a tie end, and chromatically transposing.
                            if (part.isTransposeChromatic() && !note.isFreezeAcci() && !note.isTieEnd())
                            {
                                final String acciType = accidentals.get(pitch.getXmlAlter());
                                if (acciType.length() > 0 && pitch.getXmlAlter() != 0)
                                {
                                    final Element xmlAcci = DomTools.createTextElement(doc, STRINGS[49], acciType);

                                    if (note.isParenAccidental())
                                    {
                                        xmlAcci.setAttribute(STRINGS[38], STRINGS[45]);
                                    }

                                    music.appendChild(xmlAcci);
                                }
                            }
                        }
                    }

                    // TIME MODIFICATION
                    Element timeModElement = null;
                    // The first note loads the time modification; later chord notes clone it, so
                    // every member carries the same ratio. checkDuration runs once per entry, with
                    // the tuplet ratio when one exists.
                    if (iGroup == 0)
                    {
                        timeModElement = timeMod.loadFromFinale(doc, tgf, entry, entryIndex, version);
                    }
                    else
                    {
                        timeModElement = timeMod.cloneElement(entry);
                    }

                    if (timeModElement != null)
                    {
                        music.appendChild(timeModElement);
                        if (iGroup == 0) // first time only.
                        {
                            part.checkDuration(entry.getDura(), timeMod.getActualNotes(), timeMod.getNormalNotes());
                        }
                    }
                    if (timeModElement == null || (iGroup == 0 && guard))
                    {
                        if (iGroup == 0) // first time only.
                        {
                            part.checkDuration(entry.getDura());
                        }
                    }

                    // STEM
                    lastStatement = 13;
                    // Stem from stemming, adjusted below for split stems; only notes shorter than
                    // a whole (4096) get a stem element.
                    String vStem = stemming.getXmlStem();

                    if (entry.isNote() && entry.getDura() < 4096)
                    {
                        boolean useDefaultY = false;

                        splitStem:
                        {
                            // A split stem that is not hidden gives a single-note entry
                            // STRINGS[29], otherwise STRINGS[16] or STRINGS[18] from the note's
                            // up-split flag; split-stem notes never get default-y.
                            if (entry.isSplitStem() && !vStem.equals(STRINGS[36]))
                            {
                                if (entry.getNumNotes() == 1)
                                {
                                    vStem = STRINGS[29];
                                    if (!guard)
                                    {
                                        break splitStem;
                                    }
                                }
                                if (note.isUpSplit())
                                {
                                    vStem = STRINGS[16];
                                    if (!guard)
                                    {
                                        break splitStem;
                                    }
                                }
                                vStem = STRINGS[18];
                                if (!guard)
                                {
                                    break splitStem;
                                }
                            }
                            // default-y is considered only for the chord's first note and when
                            // stemming reports its metrics usable.
                            if (iGroup == 0 && stemming.isMetricsOK())
                            {
                                useDefaultY = true;
                            }
                        }

                        if (vStem.length() > 0)
                        {
                            final Element xmlStem = DomTools.createTextElement(doc, STRINGS[33], vStem);

                            // no stem position for other chord notes, old tab, hidden or cross-staff stems
                            if (noteIndex > 0 || part.isPre2003Tab() || vStem.equals(STRINGS[36])
                                    || (entry.isNote() && note.isCrossStaff()))
                            {
                                useDefaultY = false;
                            }

                            stemPosition:
                            {
                                // Only the full version writes a stem position; the stemming Y
                                // over the staff's Y reduction is measured from the top staff line
                                // and scaled when the staff uses a Y adjustment.
                                if (useDefaultY && fx.isFullVersion())
                                {
                                    final MeasureMetrics metrics = measureMetrics[staff];
                                    final int top = metrics.getFipTopStaffLine();
                                    double yValue = stemming.getDefaultY() / metrics.getYReduction() - top;
                                    if (metrics.isUseAdjustY())
                                    {
                                        yValue *= metrics.getAdjustY();
                                    }

                                    // round to the nearest half tenth
                                    final double yTenths = yValue / Position.defaultEvpuFactor;
                                    final int yRounded = (int) Math.floor(yTenths);
                                    final double frac = yTenths - yRounded;
                                    // e.g. 12.3 tenths has fraction 0.3 and is written as 12.5;
                                    // 12.1 gives 12; 12.8 gives 13.
                                    if (frac <= 0.25)
                                    {
                                        xmlStem.setAttribute(STRINGS[12], Integer.toString(yRounded));
                                        if (!guard)
                                        {
                                            break stemPosition;
                                        }
                                    }

                                    if (frac >= 0.75)
                                    {
                                        xmlStem.setAttribute(STRINGS[12], Integer.toString(yRounded + 1));
                                        if (guard)
                                        {
                                            final double yv = yRounded + 0.5;
                                            formatter.setMaximumFractionDigits(1);
                                            xmlStem.setAttribute(STRINGS[12], formatter.format(yv));
                                        }
                                    }
                                    else
                                    {
                                        // formatter uses US number format, so the separator is a
                                        // point whatever the default locale, and one fraction
                                        // digit prints 12.5 as written.
                                        final double yv = yRounded + 0.5;
                                        formatter.setMaximumFractionDigits(1);
                                        xmlStem.setAttribute(STRINGS[12], formatter.format(yv));
                                    }
                                }
                            }

                            music.appendChild(xmlStem);
                        }
                    }

                    // NOTE HEAD
                    if (notehead != null && DomTools.getText(notehead).length() > 0)
                    {
                        // A notehead is written only when it has text, so an empty notehead from
                        // Notehead.createXml is dropped.
                        music.appendChild(notehead);
                    }

                    // STAFF
                    lastStatement = 14;
                    // Multi-staff parts write the staff number; a cross-staff note maps its slot
                    // to a staff by subtracting the start slot, e.g. start slot 5 and note slot 6
                    // gives staff 2.
                    if (staves > 1)
                    {
                        int displayStaffIndex = staff + 1;

                        if (entry.isNote() && note.isCrossStaff())
                        {
                            final int cc = crossStaffToSlot.get(note.getNoteID());
                            if (cc > 0)
                            {
                                displayStaffIndex = cc - part.getStartSlot() + 1;
                            }
                        }

                        DomTools.appendStaff(music, displayStaffIndex);
                    }

                    // A notations child may already exist; otherwise one is appended now and
                    // removed again below if nothing was added to it.
                    Element xmlNotations = DomTools.getFirstChild(music, STRINGS[25]);
                    if (xmlNotations == null)
                    {
                        xmlNotations = doc.createElement(STRINGS[25]);
                        music.appendChild(xmlNotations);
                    }

                    // TIED
                    lastStatement = 15;
                    // Tie notations appear only when the staff shows ties; special alterations may
                    // supply an orientation and, with metrics, a vertical start offset, scaled
                    // when the staff uses a Y adjustment.
                    if (part.isShowTies(staff))
                    {
                        if (isTieEnd)
                        {
                            final Element e = doc.createElement(STRINGS[56]);
                            e.setAttribute(STRINGS[31], STRINGS[55]);
                            String vTie = "";

                            if (entry.isSpecialAlts())
                            {
                                final TieMods sa = new TieModsEnd(fx);
                                if (sa.loadForNote(entry, note))
                                {
                                    vTie = sa.getOrientation();
                                    if (sa.getYstart() != 0 && useMetrics)
                                    {
                                        double ys = sa.getYstart();
                                        if (measureMetrics[staff].isUseAdjustY())
                                        {
                                            ys *= measureMetrics[staff].getAdjustY();
                                        }
                                        DomTools.addRelativeY(e, ys);
                                    }
                                }
                            }

                            if (vTie.length() > 0)
                            {
                                e.setAttribute(STRINGS[44], vTie);
                            }

                            xmlNotations.appendChild(e);
                        }

                        // The tie start is handled the same way but also falls back to an
                        // orientation from the stem.
                        if (isTieStart)
                        {
                            final Element e = doc.createElement(STRINGS[56]);
                            e.setAttribute(STRINGS[31], STRINGS[35]);
                            String vTie = "";

                            if (entry.isSpecialAlts())
                            {
                                final TieMods sa = new TieModsStart(fx);
                                if (sa.loadForNote(entry, note))
                                {
                                    vTie = sa.getOrientation();
                                    if (sa.getYstart() != 0 && useMetrics)
                                    {
                                        double ys = sa.getYstart();
                                        if (measureMetrics[staff].isUseAdjustY())
                                        {
                                            ys *= measureMetrics[staff].getAdjustY();
                                        }
                                        DomTools.addRelativeY(e, ys);
                                    }
                                }
                            }

                            tieOrientation:
                            {
                                if (vTie.length() > 0)
                                {
                                    e.setAttribute(STRINGS[44], vTie);
                                    if (!guard)
                                    {
                                        break tieOrientation;
                                    }
                                }

                                // orientation from the stem direction
                                if (tiesFollowStems)
                                {
                                    // A start tie without stored orientation follows the stem when
                                    // tiesFollowStems is set: STRINGS[16] gives STRINGS[26],
                                    // STRINGS[18] gives STRINGS[28]; whole notes and longer with
                                    // no written stem use the computed stem.
                                    String vStem2 = vStem;
                                    if (vStem2.length() == 0 && entry.getDura() >= 4096)
                                    {
                                        vStem2 = stemming.getFinaleStem();
                                    }
                                    if (vStem2.length() > 0)
                                    {
                                        if (vStem2.equals(STRINGS[16]))
                                        {
                                            e.setAttribute(STRINGS[44], STRINGS[26]);
                                            if (!guard)
                                            {
                                                break tieOrientation;
                                            }
                                        }
                                        if (vStem2.equals(STRINGS[18]))
                                        {
                                            e.setAttribute(STRINGS[44], STRINGS[28]);
                                        }
                                    }
                                }
                            }

                            xmlNotations.appendChild(e);
                        }
                    }

                    // GROUPED TUPLET
                    if (iGroup == 0)
                    {
                        // Tuplet notations are added once per entry, on the first note.
                        timeMod.appendXmlTuplets(xmlNotations, tgf, entryIndex, stemming.getFinaleStem(), part, staff);
                    }

                    // ENTRY BASED SMART SHAPES
                    if (entry.isSmartShapeDetail())
                    {
                        // Called for every chord note; loadEntryShape itself limits some shape
                        // kinds to the first or last note.
                        loadEntryShape(xmlNotations);
                    }

                    // SLUR direction details
                    if (iGroup == 0 && slurs.inUse() && fx.isFullVersion())
                    {
                        // Slur direction bookkeeping uses the written stem, or the computed one
                        // for hidden, empty or whole-and-longer stems; it runs once per entry and
                        // only in the full version.
                        String vert = vStem;
                        if (entry.getDura() >= 4096 || vert.equals(STRINGS[36]) || vert.length() == 0)
                        {
                            vert = stemming.getFinaleStem();
                        }
                        addSlurAutoDirectionDetails(vert, tgf.getInst());
                    }

                    // articulations and staff expressions
                    lastStatement = 16;
                    // Articulations and staff expressions are written for the first note only, and
                    // only when the part exports entry details for this layer and staff.
                    entryDetails:
                    {
                        if (iGroup == 0 && (entry.isArticulation() || entry.isStaffExprDetail()))
                        {
                            if (!part.isExportEntryDetails(layer, staff))
                            {
                                break entryDetails;
                            }

                            if (entry.isArticulation())
                            {
                                // Rhythmic-notation staves force the placement stem; other staves
                                // fall back to the computed stem.
                                String vStem2 = computeArticStemOverride();
                                if (vStem2.length() == 0)
                                {
                                    vStem2 = stemming.getFinaleStem();
                                }

                                loadArticulation(xmlNotations, vStem2);
                                articulationElement = DomTools.getFirstChild(xmlNotations, STRINGS[37]);
                            }

                            // Expressions insert their direction elements before this note
                            // element, which is already in the measure.
                            if (!entry.isStaffExprDetail())
                            {
                                break entryDetails;
                            }
                            loadStaffExpression(music, xmlNotations);
                            if (!guard)
                            {
                                break entryDetails;
                            }
                        }

                        // other notes of a chord get a copy of the first note's articulations
                        if (articulationElement != null)
                        {
                            // Later chord notes receive a deep copy of the first note's
                            // articulation element, so every member shows the same marks.
                            xmlNotations.appendChild(articulationElement.cloneNode(true));
                        }
                    }

                    // tablature
                    if (entry.isNote() && (part.isPre2003Tab()
                            || (version.GE(Version.FIN_2K3) && entry.isNoteDetail() && !part.isPercussionStaff())))
                    {
                        // String and fret are written for pre-2003 tab parts, and from FIN_2K3 on
                        // for note-detail entries on non-percussion staves.
                        loadTab(xmlNotations, Pitch.midiNote(pitchElement));
                    }

                    // An empty notations child is removed so no empty element remains.
                    final boolean notationsOn = xmlNotations.hasChildNodes();
                    if (!notationsOn)
                    {
                        music.removeChild(xmlNotations);
                    }

                    // LYRICS
                    lastStatement = 17;
                    boolean lyricsOn = false;
                    // isOutputInSystem is true only for the first entry of a measure that starts a
                    // system; lyrics are loaded once per entry.
                    final boolean isOutputInSystem = entryIndex == 0 && exporter.isFirstMeasureOnSystem(measureIndex);
                    if (iGroup == 0 && entry.isLyricDetail())
                    {
                        lyricsOn = Lyric.loadAll(fx, version, music, entry, part, tgfInst, isOutputInSystem,
                                measureMetrics[staff]);
                    }

                    // Old tab analysis receives only elements with something to place: notes,
                    // tuplets, notations or lyrics.
                    if (oldTab && (entry.isNote() || timeModElement != null || notationsOn || lyricsOn))
                    {
                        tab.add(music, entry.getElldur(), entryIndex, noteIndex);
                    }

                    if (guard)
                    {
                        break;
                    }
                }
            }

            // CHORD SYMBOLS
            lastStatement = 18;
            // Chord symbols are read by index until load fails; each one is inserted before the
            // entry's first element, so they need that element and entry-detail export to be on.
            if (entry.isChord() && lastEntry != null && part.isExportEntryDetails(layer, staff))
            {
                final Chord chord = new Chord(fx, version);
                boolean more = true;
                short index = 0;
                while (more)
                {
                    more = chord.load(entry.getEntnum(), index);
                    if (more)
                    {
                        final Element myChord = chord.createXml(doc, part, tgfInst, displayStaff, measureMetrics[staff]);
                        if (myChord != null)
                        {
                            measure.insertBefore(myChord, lastEntry);
                            if (oldTab)
                            {
                                tab.add(myChord, entry.getElldur());
                            }
                        }
                        index++;
                        if (guard)
                        {
                            return lastEntry;
                        }
                    }
                }
                return lastEntry;
            }

            return lastEntry;
        }
        catch (final Exception e)
        {
            // The message carries the section number reached and the entry number.
            throw new DoletRuntimeException(e, STRINGS[42] + lastStatement + STRINGS[30] + entry.getEntnum());
        }
    }


    /**
     * Load smart shapes attached to the current entry.
     */
    private void loadEntryShape(final Element xmlNotations)
    {
        // Processes the smart-shape marks of the current entry in two passes over the same
        // records, first for shapes ending here, then for shapes starting here, and clears the ID
        // pools that each pass touched.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            final SmartShapeEntMark s = new SmartShapeEntMark(fx);
            final SmartShape shape = new SmartShape(fx, version);
            // whichShapes and the table-name lists track what a single pass touched and are
            // cleared between passes.
            final IntIntHashMap whichShapes = new IntIntHashMap();
            final StringBooleanHashMap noteheadTableNamesSeen = new StringBooleanHashMap();
            final ArrayList tableNames = new ArrayList();

            boolean slursFound = false;
            boolean noteheads = false;
            boolean firstPass = true; // the first pass handles shape ends, the second one shape starts
            short n = 0;
            // When load fails in the first pass, the pass flag flips and n becomes -1, so the
            // increment at the bottom restarts at index 0; a failure in the second pass ends the
            // loop.
            while (true)
            {
                final boolean loaded = s.load(entry.getEntnum(), n);
                if (!loaded)
                {
                    if (!firstPass)
                    {
                        break;
                    }
                    firstPass = false;
                    n = -1;
                    // Between passes, the ID pools of slurs and notehead tables touched in pass
                    // one are cleared, unless the part uses pre-2003 tab or measure-based
                    // notations were found for the entry.
                    if (!part.isPre2003Tab() && !anyMeasureBasedNotation) // restore ids
                    {
                        if (slursFound)
                        {
                            slurs.clearIDs();
                        }

                        if (noteheads)
                        {
                            for (int index = 0, countj = tableNames.size(); index < countj; ++index)
                            {
                                final String tableName = (String) tableNames.get(index);
                                final OutputShapes t = part.getNoteheadShapeTable(tableName);
                                if (t != null)
                                {
                                    t.clearIDs();
                                }
                                if (guard)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    whichShapes.clear();
                    noteheadTableNamesSeen.clear();
                    tableNames.clear();
                    slursFound = false;
                    noteheads = false;
                }

                if (loaded || guard)
                {
                    // A shape number already seen in this pass is skipped, so several marks for
                    // one shape on the entry are handled once.
                    if (!whichShapes.containsKey(s.getShapeNum()) || guard)
                    {
                        whichShapes.put(s.getShapeNum(), 0);
                        // Only entry-based shapes are written. Types 0, 1, 8, 9, 15 and 16 go to
                        // loadSlur on the chord's first note; 25, 26 and 28 go to
                        // loadNoteheadShape on every note; 27 only on the last note.
                        if (shape.load(s.getShapeNum()) && shape.isEntryBased())
                        {
                            String tableName = "";
                            switch (shape.getShapeType())
                            {
                                case 0:
                                case 1:
                                case 8:
                                case 9:
                                case 15:
                                case 16:
                                    if (noteIndex != 0)
                                    {
                                        break;
                                    }
                                    loadSlur(shape, xmlNotations, firstPass);
                                    slursFound = true;
                                    if (!guard)
                                    {
                                        break;
                                    }
                                    // fall through
                                case 25:
                                case 26:
                                    tableName = loadNoteheadShape(shape, xmlNotations, firstPass);
                                    noteheads = true;
                                    if (!guard)
                                    {
                                        break;
                                    }
                                    // fall through
                                case 28:
                                    tableName = loadNoteheadShape(shape, xmlNotations, firstPass);
                                    noteheads = true;
                                    if (!guard)
                                    {
                                        break;
                                    }
                                    // fall through
                                case 27:
                                    // only on the last note of the entry
                                    if (noteIndex == entry.getNumNotes() - 1)
                                    {
                                        // An entry with one note has index 0 as its last note, so
                                        // type 27 is handled for it.
                                        tableName = loadNoteheadShape(shape, xmlNotations, firstPass);
                                        noteheads = true;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Each table name is recorded once per pass so its IDs can be cleared
                            // after the pass.
                            if (tableName.length() > 0 && !noteheadTableNamesSeen.containsKey(tableName))
                            {
                                noteheadTableNamesSeen.put(tableName, true);
                                tableNames.add(tableName);
                            }
                        }
                    }
                }

                n++;
                if (guard)
                {
                    break;
                }
            }

            // After the second pass the same clearing runs, this time regardless of measure-based
            // notations.
            if (!part.isPre2003Tab())
            {
                if (slursFound)
                {
                    slurs.clearIDs();
                }

                if (noteheads)
                {
                    for (int index = 0, countj = tableNames.size(); index < countj; ++index)
                    {
                        final String tableName = (String) tableNames.get(index);
                        final OutputShapes t = part.getNoteheadShapeTable(tableName);
                        if (t != null)
                        {
                            t.clearIDs();
                        }
                        if (guard)
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[103]);
        }
    }


    /**
     * load note head modifications for a note of an entry
     *
     * @return alternate note head, if specified, null otherwise
     */
    private Element loadNoteheadMods(final int iStaff, final boolean ortho)
    {
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // Computes the notehead size percent for the current note into noteheadPercent and
            // returns a replacement notehead when a note-level record asks for one.
            double resize = 1.0;
            boolean modType = false;

            Element altHead = null;

            // entry resize
            final Alter alter = new Alter(fx);
            // Entry-level resize comes from the Alter record; without one, the size stays at 100%.
            alterPercent:
            {
                if (!alter.load(entry.getEntnum()))
                {
                    break alterPercent;
                }

                // A stored percent of zero or less counts as 100.
                final short percent = (alter.getPercent() > 0 ? alter.getPercent() : (short) 100);

                if (entryBeam != null)
                {
                    // first note of a beam group sets the size for the group
                    if (initBeamNote)
                    {
                        // The first note of a beam group stores its percent in the beam for the
                        // notes after it; at 100 nothing is stored, and the group keeps the 100
                        // that load() set.
                        if (percent == 100)
                        {
                            break alterPercent;
                        }
                        entryBeam.setFirstNotePercent(percent);
                        resize = percent / 100.0;
                        modType = true;
                        if (!guard)
                        {
                            break alterPercent;
                        }
                    }

                    // Later notes of a group take the group's percent, not their own; e.g. a group
                    // started at 80% sizes each following note at 80% even if it has its own Alter
                    // record.
                    if (entryBeam.getFirstNotePercent() == 100)
                    {
                        break alterPercent;
                    }
                    resize = entryBeam.getFirstNotePercent() / 100.0;
                    modType = true;
                    if (!guard)
                    {
                        break alterPercent;
                    }
                }

                // Entries with no beam group use their own percent.
                if (percent != 100)
                {
                    resize = percent / 100.0;
                    modType = true;
                }
            }

            // note specific modifications
            if (note != null)
            {
                // Note-level resizes multiply: e.g. an entry at 80% and a note record at 50% give
                // 0.8 * 0.5 = 0.4, stored as 40. A nonzero font character also builds a
                // replacement notehead from its low byte.
                short index = 0;
                boolean more = true;
                final NoteheadMods s = new NoteheadMods(fx, version);
                while (more)
                {
                    if (!s.load(entry.getEntnum(), index))
                    {
                        more = false;
                        if (!guard)
                        {
                            continue;
                        }
                    }

                    if (s.getNoteID() == note.getNoteID())
                    {
                        if (s.getResizePercent() > 0)
                        {
                            resize *= s.getResizePercent() / 100.0;
                            modType = true;
                        }

                        if (s.getFontChar() != 0)
                        {
                            final short noteHeadChar = (short) (s.getFontChar() & 0xff);
                            String f2 = part.getNoteheadFont(iStaff);

                            if (s.isCustomFont())
                            {
                                f2 = fx.fontNumToName(s.getFontID());
                            }

                            altHead = Notehead.createXml(fx, doc, noteHeadChar, f2, entry.getDura(), ortho);
                        }
                        more = false;
                        if (!guard)
                        {
                            continue;
                        }
                    }
                    index++;
                    if (guard)
                    {
                        break;
                    }
                }
            }

            // noteheadPercent is read by loadEntry right after this call; it is 100 when nothing
            // changed the size.
            if (modType)
            {
                noteheadPercent = (int) Math.round(resize * 100.0);
                if (!guard)
                {
                    return altHead;
                }
            }

            noteheadPercent = 100;
            return altHead;
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[69]);
        }
    }


    /**
     * Load note head shapes.
     *
     * @return name of output shape table (tagname)
     */
    private String loadNoteheadShape(final SmartShape shape, final Element xmlNotations, final boolean more)
    {
        // Writes the start or end of a notehead smart shape on the current note and returns the
        // name of the output table it used, or an empty string when nothing was written.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            boolean block2 = false; // shape starts here
            boolean loadData = false; // shape ends here

            // Type 27 shapes cover a whole single-note entry, so its ends are matched by entry
            // number and measure; other types must also match the note ID.
            final boolean wholeEntry = shape.getShapeType() == 27;
            if (wholeEntry)
            {
                if (entry.getEntnum() == shape.getStartEduEntry() && entry.getNumNotes() == 1
                        && tgf.getMeas() == shape.getStartMeas())
                {
                    block2 = true;
                }
                if (entry.getEntnum() == shape.getEndEduEntry() && entry.getNumNotes() == 1
                        && tgf.getMeas() == shape.getEndMeas())
                {
                    loadData = true;
                }
            }
            if (!wholeEntry || (loadData && guard))
            {
                if (entry.getEntnum() == shape.getStartEduEntry() && note.getNoteID() == shape.getStartNoteID()
                        && tgf.getMeas() == shape.getStartMeas())
                {
                    block2 = true;
                }
                if (entry.getEntnum() == shape.getEndEduEntry() && note.getNoteID() == shape.getEndNoteID()
                        && tgf.getMeas() == shape.getEndMeas())
                {
                    loadData = true;
                }
            }

            if (!block2 && !loadData)
            {
                return "";
            }

            // the first pass handles ends, the second one starts
            if (more)
            {
                // With more set (first pass) only ends are handled; in the second pass only starts
                // that do not also end here, so a shape starting and ending on this entry is
                // written whole in the first pass.
                if (!loadData)
                {
                    return "";
                }
            }
            else
            {
                if (loadData || !block2)
                {
                    return "";
                }
            }

            // The tag's name selects the output table; a missing tag, table or slot for this shape
            // and display staff gives an empty result, which the caller takes as no table touched.
            final Element tag = shape.getNoteheadShapeTag(doc, loadData, exporter);
            if (tag == null)
            {
                return "";
            }

            final String tableName = tag.getTagName();
            final NoteOutputShapes t = part.getNoteheadShapeTable(tableName);
            if (t == null)
            {
                return "";
            }

            final int shapeIndex = t.getShapeIndex(shape.getCmper(), displayStaff);
            if (shapeIndex < 0)
            {
                return "";
            }

            // The table records metrics, entry, note and MIDI value at each end so the part has
            // both ends when it builds the shape.
            if (block2)
            {
                t.setStartEntryMetrics(shapeIndex, entryMetrics);
                t.setStartEntry(shapeIndex, entry);
                t.setStartNote(shapeIndex, note);
                t.setStartMidi(shapeIndex, fx.noteToMidi(note.getExnote(), (short) 0));
            }

            if (loadData)
            {
                t.setEndEntryMetrics(shapeIndex, entryMetrics);
                t.setEndEntry(shapeIndex, entry);
                t.setEndNote(shapeIndex, note);
                t.setEndMidi(shapeIndex, fx.noteToMidi(note.getExnote(), (short) 0));
            }

            // A start is loaded as an opening, anything else as a closing.
            if (block2)
            {
                part.loadNoteheadShape(xmlNotations, shape, tag, t, false, shapeIndex);
                if (guard)
                {
                    part.loadNoteheadShape(xmlNotations, shape, tag, t, true, shapeIndex);
                }
            }
            else
            {
                part.loadNoteheadShape(xmlNotations, shape, tag, t, true, shapeIndex);
            }

            if (!block2 || !loadData)
            {
                return tableName;
            }

            // the shape starts and ends on this entry: close it as well
            final int closingIndex = shapeIndex;
            // Closing within the same call needs the table to return the same slot for the shape;
            // a different slot leaves it open and the method returns empty.
            final int returnInt = t.getShapeIndex(shape.getCmper(), displayStaff);
            if ((returnInt >= 0) && closingIndex == returnInt)
            {
                final Element closingTag = shape.getNoteheadShapeTag(doc, loadData, exporter);
                part.loadNoteheadShape(xmlNotations, shape, closingTag, t, true, returnInt);
                return tableName;
            }

            return "";
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[19]);
        }
    }


    /**
     * Load a slur or other entry attached spanner.
     */
    private void loadSlur(final SmartShape shape, final Element xmlNotations, final boolean more)
    {
        // Records one end of a slur-type smart shape on the current entry in the slur table and
        // writes its notation, following the same two-pass rule as notehead shapes.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            boolean block2 = false; // shape starts here
            boolean loadData = false; // shape ends here

            // Start and end are matched by entry number and measure only, not by note.
            if (entry.getEntnum() == shape.getStartEduEntry() && tgf.getMeas() == shape.getStartMeas())
            {
                block2 = true;
            }
            if (entry.getEntnum() == shape.getEndEduEntry() && tgf.getMeas() == shape.getEndMeas())
            {
                loadData = true;
            }

            if (!block2 && !loadData)
            {
                return;
            }

            // the first pass handles ends, the second one starts
            if (more)
            {
                if (!loadData)
                {
                    return;
                }
            }
            else
            {
                if (loadData || !block2)
                {
                    return;
                }
            }

            // The pre-2003 tab flag is passed to getShapeIndex as its third argument.
            final boolean buggySlurNumberRecycling = part.isPre2003Tab();
            final int index = slurs.getShapeIndex(shape.getCmper(), displayStaff, buggySlurNumberRecycling);
            if (index < 0)
            {
                return;
            }

            // Stem used for slur placement: the written stem, or the computed one for whole notes
            // and longer and for hidden or empty stems.
            String vert = stemming.getXmlStem();
            if (entry.getDura() >= 4096 || vert.equals(STRINGS[36]) || vert.length() == 0)
            {
                vert = stemming.getFinaleStem();
            }

            // Each end records its system, instrument, layer, grace and cross-staff flags,
            // metrics, stem and note.
            if (block2)
            {
                slurs.setStartSystem(index, exporter.getWhichSystem(measureIndex));
                slurs.setStartInst(index, tgf.getInst());
                slurs.setStartLayer(index, tgf.getLayer());
                slurs.setStartGrace(index, entry.isGraceNote());
                slurs.setStartCrossStaff(index, entry.isCrossStaff());
                slurs.setStartEntryMetrics(index, entryMetrics);
                slurs.setStartStem(index, vert);
                slurs.setStartNote(index, note);
                slurs.setStartMeasureMetrics(index, measureMetrics[staff]);

                if ((visibleFrameLayers > 1) || entry.isV2() || entry.isV1Controller())
                {
                    slurs.setStartMultiVoice(index, true);
                }

                // When this staff's instrument is the shape's start instrument and no end
                // instrument has been set, the end instrument and system come from the shape's own
                // data, so both ends are filled before the other end is reached; the end branch
                // mirrors this.
                if (tgf.getInst() == shape.getStartInst() && slurs.getEndInst(index) == 0) // it isn't assigned
                {
                    slurs.setEndInst(index, shape.getEndInst());
                    slurs.setEndSystem(index, exporter.getWhichSystem(shape.getEndMeas()));
                }
            }
            if (loadData)
            {
                slurs.setEndSystem(index, exporter.getWhichSystem(measureIndex));
                slurs.setEndInst(index, tgf.getInst());
                slurs.setEndLayer(index, tgf.getLayer());
                slurs.setEndGrace(index, entry.isGraceNote());
                slurs.setEndCrossStaff(index, entry.isCrossStaff());
                slurs.setEndEntryMetrics(index, entryMetrics);
                slurs.setEndStem(index, vert);
                slurs.setEndNote(index, note);
                slurs.setEndMeasureMetrics(index, measureMetrics[staff]);

                if (tgf.getInst() == shape.getEndInst() && slurs.getStartInst(index) == 0) // it isn't assigned
                {
                    slurs.setStartInst(index, shape.getStartInst());
                    slurs.setStartSystem(index, exporter.getWhichSystem(shape.getStartMeas()));
                }
            }

            // Direction details are gathered only once slurs reports the slur complete.
            if (slurs.isDone(index))
            {
                addSlurAutoDirectionDetails(index, vert);
            }

            // Starts load as openings, anything else as closings; a slur starting and ending here
            // is closed straight after, using the index found again.
            if (block2)
            {
                part.loadSlur(xmlNotations, shape, false, index);
                if (guard)
                {
                    part.loadSlur(xmlNotations, shape, true, index);
                }
            }
            else
            {
                part.loadSlur(xmlNotations, shape, true, index);
            }

            if (!block2 || !loadData)
            {
                return;
            }

            // the shape starts and ends on this entry: close it as well
            final int startIndex = index;
            final int returnIndex = slurs.getShapeIndex(shape.getCmper(), displayStaff);
            if ((returnIndex >= 0) && startIndex == returnIndex)
            {
                if (slurs.isDone(returnIndex))
                {
                    addSlurAutoDirectionDetails(returnIndex, vert);
                }

                part.loadSlur(xmlNotations, shape, true, returnIndex);
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[67]);
        }
    }


    /**
     * Compute the vertical position of a note attached expression relative to the top staff line.
     */
    private double computeNoteAttachedDefaultY(final Expression e)
    {
        // Returns the vertical position of a note-attached expression relative to the top staff
        // line, chosen by the expression's vertical alignment code.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // gotVal marks results taken from a baseline offset; those get the baseline
            // adjustment, all others the entry adjustment.
            double result = 0.0;
            boolean gotVal = false; // result is a baseline offset

            final short systemIndex = exporter.getSystemNumber();
            final ExprBaselineAbove aboveAdjust = new ExprBaselineAbove(fx);
            final ExprBaselineBelow belowAdjust = new ExprBaselineBelow(fx);

            // Head and stem rectangles are divided by the staff's Y reduction before the top line
            // is subtracted.
            final double vFactor = measureMetrics[staff].getYReduction();
            final int t = measureMetrics[staff].getFipTopStaffLine();

            // Codes with guard clear: 1 and 2 the above and below baseline offsets, 5 and 6 the
            // outer head or stem edge, 7 and 8 that edge unless the baseline lies further out, 4
            // and 3 the bottom and top note, 0 zero as a baseline value; any other code gives 0
            // plus the entry adjustment.
            switch (e.getVertNoteAlign())
            {
                case 1:
                    result = aboveAdjust.getTotalOffset(systemIndex, tgfInst);
                    gotVal = true;
                    if (!guard)
                    {
                        break;
                    }
                    // fall through
                case 7:
                {
                    final int ao = aboveAdjust.getTotalOffset(systemIndex, tgfInst);
                    final double rv0 = entryMetrics.getStemRect().getTop() / vFactor;
                    result = Math.max(entryMetrics.getHeadRect().getTop() / vFactor, rv0) - t;
                    if (!(ao > result))
                    {
                        break;
                    }
                    result = ao;
                    gotVal = true;
                    if (!guard)
                    {
                        break;
                    }
                }
                // fall through
                case 5:
                {
                    final double rv0 = entryMetrics.getStemRect().getTop() / vFactor;
                    result = Math.max(entryMetrics.getHeadRect().getTop() / vFactor, rv0) - t;
                    if (!guard)
                    {
                        break;
                    }
                }
                // fall through
                case 2:
                    result = belowAdjust.getTotalOffset(systemIndex, tgfInst);
                    gotVal = true;
                    if (!guard)
                    {
                        break;
                    }
                    // fall through
                case 8:
                {
                    final int ao = belowAdjust.getTotalOffset(systemIndex, tgfInst);
                    final double rv0 = entryMetrics.getStemRect().getBottom() / vFactor;
                    // The below case takes the lower head or stem edge and is replaced by the
                    // below offset when that is smaller.
                    result = Math.min(entryMetrics.getHeadRect().getBottom() / vFactor, rv0) - t;
                    if (!(ao < result))
                    {
                        break;
                    }
                    result = ao;
                    gotVal = true;
                    if (!guard)
                    {
                        break;
                    }
                }
                // fall through
                case 6:
                {
                    final double rv0 = entryMetrics.getStemRect().getBottom() / vFactor;
                    result = Math.min(entryMetrics.getHeadRect().getBottom() / vFactor, rv0) - t;
                    if (!guard)
                    {
                        break;
                    }
                }
                // fall through
                case 4:
                {
                    double center;
                    // For notes, codes 4 and 3 use the bottom or top note from the metrics; rests
                    // use the head's vertical center.
                    if (entry.isNote())
                    {
                        center = entryMetrics.getBottomNote();
                        if (guard)
                        {
                            center = entryMetrics.getHeadRect().getVertCenter() / vFactor;
                        }
                    }
                    else
                    {
                        center = entryMetrics.getHeadRect().getVertCenter() / vFactor;
                    }
                    result = center - t;
                    if (!guard)
                    {
                        break;
                    }
                }
                // fall through
                case 3:
                {
                    double center;
                    if (entry.isNote())
                    {
                        center = entryMetrics.getTopNote();
                        if (guard)
                        {
                            center = entryMetrics.getHeadRect().getVertCenter() / vFactor;
                        }
                    }
                    else
                    {
                        center = entryMetrics.getHeadRect().getVertCenter() / vFactor;
                    }
                    result = center - t;
                    if (!guard)
                    {
                        break;
                    }
                }
                // fall through
                case 0:
                    // Code 0 leaves result at 0, so only the baseline adjustment is added.
                    gotVal = true;
                    break;
                default:
                    break;
            }

            if (gotVal)
            {
                result += e.getNoteYadjustBaseline();
                if (!guard)
                {
                    return result;
                }
            }

            result += e.getNoteYadjustEntry();
            return result;
        }
        catch (final Exception ex)
        {
            throw new DoletRuntimeException(ex, STRINGS[97]);
        }
    }


    /**
     * Determine the stem direction override from the staff settings.
     */
    private String computeXmlStemOverride(final String firstStem)
    {
        // Returns the stem value the staff settings force on every entry, or an empty string when
        // the staff forces nothing; stemming uses it as the override.
        try
        {
            final StaffSpec staffD = part.getStaffSpec(staff);
            boolean stemsAlwaysUp = staffD.isStemDirAlwaysUp();
            boolean stemsAlwaysDown = staffD.isStemDirAlwaysDown();
            // Alternate notation 2 replaces the staff's always-up and always-down flags with its
            // rhythmic upstem setting, so exactly one of them is set.
            if (staffD.getAltNotation() == 2)
            {
                stemsAlwaysUp = staffD.isRhythmicUpstem();
                stemsAlwaysDown = !stemsAlwaysUp;
            }

            final boolean stemsOff = !staffD.isShowStems();
            // Hidden stems take precedence over every other setting.
            if (stemsOff)
            {
                return STRINGS[36];
            }

            if (stemsAlwaysUp || stemsAlwaysDown)
            {
                // exception for more than one visible layer with a layer stem setting
                if (visibleFrameLayers >= 2 && firstStem.length() != 0)
                {
                    // e.g. a staff forcing stems up with two visible layers and a non-empty layer
                    // default stem gives no override.
                    return "";
                }

                if (stemsAlwaysUp)
                {
                    return STRINGS[16];
                }

                if (stemsAlwaysDown)
                {
                    return STRINGS[18];
                }
            }
            // An empty result means the staff forces no direction.
            return "";
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[100]);
        }
    }


    /**
     * Determine the stem direction used for articulation placement on rhythmic notation staves.
     */
    private String computeArticStemOverride()
    {
        try
        {
            // Only alternate notation 2 forces a placement stem, taken from its rhythmic upstem
            // setting; other staves return empty and loadEntry falls back to the computed stem.
            final StaffSpec staffD = part.getStaffSpec(staff);
            if (staffD.getAltNotation() != 2)
            {
                return "";
            }

            return staffD.isRhythmicUpstem() ? STRINGS[16] : STRINGS[18];
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[17]);
        }
    }


    /**
     * Interpolate the horizontal offset of a position between two entry positions.
     */
    private double interpolateRelativeX(
            final int atEdu,
            final int startEdu, final int endEdu,
            final boolean attachToPrevious, final int iStaff)
    {
        // Returns a horizontal offset for a position lying between two entry positions, measured
        // from the entry it attaches to, using beat chart positions and the staff's horizontal
        // scaling.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // is there no segment here or are we unable to calculate
            if (startEdu == endEdu || atEdu < startEdu || atEdu > endEdu || measureMetrics[iStaff] == null)
            {
                return 0.0;
            }

            // A position at the attached end itself needs no offset: the start when attaching to
            // the previous entry, the end otherwise.
            if (attachToPrevious && atEdu == startEdu || !attachToPrevious && atEdu == endEdu)
            {
                return 0.0;
            }

            int edu1 = startEdu;
            int edu2 = endEdu;

            // narrow the range with the closest beat chart position
            final int edu1B = beatChart.closestEdu(atEdu);
            // A beat chart position strictly inside the range narrows it: it becomes the end when
            // attaching back and it lies after atEdu, or the start when attaching forward and it
            // lies before atEdu.
            if (edu1B > startEdu && edu1B < endEdu)
            {
                final boolean after = attachToPrevious && edu1B > atEdu;
                if (after)
                {
                    edu2 = edu1B;
                }

                if (!after || guard)
                {
                    if (!attachToPrevious && edu1B < atEdu)
                    {
                        edu1 = edu1B;
                    }
                }
            }

            // The EDU bounds are converted to horizontal positions through the beat chart.
            final int e1 = beatChart.closestEvpuFromEdu(edu1);
            final int e2 = beatChart.closestEvpuFromEdu(edu2);

            double t0;
            // Attaching back measures the fraction from the start (0..1), attaching forward from
            // the end (-1..0); e.g. range 0..1024 mapped to 0..200, atEdu 256, percent 10000,
            // adjustment 1 gives 0.25 * 200 = 50 back, or -0.75 * 200 = -150 forward.
            if (attachToPrevious)
            {
                t0 = (double) (atEdu - edu1) / (edu2 - edu1);
                if (guard)
                {
                    t0 = (double) (atEdu - edu2) / (edu2 - edu1);
                }
            }
            else
            {
                t0 = (double) (atEdu - edu2) / (edu2 - edu1);
            }

            return t0 * (e2 - e1) * (measureMetrics[iStaff].getHorzPercent() / 10000.0)
                    * measureMetrics[iStaff].getAdjustX();
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[104]);
        }
    }


    /**
     * Load the staff expressions attached to the current entry.
     *
     * @param xmlNote - note element the directions are inserted before
     * @param xmlNotations - notations element of the note
     */
    private void loadStaffExpression(final Element xmlNote, final Element xmlNotations)
    {
        // Writes each staff expression attached to the current entry: its direction goes before
        // the note, its notation parts go into the note's notations and any sound element is
        // placed with them.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            final StaffExpression staffEntry = new StaffExpression(fx);
            // Records are read by index until load fails, which returns from the method.
            for (short index = 0; true; ++index)
            {
                Element xml = null;
                Element got = null;
                Element soundXml = null;

                if (!staffEntry.load(entry.getEntnum(), index))
                {
                    return;
                }

                MusicText musicText = null;
                Expression expression;

                // A shape expression whose definition is all text becomes music text; otherwise
                // only its playback element is used.
                if (!staffEntry.isTextObject())
                {
                    // shape expression
                    final ShapeExpression shape = new ShapeExpression(fx, version);
                    if (shape.load(staffEntry.getDynumber()))
                    {
                        final Shape s = new Shape(fx);
                        if (s.load(shape.getShapedef()) && s.isAllText())
                        {
                            musicText = new MusicText(fx, version);
                            musicText.createXml(doc, shape, false);
                        }

                        if (musicText == null)
                        {
                            soundXml = shape.createPlayback(doc);
                        }
                    }

                    expression = shape;
                }
                else
                {
                    // text expression, cached by expression number
                    final Map noteTextExpressions = exporter.getNoteTextExpressions();
                    final String hashKey = Short.toString(staffEntry.getDynumber());
                    // Text expressions are built once per expression number and kept in the
                    // exporter's map; on a cache hit the expression is still loaded so its
                    // placement data is available below.
                    musicText = (MusicText) noteTextExpressions.get(hashKey);

                    final TextExpression text = new TextExpression(fx, version);

                    if (musicText == null)
                    {
                        musicText = new MusicText(fx, version);
                        if (text.load(staffEntry.getDynumber()))
                        {
                            musicText.createXml(doc, text, false);
                            noteTextExpressions.put(hashKey, musicText);
                            if (guard)
                            {
                                text.load(staffEntry.getDynumber());
                            }
                        }
                    }
                    else
                    {
                        text.load(staffEntry.getDynumber());
                    }

                    expression = text;
                }

                // Music text supplies the direction, the notations and the sound element; its
                // sound replaces any shape playback element.
                if (musicText != null)
                {
                    xml = musicText.getDirection();
                    got = musicText.getNotations();
                    soundXml = musicText.getSound();
                }

                if (xml != null || got != null)
                {
                    // Offsets start from the record's line and position adds, with the
                    // expression's default note X added to X.
                    double relY = staffEntry.getLineadd();
                    double relX = staffEntry.getPosadd() + expression.getDefaultNoteX();

                    // With metrics the note-attached Y from computeNoteAttachedDefaultY is added
                    // and both offsets are scaled by the staff adjustments; without metrics the
                    // expression's default note Y is added instead.
                    if (useMetrics)
                    {
                        relY = (relY + computeNoteAttachedDefaultY(expression)) * measureMetrics[staff].getAdjustY();
                        relX *= measureMetrics[staff].getAdjustX();
                        if (guard)
                        {
                            relY += expression.getDefaultNoteY();
                        }
                    }
                    else
                    {
                        relY += expression.getDefaultNoteY();
                    }

                    // Both offsets are rounded to whole tenths through defaultEvpuFactor.
                    final int relativeDisplacementInTenths = (int) Math.round(relY / Position.defaultEvpuFactor);
                    final int relXInTenths = (int) Math.round(relX / Position.defaultEvpuFactor);

                    // direction element goes before the note
                    if (xml != null)
                    {
                        // The cached direction is deep-copied before any change, so the cached
                        // element stays as built for later entries.
                        xml = (Element) xml.cloneNode(true);

                        // A Y at or above zero sets STRINGS[6] to STRINGS[7]; a negative Y sets
                        // STRINGS[11].
                        if (relY >= 0.0)
                        {
                            xml.setAttribute(STRINGS[6], STRINGS[7]);
                            if (guard)
                            {
                                xml.setAttribute(STRINGS[6], STRINGS[11]);
                            }
                        }
                        else
                        {
                            xml.setAttribute(STRINGS[6], STRINGS[11]);
                        }

                        if (useMetrics)
                        {
                            // Font sizes follow the staff scaling only when the text has no fixed
                            // portion.
                            if (measureMetrics[staff].isUseAdjustY() && !musicText.isIncludesFixedPortion())
                            {
                                DomTools.scaleFontSize(xml, measureMetrics[staff].getAdjustY());
                            }

                            DomTools.addDirectionPosition(xml, relXInTenths, relativeDisplacementInTenths, false);

                            if (guard)
                            {
                                DomTools.addDirectionXPosition(xml, relXInTenths, false);
                            }
                        }
                        else
                        {
                            DomTools.addDirectionXPosition(xml, relXInTenths, false);
                        }

                        // move this part of the direction into the notations of the note
                        final Element directionType = DomTools.getFirstOfAll(xml, STRINGS[13]);
                        if (directionType != null)
                        {
                            if (relY >= 0.0)
                            {
                                directionType.setAttribute(STRINGS[6], STRINGS[7]);
                                if (guard)
                                {
                                    directionType.setAttribute(STRINGS[6], STRINGS[11]);
                                }
                            }
                            else
                            {
                                directionType.setAttribute(STRINGS[6], STRINGS[11]);
                            }

                            // Horizontal offsets smaller than 5 tenths in magnitude are not
                            // written.
                            if (Math.abs(relXInTenths) >= 5)
                            {
                                directionType.setAttribute(STRINGS[15], Integer.toString(relXInTenths));
                            }

                            if (useMetrics)
                            {
                                directionType.setAttribute(STRINGS[12], Integer.toString(relativeDisplacementInTenths));
                            }

                            // After the direction type moves into the note's notations, an emptied
                            // parent is removed, and a direction left with no children is dropped.
                            final Element parent = (Element) directionType.getParentNode();
                            parent.removeChild(directionType);
                            xmlNotations.appendChild(directionType);
                            if (!parent.hasChildNodes())
                            {
                                xml.removeChild(parent);
                            }
                            if (!xml.hasChildNodes())
                            {
                                xml = null;
                            }
                        }

                        if (xml != null)
                        {
                            DomTools.appendStaff(xml, displayStaff);
                        }
                    }

                    // notations go into the note
                    if (got != null)
                    {
                        // The same font scaling rule applies to the notations part.
                        if (useMetrics && measureMetrics[staff].isUseAdjustY() && !musicText.isIncludesFixedPortion())
                        {
                            DomTools.scaleFontSize(got, measureMetrics[staff].getAdjustY());
                        }

                        // Each notations child is copied into the note's notations; STRINGS[0],
                        // STRINGS[9] and STRINGS[14] children also give each of their marks the
                        // horizontal offset when it is at least 5 tenths.
                        final NodeList children = got.getChildNodes();
                        for (int i = 0, count = children.getLength(); i < count; ++i)
                        {
                            final Element child = (Element) children.item(i);
                            if (Math.abs(relXInTenths) >= 5)
                            {
                                final String tagName = child.getTagName();
                                if (tagName.equals(STRINGS[0]) || tagName.equals(STRINGS[9])
                                        || tagName.equals(STRINGS[14]))
                                {
                                    final NodeList marks = child.getChildNodes();
                                    for (int j = 0, countj = marks.getLength(); j < countj; ++j)
                                    {
                                        ((Element) marks.item(j)).setAttribute(STRINGS[15],
                                                Integer.toString(relXInTenths));
                                        if (guard)
                                        {
                                            break;
                                        }
                                    }
                                }
                            }
                            xmlNotations.appendChild(child.cloneNode(true));
                            if (guard)
                            {
                                break;
                            }
                        }
                    }

                    if (soundXml != null)
                    {
                        // When a direction or notations exist, the sound element is copied before
                        // the edits below.
                        soundXml = (Element) soundXml.cloneNode(true);
                    }
                }

                if (soundXml != null)
                {
                    // A sound carrying STRINGS[5] sets the exporter's any-tempo flag.
                    if (soundXml.hasAttribute(STRINGS[5]))
                    {
                        exporter.setAnyTempo(true);
                    }

                    // instruments
                    final Element instruments = DomTools.getFirstChild(soundXml, STRINGS[10]);
                    if (instruments != null)
                    {
                        // On percussion staves the instruments child is removed, and the sound is
                        // dropped when that leaves it with no attributes or children.
                        if (part.isPercussionStaff())
                        {
                            soundXml.removeChild(instruments);
                            if (!soundXml.hasAttributes() && !soundXml.hasChildNodes())
                            {
                                soundXml = null;
                            }
                        }
                        else
                        {
                            // Other staves set STRINGS[4] on the instruments child from the part's
                            // expression instruments; display staff 0 and 1 both map to staff 0.
                            final int expressionStaff = displayStaff == 0 ? 0 : displayStaff - 1;
                            final String ids = part.getExpressionInstruments(expressionStaff);
                            if (ids != null)
                            {
                                DomTools.setTextAttribute(instruments, STRINGS[4], ids, true);
                            }

                            DomTools.setTextAttribute(instruments, STRINGS[4],
                                    part.getExpressionInstruments(expressionStaff), true);
                        }
                    }
                }

                // The sound goes inside the direction when there is one; otherwise it is inserted
                // alone before the note.
                if (xml != null)
                {
                    if (soundXml != null)
                    {
                        xml.appendChild(soundXml);
                    }

                    measure.insertBefore(xml, xmlNote);
                    if (oldTab)
                    {
                        tab.add(xml, entry.getElldur());
                    }
                }
                if (xml == null || (oldTab && guard))
                {
                    // sound-only element
                    if (soundXml != null)
                    {
                        measure.insertBefore(soundXml, xmlNote);
                        if (oldTab)
                        {
                            tab.add(soundXml, entry.getElldur());
                        }
                    }
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[8]);
        }
    }


    /**
     * Load string and fret for the current note.
     *
     * @param xmlNotations -- notation parent element in which tabs may be added
     * @param midiPitch -- note pitch
     * @return true if string and fret were found
     */
    private boolean loadTab(final Element xmlNotations, final short midiPitch)
    {
        // Writes string and fret for the current note into the technical group of its notations
        // and returns whether they were found.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            boolean found = false;
            int guitarString = 0;
            int fretNumber = 0;

            // old tab uses one staff per string
            final boolean pre2003Tab = part.isPre2003Tab();
            if (pre2003Tab)
            {
                // Pre-2003 tab uses the staff index as the string, and the fret is the MIDI pitch
                // minus that string's tuning; e.g. pitch 64 on a string tuned to 59 gives fret 5.
                guitarString = staff + 1; // 1-relative string number
                fretNumber = midiPitch - part.getStringTuning(guitarString - 1);
                found = true;
            }

            if (!pre2003Tab || guard)
            {
                // From FIN_2K3 on, tablature records are scanned for the current note's ID; the
                // fret also subtracts the capo, e.g. pitch 64, tuning 59, capo 2 gives fret 3.
                if (version.GE(Version.FIN_2K3))
                {
                    final TablatureMods s = new TablatureMods(fx);
                    short index = 0;
                    while (true)
                    {
                        // The loop ends once a match is found or no record is left.
                        if (found || !s.load(entry.getEntnum(), index) && !guard)
                        {
                            break;
                        }

                        if (s.getNoteID() == note.getNoteID())
                        {
                            guitarString = s.getStringNumber();
                            fretNumber = midiPitch - part.getStringTuning(guitarString - 1) - part.getCapo();
                            found = true;
                            if (!guard)
                            {
                                continue;
                            }
                        }
                        index++;
                        if (guard)
                        {
                            break;
                        }
                    }
                }
            }

            // String and fret are added to an existing technical group of the notations, or to a
            // new one appended to it.
            if (found)
            {
                Element tech = DomTools.getFirstChild(xmlNotations, STRINGS[14]);
                if (tech == null)
                {
                    tech = doc.createElement(STRINGS[14]);
                    xmlNotations.appendChild(tech);
                }

                tech.appendChild(DomTools.createTextElement(doc, STRINGS[82], guitarString));
                tech.appendChild(DomTools.createTextElement(doc, STRINGS[81], fretNumber));
            }
            return found;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[80]);
        }
    }


    /**
     * Put the given clef at the start of the measure, replacing an initial clef if present.
     */
    private void resetInitialClef(final Element newClef, final int iStaff)
    {
        // Places the given clef at the measure start: replacing or adding a clef in a leading
        // attributes group when one sits at the start, or else creating a new group there.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // A null clef means no change, so nothing is done.
            if (newClef == null)
            {
                return;
            }

            // usable only if just certain elements precede it
            Element attributes = DomTools.getFirstChild(measure, STRINGS[77]);
            if (attributes != null)
            {
                Element test = attributes;
                boolean more = true;
                // Walks back from the first STRINGS[77] child: STRINGS[75] siblings are skipped,
                // STRINGS[76] siblings only when their STRINGS[72] equals STRINGS[73]; any other
                // sibling means the group is not at the start and a new one is made.
                while (more)
                {
                    test = DomTools.previousElementSibling(test);
                    if (test == null)
                    {
                        more = false;
                        if (!guard)
                        {
                            continue;
                        }
                    }
                    if (test.getTagName().equals(STRINGS[75]))
                    {
                        more = true;
                        if (!guard)
                        {
                            continue;
                        }
                    }
                    if (test.getTagName().equals(STRINGS[76]))
                    {
                        more = test.getAttribute(STRINGS[72]).equals(STRINGS[73]);
                        if (!more)
                        {
                            attributes = null;
                        }
                        continue;
                    }
                    attributes = null;
                    more = false;
                }
            }

            if (attributes != null)
            {
                // replace the initial clef
                Element initialClef;
                // Multi-staff parts replace the clef for the given display staff; single-staff
                // parts, passing 0, replace the first clef.
                if (iStaff > 0)
                {
                    initialClef = DomTools.getFirstChildWithAttr(attributes, STRINGS[74], STRINGS[78], iStaff);
                }
                else
                {
                    initialClef = DomTools.getFirstChild(attributes, STRINGS[74]);
                }

                if (initialClef != null)
                {
                    attributes.replaceChild(newClef, initialClef);
                    if (guard)
                    {
                        attributes.insertBefore(newClef, DomTools.getClefInsertPoint(attributes));
                    }
                }
                else
                {
                    // With no clef to replace, the new one goes where DomTools places clefs in the
                    // group.
                    attributes.insertBefore(newClef, DomTools.getClefInsertPoint(attributes));
                }
                if (!guard)
                {
                    return;
                }
            }

            // new element at the start of the measure, after leading elements
            final Element parent = doc.createElement(STRINGS[77]);

            // The new group goes after at most two leading elements that are the first matching
            // STRINGS[76] or STRINGS[75] child; a null insert point appends, as the DOM defines.
            Element insertPoint = DomTools.getFirstChild(measure);
            final Element attributesDirection = DomTools.getFirstChildWithAttr(measure, STRINGS[76], STRINGS[72],
                    STRINGS[73]);
            final Element attributesAnother = DomTools.getFirstChild(measure, STRINGS[75]);

            if (insertPoint != null && (insertPoint == attributesDirection || insertPoint == attributesAnother))
            {
                insertPoint = DomTools.nextElementSibling(insertPoint);
                if (insertPoint != null && (insertPoint == attributesDirection || insertPoint == attributesAnother))
                {
                    insertPoint = DomTools.nextElementSibling(insertPoint);
                }
            }

            measure.insertBefore(parent, insertPoint);
            parent.appendChild(newClef);
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[71]);
        }
    }


    /**
     * Merge the content of all ornament groups of a note into the first one.
     */
    private void removeDuplicateOrnaments(final Element note)
    {
        // Merges every ornament group in the note into the first one and removes the emptied
        // groups.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            final NodeList ornaments = note.getElementsByTagName(STRINGS[0]);
            final int count = ornaments.getLength();
            // Fewer than two groups need no merge.
            if (count < 2)
            {
                return;
            }

            Element firstOrnament = null;
            Element firstArticulation = null;

            for (int index = 0; index < count; ++index)
            {
                boolean merge = index != 0;
                if (index == 0)
                {
                    firstOrnament = (Element) ornaments.item(index);

                    // When the first group has one child, its first STRINGS[2] child becomes the
                    // insertion point; otherwise firstArticulation stays null and inserted
                    // children are appended.
                    if (firstOrnament.getChildNodes().getLength() == 1)
                    {
                        firstArticulation = DomTools.getFirstChild(firstOrnament, STRINGS[2]);
                        merge = guard;
                    }
                }

                if (merge)
                {
                    // each merged ornament leaves the live list, so the next one is always the second
                    final Element nextOrnament = (Element) ornaments.item(1);
                    final NodeList children = nextOrnament.getChildNodes();
                    for (int j = 0, countj = children.getLength(); j < countj; ++j)
                    {
                        final Node nextArticulation = children.item(j);
                        boolean movedElement = false;

                        if (nextArticulation.getNodeType() == Node.ELEMENT_NODE)
                        {
                            movedElement = ((Element) nextArticulation).getTagName().equals(STRINGS[2]);
                        }

                        // STRINGS[2] children are appended to the end of the first group; other
                        // children are inserted before firstArticulation.
                        if (movedElement)
                        {
                            firstOrnament.appendChild(nextArticulation.cloneNode(true));

                            if (guard)
                            {
                                firstOrnament.insertBefore(nextArticulation.cloneNode(true), firstArticulation);
                            }
                        }
                        else
                        {
                            firstOrnament.insertBefore(nextArticulation.cloneNode(true), firstArticulation);
                        }
                        if (guard)
                        {
                            break;
                        }
                    }

                    // The merged group is removed, and its parent as well when that leaves it
                    // empty.
                    final Node parent = nextOrnament.getParentNode();
                    parent.removeChild(nextOrnament);
                    if (!parent.hasChildNodes())
                    {
                        parent.getParentNode().removeChild(parent);
                    }
                }
                if (guard)
                {
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[1]);
        }
    }


    /**
     * Compute and set the width of the measure from the metrics of the given staff.
     *
     * @return true if the width was set
     */
    private boolean setMeasureWidth(final int iStaff)
    {
        // Computes the measure's width in tenths from page positions and staff metrics, stores it
        // in the exporter and on the measure, and updates the left and right edges the next
        // measure builds on.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            boolean noLeft = false;
            double left = 0.0;
            final boolean firstMeasureOnSystem = exporter.isFirstMeasureOnSystem(measureIndex);
            boolean lastMeasureOnSystem = exporter.isLastMeasureOnSystem(measureIndex);
            // A measure starting a multimeasure rest counts as last on the system when the measure
            // before the rest's stop-before measure ends the system.
            if (!lastMeasureOnSystem && exporter.isStartsMultimeasureRest(measureIndex))
            {
                final MultimeasureRest rest = new MultimeasureRest(fx);
                if (rest.load(measureIndex) && rest.getStopBefore() > 0
                        && exporter.isLastMeasureOnSystem(rest.getStopBefore() - 1))
                {
                    lastMeasureOnSystem = true;
                }
            }

            double right = 0.0;
            if (firstMeasureOnSystem || lastMeasureOnSystem)
            {
                final PageSpec spec = new PageSpec(fx);
                final StaffSystemSpec systemSpec = new StaffSystemSpec(fx, version);
                boolean load = spec.load(exporter.getPageNumber());
                if (load)
                {
                    load = systemSpec.load(exporter.getSystemNumber());
                }

                if (firstMeasureOnSystem)
                {
                    if (load)
                    {
                        // left is the page's left margin plus the system's left offset times the
                        // page scaling factor, and is stored as the measure left used for
                        // default-x.
                        left = spec.getMargLeft() + systemSpec.getLeft() * Position.getPageScalingFactor();
                        exporter.setMeasureLeft(measureIndex, left);
                        if (guard)
                        {
                            left = -1.0;
                            noLeft = true;
                        }
                    }
                    else
                    {
                        // Without page or system specs the first measure of a system has no usable
                        // left edge.
                        left = -1.0;
                        noLeft = true;
                    }
                }

                // right is page width plus right margin plus the scaled system right offset.
                if (lastMeasureOnSystem && load)
                {
                    right = spec.getWidth() + spec.getMargRight() + systemSpec.getRight() * Position.getPageScalingFactor();
                }
            }

            if (!firstMeasureOnSystem)
            {
                // Other measures start where the previous one ended; zero or less means that edge
                // is unknown.
                left = exporter.getLastMeasureRight();
                if (left <= 0.0)
                {
                    noLeft = true;
                    if (guard)
                    {
                        exporter.setMeasureLeft(measureIndex, left);
                    }
                }
                else
                {
                    exporter.setMeasureLeft(measureIndex, left);
                }
            }

            final MeasureMetrics metrics = measureMetrics[iStaff];
            // Missing metrics or a zero X reduction stop here, before it is used as a divisor.
            if (metrics == null || metrics.getXReduction() == 0.0)
            {
                return false;
            }

            if (right <= 0.0)
            {
                // Without a system right edge, right is the frame right plus back-repeat width
                // plus right barline width, times the X reduction.
                right = (metrics.getFipRight() + metrics.getBackRepWidth() + exporter.getRightBarlineWidth(measureIndex))
                        * metrics.getXReduction();
            }

            // The right edge is kept for the next measure only when the metrics report a positive
            // width.
            if (metrics.getMeWidth() > 0)
            {
                exporter.setLastMeasureRight(right);
            }

            if (noLeft || right <= 0.0)
            {
                return false;
            }

            // width in tenths
            final int width = (int) Math.round((right - left) / metrics.getXReduction() * metrics.getAdjustX() / Position.defaultEvpuFactor);
            // e.g. left 1000, right 2000, X reduction 2, adjustment 1 and a defaultEvpuFactor of 5
            // give round(1000 / 2 / 5) = 100; a result of zero or less writes nothing.
            if (width <= 0)
            {
                return false;
            }

            // Stored in the exporter so later calls for this measure find it, and on the measure
            // as STRINGS[59].
            exporter.setMeasureWidth(measureIndex, width);
            measure.setAttribute(STRINGS[59], Integer.toString(width));
            return true;
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[70]);
        }
    }


    /**
     * Set the width of a measure without entries, using a temporary rest to get metrics.
     *
     * @return true if the width was set
     */
    private boolean setEmptyMeasureWidth(final int iStaff, final short slot)
    {
        // Sets the width of a measure whose staff has no entries to measure from, inserting a
        // temporary rest to obtain metrics when needed; returns whether a width was set.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // Without metrics, the previous right edge is set to -1 at the end, so the next
            // measure finds no left edge.
            if (useMetrics)
            {
                // A width already found for this measure is reused.
                final int measureWidth = exporter.getMeasureWidth(measureIndex);
                if (measureWidth > 0)
                {
                    measure.setAttribute(STRINGS[59], Integer.toString(measureWidth));
                    return true;
                }

                // Inside a multimeasure rest STRINGS[59] is set empty, and the measure left is
                // taken from the previous right edge when that is known.
                if (exporter.isInMultimeasureRest(measureIndex))
                {
                    measure.setAttribute(STRINGS[59], "");
                    final double lastMeasureRight = exporter.getLastMeasureRight();
                    if (lastMeasureRight >= 0.0)
                    {
                        exporter.setMeasureLeft(measureIndex, lastMeasureRight);
                        return true;
                    }
                    return false;
                }

                if (measureMetrics[iStaff] == null)
                {
                    // With no metrics for the staff, the layer-0 frame is loaded; any entries
                    // there mean this is not an empty measure and nothing is done.
                    tgf.load(InstrumentUsed.GLOBAL, slot, measureIndex, (short) 0, true);
                    if (tgf.getNumEntries() > 0)
                    {
                        return false;
                    }

                    // insert a temporary floating rest to get the measure metrics
                    tgf.insertEntry((short) 0, (short) 1);
                    // A temporary 128-EDU floating rest is saved so metrics can be read; it is
                    // deleted and saved again after setMeasureWidth, and the frame is freed.
                    final Entry restEntry = tgf.getEntry(0);
                    restEntry.setSetBit(true);
                    restEntry.setEntrySorted(true);
                    restEntry.setDura((short) 128);
                    restEntry.setFloatRest(true);
                    tgf.saveAndReload();

                    final EntryMetrics[] metrics = new EntryMetrics[1];
                    metrics[0] = new EntryMetrics(fx);
                    measureMetrics[iStaff] = new MeasureMetrics(fx);
                    fx.getTgfEntryMetrics(tgf, metrics, measureMetrics[iStaff], true);
                    measureMetrics[iStaff].computeReductions();
                    final boolean widthSet = setMeasureWidth(iStaff);

                    tgf.deleteEntry((short) 0, (short) 1);
                    tgf.saveAndReload();
                    tgf.free();

                    // Page text is checked when the width was set, or for the first part on a new
                    // page even without a width; otherwise the result returns at once.
                    final boolean newPageFirstPart = !widthSet && exporter.isNewPage(measureIndex) && part.getNumber() == 1;
                    if (!widthSet && !newPageFirstPart)
                    {
                        return widthSet;
                    }

                    final short pageNumber = exporter.getPageNumber();
                    final PageItems pageItems = exporter.getPageItems();
                    if (pageItems.anyPageText(pageNumber))
                    {
                        // With a width, page text is checked against the measure left and the
                        // staff metrics.
                        if (widthSet)
                        {
                            pageItems.checkPage(pageNumber, measure, displayStaff,
                                    exporter.getMeasureLeft(measureIndex), measureMetrics[iStaff]);
                            if (!guard)
                            {
                                return widthSet;
                            }
                        }

                        final PageSpec spec = new PageSpec(fx);
                        final StaffSystemSpec systemSpec = new StaffSystemSpec(fx, version);
                        boolean load = spec.load(exporter.getPageNumber());
                        if (load)
                        {
                            load = systemSpec.load(exporter.getSystemNumber());
                        }
                        if (load)
                        {
                            final double measureLeft = exporter.getMeasureLeft(measureIndex);
                            // Without a width, page text is checked against page height plus top
                            // margin plus the scaled system top.
                            final double top = spec.getHeight() + spec.getMargTop()
                                    + systemSpec.getTop() * Position.getPageScalingFactor();
                            pageItems.checkPage(pageNumber, measure, displayStaff, measureLeft, top, true);
                            return widthSet;
                        }
                    }
                    return widthSet;
                }

                // Existing metrics with a positive frame right return false, leaving the previous
                // right edge unchanged.
                if (measureMetrics[iStaff].getFipRight() > 0)
                {
                    return false;
                }
            }

            exporter.setLastMeasureRight(-1.0);
            return false;
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[58]);
        }
    }


    /**
     * Find the note that starts a tie ending on the given note, in this or the previous measure.
     *
     * @return the starting note element, or null
     */
    private Element startOfTie(final Element note, final int voice)
    {
        // Returns the note element holding an open tie start with the same pitch and voice as the
        // given note, looking in this measure and then the previous measure element, or null.
        final boolean guard = FinaleFromXml.guard != 0;
        try
        {
            // The pitch child is looked up by STRINGS[86], then STRINGS[85]; a note with neither
            // has nothing to match.
            String pitchTag = STRINGS[86];
            Element pitchElement = DomTools.getFirstChild(note, pitchTag);
            if (pitchElement == null)
            {
                pitchTag = STRINGS[85];
                pitchElement = DomTools.getFirstChild(note, pitchTag);
                if (pitchElement == null)
                {
                    return null;
                }
            }

            final short midiNote = Pitch.midiNote(pitchElement);
            // TieFilter, set to this voice, chooses the nodes the iterator returns; whatToShow 1
            // is NodeFilter.SHOW_ELEMENT and entity references are expanded.
            final TieFilter filter = new TieFilter();
            filter.setVoice(voice);
            final DocumentTraversal traversal = (DocumentTraversal) doc;
            Element searchMeasure = measure;
            int pass = 0;
            while (pass < 2 && searchMeasure != null)
            {
                final NodeIterator iterator = traversal.createNodeIterator(searchMeasure, 1, filter, true);
                int position = 0;
                int startPosition = -1;
                int stopPosition = -1;
                Element startNote = null;
                while (true)
                {
                    final Element tie = (Element) iterator.nextNode();
                    if (tie == null)
                    {
                        break;
                    }

                    final Element parent = (Element) tie.getParentNode();
                    // Only ties whose parent note has the same MIDI pitch count; position counts
                    // every node the filter passes, so start and stop positions can be compared.
                    if (Pitch.midiNote(DomTools.getFirstChild(parent, pitchTag)) == midiNote)
                    {
                        final Attr type = tie.getAttributeNode(STRINGS[31]);
                        final boolean isStart = type.getValue().equals(STRINGS[35]);
                        if (isStart)
                        {
                            startPosition = position;
                            startNote = parent;
                        }
                        if (!isStart || guard)
                        {
                            if (type.getValue().equals(STRINGS[55]))
                            {
                                stopPosition = position;
                            }
                        }
                    }
                    position++;
                    if (guard)
                    {
                        break;
                    }
                }

                // A stop after the last start means that tie is already closed, giving null; e.g.
                // a start at position 2 and a stop at 5 gives null.
                if (stopPosition > startPosition)
                {
                    return null;
                }
                if (startNote != null)
                {
                    return startNote;
                }

                // The previous measure is the measure element's previous element sibling; the
                // search ends after two measures.
                searchMeasure = DomTools.previousElementSibling(searchMeasure);
                pass++;
                if (guard)
                {
                    return null;
                }
            }
            return null;
        }
        catch (final Exception e)
        {
            throw new DoletRuntimeException(e, STRINGS[84]);
        }
    }


    /**
     * Table of names and messages indexed by number throughout the class; each entry is built by
     * fromChars(toChars(...)) when the class is initialized.
     */
    private static final String[] STRINGS = {fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")), fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars(""))};

    /**
     * accidental names by alteration
     */
    private static final IntStringHashMap accidentals = new IntStringHashMap();

    /**
     * Maps a pitch alteration from -2 to 2 to an accidental name; loadEntry looks up
     * pitch.getXmlAlter() here. lock() is called once the entries are in.
     */
    static
    {
        accidentals.put(-2, fromChars(toChars("")));
        accidentals.put(-1, STRINGS[63]);
        accidentals.put(0, fromChars(toChars("")));
        accidentals.put(1, STRINGS[65]);
        accidentals.put(2, fromChars(toChars("")));
        accidentals.lock();
    }

    // Quarter-tones
    private static final StringStringHashMap quarterToneAlter = new StringStringHashMap();

    /**
     * Maps accidental-mod names to alter values; loadEntry uses a non-empty value as the
     * replacement alter of the pitch.
     */
    static
    {
        quarterToneAlter.put(STRINGS[60], fromChars(toChars("")));
        quarterToneAlter.put(STRINGS[62], fromChars(toChars("")));
        quarterToneAlter.put(STRINGS[61], fromChars(toChars("")));
        quarterToneAlter.put(fromChars(toChars("")), fromChars(toChars("")));
        quarterToneAlter.lock();
    }

    // USA English for decimal separator
    private final static NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);


    private final Version version;
    private final short staves;
    private final PartToXml part;
    private final FinaleToXml exporter;
    private final Document doc;
    private final short measureIndex;
    /**
     * Not final because load() replaces it with the rebuilt element when old tab analysis is on.
     */
    private Element measure = null; // measure element being filled
    private final SlurOutputShapes slurs; // slur shapes of the part
    private final TimeModification timeMod; // for tuplets
    private final Pdk fx;
    private final MeasureSpec measureSpec; // measure spec for the current measure

    // states
    private final int MAX_LAYERS;
    /**
     * Current time position in the measure in EDUs; every backup and forward written by load()
     * changes it by the same amount, so directions can be placed at it.
     */
    private int counter = 0; // running counter (EDUs)
    /**
     * Position before the last advance, used to decide whether notations attach to the previous
     * entry and for interpolation.
     */
    private int lastCounter = 0; // previous counter position (EDUs)
    /**
     * Voice 1 total, also used by loadEmptyMeasure to return the rest length to load().
     */
    private int durationV1 = 0; // 1st voice duration count (EDUs)
    private int durationV2 = 0; // 2nd voice duration count (EDUs)
    private int maxCounter = 0; // maximum counter reached (EDUs)
    /**
     * Compared with each entry's voice flag to detect the change into and out of voice 2.
     */
    private boolean wasV2 = false; // last entry was in voice 2
    private Gfhold gf = null; // frame data of the current staff
    /**
     * Reused for every layer: load() fills it for a layer and frees it after.
     */
    private Tgf tgf = null; // entries of the current layer
    /**
     * Cursor fields set by load() before each loadEntry call and read by the helpers; between
     * entries they hold the last values set.
     */
    private Entry entry = null; // current v1 or v2 entry
    private short entryIndex = -1; // current entry index
    private Note note = null; // current note within chord
    private short noteIndex = -1; // 0-relative, current note within chord

    final private Duration dur; // note value of the current entry
    final private Stemming stemming;
    final private boolean useMetrics; // use entry and measure metrics for positions
    /**
     * Written by loadNoteheadMods or loadEntry and read right after within loadEntry.
     */
    private int noteheadPercent = 0; // notehead size of the current note
    final private boolean oldTab; // pre-Finale 2003 tablature
    private OldTabAnalysis tab = null;

    private short staff = 0; // 0-relative
    /**
     * 0 for single-staff parts, which leaves staff numbers out of the output.
     */
    private int displayStaff = 0; // 1-relative, 0 for single staff parts
    private short layer = 0; // 0-relative

    private short tgfInst = 0; // instrument of the current staff
    private int frameLayers = 0; // number of layers with frames in the current staff
    /**
     * Set by load() when measure items at this position carry notations; loadEntryShape then skips
     * clearing IDs between its passes.
     */
    private boolean anyMeasureBasedNotation = false; // measure-based notations found for the current entry
    /**
     * Counts framed layers with at least one visible entry; it feeds layer preferences, stem
     * overrides and multi-voice slur flags.
     */
    private int visibleFrameLayers = 0; // framed layers with visible entries

    private final BeatChart beatChart;
    /**
     * Last element added to each beaming buffer, passed back to it with the next entry so the
     * buffer can link consecutive elements.
     */
    private Element lastXmlV1 = null; // last note elements per voice, for beaming
    private Element lastXmlV2 = null;
    private Element lastXmlGraceV1 = null;
    private Element lastXmlGraceV2 = null;
    private int lastEntryNumV1 = 0;
    private int lastEntryNumV2 = 0;
    private int lastEntryNumGraceV1 = 0;
    private int lastEntryNumGraceV2 = 0;
    final private Beaming beamingV1; // used to add beams to buffered entries
    final private Beaming beamingV2;
    final private Beaming beamingGraceV1;
    final private Beaming beamingGraceV2;
    /**
     * Buffer the current entry beams in; null when a connecting entry's buffer allows no beam.
     */
    private Beaming entryBeam; // pertains to current beaming entry
    /**
     * True when the current entry starts a beam group, so loadNoteheadMods stores its size for the
     * group.
     */
    private boolean initBeamNote = false; // flag for first beamed note
    /**
     * Layer being written per staff; getVoice reads it for the current staff.
     */
    final private int[] layers; // current layer per staff
    final private MeasureMetrics[] measureMetrics; // metrics for each staff
    private EntryMetrics entryMetrics = null; // used to compute placement per entry


    /**
     * Builds the whole measure: for each staff, clefs and style changes, then the entries of each
     * framed layer with their directions, beams and voice backups, or a full-measure rest when the
     * staff has no framed layers or no frame data; then width, trailing items and old tab
     * rebuilding.
     */
    public void load()
    {
        // guard is read once per call; as elsewhere, the comments describe the path when it is
        // zero.
        final boolean guard = FinaleFromXml.guard != 0;
        int lastStatement = 0; // used in exception processing.
        try
        {
            lastStatement = 1;
            gf = new Gfhold(fx);
            tgf = new Tgf(fx, version);

            part.getTonic();

            // The constructor must have found a measure element; otherwise the call fails at once,
            // wrapped by the handler below.
            if (measure == null)
            {
                throw new IllegalArgumentException();
            }

            // Per-measure state is reset here, so each call starts a fresh count.
            lastCounter = 0;
            counter = 0;
            maxCounter = 0;
            durationV1 = 0;
            durationV2 = 0;
            wasV2 = false;
            anyMeasureBasedNotation = false;

            int durationV1OverlappingRest = 0; // duration of the last v1 controller entry, for backup to v2
            Element lastEntryElement = null;

            if (oldTab)
            {
                tab = new OldTabAnalysis(fx);
            }

            // measure width already known
            boolean widthSet = false;
            // Parts after the first inside a multimeasure rest also count as already having a
            // width.
            if (exporter.getMeasureWidth(measureIndex) > 0
                    || (exporter.isInMultimeasureRest(measureIndex) && part.getNumber() > 1))
            {
                widthSet = true;
            }

            final short pageNumber = exporter.getPageNumber();
            final PageItems pageItems = exporter.getPageItems();

            for (short index = 0; index < staves; ++index)
            {
                lastStatement = 2;
                Element firstNote = null;
                staff = index;
                // displayStaff is 1-relative for multi-staff parts and 0 for single-staff parts.
                displayStaff = staves > 1 ? staff + 1 : 0;

                // Beam visibility is per staff, so all four buffers are switched before the
                // staff's layers are written.
                final boolean showBeams = part.isShowBeams(index);
                beamingV1.setShowBeams(showBeams);
                beamingV2.setShowBeams(showBeams);
                beamingGraceV1.setShowBeams(showBeams);
                beamingGraceV2.setShowBeams(showBeams);

                // The staff's clef is copied before the style switch and then passed to loadClef.
                final Clef originalClef = new Clef(part.getClef(index));

                // The staff style is applied at position 0; the last argument is true only in
                // measure 1.
                part.switchStaffStyle(measure, index, 0, measureIndex == 1);

                lastStatement = 3;
                // Key and transpose elements already in the measure update the part's state before
                // entries are written.
                final Element xmlKeyElement = DomTools.getFirstOfAll(measure, STRINGS[96]);
                if (xmlKeyElement != null)
                {
                    part.setKey(xmlKeyElement);
                    part.getTonic();
                }

                final Element xmlTransposeElement = DomTools.getFirstOfAll(measure, STRINGS[92]);
                if (xmlTransposeElement != null)
                {
                    part.setTranspose(xmlTransposeElement);
                }

                // Only the first staff of measure 1 of an octave-up part gets the octave-down
                // transpose, and not with old tab.
                if (measureIndex == 1 && index == 0 && part.isOctaveUp() && !oldTab)
                {
                    Transpose.addOctaveDown(measure);
                }

                lastStatement = 4;
                final short slot = (short) (part.getStartSlot() + index);
                tgfInst = fx.slotToInst(slot);
                // A successful gf.load means the staff has frame data for this measure; otherwise
                // the else branch writes a full-measure rest.
                final boolean gfOK = gf.load(tgfInst, measureIndex);
                final MeasureItems mi = part.getMeasureItems(index);

                if (gfOK)
                {
                    lastStatement = 8;
                    resetInitialClef(part.loadClef(gf, originalClef, index, 0), displayStaff);
                    Clef notatedAsClef = part.getLastClefLoaded();

                    if (oldTab && index == 0)
                    {
                        tab.add(measure);
                    }

                    // count the framed and the visible layers
                    frameLayers = 0;
                    // A layer is framed when its frame number is positive; from FIN_2K2 on it is
                    // also visible when at least one entry is not ignored.
                    visibleFrameLayers = 0;
                    for (short j = 0; j < fx.getMaxLayers(); ++j)
                    {
                        lastStatement = 9;
                        layer = j;
                        if (gf.getFrame(layer) > 0)
                        {
                            ++frameLayers;

                            if (version.GE(Version.FIN_2K2))
                            {
                                lastStatement = 10;
                                tgf.load(InstrumentUsed.GLOBAL, slot, measureIndex, layer, true);
                                for (short i = 0; i < tgf.getNumEntries(); ++i)
                                {
                                    if (!tgf.getEntry(i).isIgnored())
                                    {
                                        ++visibleFrameLayers;
                                        if (!guard)
                                        {
                                            break;
                                        }
                                    }
                                    if (guard)
                                    {
                                        break;
                                    }
                                }

                                tgf.free();
                            }
                        }
                        if (guard)
                        {
                            break;
                        }
                    }

                    // Before FIN_2K2 every framed layer counts as visible.
                    if (version.LT(Version.FIN_2K2))
                    {
                        visibleFrameLayers = frameLayers;
                    }

                    // each framed layer of the staff
                    for (short j = 0; j < fx.getMaxLayers(); ++j)
                    {
                        lastStatement = 11;
                        layer = j;
                        if (gf.getFrame(layer) > 0)
                        {
                            lastStatement = 12;
                            // Each layer starts by backing up to the measure start, then clears
                            // the beam buffers, stemming and tuplet state so nothing carries over
                            // between layers.
                            backupToStart(index);

                            lastXmlV1 = null;
                            lastXmlV2 = null;
                            lastXmlGraceV1 = null;
                            lastXmlGraceV2 = null;
                            lastEntryNumV1 = 0;
                            lastEntryNumV2 = 0;
                            lastEntryNumGraceV1 = 0;
                            lastEntryNumGraceV2 = 0;
                            beamingV1.reset();
                            beamingV2.reset();
                            beamingGraceV1.reset();
                            beamingGraceV2.reset();
                            stemming.reset();
                            timeMod.reset();

                            // The layer's default stem and tie rule depend on how many layers are
                            // framed and visible.
                            final String firstStem = exporter.getLayerPrefs(layer).defaultStem(frameLayers, visibleFrameLayers);
                            final boolean tiesFollowStems = exporter.getLayerPrefs(layer)
                                    .tiesFollowStems(frameLayers, visibleFrameLayers);
                            stemming.setXmlOverride(computeXmlStemOverride(firstStem));

                            lastStatement = 13;
                            tgf.load(InstrumentUsed.GLOBAL, slot, measureIndex, layer, true);
                            // layers[index] must be set before loadEntry, since getVoice reads it.
                            layers[index] = layer;
                            final short iCount = tgf.getNumEntries();

                            EntryMetrics[] metrics = null;
                            // Metrics are read once per layer that has entries; the first such
                            // layer of a staff also computes the measure metrics, sets the width
                            // if unknown, checks page text and, at a system start, updates slur
                            // metrics.
                            if (useMetrics && iCount > 0)
                            {
                                lastStatement = 14;
                                // A width already known is written onto the measure here as well.
                                if (widthSet)
                                {
                                    final int xmlWidth = exporter.getMeasureWidth(measureIndex);
                                    measure.setAttribute(STRINGS[59], Integer.toString(xmlWidth));
                                }

                                metrics = new EntryMetrics[iCount];
                                for (int i = 0; i < iCount; ++i)
                                {
                                    metrics[i] = new EntryMetrics(fx);
                                    if (guard)
                                    {
                                        break;
                                    }
                                }

                                if (measureMetrics[index] == null)
                                {
                                    lastStatement = 15;
                                    measureMetrics[index] = new MeasureMetrics(fx);
                                    fx.getTgfEntryMetrics(tgf, metrics, measureMetrics[index], false);
                                    measureMetrics[index].computeReductions();

                                    boolean justSetMeasureWidth = true;
                                    if (!widthSet)
                                    {
                                        justSetMeasureWidth = setMeasureWidth(index);
                                        widthSet = justSetMeasureWidth;
                                    }

                                    if (justSetMeasureWidth && pageItems.anyPageText(pageNumber))
                                    {
                                        pageItems.checkPage(pageNumber, measure, displayStaff,
                                                exporter.getMeasureLeft(measureIndex), measureMetrics[index]);
                                    }

                                    if (exporter.isFirstMeasureOnSystem(measureIndex))
                                    {
                                        slurs.setAllLastSystemMetrics(measureMetrics[index], exporter.getSystemNumber(),
                                                tgfInst);
                                    }

                                    if (guard)
                                    {
                                        fx.getTgfEntryMetrics(tgf, metrics, null, false);
                                    }
                                }
                                else
                                {
                                    // Later layers only fill entry metrics, keeping the staff's
                                    // measure metrics from the first layer.
                                    fx.getTgfEntryMetrics(tgf, metrics, null, false);
                                }
                            }

                            lastStatement = 16;
                            boolean breakBeamV1 = false; // beam broken after a v1 grace note
                            boolean breakBeamV2 = false; // beam broken after a v2 grace note

                            // Per entry: voice switch, style change, clefs, measure items, stem
                            // and beam setup, the entry itself, its notations, counter update,
                            // rest offset and beaming.
                            for (short i = 0; i < iCount; ++i)
                            {
                                lastStatement = 17;
                                entry = tgf.getEntry(i);
                                if (entry == null)
                                {
                                    break;
                                }

                                entryIndex = i;

                                if (useMetrics)
                                {
                                    entryMetrics = metrics[i];
                                }

                                // Reset per entry; measure items found below may set it before
                                // loadEntry reads it through loadEntryShape.
                                anyMeasureBasedNotation = false;

                                // dur is parsed before loadEntry, which reads type, dots and beams
                                // from it.
                                dur.parse(entry.getDura());

                                // backup at change to v2, forward/backup at change back to v1
                                if (entry.isV2() && !wasV2)
                                {
                                    // Entering voice 2 backs up over the last voice 1 entry that
                                    // controls voice 2; e.g. a 1024 controller ending at 2048
                                    // moves the counter to 1024.
                                    if (durationV1OverlappingRest > 0)
                                    {
                                        DomTools.appendBackup(measure, durationV1OverlappingRest);
                                        lastCounter = counter;
                                        counter -= durationV1OverlappingRest;
                                        durationV2 = 0;
                                    }
                                }
                                else if (wasV2 && !entry.isV2())
                                {
                                    // Leaving voice 2 flushes its beams, then moves by voice 2
                                    // total minus controller length: e.g. 1536 over a 1024
                                    // controller backs up 512, returning the counter to 2048; 512
                                    // over 1024 forwards 512.
                                    beamingV2.add(lastXmlV2, lastEntryNumV2);
                                    beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2);

                                    final int overlapHold = durationV2 - durationV1OverlappingRest;

                                    if (overlapHold > 0)
                                    {
                                        DomTools.appendBackup(measure, overlapHold);
                                    }
                                    else if (overlapHold < 0)
                                    {
                                        DomTools.appendForward(measure, -overlapHold);
                                    }
                                    lastCounter = counter;
                                    counter -= overlapHold;
                                }

                                lastStatement = 18;
                                // A style change in this measure is applied at the current
                                // counter, and the stem override is recomputed after it.
                                if (measureIndex == part.getStyleChangeMeasure(staff))
                                {
                                    part.switchStaffStyle(measure, staff, counter, false);
                                    stemming.setXmlOverride(computeXmlStemOverride(firstStem));
                                }

                                // Clefs in the middle of the measure are written as their own
                                // attributes group at the current counter.
                                if (gf.isMoreClefs()) // clefs in the middle of the measure
                                {
                                    final Element thisClef = part.loadClef(gf, notatedAsClef, staff, counter);
                                    if (thisClef != null)
                                    {
                                        final Element attributesTag = doc.createElement(STRINGS[77]);
                                        attributesTag.appendChild(thisClef);
                                        measure.appendChild(attributesTag);
                                        if (oldTab)
                                        {
                                            tab.add(attributesTag, counter);
                                        }
                                        notatedAsClef = part.getLastClefLoaded();
                                    }
                                }

                                // measure items at this position
                                lastStatement = 19;
                                boolean foundExec = false;
                                // Measure items are looked up only for regular entries.
                                if (!entry.isGraceNote())
                                {
                                    foundExec = mi.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], false);
                                }

                                if (foundExec)
                                {
                                    // Directions go before the staff's first note, or are
                                    // appended; notations wait until the entry has been written.
                                    insertDirections(mi, firstNote, counter);
                                    if (mi.getNotations().size() > 0)
                                    {
                                        anyMeasureBasedNotation = true;
                                    }
                                }

                                // a single whole rest lasts for the whole measure
                                int entryActualDuration;
                                if (!entry.isNote() && entry.getDura() == 4096 && tgf.getNumEntries() == 1)
                                {
                                    entryActualDuration = fx.getMeasureDuration(tgf.getInst(), measureIndex);
                                    if (guard)
                                    {
                                        entryActualDuration = entry.getActdur();
                                    }
                                }
                                else
                                {
                                    entryActualDuration = entry.getActdur();
                                }

                                if (useMetrics)
                                {
                                    // Metrics go to stemming before entryStem computes this
                                    // entry's stem.
                                    stemming.setMetrics(entryMetrics);
                                }

                                stemming.entryStem(tgf, gf, entryIndex, staff, firstStem);

                                // get beam
                                lastStatement = 20;
                                // Grace notes use their voice's grace buffer, other entries the
                                // regular buffer of their voice.
                                if (entry.isGraceNote())
                                {
                                    entryBeam = entry.isV2() ? beamingGraceV2 : beamingGraceV1;
                                    if (guard)
                                    {
                                        entryBeam = entry.isV2() ? beamingV2 : beamingV1;
                                    }
                                }
                                else
                                {
                                    entryBeam = entry.isV2() ? beamingV2 : beamingV1;
                                }

                                final boolean rest = !entry.isNote();
                                int beams = 0; // beams of the note value
                                int actual = 0; // beams connecting to the previous entry
                                if (dur.isValid())
                                {
                                    lastStatement = 21;

                                    beams = dur.getBeams();
                                    // A set beam bit means the entry does not connect to the
                                    // previous one, so actual is 0.
                                    if (entry.isBeamBit())
                                    {
                                        actual = 0;
                                        if (guard)
                                        {
                                            actual = beams;
                                        }
                                    }
                                    else
                                    {
                                        actual = beams;
                                    }

                                    // no beam to a regular note following a grace note that started a beam
                                    if (!entry.isGraceNote())
                                    {
                                        // A regular note right after a grace note that had the
                                        // beam bit gets no connection, and the flag is consumed.
                                        if (entry.isV2() && breakBeamV2)
                                        {
                                            actual = 0;
                                            breakBeamV2 = false;
                                        }
                                        else if (!entry.isV2() && breakBeamV1)
                                        {
                                            actual = 0;
                                            breakBeamV1 = false;
                                        }
                                    }

                                    // Secondary beam breaks lower the number of connecting beams.
                                    if (entry.isSecondaryBeam() && actual > 0)
                                    {
                                        actual = SecondaryBeamBreakMods.getBeams(fx, entry.getEntnum(), beams);
                                    }
                                }

                                lastStatement = 22;
                                // Stemless staves drop the beams of an entry that does not connect
                                // or whose buffer allows no beam.
                                if (!part.getStaffSpec(staff).isShowStems() && (actual == 0 || entryBeam.getPossible() == 0))
                                {
                                    beams = 0;
                                }

                                // A connecting entry continues the group; a non-connecting one
                                // starts it with the size reset to 100, which loadNoteheadMods may
                                // change.
                                if (actual > 0)
                                {
                                    initBeamNote = false;
                                    if (entryBeam.getPossible() == 0)
                                    {
                                        entryBeam = null;
                                        if (guard)
                                        {
                                            initBeamNote = true;
                                            entryBeam.setFirstNotePercent((short) 100);
                                        }
                                    }
                                }
                                else
                                {
                                    initBeamNote = true;
                                    entryBeam.setFirstNotePercent((short) 100);
                                }

                                lastStatement = 23;
                                // The entry's first element; firstNote keeps the staff's first one
                                // for inserting start directions.
                                lastEntryElement = loadEntry(tiesFollowStems);
                                if (firstNote == null)
                                {
                                    firstNote = lastEntryElement;
                                }

                                // attach the measure notations found above to a note
                                if (foundExec)
                                {
                                    for (int i2 = 0, j2 = mi.getNotations().size(); i2 < j2; ++i2)
                                    {
                                        lastStatement = 24;
                                        final Element expression = mi.getNotations().get(i2);

                                        // excessX, an EDU offset from this entry stored on the
                                        // notation by the measure items, is read and then removed
                                        // before attaching.
                                        final int excessX = DomTools.getIntAttribute(expression, STRINGS[95]);
                                        if (expression.hasAttribute(STRINGS[95]))
                                        {
                                            expression.removeAttribute(STRINGS[95]);
                                        }

                                        // e.g. lastCounter 1024, counter 2048 and excessX -800
                                        // give atEdu 1248, distance 800 and previous distance 224,
                                        // so the notation attaches back.
                                        final int atEdu = counter + excessX;
                                        final int distance = Math.abs(atEdu - counter);
                                        final int distancePrevious = Math.abs(atEdu - lastCounter);

                                        Element target = null;
                                        if (lastEntryElement != null && lastEntryElement.getTagName().equals(STRINGS[32]))
                                        {
                                            target = lastEntryElement;
                                        }

                                        lastStatement = 25;
                                        final Element firstOfAll2 = DomTools.getFirstOfAll(expression, STRINGS[94]);
                                        final Element firstOfAll3 = DomTools.getFirstOfAll(expression, STRINGS[89]);
                                        // replace applies when a STRINGS[89] descendant exists
                                        // more than 128 EDUs from this entry and at least 256 from
                                        // the previous one.
                                        final boolean replace = firstOfAll3 != null && distance > 128 && distancePrevious >= 256;
                                        // Attaches back when closer to the previous entry, when
                                        // this entry's element is not a note, when a STRINGS[94]
                                        // descendant exists, or when replacing.
                                        final boolean attachToPrevious = distancePrevious < distance || target == null
                                                || firstOfAll2 != null || replace;

                                        if (attachToPrevious)
                                        {
                                            // The previous target is the last element of the voice
                                            // just written, used only when it is a note element;
                                            // otherwise target keeps its value from above.
                                            if (wasV2 && lastXmlV2 != null)
                                            {
                                                if (lastXmlV2.getTagName().equals(STRINGS[32]))
                                                {
                                                    target = lastXmlV2;
                                                }
                                            }
                                            else if (!wasV2 && lastXmlV1 != null
                                                    && lastXmlV1.getTagName().equals(STRINGS[32]))
                                            {
                                                target = lastXmlV1;
                                            }
                                        }

                                        if (replace)
                                        {
                                            lastStatement = 26;
                                            final Element replacement = doc.createElement(STRINGS[91]);
                                            final NamedNodeMap attributes = firstOfAll3.getAttributes();
                                            // Attributes are moved from the end of the map, since
                                            // removing one shifts the later items.
                                            for (int k = attributes.getLength() - 1; k >= 0; --k)
                                            {
                                                final Attr attr = (Attr) attributes.item(k);
                                                firstOfAll3.removeAttributeNode(attr);
                                                replacement.setAttributeNode(attr);
                                                if (guard)
                                                {
                                                    break;
                                                }
                                            }
                                            firstOfAll3.getParentNode().replaceChild(replacement, firstOfAll3);
                                        }

                                        lastStatement = 27;
                                        // Replaced elements get the interpolated offset as
                                        // default-x, others as relative-x on their single leaf.
                                        final double relX = interpolateRelativeX(atEdu, lastCounter, counter,
                                                attachToPrevious, staff);
                                        final Element singleLeaf = DomTools.getSingleLeaf(expression);
                                        if (replace)
                                        {
                                            DomTools.addDefaultX(singleLeaf, relX);
                                            if (guard)
                                            {
                                                DomTools.addRelativeX(singleLeaf, relX);
                                            }
                                        }
                                        else
                                        {
                                            DomTools.addRelativeX(singleLeaf, relX);
                                        }

                                        if (target != null)
                                        {
                                            DomTools.addNotations(target, expression);
                                            // Merging the ornament groups keeps one group after
                                            // several notations were added.
                                            removeDuplicateOrnaments(target);
                                        }
                                        if (guard)
                                        {
                                            break;
                                        }
                                    }
                                }

                                lastStatement = 28;
                                // The entry's duration advances its voice total and the counter;
                                // maxCounter keeps the furthest position reached.
                                if (entry.isV2())
                                {
                                    durationV2 += entryActualDuration;
                                    wasV2 = true;
                                    if (guard)
                                    {
                                        durationV1 += entryActualDuration;
                                        durationV1OverlappingRest = entry.isV1Controller() ? entryActualDuration : 0;
                                        wasV2 = false;
                                    }
                                }
                                else
                                {
                                    durationV1 += entryActualDuration;
                                    durationV1OverlappingRest = entry.isV1Controller() ? entryActualDuration : 0;
                                    wasV2 = false;
                                }

                                lastCounter = counter;
                                counter += entryActualDuration;
                                if (counter > maxCounter)
                                {
                                    maxCounter = counter;
                                }

                                // default offset for floating rests outside of beams
                                lastStatement = 29;
                                Element restElement = null;
                                if (lastEntryElement != null)
                                {
                                    restElement = DomTools.getFirstChild(lastEntryElement, STRINGS[57]);
                                }

                                if (restElement != null && entry.isFloatRest())
                                {
                                    lastStatement = 30;
                                    // A floating rest gets the layer's default offset when
                                    // floating rests are off, it breaks the beam, is a quarter
                                    // (1024) or longer, or cannot beam; otherwise only if it ends
                                    // the layer or the next entry breaks or is that long, looking
                                    // past up to two rests.
                                    boolean applyOffset = exporter.isNoFloatRests() || entry.isBeamBit()
                                            || entry.getDura() >= 1024 || entryBeam == null || entryBeam.getPossible() == 0;
                                    restOffset:
                                    {
                                        if (!applyOffset)
                                        {
                                            if (i == iCount - 1)
                                            {
                                                applyOffset = true;
                                                if (!guard)
                                                {
                                                    break restOffset;
                                                }
                                            }

                                            final Entry next = tgf.getEntry(i + 1);
                                            if (next.isBeamBit() || next.getDura() >= 1024)
                                            {
                                                applyOffset = true;
                                                if (!guard)
                                                {
                                                    break restOffset;
                                                }
                                            }

                                            if (!next.isNote())
                                            {
                                                if (i == iCount - 2)
                                                {
                                                    applyOffset = true;
                                                    if (!guard)
                                                    {
                                                        break restOffset;
                                                    }
                                                }

                                                final Entry next2 = tgf.getEntry(i + 2);
                                                if (next2.isBeamBit() || next2.getDura() >= 1024)
                                                {
                                                    applyOffset = true;
                                                    if (!guard)
                                                    {
                                                        break restOffset;
                                                    }
                                                }

                                                if (!next2.isNote() && i == iCount - 3)
                                                {
                                                    applyOffset = true;
                                                }
                                            }
                                        }
                                    }

                                    // A rest already holding a STRINGS[87] descendant keeps its
                                    // position, and a zero default offset changes nothing.
                                    if (applyOffset && DomTools.getFirstOfAll(restElement, STRINGS[87]) == null)
                                    {
                                        final short defaultRestOffset = exporter.getLayerPrefs(layer)
                                                .defaultRestOffset(frameLayers, visibleFrameLayers);
                                        if (defaultRestOffset != 0)
                                        {
                                            // The clef in effect at the entry's position is used
                                            // to place the rest.
                                            final Clef restClef = gf.findClef(entry.getElldur());
                                            Pitch.addDefaultRestOffset(fx, restElement, restClef, defaultRestOffset);
                                        }
                                    }
                                }

                                // add to beaming
                                lastStatement = 31;
                                beaming:
                                {
                                    // Notes, and rests that do not connect, join the buffer of
                                    // their voice and kind with the previous element; regular
                                    // entries also close the grace buffer of their voice with a
                                    // non-connecting add.
                                    if (!rest || beams == 0 || actual == 0)
                                    {
                                        if (entry.isV2())
                                        {
                                            lastStatement = 32;
                                            if (entry.isGraceNote())
                                            {
                                                beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2, actual, beams, rest);
                                                lastXmlGraceV2 = lastEntryElement;
                                                lastEntryNumGraceV2 = entry.getEntnum();
                                                // A grace note with the beam bit stops the next
                                                // regular note of its voice from connecting.
                                                breakBeamV2 = entry.isBeamBit();
                                                if (!guard)
                                                {
                                                    break beaming;
                                                }
                                            }

                                            beamingV2.add(lastXmlV2, lastEntryNumV2, actual, beams, rest);
                                            lastXmlV2 = lastEntryElement;
                                            lastEntryNumV2 = entry.getEntnum();
                                            beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2, 0, 0, rest);
                                            lastXmlGraceV2 = null;
                                            lastEntryNumGraceV2 = 0;
                                            if (!guard)
                                            {
                                                break beaming;
                                            }
                                        }

                                        lastStatement = 33;
                                        if (entry.isGraceNote())
                                        {
                                            beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1, actual, beams, rest);
                                            lastXmlGraceV1 = lastEntryElement;
                                            lastEntryNumGraceV1 = entry.getEntnum();
                                            breakBeamV1 = entry.isBeamBit();
                                            if (!guard)
                                            {
                                                break beaming;
                                            }
                                        }

                                        beamingV1.add(lastXmlV1, lastEntryNumV1, actual, beams, rest);
                                        lastXmlV1 = lastEntryElement;
                                        lastEntryNumV1 = entry.getEntnum();
                                        beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1, 0, 0, rest);
                                        lastXmlGraceV1 = null;
                                        lastEntryNumGraceV1 = 0;
                                        if (!guard)
                                        {
                                            break beaming;
                                        }
                                    }

                                    // a rest inside a beam
                                    if (restElement != null)
                                    {
                                        // A connecting rest is not added; its buffer is marked as
                                        // beaming over a rest instead.
                                        lastStatement = 34;
                                        if (entry.isV2())
                                        {
                                            if (entry.isGraceNote())
                                            {
                                                beamingGraceV2.setOverRest(true);
                                                if (!guard)
                                                {
                                                    break beaming;
                                                }
                                            }
                                            beamingV2.setOverRest(true);
                                            if (!guard)
                                            {
                                                break beaming;
                                            }
                                        }

                                        if (entry.isGraceNote())
                                        {
                                            beamingGraceV1.setOverRest(true);
                                            if (guard)
                                            {
                                                beamingV1.setOverRest(true);
                                            }
                                        }
                                        else
                                        {
                                            beamingV1.setOverRest(true);
                                        }
                                    }
                                }

                                lastStatement = 35;
                                // Style changes are checked again after the entry, at the advanced
                                // counter.
                                if (measureIndex == part.getStyleChangeMeasure(index))
                                {
                                    part.switchStaffStyle(measure, staff, counter, false);
                                    stemming.setXmlOverride(computeXmlStemOverride(firstStem));
                                }

                                if (guard)
                                {
                                    break;
                                }
                            }

                            // clef changes following the last entry
                            lastStatement = 36;
                            // Each trailing clef change moves the counter to its EDU position with
                            // a forward (positive gap) or backup (negative) before its attributes
                            // group; e.g. counter 3072 with a clef at 2048 backs up 1024.
                            while (gf.isMoreClefs())
                            {
                                lastStatement = 37;
                                final int backupCount = gf.getClefEdus() - counter;
                                final Element thisClef = part.loadClef(gf, notatedAsClef, staff, gf.getClefEdus());
                                notatedAsClef = part.getLastClefLoaded();
                                if (thisClef == null)
                                {
                                    break;
                                }

                                lastStatement = 38;
                                if (backupCount > 0)
                                {
                                    final Element x = doc.createElement(STRINGS[47]);
                                    DomTools.appendDuration(x, backupCount);
                                    measure.appendChild(x);
                                    lastCounter = counter;
                                    counter += backupCount;
                                }
                                else if (backupCount < 0)
                                {
                                    final Element x = doc.createElement(STRINGS[90]);
                                    DomTools.appendDuration(x, -backupCount);
                                    measure.appendChild(x);
                                    lastCounter = counter;
                                    counter += backupCount;
                                }

                                lastStatement = 39;
                                final Element attributesTag = doc.createElement(STRINGS[77]);
                                attributesTag.appendChild(thisClef);
                                measure.appendChild(attributesTag);
                                if (oldTab)
                                {
                                    tab.add(attributesTag, counter);
                                }

                                if (measureIndex == part.getStyleChangeMeasure(staff))
                                {
                                    part.switchStaffStyle(measure, staff, counter, false);
                                    stemming.setXmlOverride(computeXmlStemOverride(firstStem));
                                }

                                if (guard)
                                {
                                    break;
                                }
                            }

                            // always process beams at ending
                            lastStatement = 40;
                            // Flushing with each buffer's last element writes any group still open
                            // when the layer ends.
                            beamingV1.add(lastXmlV1, lastEntryNumV1);
                            beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1);
                            beamingV2.add(lastXmlV2, lastEntryNumV2);
                            beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2);

                            tgf.free();
                        }
                        if (guard)
                        {
                            break;
                        }
                    }

                    lastStatement = 41;

                    // no framed layers: add a whole measure rest
                    if (frameLayers == 0)
                    {
                        lastStatement = 42;
                        // A rest replaces the missing layers; any earlier counter is backed up
                        // first.
                        if (counter > 0)
                        {
                            backupToStart(staff);
                        }

                        // Directions at position 0 are placed first; the counter is then set to
                        // the rest length so end items land at the end.
                        final boolean found = mi.load(doc, measureIndex, 0, displayStaff, measureMetrics[staff], false);
                        if (found)
                        {
                            insertDirections(mi, firstNote, 0);
                        }

                        lastEntryElement = loadEmptyMeasure();
                        firstNote = lastEntryElement;
                        wasV2 = false;
                        lastCounter = counter;
                        counter = durationV1;

                        if (measureIndex == part.getStyleChangeMeasure(staff))
                        {
                            part.switchStaffStyle(measure, staff, counter, false);
                        }

                        lastStatement = 43;
                        if (found && lastEntryElement != null && lastEntryElement.getTagName().equals(STRINGS[32]))
                        {
                            for (int i2 = 0, j2 = mi.getNotations().size(); i2 < j2; ++i2)
                            {
                                lastStatement = 44;
                                final Element expression = mi.getNotations().get(i2);
                                if (expression.hasAttribute(STRINGS[95]))
                                {
                                    expression.removeAttribute(STRINGS[95]);
                                }

                                DomTools.addNotations(lastEntryElement, expression);
                                if (guard)
                                {
                                    break;
                                }
                            }
                        }
                    }

                    // measure items at the end of the measure
                    lastStatement = 45;
                    // End items: notations go onto the last element when it is a note, offset back
                    // from the end by interpolation with 12 as the last argument of addRelativeX;
                    // directions follow.
                    if (mi.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], true))
                    {
                        if (lastEntryElement != null && lastEntryElement.getTagName().equals(STRINGS[32]))
                        {
                            lastStatement = 46;
                            for (int i2 = 0, j2 = mi.getNotations().size(); i2 < j2; ++i2)
                            {
                                lastStatement = 47;
                                final Element expression = mi.getNotations().get(i2);

                                int excessX = 0;
                                if (expression.hasAttribute(STRINGS[95]))
                                {
                                    excessX = DomTools.getIntAttribute(expression, STRINGS[95]);
                                    expression.removeAttribute(STRINGS[95]);
                                }

                                lastStatement = 48;
                                final double relX0 = interpolateRelativeX(counter + excessX, lastCounter, counter, true, staff);
                                DomTools.addRelativeX(DomTools.getSingleLeaf(expression), relX0, 12);

                                DomTools.addNotations(lastEntryElement, expression);
                                if (guard)
                                {
                                    break;
                                }
                            }
                        }

                        insertDirections(mi, firstNote, counter);
                    }

                    lastStatement = 49;
                    // The last measure of a system passes this staff's metrics to
                    // setAllFirstSystemMetrics with the system number.
                    if (exporter.isLastMeasureOnSystem(measureIndex) && measureMetrics[index] != null)
                    {
                        slurs.setAllFirstSystemMetrics(measureMetrics[index], exporter.getSystemNumber(), tgfInst);
                    }
                }
                else
                {
                    // No frame data: the same steps as a staff without framed layers, but the clef
                    // is loaded without frame data and a known width is written.
                    lastStatement = 5;
                    resetInitialClef(part.loadClef(null, originalClef, index, 0), displayStaff);

                    if (oldTab && index == 0)
                    {
                        tab.add(measure);
                    }

                    backupToStart(index);

                    lastStatement = 6;
                    if (widthSet || exporter.isInMultimeasureRest(measureIndex))
                    {
                        final int xmlWidth = exporter.getMeasureWidth(measureIndex);
                        measure.setAttribute(STRINGS[59], Integer.toString(xmlWidth));
                    }

                    final boolean found = mi.load(doc, measureIndex, 0, displayStaff, measureMetrics[staff], false);
                    if (found)
                    {
                        insertDirections(mi, firstNote, 0);
                    }

                    lastEntryElement = loadEmptyMeasure();
                    final Element emptyRest = lastEntryElement;
                    wasV2 = false;
                    lastCounter = counter;
                    counter = durationV1;

                    if (measureIndex == part.getStyleChangeMeasure(index))
                    {
                        part.switchStaffStyle(measure, index, counter, false);
                    }

                    lastStatement = 7;
                    if (found && lastEntryElement != null && lastEntryElement.getTagName().equals(STRINGS[32]))
                    {
                        for (int i2 = 0, j2 = mi.getNotations().size(); i2 < j2; ++i2)
                        {
                            final Element expression = mi.getNotations().get(i2);
                            if (expression.hasAttribute(STRINGS[95]))
                            {
                                expression.removeAttribute(STRINGS[95]);
                            }

                            DomTools.addNotations(lastEntryElement, expression);
                            if (guard)
                            {
                                break;
                            }
                        }
                    }

                    if (mi.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], true))
                    {
                        if (lastEntryElement != null && lastEntryElement.getTagName().equals(STRINGS[32]))
                        {
                            for (int i2 = 0, j2 = mi.getNotations().size(); i2 < j2; ++i2)
                            {
                                final Element expression = mi.getNotations().get(i2);
                                if (expression.hasAttribute(STRINGS[95]))
                                {
                                    expression.removeAttribute(STRINGS[95]);
                                }

                                DomTools.addNotations(lastEntryElement, expression);
                                if (guard)
                                {
                                    break;
                                }
                            }
                        }

                        // End directions are inserted relative to the rest element rather than the
                        // staff's first note.
                        insertDirections(mi, emptyRest, counter);
                    }
                }
                if (guard)
                {
                    break;
                }
            }

            lastStatement = 50;
            // When no staff set a width, setEmptyMeasureWidth tries again with staff 0 and the
            // part's first slot.
            if (useMetrics && !widthSet)
            {
                setEmptyMeasureWidth(0, part.getStartSlot());
            }

            part.clearShapes(measureIndex);

            // move this element to the end of the measure
            final Element lastElement = DomTools.getFirstChildWithAttr(measure, STRINGS[76], STRINGS[72], STRINGS[88]);
            // The first STRINGS[76] child whose STRINGS[72] is STRINGS[88] is moved last; old tab
            // receives it at the largest possible position.
            if (lastElement != null)
            {
                final Element moved = (Element) measure.removeChild(lastElement);
                measure.appendChild(moved);
                if (oldTab)
                {
                    tab.add(moved, Integer.MAX_VALUE);
                }
            }

            lastStatement = 51;
            for (short index = 0; index < staves; ++index)
            {
                staff = index;
                displayStaff = staves > 1 ? staff + 1 : 0;

                // style changes at the end of the measure
                if (measureIndex == part.getStyleChangeMeasure(staff))
                {
                    // Pending style changes are applied at Integer.MAX_VALUE, after all content,
                    // and the next style change is looked up for each staff.
                    part.switchStaffStyle(measure, staff, Integer.MAX_VALUE, false);
                    part.findNextStyleChange(staff);
                }
                if (guard)
                {
                    break;
                }
            }

            // Old tab rebuilds the measure from everything registered during the pass; the new
            // element replaces the old one in the DOM and in the measure field.
            if (oldTab)
            {
                lastStatement = 52;
                final short inst = fx.slotToInst(part.getStartSlot());
                final int measureDuration = fx.getMeasureDuration(inst, measureIndex);
                final Element newRoot = tab.analyze(measure, measureDuration, part);
                measure.getParentNode().replaceChild(newRoot, measure);
                measure = newRoot;
            }
        }
        catch (final Exception e)
        {
            // The message carries the section number reached before the failure.
            throw new DoletRuntimeException(e, STRINGS[93] + lastStatement);
        }
    }


    /**
     * Returns the string's characters unchanged when there are none or at least two; a single
     * character is XORed with 0x42.
     */
    static private char[] toChars(final String value)
    {
        final char[] result = value.toCharArray();
        int length;
        do
        {
            length = result.length;
            if (length >= 2 || length == 0)
            {
                return result;
            }
        }
        while (length == 0);
        result[0] ^= 0x42;
        return result;
    }


    /**
     * XORs each character in place with a mask chosen by its index modulo 5 (0x50, 0x05, 0x2C,
     * 0x33, 0x42 in turn) and returns the interned result, so equal results share one String
     * instance.
     */
    static private String fromChars(final char[] value)
    {
        int i = 0;
        while (i < value.length)
        {
            value[i] ^= (i % 5) == 0 ? 0x50 : (i % 5) == 1 ? 0x05 : (i % 5) == 2 ? 0x2C : (i % 5) == 3 ? 0x33 : 0x42;
            i++;
        }
        return new String(value).intern();
    }
}
