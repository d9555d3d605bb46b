/*
 * Builds the XML content of one measure of a part inside a DOM Document, reading staff, frame,
 * layer and entry data through fx and appending elements to the measure element the part supplies.
 * After construction, load() walks each staff, then each layer that has a frame, then each entry,
 * and calls loadEntry plus helpers for articulations, expressions, ties, slurs, notehead shapes,
 * tablature and chord records. A shared time cursor (counter, lastCounter, durationV1, durationV2,
 * v1Edu) decides which backup and forward elements go between layers and voices. Four Beaming
 * objects collect consecutive entries per voice and grace state. Slur and notehead-shape
 * bookkeeping lives on the part, and measure widths and edges are stored on the exporter for later
 * measures and parts.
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
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * load() resets the time cursor and beaming state but not measureMetrics, so metrics computed for
 * a staff in one call are reused by any later call on the same instance.
 */
final class MeasureToXml {
	private final Version version;
	private final short staves;
	private final PartToXml part;
	private final FinaleToXml exporter;
	private final Document doc;
	private final short measureIndex;
	private Element measure = null;	  // the measure we are processing
	private final SlurOutputShapes slurs;
	private final TimeModification timeMod;
	private final Pdk fx;
	private final MeasureSpec measureSpec;
	/**
	 * Taken once from fx.getMaxLayers(); getVoice uses it to space voice numbers so that each
	 * staff owns 2 * MAX_LAYERS distinct voices.
	 */
	private final int MAX_LAYERS;
	
	/**
	 * Current position in the measure's XML stream, in the same units as entry durations; every
	 * appended duration, backup or forward moves it, and it is the position handed to measure
	 * items, clef changes and staff style switches.
	 */
	private int counter = 0;
	private int lastCounter = 0;  // counter for last frame used (for interpolation)
	private int durationV1 = 0;	 // total duration of this staff's notes in this measure
	private int durationV2 = 0;
	private int maxCounter = 0;		// max(counter) -- how many ticks are in this measure
	private boolean wasV2 = false; 	// were we in v2 on last entry	  
	private Gfhold gf = null;
	private Tgf tgf = null;
	private Entry entry = null;		// current Entry in this measure
	/**
	 * entryIndex, entry, note and noteIndex form the cursor that loadEntry and its helpers read
	 * instead of taking parameters, so they must be set before any of those helpers runs.
	 */
	private short entryIndex = -1;
	private Note note = null;
	private short noteIndex = -1;
	private final Duration dur;
	private final Stemming stemming;
	private final boolean useMetrics;
	/**
	 * Written by loadNoteheadMods, or copied from entryBeam's first-note percent, and read
	 * straight after in loadEntry to choose a size attribute; 100 means no resizing.
	 */
	private int noteheadPercent = 0;  
	private final boolean oldTab;
	/**
	 * Created in load() when oldTab is set; each tab.add call is guarded by oldTab, and at the end
	 * of load() the analyzed result replaces the measure element.
	 */
	private OldTabAnalysis tab = null;
	private short staff = 0;	 		// 0 biased current staff in this measure
	private int displayStaff = 0; 		// 1 biased, 0 for single staff parts
	private short layer = 0;	  		// 0 biased
	/**
	 * Instrument number of the current staff's slot from fx.slotToInst; passed on to lyrics, chord
	 * records, expression baselines and slur bookkeeping.
	 */
	private short tgfInst = 0;
	private int frameLayers = 0;  		// number of layers in this frame
	/**
	 * Reset before each entry and set when the measure items loaded for that entry carry
	 * notations; while set, loadEntryShape does not clear slur and notehead-shape IDs between its
	 * two passes.
	 */
	private boolean anyMeasureBasedNotation = false;
	private int visibleFrameLayers = 0; // number of visible layers in this frame
	private final BeatChart beatChart;
	
	/**
	 * Last emitted element and entry number of each of the four voice and grace streams; each pair
	 * is handed to the matching Beaming object when the next entry of that stream arrives, and all
	 * are cleared at the start of every framed layer.
	 */
	private Element lastXmlV1 = null;
	private Element lastXmlV2 = null;
	private Element lastXmlGraceV1 = null;
	private Element lastXmlGraceV2 = null;
	private int lastEntryNumV1 = 0;
	private int lastEntryNumV2 = 0;
	private int lastEntryNumGraceV1 = 0;
	private int lastEntryNumGraceV2 = 0;
	private final Beaming beamingV1, beamingV2, beamingGraceV1, beamingGraceV2;
	/**
	 * Beaming stream of the current entry; load() sets it to null when a continuing entry finds no
	 * possible beam, which loadEntry and loadNoteheadMods check before reading its first-note
	 * percent.
	 */
	private Beaming entryBeam;
	/**
	 * True when the current entry starts a beam group (nesting 0); loadNoteheadMods then stores
	 * the entry's size percent on entryBeam so later entries of the group reuse it.
	 */
	private boolean initBeamNote = false;
	/**
	 * Per staff, the layer index last loaded; getVoice adds 1 to it to form the base voice number.
	 */
	private final int[] layers;
	/**
	 * Per-staff metrics, null until the first layer with entries on that staff is loaded or
	 * setEmptyMeasureWidth builds them; many helpers index it by staff when useMetrics holds.
	 */
	private final MeasureMetrics[] measureMetrics;
	private EntryMetrics entryMetrics = null;

	/**
	 * Keys -2 to 2 are looked up with pitch.getXmlAlter() in loadEntry to get the accidental text
	 * for a note.
	 */
	private static final IntStringHashMap accidentals;
	/**
	 * Maps a detailed accidental name from loadAccidentalMods to the alter text that replaces the
	 * pitch's alter child when that accidental is used.
	 */
	private static final StringStringHashMap quarterToneAlter;
	/**
	 * US locale, so a fractional default-y is written with a period whatever the default locale
	 * is; loadEntry sets its maximum fraction digits to 1 before formatting.
	 */
	private static final NumberFormat formatter;
	/**
	 * Message and tag table indexed throughout the class; it is declared before the static block,
	 * so Java initialises it first and the block can read entries 6 to 10.
	 */
	private static String[] strings = {decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")), decode(unmask("")),
			decode(unmask("")),
			decode(unmask("")),
			decode(unmask(""))};
	  
	static {
		accidentals = new IntStringHashMap();
		quarterToneAlter = new StringStringHashMap();
		formatter = NumberFormat.getNumberInstance(Locale.US);
		// Entries 1 and -1 reuse strings[7] and strings[8], the same values loadAccidentalMods
		// searches for in the regular accidental.
		accidentals.put(-2, decode(unmask("")));
		accidentals.put(-1, strings[8]);
		accidentals.put( 0, decode(unmask("")));
		accidentals.put( 1, strings[7]);
		accidentals.put( 2, decode(unmask("")));
		// lock() is called on each table once it is filled, so all later use goes through get.
		accidentals.lock();
		// The keys strings[10], strings[9] and strings[6] are the detailed accidentals that
		// loadAccidentalMods filters, so one that passes the filter can find its alter here.
		quarterToneAlter.put(strings[10], decode(unmask("")));
		quarterToneAlter.put(strings[9], decode(unmask("")));
		quarterToneAlter.put(strings[6], decode(unmask("")));
		quarterToneAlter.put(decode(unmask("")), decode(unmask("")));
		quarterToneAlter.lock();
	}
 
	//----------------------------------------------------------------------
	  
	public MeasureToXml(
		Pdk fx,
		PartToXml part, 
		Document doc, 
		short measureIndex) {
		this.fx = fx;
		// Kept in a field for getVoice, while load() calls fx.getMaxLayers() again for its layer
		// loops.
		this.MAX_LAYERS = fx.getMaxLayers();
		this.part = part;
		exporter = part.getParent();
		this.doc = doc;
		this.measureIndex = measureIndex;
		version = part.getVersion();
		staves = part.getStaves();
		// measureIndex is 1-based while the part's measure list is 0-based, so measure 1 is
		// element 0; a null result is rejected at the start of load().
		measure = part.getMeasure(measureIndex-1);
		slurs = part.getSlurs();
		// One slot per staff, so layers and measureMetrics are indexed by the 0-based staff.
		layers = new int[staves];
		measureMetrics = new MeasureMetrics[staves];
		timeMod = new TimeModification(fx);
		oldTab = part.isPre2003Tab();
		beatChart = exporter.getBeatChart(measureIndex);
		measureSpec = exporter.getMeasureSpec(measureIndex);

		// The grace streams get alwaysSlashGrace and the regular streams false; all four share the
		// secondaryBeamsOverRest setting.
		boolean alwaysSlashGrace = exporter.isAlwaysSlashGrace();
		boolean secondaryBeamsOverRest = exporter.isSecondaryBeamsOverRest();
		beamingV1 = new Beaming(fx, false, secondaryBeamsOverRest);
		beamingV2 = new Beaming(fx, false, secondaryBeamsOverRest);
		beamingGraceV1 = new Beaming(fx, alwaysSlashGrace, secondaryBeamsOverRest);
		beamingGraceV2 = new Beaming(fx, alwaysSlashGrace, secondaryBeamsOverRest);
		stemming = part.getStemming();
		dur = new Duration(fx);
		// useMetrics gates all reads of entryMetrics; without it positions come from raw offsets
		// and relative x instead of default x.
		useMetrics = version.GE(Version.FIN_2K4);
	}

	//----------------------------------------------------------------------

	public Version getVersion() {
		return version;
	}
  
	/**
	 * Records per-instrument slur direction hints for the current entry, called once per entry
	 * from loadEntry while slurs are in use: regular-note, frozen-stem and multi-voice flags, and
	 * stem flags from stemValue, where strings[54] counts as both up and down.
	 */
	private void addSlurAutoDirectionDetails(
		String stemValue,
		short inst) {
		try {
			if (!entry.isGraceNote()) {
				slurs.setAllRegularNoteFound(true, inst);
			}
			if (entry.isFreezeStem()) {
				slurs.setAllFrozenFound(true, inst);
			}
			// An entry counts as multi-voice when more than one layer is visible in the frame or
			// it is V2 or a V1 controller; loadSlur uses the same test.
			if (visibleFrameLayers > 1 || entry.isV2() || entry.isV1Controller()) {
				slurs.setAllMultiVoiceFound(true, inst);
			}
			
			if (stemValue.equals(strings[55])) {
				slurs.setAllUpstemFound(true, inst);
			} else if (stemValue.equals(strings[56])) {
				slurs.setAllDownstemFound(true, inst);
			} else if (stemValue.equals(strings[54])) {
				slurs.setAllUpstemFound(true, inst);
				slurs.setAllDownstemFound(true, inst);
			}
			
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[74]);
		}
	}

	//----------------------------------------------------------------------

	private void addSlurAutoDirectionDetails(
		int shapeIndex,
		String stemValue) {
		try {
			if (!entry.isGraceNote()) {
				slurs.setRegularNoteFound(shapeIndex, true);
			}
			if (entry.isFreezeStem()) {
				slurs.setFrozenFound(shapeIndex, true);
			}
			if (visibleFrameLayers > 1 || entry.isV2() || entry.isV1Controller()) {
				slurs.setMultiVoiceFound(shapeIndex, true);
			}
			
			if (stemValue.equals(strings[55])) {
				slurs.setUpstemFound(shapeIndex, true);
			} else if (stemValue.equals(strings[56])) {
				slurs.setDownstemFound(shapeIndex, true);
			} else if (stemValue.equals(strings[54])) {
				slurs.setUpstemFound(shapeIndex, true);
				slurs.setDownstemFound(shapeIndex, true);
			}
			
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[57]);
		}
	}

	//----------------------------------------------------------------------
	  
	private void backupToStart(short staffIndex) {
		try {
			if (counter > 0) {
				DomTools.appendBackup(measure, counter);
				durationV1 = 0;
				lastCounter = counter;
				counter = 0;
				if (measureIndex == part.getStyleChangeMeasure(staffIndex)) {
					part.switchStaffStyle(measure, staffIndex, counter, false);
					String defaultStem = exporter.getLayerPrefs(layer).defaultStem(frameLayers, visibleFrameLayers);
					stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[102]);
		}
	}

	//----------------------------------------------------------------------
	  
	private int checkAppoggiatura() {
		try {
			// return durAdjust as percent of actual duration if this is likely a 
			// slashed appoggiatura. otherwise return 0
			if (tgf == null 
				|| entryIndex < 0 
				|| entryIndex >= tgf.getNumEntries() - 1)
				return 0;
			// entryIndex is at most the second-to-last index by the check above, so entryIndex + 1
			// exists; the pair must be a grace note followed by a regular note, both with
			// performance data and at least one note.
			Entry eTemp = tgf.getEntry(entryIndex); 
			Entry eMain = tgf.getEntry(entryIndex+1); 
			if (!eTemp.isGraceNote() 
				|| eMain.isGraceNote() 
				|| !eTemp.isPerformanceData() 
				|| !eMain.isPerformanceData()
				|| !eTemp.isNote() 
				|| !eMain.isNote()
				|| eTemp.getNumNotes() == 0
				|| eMain.getNumNotes() == 0)
				return 0;
		    
			short tempID = eTemp.getNote(0).getNoteID();
			short mainID = eMain.getNote(0).getNoteID();
	    
			PerformanceData pdTemp = new PerformanceData(fx); 
			boolean ok = true;
			short pdIndex = 0;
			// Searches performance records by index for the first one belonging to the first note;
			// if load fails first, ok is false and the method returns 0, and the same ok flag is
			// reused for the main note's search.
			while (ok) {
				ok = pdTemp.load(eTemp.getEntnum(), pdIndex);
				if (ok && pdTemp.getNoteID() == tempID) break;
				pdIndex++;
			}
			if (!ok) return 0;
	    
			PerformanceData pdMain = new PerformanceData(fx); 
			pdIndex = 0;
			while (ok) {
				ok = pdMain.load(eMain.getEntnum(), pdIndex);
				if (ok && pdMain.getNoteID() == mainID) break;
				pdIndex++;
			}
			if (!ok) return 0;
	    
			// Start and end adjustments above 16, a negative grace start, or a gap over 16 between
			// the grace end and the main start all mean the pair is not treated as an
			// appoggiatura.
			if (pdTemp.getStartAdd() < 0) return 0;
			if (pdTemp.getStartAdd() > 16) return 0;
	    
			if (pdMain.getEndAdd() > 16) return 0;

			int mainDur = eMain.getActdur(); 
			short tempEnd = pdTemp.getEndAdd();
			short mainStart = pdMain.getStartAdd();
			if (mainDur == 0) return 0;
	    
			double durAdjust = 0.0;
			// Equal grace end and main start use that shared point; otherwise mainStart is used.
			// Example: tempEnd 8, mainStart 8, mainDur 256 give 8 * 100 / 256 = 3.125, rounded to
			// 3; tempEnd 12, mainStart 8, mainDur 512 give a gap of 4 and round(1.5625) = 2.
			if (tempEnd == mainStart) {
				durAdjust = (tempEnd * 100.0) / mainDur;
			} else if (tempEnd < mainStart) {
				if (mainStart - tempEnd > 16) return 0;
				durAdjust = (mainStart * 100.0) / mainDur;
			} else {
				if (tempEnd - mainStart > 16) return 0;
				durAdjust = (mainStart * 100.0) / mainDur;
			}
			return (int) Math.round(durAdjust);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[53]);
		}
	}
  
	//----------------------------------------------------------------------
	  
	private LayerPrefs getLayerPrefs(short layerIndex) {
		return exporter.getLayerPrefs(layerIndex);
	}

	//----------------------------------------------------------------------
	  
	private int getVoice() {
		// use a unique voice number for each layer and voice within a staff
		try {
			// Voices are numbered from 1 per staff, layer and V1/V2: layer + 1, plus MAX_LAYERS
			// for V2, plus 2 * MAX_LAYERS for each staff above the first. Example with MAX_LAYERS
			// 4: staff 1, layer 2, V2 gives 3 + 4 + 8 = 15, while staff 0, layer 0, V1 gives 1. A
			// null entry counts as V1.
			int v = layers[staff] + 1;
			boolean isV2 = false;
			if (entry != null) {
				isV2 = entry.isV2();
			}
			if (isV2)
				v += MAX_LAYERS;
			if (staff > 0)
				v += MAX_LAYERS * 2 * staff;
			return v;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[52]);
		}
	}

	//----------------------------------------------------------------------
		
	private void insertDirections(
		MeasureItems items, 
		Element insertPoint,
		int counter) {
		// Start directions go before insertPoint, the first element emitted for this staff's
		// entries; when insertPoint is null the DOM insertBefore appends instead. Other directions
		// go to the current end of the measure. The counter parameter shadows the field and only
		// positions each direction for tab analysis.
		try {
			for (int i=0, max=items.getStartDirections().size(); i < max; i++) {
				Element direction = (Element) items.getStartDirections().get(i);
				measure.insertBefore(direction, insertPoint);
				if (oldTab) tab.add(direction, counter);
			}

			for (int i=0, max=items.getDirections().size(); i < max; i++) {
				Element direction = (Element) items.getDirections().get(i);
				measure.appendChild(direction);
				if (oldTab) tab.add(direction, counter);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[39]);
		}
	}
	  
	//----------------------------------------------------------------------
  
	private String loadAccidentalMods(String firstAccidental) {  
		try {
			// Returns an empty string before Version.FIN_2K1, when the note has no regular
			// accidental, when no AccidentalMods record matches the note ID, or when the matching
			// record has no font char.
			if (version.LT(Version.FIN_2K1)) return "";
			if (firstAccidental.length() == 0) return "";
			
			// look for AccidentalMods matching this note
			AccidentalMods mods = new AccidentalMods(fx);
			String accidental = "";
			boolean done = false;
			short amIndex = 0;
			while (!done) {
				if (!mods.load(entry.getEntnum(), amIndex)) {
					done = true;
				} else if (mods.getNoteID() == note.getNoteID()) {
					done = true;
					if (mods.getFontChar() != 0) {
						// Only the low byte of the font char is used; the staff's accidental font
						// applies unless the record names a custom font, and Accidental.getXml
						// turns the pair into accidental text.
						short encChar = (short) (mods.getFontChar() & 0xFF);
						String accidentalFont = part.getAccidentalFont(staff);
						if (mods.isCustomFont()) {
							accidentalFont = fx.fontNumToName(mods.getFontID());
						}
						accidental = Accidental.getXml(fx, encChar, accidentalFont);
					}
				} else {
					amIndex++;
				}
			}
			
			// A detailed accidental is dropped when it clashes with the regular one: strings[10]
			// and strings[6] when firstAccidental contains strings[7], strings[9] and strings[11]
			// when it contains strings[8]; any other value is returned unchanged.
			if (accidental.length() > 0) {
				if (accidental.equals(strings[10])) {
					if (firstAccidental.indexOf(strings[7]) < 0) {
						return accidental;
					} else {
						return "";
					}
				} else if (accidental.equals(strings[9])) {
					if (firstAccidental.indexOf(strings[8]) < 0) {
						return accidental;
					} else {
						return "";
					}
				} else if (accidental.equals(strings[6])) {
					if (firstAccidental.indexOf(strings[7]) < 0) {
						return accidental;
					} else {
						return "";
					}
				} else if (accidental.equals(strings[11])) {
					if (firstAccidental.indexOf(strings[8]) >= 0) {
						return "";
					}
				}
			} 
			return accidental;

		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[12]);
		}
	}

	//----------------------------------------------------------------------
	  
	private void loadArticulation(
		Element techNotations,
		String stemOverride) {
			
		try {
			// Walks the entry's articulation details by index until load fails. Definitions are
			// loaded once per definition number and cached in the exporter's shared map under its
			// decimal string, so later entries reuse them. Placement is settled in two steps:
			// whether the mark sits above the note, then whether that side uses the flipped
			// offsets. accidentalMark is carried from each articulation to the next through
			// setAccidentalMark and getAccidentalMark.
			short artIndex = 0;
			ArticulationDetail artDetail = new ArticulationDetail(fx);
			ArticulationDefinition artDef = new ArticulationDefinition(fx);
			Map articulations = exporter.getArticulations();
			Element accidentalMark = null;
			while (true) {
				if (!artDetail.load(entry.getEntnum(), artIndex)) return;
        
				// see if we have already loaded this artic and, if not, load it now.
				String artKey = Short.toString(artDetail.getImrkdef());
				Articulation articulation = (Articulation) articulations.get(artKey);
				if (articulation == null) {
					articulation = new Articulation(fx, version);
					articulation.loadFromFinale(doc, artDetail.getImrkdef());
					articulations.put(artKey, articulation);
				}
        
				// don't create anything for a null articulation
				if (articulation.getMainElement() == null && articulation.getFlippedElement() == null) {
					// artIndex is advanced before every continue; without it the loop would load
					// the same detail again and never end.
					artIndex++;
					continue;
				}
	    				
				if (!artDef.load(artDetail.getImrkdef())) {
					artIndex++;
					continue;
				}
				Placement placement = artDef.getPlacement();
				// signumDominion decides the sign with which the detail's note adjustment is
				// applied, and cutoff is the y limit beyond which the mark counts as outside; both
				// come from the placement after computeReverseSettings with the stem override.
				placement.computeReverseSettings(stemOverride);
				boolean signumDominion = placement.isReverseOffset();
				int cutoff = placement.getReverseCutoff();
								
				boolean above;
				double adjustY = 1.0;
				if (useMetrics) {
					entryMetrics.overrideStemDirection(stemOverride);
					adjustY = measureMetrics[staff].getYReduction();
					int yOff = entryMetrics.getArticY(artDef, adjustY);
					int yOffFlipped = entryMetrics.getArticFlipY(artDef, adjustY);

					// now account for the AddEntYadj field
					if (signumDominion) {
						yOff -= artDetail.getNoteadd(); 
					} else {
						yOff += artDetail.getNoteadd();
					}

					// determine if we need to flip
					above = yOff < yOffFlipped;
				} else {
					int yOff = artDef.getYoffset();
					if (signumDominion) {
						yOff -= artDetail.getNoteadd(); 
					} else {
						yOff += artDetail.getNoteadd();
					}
					boolean outside;
					// A negative cutoff tests below it and a non-negative one above it; example:
					// cutoff -20 with yOff -30 is outside, cutoff 20 with yOff 10 is not.
					if (cutoff < 0) {
						outside = yOff < cutoff;
					} else {
						outside = yOff > cutoff; 
					}
					above = placement.convertToXml(outside, stemOverride).equals(strings[62]);
				}

				boolean flipped;
				if (above) {
					// above; a lower y is really higher on the staff.
					flipped = artDef.isBelowSymbol();
				} else {
					flipped = artDef.isAboveSymbol();
				}
        
				short xOffset;
				short yOffset;
				// Flipped marks use the second offset pair; relXevpus adds the detail's position
				// adjustment, and relXevpus2 is non-zero only for marks iterated horizontally.
				if (flipped) {
					xOffset = artDef.getX2offset();
					yOffset = artDef.getY2offset();
				} else {
					xOffset = artDef.getXoffset();
					yOffset = artDef.getYoffset();
				}

				int relXevpus = xOffset + artDetail.getPosadd();
				int relXevpus2 = 0;
				if (artDef.isImrkIterant() && artDef.isHorzIterant()) {
					relXevpus2 = relXevpus + artDetail.getPosadder();
				}

				int defaultYevpus = 0;
				boolean artUseDefaultY = false;
				String placementOverride;
				if (useMetrics) {
					int yOffEvpus = entryMetrics.getArticY(artDef, adjustY) + yOffset;
					// now account for the AddEntYadj field
					if (signumDominion)
						yOffEvpus -= artDetail.getNoteadd();
					else
						yOffEvpus += artDetail.getNoteadd();
  
					// Placement is measured against the note's own y: strings[62], the value
					// treated as above earlier, when the mark's y is smaller than the note's,
					// otherwise strings[65].
					placementOverride = yOffEvpus < entryMetrics.getNoteY(note, measureMetrics[staff].getYReduction())
							? strings[62] : strings[65];
          
					int max = measureMetrics[staff].getFipTopStaffLine();
					int min = measureMetrics[staff].getFipBottom();
					defaultYevpus = (int) Math.round((yOffEvpus - max) * measureMetrics[staff].getAdjustY());
					// Default y is used only with fx.isFullVersion(); vertically iterated marks
					// never use it, and marks that avoid staff lines or sit outside the staff use
					// it only beyond 12 units past the top or bottom line.
					if (fx.isFullVersion()) {
						if (artDef.isImrkIterant() && !artDef.isHorzIterant()) {
							artUseDefaultY = false;
						} else if (artDef.isAvoidStaffLines() || artDef.isOutsideStaff()) {
							// default Y only when more than one space away from the staff
							artUseDefaultY = (yOffEvpus > max + 12) || (yOffEvpus < min - 12); 
						} else {
							artUseDefaultY = true;
						}
					}
				} else {
					int yOff = yOffset;
					if (signumDominion) {
						yOff -= artDetail.getNoteadd(); 
					} else {
						yOff += artDetail.getNoteadd();
					}
					boolean outside;
					if (cutoff < 0) {
						outside = yOff < cutoff;
					} else {
						outside = yOff > cutoff; 
					}
					placementOverride = placement.convertToXml(outside, stemOverride);
				}
				
				articulation.setAccidentalMark(accidentalMark);
				articulation.setFlipped(flipped);
				articulation.setRelXevpus(relXevpus);
				articulation.setRelXevpus2(relXevpus2);
				// An articulation with neither an element nor shape text emits nothing, and
				// accidentalMark keeps its earlier value.
				if (articulation.getElement() == null && !articulation.isShapeText()) {
					artIndex++;
					continue;
				}
        
				if (articulation.getElement() != null) {
					// For an element of tag strings[73], the tag loadEntry later looks up as the
					// technical child, neither default y nor placement is written.
					if (articulation.getElement().getTagName().equals(strings[73])) {
						artUseDefaultY = false;
						placementOverride = "";
					}
				}
        
				if (artUseDefaultY) {
					articulation.setDefaultYevpus(defaultYevpus);
					articulation.setUseDefaultY(true);
				} else {
					articulation.setUseDefaultY(false);
				}
				articulation.loadXml(techNotations, displayStaff, staves, placementOverride);
				accidentalMark = articulation.getAccidentalMark();

				artIndex++;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[72]);
		}
	}

	//----------------------------------------------------------------------
	  
	private void loadDotMods(
		Element dot,
		int dotNum
	) {
		// dotNum is 1 biased
		try {
			// Looks up the DotMods record whose note ID matches the current note by walking
			// indices until load fails. Its horizontal position, scaled by getAdjustX when the
			// staff has metrics, goes onto the dot numbered 1 as relative x; later dots still
			// perform the lookup but get no offset. Nothing happens when note is null.
			if (note != null) {
				short dmIndex = 0;
				boolean done = false;
				DotMods dImod = new DotMods(fx);
				while (!done) {
					if (!dImod.load(entry.getEntnum(), dmIndex)) {
						done = true;
						continue;
					}
					if (dImod.getNoteID() != note.getNoteID()) {
						dmIndex++;
						continue;
					}
          
					double xAdjust = dImod.getHorizPos();
					if (measureMetrics[staff] != null) {
						xAdjust *= measureMetrics[staff].getAdjustX();  
					}
  
					// only the first dot carries the offset
					if (dotNum == 1) {
						DomTools.addRelativeX(dot, xAdjust, 1);
					}
					done = true;
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[104]);
		}
	}
  
	//----------------------------------------------------------------------
  
	private Element loadEmptyMeasure() {
		try {
			// Emits one rest for the current staff covering the whole measure; its duration comes
			// from fx.getMeasureDuration, less the exporter's pickup offset when
			// part.getFinaleMeasure() is 1, e.g. 1024 with a 256 pickup gives 768. The value is
			// kept in durationV1 because load() sets counter from it afterwards.
			short inst = fx.slotToInst((short) (part.getStartSlot() + staff));
			durationV1 = fx.getMeasureDuration(inst, part.getFinaleMeasure());
			if (part.getFinaleMeasure() == 1) {
				durationV1 -= exporter.getPickupOffset();
			}
			String printObject = part.defaultPrintObject(layer, staff);
			Element note = doc.createElement(strings[14]);
			Element rest = doc.createElement(strings[19]);
			// Rests hidden on the staff get strings[37] set to strings[35]; otherwise the layer's
			// default print value is written when it is non-empty.
			if (!part.isShowRests(staff)) {
				note.setAttribute(strings[37], strings[35]);
			} else if (printObject.length() > 0) {
				note.setAttribute(strings[37], printObject);
			}
			note.appendChild(rest);
			
			DomTools.appendDuration(note, durationV1);
			part.checkDuration(durationV1);
			int voice = getVoice();
			DomTools.appendVoice(note, voice);
			// A voice is registered with the part the first time it appears, so part.getVoices()
			// counts distinct voices rather than entries.
			if (!part.isVoicesUsed(voice)) {
				part.setVoicesUsed(voice, true);
				part.setVoices(part.getVoices() + 1);
			}
			DomTools.appendStaff(note, displayStaff);
			
			return (Element) measure.appendChild(note);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[36]);
		}
	}

	//----------------------------------------------------------------------
	  
	private Element loadEntry(boolean tiesFollowStems) {
		// Emits the XML for the current entry and returns the first element it appended, or null.
		// A forward entry becomes an invisible placeholder or a gap element; otherwise one element
		// is made for a rest, or one per note of a chord, the first being the one returned and
		// later notes getting a strings[79] child. Chord records of the entry are inserted before
		// the returned element at the end. step tracks progress and goes into the error message
		// with the entry number.
		int step = 0;
		try {
			step = 1;
			Element curXml = null;
			boolean nopTemp;
			boolean nosTemp = false;
			Pitch pitch = new Pitch(fx);
			// Before Version.FIN_2K2 the ignored flag stands in for no-playback and no-spacing is
			// never set from the entry.
			if (version.LT(Version.FIN_2K2)) {
				nopTemp = entry.isIgnored();
			} else {
				nopTemp = entry.isNoPlayback();
				nosTemp = entry.isNoSpacing();
			}
			
			int voice = getVoice();
			if (!part.isVoicesUsed(voice)) {
				part.setVoicesUsed(voice, true);
				part.setVoices(part.getVoices() + 1);
			}
			String printObject = part.defaultPrintObject(layer, staff);
			step = 2;
			if (!entry.isForward()) {
				step = 3;
				note = null;
				IntIntHashMap slotMap;
				// Cross-staff entries get a map from note ID to slot, used when writing the staff
				// element so each note lands on its own staff; other entries get an empty map.
				if (entry.isCrossStaff()) {
					slotMap = CrossStaff.createSlotMap(fx, entry.getEntnum());
				} else {
					slotMap = new IntIntHashMap(-1);
				}

				// Position in inches is the entry's original position divided by
				// Position.getEvpuFactor(); a zero position writes no relative x.
				double positionInch = entry.getOrgposi()/Position.getEvpuFactor();
				short numNotes = (entry.isNote()) ? entry.getNumNotes() : (short) 1;
				Element technical = null;
        
				for (short n = 0; n < numNotes; n++) {
					step = 4;
					note = null;
					// note stays null for an entry without notes, so rest handling checks it
					// before use.
					if (entry.getNumNotes() > 0) {
						note = entry.getNote(n);
					}
					noteIndex = n;
  
					Element entryXml = doc.createElement(strings[14]);
					boolean ignoreNote = false;
					boolean tieStart = false;
					boolean tieEnd = false;
					boolean printNoteOff = false;
					Element element = null;
					Element noteheadElement = null;
  
					if (!entry.isNote()) {
						// this is a rest.
						step = 5;
						Element restElement = null;
						if (!part.isShowRests(staff)) {
							entryXml.setAttribute(strings[37], strings[35]);
							printNoteOff = true;
						} else if (printObject.length() > 0) {
							entryXml.setAttribute(strings[37], printObject);
							printNoteOff = printObject.equals(strings[35]);
						}
  
						if (entry.isGraceNote()) {
							entryXml.appendChild(doc.createElement(strings[76]));
						}
										
						// Floating rests and rests without a note record get a plain rest element
						// instead of one positioned by Pitch.createXmlRest.
						if (!entry.isFloatRest() && note != null) {
							restElement = pitch.createXmlRest(doc, note, part, staff);
						}
						if (restElement == null) {
							restElement = doc.createElement(strings[19]);
						}
						entryXml.appendChild(restElement);		
  
						// A sole entry of duration 0x1000 in the frame is given the full measure
						// duration instead of its own; grace rests get no duration at all.
						boolean restIsWholeMeasure = entry.getDura() == 0x1000 && tgf.getNumEntries() == 1;
						if (restIsWholeMeasure) {
							int restDuration = fx.getMeasureDuration(tgf.getInst(), tgf.getMeas());
							DomTools.appendDuration(entryXml, restDuration);
						} else if (!entry.isGraceNote()) {
							DomTools.appendDuration(entryXml, entry.getActdur());
						}
						if (!printNoteOff) {
							double leftX = exporter.getMeasureLeft(measureIndex);
							// With metrics and a known measure left edge, default x is the head's
							// left minus the measure's left, divided by the x reduction and scaled
							// by getAdjustX; example: head left 300, measure left 200, reduction
							// 2.0, adjust 1.0 give 50. Otherwise relative x in inches is written
							// when non-zero.
							if (fx.isFullVersion() && useMetrics && leftX >= 0.0) {
								DomTools.addDefaultX(entryXml,
										(entryMetrics.getHeadRect().getLeft() - exporter.getMeasureLeft(measureIndex))
										/ measureMetrics[staff].getXReduction() * measureMetrics[staff].getAdjustX());
							} else if (!entry.isGraceNote()
									&& (tgf.getNumEntries() != 1 || entry.getDura() < 0x1000)
									&& positionInch != 0.0) {
								// no relative-x on a sole whole measure rest
								DomTools.addRelativeX(entryXml, positionInch);
							}
						}
						curXml = (Element) measure.appendChild(entryXml);	
					} else {
						// this is a note...
						step = 6;
						if (entry.isIgnored()) {
							entryXml.setAttribute(strings[37], strings[35]);
							printNoteOff = true;
						} else if (printObject.length() > 0) {
							entryXml.setAttribute(strings[37], printObject);
							printNoteOff = printObject.equals(strings[35]);
						}
  
						if (nosTemp || note.isNoSpacing() || getLayerPrefs(layer).isNoSpacing()) {
							entryXml.setAttribute(strings[93], strings[35]);
						}
          
						// Only the first note's element becomes curXml; later chord notes are
						// appended after it.
						if (n == 0) {
							curXml = (Element) measure.appendChild(entryXml);	
						} else {
							measure.appendChild(entryXml);
						}
          
						step = 7;
						if (entry.isGraceNote()) {
							Element grace = doc.createElement(strings[76]);
							if (entry.isSlashGrace()) {
								grace.setAttribute(strings[87], strings[90]);
							}
							if (entry.isPerformanceData()) {
								// checkAppoggiatura reads entryIndex and tgf, so it must run while
								// both still point at this entry.
								int durAdjust = checkAppoggiatura();
								if (durAdjust > 0) {
									grace.setAttribute(strings[98], Integer.toString(durAdjust));
								}
							}
							entryXml.appendChild(grace);	
						} 

						// A regular note without playback gets a strings[84] child; a grace note
						// instead gets an empty strings[97] attribute on its grace element.
						if (nopTemp || note.isNoPlayback() || getLayerPrefs(layer).isNoPlayback()) {
							ignoreNote = true;
							if (!entry.isGraceNote()) {
								entryXml.appendChild(doc.createElement(strings[84]));
							} else {
								// mark the grace element of a note without playback
								Element cueNote = DomTools.getFirstOfAll(entryXml, strings[76]);
								if (cueNote != null) cueNote.setAttribute(strings[97], "");
							}
						}
  
						if (n > 0) {
							entryXml.appendChild(doc.createElement(strings[79]));
						}
  
						step = 8;
						// On a percussion staff the written note's MIDI number selects a
						// Percussion definition; durations below 0x0800 use its closed notehead
						// and the rest its open one.
						if (part.isPercussionStaff()) {
							short midi = fx.noteToMidi(note.getExnote(), (short) 0);
							element = pitch.createXmlUnpitched(doc, note, part, staff, midi);
							Percussion perc = part.getPercussion(midi);
							if (perc != null && perc.isActive()) {
								String font = part.getNoteheadFont(staff);
								if (entry.getDura() < 0x0800) {
									noteheadElement = 
										Notehead.createXml(fx, doc, perc.getClosedNotehead(), font, entry.getDura(), false);
								} else {
									noteheadElement = 
										Notehead.createXml(fx, doc, perc.getOpenNotehead(), font, entry.getDura(), false);
								}
							}
						} else {
							element = pitch.createXmlPitch(doc, note, part, staff);
						}
  
						entryXml.appendChild(element);
  
						if (!entry.isGraceNote()) {
							DomTools.appendDuration(entryXml, entry.getActdur());
						}
  
						step = 9;
						tieStart = note.isTieStart();
						tieEnd = note.isTieEnd();
						// Tie elements are written only for played notes.
						if (!ignoreNote) {
							if (tieEnd) {
								// a tie may also end on the first note after a bar ending or repeat
								boolean repeatStartHere = (measureSpec.isBarEnding() || measureSpec.isRepeats())
										&& entryIndex == 0;
								Element tieStarter = startOfTie(entryXml, voice);
								if (repeatStartHere || tieStarter != null) {
									Element tieEl = doc.createElement(strings[94]);
									tieEl.setAttribute(strings[48], strings[45]);
									entryXml.appendChild(tieEl);
								} else {
									tieEnd = false;
								}
							}
							if (tieStart) {
								Element tieEl = doc.createElement(strings[94]);
								tieEl.setAttribute(strings[48], strings[47]);
								entryXml.appendChild(tieEl);
							}
						}
          
						// ties from a pickup measure into measure 2
						if (measureIndex == 2 && entryIndex == 0 && exporter.getPickupOffset() > 0 && !tieEnd
								&& startOfTie(entryXml, voice) != null) {
							// Here tieEnd is set even for notes without playback, so the tied
							// notation below is still written although the strings[94] element is
							// not.
							tieEnd = true;
							if (!ignoreNote) {
								Element tieEl = doc.createElement(strings[94]);
								tieEl.setAttribute(strings[48], strings[45]);
								entryXml.appendChild(tieEl);
							}
						}
          
						// A tie end on a staff that hides ties makes the whole element invisible.
						if (tieEnd && !part.isShowTies(staff)) {
							entryXml.setAttribute(strings[37], strings[35]);
							printNoteOff = true;
						}
						if (!printNoteOff) {
							double leftX = exporter.getMeasureLeft(measureIndex);
							if (fx.isFullVersion() && useMetrics && leftX >= 0.0) {
								DomTools.addDefaultX(entryXml, (entryMetrics.getNoteX(note) - exporter.getMeasureLeft(measureIndex)) 
										/ measureMetrics[staff].getXReduction() * measureMetrics[staff].getAdjustX());
							} else if (!entry.isGraceNote() && positionInch != 0.0) {
								DomTools.addRelativeX(entryXml, positionInch);
							}
						}
					}
            
					step = 10;
					// Percussion notes get an instrument element from the part for their MIDI
					// number; on other staves of a part with more than one instrument, the layer's
					// instrument ID is attached when non-empty.
					if (part.isPercussionStaff()) {
						if (note != null) {
							short percMidi = fx.noteToMidi(note.getExnote(), (short) 0);
							Element instXml = part.createPercussionInstrument(percMidi);
							if (instXml != null) {
								entryXml.appendChild(instXml);
							}
						}
					} else if (part.getInstruments() > 1) {
						Element instElement = doc.createElement(strings[77]);
						String instId = part.getLayerInstruments(layer, staff);
						if (instId != null && instId.length() > 0) {		
							instElement.setAttribute(strings[69], instId);
							entryXml.appendChild(instElement);
						}
					}
  
					DomTools.appendVoice(entryXml, voice);
  
					step = 11;
					// The strings[48] element gets a size attribute from noteheadPercent: strictly
					// between 0 and 100 gives strings[84] for played regular notes, above 100
					// gives strings[88], and grace or unplayed notes otherwise get strings[80].
					// The percent comes from loadNoteheadMods with note detail, else from the
					// beam's first-note percent.
					if (dur.isValid()) {
						Element durElement =
							DomTools.createTextElement(doc, strings[48], dur.getType());
						if (entry.isNoteDetail() 
								|| (entryBeam != null && entryBeam.getFirstNotePercent() != 100)) {
							if (entry.isNoteDetail()) {
								Element alterNotehead = loadNoteheadMods(staff, false);
								if (alterNotehead != null) {
									noteheadElement = alterNotehead;
								}
							} else {
								noteheadPercent = entryBeam.getFirstNotePercent();
							}
							if (noteheadPercent > 0 && noteheadPercent < 100) {
								if (!entry.isGraceNote() && !ignoreNote) {
									durElement.setAttribute(strings[81], strings[84]);
								}
							} else if (noteheadPercent > 100) {
								durElement.setAttribute(strings[81], strings[88]);
							} else if (entry.isGraceNote() || ignoreNote) {
								durElement.setAttribute(strings[81], strings[80]);
							}
						} else if (ignoreNote) {
							durElement.setAttribute(strings[81], strings[80]);
						}
						entryXml.appendChild(durElement);
						if (dur.getDots() > 0) {
							// Dots are written even when the staff hides them, with strings[96]
							// set to strings[35] on the element; dot offsets are loaded only for
							// entries with special alterations and visible dots.
							boolean displayDots = part.isShowDots(staff);
							for (int i = 0; i < dur.getDots(); i++) {
								Element dot = doc.createElement(strings[78]);
								if (entry.isSpecialAlts() && displayDots) {
									loadDotMods(dot, i + 1);
								}                
								entryXml.appendChild(dot);
							}
							if (!displayDots) {
								entryXml.setAttribute(strings[96], strings[35]);
							}
						}
					}
  
					step = 12;
					// Accidentals are skipped on the tab staff. A flagged note takes its
					// accidental from the table by alter; with note detail a detailed accidental
					// that has an entry in quarterToneAlter replaces it, and the pitch's
					// strings[91] child is replaced and placed before the strings[86] child.
					if (entry.isNote() && staff != part.getTabStaff()) {
						if (note.isAccidental()) {
							String accidental = accidentals.get(pitch.getXmlAlter());
							if (entry.isNoteDetail()) {
								String detailedAccidental = loadAccidentalMods(accidental);
								if (detailedAccidental.length() > 0) {
									String alter = quarterToneAlter.get(detailedAccidental);
									if (alter.length() > 0) {
										accidental = detailedAccidental;
										// keep the alter consistent with the Finale accidental
										Element oldAlter = DomTools.getFirstChild(element, strings[91]);
										Element octaveEl = DomTools.getFirstChild(element, strings[86]);
										if (oldAlter != null) {
											element.removeChild(oldAlter);
										}
										element.insertBefore(DomTools.createTextElement(doc, strings[91], alter), octaveEl);
									}
								}
							} 
							if (accidental.length() > 0) {
								Element acci = DomTools.createTextElement(doc, strings[82], accidental);
								if (note.isParenAccidental()) {
									acci.setAttribute(strings[85], strings[90]);
								}
								entryXml.appendChild(acci);
							}
						} else if (part.isTransposeChromatic() && !(note.isFreezeAcci() || note.isTieEnd())) {
							// Under chromatic transposition an unflagged note still gets an
							// accidental for a non-zero alter, unless its accidental is frozen or
							// it ends a tie.
							String accidental = accidentals.get(pitch.getXmlAlter());
							if (accidental.length() > 0 && pitch.getXmlAlter() != 0) {
								Element acci = DomTools.createTextElement(doc, strings[82], accidental);
								if (note.isParenAccidental()) {
									acci.setAttribute(strings[85], strings[90]);
								}
								entryXml.appendChild(acci);
							}
						}
					}
  
					Element timeModification = null;
					// Only the first note loads the time modification from the frame and registers
					// its duration with the part; later chord notes clone it.
					if (n == 0) {
						timeModification = timeMod.loadFromFinale(doc, tgf, entry, entryIndex, version);
					} else {
						timeModification = timeMod.cloneElement(entry);
					}
					if (timeModification != null) {
						entryXml.appendChild(timeModification);
						if (n == 0) {
							part.checkDuration(
								entry.getDura(),
								timeMod.getActualNotes(),
								timeMod.getNormalNotes());
						}
					} else if (n == 0) {
						part.checkDuration(entry.getDura());
					}
  
					step = 13;
					String stem = stemming.getXmlStem();
					// Stems are written for notes with duration below 0x1000; a split stem, unless
					// stems are off (strings[44]), becomes strings[54] for a single note and
					// otherwise strings[55] or strings[56] from the note's up-split flag.
					if (entry.isNote() && entry.getDura() < 0x1000) {
						boolean allowDefaultY = false;
						if (entry.isSplitStem() 
								&& !stem.equals(strings[44])) {
							if (entry.getNumNotes() == 1) {
								stem = strings[54];
							} else if (note.isUpSplit()) {
								stem = strings[55];
							} else {
								stem = strings[56];
							}
						} else if (n == 0 && stemming.isMetricsOK()) {
							// allow default Y only for the first note and only when metrics are OK
							allowDefaultY = true;
						}
						if (stem.length() > 0) {
							Element stemElement = DomTools.createTextElement(doc, strings[75], stem);
							if (noteIndex > 0 || part.isPre2003Tab() || stem.equals(strings[44])
									|| (entry.isNote() && note.isCrossStaff())) {
								allowDefaultY = false;
							}
							if (allowDefaultY && fx.isFullVersion()) {
								int top = measureMetrics[staff].getFipTopStaffLine();
								// The stem's y in unreduced space minus the top staff line,
								// optionally scaled, is divided by 2.4 and snapped to a whole or
								// half step. Example: -30 gives -12.5, floor -13, fraction 0.5,
								// written as -12.5; 29 gives 12.08, written as 12; 31 gives 12.92,
								// written as 13.
								double evpusDefaultY = stemming.getDefaultY() / measureMetrics[staff].getYReduction() - top;
								if (measureMetrics[staff].isUseAdjustY()) {
									evpusDefaultY = evpusDefaultY * measureMetrics[staff].getAdjustY();
								}
								double staffLinesDefaultY = evpusDefaultY / 2.4;
								int linesRounded = (int) Math.floor(staffLinesDefaultY);
								double fraction = staffLinesDefaultY - linesRounded;
								if (fraction <= 0.25) {
									stemElement.setAttribute(strings[61], Integer.toString(linesRounded));
								} else if (fraction >= 0.75) {
									stemElement.setAttribute(strings[61], Integer.toString(linesRounded + 1));
								} else {
									double defaultY = linesRounded + 0.5;
									formatter.setMaximumFractionDigits(1);
									stemElement.setAttribute(strings[61], formatter.format(defaultY));
								}
							}
							entryXml.appendChild(stemElement);
						}
					}
          
					if (noteheadElement != null) {
						if (DomTools.getText(noteheadElement).length() > 0) {
							entryXml.appendChild(noteheadElement); 
						} 
					} 
  
					step = 14;
					// The staff element is written only for parts with several staves; a
					// cross-staff note's slot converts to a 1-based staff relative to the part's
					// first slot, e.g. slot 5 with start slot 4 gives staff 2.
					if (staves > 1) {
						int displayStaffSlur = staff + 1;
						if (entry.isNote() && note.isCrossStaff()) {
							int diffStaff = slotMap.get(note.getNoteID());
							if (diffStaff > 0) {
								displayStaffSlur = diffStaff - part.getStartSlot() + 1;
							}
						}
						DomTools.appendStaff(entryXml, displayStaffSlur);		
					}
  
					// An existing notations child is reused, else one is created; it is removed
					// again below if nothing was added to it.
					Element notations = DomTools.getFirstChild(entryXml, strings[100]);
					if (notations == null) {
						notations = doc.createElement(strings[100]);
						entryXml.appendChild(notations);
					}
          
					step = 15;
					// Tied notations follow tieStart and tieEnd even for unplayed notes; per-note
					// TieMods, when present, supply orientation and a y offset that is scaled when
					// getAdjustY applies.
					if (part.isShowTies(staff)) {
						if (tieEnd) {
							Element tiedEl = doc.createElement(strings[89]);
							tiedEl.setAttribute(strings[48], strings[45]);
							String orientation = "";
							if (entry.isSpecialAlts()) {
								TieMods tieMods = new TieModsEnd(fx);
								boolean ok = tieMods.loadForNote(entry, note); 
								if (ok) {
									orientation = tieMods.getOrientation();
									if (tieMods.getYstart() != 0 && useMetrics) {
										double y = tieMods.getYstart();
										if (measureMetrics[staff].isUseAdjustY()) {
											y *= measureMetrics[staff].getAdjustY();
										}
										DomTools.addRelativeY(tiedEl, y);
									}
								}
							}
							if (orientation.length() > 0) {
								tiedEl.setAttribute(strings[101], orientation);
							} 
							notations.appendChild(tiedEl);
						}
						if (tieStart) {
							Element tiedEl = doc.createElement(strings[89]);
							tiedEl.setAttribute(strings[48], strings[47]);
							String orientation = "";
							if (entry.isSpecialAlts()) {
								TieMods tieMods = new TieModsStart(fx);
								boolean ok = tieMods.loadForNote(entry, note); 
								if (ok) {
									orientation = tieMods.getOrientation();
									if (tieMods.getYstart() != 0 && useMetrics) {
										double y = tieMods.getYstart();
										if (measureMetrics[staff].isUseAdjustY()) {
											y *= measureMetrics[staff].getAdjustY();
										}
										DomTools.addRelativeY(tiedEl, y);
									}
								}
							}
							if (orientation.length() > 0) {
								tiedEl.setAttribute(strings[101], orientation);
							} else if (tiesFollowStems) {
								String tieDirection = stem;
								if (tieDirection.length() == 0 && entry.getDura() >= 0x1000) {
									tieDirection = stemming.getFinaleStem();
								}
								if (tieDirection.length() > 0) {
									if (tieDirection.equals(strings[55])) {
										tiedEl.setAttribute(strings[101], strings[83]);
									} else if (tieDirection.equals(strings[56])) {
										tiedEl.setAttribute(strings[101], strings[95]);
									}
								}
							}
							notations.appendChild(tiedEl);
						}
					}
          
					// Tuplets, slur hints and articulations are handled for the first note of a
					// chord only.
					if (n == 0) {
						timeMod.appendXmlTuplets(notations, tgf, entryIndex, stemming.getFinaleStem(), part, staff);
					}
          
					if (entry.isSmartShapeDetail()) {				  
						loadEntryShape(notations);
					}
          
					if (n == 0 && slurs.inUse() && fx.isFullVersion()) {
						String myStem = stem;
						if (entry.getDura() >= 0x1000
								|| myStem.equals(strings[44])
								|| myStem.length() == 0) {
							myStem = stemming.getFinaleStem();
						}
						addSlurAutoDirectionDetails(myStem, tgf.getInst());
					}
  			  
					step = 16;
					// The first note loads articulations and staff expressions; technical keeps
					// the first note's strings[73] child, so each later note of the chord gets a
					// deep copy of it.
					if (n == 0 && (entry.isArticulation() || entry.isStaffExprDetail())) {
						if (part.isExportEntryDetails(layer, staff)) {
							if (entry.isArticulation()) {
								String myStem = computeArticStemOverride();
								if (myStem.length() == 0) {
									myStem = stemming.getFinaleStem();
								}
								loadArticulation(notations, myStem);
								technical = DomTools.getFirstChild(notations, strings[73]);
							}
							if (entry.isStaffExprDetail()) {
								loadStaffExpression(entryXml, notations);
							} 
						}
					} else if (technical != null) {
						// later notes of a chord repeat the first note's articulations
						notations.appendChild(technical.cloneNode(true));
					}
  
					// Tablature is written for notes on staves where part.isPre2003Tab() holds,
					// and from Version.FIN_2K3 on for notes with detail on non-percussion staves;
					// the MIDI number is read back from the pitch element.
					if (entry.isNote() && (part.isPre2003Tab() 
							|| (version.GE(Version.FIN_2K3)
							&& entry.isNoteDetail() 
							&& !part.isPercussionStaff()))) {
						loadTab(notations, Pitch.midiNote(element));
					}

					boolean hasNotations = notations.hasChildNodes();
					if (!hasNotations) {
						entryXml.removeChild(notations);
					} 
  
					step = 17;
					boolean hasLyric = false;
					// Lyrics load for the first note only and are marked measure-based on the
					// first entry of the first measure of a system.
					boolean measureBasedLyric = entryIndex == 0 && exporter.isFirstMeasureOnSystem(measureIndex);
					if (n == 0 && entry.isLyricDetail()) {
						hasLyric = 
							Lyric.loadAll(fx, version, entryXml, entry, part, tgfInst, measureBasedLyric, measureMetrics[staff]);
					}
            
					// For tab analysis, each note element is registered, and a rest only when it
					// has a time modification, notations or a lyric.
					if (oldTab) {
						if (entry.isNote() 
								|| timeModification != null 
								|| hasNotations 
								|| hasLyric) {
							tab.add(entryXml, entry.getElldur(), entryIndex, noteIndex);
						}
					}
				}
        
			} else {
				Element timeModification = timeMod.loadFromFinale(doc, tgf, entry, entryIndex, version);
				// A forward entry with no time modification that is not a grace becomes a gap
				// element of tag strings[26] with duration, voice and staff; otherwise an
				// invisible placeholder with a rest child, duration for non-grace entries, voice,
				// type and hidden dots is written.
				boolean blankMeasure = timeModification == null && !entry.isGraceNote();

				if (!blankMeasure) {
					Element nullItem = doc.createElement(strings[14]);
					nullItem.setAttribute(strings[37], strings[35]);

					if (entry.isGraceNote()) {
						nullItem.appendChild(doc.createElement(strings[76]));
					}
					nullItem.appendChild(doc.createElement(strings[19]));

					if (!entry.isGraceNote()) {
						DomTools.appendDuration(nullItem, entry.getActdur());
						part.checkDuration(entry.getDura(), 
							timeMod.getActualNotes(), 
							timeMod.getNormalNotes());
					}

					DomTools.appendVoice(nullItem, voice);
            
					if (dur.isValid()) {
						nullItem.appendChild(DomTools.createTextElement(doc, strings[48], dur.getType()));
						for (int dotI = 0; dotI < dur.getDots(); dotI++) {
							nullItem.appendChild(doc.createElement(strings[78]));
						}
						if (dur.getDots() > 0) {
							nullItem.setAttribute(strings[96], strings[35]);
						}
					}

					// invisible note gets time modifications so lyrics get properly placed
					if (timeModification != null) {
						nullItem.appendChild(timeModification);
					}

					DomTools.appendStaff(nullItem, displayStaff);
					curXml = (Element) measure.appendChild(nullItem);

					if (oldTab) {
						tab.add(nullItem, entry.getElldur(), entryIndex, noteIndex);
					}
				} else {
					Element element = doc.createElement(strings[26]);
					DomTools.appendDuration(element, entry.getActdur());
					DomTools.appendVoice(element, voice);
					DomTools.appendStaff(element, displayStaff);
					curXml = (Element) measure.appendChild(element);
				}
			}

			step = 18;
			// Chord records are loaded by index until load fails, and each is inserted before
			// curXml so it precedes the entry's first element.
			if (entry.isChord() && curXml != null && part.isExportEntryDetails(layer, staff)) {
				Chord chord = new Chord(fx, version);
				boolean ok = true;
				short chordIndex = 0;
				while (ok) {
					ok = chord.load(entry.getEntnum(), chordIndex);
					if (ok) {
						Element chordXml = chord.createXml(
							doc, part, tgfInst, displayStaff, 
							measureMetrics[staff]);
						if (chordXml != null) {
							measure.insertBefore(chordXml, curXml);
							if (oldTab) {
								tab.add(chordXml, entry.getElldur());
							}
						}
						chordIndex++;
					}
				}
			}
			return curXml;
		} catch (Exception e) {
			DoletRuntimeException de =
				new DoletRuntimeException(
					e,
					strings[99] + step + strings[92] + entry.getEntnum());
			throw de;
		}
	}

	//----------------------------------------------------------------------
  
	private void loadEntryShape(Element notations) {
		try {
			// Walks the entry's smart-shape marks twice: when load fails in the first pass, index
			// becomes -1 so the increment restarts at 0. Shape numbers already seen are skipped
			// within a pass. Types 0, 1, 8, 9, 15 and 16 go to loadSlur for the first note only;
			// types 25, 26 and 28 go to loadNoteheadShape for every note, and type 27 for the last
			// note only.
			SmartShapeEntMark sem = new SmartShapeEntMark(fx);
			SmartShape shape = new SmartShape(fx, version);
			IntIntHashMap duplicates = new IntIntHashMap(); 
			StringBooleanHashMap noteheadDuplicates = new StringBooleanHashMap(); 
			ArrayList noteheadTags = new ArrayList(); 
			boolean doSlurs = false;
			boolean doNoteheads = false;
			boolean first = true; // first pass handles shape ends, second pass shape starts
			short index = 0;
			while (true) {
				if (!sem.load(entry.getEntnum(), index)) {
					if (!first) break;
					first = false;
					index = -1;
					// Between passes, slur and notehead-shape IDs are cleared unless the part uses
					// isPre2003Tab or measure-based notation was attached for this entry; after
					// the second pass they are cleared unless isPre2003Tab holds.
					if (!part.isPre2003Tab() && !anyMeasureBasedNotation) {
						if (doSlurs) slurs.clearIDs();
						if (doNoteheads) {
							for (int i=0, max=noteheadTags.size(); i < max; i++) {
								String tag = (String) noteheadTags.get(i);
								OutputShapes outShapes = part.getNoteheadShapeTable(tag);
								if (outShapes != null) {
									outShapes.clearIDs();
								}
							}
						} 
					}
					duplicates.clear();
					noteheadDuplicates.clear();
					noteheadTags.clear();
					doSlurs = false;
					doNoteheads = false;
				} else if (!duplicates.containsKey(sem.getShapeNum())) {
					duplicates.put(sem.getShapeNum(), 0);
					if (shape.load(sem.getShapeNum()) && shape.isEntryBased()) {
						String noteheadTag = "";
						switch (shape.getShapeType()) {
							case 0:
							case 1:
							case 8:
							case 9:
							case 15:
							case 16:
								if (noteIndex == 0) {
									loadSlur(shape, notations, first);
									doSlurs = true;
								}
								break;
							case 25:
							case 26:
							case 28:
								noteheadTag = loadNoteheadShape(shape, notations, first);
								doNoteheads = true;
								break;
							case 27:
								// only on the last note of the entry
								if (noteIndex == entry.getNumNotes() - 1) {
									noteheadTag = loadNoteheadShape(shape, notations, first);
									doNoteheads = true; 
								}
								break;
							default:
								break;
						}
						if (noteheadTag.length() > 0 && !noteheadDuplicates.containsKey(noteheadTag)) {
							noteheadDuplicates.put(noteheadTag, true);
							noteheadTags.add(noteheadTag);
						}
					}
				}
				index++;
			}
      
			if (part.isPre2003Tab()) {
				return;
			}
      
			if (doSlurs) slurs.clearIDs();
			if (doNoteheads) {
				for (int i=0, max=noteheadTags.size(); i < max; i++) {
					String tag = (String) noteheadTags.get(i);
					OutputShapes outShapes = part.getNoteheadShapeTable(tag);
					if (outShapes != null) {
						outShapes.clearIDs();
					}
				}
			} 
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[70]);
		}
	}
	  
	//----------------------------------------------------------------------
  
	private Element loadNoteheadMods(int staff, boolean stemsUp) {  
		try {
			// Sets noteheadPercent and returns a replacement notehead element or null. The ratio
			// starts from the entry's Alter percent, 0 counting as 100: at a beam start a non-100
			// value is stored on entryBeam, inside a group the beam's stored percent is used, and
			// without a beam the entry's own value applies. A matching NoteheadMods resize
			// multiplies in, e.g. beam 80 and mod 50 give 0.4, stored as 40; with no resizing at
			// all the result is 100.
			boolean setBeamPercent = false;
			Element noteheadElement = null;
			double ratio = 1.0;
			
			Alter smallBits = new Alter(fx); 
			if (smallBits.load(entry.getEntnum())) {
				short newPercent = smallBits.getPercent() > 0 ? smallBits.getPercent() : (short) 100;
				if (entryBeam != null) {
					if (initBeamNote) {
						if (newPercent != 100) {
							entryBeam.setFirstNotePercent(newPercent); 
							ratio = newPercent / 100.0;
							setBeamPercent = true;
						}
					} else if (entryBeam.getFirstNotePercent() != 100) {
						ratio = entryBeam.getFirstNotePercent() / 100.0;
						setBeamPercent = true;
					}
				} else if (newPercent != 100) {
					ratio = newPercent / 100.0;
					setBeamPercent = true;
				}
			}

			if (note != null) {
				short oIndex = 0;
				boolean done = false;
				NoteheadMods mods = new NoteheadMods(fx, version);
				while (!done) {
					if (!mods.load(entry.getEntnum(), oIndex)) {
						done = true;
						continue;
					}
					if (mods.getNoteID() != note.getNoteID()) {
						oIndex++;
						continue;
					}
					if (mods.getResizePercent() > 0) {
						setBeamPercent = true;
						ratio *= mods.getResizePercent() / 100.0;
					}
					if (mods.getFontChar() != 0) {
						// A matching record's font char is reduced to its low byte and drawn with
						// the staff's notehead font or the record's custom font.
						short encChar = (short) (mods.getFontChar() & 0xFF);
						String font = part.getNoteheadFont(staff);
						if (mods.isCustomFont()) {
							font = fx.fontNumToName(mods.getFontID()); 
						}
						noteheadElement = Notehead.createXml(
								fx, doc, encChar, font, entry.getDura(), stemsUp);
					}
					done = true;
				}
			}
			if (setBeamPercent) {
				noteheadPercent = (int) Math.round(ratio * 100.0);
			} else {
				noteheadPercent = 100;
			}
			return noteheadElement;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[105]);
		}
	}
	  
	//----------------------------------------------------------------------
	  
	private String loadNoteheadShape(
		SmartShape shape, 
		Element parent, 
		boolean nextOnly
	) {
		try {
			// Records start and end data for a notehead smart shape on this note and emits its
			// XML, returning the notehead tag so loadEntryShape can clear that table's IDs, or an
			// empty string when nothing was emitted.
			boolean thisInstStart = false;
			boolean thisInstEnd = false;
      
			// Type 27 matches single-note entries by entry number and measure; other types also
			// require the shape's note ID to match this note.
			if (shape.getShapeType() == 27) {
				// matched by entry, for single-note entries only
				if (entry.getEntnum() == shape.getStartEduEntry() 
						&& entry.getNumNotes() == 1
						&& tgf.getMeas() == shape.getStartMeas()) {
					thisInstStart = true;
				}
				if (entry.getEntnum() == shape.getEndEduEntry() 
						&& entry.getNumNotes() == 1
						&& tgf.getMeas() == shape.getEndMeas()) {
					thisInstEnd = true;
				}
			} else {
				// matched by note
				if (entry.getEntnum() == shape.getStartEduEntry() 
						&& note.getNoteID() == shape.getStartNoteID()
						&& tgf.getMeas() == shape.getStartMeas()) {
					thisInstStart = true;
				}
				if (entry.getEntnum() == shape.getEndEduEntry() 
						&& note.getNoteID() == shape.getEndNoteID()
						&& tgf.getMeas() == shape.getEndMeas()) {
					thisInstEnd = true;
				}
			}
      
			if (!thisInstStart && !thisInstEnd) {
				return "";
			}
			// The first pass (nextOnly) accepts ends, including shapes that start here too; the
			// second accepts only starts that do not also end here.
			if (nextOnly) {
				if (!thisInstEnd) {
					return "";
				} 
			} else if (thisInstEnd || !thisInstStart) {
				return "";
			}
      
			Element cusp = shape.getNoteheadShapeTag(doc, thisInstEnd);
			if (cusp == null) return "";
      
			String notehead = cusp.getTagName(); 
			NoteOutputShapes outShapes = part.getNoteheadShapeTable(notehead);
			if (outShapes == null) return "";
      
			int shapeIndex = outShapes.getShapeIndex(shape.getCmper(), displayStaff);
			if (shapeIndex < 0) return "";
      
			if (thisInstStart) {
				outShapes.setStartEntryMetrics(shapeIndex, entryMetrics);
				outShapes.setStartEntry(shapeIndex, entry);
				outShapes.setStartNote(shapeIndex, note);
				outShapes.setStartMidi(shapeIndex, fx.noteToMidi(note.getExnote(), (short) 0));
			}
			if (thisInstEnd) {
				outShapes.setEndEntryMetrics(shapeIndex, entryMetrics);
				outShapes.setEndEntry(shapeIndex, entry);
				outShapes.setEndNote(shapeIndex, note);
				outShapes.setEndMidi(shapeIndex, fx.noteToMidi(note.getExnote(), (short) 0));
			}
      
			if (thisInstStart) {
				part.loadNoteheadShape(parent, shape, cusp, outShapes, false, shapeIndex);
			} else {
				part.loadNoteheadShape(parent, shape, cusp, outShapes, true, shapeIndex);
			}
			// A shape that both starts and ends on this note emits its end as well, but only if
			// the table still maps the shape to the same index.
			if (!thisInstStart || !thisInstEnd) return notehead;

			// start and end in the same entry: output the end as well
			int myIndex = shapeIndex;
			shapeIndex = outShapes.getShapeIndex(shape.getCmper(), displayStaff);
			if (shapeIndex < 0 || myIndex != shapeIndex) return "";
			cusp = shape.getNoteheadShapeTag(doc, thisInstEnd);
			part.loadNoteheadShape(parent, shape, cusp, outShapes, true, shapeIndex);
			return notehead;
      
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[34]);
		}
	}

	//----------------------------------------------------------------------
	  
	private void loadSlur(
		SmartShape shape, 
		Element parent, 
		boolean nextOnly
	) {
		try {
			// Same two-pass protocol as loadNoteheadShape, but slurs are matched to the entry by
			// entry number and measure only, not by note.
			boolean thisInstStart = false;
			boolean thisInstEnd = false;
			if (entry.getEntnum() == shape.getStartEduEntry() 
					&& tgf.getMeas() == shape.getStartMeas()) {
				thisInstStart = true;
			}
			if (entry.getEntnum() == shape.getEndEduEntry() 
					&& tgf.getMeas() == shape.getEndMeas()) {
				thisInstEnd = true;
			}
			if (!thisInstStart && !thisInstEnd) {
				return;
			}
			if (nextOnly) {
				if (!thisInstEnd) {
					return;
				}
			} else if (thisInstEnd || !thisInstStart) {
				return;
			}
			boolean do2003Tab = part.isPre2003Tab();
			int shapeIndex = slurs.getShapeIndex(shape.getCmper(), displayStaff, do2003Tab);
			if (shapeIndex < 0) return;
            
			String stem = stemming.getXmlStem();
			// The stem stored with the slur is stemming.getFinaleStem() when the written stem is
			// empty or strings[44], or the entry is 0x1000 or longer.
			if (entry.getDura() >= 0x1000
					|| stem.equals(strings[44])
					|| stem.length() == 0) {
				stem = stemming.getFinaleStem();
			}
  
			if (thisInstStart) {
				slurs.setStartSystem(shapeIndex, exporter.getWhichSystem(measureIndex));
				slurs.setStartInst(shapeIndex, tgf.getInst());
				slurs.setStartLayer(shapeIndex, tgf.getLayer());
				slurs.setStartGrace(shapeIndex, entry.isGraceNote());
				slurs.setStartCrossStaff(shapeIndex, entry.isCrossStaff());
				slurs.setStartEntryMetrics(shapeIndex, entryMetrics);
				slurs.setStartStem(shapeIndex, stem);
				slurs.setStartNote(shapeIndex, note);
				slurs.setStartMeasureMetrics(shapeIndex, measureMetrics[staff]);
          
				if (visibleFrameLayers > 1 || entry.isV2() || entry.isV1Controller()) {
					slurs.setStartMultiVoice(shapeIndex, true);
				}

				// When this frame's instrument is the shape's start instrument and no end
				// instrument is recorded yet, the end instrument and system are filled in from the
				// shape; the end branch mirrors this for the start.
				if (tgf.getInst() == shape.getStartInst()
						&& slurs.getEndInst(shapeIndex) == 0) {
					slurs.setEndInst(shapeIndex, shape.getEndInst());	
					slurs.setEndSystem(shapeIndex, exporter.getWhichSystem(shape.getEndMeas()));
				}
			}
			if (thisInstEnd) {
				slurs.setEndSystem(shapeIndex, exporter.getWhichSystem(measureIndex));
				slurs.setEndInst(shapeIndex, tgf.getInst());
				slurs.setEndLayer(shapeIndex, tgf.getLayer());
				slurs.setEndGrace(shapeIndex, entry.isGraceNote());
				slurs.setEndCrossStaff(shapeIndex, entry.isCrossStaff());
				slurs.setEndEntryMetrics(shapeIndex, entryMetrics);
				slurs.setEndStem(shapeIndex, stem);
				slurs.setEndNote(shapeIndex, note);
				slurs.setEndMeasureMetrics(shapeIndex, measureMetrics[staff]);

				if (tgf.getInst() == shape.getEndInst()
						&& slurs.getStartInst(shapeIndex) == 0) {
					slurs.setStartInst(shapeIndex, shape.getStartInst());	
					slurs.setStartSystem(shapeIndex, exporter.getWhichSystem(shape.getStartMeas()));
				}
			}
			// Direction hints are added once slurs.isDone reports the slur has both ends recorded.
			if (slurs.isDone(shapeIndex)) {
				addSlurAutoDirectionDetails(shapeIndex, stem);
			}
      
			if (thisInstStart) {
				part.loadSlur(parent, shape, false, shapeIndex);
			} else {
				part.loadSlur(parent, shape, true, shapeIndex);
			}
      
			if (!thisInstStart || !thisInstEnd) return;
			// start and end in the same entry: output the end as well
			int myIndex = shapeIndex;
			shapeIndex = slurs.getShapeIndex(shape.getCmper(), displayStaff);
			if (shapeIndex < 0 || myIndex != shapeIndex) return;

			if (slurs.isDone(shapeIndex)) {
				addSlurAutoDirectionDetails(shapeIndex, stem);
			}
			part.loadSlur(parent, shape, true, shapeIndex);

		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[43]);
		}
	}
	
	//----------------------------------------------------------------------
	  
	private double computeNoteAttachedDefaultY(Expression expr) {
		// Returns a y offset for a note-attached expression relative to the top staff line, chosen
		// by getVertNoteAlign: 0 gives 0, 1 and 2 the system's baseline offsets, 3 and 4 the top
		// or bottom note (head center for rests), 5 and 6 the highest or lowest of head and stem,
		// 7 the larger of the above baseline and that top, 8 the smaller of the below baseline and
		// that bottom.
		try {
			double yAdjust = 0.0;
			boolean applyBaselineAdjust = false;
			short systemID = exporter.getSystemNumber();
			ExprBaselineAbove baseAbove = new ExprBaselineAbove(fx);
			ExprBaselineBelow baseBelow = new ExprBaselineBelow(fx);
			double yReduction = measureMetrics[staff].getYReduction();
			int fipTop = measureMetrics[staff].getFipTopStaffLine();
			switch (expr.getVertNoteAlign()) {
				case 0: 
					applyBaselineAdjust = true;
					break;
				case 1: 
					yAdjust = baseAbove.getTotalOffset(systemID, tgfInst);
					applyBaselineAdjust = true;
					break;
				case 2: 
					yAdjust = baseBelow.getTotalOffset(systemID, tgfInst);
					applyBaselineAdjust = true;
					break;
				case 3: {
					// top note, or head center for rests
					double y;
					if (entry.isNote()) { 
						// Top and bottom note values are used as returned, while rectangle values
						// are divided by the y reduction before the top line is subtracted.
						y = entryMetrics.getTopNote();
					} else {
						y = entryMetrics.getHeadRect().getVertCenter() / yReduction;
					}
					yAdjust = y - fipTop;
					break;
				}
				case 4: {
					// bottom note, or head center for rests
					double y;
					if (entry.isNote()) { 
						y = entryMetrics.getBottomNote();
					} else {
						y = entryMetrics.getHeadRect().getVertCenter() / yReduction;
					}
					yAdjust = y - fipTop;
					break;
				}
				case 5: {
					// highest of head and stem
					double inkStem = entryMetrics.getStemRect().getTop() / yReduction;
					yAdjust = Math.max(entryMetrics.getHeadRect().getTop() / yReduction, inkStem) - fipTop;
					break;
				}
				case 6: {
					// lowest of head and stem
					double inkStem = entryMetrics.getStemRect().getBottom() / yReduction;
					yAdjust = Math.min(entryMetrics.getHeadRect().getBottom() / yReduction, inkStem) - fipTop;
					break;
				}
				case 7: {
					// baseline above, unless the head or stem reaches higher
					int offset = baseAbove.getTotalOffset(systemID, tgfInst);
					double inkStem = entryMetrics.getStemRect().getTop() / yReduction;
					yAdjust = Math.max(entryMetrics.getHeadRect().getTop() / yReduction, inkStem) - fipTop;
					if (offset > yAdjust) {
						yAdjust = offset;
						applyBaselineAdjust = true;
					}
					break;
				}
				case 8: {
					// baseline below, unless the head or stem reaches lower
					int offset = baseBelow.getTotalOffset(systemID, tgfInst);
					double inkStem = entryMetrics.getStemRect().getBottom() / yReduction;
					yAdjust = Math.min(entryMetrics.getHeadRect().getBottom() / yReduction, inkStem) - fipTop;
					if (offset < yAdjust) {
						yAdjust = offset;
						applyBaselineAdjust = true;
					}
					break;
				}
				default: 
					break;
			}
			if (applyBaselineAdjust) {
				yAdjust = yAdjust + expr.getNoteYadjustBaseline();
			} else {
				yAdjust = yAdjust + expr.getNoteYadjustEntry();
			}
            
			return yAdjust;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[51]);
		}
	}
            
	//----------------------------------------------------------------------
	  
	private String computeXmlStemOverride(String defaultStem) {
		try {
			// Returns the forced stem value for the current staff, or an empty string for none.
			// Hidden stems give strings[44]. Rhythmic notation (alt notation 2) replaces the
			// staff's always-up and always-down settings with its upstem flag. A forced direction
			// is dropped when two or more layers are visible and the layer has a default stem.
			StaffSpec staffSpec = part.getStaffSpec(staff);
			boolean upstem = staffSpec.isStemDirAlwaysUp();
			boolean downstem = staffSpec.isStemDirAlwaysDown();
			if (staffSpec.getAltNotation() == 2) {
				upstem = staffSpec.isRhythmicUpstem();
				downstem = !upstem;
			}
			boolean stemsOff = !staffSpec.isShowStems();
			if (stemsOff) {
				return strings[44];	
			} else if (upstem || downstem) {
				// if multiple layers, fall back on default value
				if (visibleFrameLayers < 2 || defaultStem.length() == 0) {
					if (upstem) {
						return strings[55];
					} else if (downstem) {
						return strings[56];
					} else {
						return "";
					}
				} else {
					return "";
				}
			} else {
				return "";
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[58]);
		}
	}
		
	//----------------------------------------------------------------------

	private String computeArticStemOverride() {
		try {
			// Only staves with alt notation 2 force articulation placement, as strings[55] or
			// strings[56] by the rhythmic upstem flag; on an empty result loadEntry falls back to
			// stemming.getFinaleStem().
			StaffSpec staffSpec = part.getStaffSpec(staff);
			if (staffSpec.getAltNotation() != 2) {
				return "";
			} 
			return staffSpec.isRhythmicUpstem() ? strings[55] : strings[56];
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[71]);
		}
	}
    
	//----------------------------------------------------------------------
		
	private double interpolateRelativeX(
		int entrnum, 
		int ellStart, 
		int ellEnd,
		boolean prevLayer,
		int staffIndex
	) {
		try {
			// Estimates an x offset for a measure-attached notation at time entrnum between
			// entries at ellStart and ellEnd; returns 0 for an empty span, a time outside it, a
			// staff without metrics, or a time exactly on the entry being attached to (ellStart
			// when prevLayer, ellEnd otherwise).
			if (ellStart == ellEnd) {
				return 0.0;
			} 

			if (entrnum < ellStart) {
				return 0.0;
			} else if (entrnum > ellEnd) {
				return 0.0;
			} else if (measureMetrics[staffIndex] == null) {
				return 0.0;
			} else if ((prevLayer && entrnum == ellStart) 
					|| (!prevLayer && entrnum == ellEnd)) {
				return 0.0;
			}
			
			// consult the beat chart to predict where the item will fall
			int edu1st = beatChart.closestEdu(entrnum);
			int edu1 = ellStart;
			int edu2 = ellEnd;

			// The beat chart's nearest beat narrows the span when it falls strictly inside it, on
			// the side away from the target entry.
			if (edu1st > ellStart && edu1st < ellEnd) {
				if (prevLayer && edu1st > entrnum) {
					edu2 = edu1st;
				} else if (!prevLayer && edu1st < entrnum) {
					edu1 = edu1st;
				}
			}

			int leftx = beatChart.closestEvpuFromEdu(edu1);
			int rightx = beatChart.closestEvpuFromEdu(edu2);
			double alpha;
			// Positive from the previous entry, negative back from the next one. Example: span 0
			// to 512, entrnum 256, chart x 0 and 200, horzPercent 10000, adjust 1.0 give 100 when
			// prevLayer and -100 otherwise.
			if (prevLayer) {
				alpha = (double) (entrnum - edu1) / (edu2 - edu1);
			} else {
				alpha = (double) (entrnum - edu2) / (edu2 - edu1);
			}
			return alpha * (rightx - leftx) * (measureMetrics[staffIndex].getHorzPercent() / 10000.0)
					* measureMetrics[staffIndex].getAdjustX();
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[38]);
		}
	}
	  
	//----------------------------------------------------------------------
	  
	private void loadStaffExpression(Element parentXml, Element notations) {
		try {
			// Walks the entry's staff expressions by index until load fails. Text expressions
			// become MusicText once per expression number, cached in the exporter's shared map;
			// shape expressions make MusicText only when the shape is all text, and otherwise only
			// a playback sound. Direction parts go before parentXml, the entry's element, with the
			// sound attached; notation parts are copied into notations.
			StaffExpression staffExpr = new StaffExpression(fx);
			short exprIndex = 0;
			while (true) {
				Element directionElement = null;
				Element notationsElement = null;
				Element soundElement = null;
				if (!staffExpr.load(entry.getEntnum(), exprIndex)) return;
        
				MusicText musicText = null;
				Expression expr;
				if (staffExpr.isTextObject()) {
					// text expression
					Map noteTextExpressions = exporter.getNoteTextExpressions();
					String key = Short.toString(staffExpr.getDynumber());
					musicText = (MusicText) noteTextExpressions.get(key);
					TextExpression textExpression = new TextExpression(fx, version);
					if (musicText == null) {
						musicText = new MusicText(fx, version);
						if (textExpression.load(staffExpr.getDynumber())) {
							musicText.createXml(doc, textExpression, false);
							noteTextExpressions.put(key, musicText);
						}
					} else {
						textExpression.load(staffExpr.getDynumber());
					}
					expr = textExpression;
				} else {
					ShapeExpression shapeExpression = new ShapeExpression(fx, version);
					if (shapeExpression.load(staffExpr.getDynumber())) {
						Shape shape = new Shape(fx);
						if (shape.load(shapeExpression.getShapedef()) && shape.isAllText()) {
							musicText = new MusicText(fx, version);
							musicText.createXml(doc, shapeExpression, false);
						}
						if (musicText == null) {
							soundElement = shapeExpression.createPlayback(doc);
						} 
					}
					expr = shapeExpression;
				}
        
				if (musicText != null) {
					directionElement = musicText.getDirection();
					notationsElement = musicText.getNotations();
					soundElement = musicText.getSound();
				}
        
				if (directionElement != null || notationsElement != null) {
					double xVal = staffExpr.getPosadd();
					double yVal = staffExpr.getLineadd();
					xVal += expr.getDefaultNoteX();
					if (useMetrics) {
						yVal = (yVal + computeNoteAttachedDefaultY(expr)) * measureMetrics[staff].getAdjustY();
						xVal *= measureMetrics[staff].getAdjustX();
					} else {
						yVal = yVal + expr.getDefaultNoteY();
					}
					// Offsets become tenths by dividing by 2.4 and rounding; e.g. yVal 24 gives 10
					// and xVal -7 gives -3.
					int yTenths = (int) Math.round(yVal/2.4);
					int xTenths = (int) Math.round(xVal/2.4);

					if (directionElement != null) {
						// The cached direction is cloned before any attribute is set, so the
						// shared MusicText stays unchanged for later entries using the same
						// expression.
						directionElement = (Element) directionElement.cloneNode(true);
						// Placement comes from the sign of y: non-negative gives strings[65],
						// negative strings[62].
						if (yVal >= 0) {
							directionElement.setAttribute(strings[68], strings[65]);
						} else {
							directionElement.setAttribute(strings[68], strings[62]);
						}
						if (useMetrics) {
							if (measureMetrics[staff].isUseAdjustY() && !musicText.isIncludesFixedPortion()) {
								DomTools.scaleFontSize(directionElement, measureMetrics[staff].getAdjustY());
							}
							DomTools.addDirectionPosition(directionElement, xTenths, yTenths, false);
						} else {
							DomTools.addDirectionXPosition(directionElement, xTenths);
						}
            
						// move this element out of the direction into the notations
						Element fontAdjust = DomTools.getFirstOfAll(directionElement, strings[64]);
						if (fontAdjust != null) {
							if (yVal >= 0) {
								fontAdjust.setAttribute(strings[68], strings[65]);
							} else {
								fontAdjust.setAttribute(strings[68], strings[62]);
							}
							if (Math.abs(xTenths) >= 5) {
								fontAdjust.setAttribute(strings[67], Integer.toString(xTenths));
							}
							if (useMetrics) {
								fontAdjust.setAttribute(strings[61], Integer.toString(yTenths));
							}
							Element adjustParent = (Element) fontAdjust.getParentNode();
							adjustParent.removeChild(fontAdjust);
							notations.appendChild(fontAdjust);
							// Emptied containers are removed, and a direction left with no
							// children becomes null so no empty direction is inserted.
							if (!adjustParent.hasChildNodes()) {
								directionElement.removeChild(adjustParent);
							}
							if (!directionElement.hasChildNodes()) {
								directionElement = null;
							}
						}

						if (directionElement != null) {
							DomTools.appendStaff(directionElement, displayStaff);	
						}
					}

					if (notationsElement != null) {
						if (useMetrics && measureMetrics[staff].isUseAdjustY()
								&& !musicText.isIncludesFixedPortion()) {
							DomTools.scaleFontSize(notationsElement, measureMetrics[staff].getAdjustY());
						} 
						NodeList children = notationsElement.getChildNodes();
						for (int i=0, max=children.getLength(); i < max; i++) {
							Element child = (Element) children.item(i);
							// Leaves under children of tag strings[41], strings[63] or strings[5]
							// get the x offset when it is at least 5 tenths; each child is copied
							// deeply into notations.
							if (Math.abs(xTenths) >= 5) {
								String qualifiedName = child.getTagName();
								if (qualifiedName.equals(strings[41]) 
										|| qualifiedName.equals(strings[63]) 
										|| qualifiedName.equals(strings[5])) {
									NodeList leafs = child.getChildNodes();
									for (int m=0, mLen=leafs.getLength(); m < mLen; m++) {
										Element leaf = (Element) leafs.item(m);
										leaf.setAttribute(strings[67], Integer.toString(xTenths));
									}
								}
							}
							notations.appendChild(child.cloneNode(true));
						}
					}

					if (soundElement != null) {
						soundElement = (Element) soundElement.cloneNode(true);
					}
				}
        
				if (soundElement != null) {
					// A sound with strings[59] tells the exporter a tempo exists. On percussion
					// staves its strings[60] child is removed and an empty sound is dropped;
					// elsewhere that child's strings[69] attribute gets the part's expression
					// instruments for the staff, index 0 for single-staff parts.
					if (soundElement.hasAttribute(strings[59])) {
						exporter.setAnyTempo(true);
					}
					Element instrumentEl = DomTools.getFirstChild(soundElement, strings[60]);
					if (instrumentEl != null) {
						if (part.isPercussionStaff()) {
							soundElement.removeChild(instrumentEl);
							if (!soundElement.hasAttributes() && !soundElement.hasChildNodes()) {
								soundElement = null;
							}
						} else {
							int instrIndex = (displayStaff == 0) ? 0 : displayStaff - 1;
							String instIDs = part.getExpressionInstruments(instrIndex);
							if (instIDs != null) {
								DomTools.setTextAttribute(instrumentEl, strings[69], instIDs, true);
							}
							DomTools.setTextAttribute(instrumentEl, strings[69], part.getExpressionInstruments(instrIndex), true);
						} 
					}
				}
        
				if (directionElement != null) {
					if (soundElement != null) directionElement.appendChild(soundElement);
          
					// Directions and bare sounds are inserted before the entry's element; for tab
					// analysis they are registered at the entry's elapsed duration.
					measure.insertBefore(directionElement, parentXml);
					if (oldTab) {
						tab.add(directionElement, entry.getElldur());
					}
				} else if (soundElement != null) {
					measure.insertBefore(soundElement, parentXml);
					if (oldTab) {
						tab.add(soundElement, entry.getElldur());
					}
				}
				exprIndex++;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[66]);
		}
	}

	//----------------------------------------------------------------------

	private boolean loadTab(Element notations, short midi) {
		try {
			// Adds string and fret for the current note under a strings[5] element in notations,
			// creating it if needed, and reports whether it did. With part.isPre2003Tab() the
			// string is the staff number: staff index 1, tuning 55 and MIDI 60 give string 2, fret
			// 5. From Version.FIN_2K3 the TablatureMods record matching the note ID gives the
			// string and the capo is also subtracted: MIDI 64, tuning 59, capo 2 give fret 3.
			int string = 0;
			int fret = 0;
			boolean useTab = false;
			if (part.isPre2003Tab()) {
				string = staff + 1;
				fret = midi - part.getStringTuning(string-1);
				useTab = true;
			} else if (version.GE(Version.FIN_2K3)) {
				short modsIndex = 0;
				TablatureMods mods = new TablatureMods(fx);
				while (!useTab && mods.load(entry.getEntnum(), modsIndex)) {
					if (mods.getNoteID() != note.getNoteID()) {
						modsIndex++;
						continue;
					}
					string = mods.getStringNumber();
					fret = midi - part.getStringTuning(string-1) - part.getCapo();
					useTab = true;
				}
			}

			if (useTab) {
				Element technical = DomTools.getFirstChild(notations, strings[5]);
				if (technical == null) {
					technical = doc.createElement(strings[5]);
					notations.appendChild(technical);
				}
				technical.appendChild(DomTools.createTextElement(doc, strings[2], string));
				technical.appendChild(DomTools.createTextElement(doc, strings[3], fret));
			} 
			return useTab;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[4]);
		}
	}

	//----------------------------------------------------------------------
	  
	private void resetInitialClef(Element clef, int displayStaff) {
		try {
			// Puts the clef for displayStaff into the measure's opening attributes element; a null
			// clef changes nothing.
			if (clef == null) return;

			Element attributes = DomTools.getFirstChild(measure, strings[23]);

			// only use an existing element if nothing else precedes it
			if (attributes != null) {
				// An existing strings[23] element is reused only when every element before it is a
				// strings[32] or a strings[17] whose strings[24] equals strings[30]; any other
				// predecessor rejects it.
				Element prev = attributes;
				boolean abort = false;
				while (!abort) {
					prev = DomTools.previousElementSibling(prev);
					if (prev == null) {
						abort = true;
						continue;
					}
					String tag = prev.getTagName();
					if (tag.equals(strings[32])) {
						continue;
					}
					if (tag.equals(strings[17])) {
						abort = !prev.getAttribute(strings[24]).equals(strings[30]);
						if (abort) {
							attributes = null;
						}
						continue;
					}
					attributes = null;
					abort = true;
				}
			}

			if (attributes != null) {
				Element oldClef = null;
				if (displayStaff > 0) {
					oldClef = DomTools.getFirstChildWithAttr(
						attributes, strings[33], strings[31], displayStaff);
				} else {
					oldClef = DomTools.getFirstChild(attributes, strings[33]);
				}
        
				// The staff's old clef is replaced in place, or the new clef is inserted at
				// DomTools.getClefInsertPoint when that staff had none.
				if (oldClef != null) {
					attributes.replaceChild(clef, oldClef);  
				} else {
					attributes.insertBefore(clef, 
						DomTools.getClefInsertPoint(attributes));	
				}
				return;
			}

			Element newAttributes = doc.createElement(strings[23]);
      
			Element first = DomTools.getFirstChild(measure);

			// skip up to two leading elements of these kinds
			Element directionZero = DomTools.getFirstChildWithAttr(measure, 
				strings[17],
				strings[24],
				strings[30]);
			Element barlineFront = DomTools.getFirstChild(measure, strings[32]);
			// A new attributes element goes at the front, after at most two leading elements that
			// are the first such strings[17] or the first strings[32].
			if (first != null && (first == directionZero || first == barlineFront)) {
				first = DomTools.nextElementSibling(first);
				if (first != null && (first == directionZero || first == barlineFront)) {
					first = DomTools.nextElementSibling(first);
				}
			}
			measure.insertBefore(newAttributes, first);
			newAttributes.appendChild(clef);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[29]);
		}
	}
  
	//----------------------------------------------------------------------
  
	private void removeDuplicateOrnaments(Element notations) { 
		try {
			// Merges every strings[41] element found at any depth under the given element into the
			// first one; callers pass a note element. Nothing changes with fewer than two.
			NodeList children = notations.getElementsByTagName(strings[41]);
			int max = children.getLength();
			if (max < 2) return;
			Element basisOrnament = null;
			Element basisNotation = null;
      
			for (int i=0; i < max; i++) {
				if (i == 0) {
					basisOrnament = (Element) children.item(i);
					if (basisOrnament.getChildNodes().getLength() == 1) {
						basisNotation = DomTools.getFirstChild(basisOrnament, strings[40]);
					} 
				} else {
					// merge this one into the first and discard it
					// each merged ornament leaves the live list, so the next one is always the second
					Element ornament = (Element) children.item(1);
					NodeList leafs = ornament.getChildNodes();
					for (int m=0, mMax = leafs.getLength(); m < mMax; m++) {
						Node leaf = leafs.item(m);

						boolean isBasisKind = false; 
						if (leaf.getNodeType() == Node.ELEMENT_NODE) {
							isBasisKind = ((Element) leaf).getTagName().equals(strings[40]);
						} 
						// Leaves of tag strings[40] go to the end of the first element; others go
						// before its strings[40] child, which is recorded only when the first
						// element has exactly one child, so otherwise insertBefore with null
						// appends them.
						if (isBasisKind) {
							basisOrnament.appendChild(leaf.cloneNode(true));
						} else {
							basisOrnament.insertBefore(leaf.cloneNode(true), basisNotation);
						}
					}
					// Each merged element is removed, and its parent too once empty.
					Node victim = ornament.getParentNode();
					victim.removeChild(ornament);
					if (!victim.hasChildNodes()) {
						victim.getParentNode().removeChild(victim);
					}
				}
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[42]);
		}
	}
 
	//----------------------------------------------------------------------
	  
	private boolean setMeasureWidth(int staffIndex) {
		try {
			// Computes the measure width from page and system layout, stores it on the exporter
			// and as the strings[1] attribute, and reports whether it succeeded. Example: left
			// 120, right 600, reduction 1.0, adjust 1.0 give round(480 / 2.4) = 200.
			int width = 0;
			boolean abort = false;
			double left = 0.0;
			double right = 0.0;
			boolean firstMeasureOnSystem = exporter.isFirstMeasureOnSystem(measureIndex);
			boolean lastMeasureOnSystem  = exporter.isLastMeasureOnSystem(measureIndex);
      
			// a multimeasure rest may end the system
			if (!lastMeasureOnSystem && exporter.isStartsMultimeasureRest(measureIndex)) {
				MultimeasureRest multiRest = new MultimeasureRest(fx);
				if (multiRest.load(measureIndex)) {
					if (multiRest.getStopBefore() > 0) {
						if (exporter.isLastMeasureOnSystem(multiRest.getStopBefore() - 1)) {
							lastMeasureOnSystem = true;
						}
					}
				}
			}
      
			if (firstMeasureOnSystem || lastMeasureOnSystem) {
				PageSpec pageSpec = new PageSpec(fx);
				StaffSystemSpec staffSyst = new StaffSystemSpec(fx, version);
				boolean ok = pageSpec.load(exporter.getPageNumber());
				if (ok) 
					ok = staffSyst.load(exporter.getSystemNumber());
				// The first measure on a system takes its left edge from the page's left margin
				// plus the system's scaled left; if page or system specs fail to load, the left is
				// -1 and the width is abandoned.
				if (firstMeasureOnSystem) {
					if (!ok) {
						left = -1.0;
						abort = true;
					} else {
						left = pageSpec.getMargLeft() 
							+ staffSyst.getLeft() * Position.getPageScalingFactor();
						exporter.setMeasureLeft(measureIndex, left);	
					}
				}
				if (lastMeasureOnSystem && ok) {
					right = pageSpec.getWidth() + pageSpec.getMargRight() 
						+ staffSyst.getRight() * Position.getPageScalingFactor();
				}
			}
			// Other measures start at the right edge remembered for the previous measure;
			// setEmptyMeasureWidth stores -1 there when it gives up, so a non-positive value
			// abandons this width.
			if (!firstMeasureOnSystem) {
				left = exporter.getLastMeasureRight(); 
				if (left <= 0.0) {
					abort = true;
				} else {
					exporter.setMeasureLeft(measureIndex, left);
				}
			}
			MeasureMetrics metrics = measureMetrics[staffIndex];
			if (metrics == null || metrics.getXReduction() == 0.0) {
				return false;  
			}
      
			// Without a system right edge, the right is the metrics' right plus back-repeat and
			// right barline widths, multiplied by the x reduction.
			if (right <= 0.0) {
				right = 
					metrics.getFipRight()
					+ metrics.getBackRepWidth()
					+ exporter.getRightBarlineWidth(measureIndex);
				right = right * metrics.getXReduction();
			}
      
			// The right edge is remembered for the next measure whenever the metrics report a
			// width, even when this measure's width is then rejected.
			if (metrics.getMeWidth() > 0) {
				exporter.setLastMeasureRight(right);
			}

			if (abort || right <= 0.0) return false;
			width = (int) Math.round((right - left) / metrics.getXReduction()
					* metrics.getAdjustX() / 2.4);
			if (width <= 0) return false;
			exporter.setMeasureWidth(measureIndex, width);
			measure.setAttribute(strings[1], Integer.toString(width));
			return true;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[103]);
		}
	}
  
	//----------------------------------------------------------------------
  
	private boolean setEmptyMeasureWidth(int staffIndex, short slot) {
		try {
			// Gives a width to a measure for which load() set none. A width stored on the exporter
			// is reused; a measure inside a multimeasure rest gets an empty width and only
			// inherits the left edge. On the fall-through paths the remembered right edge is set
			// to -1 so the next measure does not build on it.
			if (useMetrics) {
				int measureWidth = exporter.getMeasureWidth(measureIndex); 
				if (measureWidth > 0) {
					measure.setAttribute(strings[1], Integer.toString(measureWidth));
					return true;
				}
				if (exporter.isInMultimeasureRest(measureIndex)) {
					measure.setAttribute(strings[1], "");
					double left = exporter.getLastMeasureRight();
					if (left >= 0.0) { 
						exporter.setMeasureLeft(measureIndex, left);
						return true;
					}
					return false;
				}
				if (measureMetrics[staffIndex] == null) {
					// Layer 0 of the staff's frame is loaded, and the temporary entry below is
					// added only when it has no entries.
					tgf.load(InstrumentUsed.GLOBAL, slot, measureIndex, (short) 0, true);
					if (tgf.getNumEntries() > 0) {
						return false;
					}
					// insert a temporary floating rest to get the measure metrics
					tgf.insertEntry((short) 0, (short) 1);
					Entry entry = tgf.getEntry(0);
					entry.setSetBit(true);
					entry.setEntrySorted(true);
					entry.setDura((short) 0x80);
					entry.setFloatRest(true);
					tgf.saveAndReload();
        
					EntryMetrics[] tempMetrics = new EntryMetrics[1];
					tempMetrics[0] = new EntryMetrics(fx);
					measureMetrics[staffIndex] = new MeasureMetrics(fx);
					fx.getTgfEntryMetrics(tgf, tempMetrics, measureMetrics[staffIndex], true);
					measureMetrics[staffIndex].computeReductions();
					boolean widthSet = setMeasureWidth(staffIndex);
					// remove the temporary entry
					tgf.deleteEntry((short) 0, (short) 1);
					tgf.saveAndReload();
					tgf.free();
        
					// Page text is checked against the measure's metrics when a width was set, or,
					// on a new page in part 1, against the system's top computed from page and
					// system specs.
					boolean newPage = !widthSet && exporter.isNewPage(measureIndex)
						&& part.getNumber() == 1;
					if (!widthSet && !newPage) {
						return widthSet;
					}
					short pageNumber = exporter.getPageNumber();
					PageItems pageItems = exporter.getPageItems();
					if (pageItems.anyPageText(pageNumber)) {
						if (widthSet) {
							pageItems.checkPage(pageNumber, 
								measure, 
								displayStaff,
								exporter.getMeasureLeft(measureIndex),
								measureMetrics[staffIndex]);
							return widthSet;
						}
						PageSpec pageSpec = new PageSpec(fx);
						StaffSystemSpec staffSyst = new StaffSystemSpec(fx, version);
						boolean ok = pageSpec.load(exporter.getPageNumber());
						if (ok) 
							ok = staffSyst.load(exporter.getSystemNumber());
						if (ok) {
							double left = exporter.getMeasureLeft(measureIndex);
							double top = pageSpec.getHeight() + pageSpec.getMargTop() 
								+ staffSyst.getTop() * Position.getPageScalingFactor();
							pageItems.checkPage(pageNumber, measure, displayStaff, left, top, true);
							return widthSet;
						}
					}
					return widthSet;
				}
				// With existing metrics, a positive right edge returns false without resetting the
				// remembered right edge.
				if (measureMetrics[staffIndex].getFipRight() > 0) {
					return false;
				}
			}
			exporter.setLastMeasureRight(-1.0);
			return false;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[0]);
		}
	}
  
	//----------------------------------------------------------------------

	private Element startOfTie(Element entry, int voice) {
		// Finds the note element that opens a tie to the given element's pitch in the same voice,
		// comparing MIDI numbers from the first strings[50] child or else strings[49]. Only tie
		// elements passed by TieFilter for the voice are visited; loadEntry calls this before
		// appending the entry's own tie.
		try {
			String pitchTag = strings[50];
			Element midiElement = DomTools.getFirstChild(entry, pitchTag);
			if (midiElement == null) {
				pitchTag = strings[49];
				midiElement = DomTools.getFirstChild(entry, pitchTag);
				if (midiElement == null) return null;
			}
			short targetMidi = Pitch.midiNote(midiElement);

			TieFilter filter = new TieFilter();
			filter.setVoice(voice);
			DocumentTraversal docTraverse = (DocumentTraversal) doc;
	        
			// look in this measure and the previous one
			Element previousMeasure = measure;
			for (int pass = 0; pass < 2 && previousMeasure != null; pass++) {
				NodeIterator nodes = docTraverse.createNodeIterator(
						previousMeasure, NodeFilter.SHOW_ELEMENT, filter, true);
				int position = 0;
				int startPosition = -1;
				int stopPosition = -1;
				Element starter = null;
				while (true) {
					Element tie = (Element) nodes.nextNode();
					if (tie == null) break;
					Element tieNote = (Element) tie.getParentNode();
					if (Pitch.midiNote(DomTools.getFirstChild(tieNote, pitchTag)) == targetMidi) {
						Attr tieAttribute = tie.getAttributeNode(strings[48]);
						if (tieAttribute.getValue().equals(strings[47])) {
							startPosition = position;
							starter = tieNote;
						} else if (tieAttribute.getValue().equals(strings[45])) {
							stopPosition = position;
						}
					}
					position++;
				}

				// The last start and last stop of the pitch are tracked in document order: a stop
				// after the last start means the tie is closed and null is returned, a start alone
				// is returned, and with neither the previous measure element is searched.
				if (stopPosition > startPosition) {
					return null;
				}
				if (starter != null) {
					return starter;
				}
				
				previousMeasure = DomTools.previousElementSibling(previousMeasure);
			}
			return null;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[46]);
		}
	}

	//----------------------------------------------------------------------
	  
	public void load() {
		int step = 0;
		// Fills the measure element. For each staff it applies style, key and transpose, loads the
		// frame, counts framed and visible layers, then for each layer rewinds time, resets
		// beaming and stemming, loads entries and metrics, and emits each entry with its clefs,
		// directions, notations and beams. Staves without framed layers get a whole-measure rest.
		// Afterwards it sets a fallback width, moves one marked element to the end, closes staff
		// styles and, for old tab, swaps in the analyzed measure.
		try {
			step = 1;
			gf = new Gfhold(fx);
			tgf = new Tgf(fx, version);
			part.getTonic();
			
			if (measure == null) throw new IllegalArgumentException();
	
			lastCounter = 0;
			counter = 0;
			maxCounter = 0;
			durationV1 = 0;
			durationV2 = 0;
			wasV2 = false;
			anyMeasureBasedNotation = false;
			int v1Edu = 0;
			Element curXml = null;
			if (oldTab) 
				tab = new OldTabAnalysis(fx);
			// A width already stored for this measure, or any part after the first inside a
			// multimeasure rest, is copied rather than computed from metrics.
			boolean setWidth = false;
			if (exporter.getMeasureWidth(measureIndex) > 0
					|| (exporter.isInMultimeasureRest(measureIndex) && part.getNumber() > 1)) {
				setWidth = true;
			}
			short pageNumber = exporter.getPageNumber();
			PageItems pageItems = exporter.getPageItems();
			for (short staffIndex = 0; staffIndex < staves; staffIndex++) {
				step = 2;
				Element insertPoint = null;
				staff = staffIndex;
				displayStaff = (staves > 1 ? staff+1 : 0);
				boolean showBeams = part.isShowBeams(staffIndex);
				beamingV1.setShowBeams(showBeams);
				beamingV2.setShowBeams(showBeams);
				beamingGraceV1.setShowBeams(showBeams);
				beamingGraceV2.setShowBeams(showBeams);
				Clef clef = new Clef(part.getClef(staffIndex));

				// start with any StaffStyle
				part.switchStaffStyle(measure, staffIndex, 0, measureIndex==1);

				step = 3;
				// The first strings[21] and strings[28] anywhere in the measure update the part's
				// key and transposition before any pitch is computed; getTonic is called again
				// after a key change.
				Element keyEl = DomTools.getFirstOfAll(measure, strings[21]);
				if (keyEl != null) {
					part.setKey(keyEl);
					part.getTonic();
				}
				Element transposeEl = DomTools.getFirstOfAll(measure, strings[28]);
				if (transposeEl != null) {
					part.setTranspose(transposeEl);
				}
        
				if (measureIndex == 1 && staffIndex == 0 && part.isOctaveUp() && !oldTab) {
					Transpose.addOctaveDown(measure);
				}
			
				step = 4;
				short slot = (short) (part.getStartSlot() + staffIndex);
				tgfInst = fx.slotToInst(slot);
				// gf.load reports whether this staff has frame data in the measure; without it the
				// else branch writes clefs and an empty measure.
				boolean loaded = gf.load(tgfInst, measureIndex);	
				MeasureItems measureItems = part.getMeasureItems(staffIndex);

				if (loaded) {
					step = 8;
					resetInitialClef(part.loadClef(gf, clef, staffIndex, 0), displayStaff);
					Clef lastClef = part.getLastClefLoaded();
					if (oldTab && staffIndex == 0) {
						tab.add(measure);
					}
            
					// This first pass only counts: frameLayers counts layers with a frame,
					// visibleFrameLayers those with at least one entry not ignored from
					// Version.FIN_2K2 on, while earlier versions count every framed layer. Both
					// feed layer preferences and multi-voice tests in the second pass.
					frameLayers = 0;
					visibleFrameLayers = 0;
					for (short i = 0; i < fx.getMaxLayers(); i++) {
						step = 9;
						layer = i;
						if (gf.getFrame(layer) > 0) {
							frameLayers++;
							if (version.GE(Version.FIN_2K2)) {
								// a layer is visible if any entry is not ignored
								step = 10;
								tgf.load(InstrumentUsed.GLOBAL, slot, measureIndex, layer, true);
								for (short e = 0; e < tgf.getNumEntries(); e++) {
									if (!tgf.getEntry(e).isIgnored()) {
										visibleFrameLayers++;
										break;
									}
								}
								tgf.free();
							} 
						} 
					}

					if (version.LT(Version.FIN_2K2)) {
						visibleFrameLayers = frameLayers;
					}
	        
					for (short i = 0; i < fx.getMaxLayers(); i++) {
						step = 11;
						layer = i;

						if (gf.getFrame(layer) > 0) {
							step = 12;
							// Each framed layer rewinds to position 0 when counter is non-zero, so
							// all layers of all staves share the same time origin.
							backupToStart(staffIndex);
						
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
							stemming.reset();	// stemming is layer sensitive
							timeMod.reset();
							String defaultStem = exporter.getLayerPrefs(layer).defaultStem(frameLayers, visibleFrameLayers);
							boolean tiesFollowStems = exporter.getLayerPrefs(layer).tiesFollowStems(frameLayers, visibleFrameLayers);
							stemming.setXmlOverride(computeXmlStemOverride(defaultStem));

							step = 13;
							tgf.load(InstrumentUsed.GLOBAL, slot, measureIndex, layer, true);
							layers[staffIndex] = layer;

							short entries = tgf.getNumEntries();
							EntryMetrics[] allEntryMetrics = null;
							// Metrics are read only with useMetrics and at least one entry. The
							// first such layer on a staff creates its measureMetrics, computes
							// reductions, the measure width unless one is known, page text checks
							// and system metrics for slurs; later layers only fill their entry
							// metrics.
							if (useMetrics && entries > 0) {
								step = 14;
								if (setWidth) {
									int measureWidth = exporter.getMeasureWidth(measureIndex);
									measure.setAttribute(strings[1], Integer.toString(measureWidth));
								}
								allEntryMetrics = new EntryMetrics[entries];
								for (int i1 = 0; i1 < entries; i1++) {
									allEntryMetrics[i1] = new EntryMetrics(fx);
								}
								if (measureMetrics[staffIndex] == null) {
									step = 15;
									measureMetrics[staffIndex] = new MeasureMetrics(fx);
									fx.getTgfEntryMetrics(tgf, allEntryMetrics, measureMetrics[staffIndex], false);
									measureMetrics[staffIndex].computeReductions();
									boolean widthOk = true;
									if (!setWidth) {
										widthOk = setMeasureWidth(staffIndex);
										setWidth = widthOk;
									}
									if (widthOk && pageItems.anyPageText(pageNumber)) {
										pageItems.checkPage(pageNumber, 
											measure, 
											displayStaff,
											exporter.getMeasureLeft(measureIndex),
											measureMetrics[staffIndex]);
									}
									if (exporter.isFirstMeasureOnSystem(measureIndex)) {
										slurs.setAllLastSystemMetrics(measureMetrics[staffIndex], exporter.getSystemNumber(), tgfInst);
									}
								} else {
									fx.getTgfEntryMetrics(tgf, allEntryMetrics, null, false);
								}
							}
                    
							step = 16;
							boolean v1BeamBreak = false;
							boolean v2BeamBreak = false;
							for (short index = 0; index < entries; index++) {
								step = 17;
								entry = tgf.getEntry(index);
								if (entry == null) break;
								entryIndex = index;

								if (useMetrics) {
									entryMetrics = allEntryMetrics[index];
								}
	          
								anyMeasureBasedNotation = false;
								dur.parse(entry.getDura());

								// Moving from V1 to V2 backs up by the V1 controller's duration
								// and restarts durationV2; returning to V1 flushes the V2 streams,
								// then moves by durationV2 - v1Edu. Example: a V1 controller of
								// 1024, then V2 entries totalling 768: backup 1024 into V2, and on
								// return count is -256, so a forward of 256 brings counter back to
								// 1024.
								if (entry.isV2() && !wasV2) {
									if (v1Edu > 0) {
										DomTools.appendBackup(measure, v1Edu);
										lastCounter = counter;
										counter -= v1Edu;
										durationV2 = 0;
									}
								} else if (wasV2 && !entry.isV2()) {
									beamingV2.add(lastXmlV2, lastEntryNumV2);
									beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2);
									int count = durationV2 - v1Edu;
									if (count > 0) {
										DomTools.appendBackup(measure, count);
									} else if (count < 0) {
										DomTools.appendForward(measure, -count);
									}
									lastCounter = counter;
									counter -= count;
								}
                    
								step = 18;
								if (measureIndex == part.getStyleChangeMeasure(staff)) {
									part.switchStaffStyle(measure, staff, counter, false);
									stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
								}
					
								// A pending clef change is checked before each entry and written
								// as its own attributes element at the current counter; lastClef
								// tracks the clef now in force.
								if (gf.isMoreClefs()) {
									Element clefEl = part.loadClef(gf, lastClef, staff, counter);
									if (clefEl != null) {
										Element attributes = doc.createElement(strings[23]);
										attributes.appendChild(clefEl);
										measure.appendChild(attributes);
										if (oldTab) tab.add(attributes, counter);
										lastClef = part.getLastClefLoaded();
									}
								}
			        
								step = 19;
								boolean itemsPresent = false;
								// Grace entries never load measure items.
								if (!entry.isGraceNote()) {
									itemsPresent = measureItems.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], false);
								}
					
								if (itemsPresent) {
									insertDirections(measureItems, insertPoint, counter);
									if (measureItems.getNotations().size() > 0) {
										anyMeasureBasedNotation = true;
									}
								}
			        
								int duration;
								// Matches the duration loadEntry writes for a sole rest of 0x1000,
								// so counter advances by the same amount the XML shows.
								if (!entry.isNote() && entry.getDura() == 0x1000 && tgf.getNumEntries() == 1) {
									duration = fx.getMeasureDuration(tgf.getInst(), measureIndex);
								} else {
									duration = entry.getActdur();
								}
                    
								if (useMetrics) {
									stemming.setMetrics(entryMetrics);
								}
								stemming.entryStem(tgf, gf, entryIndex, staff, defaultStem);

								step = 20;
								if (entry.isGraceNote()) {
									entryBeam = (entry.isV2()) ? beamingGraceV2 : beamingGraceV1; 
								} else {
									entryBeam = (entry.isV2()) ? beamingV2 : beamingV1; 
								}
                    
								boolean isRest = !entry.isNote();
								int beams = 0;
								int nesting = 0;
								// nesting is 0 for an entry with the beam bit, or for a regular
								// entry following a grace with the beam bit in the same voice,
								// else the duration's beam count; secondary beam breaks reduce it
								// through SecondaryBeamBreakMods.
								if (dur.isValid()) {
									step = 21;
									beams = dur.getBeams();
									nesting = entry.isBeamBit() ? 0 : beams;
									if (!entry.isGraceNote()) {
										// a grace note with a beam break also breaks the following beam
										if (entry.isV2() && v2BeamBreak) {
											nesting = 0;
											v2BeamBreak = false;
										} else if (!entry.isV2() && v1BeamBreak) {
											nesting = 0;
											v1BeamBreak = false;
										}
									}
									if (entry.isSecondaryBeam() && nesting > 0) {
										nesting = SecondaryBeamBreakMods.getBeams(fx, entry.getEntnum(), beams);
									}
								}

								step = 22;
								// With stems hidden, an entry that starts a group or cannot beam
								// gets no beams.
								if (!part.getStaffSpec(staff).isShowStems() && (nesting == 0 || entryBeam.getPossible() == 0)) {
									beams = 0;	
								}
					
								// A continuing entry whose stream has no possible beam loses
								// entryBeam altogether; an entry starting a group resets the
								// stream's first-note percent to 100 before loadNoteheadMods may
								// change it.
								if (nesting > 0) {
									initBeamNote = false;
									if (entryBeam.getPossible() == 0) {
										entryBeam = null;
									}	
								} else {
									initBeamNote = true;
									entryBeam.setFirstNotePercent((short) 100);
								}					
                    
								step = 23;
								curXml = loadEntry(tiesFollowStems);

								// insertPoint is the first element emitted on this staff; start
								// directions of later entries are inserted before it.
								if (insertPoint == null) {
									insertPoint = curXml;
								}
                    
								if (itemsPresent) {
									for (int i1 = 0, max = measureItems.getNotations().size(); i1 < max; i1++) {
										step = 24;
										Element notations = (Element) measureItems.getNotations().get(i1);
										int rel = DomTools.getIntAttribute(notations, strings[18]);
										if (notations.hasAttribute(strings[18])) {
											notations.removeAttribute(strings[18]);
										}
		            	
										// rel, stored in strings[18], is the notation's offset
										// from this entry's time. Example: counter 512,
										// lastCounter 256, rel -200 give beat 312, deltaA 200 and
										// deltaB 56, so the previous entry is used.
										int notationsBeat = counter + rel;
										int deltaA = Math.abs(notationsBeat - counter);
										int deltaB = Math.abs(notationsBeat - lastCounter);

										Element targetEl = null;
										if (curXml != null && curXml.getTagName().equals(strings[14])) {
											targetEl = curXml;
										}
                        
										step = 25;	                    
										Element forcingEl = DomTools.getFirstOfAll(notations, strings[15]);
										Element convertEl = DomTools.getFirstOfAll(notations, strings[20]);
										// Conversion needs a strings[20] element, a beat more than
										// 128 from this entry and at least 256 from the previous;
										// the element is renamed to strings[22] with its
										// attributes moved across, and gets default x instead of
										// relative x.
										boolean convert = convertEl != null && deltaA > 128 && deltaB >= 256;
										boolean usePrevious = deltaB < deltaA || targetEl == null || forcingEl != null || convert;
						
										if (usePrevious) {
											// The previous entry comes from the stream of the last
											// entry's voice, since wasV2 is not yet updated, and
											// only if it has tag strings[14]; otherwise targetEl
											// keeps its earlier value, and a null target leaves
											// the notation unattached.
											if (wasV2 && lastXmlV2 != null) {
												if (lastXmlV2.getTagName().equals(strings[14])) {
													targetEl = lastXmlV2;
												}
											} else if (!wasV2 && lastXmlV1 != null
													&& lastXmlV1.getTagName().equals(strings[14])) {
												targetEl = lastXmlV1;
											}
										}
              
										if (convert) {
											step = 26;
											// replace the element, keeping its attributes
											Element replacement = doc.createElement(strings[22]);
											NamedNodeMap srcAttributes = convertEl.getAttributes();
											for (int a = srcAttributes.getLength() - 1; a >= 0; a--) {
												Attr srcAttribute = (Attr) srcAttributes.item(a);
												convertEl.removeAttributeNode(srcAttribute);
												replacement.setAttributeNode(srcAttribute);
											}
											convertEl.getParentNode().replaceChild(replacement, convertEl);
										}
                   
										step = 27;
										double xAdjust = interpolateRelativeX(notationsBeat, lastCounter, counter, usePrevious, staff);
                        
										Element singleLeaf = DomTools.getSingleLeaf(notations); 
										if (convert) {
											DomTools.addDefaultX(singleLeaf, xAdjust);
										} else {
											DomTools.addRelativeX(singleLeaf, xAdjust);
										}
						
										if (targetEl != null) {
											DomTools.addNotations(targetEl, notations);
											removeDuplicateOrnaments(targetEl);
										}
									}
								}

								step = 28;
								// v1Edu is non-zero only after a V1 controller, which is what a
								// following V2 entry backs up over.
								if (entry.isV2()) {
									durationV2 += duration;
									wasV2 = true;
								} else {
									durationV1 += duration;
									v1Edu = (entry.isV1Controller()) ? duration : 0;
									wasV2 = false;
								}

								// counter advances after the entry is written, so items and clefs
								// for the next entry see its start time.
								lastCounter = counter;
								counter += duration;					
								if (counter > maxCounter) {
									maxCounter = counter;
								}
		                    
								step = 29;
								Element restXml = null;
								if (curXml != null) {
									restXml = DomTools.getFirstChild(curXml, strings[19]);
								}
								if (restXml != null && entry.isFloatRest()) {
									step = 30;
									// apply the layer's rest offset unless the rest sits inside a beam
									boolean ok = exporter.isNoFloatRests() || entry.isBeamBit()
										|| entry.getDura() >= 0x0400 || entryBeam == null || entryBeam.getPossible() == 0;
									// Looks ahead at most two entries: a floating rest counts as
									// outside the beam when the next entry has the beam bit or is
									// 0x0400 or longer, or when the next is a rest and the one
									// after qualifies the same way, or the frame ends within those
									// rests.
									if (!ok) {
										if (index == entries - 1) {
											ok = true;
										} else {
											Entry next = tgf.getEntry(index + 1);
											if (next.isBeamBit() || next.getDura() >= 0x0400) {
												ok = true;
											} else if (!next.isNote()) {
												if (index == entries - 2) {
													ok = true;
												} else {
													Entry next2 = tgf.getEntry(index + 2);
													if (next2.isBeamBit() || next2.getDura() >= 0x0400) {
														ok = true;
													} else if (!next2.isNote() && index == entries - 3) {
														ok = true;
													}
												}
											}
										}
									}

									// The offset is skipped when it is 0 or the rest already has a
									// strings[16] child; the clef in force at the entry's elapsed
									// duration positions it.
									if (ok && DomTools.getFirstOfAll(restXml, strings[16]) == null) {
										short restOffset = exporter.getLayerPrefs(layer).defaultRestOffset(frameLayers, visibleFrameLayers);
										if (restOffset != 0) {	
											Clef restClef = gf.findClef(entry.getElldur());
											Pitch.addDefaultRestOffset(fx, restXml, restClef, restOffset);
										}
									}
								}
	                
								step = 31;
								// Entries go to their stream's Beaming unless they are rests
								// inside a beam, which only set overRest and leave the group open;
								// adding a regular entry also closes any pending grace group of
								// the same voice.
								if (!isRest || beams == 0 || nesting == 0) {
									if (entry.isV2()) {
										step = 32;
										if (entry.isGraceNote()) {
											beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2, nesting, beams, isRest);
											lastXmlGraceV2 = curXml;
											lastEntryNumGraceV2 = entry.getEntnum();
											v2BeamBreak = entry.isBeamBit();
										} else {
											beamingV2.add(lastXmlV2, lastEntryNumV2, nesting, beams, isRest);
											lastXmlV2 = curXml;
											lastEntryNumV2 = entry.getEntnum();
											beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2, 0, 0, isRest);
											lastXmlGraceV2 = null;
											lastEntryNumGraceV2 = 0;
										}
									} else {
										step = 33;
										if (entry.isGraceNote()) {
											beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1, nesting, beams, isRest);
											lastXmlGraceV1 = curXml;
											lastEntryNumGraceV1 = entry.getEntnum();
											v1BeamBreak = entry.isBeamBit();
										} else {
											beamingV1.add(lastXmlV1, lastEntryNumV1, nesting, beams, isRest);
											lastXmlV1 = curXml;
											lastEntryNumV1 = entry.getEntnum();
											beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1, 0, 0, isRest);
											lastXmlGraceV1 = null;
											lastEntryNumGraceV1 = 0;
										}
									}
								} else if (restXml != null) {
									step = 34;
									if (entry.isV2()) {
										if (entry.isGraceNote()) {
											beamingGraceV2.setOverRest(true);
										} else {
											beamingV2.setOverRest(true);
										}
									} else if (entry.isGraceNote()) {
										beamingGraceV1.setOverRest(true);
									} else {
										beamingV1.setOverRest(true);
									}
								}
        	        
								step = 35;
								if (measureIndex == part.getStyleChangeMeasure(staffIndex)) {
									part.switchStaffStyle(measure, staff, counter, false);
									stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
								}
							}

							step = 36;
							while (gf.isMoreClefs()) {
								step = 37;
								// Clefs after the last entry are placed by time: a positive gap
								// appends a strings[26] element and a negative one a strings[25]
								// element, each with the gap's size; e.g. counter 768 and a clef
								// at 1024 give a gap of 256.
								int count = gf.getClefEdus() - counter;
								Element clefEl = part.loadClef(gf, lastClef, staff, gf.getClefEdus());
								lastClef = part.getLastClefLoaded();
								if (clefEl == null) {
									break;
								}

								step = 38;
								if (count > 0) {
									Element gap = doc.createElement(strings[26]);
									DomTools.appendDuration(gap, count);
									measure.appendChild(gap);
									lastCounter = counter;
									counter += count;
								} else if (count < 0) {
									Element gap = doc.createElement(strings[25]);
									DomTools.appendDuration(gap, -count);
									measure.appendChild(gap);
									lastCounter = counter;
									counter += count;
								}

								step = 39;
								Element attributes = doc.createElement(strings[23]);
								attributes.appendChild(clefEl);
								measure.appendChild(attributes);
								if (oldTab) {
									tab.add(attributes, counter);
								}
	        	    
								if (measureIndex == part.getStyleChangeMeasure(staff)) {
									part.switchStaffStyle(measure, staff, counter, false);
									stemming.setXmlOverride(computeXmlStemOverride(defaultStem));
								}
							}

							step = 40;
							// These final adds close each stream's open group at the end of the
							// layer.
							beamingV1.add(lastXmlV1, lastEntryNumV1);
							beamingGraceV1.add(lastXmlGraceV1, lastEntryNumGraceV1);
							beamingV2.add(lastXmlV2, lastEntryNumV2);
							beamingGraceV2.add(lastXmlGraceV2, lastEntryNumGraceV2);
							tgf.free();
						}
					}        

					step = 41;
					// A staff with frame data but no framed layers is written like one without:
					// rewind if needed, load directions, write a whole-measure rest and set
					// counter to its duration.
					if (frameLayers == 0) {
						step = 42;
						if (counter > 0) {
							backupToStart(staff);
						}

						boolean itemsPresent = measureItems.load(doc, measureIndex, 0, displayStaff, measureMetrics[staff], false);
						if (itemsPresent) {
							insertDirections(measureItems, insertPoint, 0);
						}
						curXml = loadEmptyMeasure();
						insertPoint = curXml;
						wasV2 = false;
						lastCounter = counter;
						counter = durationV1;
						if (measureIndex == part.getStyleChangeMeasure(staff)) {
							part.switchStaffStyle(measure, staff, counter, false);
						}
                        
						step = 43;
						if (itemsPresent && curXml != null && curXml.getTagName().equals(strings[14])) {
							for (int i1 = 0, max = measureItems.getNotations().size(); i1 < max; i1++) {
								step = 44;
								Element notations = (Element) measureItems.getNotations().get(i1);
								if (notations.hasAttribute(strings[18])) {
									notations.removeAttribute(strings[18]);
								}
								DomTools.addNotations(curXml, notations);
							}
						}
					}
				
					step = 45;
					// Items placed at the measure end are loaded at the final counter and attach
					// to the last emitted element when it has tag strings[14], shifted by
					// interpolation from the previous entry.
					if (measureItems.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], true)) {
						if (curXml != null && curXml.getTagName().equals(strings[14])) {
							step = 46;
							for (int i1 = 0, max = measureItems.getNotations().size(); i1 < max; i1++) {
								step = 47;
								Element notations = (Element) measureItems.getNotations().get(i1);
								int rel = 0;
								if (notations.hasAttribute(strings[18])) {
									rel = DomTools.getIntAttribute(notations, strings[18]);
									notations.removeAttribute(strings[18]);
								}
								step = 48;
								double xAdjust = interpolateRelativeX(counter + rel, lastCounter, counter, true, staff);
								DomTools.addRelativeX(DomTools.getSingleLeaf(notations), xAdjust, 12);
								DomTools.addNotations(curXml, notations);
							}
						}
						insertDirections(measureItems, insertPoint, counter);
					}

					step = 49;
					// On the last measure of a system the staff's metrics are stored on the slurs
					// as first-system metrics, the counterpart of setAllLastSystemMetrics on a
					// system's first measure.
					if (exporter.isLastMeasureOnSystem(measureIndex) && measureMetrics[staffIndex] != null) {
						slurs.setAllFirstSystemMetrics(measureMetrics[staffIndex], exporter.getSystemNumber(), tgfInst);
					}
				
				} else {
					// no frame for this staff: only clefs and an empty measure
					step = 5;
					// loadClef gets no frame here and writes the staff's clef at position 0.
					resetInitialClef(part.loadClef(null, clef, staffIndex, 0), displayStaff);

					if (oldTab && staffIndex == 0) {
						tab.add(measure);
					}

					backupToStart(staffIndex);

					step = 6;
					// An existing width, or any measure inside a multimeasure rest, is copied from
					// the exporter.
					if (setWidth || exporter.isInMultimeasureRest(measureIndex)) {
						int measureWidth = exporter.getMeasureWidth(measureIndex);
						measure.setAttribute(strings[1], Integer.toString(measureWidth));
					}

					boolean itemsPresent = measureItems.load(doc, measureIndex, 0, displayStaff, measureMetrics[staff], false);
					if (itemsPresent) {
						insertDirections(measureItems, insertPoint, 0);
					}

					curXml = loadEmptyMeasure();
					Element emptyNote = curXml;
					wasV2 = false;
					lastCounter = counter;
					counter = durationV1;
					if (measureIndex == part.getStyleChangeMeasure(staffIndex)) {
						part.switchStaffStyle(measure, staffIndex, counter, false);
					}

					step = 7;
					if (itemsPresent && curXml != null && curXml.getTagName().equals(strings[14])) {
						for (int i1 = 0, max = measureItems.getNotations().size(); i1 < max; i1++) {
							Element notations = (Element) measureItems.getNotations().get(i1);
							if (notations.hasAttribute(strings[18])) {
								notations.removeAttribute(strings[18]);
							}
							DomTools.addNotations(curXml, notations);
						}
					}
					
					if (measureItems.load(doc, measureIndex, counter, displayStaff, measureMetrics[staff], true)) {
						if (curXml != null && curXml.getTagName().equals(strings[14])) {
							for (int i1 = 0, max = measureItems.getNotations().size(); i1 < max; i1++) {
								Element notations = (Element) measureItems.getNotations().get(i1);
								if (notations.hasAttribute(strings[18])) {
									notations.removeAttribute(strings[18]);
								}
								DomTools.addNotations(curXml, notations);
							}
						}
						// End-of-measure start directions go before emptyNote, since insertPoint
						// stays null in this branch.
						insertDirections(measureItems, emptyNote, counter);
					}
				}
			}
		
			step = 50;
			// When no staff produced a width from metrics, setEmptyMeasureWidth tries staff 0 with
			// the part's first slot.
			if (useMetrics && !setWidth) {
				setEmptyMeasureWidth(0, part.getStartSlot());
			}
			part.clearShapes(measureIndex);
	
			// move this element to the end of the measure
			Element attributeEl = DomTools.getFirstChildWithAttr(measure, 
				strings[17],
				strings[24],
				strings[27]);
			if (attributeEl != null) {
				attributeEl = (Element) measure.removeChild(attributeEl);
				measure.appendChild(attributeEl);
				if (oldTab) {
					tab.add(attributeEl, Integer.MAX_VALUE);
				}
			}
	
			step = 51;
			for (short staffIndex = 0; staffIndex < staves; staffIndex++) {
				staff = staffIndex;
				displayStaff = (staves > 1 ? staff+1 : 0);
				// apply any StaffStyle to the end of the measure, then move on to the next one
				if (measureIndex == part.getStyleChangeMeasure(staff)) {
					part.switchStaffStyle(measure, staff, Integer.MAX_VALUE, false);
					part.findNextStyleChange(staff);
				}
			}

			// Tab analysis returns a new measure element that replaces the old one in its parent,
			// and the field then points to the new element.
			if (oldTab) {
				step = 52;
				short inst = fx.slotToInst(part.getStartSlot());
				int measureDuration = fx.getMeasureDuration(inst, measureIndex);
				Element analyzed = tab.analyze(measure, measureDuration, part);
				measure.getParentNode().replaceChild(analyzed, measure);
				measure = analyzed;
			}                                                 
		} catch (Exception e) {
			throw new DoletRuntimeException(
				e, 
				strings[13] + step);
		}
	}

	//----------------------------------------------------------------------

	// decoding of the string table
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x27;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// Each character is XORed in place with a key chosen by its position modulo 5, and the
		// result is interned so equal entries share one String instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 39;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
