/*
 * Converts the children of one measure element into entries, notes and attached details, following
 * the ordered event list built by XmlEvents. load() opens a Tgf frame for each staff and layer
 * that has entries. For each note event it calls loadEntry, saves and reloads the frame, then
 * calls loadEntryDetails, which hands ties, tuplets, noteheads, notations and lyrics to the other
 * helpers. The current event, frame, entry, note, beam and cross-staff state, appoggiatura amount
 * and open tuplets are fields shared by these helpers, so they only hold meaning during load().
 * Other event kinds update divisions, key, time, clefs, layout, directions and waiting harmony.
 */
package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads one measure of a MusicXML part into the Finale entries and details
 * of that part.
 */
final class MeasureFromXml
{
    private final Pdk fx;
    /**
     * Owning part: supplies divisions, staves, clefs, percussion data and the parent's preferences
     * and caches, and receives the slurs, shapes, directions and expressions loaded from this
     * measure.
     */
    private final PartFromXml part;
    /**
     * Element whose children become events; load() returns without writing anything when it has no
     * child nodes.
     */
    private final Element measure;
    /**
     * Taken from the part; the LT and GE checks against Version constants turn features such as
     * cue flags, tablature, accidental mods and tuplet position styles on or off.
     */
    private final Version version;

    /**
     * Number of staves in the part; sizes the per-staff arrays and bounds the staff numbers
     * accepted in loadClefs to 1 through this value.
     */
    private final short staves;
    /**
     * Index of this measure, passed unchanged to Tgf.load, Gfhold.load and getMeasureDuration;
     * loadClefs also writes to measureIndex + 1 for a clef at the end of the measure.
     */
    private final short measureIndex;
    /**
     * Read once in the constructor; an event whose layer is not below it gets no frame and no
     * entry, while the rest of its event handling still runs.
     */
    private final int MAX_LAYERS;

    /**
     * Set by loadNote whenever a note carries an explicit accidental child; reset at the start of
     * load().
     */
    private boolean hasAccidental = false;
    private boolean hasParenAcci = false;
    /**
     * Cleared per entry by checkEntryStem and set by loadNote once a note's stem opposes the entry
     * stem; afterwards later notes of the entry only mark themselves as up split.
     */
    private boolean entrySplitStem = false;
    /**
     * Stem text of the entry's first note, or empty when it has none; compared with strings[0],
     * strings[13], strings[15] and strings[38] by the stem, tuplet and blank stem code.
     */
    private String entryStemXml = "";
    /**
     * Same text as entryStemXml when the note gives one, otherwise the direction chosen by
     * Stemming.defaultStem; passed to the notation loaders as the stem used when placing symbols.
     */
    private String entryStemFinale = "";

    /**
     * Event being processed by load(); the helpers read its staff, layer, slot, start and element
     * from here instead of taking them as parameters.
     */
    private XmlEvent event = null;

    /**
     * Frame for the current event's staff and layer, or null when the layer is out of range or no
     * frame was opened for it.
     */
    private Tgf tgf = null;
    /**
     * Entry being filled; re-fetched from the frame after every saveAndReload so later changes go
     * to the stored entry.
     */
    private Entry entry = null;
    /**
     * Position of the current entry within its frame, taken from the per-layer counter in load().
     */
    private short entryIndex = -1;
    /**
     * Note being filled; looked up by note ID (noteIndex + 1) after each reload, or null for rests
     * without a note and for dropped chord notes.
     */
    private Note note = null;
    /**
     * Zero-based index of the last stored note in the current entry; -1 before the first one, so
     * loadEntryDetails starts tuplets only while it is 0 or below.
     */
    private short noteIndex = -1;

    /**
     * Number of beam elements on the previous entry that had any; checkBeams compares each level
     * against it to spot a level that stops under a continuing primary beam.
     */
    private int beamsLastEntry = 0;
    /**
     * Beam level needing a secondary break for the current entry; cleared at the start of
     * loadEntry, set by checkBeams, and applied by load() through SecondaryBeamBreakMods when
     * above 0.
     */
    private int secBeamBreakLevel = 0;
    /**
     * Beam group state kept across the entries of the measure: start index, staff and stem of the
     * open group, base stem for cross-staff display, the cross-staff entry index, and whether the
     * group already crossed staves.
     */
    private InputCrossStem crossStem = null;
    /**
     * Reused for every note and positioned rest; loadNote resets its instrument ID before each
     * conversion so an earlier note's value does not carry over.
     */
    private Pitch pitch = null;

    /**
     * Edus the last note takes from the following note; while positive, the next entry's note
     * receives it as a start offset.
     */
    private short appoggiaturaEdu = 0;
    /**
     * Second half of the appoggiatura hand-off: false right after a new amount is set, flipped to
     * true by load() before the next entry's details, and once true the entry after that clears
     * the amount. Example: entry A sets 341 with the flag false; entry B flips it and gets
     * startAdd 341; entry C finds it true, zeroes the amount and checks its own note.
     */
    private boolean appoggiaturaDone = false;

    /**
     * Per-staff layer counts from XmlEvents, filled at the start of load(); checkStems passes both
     * arrays to the layer preferences to get the automatic stem.
     */
    private int[] layerCount = null;
    private int[] visibleLayerCount = null;

    /**
     * Open tuplet per staff and layer: its maximum length (tupNum times tupSymDur), accumulated
     * duration, entry number, whether a grace note started it, and a finished mark.
     */
    TupletFromXml tupletStatus = null;

    /**
     * Only stores references and allocates per-staff state sized from the part's staves; nothing
     * is written to the document until load() runs.
     */
    public MeasureFromXml(Pdk fx, PartFromXml part, Element measure, short measureIndex)
    {
        this.fx = fx;
        this.MAX_LAYERS = fx.getMaxLayers();
        this.part = part;
        this.measure = measure;
        this.measureIndex = measureIndex;
        this.version = part.getVersion();
        this.staves = part.getStaves();
        this.pitch = new Pitch(fx);
        this.crossStem = new InputCrossStem();
        this.layerCount = new int[this.staves];
        this.visibleLayerCount = new int[this.staves];
        this.tupletStatus = new TupletFromXml(staves, MAX_LAYERS);
    }

    public Version getVersion()
    {
        return version;
    }

    /**
     * Returns the edus this note steals from the next note, or 0. It needs a strings[71] child
     * with a non-zero strings[74] percentage, and a next sibling element without certain children;
     * that sibling's duration is converted with the part's divisions and scaled by the percentage.
     */
    private short checkAppoggiatura(Element noteEl)
    {
        try
        {
            Element ornamentNode = DomTools.getFirstChildWithAttr(noteEl, strings[71], strings[74]);
            if (ornamentNode == null)
                return 0;
            int eduPct = DomTools.getIntAttribute(ornamentNode, strings[74]);
            // A zero percentage steals nothing, so no performance data is written for this note.
            if (eduPct == 0)
                return 0;

            // grace notes don't contain duration info so we have to
            // see what duration the following note will have
            Element nextEl = DomTools.nextElementSibling(noteEl);
            // A note that is the last element of the measure has nothing to take time from.
            if (nextEl == null)
                return 0;
            NodeList children = nextEl.getChildNodes();
            // Any direct child named strings[71], strings[69], strings[73] or strings[41] rejects
            // the following element, so only a sibling without such children lends time.
            for (int i = 0, n = children.getLength(); i < n; i++)
            {
                Node m = children.item(i);
                if (m.getNodeType() == Node.ELEMENT_NODE)
                {
                    String tag = ((Element) m).getTagName();
                    if (tag.equals(strings[71])|| tag.equals(strings[69])
                        || tag.equals(strings[73])|| tag.equals(strings[41]))
                        return 0;
                }
            }
            // Without a duration child on the following element the amount cannot be derived.
            Element duraEl = DomTools.getFirstChild(nextEl, strings[72]);
            if (duraEl == null)
                return 0;
            // The values 33 and 66 are treated as exact thirds: for 1024 edus, 33 gives
            // round(341.33) = 341 instead of round(337.92) = 338, 66 gives 683, and any other
            // value such as 50 gives round(512.0) = 512. The result is narrowed to short.
            int edu = Duration.getEdus(DomTools.getIntText(duraEl), part.getDivisions());

            // use the ornament value to compute the amount being stolen
            if (eduPct == 33)
                return (short) (int) Math.round(edu / 3.0);
            else if (eduPct == 66)
                return (short) (int) Math.round(edu * 2 / 3.0);
            else
                return (short) (int) Math.round(edu * eduPct / 100.0);
        }
        catch (Exception e)
        {
            // Any failure, including a malformed number, is rethrown as DoletRuntimeException with
            // the table text at this index; the other helpers follow the same pattern with their
            // own index.
            throw new DoletRuntimeException(e, strings[70]);
        }
    }

    /**
     * Decides the entry's beam bit and keeps crossStem and the beam counters in step. The flag
     * starts true for non-grace entries and is cleared when any beam element's trimmed,
     * lower-cased text matches strings[1], strings[6] or strings[5]; while it is still true the
     * entry is recorded as the start of the open beam group.
     */
    private boolean checkBeams(Element noteEl, boolean grace, boolean rest)
    {
        boolean addBeam = false;
        try
        {
            // Example with getDivBeat() 4: entries starting at 0, 4 and 8 get the flag, one
            // starting at 2 does not; grace entries never get it here.
            if (part.isNoBeams())
            {
                // without beams only entries starting on a beat are marked
                if (!grace)
                    addBeam = (event.getStart() % part.getDivBeat() == 0);
                // No group is tracked in this mode, and the previous count is cleared so the next
                // entry cannot find a secondary break.
                crossStem.setBeamIndex((short) 0);
                crossStem.setCrossed(false);
                beamsLastEntry = 0;
                return addBeam;
            }

            addBeam = !grace;

            // getElementsByTagName searches all descendants in document order, so every beam level
            // of the note counts and index 0 is the first level.
            NodeList children = noteEl.getElementsByTagName(strings[3]);
            int activeBeams = children.getLength();
            if (activeBeams == 0)
            {
                // Rests shorter than 1024 without beam elements return false and leave the open
                // group and the previous count untouched; other unbeamed entries set the beam
                // index to -1, which checkStems reads as no open group.
                if (rest && entry.getDura() < 1024)
                {
                    addBeam = false;
                    return addBeam;
                }
                // turn off any previous beams
                crossStem.setBeamIndex((short) -1);
                crossStem.setCrossed(false);
                return addBeam;
            }

            // set when the first beam level continues an earlier group; a
            // later level ending inside it needs a secondary beam break
            boolean primaryBeamActive = false;

            // Levels are checked in order; the block that records the group start runs for each
            // level while the flag is still true, so it stops updating crossStem from the first
            // matching level onward.
            for (int i = 0; i < activeBeams; i++)
            {
                String beamText = DomTools.getText(children.item(i)).trim().toLowerCase();

                if (beamText.equals(strings[1])|| beamText.equals(strings[6])
                    || beamText.equals(strings[5]))
                {
                    // Only the first level can make the primary beam active, and only with the
                    // text strings[1].
                    if (i == 0 && beamText.equals(strings[1]))
                        primaryBeamActive = true;
                    addBeam = false;
                }

                // compare the level with the beam count of the previous entry
                if (primaryBeamActive && beamText.equals(strings[2])
                    && secBeamBreakLevel == 0 && i < beamsLastEntry)
                {
                    // Example: the previous entry had 3 levels and this one has strings[1] on
                    // level 0 and strings[2] on level 1, so the break goes at level 1; had the
                    // previous entry only 1 level, 1 < 1 fails and nothing is recorded. Only the
                    // first such level is kept because the loop stops here.
                    secBeamBreakLevel = i;
                    break;
                }

                if (addBeam)
                {
                    crossStem.setBeamIndex(entryIndex);
                    crossStem.setBeamStaff(event.getDisplayStaff());
                    crossStem.setCrossed(false);
                    // When the cross-staff entry index lies before the group start, the group's
                    // base stem is reset to strings[0].
                    if (crossStem.getCrossStaffIndex() < crossStem.getBeamIndex())
                        crossStem.setBaseStem(strings[0]);
                }
            }

            // Stored even when this entry's flag is false, so the next entry compares against this
            // entry's level count.
            beamsLastEntry = activeBeams;
            return addBeam;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[4]);
        }
    }

    /**
     * Sets entryStemXml and entryStemFinale from the strings[10] child and clears the split stem
     * flag. Without that child, entryStemFinale comes from Stemming.defaultStem for the current
     * frame, entry index and staff, told the instrument text found anywhere under the note when
     * present, so tgf and entryIndex must already point at the new entry.
     */
    private void checkEntryStem(Element noteEl)
    {
        try
        {
            entrySplitStem = false;
            Element downUp = DomTools.getFirstChild(noteEl, strings[10]);
            if (downUp == null)
            {
                Stemming stemming = new Stemming(fx, part);
                Element instrument = DomTools.getFirstOfAll(noteEl, strings[12]);
                if (instrument != null)
                    stemming.setInstrument(DomTools.getText(instrument));
                entryStemXml = "";
                entryStemFinale = stemming.defaultStem(tgf, null, entryIndex, event.getStaff());
                return;
            }
            entryStemXml = DomTools.getText(downUp);
            entryStemFinale = entryStemXml;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[11]);
        }
    }

    /**
     * Applies the entry's stem flags. A group start remembers its stem text; when a later entry of
     * the group shows a different stem on a different display staff, the group is marked crossed
     * and, if the group stem differs from the base stem, the earlier group entries are rewritten.
     * Crossed groups freeze each later entry's stem relative to the base stem; otherwise only a
     * stem that differs from the layer's automatic stem is frozen.
     */
    private void checkStems(boolean upBeamed)
    {
        try
        {
            // Only the entry that started the group sets the group stem, so later entries are
            // compared with it.
            if (upBeamed)
                crossStem.setBeamStem(entryStemXml);

            // A negative beam index means no group is open, and the crossed test keeps this
            // rewrite from running a second time for the same group.
            if (!upBeamed && crossStem.getBeamIndex() >= 0 && 
                !crossStem.getBeamStem().equals(entryStemXml) &&
                crossStem.getBeamStaff() != event.getDisplayStaff() &&
                !crossStem.isCrossed())
            {
                // the beam moves to another staff: make the entries already
                // in the beam follow the base stem direction
                if (!crossStem.getBeamStem().equals(crossStem.getBaseStem()))
                {
                    if (crossStem.getBaseStem().equals(strings[13]))
                    {
                        // Rewrites the entries from the group start up to, but not including, the
                        // current entry; null results from getEntry are skipped.
                        for (short i = crossStem.getBeamIndex(); i < entryIndex; i++)
                        {
                            Entry signal = tgf.getEntry(i);
                            if (signal != null)
                            {
                                signal.setUpstemBit(true);
                                signal.setReverseUpstem(true);
                            }
                        }
                    }
                    else
                    {
                        // Mirror of the loop above with the up stem bit cleared and the reversed
                        // down stem set.
                        for (short i = crossStem.getBeamIndex(); i < entryIndex; i++)
                        {
                            Entry signal = tgf.getEntry(i);
                            if (signal != null)
                            {
                                signal.setUpstemBit(false);
                                signal.setReverseDownstem(true);
                            }
                        }
                    }
                }
                crossStem.setCrossed(true);
            }

            if (crossStem.isCrossed())
            {
                // A strings[15] entry in a crossed group keeps a double stem whatever the base
                // stem is.
                if (entryStemXml.equals(strings[15]))
                {
                    entry.setFreezeStem(true);
                    entry.setDoubleStem(true);
                    return;
                }

                if (crossStem.getBaseStem().equals(strings[13]))
                {
                    if (entryStemXml.equals(strings[13]))
                    {
                        entry.setFreezeStem(true);
                        entry.setUpstemBit(true);
                        return;
                    }
                    // Stem texts other than strings[13] and strings[0] leave a crossed entry
                    // unchanged.
                    if (!entryStemXml.equals(strings[0]))
                        return;
                    entry.setFreezeStem(true);
                    entry.setUpstemBit(true);
                    entry.setReverseUpstem(true);
                    return;
                }
                else
                {
                    if (entryStemXml.equals(strings[13]))
                    {
                        entry.setFreezeStem(true);
                        entry.setUpstemBit(false);
                        entry.setReverseDownstem(true);
                        return;
                    }
                    if (!entryStemXml.equals(strings[0]))
                        return;
                    entry.setFreezeStem(true);
                    entry.setUpstemBit(false);
                    return;
                }
            }

            // freeze the stem only if it differs from the layer default
            String autoStem = part.getParent().getLayerPrefs(event.getLayer())
                .defaultStem(layerCount[event.getStaff()], visibleLayerCount[event.getStaff()]);
            // Example: with autoStem equal to strings[13], an entry with strings[13] only gets the
            // up bit, while one with strings[0] gets the bit cleared and a frozen stem because it
            // differs.
            if (entryStemXml.equals(strings[13]))
            {
                entry.setUpstemBit(true);
                if (entryStemXml.equals(autoStem))
                    return;
                entry.setFreezeStem(true);
                return;
            }
            if (entryStemXml.equals(strings[0]))
            {
                entry.setUpstemBit(false);
                if (entryStemXml.equals(autoStem))
                    return;
                entry.setFreezeStem(true);
                return;
            }
            if (entryStemXml.equals(strings[15]))
            {
                entry.setDoubleStem(true);
                return;
            }
            // grace notes without a stem direction get an up stem
            if (entryStemXml.length() == 0 && entry.isGraceNote())
                entry.setUpstemBit(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[14]);
        }
    }

    /**
     * Returns the definition for artName, creating and caching it in the parent's map on first
     * use, and otherwise tries fallbackName the same way; null when neither can be defined. The
     * map is searched with the requested name but filled under getMainName(), so a later hit needs
     * the two to match. The font for both attempts comes from artName: the text font when it
     * starts with strings[9], the articulation font otherwise.
     */
    private Articulation getArticulation(String artName, String fallbackName)
    {
        try
        {
            Map articulations = part.getParent().getArticulations();
            if (articulations.containsKey(artName))
                return (Articulation) articulations.get(artName);

            Articulation artic = new Articulation(fx, this.version);
            DefaultFontPrefs defaultFont = part.getParent().getArticulationFont();

            // some definitions use the text font instead of the articulation font
            if (artName.startsWith(strings[9]))
                defaultFont = part.getParent().getTextFont();
            if (artic.createDefinition(artName, defaultFont, version))
            {
                articulations.put(artic.getMainName(), artic);
                return artic;
            }
            // An empty fallback means there is nothing more to try.
            if (fallbackName.length() == 0)
                return null;

            if (articulations.containsKey(fallbackName))
                return (Articulation) articulations.get(fallbackName);

            artic = new Articulation(fx, this.version);
            if (!artic.createDefinition(fallbackName, defaultFont, version))
                return null;
            articulations.put(artic.getMainName(), artic);
            return artic;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[8]);
        }
    }

    /**
     * No fallback: returns null when artName cannot be defined.
     */
    private Articulation getArticulation(String artName)
    {
        return getArticulation(artName, "");
    }

    /**
     * Adds a custom-font accidental for the current note when the accidental text found anywhere
     * under the note maps to a non-zero character in the parent's table; skipped below
     * Version.FIN_2K1. The character is stored as 0xff00 | char, so 0x41 becomes 0xff41, with
     * font, size and effects from the percussion accidental font preferences. load() calls it
     * after loadEntryDetails, so note is the stored note.
     */
    private void loadAccidentalMods(Element noteEl)
    {
        try
        {
            if (version.LT(Version.FIN_2K1))
                return;

        	Element accidentals = DomTools.getFirstOfAll(noteEl, strings[66]);
        	if (accidentals == null)
        		return;

        	String acciName = DomTools.getText(accidentals);
        	char fontChar = part.getParent().getAccidentalChar(acciName);
        	if (fontChar > 0)
        	{
	        	AccidentalMods acciMods = new AccidentalMods(fx);
	        	acciMods.setNoteID(note.getNoteID());
	            acciMods.setFontChar((short) (0xff00 | fontChar));

	            DefaultFontPrefs acciPrefs = part.getParent().getPercAcciFont();
				// A negative font number is resolved from the font name and written back into the
				// shared preferences, so later calls reuse it.
				if (acciPrefs.getFont() < 0)
					acciPrefs.setFont (FontInfo.fontNameToNum (fx, acciPrefs.getFontName ()));
	            acciMods.setFontID(acciPrefs.getFont());

	            acciMods.setFontSize(acciPrefs.getSize());
	            acciMods.setEfx(acciPrefs.getEfx());
	
	            acciMods.setCustomFont(true);
	            acciMods.create (entry.getEntnum(), (short) -1);

	            // Both flags are set: the entry flag records that note details exist, the note
	            // flag makes the accidental show.
	            entry.setNoteDetail(true);
	            note.setAccidental(true);
        	}

            return;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[67]);
        }
    }

    /**
     * Loads an articulation under the tag name joined by a space to the strings[114] attribute,
     * falling back to the bare tag name; the detail gets no contour, no stem text and zero
     * offsets.
     */
    private void loadArpeggiate(Element artNode)
    {
        try
        {
            Articulation artic;
            String direction = artNode.getAttribute(strings[114]);

            // try the name combined with the attribute first, then the plain name
            String name = artNode.getTagName();
            if (direction.length() > 0)
                artic = getArticulation(name + " " + direction, name);
            else
                artic = getArticulation(name);
            if (artic == null)
                return;

            if (artic.createDetail(entry.getEntnum(), "", "", 0, 0) != null)
                entry.setArticulation(true);
            return;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[113]);
        }
    }

    /**
     * Creates one articulation detail per element child of artNodes, with posDefaultY as the stem
     * text handed to createDetail. Certain adjacent pairs are joined into one name and the partner
     * is skipped; strings[110] or strings[98] always comes first in the joined name whatever the
     * document order, so strings[102] followed by strings[110] gives "strings[110] strings[102]".
     * Offsets from strings[19] and strings[57] are scaled by the evpu factor and truncated toward
     * zero.
     */
    private void loadArticulations(Element artNodes, String posDefaultY)
    {
        try
        {
            String name;
            String posY;
            int posX;
            int posY2;
            Articulation artic;
            Element child;
            boolean lookAtNext = false;

            NodeList children = artNodes.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++)
            {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                child = (Element) node;
       
                // skip the next child if it was merged into the previous
                // element to form a combined articulation
                if (lookAtNext)
                {
                    lookAtNext = false;
                    continue;
                }

                String tagName = child.getTagName();

                // A strings[99] element is named by its text, which then also serves as the
                // fallback name.
                if (tagName.equals(strings[99]))
                    tagName = DomTools.getText(child);
                name = tagName;

                Element combo = null;
                posY = child.getAttribute(strings[21]);
                posX = (int) (DomTools.getIntAttribute(child,
                    strings[19]) * Position.getEvpuFactor());
                posY2 = (int) (DomTools.getIntAttribute(child,
                    strings[57]) * Position.getEvpuFactor());

                // strings[110] joins with a following strings[102] or strings[103].
                if (tagName.equals(strings[110]))
                {
                    // combine with a following element if possible
                    combo = DomTools.nextElementSibling(child);
                    if (combo != null)
                    {
                    	String comboTag = combo.getTagName();
                        if (comboTag.equals(strings[102])
                            || comboTag.equals(strings[103]))
                        {
                            name += " " + comboTag;
                            lookAtNext = true;
                        }
                    }
                }
                else if (tagName.equals(strings[98]))
                {
                    // strings[98] joins only with a following strings[102].
                    combo = DomTools.nextElementSibling(child);
                    if (combo != null)
                    {
                    	String comboTag = combo.getTagName();
                        if (comboTag.equals(strings[102]))
                        {
                            name += " " + comboTag;
                            lookAtNext = true;
                        }
                    }
                }
                else if (tagName.equals(strings[102]))
                {
                    // Reverse order: the partner's tag goes first in the joined name.
                    combo = DomTools.nextElementSibling(child);
                    if (combo != null)
                    {
                    	String comboTag = combo.getTagName();
                        if (comboTag.equals(strings[110])
                            || comboTag.equals(strings[98]))
                        {
                            name = comboTag + " " + name;
                            lookAtNext = true;
                        }
                    }
                }
                else if (tagName.equals(strings[103]))
                {
                    // strings[103] joins only with a following strings[110], placed first.
                    combo = DomTools.nextElementSibling(child);
                    if (combo != null)
                    {
                    	String comboTag = combo.getTagName();
                        if (comboTag.equals(strings[110]))
                        {
                            name = comboTag + " " + name;
                            lookAtNext = true;
                        }
                    }
                }
                else if (tagName.equals(strings[107]))
                    name = strings[102];
                // the name depends on the stem direction
                else if (tagName.equals(strings[106]))
                    name += " " + posDefaultY;
                // add the attribute values to the name
                else if (tagName.equals(strings[105])|| tagName.equals(strings[104])
                    || tagName.equals(strings[97])|| tagName.equals(strings[111]))
                {
                    // Each attribute present is appended after a space, strings[101] before
                    // strings[100], so with both the name reads tag, direction value, type value.
                    String bowDir = child.getAttribute(strings[101]);
                    String bowType = child.getAttribute(strings[100]);
                    if (bowDir.length() > 0)
                        name += " " + bowDir;
                    if (bowType.length() > 0)
                        name += " " + bowType;
                }
                else if (tagName.equals(strings[109]))
                {
                    // This element becomes a text expression instead of an articulation.
                    loadStaffExpression(child, null);
                    continue;
                }
                // The tag name is the fallback, so a joined name without a definition still yields
                // the first element's own articulation.
                artic = getArticulation(name, tagName);
                if (artic == null)
                    continue;

                // the plain definition was used, so the next element
                // still needs its own articulation
                if (artic.getMainName().equals(tagName))
                    lookAtNext = false;

                ArticulationDetail artDetail = artic.createDetail(entry.getEntnum(), 
                                                                  posY, posDefaultY, posX, posY2);
                if (artDetail != null)
                    entry.setArticulation(true);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[108]);
        }
    }

    /**
     * Gives the entry custom up and down stems that both use the parent's blank stem shape ID;
     * called from loadEntryDetails when the entry stem text is strings[38].
     */
    private void loadBlankStem()
    {
        try
        {
            short blankStemID = part.getParent().getBlankStemID();
            CustomStemModsUp stemModsUp = new CustomStemModsUp(fx);
            CustomStemModsDown stemModsDn = new CustomStemModsDown(fx);

            stemModsUp.setShapeID(blankStemID);
            stemModsDn.setShapeID(blankStemID);

            stemModsUp.create(entry.getEntnum());
            stemModsDn.create(entry.getEntnum());

            entry.setStemDetail(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[152]);
        }
    }

    /**
     * Attaches one harmony element to the current entry as a chord. The suffix is looked up in the
     * parent's chord map by the name from Harmony.computeName; a negative result creates a suffix
     * and its playback once and stores it, so later harmonies with the same name reuse it. Root
     * and alternate bass come from a local Pitch, leaving the shared pitch field alone. xmlStart
     * is the harmony's own start; its difference from the entry's elldur feeds the horizontal
     * offset.
     */
    private void loadChord(Element varElement, short instPart, int xmlStart)
    {
        try
        {
            if (varElement == null)
                return;

            // check for the presence of the required root element
            Element root = DomTools.getFirstChild(varElement, strings[23]);
            if (root == null)
                return;

            String varString = Harmony.computeName(varElement);
            if (varString.length() == 0)
                return;

            // The lookup result is narrowed to short before the sign test.
            int suffix = (short) part.getParent().getChords().get(varString);
            if (suffix < 0)
            {
                // create a new suffix and reuse it as needed
                suffix = Harmony.createSuffix(fx, varElement);
                if (suffix < 0)
                    return;

                part.getParent().getChords().put(varString, (short) suffix);

                HarmonyPlayback.createChordPlayback(fx, (short) suffix, varElement);
            }

            // create the per-entry chord definition
            Chord chord = new Chord(fx, version);
            chord.setSuffix((short) suffix);

            // load root and aux info
            Pitch pitch = new Pitch(fx);
            pitch.createFinalePitch(root, part, instPart);
            chord.setRootScaleNum(pitch.getTcd());
            chord.setRootAlter(pitch.getFinaleAlteration());
            chord.setShowRoot(true);
            chord.setShowSuffix(true);
            chord.setPlayChord(true);
            chord.setPlayRoot(true);

            // The alternate bass is optional; the same local Pitch is reused after the root values
            // were copied out.
            Element altBass = DomTools.getFirstChild(varElement, strings[22]);
            if (altBass != null)
            {
                pitch.createFinalePitch(altBass, part, instPart);
                chord.setAltBassScaleNum(pitch.getTcd());
                chord.setAltBassAlter(pitch.getFinaleAlteration());
                chord.setShowAltBass(true);
                chord.setPlayAltBass(true);
            }

            // load general position
            Element textOffsetNode = DomTools.getFirstChild(varElement, strings[16]);
            int xmlTextOffset = 0;
            if (textOffsetNode != null)
                xmlTextOffset = DomTools.getIntText(textOffsetNode);
            short posAdd = Position.getFinalePosaddEvpu(varElement, xmlStart - entry.getElldur(),
                                                        xmlTextOffset, part.getDivisions());
            chord.setPosadd(posAdd);

            // load the fretboard data
            short fretPosAdd = posAdd;
            Element fretboard = DomTools.getFirstChild(varElement, strings[18]);
            if (fretboard != null)
            {
                chord.setShowFretboard(true);
                // Fretboard offset is the chord offset plus the fretboard's strings[19] attribute
                // scaled and rounded: a chord offset of 12 and a scaled attribute of 7.6 give 20.
                fretPosAdd += (short) (int) Math.round(DomTools.getIntAttribute(fretboard,
                    strings[19]) * Position.getEvpuFactor());
            }
            chord.setFbPosadd(fretPosAdd);

            // load any manual line position overrides
            if (varElement.hasAttribute(strings[17]))
            {
                // An explicit vertical position is stored relative to the chord baseline for the
                // part's current system and the current event's instrument: a position of -60
                // against a baseline total of -40 gives lineadd -20.
                short lineY = Position.getFinaleY(varElement, 
                                                  varElement.getAttribute(strings[21]));
                chord.setLineadd((short) (lineY - 
                    new ChordBaseline(fx).getTotalOffset (part.getSystemNumber(), 
                                                          fx.slotToInst(event.getSlot()))));

                // The fretboard line is only overridden when both the harmony and the fretboard
                // carry strings[17]; the harmony's strings[21] attribute is used for both.
                if (fretboard != null && fretboard.hasAttribute(strings[17]))
                {
                    lineY = Position.getFinaleY(fretboard, 
                                                varElement.getAttribute(strings[21]));
                    chord.setFbLineadd((short) (lineY - 
                        new FretboardBaseline(fx).getTotalOffset (part.getSystemNumber(), 
                                                          fx.slotToInst(event.getSlot()))));
                }
            }
            // attach it to this entry
            if (chord.create(entry.getEntnum(), (short) -1))
                entry.setChord(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[20]);
        }
    }

    /**
     * Writes each clef element to the measure's Gfhold, or to the next measure's when the clef
     * sits at or past the measure end and this is not the last measure. A clef at the start
     * replaces the single clef or is added to an existing list; a mid-measure clef goes into a
     * clef list, created when needed with the staff's current clef at edu 0, and is inserted in
     * edu order. The part's clef is updated last, which lets a later clef with the same value at
     * the start be skipped.
     */
    private void loadClefs(NodeList clefNodes)
    {
        try
        {
            // create a default clef object
            Clef clefObj = new Clef(fx);

            // get percentage and offset parts
            short clefPercent = part.getParent().getClefPercent();
            short clefOffset = part.getParent().getClefOffset();

            // With this music font name, clefs created by clefObj use the percussion default value
            // 4.
            if (part.getParent().getMusicFont().getFontName().equals(strings[77]))
                clefObj.setPercussionDefault((short) 4);

            short clefValue;
            for (int i = 0, n = clefNodes.getLength(); i < n; i++)
            {
                Element clefNode = (Element) clefNodes.item(i);

                // determine and check the target staff
                int xmlStaff = DomTools.getIntAttribute(clefNode, strings[26], 1);
                if (xmlStaff < 1 || xmlStaff > staves)
                    continue;

                // adjust the staff/inst for the source data
                short finaleStaff = (short) (part.getStartSlot() + xmlStaff - 1);
                short mainInst = fx.slotToInst(finaleStaff);
                // A clef event starting at or beyond this duration, for instance at 4096 when the
                // duration is 4096, is treated as the leading clef of the next measure.
                int measDur = fx.getMeasureDuration(mainInst, measureIndex);

                // true if the clef comes at the end of the measure and
                // belongs to the start of the next one
                boolean defAfterLeading = (event.getStart() >= measDur &&
                                           measureIndex < part.getMeasureCount());

                clefValue = clefObj.createFinale(clefNode, version);

                // an unchanged clef at the start of the measure needs nothing
                if (part.getClef(xmlStaff - 1) != null && 
                    clefValue == part.getClef(xmlStaff - 1).getFinaleValue() && 
                    event.getStart() <= 0)
                    continue;
                
                // load the measure's Gfhold or create it if it doesn't exist yet
                Gfhold holder = new Gfhold(fx);
                // Loading first keeps clefs already stored for the measure; create only runs when
                // none exists.
                if (defAfterLeading)
                {
                    if (!holder.load(mainInst, (short) (measureIndex + 1)))
                        holder.create(mainInst, (short) (measureIndex + 1));
                }
                else if (!holder.load(mainInst, measureIndex))
                    holder.create(mainInst, measureIndex);

                ClefElement theClef;

                // the clef is at the start of the measure
                if (event.getStart() == 0 || defAfterLeading)
                {
                    // An existing list gets a new element at edu 0 added at its end; no elements
                    // are moved in this branch.
                    if (holder.isClefList())
                    {
                        // add an element at edu 0 to the clef list
                        theClef = new ClefElement(fx);
                        ClefElement prevClef = new ClefElement(fx);

                        int insertClefEdu = 0;
                        short clefList = holder.getClef();
                        theClef.setClef(clefValue);
                        theClef.setClefEdu((short) insertClefEdu);
                        theClef.setPercent(clefPercent);
                        theClef.setOffset(clefOffset);
                        theClef.create(clefList, (short) -1);
                    }
                    else
                        holder.setClef(clefValue);
                }
                // a mid-measure clef needs a clef list
                else
                {
                    ClefElement prevClef = null;
                    short clefList;
                    short prevClefIndex = 0;

                    theClef = new ClefElement(fx);
                    // The new element is added first, then the list is scanned backwards for the
                    // last element whose edu is not after this event; the slot after it is where
                    // the new clef belongs. If every element is later, the slot stays 0.
                    if (holder.isClefList())
                    {
                        // append an element to the existing clef list
                        theClef.create(holder.getClef(), (short) -1);
                        clefList = holder.getClef();
                        prevClef = new ClefElement(fx);

                        // iterate backwards to find the last clef before this one
                        for (short index = (short) (theClef.getInci() - 1); 
                                index >= 0; index--)
                        {
                            if (!prevClef.load(clefList, index))
                                continue;
                            if (prevClef.getClefEdu() <= event.getStart())
                            {
                                prevClefIndex = (short)(index + 1);
                                break;
                            }
                        }
                    }
                    else
                    {
                        // create a new list that starts with the current clef at edu 0
                        theClef.setClef(part.getClef(xmlStaff - 1).getFinaleValue());
                        theClef.setClefEdu((short) 0);
                        theClef.setPercent(clefPercent);
                        theClef.setOffset(clefOffset);
                        // Creating with -1 starts a new list; its number is read back from
                        // getCmper and the same object is created again in that list to hold the
                        // new clef as its second element.
                        theClef.create((short) -1, (short) -1);

                        // add the new clef as the next element of the list
                        clefList = theClef.getCmper();
                        theClef.create(clefList, (short) -1);
                    }

                    // handle the new clef
                    theClef.setClef(clefValue);
                    // The stored edu is one less than the event start when the start is above 1: a
                    // clef at 1024 is stored at 1023, one at 1 stays at 1.
                    if (event.getStart() > 1)
                        theClef.setClefEdu((short) (event.getStart() - 1));
                    else
                        theClef.setClefEdu((short) event.getStart());
                    theClef.setPercent(clefPercent);
                    theClef.setOffset(clefOffset);
                    theClef.save();

                    // Shifting is needed only when the clef went into an existing list and belongs
                    // before its last element. Example: edus [0, 2048] plus a clef at 1024 added
                    // at index 2; the scan stops at index 0, so the slot is 1, index 2 takes the
                    // values of index 1, and index 1 receives the new clef, giving [0, 1023,
                    // 2048].
                    if (prevClef != null &&
                        prevClefIndex < theClef.getInci())
                    {
                        // move the later clefs up by one element
                        ClefElement newClefElement = new ClefElement(fx);
                        for (short index = theClef.getInci(); index >= prevClefIndex + 1; index--)
                        {
                            // Each element takes the values of the one before it, walking downward
                            // so none is overwritten before it is copied.
                            boolean loaded = newClefElement.load(holder.getClef(), index);
                            if (loaded)
                                loaded = prevClef.load(holder.getClef(), (short)(index - 1));
                            if (loaded)
                            {
                                newClefElement.copyFrom(prevClef);
                                newClefElement.save();
                            }
                        }

                        // put the new clef into the freed element
                        if (newClefElement.load(holder.getClef(), prevClefIndex))
                        {
                            newClefElement.copyFrom(theClef);
                            newClefElement.save();
                        }
                    }

                    // attach as a list to the Gfhold
                    holder.setClef(clefList);
                    holder.setClefList(true);
                }
                // Saved for both start and mid-measure clefs, including the single-clef case.
                holder.save();
                part.getClef(xmlStaff - 1).setFromFinale(clefValue, false);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[78]);
        }
    }

    /**
     * Sets entry-level no-spacing from the strings[92] attribute and no-playback from a
     * strings[41] child, only from Version.FIN_2K2; loadNote later moves these flags to single
     * notes.
     */
    private boolean loadCue(Element noteEl)
    {
        // returns true if the note is marked as a cue note
        try
        {
            if (!version.GE(Version.FIN_2K2))
                return false;

            if (noteEl.getAttribute(strings[92]).equals(strings[59]))
                entry.setNoSpacing(true);

            Element cue = DomTools.getFirstChild(noteEl, strings[41]);
            if (cue == null)
                return false;

            entry.setNoPlayback(true);
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[112]);
        }
    }

    /**
     * Adds a dot offset for the current note when its relative X position is non-zero; the note ID
     * must already be set, which is why loadEntryDetails calls it.
     */
    private void loadDotMods(Element dotNode)
    {
        // only works after the note has been added to the entry
        try
        {
            // check for horizontal position of the dot itself
            short offsetX = Position.getEvpusRelativeX(dotNode);
            if (offsetX == 0)
                return;

            DotMods dotMods = new DotMods(fx);
            dotMods.setNoteID(note.getNoteID());
            dotMods.setHorizPos(offsetX);
            dotMods.setInterspacing(part.getParent().getSpaceBetweenDots());
            dotMods.create(entry.getEntnum(), (short) -1);
            entry.setSpecialAlts(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[159]);
        }
    }

    /**
     * Fills the freshly inserted entry from the event's element: rest, grace and cue flags,
     * duration, first note or rest position, tuplet membership, beam bit and stems, in that order.
     * The stem text must be known before beams and stems, and giving the first note ID 1 lets
     * load() find it again after the frame is saved and reloaded.
     */
    private void loadEntry()
    {
        try
        {
            // checkBeams() sets this when a secondary beam break is needed
            secBeamBreakLevel = 0;

            Element noteEl = event.getElement();

            short staff = event.getStaff();
            short layer = event.getLayer();

            // Clears values the inserted entry may carry before the flags are set.
            entry.setEf(0);
            entry.setXef((short) 0);
            // loadRest sets numNotes to 1 or 0 and the float flag; the rest branch below reads
            // that count.
            boolean isRest = loadRest(noteEl);
            boolean grace = loadGrace(noteEl);
            boolean cue = loadCue(noteEl);

            entry.setDura(event.getFinaleDuration());

            // grace notes without a duration get a default one
            if (grace && entry.getDura() == 0)
                entry.setDura((short) 512);

            entry.setSetBit(true);
            entry.setEntrySorted(true);

            // An ignored entry gets no horizontal offset; otherwise a non-zero strings[19] value
            // is scaled and rounded into orgposi.
            if (noteEl.getAttribute(strings[58]).equals(strings[59]))
                entry.setIgnored(true);
            else
            {
                // check for entry horizontal posadd
                short offsetX = DomTools.getShortAttribute(noteEl, strings[19]);
                if (offsetX != 0)
                    entry.setOrgposi((short) (int) Math.round(offsetX * Position.getEvpuFactor()));
            }

            // load the stem direction
            checkEntryStem(noteEl);

            // For a note, index 0 is filled; without a pitch element the entry keeps no notes.
            if (!isRest)
            {
                note = entry.getNote(0);
                if (loadNote(noteEl, staff))
                {
                    entry.setNumNotes((short) 1);
                    note.setNoteID((short) 1);
                    entry.setNote(true);
                }
                else
                    entry.setNumNotes((short) 0);
            }
            else if (entry.getNumNotes() == 1)
            {
                // a rest with a display position
                note = entry.getNote(0);
                // A rest with a display position stores it as a note with ID 31; an invalid
                // position makes the rest float instead.
                if (loadRestNote(noteEl, staff))
                    note.setNoteID((short) 31);
                else
                    entry.setFloatRest(true);
            }

            // continue an open tuplet, or close it when a grace note follows
            // a tuplet that was not started by a grace note
            Element tupletRef = DomTools.getFirstChild(noteEl, strings[40]);
            // An entry with a strings[40] child joins a tuplet already open on its staff and
            // layer, adding its duration to the running total.
            if (tupletRef != null &&
                tupletStatus.getMax(staff, layer) > 0)
            {
                entry.setInTuplet(true);
                tupletStatus.addToDura(staff, layer, entry.getDura());
            }
            else if (tupletStatus.getMax(staff, layer) > 0 &&
                     grace && !tupletStatus.isGrace(staff, layer))
            {
                // a tuplet filled only half way is halved
            	if (tupletStatus.getDura(staff, layer) * 2 == tupletStatus.getMax(staff, layer))
            	{
            		// Example: tupNum 3 and tupSymDur 512 give a maximum of 1536; with 768
            		// accumulated, 768 × 2 = 1536, so refDur and tupSymDur are halved before the
            		// tuplet is closed.
            		Tuplet tuplet = new Tuplet(fx, this.version);
            		tuplet.load(tupletStatus.getEntnum(staff, layer), (short) 0);
            		tuplet.setRefDur((short)(tuplet.getRefDur() / 2));
            		tuplet.setTupSymDur((short)(tuplet.getTupSymDur() / 2));
            		tuplet.save();
            	}
            	// The status is cleared whether or not the tuplet was halved.
            	tupletStatus.clear(staff, layer);
            }

            // set the beam bit and update the cross staff beam status
            boolean beamed = checkBeams(noteEl, grace, isRest);
            // checkBeams needs the entry's duration and the current entryIndex, and its result is
            // also the group-start flag that checkStems reads.
            entry.setBeamBit(beamed);

            // check the up/down stem status and apply it
            checkStems(beamed);

            // rests, grace and cue notes end any pending appoggiatura
            if (isRest || grace || cue)
            {
                appoggiaturaEdu = 0;
            	appoggiaturaDone = true;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[60]);
        }
    }

    /**
     * Loads everything attached to the current note after the entry has been stored: tie
     * modifiers, a tuplet start, notehead and dot modifiers, appoggiatura timing, notations, a
     * blank stem and lyrics. Runs for the entry's first note and again for each added chord note,
     * each time against the current event's element.
     */
    private void loadEntryDetails()
    {
        try
        {
            Element noteEl = event.getElement(); 

            short staff = event.getStaff();
            short layer = event.getLayer();
            // Beamed means the element has a strings[3] child; loadTuplet uses it to choose the
            // tuplet's side.
            boolean beamed = (DomTools.getFirstChild(noteEl, strings[3]) != null);

            Element preTie = DomTools.getFirstWithAttr(noteEl, strings[39],
                                                       strings[47], strings[42]);
            // Tie modifiers are loaded only when the tie element carries strings[46] or
            // strings[21].
            if (preTie != null)
            {
                if (preTie.hasAttribute(strings[46])
                    || preTie.hasAttribute(strings[21]))
                    loadTieMods(preTie);
            }

            // tuplets are only started from the first note of an entry
            if (noteIndex <= 0)
            {
                Element timeMod = DomTools.getFirstChild(noteEl, strings[40]);
                if (timeMod != null)
                {
                    Element tuplet = DomTools.getFirstWithAttr(noteEl, strings[36], 
                                                               strings[47], strings[42]);

	                // A tuplet is started only when none is open on this staff and layer; if the
	                // status is marked finished, this entry clears the mark and the entry number
	                // instead of starting one.
	                if (tupletStatus.getMax(staff, layer) == 0)
	                {
	                    if (tupletStatus.isFinished(staff, layer))
	                    {
	                    	tupletStatus.setFinished(staff, layer, false);
	                    	tupletStatus.setEntnum(staff, layer, 0);
	                    }
	                	else
	                		loadTuplet(timeMod, tuplet, beamed);
	                }
                }
            }

            // The flag depends on two lookups: without a strings[41] child it is true when
            // getFirstChildWithAttr finds a match for strings[47], strings[45], strings[41]; with
            // such a child it is true when no match exists for strings[47], strings[45],
            // strings[37].
            boolean artFrozenPos;
            Element firstNotations = DomTools.getFirstChild(noteEl, strings[41]);
            if (firstNotations == null)
            {
                Element firstArticulations = DomTools.getFirstChildWithAttr(noteEl, 
                                strings[47], strings[45], strings[41]);
                artFrozenPos = (firstArticulations != null);
            }
            else 
            {
                Element secondArticulations = DomTools.getFirstChildWithAttr(noteEl, 
                                strings[47], strings[45], strings[37]);
                artFrozenPos = (secondArticulations == null);
            }
            
            Element head = DomTools.getFirstChild(noteEl, strings[12]);

            // The notehead's strings[43] attribute, or empty; loadNoteheadMods uses it as the
            // percussion lookup key.
            String style = "";
            if (head != null)
                style = head.getAttribute(strings[43]);

            Element mods = DomTools.getFirstChild(noteEl, strings[49]);
            // Runs when either an Alter is needed for the frozen position or a strings[49] element
            // asks for a notehead change.
            if (artFrozenPos || mods != null)
                loadNoteheadMods(artFrozenPos, mods, style);

            Element dotNode = DomTools.getFirstChild(noteEl, strings[44]);
            if (dotNode != null)
                loadDotMods(dotNode);

            // a pending appoggiatura delays the start of this note,
            // otherwise check whether this note steals time from the next
            if (appoggiaturaEdu > 0)
            {
                // The pending amount from the previous entry delays this note's start by the edus
                // that note gave up, so an end cut of 341 pairs with a start delay of 341.
                PerformanceData perfMods = new PerformanceData(fx);
                perfMods.setNoteID(note.getNoteID());
                perfMods.setStartAdd(appoggiaturaEdu);
                perfMods.create(entry.getEntnum(), (short) -1);
                entry.setPerformanceData(true);
            }
            else
            {
                // A new amount is only computed when none is pending, so one call cannot both
                // receive and give time.
                appoggiaturaEdu = checkAppoggiatura(noteEl);
                if (appoggiaturaEdu > 0)
                {
                    PerformanceData perfMods = new PerformanceData(fx);
                    perfMods.setNoteID(note.getNoteID());
                    perfMods.setEndAdd(appoggiaturaEdu);
                    perfMods.create(entry.getEntnum(), (short) -1);
                    entry.setPerformanceData(true);
	                appoggiaturaDone = false;
                }
            }

            // All strings[35] descendants are loaded, each with the stem direction from
            // checkEntryStem.
            NodeList children = noteEl.getElementsByTagName(strings[35]);
            for (int i = 0, n = children.getLength(); i < n; i++)
                loadNotations((Element) children.item(i), entryStemFinale);

            if (entryStemXml.equals(strings[38]))
                loadBlankStem();

            children = noteEl.getElementsByTagName(strings[48]);
            for (int i = 0, n = children.getLength(); i < n; i++)
                loadLyric((Element) children.item(i));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[50]);
        }
    }

    /**
     * Adds the strings[80] articulation with contour strings[29], or strings[52] when the
     * strings[47] attribute equals strings[81]; offsets are scaled and truncated like in the other
     * articulation loaders.
     */
    private void loadFermata(Element fermataNode, String downNote)
    {
        try
        {
            String contour = strings[29];
            if (fermataNode.getAttribute(strings[47]).equals(strings[81]))
                contour = strings[52];
            int posX = (int) (DomTools.getIntAttribute(fermataNode, 
                    strings[19]) * Position.getEvpuFactor());
            int posY = (int) (DomTools.getIntAttribute(fermataNode, 
                    strings[57]) * Position.getEvpuFactor());
            Articulation artic = getArticulation(strings[80]);
            if (artic == null)
                return;

            if (artic.createDetail(entry.getEntnum(), contour, downNote, 
                    posX, posY) != null)
                entry.setArticulation(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[79]);
        }
    }

    /**
     * Marks the entry as grace when a strings[71] child exists, with the slash flag when its
     * strings[84] attribute equals strings[83]; the result lets loadEntry give a default duration.
     */
    private boolean loadGrace(Element noteEl)
    {
        try
        {
            Element graceNode = DomTools.getFirstChild(noteEl, strings[71]);
            if (graceNode == null)
                return false;
            entry.setGraceNote(true);

            if (graceNode.getAttribute(strings[84]).equals(strings[83]))
                entry.setSlashGrace(true);
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[82]);
        }
    }

    /**
     * Adds one lyric syllable to the current entry. The type comes from the strings[24] attribute
     * (strings[25] when absent), the zero-based line from strings[26], and the syllable number
     * from a per-line counter in the part that is incremented before use, so the first syllable of
     * a line is 1. Types strings[30] and strings[34] create ChorusLyric and SectionLyric; any
     * other value creates a VerseLyric.
     */
    private void loadLyric(Element lyric)
    {
    	try
    	{
    		if (PartLyrics.getLyricText(fx, this.version, lyric, null, null).length() == 0)
    			return;

    		String lyricType = lyric.getAttribute(strings[24]).toLowerCase ();
    		if (lyricType.length () == 0)
    			lyricType = strings[25];
    		int line = DomTools.getIntAttribute(lyric, strings[26], 1);
    		if (line < 1)
    			line = 1;
    		line--;

    		// use an explicit vertical position if there is one,
    		// otherwise check the placement
    		boolean hasYOffset = false; 
    		boolean isBelow = false;
    		int linePos = 0; 
    		// A strings[17] attribute gives an explicit position; otherwise only the placement
    		// strings[29] counts, as below.
    		if (lyric.hasAttribute (strings[17]))
    		{
    			hasYOffset = true;
    			linePos = Position.getFinaleY(lyric, lyric.getAttribute (strings[21]));
    		}
    		else if (lyric.getAttribute (strings[21]).equals (strings[29]))
    			isBelow = true;

    		// create the correct type of lyric
    		Lyric lyricObj = null;
    		if (lyricType.equals(strings[30]))
    		{
    			lyricObj = new ChorusLyric(fx, this.version);
    			lyricObj.setRawTextNum(part.getChorusRawtext(line));

    			part.setChorusSyllable(line, (short) (part.getChorusSyllable(line) + 1));
    			lyricObj.setSyll(part.getChorusSyllable(line));
    			
    			// the line offset is relative to the baseline
    			if (hasYOffset || isBelow)
    			{
	    			// The baseline record depends on the version: before Version.FIN_2K6 the older
	    			// Extag is read.
	    			Extag extag = version.LT(Version.FIN_2K6) ? 
	    					Extag.XDT_CHORUS_BASELINE :
	    					Extag.XDT_CHORUS_BASELINE_2006;
	    			ChorusBaseline chorusBaseline = new ChorusBaseline(fx, extag, this.version);
	    			int baseLinePos = chorusBaseline.getTotalOffset ((short)line, 
	    					part.getSystemNumber(), fx.slotToInst(event.getSlot()));

	    			if (hasYOffset)
	    			{
	    				// An explicit position is stored relative to the line's baseline: position
	    				// -120 on a baseline of -90 gives -30.
	    				lyricObj.setLineadd((short) (linePos - baseLinePos));
	    			}
	    			else if (baseLinePos < 0)
	    			{
	    				// Without an explicit position a negative baseline gives (baseline + 48) ×
	    				// -2: -96 gives 96, -48 gives 0, -120 gives 144; a baseline of 0 or above
	    				// leaves the offset unset.
	    				lyricObj.setLineadd (
	                        (short) ((baseLinePos + 48) * -2));
	    			}
    			}
    		}
    		else if (lyricType.equals(strings[34]))
    		{
    			lyricObj = new SectionLyric(fx, this.version);
    			lyricObj.setRawTextNum(part.getSectionRawtext(line));

    			part.setSectionSyllable(line, (short) (part.getSectionSyllable(line) + 1));
    			lyricObj.setSyll(part.getSectionSyllable(line));
    			
    			// the line offset is relative to the baseline
    			if (hasYOffset || isBelow)
    			{
	    			Extag extag = version.LT(Version.FIN_2K6) ? 
	    					Extag.XDT_SECTION_BASELINE :
	    					Extag.XDT_SECTION_BASELINE_2006;
	    			SectionBaseline sectionBaseline = new SectionBaseline(fx, extag, this.version);
	    			int baseLinePos = sectionBaseline.getTotalOffset ((short)line, 
	    					part.getSystemNumber(), fx.slotToInst(event.getSlot()));

	    			if (hasYOffset)
	    			{
	    				lyricObj.setLineadd((short) (linePos - baseLinePos));
	    			}
	    			else if (baseLinePos < 0)
	    			{
	    				lyricObj.setLineadd (
	                        (short) ((baseLinePos + 48) * -2));
	    			}
    			}
    		}
    		else
    		{
    			// Any type that is neither strings[30] nor strings[34] lands here, with the same
    			// baseline handling as the two branches above.
    			lyricObj = new VerseLyric(fx, this.version);
    			lyricObj.setRawTextNum(part.getVerseRawtext(line));

    			part.setVerseSyllable(line, (short) (part.getVerseSyllable(line) + 1));
    			lyricObj.setSyll(part.getVerseSyllable(line));

    			// the line offset is relative to the baseline
    			if (hasYOffset || isBelow)
    			{
	    			Extag extag = version.LT(Version.FIN_2K6) ? 
	    					Extag.XDT_VERSE_BASELINE :
	    					Extag.XDT_VERSE_BASELINE_2006;
	    			VerseBaseline verseBaseline = new VerseBaseline(fx, extag, this.version);
	    			int baseLinePos = verseBaseline.getTotalOffset ((short)line, 
	    					part.getSystemNumber(), fx.slotToInst(event.getSlot()));

	    			if (hasYOffset)
	    			{
	    				lyricObj.setLineadd((short) (linePos - baseLinePos));
	    			}
	    			else if (baseLinePos < 0)
	    			{
	    				lyricObj.setLineadd (
	                        (short) ((baseLinePos + 48) * -2));
	    			}
    			}
    		}

    		Element wordExt = DomTools.getFirstChild (lyric, strings[33]); 
    		if (wordExt != null)
    		{
    			// A strings[33] child sets the word extension value to 40.
    			lyricObj.setWext((short) 40);
    		}

    		if (lyricObj.create(entry.getEntnum(), (short) -1))
    			entry.setLyricDetail(true);

    		// Justification maps strings[31] to 2 and strings[28] to 3; any other value stays 1
    		// and writes nothing. The info is keyed by the lyric's inci, so it is created after
    		// the lyric.
    		if (lyric.hasAttribute(strings[32]))
    		{
    			int justify = 1;
    			String justifyHoriz = lyric.getAttribute(strings[32]);
    			if (justifyHoriz.equals(strings[31]))
    				justify = 2;
    			else if (justifyHoriz.equals(strings[28]))
    				justify = 3;

    			if (justify != 1)
    			{
    				LyricEntryInfo eli = new LyricEntryInfo(fx);
    				eli.setAlign((short) justify);
    				eli.setJustify((short) justify);
    				eli.create(entry.getEntnum(), lyricObj.getInci());
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		throw new DoletRuntimeException(e, strings[27]);
    	}
    }

    /**
     * Dispatches each element child to its loader by tag; downNote is the entry's stem direction
     * and is forwarded to each loader that places symbols, while slurs and notehead shapes are
     * handed to the part.
     */
    private void loadNotations(Element notations, String downNote)
    {
        try
        {
            Element node;
            NodeList children = notations.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++)
            {
                Node m = children.item(i);
                if (m.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                node = (Element) m;
                String tag = node.getTagName();

                if (tag.equals(strings[160]))
                    loadArticulations(node, downNote);

                else if (tag.equals(strings[167]))
                    part.loadSlur(node, entry, event.getStaff(), downNote);

                else if (tag.equals(strings[163]))
                    loadOrnaments(node, downNote);

                else if (tag.equals(strings[166]))
                    loadTechnical(node, downNote);

                else if (tag.equals(strings[80]))
                    loadFermata(node, downNote);

                else if (tag.equals(strings[169]))
                    loadArpeggiate(node);

                else if (tag.equals(strings[168])|| tag.equals(strings[161]))
                    part.loadNoteheadShape(node, entry, note, event.getStaff());

                else if (tag.equals(strings[164])|| tag.equals(strings[165]))
                    loadStaffExpression(node, null);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[162]);
        }
    }

    /**
     * Fills the current note and returns false only when no pitch element (strings[88], else
     * strings[86], searched among all descendants) exists. Besides pitch and alteration it sets
     * tie start and end, accidental display and split stem flags, and moves the ignore, playback
     * and spacing flags from entry level to note level.
     */
    private boolean loadNote(Element noteEl, short staff)
    {
        try
        {
            // without a pitch no note is created
            Element rawPitch = DomTools.getFirstOfAll(noteEl, strings[88]);
            if (rawPitch == null)
                rawPitch = DomTools.getFirstOfAll(noteEl, strings[86]);
            if (rawPitch == null)
                return false;
            
            Element headRef = DomTools.getFirstChild(noteEl, strings[12]);
            // The instrument ID is reset when there is no head element, because the Pitch
            // converter is shared between notes.
            if (headRef == null)
                pitch.setInstrumentID("");
            else
                pitch.setInstrumentID(headRef.getAttribute(strings[43]));

            pitch.createFinalePitch(rawPitch, part, staff);
            note.setTcd(pitch.getTcd());
            note.setAlteration(pitch.getFinaleAlteration());
            note.setFlag(0);
            note.setSetBit(true);

            // check for the start of a tie
            Element type = DomTools.getFirstChildWithAttr(noteEl, strings[91], 
                strings[47], strings[42]);
            // A tie is looked for first as a direct strings[91] child with strings[47] equal to
            // strings[42], then anywhere as a strings[39] element with the same attribute; the tie
            // end below uses strings[85].
            if (type == null)
            {
                Element notations = DomTools.getFirstWithAttr(noteEl, strings[39], 
                    strings[47], strings[42]);
                if (notations != null)
                    type = notations;
            }
            if (type != null)
                note.setTieStart(true);

            // check for the end of a tie
            type = DomTools.getFirstChildWithAttr(noteEl, strings[91], 
                strings[47], strings[85]);
            if (type == null)
            {
                Element notations = DomTools.getFirstWithAttr(noteEl, strings[39], 
                    strings[47], strings[85]);
                if (notations != null)
                    type = notations;
            }
            if (type != null)
                note.setTieEnd(true);

            // show and freeze an explicitly given accidental
            Element accidentals = DomTools.getFirstChild(noteEl, strings[66]);
            // An explicit accidental child shows and freezes the accidental, with parentheses when
            // strings[87] or strings[90] equals strings[83]. Otherwise a part flagged with
            // isNoAccidentals shows one on any altered note outside percussion staves that does
            // not end a tie, since type holds the tie end lookup at this point.
            if (accidentals != null)
            {
                hasAccidental = true;
                note.setAccidental(true);
                note.setFreezeAcci(true);

                if (accidentals.getAttribute(strings[87]).equals(strings[83])
                    || accidentals.getAttribute(strings[90]).equals(strings[83]))
                    note.setParenAccidental(true);
            }
            else if (part.isNoAccidentals() && note.getAlteration() != 0 && 
                    !part.isPercussionStaff() && type == null /* not tied */)
                    note.setAccidental(true);

            // a note whose stem differs from the entry stem makes a split stem
            Element downUp = DomTools.getFirstChild(noteEl, strings[10]);
            
            // Example: entry stem strings[0] and a note with strings[13] split the stem and mark
            // that note up split; once split, later notes are only marked when they are
            // strings[13].
            if (downUp != null)
            {
                String downXml = DomTools.getText(downUp).trim();
                if (entrySplitStem)
                {
                    if (downXml.equals(strings[13]))
                        note.setUpSplit(true);
                }
                else
                {
                    if ((downXml.equals(strings[13]) && entryStemXml.equals(strings[0])) ||
                        (downXml.equals(strings[0]) && entryStemXml.equals(strings[13])))
                    {
                        entrySplitStem = true;
                        entry.setSplitStem(true);
                        if (downXml.equals(strings[13]))
                            note.setUpSplit(true);
                    }
                }
            }

            // An ignored entry stays ignored only while its notes carry strings[58] equal to
            // strings[59]; the first note without it clears the flag.
            if (entry.isIgnored() && 
                    !noteEl.getAttribute(strings[58]).equals(strings[59]))
                entry.setIgnored(false);

            // move playback and spacing flags from the entry to single notes
            if (version.GE(Version.FIN_2K2))
            {
                // loadCue set the entry flags from the first note; each note now carries its own
                // flag, and any note lacking it clears the entry-level one.
                Element cue = DomTools.getFirstChild(noteEl, strings[41]);

                if (cue != null)
                    note.setNoPlayback(true);
                else if (entry.isNoPlayback())
                    entry.setNoPlayback(false);

                if (noteEl.getAttribute(strings[92]).equals(strings[59]))
                    note.setNoSpacing(true);
                else if (entry.isNoSpacing())
                    entry.setNoSpacing(false);
            }
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[89]);
        }
    }

    /**
     * Adds notehead modifiers for the current note. longDur (duration 2048 or more) selects the
     * open notehead form. On percussion staves the percussion font is tried first and a head
     * matching the instrument's default open or closed notehead needs no change; elsewhere any
     * head element needs one. frozenPos adds a 65 percent Alter to the entry. head is the
     * strings[49] element and xmlStem the notehead's strings[43] attribute, used as the percussion
     * key.
     */
    private void loadNoteheadMods(boolean frozenPos, Element head, String xmlStem)
    {
        try
        {
            boolean modNeeded = false;
            short noteheadChar = 0;
            boolean longDur = (entry.getDura() >= 2048);

            DefaultFontPrefs defaultFont = part.getParent().getMusicFont();
            DefaultFontPrefs altFont = part.getParent().getPercNoteFont();

            String noteheadText = defaultFont.getFontName();
            String altNoteheadText = altFont.getFontName();

            if (head != null)
            {
                if (part.isPercussionStaff())
                {
                    // percussion staves use the alternate font first
                    noteheadText = altFont.getFontName();
                    altNoteheadText = defaultFont.getFontName();
                }

                noteheadChar = com.talvovia.finaletools.Notehead.createFinale(fx, head, 
                                                            noteheadText, longDur);

                // a percussion notehead that matches the instrument's default needs no change
                if (part.isPercussionStaff() && xmlStem.length() > 0)
                {
                    Percussion percussion = part.getPercussion(xmlStem);
                    if (percussion == null)
                        modNeeded = true;
                    else
                    {
                        if (longDur)
                            modNeeded = (noteheadChar != percussion.getOpenNotehead());
                        else
                            modNeeded = (noteheadChar != percussion.getClosedNotehead());
                    }
                }
                else
                    modNeeded = true;
            }
            // Nothing to do when neither a notehead change nor the frozen position applies; a null
            // head leaves modNeeded false.
            if (!modNeeded && !frozenPos)
                return;

            if (frozenPos)
            {
                Alter alter = new Alter(fx);
                alter.setPercent((short) 65);
                if (alter.create(entry.getEntnum()))
                    entry.setNoteDetail(true);
            }

            if (modNeeded && note != null)
            {
                NoteheadMods modsDetail = new NoteheadMods(fx, version);
                modsDetail.setNoteID(note.getNoteID());
                
                // if the first font has no matching character try the other font
                if (noteheadChar > 0)
                    modsDetail.setFontChar((short) (0xff00 | noteheadChar));
                else if (version.GE(Version.FIN_2K2))
                {
                    // The second font is only tried from Version.FIN_2K2, and then the detail
                    // names that font, its size and effects explicitly; the character is stored as
                    // 0xff00 | char.
                    noteheadChar = com.talvovia.finaletools.Notehead.createFinale(fx, head, 
                                                                altNoteheadText, longDur);
                    if (noteheadChar > 0)
                    {
                        modsDetail.setFontChar((short) (0xff00 | noteheadChar));
                        if (part.isPercussionStaff())
                        {
                            modsDetail.setFontID(defaultFont.getFont());
                            modsDetail.setFontSize(defaultFont.getSize());
                            modsDetail.setEfx(defaultFont.getEfx());
                        }
                        else
                        {
                            modsDetail.setFontID(altFont.getFont());
                            modsDetail.setFontSize(altFont.getSize());
                            modsDetail.setEfx(altFont.getEfx());
                        }
                        modsDetail.setCustomFont(true);
                    }
                }
                // The detail is created even when neither font yielded a character.
                if (modsDetail.create(entry.getEntnum(), (short) -1))
                    entry.setNoteDetail(true);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[7]);
        }
    }

    /**
     * Turns each ornament child into an articulation or measure shape. A strings[124] element is
     * loaded as a shape only when followed by a strings[117] element, optionally with one
     * strings[99] element between, and checkForWavy then skips those followers. A lone
     * strings[117] becomes a shape over the entry's duration from its elldur. Text ornaments
     * (strings[123]) with no matching articulation become text expressions.
     */
    private void loadOrnaments(Element ornamentNode, String downEntry)
    {
        try
        {
            Element child;

            // set when a following element belongs to a shape already loaded
            boolean checkForWavy = false;
            String name;

            NodeList children = ornamentNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++)
            {
                Node m = children.item(i);
                if (m.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                child = (Element) m;

                name = child.getTagName();
                boolean altSymbol = false;
                boolean turnOffset = false;
                boolean textOrnament = false;
                // While skipping, a strings[99] child is dropped and a strings[117] child ends the
                // skip.
                if (checkForWavy)
                {
                    if (name.equals(strings[117]))
                    {
                        checkForWavy = false;
                        continue;
                    }
                    else if (name.equals(strings[99]))
                        continue;
                }

                // strings[99] is named by its text, strings[118] by its tag plus its text,
                // strings[123] by its text alone.
                if (name.equals(strings[99]))
                {
                    name = DomTools.getText(child);    
                }
                else if (name.equals(strings[118]))
                {
                    name += "" + DomTools.getText(child);
                }
                else if (name.equals(strings[123]))
                {
                    textOrnament = true;
                    name = DomTools.getText(child);
                }

                boolean shapeLoaded = false;
                String posY = child.getAttribute(strings[21]);
                int posX = (int) (DomTools.getIntAttribute(child, 
                        strings[19]) * Position.getEvpuFactor());
                int posY2 = (int) (DomTools.getIntAttribute(child, 
                        strings[57]) * Position.getEvpuFactor());

                if (name.equals(strings[117]))
                {
                    part.loadMeasureShape(child, null, 
                            event.getStaff(), entry.getElldur(), 
                            posY, 0, entry.getDura());
                    shapeLoaded = true;
                }
                else if (name.equals(strings[124]))
                {
                    // load a shape only if the following elements belong to it
                    checkForWavy = false;
                    Element shapeOption = null;
                    Element next = DomTools.nextElementSibling(child);
                    if (next != null)
                    {
                        if (next.getTagName().equals(strings[99]))
                        {
                            // The option element is cloned so the shape gets its own copy.
                            shapeOption = (Element) next.cloneNode(true);
                            Element afterNext = DomTools.nextElementSibling(next);
                            if (afterNext != null && afterNext.getTagName().equals(strings[117]))
                                checkForWavy = true;
                        }
                        else if (next.getTagName().equals(strings[117]))
                            checkForWavy = true;
                    }

                    if (checkForWavy)
                    {
                        part.loadMeasureShape(child, shapeOption, 
                            event.getStaff(), entry.getElldur(), 
                            posY, 0, entry.getDura());
                        shapeLoaded = true;
                    }
                }
                else if (name.equals(strings[125]))
                    name = strings[115];
                else if (name.equals(strings[115]))
                {
                    // When strings[120] equals strings[83], the definition named name +
                    // strings[119] is tried first, with name as fallback.
                    if (child.getAttribute(strings[120]).equals(strings[83]))
                        altSymbol = true;
                }
                else if (name.equals(strings[122]))
                {
                    name = strings[121];
                    turnOffset = true;
                }

                if (shapeLoaded)
                    continue;

                Articulation artic;
                if (altSymbol)
                    artic = getArticulation(name + strings[119], name);
                else
                    artic = getArticulation(name);
                if (artic != null)
                {
                    ArticulationDetail artDetail = artic.createDetail(entry.getEntnum(), posY, downEntry, 
                            posX, posY2);
                    if (artDetail != null)
                    {
                        if (turnOffset)
                        {
                            // The turn offset is a twentieth of the actual duration by integer
                            // division: 1024 gives 51.
                            artDetail.setPosadd((short) (entry.getActdur() / 20));
                            artDetail.save();
                        }
                        entry.setArticulation(true);
                    }
                    // A defined articulation ends handling even when no detail was created, so no
                    // expression is added for it.
                    continue;
                }

                // text without a matching articulation becomes an expression
                if (textOrnament)
                    loadStaffExpression(child, null);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[116]);
        }
    }

    /**
     * Returns true when the element contains a strings[69] element, and sets the entry to one note
     * when that element contains strings[76], floating otherwise.
     */
    private boolean loadRest(Element restNode)
    {
        try
        {
            // only the first note of an entry can be a rest
            if (event.isNewNote())
                return false;

            Element rest = DomTools.getFirstOfAll(restNode, strings[69]);
            if (rest == null)
                    return false;

            // a rest with a display position gets one note, otherwise it floats
            restNode = DomTools.getFirstOfAll(rest, strings[76]);

            entry.setNumNotes(restNode == null ? (short) 0 : (short) 1);
            entry.setFloatRest(restNode == null);
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[75]);
        }
    }

    /**
     * Applies a print element: advances the page and system counters, copies the previous system's
     * layout on a new system, then loads the page, system and each staff layout found. The page
     * number only advances together with the system number.
     */
    private void loadPrint(Element printElement, short staff, int xmlStart)
    {
        try
        {
            boolean newSystem = false; 
            boolean newPage = false;

            // strings[157] is checked before strings[156]; both are compared with strings[83].
            if (printElement.getAttribute(strings[157]).equals(strings[83]))
            {
                part.setPageNumber((short) (part.getPageNumber() + 1));
                part.setSystemNumber((short) (part.getSystemNumber() + 1));
                newPage = true;
                newSystem = true;
            }

            else if (printElement.getAttribute(strings[156]).equals(strings[83]))
            {
                part.setSystemNumber((short) (part.getSystemNumber() + 1));
                newSystem = true;
            }

            // the first system starts a page but has no previous system
            if (part.getSystemNumber() == 1)
            {
                // So system 1 never copies from a previous system, and its system layout is loaded
                // as the first on a page.
                newPage = true;
                newSystem = false;
            }

            Layout layout = part.getParent().getLayout();
            if (newSystem)
                layout.loadFromPreviousSystem(part);

            Element pageLayout = DomTools.getFirstOfAll(printElement, strings[155]);
            Element systemLayout = DomTools.getFirstOfAll(printElement, strings[153]);
            NodeList staffLayoutList = printElement.getElementsByTagName(strings[158]);
            int n = staffLayoutList.getLength();
            // The layout loaders run only when at least one of the three kinds is present.
            if (pageLayout != null || systemLayout != null || n > 0)
            {
                Element staffLayout;
                if (pageLayout != null)
                    layout.loadFromPageLayout(pageLayout, 
                                              part.getPageNumber (), 
                                              part.getSystemNumber ());
                if (systemLayout != null)
                    layout.loadFromSystemLayout(systemLayout, 
                                                part.getSystemNumber (), 
                                                newPage);
                for (int i = 0; i < n; i++)
                {
                    staffLayout = (Element) staffLayoutList.item(i);
                    layout.loadFromStaffLayout(staffLayout, part);
                }
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[154]);
        }
    }

    /**
     * Positions a displayed rest from its strings[69] child and returns false when the child is
     * missing or the pitch is invalid, in which case loadEntry makes the rest float.
     */
    private boolean loadRestNote(Element noteEl, short staff)
    {
        try
        {
            Element rawPitch = DomTools.getFirstChild(noteEl, strings[69]);
            if (rawPitch == null)
                return false;

            note.setFlag(0);
            pitch.createFinalePitch(rawPitch, part, staff);
            if (!pitch.isValid())
                return false;

            note.setTcd(pitch.getTcd());
            note.setSetBit(true);
            return true;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[68]);
        }
    }

    /**
     * Adds a text expression to the current entry. part.loadTextExpression returns the definition
     * number, with 0 meaning nothing was created. Offsets from strings[55], strings[17],
     * strings[19] and strings[57] are scaled and rounded; the horizontal offset is the sum of the
     * strings[55] and strings[19] values.
     */
    private void loadStaffExpression(Element defNode, Element directions)
    {
        try
        {
            short dynumber = part.loadTextExpression(defNode, directions);
            if (dynumber == 0)
                return;

            // check placement and position attributes
            String placement = defNode.getAttribute(strings[21]);
            boolean validSystemDefY = defNode.hasAttribute(strings[17]);
            boolean validPosit = defNode.hasAttribute(strings[57]);
            short altTop = (short) Math.round(
                DomTools.getIntAttribute(defNode, strings[55]) * 
                    Position.getEvpuFactor());
            short altAbove = (short) Math.round(
                DomTools.getIntAttribute(defNode, strings[17]) * 
                    Position.getEvpuFactor());

            short altRight = (short) Math.round(
                DomTools.getIntAttribute(defNode, strings[19]) * 
                    Position.getEvpuFactor());

            short altBelow = (short) Math.round(
                DomTools.getIntAttribute(defNode, strings[57]) * 
                    Position.getEvpuFactor());

            StaffExpression staffExpr = new StaffExpression(fx);
            staffExpr.setDynumber(dynumber);
            staffExpr.setTextObject(true);

            // From Version.FIN_2K4: a strings[17] attribute gives its value plus the strings[57]
            // value; otherwise placement strings[29] gives 24 plus it and anything else -120 plus
            // it. Example: no strings[17], placement strings[29] and strings[57] scaled to 6 give
            // 30.
            if (version.GE(Version.FIN_2K4))
            {
                if (validSystemDefY)
                    staffExpr.setLineadd((short) (altAbove + altBelow));
                else if (placement.equals(strings[29]))
                    staffExpr.setLineadd((short) (24 + altBelow));
                else
                    staffExpr.setLineadd((short) (-120 + altBelow));
            }
            else
            {
                // Older versions use the strings[57] value alone when present, flagging note-below
                // for placement strings[52], and otherwise 72 or -100 by placement.
                if (validPosit && placement.equals(strings[52]))
                    staffExpr.setNoteBelow(true);
    
                if (validPosit)
                    staffExpr.setLineadd(altBelow);
                else if (placement.equals(strings[29]))
                    staffExpr.setLineadd((short) 72);
                else 
                    staffExpr.setLineadd((short) -100);
            }

            staffExpr.setPosadd((short) (altTop + altRight));
            if (staffExpr.create(entry.getEntnum(), (short) -1))
                entry.setStaffExprDetail(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[56]);
        }
    }

    /**
     * Loads each technical child: a numeric strings[64] becomes a tablature string number from
     * Version.FIN_2K3 and non-numeric text is ignored, strings[63] and strings[61] go to the
     * part's notehead shape loader, strings[65] becomes a text expression, and any other tag is an
     * articulation whose name for strings[9] includes the element's text.
     */
    private void loadTechnical(Element technicalNode, String entryStem)
    {
        try
        {
            Element child;
            NodeList children = technicalNode.getChildNodes();
            for (int i = 0, n = children.getLength(); i < n; i++)
            {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                child = (Element) node;
                String name = child.getTagName();

                // a numeric value sets the tablature string number
                if (name.equals(strings[64]))
                {
                	if (version.GE(Version.FIN_2K3) && DomTools.isShort(node))
                	{
		                TablatureMods modsDetail = new TablatureMods(fx);
		                modsDetail.setNoteID(note.getNoteID());                                                                            
		                modsDetail.setStringNumber(DomTools.getShortText(child));
                		if (modsDetail.create(entry.getEntnum(), (short) -1))
                			entry.setNoteDetail(true);
                	}
                	continue;
                }
                else if (name.equals(strings[63])|| name.equals(strings[61]))
                {
                    part.loadNoteheadShape(child, entry, note, 
                        event.getStaff());
                    continue;
                }
                else if (name.equals(strings[65]))
                {
                    loadStaffExpression(child, null);
                    continue;
                }

                String posY = child.getAttribute(strings[21]);
                int posX = (int) (DomTools.getIntAttribute(child, 
                        strings[19]) * Position.getEvpuFactor());
                int posY2 = (int) (DomTools.getIntAttribute(child, 
                        strings[57]) * Position.getEvpuFactor());

                if (name.equals(strings[9]))
                {
                    name += "" + DomTools.getText(child);
                }
                Articulation artic = getArticulation(name);
                if (artic == null)
                    continue;
                
                ArticulationDetail artDetail = 
                    artic.createDetail(entry.getEntnum(), posY, entryStem, 
                                       posX, posY2);
                if (artDetail != null)
                    entry.setArticulation(true);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[62]);
        }
    }

    /**
     * Freezes the tie direction of the current note when strings[46] or, failing that, the
     * placement strings[21] asks for it: strings[51] and strings[52] give a frozen down tie,
     * strings[53] and strings[29] a frozen one without the down flag. strings[46] wins when both
     * attributes match.
     */
    private void loadTieMods(Element tieNode)
    {
        try
        {
            String defaultY = tieNode.getAttribute(strings[46]);
            String posY = tieNode.getAttribute(strings[21]);

            if (defaultY.length() > 0 || posY.length() > 0)
            {
                TieModsStart tie = new TieModsStart(fx);
                tie.setNoteID(note.getNoteID());
    
                if (defaultY.equals (strings[51]))
                {
                    tie.setFreeze(true);
                    tie.setDown(true);
                }
                else if (defaultY.equals (strings[53]))
                {
                    tie.setFreeze(true);
                }
                else if (posY.equals(strings[52]))
                {
                    tie.setFreeze(true);
                    tie.setDown(true);
                }
                else if (posY.equals(strings[29]))
                {
                    tie.setFreeze(true);
                }
    
                // only a frozen tie needs a detail
                if (tie.isFreeze())
                {
                    tie.create (entry.getEntnum(), (short) -1);
                    entry.setSpecialAlts(true);
                }
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[54]);
        }
    }

    /**
     * Starts a tuplet on the current entry from its time modification and records it in
     * tupletStatus so following entries join it. With a tuplet notation element the position is
     * frozen and its strings[21], strings[96], strings[93] and strings[57] attributes shape
     * placement, bracket and number; without one the number and bracket are hidden. beamed and the
     * entry stem decide which side of the notes the tuplet goes to.
     */
    private void loadTuplet(Element tupletElement, Element tupleNumber, boolean beamed)
    {
        try
        {
            boolean freezePos = false;
            String actualNum = "";
            String actualBracket = "";
            String actualShow = "";
            int posEvpu = 0;

            short staff = event.getStaff();
            short layer = event.getLayer();
            short dura = entry.getDura();

            if (tupleNumber != null)
            {
                freezePos = true;
                actualNum = tupleNumber.getAttribute(strings[21]);
                actualBracket = tupleNumber.getAttribute(strings[96]);
                actualShow = tupleNumber.getAttribute(strings[93]);

                // small offsets are ignored
                posEvpu = DomTools.getIntAttribute(tupleNumber, strings[57]);
                // Offsets from -4 to 4 are dropped; larger ones are scaled and truncated, so 4
                // gives 0 and -7 gives -7 times the factor.
                if (posEvpu < 5 && posEvpu > -5)
                    posEvpu = 0;
                else
                    posEvpu = (int) (posEvpu * Position.getEvpuFactor());
            }

            Tuplet tuplet = new Tuplet(fx, this.version);
            TimeModification tupleMark = new TimeModification(fx); 
            if (tupleMark.loadFromXml(tupletElement, dura))
            {
                // create the tuplet & load the normal ratios
                tuplet.create(entry.getEntnum(), (short) -1);
                tuplet.setFromTimeMod(tupleMark, 0);

                // track the tuplet so the following entries can be added to it
                tupletStatus.setMax(staff, layer, tuplet.getTupNum() * tuplet.getTupSymDur());
                tupletStatus.setDura(staff, layer, dura);
                tupletStatus.setEntnum(staff, layer, tuplet.getEntryNumber());
                tupletStatus.setGrace(staff, layer, entry.isGraceNote());

                tuplet.setFromPrefs(part.getTupletPrefs());

                // skipStem: a beamed entry whose stem does not match the placement;
                // skipPos: the tuplet is flipped to the other side of the notes
	            boolean skipStem = false;
	            boolean skipPos = false;
	            boolean tupStart = actualNum.equals(strings[29]);
	            boolean tupMiddle = actualNum.equals(strings[52]);
	            // For a beamed entry with stem text: placement strings[29] with stem strings[0],
	            // or another non-empty placement with stem strings[13], sets skipPos; without
	            // skipPos the tuplet is marked skipStem, which includes the empty placement case.
	            if (beamed && entryStemXml.length() > 0)
	            {
	            	if (actualNum.length() > 0)
	            	{
            		    if (tupStart)
		                    skipPos = entryStemXml.equals(strings[0]);
	            		else
		                    skipPos = entryStemXml.equals(strings[13]);
	            	}
	            	if (!skipPos)
	            		skipStem = true;
	            }

	            short tupOffY = part.getParent().getDefaultTupletOffsetY();
	            // Otherwise skipPos follows the sign of the default vertical offset: negative for
	            // placement strings[29], positive for any other non-empty placement.
	            if (!skipStem)
	            {
	            	if (actualNum.length() > 0)
	            	{
            		    if (tupStart)
        		            skipPos = (tupOffY < 0);
	            		else
		                    skipPos = (tupOffY > 0);
	            	}
	            	else
	            		skipPos = false;
	            }

                // From Version.FIN_2K5 the placement picks style 0x30 or 0x40 before skipStem is
                // considered; older versions only use 0x10 and 0.
                if (version.GE(Version.FIN_2K5))
                {
                    if (tupStart)
                        tuplet.setPosStyle((short) 0x30);
                    else if (tupMiddle)
                        tuplet.setPosStyle((short) 0x40);
                    else if (skipStem)
                        tuplet.setPosStyle((short) 0x10);
                    else
                        tuplet.setPosStyle((short) 0);
                }
                else
                {
	                if (skipStem)
	                    tuplet.setPosStyle((short) 0x10);
	                else
	                    tuplet.setPosStyle((short) 0);
                }

	            if (!tuplet.isEngraverTuplet())
	            {
	                // a flipped tuplet also has to clear the stem
	                int stemLength = entryStemXml.length() == 0 ? 100 : 150;
                    // Flipping negates the offset plus a stem allowance of 150 (100 when the entry
                    // has no stem text) and the hook lengths: a default offset of 24 and no extra
                    // offset give -174.
                    if (skipPos)
                    {
                        tuplet.setTupOffY((short) -(tupOffY + stemLength + posEvpu));
                        tuplet.setLeftHookLen((short) -tuplet.getLeftHookLen());
                        tuplet.setRightHookLen((short) -tuplet.getRightHookLen());
                    }
                    else
                        tuplet.setTupOffY((short) (tupOffY + posEvpu));
	            }

	            if (freezePos)
	            {
                    // strings[38] hides the number, strings[95] sets style 2, and otherwise a
                    // hidden number is switched to style 1.
                    if (actualShow.equals(strings[38]))
                        tuplet.setNumStyle((short) 0);
                    else if (actualShow.equals(strings[95]))
                        tuplet.setNumStyle((short) 2);
                    else if (tuplet.getNumStyle() == 0)
                        tuplet.setNumStyle((short) 1);

	            	// strings[59] turns the bracket off; strings[83] turns automatic brackets off
	            	// and uses 0x2000 unless the style is already 0x1000; otherwise a zero style
	            	// becomes automatic with 8192, the same value as 0x2000.
	            	if (actualBracket.equals(strings[59]))
	            	{
		                tuplet.setAutoBrack(false);
		                tuplet.setAutoBrack2(false);
	            		tuplet.setBrackStyle((short) 0);
	            	}
	            	else if (actualBracket.equals(strings[83]))
	            	{
		                tuplet.setAutoBrack(false);
		                tuplet.setAutoBrack2(false);
	            		if (tuplet.getBrackStyle() != 0x1000)
	            			tuplet.setBrackStyle((short) 0x2000);
	            	}
	            	else if (tuplet.getBrackStyle() == 0)
	            	{
	            		tuplet.setAutoBrack(true);
	            		tuplet.setBrackStyle ((short)8192);
	            	}
	            }
                else
                {
                    // without tuplet notation show neither number nor bracket
                    tuplet.setNumStyle((short) 0x0);
                    tuplet.setBrackStyle((short) 0x0);
                    tuplet.setAutoBrack(false);
                    tuplet.setAutoBrack2(false);
                }
	        }

            tuplet.save();

            entry.setTupletStart(true);
            entry.setInTuplet(true);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[94]);
        }
    }
	
    /**
     * Loads the whole measure and is the public entry point. Events are assigned first; a
     * DoletException from that step is kept and rethrown after everything else, so the events that
     * were assigned still get written. Any other failure is rethrown with the last stage number
     * appended to strings[149], and the finally block saves and frees any frame still open.
     */
    public void load() throws DoletException
    {
        DoletException ret = null;

        // next entry index per staff and layer
        short[][] instCount = new short[staves][MAX_LAYERS];
        Gfhold[] holders = new Gfhold[staves];
        Tgf[][] tgfs = new Tgf[staves][MAX_LAYERS];
        // Harmony events waiting for the next entry, to which loadChord attaches them.
        ArrayList chordEvents = new ArrayList();
        // Stage marker updated before each step; only its value at the moment of failure is
        // reported.
        int blame = 0;
        try
        {
            blame = 1;
            if (measure == null)
                throw new DoletRuntimeException(new IllegalStateException(), strings[148]); 

            if (part == null)
                throw new DoletRuntimeException(new IllegalStateException(), strings[146]); 

            if (measure.getChildNodes().getLength() == 0)
                return;

            // Each staff's active layer count in the part is reset before events are assigned.
            blame = 2;
            // reset the active layer counts in the part
            for (short i = 0; i < this.staves; i++)
                part.setLayers(i, (short) 0);
            hasAccidental = false;
            hasParenAcci = false;
            XmlEvents events = new XmlEvents(fx, staves);
            try
            {
                events.assign(measure, part);
            }
            catch (DoletException e)
            {
                ret = e;
            }

            blame = 3;
            for (short i = 0; i < this.staves; i++)
            {
                layerCount[i] = events.getLayers(i);
            	visibleLayerCount[i] = events.getVisibleLayers(i);

                short inst = (short) (part.getStartSlot() + i);
                for (short j = 0; j < MAX_LAYERS; j++)
                {
                    // Frames are opened only for staff and layer pairs that have entries; inst
                    // here is the part's start slot plus the staff index.
                    if (events.getEntries(i, j) <= 0) 
                        continue;
                    tgfs[i][j] = new Tgf(fx, this.version);
                    tgfs[i][j].load(InstrumentUsed.GLOBAL, inst, measureIndex, j, false);
                }
            }

            boolean timeKeyChanged = false;
            boolean timeTimeChanged = false;
            short baraInst = 0;
            short layerNoteCount = 0;

            Iterator eventIterator = events.getList().iterator();
            while (eventIterator.hasNext())
            {
                blame = 4;
                event = (XmlEvent) eventIterator.next();
                Element varEvent = event.getElement();
                // An event without an element is handled as a strings[133] event.
                String eventName = varEvent != null ? varEvent.getTagName() : strings[133];

                short eventStaff = event.getStaff();
                short eventLayer = event.getLayer();
            	short displayStaff = event.getDisplayStaff();
                short slot = event.getSlot();
                short inst = fx.slotToInst(slot);
                int start = event.getStart();

                tgf = null;
                // Layers at or above MAX_LAYERS leave tgf null, so they skip entry creation below.
                if ((eventLayer < this.MAX_LAYERS))
                	tgf = tgfs[eventStaff][eventLayer];

                blame = 5;
                if (!event.isNoOutput())
                {
                    blame = 6;
                    boolean crossStaffed = false;
                    // Only strings[136] and strings[133] events can be cross-staff. baraInst is
                    // looked up from the slot startSlot + displayStaff; a display staff below the
                    // event staff (higher index) sets the base stem to strings[0], one above sets
                    // strings[13].
                    if (eventName.equals(strings[136])|| eventName.equals(strings[133]))
                    {
                        if (displayStaff != eventStaff)
                        {
                            // the entry is displayed on another staff
                            crossStaffed = true;
                            baraInst = fx.slotToInst((short) (part.getStartSlot() + displayStaff), 
                                                     (short) 0);
                            crossStem.setBaseStem(displayStaff > eventStaff ? strings[0] : strings[13]);
                        }
                    }

                    blame = 7;
                    if (eventLayer < MAX_LAYERS)
                    {
                        if (event.isNewEntry())
                        {
                            // The frame must belong to the event's slot; a mismatch stops the
                            // measure with a message naming both slots, the staff, layer, measure
                            // and event name.
                            if (tgf.getStaffSlot() != slot)
                                throw new DoletRuntimeException (new IllegalStateException(),
                                                                 strings[134] + 
                                                                 tgf.getStaffSlot() + 
                                                                 strings[132] + slot + 
                                                                 strings[131] + eventStaff + strings[147] + 
                                                                 eventLayer + strings[138] + 
                                                                 measureIndex + 
                                                                 strings[132] + 
                                                                 eventName + 
                                                                 strings[135]);
                            blame = 8;
                            // New entries are inserted at the next free index of this staff and
                            // layer, so entries appear in event order.
                            entryIndex = instCount[eventStaff][eventLayer];
                            tgf.insertEntry(entryIndex, (short) 1);
                            entry = tgf.getEntry(entryIndex);
                            instCount[eventStaff][eventLayer] += 1;
                            noteIndex = -1;
                            layerNoteCount = 0;
                            // strings[133] and strings[139] events get an ignored entry that only
                            // carries the event's duration.
                            if (eventName.equals(strings[133])|| eventName.equals(strings[139]))
                            {
                                // an ignored entry that only fills the duration
                                blame = 9;
                                entry.setDura(event.getFinaleDuration());
                                entry.setSetBit(true);
                                entry.setIgnored(true);
                                entry.setEntrySorted(true);
                            }
                            else
                            {
                                blame = 10;
                                if (crossStaffed)
                                    crossStem.setCrossStaffIndex(entryIndex);
                                loadEntry();
                                // The entry is saved and fetched again, and its first note looked
                                // up by ID noteIndex + 1, so the details below work on the stored
                                // objects.
                                tgf.saveAndReload();
                                entry = tgf.getEntry(entryIndex);
                                layerNoteCount = entry.getNumNotes();
                                noteIndex = (short) (layerNoteCount - 1);
                                note = null;
                                if (noteIndex >= 0)
                                    note = entry.getNoteWithID((short) (noteIndex + 1));

                                blame = 11;
                                if (holders[eventStaff] == null)
                                {
                                    holders[eventStaff] = new Gfhold(fx);
                                    holders[eventStaff].load(inst, measureIndex);
                                }

                                // a pending appoggiatura applies to this entry only
                                if (appoggiaturaEdu > 0)
                                {
                            	    if (appoggiaturaDone)
	                                    appoggiaturaEdu = 0;
                            	    else
                            		    appoggiaturaDone = true;
                                }

                                blame = 12;
                                // Details need the stored note, so they run only after the reload.
                                loadEntryDetails();

                                loadAccidentalMods(varEvent);

                                // chords collected before this entry are attached to it
                                if (chordEvents.size() > 0)
                                {
                                    for (int i = 0; i < chordEvents.size(); i++)
                                    {
                                        XmlEvent tmpEvent = (XmlEvent) chordEvents.get(i);
                                        loadChord(tmpEvent.getElement(), eventStaff, 
                                                  tmpEvent.getStart());
                                    }
                                    chordEvents.clear();
                                }
                            
                                if (secBeamBreakLevel > 0)
                            	    SecondaryBeamBreakMods.add(fx, entry, secBeamBreakLevel);

                                // Cross-staff data is added with the display staff's instrument
                                // and the current note, which is null for a rest without a note.
                                if (crossStaffed)
                                    CrossStaff.add(fx, entry, baraInst, note);
                            }
                        }
                        else if (event.isNewNote())
                        {
                            // an additional note of the current entry
                            blame = 13;
                            // An added note needs an entry created earlier in this measure.
                            if (entry == null)
                                throw new DoletRuntimeException(new IllegalStateException(),
                                	strings[142]);

                            // At most 24 notes per chord are kept; a note beyond that is dropped
                            // with note set to null.
                            if (layerNoteCount >= 24)
                            {
                                note = null;
                            }
                            else
                            {
                                // after 12 notes the chord continues in a second entry
                                if (layerNoteCount == 12)
                                {
                                    blame = 14;
                                    // Example: the 13th note is written as note 0 of a new entry
                                    // inserted after this one, which copies duration, ef and xef
                                    // and is flagged V2 while the original is flagged V1
                                    // controller; the 24th note becomes note 11 there.
                                    entry.setV1Controller(true);
                                
                                    Entry origEntry = entry;
                                    entryIndex = instCount[eventStaff][eventLayer];
                                    tgf.insertEntry(entryIndex, (short) 1);
                                    entry = tgf.getEntry(entryIndex);
                                    entry.setDura(origEntry.getDura());
                                    entry.setEf(origEntry.getEf());
                                    entry.setV1Controller(false);
                                    entry.setV2(true);
                                    entry.setXef(origEntry.getXef());

                                    tgf.saveAndReload();
                                    entry = tgf.getEntry(entryIndex);
                                    instCount[eventStaff][eventLayer] += 1;
                                    noteIndex = -1;
                                }

                                blame = 15;
                                // The index advances before loading and is rolled back below when
                                // the element has no pitch, so a failed note leaves no gap.
                                noteIndex += 1;
                                note = entry.getNote(noteIndex);
                                if (loadNote(varEvent, eventStaff))
                                {
                                    blame = 16;
                                    // numNotes is raised to the new count before the reload so the
                                    // note is kept.
                                    entry.setNumNotes((short) (noteIndex + 1));

                                    // reload to get the stored note
                                    tgf.saveAndReload();
                                    entry = tgf.getEntry(entryIndex);
                                    note = entry.getNoteWithID((short) (noteIndex + 1));

                                    layerNoteCount += 1;
                                    loadEntryDetails();
                                    loadAccidentalMods(varEvent);
                                }
                                else
                                    noteIndex -= 1;

                                if (crossStaffed)
                                {
                                    blame = 17;
                                    CrossStaff.add(fx, entry, baraInst, note);
                                }
                            }
                        }
                    }

                    blame = 18;
                    if (eventName.equals(strings[136]))
                    {
	                    // The wavy line is only loaded when the part has a valid shape for the
	                    // staff; otherwise the rest of this event is skipped.
	                    if (!part.isValidWavyLineShape(eventStaff))
	                    	continue;

                        blame = 19;            
	                    Element wavyLineEl = DomTools.getFirstOfAll(varEvent, strings[117]);
	                    if (wavyLineEl != null)
	                    	part.loadMeasureShape(wavyLineEl, null, eventStaff, start, "", 0, 0);
                    }

                    else if (eventName.equals(strings[141]))
                    {
                        blame = 20;                        
                        // Divisions are updated first so later duration conversions in this
                        // measure use the new value.
                        Element attr = DomTools.getFirstChild(varEvent, strings[128]);
                        if (attr != null)
                            part.setDivisions(DomTools.getIntText(attr));
                        
                        attr = DomTools.getFirstChild(varEvent, strings[126]);
                        if (attr != null)
                        {
                            part.setKey(attr);
                            timeKeyChanged = true;
                        }
                        
                        attr = DomTools.getFirstChild(varEvent, strings[145]);
                        if (attr != null)
                        {
                            part.setTime(attr);
                            timeTimeChanged = true;
                        }
                        
                        // A transposition also counts as a key change for the floating check after
                        // the loop.
                        attr = DomTools.getFirstChild(varEvent, strings[137]);
                        if (attr != null)
                        {
                            part.loadTranspose (attr);
                            timeKeyChanged = true;
                        }

                        blame = 21;
                        // Clefs are written through loadClefs, which uses this event's start to
                        // place them.
                        NodeList clefs = varEvent.getElementsByTagName(strings[129]);
                        if (clefs.getLength() > 0)
                        	loadClefs(clefs);

                        NodeList staffDetailsList = varEvent.getElementsByTagName(strings[151]);
                        int n = staffDetailsList.getLength();
                        Element staffDetails;
                        for (int i = 0; i < n; i++)
                        {
                            staffDetails = (Element) staffDetailsList.item(i);
                            // Each strings[151] element becomes a score expression at the event's
                            // start with placement strings[29].
                            part.loadScoreExpression(staffDetails, null, eventStaff, start, strings[29], 0);
                        }

                        NodeList measureStyles = varEvent.getElementsByTagName(strings[130]);
                        n = measureStyles.getLength();
                        for (int i = 0; i < n; i++)
                            part.loadMeasureStyle((Element) measureStyles.item(i), start);
                        
                        NodeList staffLayoutList = varEvent.getElementsByTagName(strings[150]);
                        n = staffLayoutList.getLength();
                        Element staffLayout;
                        for (int i = 0; i < n; i++)
                        {
                            staffLayout = (Element) staffLayoutList.item(i);
                            part.getParent().getLayout().loadFromStaffDetails(staffLayout,	part);
                        }
                    }

                    else if (eventName.equals(strings[139]))
                    {
                        blame = 22;                        
                        // Resets beam and cross-staff state and discards harmony still waiting for
                        // an entry.
                        crossStem.setCrossed(false);
                        beamsLastEntry = 0;

                        chordEvents.clear();
                    }

                    // attach the collected chords to the current entry
                    else if (eventName.equals(strings[133]))
                    {
                        blame = 23;                                                
                        // Waiting harmony is attached to the current entry after a save and
                        // reload; with no frame it is only discarded.
                        if (chordEvents.size() > 0 && varEvent != null)
                        {
                            if (tgf != null)
                            {
                                tgf.saveAndReload();
                                entry = tgf.getEntry(entryIndex);

                                for (int i = 0; i < chordEvents.size(); i++)
                                {
                                    XmlEvent tmpEvent = (XmlEvent) chordEvents.get(i);
                                    loadChord(tmpEvent.getElement(), eventStaff, 
                                              tmpEvent.getStart());
                                }
                            }
                            chordEvents.clear();
                        }
                    }

					else if (eventName.equals (strings[114]))
					{
                        blame = 24;                        
						String posY = varEvent.getAttribute (strings[21]);						
                        Element symbol = DomTools.getFirstChild (varEvent, strings[144]);    
                        Element offset = DomTools.getFirstChild (varEvent, strings[16]);	    
                        int defaultPosX = 0;
                        if (offset != null)
                            defaultPosX = DomTools.getIntText (offset);
						boolean customLine = false;
						
						NodeList children = varEvent.getElementsByTagName (strings[140]);
						// Exactly two strings[140] elements and no strings[144] child are first
						// tried as one custom line; if that does not apply or fails, each element
						// is loaded as its own direction with the optional strings[144] symbol and
						// the strings[16] offset.
						if (children.getLength () == 2 && symbol == null)
							customLine = part.loadCustomLine(children, eventStaff, start, posY, defaultPosX);
						if (!customLine)
						{
							for (int i = 0, n = children.getLength (); i < n; i++)
							{
								Element lineElement = (Element) children.item (i);
	                            part.loadDirection (lineElement, symbol, eventStaff, start, posY, defaultPosX);
							}
						}
					}

                    // chords are kept until the entry they belong to exists
                    else if (eventName.equals(strings[127]))
                    {
                        blame = 25;
                        // The event itself is kept, so its start is still known when loadChord
                        // runs.
                        chordEvents.add(this.event);
                    }

					else if (eventName.equals (strings[144]))
					{
                        blame = 26;                        
                        this.part.loadScoreExpression(null, varEvent, eventStaff, start, "", 0);
					}

                    else if (eventName.equals(strings[143]))
                    {
                        blame = 27;
                        loadPrint(varEvent, eventStaff, start);
                    }
                }
            }

            blame = 28;
            // The part's per-measure flags are read with measureIndex - 1.
            boolean fullBar = part.getTimeSigChecked(measureIndex - 1);
            boolean floatKey = timeKeyChanged || part.isKeyChange(measureIndex - 1) ||
                part.isFloatKeys();
            boolean floatTime = timeTimeChanged || part.isTimeChange(measureIndex - 1) ||
                part.isFloatTime();
            
            // Floating key or time is checked when this measure changed them or the part reports a
            // change or floating setting.
            if (floatKey || floatTime)
                part.checkFloat(floatKey, floatTime);
            // When the time signature was not already checked, it is checked against the maximum
            // divisions reported by the events.
            if (!fullBar)
                part.checkTimeSig(events.getMaxDivisions());

            blame = 29;
            for (short i = 0; i < staves; i++)
            {             
                for (short j = 0; j < MAX_LAYERS; j++)
                {
                    // Frames are saved and freed here on success and set to null so the finally
                    // block skips them.
                    if (tgfs [i][j] != null)
                    {
                    	tgfs [i][j].save();
                    	tgfs [i][j].free();
                    	tgfs [i][j] = null;
                    }

	                // a tuplet filled only half way is halved
	                if (tupletStatus.getMax(i, j) > 0 && 
	                    tupletStatus.getDura(i, j) * 2 == tupletStatus.getMax(i, j))
	                {
	            		blame = 30;
	                    // A tuplet still open at the end of the measure and exactly half filled is
	                    // halved as in loadEntry: 768 of 1536 turns refDur and tupSymDur into half
	                    // their values.
	                    Tuplet tuplet = new Tuplet(fx, this.version);
	                    tuplet.load(tupletStatus.getEntnum(i, j), (short) 0);
	                    tuplet.setRefDur ((short)(tuplet.getRefDur () / 2));
	                    tuplet.setTupSymDur ((short)(tuplet.getTupSymDur () / 2));
	                    tuplet.save ();
	                }            		
                }
            }
        }
        catch (Exception e)
        {
            // Runtime failures from any helper are wrapped again, so the outer message carries the
            // stage number and the inner one the helper's message.
            throw new DoletRuntimeException(e, strings[149] + blame);
        }
        finally
        {
            // Runs after failures too, so frames opened before the error are still saved and
            // freed.
            for (short i = 0; i < staves; i++)
            {             
                for (short j = 0; j < MAX_LAYERS; j++)
                    if (tgfs [i][j] != null)
                    {
                    	tgfs [i][j].save();
                    	tgfs [i][j].free();
                    	tgfs [i][j] = null;
                    }
            }
        }
        // An assignment error is reported only after the measure is otherwise complete.
        if (ret != null)
            throw ret;
    }

    private static String[] accidentals;

    /**
     * Texts used by every helper, such as element and attribute names, compared values and error
     * messages, referenced only by index. Each entry passes through prepare and decode once when
     * the class is initialised, so changing the order changes every lookup.
     */
    private static String[] strings = {decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

    static
    {
        accidentals = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
                decode(prepare(""))};
    }

    // first step of decoding the string table
    private static char[] prepare(String text)
    {
        // A one-character input has that character XORed with 0x32; longer input is returned as
        // its char array unchanged.
        char[] chars = text.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x32;
        return chars;
    }

    // second step of decoding the string table
    private static String decode(char[] chars)
    {
        // XORs each character with a key chosen by its position modulo 5, namely 37, 23, 62, 33
        // and 50, so position 7 uses 62. The result is interned, so equal texts share one String
        // instance.
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        while (i < chars.length);
        return new String(chars).intern();
    }
}
