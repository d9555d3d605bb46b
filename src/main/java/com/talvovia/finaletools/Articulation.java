/*
 * Converts one articulation between a stored articulation definition and MusicXML DOM elements,
 * and builds new definitions and per-note details in the other direction. The public
 * loadFromFinale(Document, short) clears all glyph state, loads the definition by number, and
 * turns its main and flipped glyphs into element, name, parent-block and posadd sets, or into
 * direction and notations elements for text-only shapes. The caller then sets the flipped flag and
 * the relX, defaultY and useDefaultY values, and loadXml clones the chosen set into the right
 * block of the output tree. createDefinition creates and saves a new definition from a symbol name
 * and font preferences, and createDetail attaches a detail that refers to the definition's number.
 * A static posadd table keyed by character code and a static set of variant names are filled once
 * in the static initializer, and accidentalMark carries an element across loadXml calls until an
 * ornaments block is created to receive it.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***************************************************************************
**
**    Articulation
**
***************************************************************************/
final class Articulation
	{
	// articulation definition number
	private short number = 0;
	// articulation definition
	private ArticulationDefinition definition = null;
	// main font XML
	private Element mainElement = null;
	/**
	 * Second element for the main glyph, or null when the glyph maps to a single element; loadXml
	 * appends a clone of it after the first element, and its presence suppresses relative-x and
	 * default-y on the first element in several branches.
	 */
	private Element mainElement2 = null;
	/**
	 * Name of the block the main element belongs in; loadXml compares it against the static block
	 * names to choose where the element goes.
	 */
	private String mainParent = null;
	/**
	 * Character name of the main glyph; loadXml and createDetail compare it against table names to
	 * select special handling, and hasVariantNames looks it up.
	 */
	private String mainName = null;
	/**
	 * Horizontal offset of the main glyph, taken from the posadds table or from the font-specific
	 * overrides in the private loadFromFinale; createDetail uses it as the base posadd.
	 */
	private short mainPosadd = 0;
	// flipped font XML
	private Element flippedElement = null;
	/**
	 * Flipped-side counterpart of mainElement2. The public loadFromFinale resets the flipped name
	 * and parent to null, while the main ones are reset to an empty string.
	 */
	private Element flippedElement2 = null;
	/**
	 * Parent block for the flipped glyph, read through getParent when flipped is set.
	 */
	private String flippedParent = null;
	/**
	 * Character name of the flipped glyph, read through getName when flipped is set.
	 */
	private String flippedName = null;
	/**
	 * Horizontal offset of the flipped glyph, set the same way as mainPosadd; createDetail does
	 * not read it.
	 */
	private short flippedPosadd = 0;
	// accidental mark;
	private Element accidentalMark = null;
	// version
	private final Version version;
	// relative x in EVPUs
	private int relXevpus = 0;
	/**
	 * Relative x used only for the second element in loadXml's default placement path, and only
	 * when the name matches strings[7].
	 */
	private int relXevpus2 = 0;
	// default Y in EVPUs
	private int defaultYevpus = 0;
	// use default y
	private boolean useDefaultY = false;
	// flipped
	private boolean flipped = false;
	// pdk
	private final Pdk pdk;
	// posadds
	private static IntIntHashMap posadds = new IntIntHashMap(0);
	// variant names
	private static StringIntHashMap variantNames = new StringIntHashMap();
	// is main shape all text?
	private boolean mainIsShapeText = false;
	// shape direction
	private Element mainShapeDirection = null;
	// shape notations
	private Element mainShapeNotations = null;
	// is flipped shape all text?
	private boolean flippedIsShapeText = false;
	// flipped shape direction
	private Element flippedShapeDirection = null;
	// flipped shape notations
	private Element flippedShapeNotations = null;

	// XML block names
	private static String ARTICULATIONS;
	/**
	 * These block names are assigned only in the static initializer. loadXml compares the parent
	 * name against them to decide whether the element becomes a notation, a direction, a dynamics
	 * child, an ornament or an articulation.
	 */
	private static String TECHNICAL;
	private static String ORNAMENTS;
	private static String DYNAMICS;
	private static String DIRECTION_TYPE;
	private static String METRONOME;
	private static String NOTATIONS;
	private static String ACCIDENTAL_MARK;
	private static String OTHER_DIRECTION;
	private static String OTHER_ORNAMENT;

	/**
	 * Starts with an empty definition so getDefinition is non-null before any load; the public
	 * loadFromFinale replaces it and sets it to null when the load fails.
	 */
	public Articulation(Pdk pdk, Version version)
		{
		this.pdk = pdk;
		this.version = version;
		this.definition = new ArticulationDefinition(pdk);
		}

	/***************************************************************************
	**
	** A C C E S S
	**
	***************************************************************************/
	public ArticulationDefinition getDefinition () { return this.definition; }
	/**
	 * Number of the loaded or newly created definition; it stays 0 until one of the loaders or
	 * createDefinition runs.
	 */
	public short getNumber () { return this.number; }
	public Element getMainElement () { return this.mainElement; }
	public Element getMainElement2 () { return this.mainElement2; }
	public String getMainName () { return this.mainName; }
	public String getMainParent () { return this.mainParent; }
	public short getMainPosadd () { return this.mainPosadd; }
	public Element getFlippedElement () { return this.flippedElement; }
	public Element getFlippedElement2 () { return this.flippedElement2; }
	public String getFlippedName () { return this.flippedName; }
	public String getFlippedParent () { return this.flippedParent; }
	public short getFlippedPosadd () { return this.flippedPosadd; }
	/**
	 * The getters from here to isShapeText choose the main or flipped side from the flipped flag
	 * at the time of the call, so setFlipped must run before loadXml.
	 */
	public Element getElement () { return this.flipped ? this.flippedElement : this.mainElement; }
	public Element getElement2 () { return this.flipped ? this.flippedElement2 : this.mainElement2; }
	public String getName () { return this.flipped ? this.flippedName : this.mainName; }
	public String getParent () { return this.flipped ? this.flippedParent : this.mainParent; }
	public short getPosadd () { return this.flipped ? this.flippedPosadd : this.mainPosadd; }
	public boolean isShapeText () { return this.flipped ? this.flippedIsShapeText : this.mainIsShapeText; }
	/**
	 * Checks only the main name, whatever the flipped flag says.
	 */
	public boolean hasVariantNames () { return (variantNames.containsKey(this.mainName)); }
	public Element getAccidentalMark () { return this.accidentalMark; }
	/**
	 * The stored element is appended to the next ornaments block that loadXml creates, and then
	 * cleared.
	 */
	public void setAccidentalMark (Element fontEl) { this.accidentalMark = fontEl; }
	public Version getVersion () { return this.version; }
	/**
	 * Offsets are kept in EVPUs; loadXml passes them raw to DomTools for notation-style elements
	 * and divides them by Position.defaultEvpuFactor, with rounding, for direction elements.
	 */
	public int getRelXevpus () { return this.relXevpus; }
	public void setRelXevpus (int relXevpus) { this.relXevpus = relXevpus; }
	public int getRelXevpus2 () { return this.relXevpus2; }
	public void setRelXevpus2 (int relXevpus2) { this.relXevpus2 = relXevpus2; }
	public int getDefaultYevpus () { return this.defaultYevpus; }
	public void setDefaultYevpus (int defaultYevpus) { this.defaultYevpus = defaultYevpus; }
	/**
	 * When false, loadXml writes no vertical position and writes only horizontal positions.
	 */
	public boolean isUseDefaultY () { return this.useDefaultY; }
	public void setUseDefaultY (boolean useDefaultY) { this.useDefaultY = useDefaultY; }
	public boolean isFlipped () { return this.flipped; }
	public void setFlipped (boolean flipped) { this.flipped = flipped; }

	/***************************************************************************
	**
	** checkPositionArtics
	**
	***************************************************************************/
	private Element checkPositionArtics (Element el, String name, int relX)
		{
		// Returns el unchanged unless its name is one of two pairs of partner names and relX has
		// the sign that calls for the partner. The pairs are strings[2] and strings[1], and
		// strings[3] and strings[5]. For example, strings[2] with relX -5 becomes a new strings[1]
		// element, while relX 0 never swaps. The new element keeps only the two attributes
		// strings[6] and strings[0]; all other attributes and children of el are dropped.
		try
			{
			Document doc = el.getOwnerDocument();
			Element newEl = el;
			// swap the element for its counterpart depending on the horizontal direction,
			// keeping two of the attributes
			if (name.equals(strings[2]) && relX < 0)
				{
				newEl = doc.createElement(strings[1]);
				if (el.hasAttribute(strings[6]))
					newEl.setAttribute(strings[6], el.getAttribute(strings[6]));
				if (el.hasAttribute(strings[0]))
					newEl.setAttribute(strings[0], el.getAttribute(strings[0]));
				}
			if (name.equals(strings[3]) && relX < 0)
				{
				newEl = doc.createElement(strings[5]);
				if (el.hasAttribute(strings[6]))
					newEl.setAttribute(strings[6], el.getAttribute(strings[6]));
				if (el.hasAttribute(strings[0]))
					newEl.setAttribute(strings[0], el.getAttribute(strings[0]));
				}
			if (name.equals(strings[1]) && relX > 0)
				{
				newEl = doc.createElement(strings[2]);
				if (el.hasAttribute(strings[6]))
					newEl.setAttribute(strings[6], el.getAttribute(strings[6]));
				if (el.hasAttribute(strings[0]))
					newEl.setAttribute(strings[0], el.getAttribute(strings[0]));
				}
			if (name.equals(strings[5]) && relX > 0)
				{
				newEl = doc.createElement(strings[3]);
				if (el.hasAttribute(strings[6]))
					newEl.setAttribute(strings[6], el.getAttribute(strings[6]));
				if (el.hasAttribute(strings[0]))
					newEl.setAttribute(strings[0], el.getAttribute(strings[0]));
				}
			return newEl;
			}
		catch (Exception err)
			{
			// Any failure is wrapped in DoletRuntimeException with a message taken from the string
			// table, the same pattern used by every method here.
			throw new DoletRuntimeException(err, strings[4]);
			}
		}

	/***************************************************************************
	**
	** isReversed
	**
	*************************** **** **** **** ********/
	private boolean isReversed (String windExposed, String finaleExposed)
		{
		// windExposed is the placement actually used and finaleExposed is the exposed default;
		// createDetail passes them in that order. An empty string on either side means not
		// reversed. For stem and note placement, the default is converted to XML form and compared
		// directly. Fixed above and below placements test the used placement against strings[22]
		// or strings[24]. Any other placement picks which of those to test from the sign of the
		// default vertical position: for example, defVertPos -48 tests against strings[24], and 0
		// tests against strings[22].
		try
			{
			if (finaleExposed.length() == 0 || windExposed.length() == 0)
				return false;
			String finaleDefault = this.definition.getPlacement().convertToXml(false, finaleExposed);

			if (this.definition.getPlacement() == Placement.STEM ||
					this.definition.getPlacement() == Placement.NOTE)
				{
				return (finaleDefault.length() > 0 && (windExposed.length() > 0) &&
						(!finaleDefault.equals(windExposed)));
				}
				if (this.definition.getPlacement() == Placement.ABOVE)
					return (windExposed.equals(strings[22]));
				if (this.definition.getPlacement() == Placement.BELOW)
					return (windExposed.equals(strings[24]));
				if (this.definition.getDefVertPos() >= 0)
					return (windExposed.equals(strings[22]));
				return (windExposed.equals(strings[24]));
			}
		catch (Exception err)
			{
			throw new DoletRuntimeException(err, strings[23]);
			}
		}

	/***************************************************************************
	**
	** loadFromFinale
	**
	*************************** **** **** **** ********/

	private void loadFromFinale (Document doc, char symbol, short font, short style, short size, boolean flipped)
		{
		// Resolves one glyph, given as a symbol and a font number, into an element, an optional
		// second element, a name, a parent block and a posadd, and stores them on the main or
		// flipped side. It returns early without touching that side if the font fails to load, if
		// a MusicChar lookup returns null, or if the font is of none of the handled kinds. The
		// style and size arguments are not read.
		try
			{
			FontInfo fontInfo = new FontInfo(this.pdk, this.version);
			if (!fontInfo.load(font))
				return;
			String fontName = fontInfo.getFontName();
			String name = "";
			String parent = null;
			Element el = null;
			Element el2 = null;
			short val = 0;

			// Font kinds are tested in a fixed order and the first match wins: music-text font,
			// then the one font named by strings[32], then text font, then music font.
			if (fontInfo.isMusicTextFont())
				{
				MusicChar mChar = MusicChar.createFromMusicText(this.pdk, doc, symbol, fontName, this.version);
				if (mChar == null)
					return;
				name = mChar.getName();
				parent = mChar.getParent();
				el = mChar.getElement();
				el2 = mChar.getElement2();
				if (el != null)
					val = (short) (-36 - this.definition.getXoffset());
				}
			else if (fontName.equals(strings[32]))
				{
				// Only 'N' and 'm' map to elements in this font. Any other symbol leaves the name
				// empty and the element null, and these values are still stored on the chosen side
				// below.
				switch (symbol)
					{
					case 'N':
						name = strings[36];
						parent = TECHNICAL;
						el = doc.createElement(strings[36]);
						el2 = null;
						break;
					case 'm':
						name = strings[30];
						parent = TECHNICAL;
						el = doc.createElement(strings[30]);
						el2 = null;
						break;
					}
				}
			else if (fontInfo.isTextFont())
				{
				MusicChar mChar = MusicChar.createFromText(this.pdk, doc, symbol, fontName, this.version);
				// When the text character has no MusicXML mapping, it falls back to a text element
				// holding the character itself, placed in the articulations block.
				if (mChar.getElement() == null)
					{
					name = strings[37];
					parent = ARTICULATIONS;
					el = DomTools.createTextElement(doc, strings[37], Character.toString(symbol));
					el2 = null;
					}
				else
					{
					name = mChar.getName();
					parent = mChar.getParent();
					el = mChar.getElement();
					el2 = mChar.getElement2();
					}
				if (el != null)
					val = (short) posadds.get(symbol);
				}
			else if (fontInfo.isMusicFont())
				{
				MusicChar mChar = MusicChar.create(this.pdk, doc, symbol, fontName, this.version);
				if (mChar == null)
					return;
				name = mChar.getName();
				parent = mChar.getParent();
				el = mChar.getElement();
				el2 = mChar.getElement2();
				// add a second element of the same name if there is none
				if (name.equals(strings[7]) && el2 == null)
					{
					el2 = doc.createElement(strings[7]);
					el2.setAttribute(strings[26], strings[34]);
					}
				// A table entry takes precedence. The font-specific adjustments below run only for
				// symbols missing from the table, and only when the glyph resolved to a name.
				if (posadds.containsKey(symbol))
					{
					val = (short) posadds.get(symbol);
					}
				else if (name.length() > 0)
					{
					// look for known nonstandard articulations (specific to a font)
					switch (symbol)
						{
						case 'T':
							if (!fontInfo.getFontName().equals(strings[35]))
								break;
							val = 0;
							break;
						case 'g':
							// Starting from 0, this gives the negated x offset; for example, an x
							// offset of 12 gives -12.
							val -= this.definition.getXoffset();
							break;
						default:
							break;
						}
					// These per-font switches run after the switch above, so a match here
					// overwrites any value set there.
					if (fontInfo.getFontName().equals(strings[33]) ||
							fontInfo.getFontName().equals(strings[29]))
						{
						switch (symbol)
							{
							case '\u0089':
							case '\u008a':
								val = -3;
								break;
							case '\u00ab':
							case '\u00d8':
								val = 9;
								break;
							default:
								break;
							}
						}
					else if (fontInfo.getFontName().equals(strings[28]))
						{
						switch (symbol)
							{
							case 'D':
							case 'd':
								val = -3;
								break;
							case '\u00da':
								val = 0;
								break;
							default:
								break;
							}
						}
					else if (fontInfo.getFontName().equals(strings[35]))
						{
						switch (symbol)
							{
							case 'k':
							case '\u0092':
							case '\u00fc':
								val = -3;
								break;
							case '\u00a1':
								val = -1;
								break;
							case '\u00ae':
								val = 0;
								break;
							default:
								break;
							}
						}
					else if (fontInfo.getFontName().equals(strings[31]))
						{
						switch (symbol)
							{
							case '^':
							case 'v':
								val = 0;
								break;
							case '\u00a9':
								val = 0;
								break;
							case '\u00f0':
							case '\u00fb':
								val = -3;
								break;
							case '\u00fd':
								val = 0;
								break;
							default:
								break;
							}
						}
					}
				} // if music font
			else
				return;

			// The early return keeps the main fields untouched when the flipped glyph is loaded,
			// so the two sides stay independent.
			if (flipped)
				{
				this.flippedElement = el;
				this.flippedElement2 = el2;
				this.flippedParent = parent;
				this.flippedName = name;
				this.flippedPosadd = val;
				return;
				}
			this.mainElement = el;
			this.mainElement2 = el2;
			this.mainParent = parent;
			this.mainName = name;
			this.mainPosadd = val;
			}
		catch (Exception err)
			{
			throw new DoletRuntimeException(err, strings[27]);
			}
		}

	/***************************************************************************
	**
	** isCopyHorizontal
	**
	*************************** **** **** **** ********/
	public boolean isCopyHorizontal ()
		{
		// False when the last load failed and left the definition null; otherwise true only when
		// both iterant flags are set.
		if (this.definition == null)
			return false;
		return this.definition.isImrkIterant() && this.definition.isHorzIterant();
		}
	
	/***************************************************************************
	**
	** loadFromFinale
	**
	*************************** **** **** **** ********/
	public void loadFromFinale (Document doc, short cmper)
		{
		// Loads definition cmper and resolves both its glyphs. All glyph state is cleared first,
		// so an instance can be reused: a failed load, a no-print definition, or a shape that is
		// not all text leaves the affected side empty rather than holding data from an earlier
		// call.
		try
			{
			//
			// initialize
			//
			this.mainElement = null;
			// Main name and parent are reset to an empty string, while the flipped ones below are
			// reset to null.
			this.mainElement2 = null;
			this.mainParent = "";
			this.mainName = "";
			this.mainPosadd = 0;
			this.mainIsShapeText = false;
			this.mainShapeDirection = null;
			this.mainShapeNotations = null;
			this.flippedElement = null;
			this.flippedElement2 = null;
			this.flippedParent = null;
			this.flippedName = null;
			this.flippedPosadd = 0;
			this.flippedIsShapeText = false;
			this.flippedShapeDirection = null;
			this.flippedShapeNotations = null;
			//
			// load articulation
			//
			this.number = cmper;
			// The number is assigned before the load, so it holds cmper even when the load fails.
			// On failure the definition becomes null, and createDetail or
			// createDefinition-dependent callers must check getDefinition first.
			this.definition = new ArticulationDefinition(this.pdk);
			if (!this.definition.load(cmper))
				{
				this.definition = null;
				return;
				}
			// omit this one
			if (this.definition.isNoPrint())
				return;
			//
			// load the main character
			//
			if (!this.definition.isMainIsShape())
				{
				// The symbol number from the definition is narrowed to a char before the glyph
				// lookup.
				short font = this.definition.getMainFont();
				char symbol = (char) this.definition.getMainSymbol();
				short size = this.definition.getMainSize();
				loadFromFinale(doc, symbol, font, this.definition.getMainEfx(),
						size, false);
				}
			else
				{
				// A shape is used only if it loads and consists only of text. MusicText then
				// produces a direction and a notations element that loadXml clones later, and any
				// other shape leaves the main side without elements.
				Shape shape = new Shape(this.pdk);
				if (shape.load(this.definition.getMainShape()))
					if (shape.isAllText())
						{
						this.mainIsShapeText = true;
						MusicText mt = new MusicText(this.pdk, this.version);
						mt.createXml(doc, shape);
						this.mainShapeDirection = mt.getDirection();
						this.mainShapeNotations = mt.getNotations();
						}
				}
			//
			// load the flipped character
			//
			if (!this.definition.isFlippedIsShape())
				{
				// The flipped glyph is resolved in the same way and stored on the flipped side.
				short font = this.definition.getFlippedFont();
				char symbol = (char) this.definition.getFlippedSymbol();
				short size = this.definition.getFlippedSize();
				loadFromFinale(doc, symbol, font, this.definition.getFlippedEfx(),
						size, true);
				}
			else
				{
				// Flipped shapes follow the same rule as main shapes: only all-text shapes produce
				// elements.
				Shape shape = new Shape(this.pdk);
				if (shape.load(this.definition.getFlipShape()))
					if (shape.isAllText())
						{
						this.flippedIsShapeText = true;
						MusicText mt = new MusicText(this.pdk, this.version);
						mt.createXml(doc, shape);
						this.flippedShapeDirection = mt.getDirection();
						this.flippedShapeNotations = mt.getNotations();
						}
				}
			}
		catch (Exception err)
			{
			throw new DoletRuntimeException(err, strings[25]);
			}
		}

	/***************************************************************************
	**
	** loadXml
	**
	*************************** **** **** **** ********/
	public void loadXml (Element parentEl, int staffNumber, int voice, String placement)
		{
		// Adds this articulation to the output tree under parentEl. Directions go to parentEl's
		// grandparent, inserted before its last child, so parentEl must be at least two levels
		// deep. Outside the shape-text case, the element chosen by the flipped flag must be
		// non-null, because it is cloned without a check. The work runs in three stages: the
		// shape-text shortcut, rewrites of special tags, and then placement by parent block.
		try
			{
			//
			// if it is shape, just stick it in the notations
			//
			if ((this.mainIsShapeText && !this.flipped) || (this.flippedIsShapeText && this.flipped))
				{
				// For shape text, the stored direction is cloned and given a staff number and
				// position. The position is in rounded units, the EVPU value divided by
				// Position.defaultEvpuFactor, and it includes a default-y only when useDefaultY is
				// set.
				Element direction = this.flipped ? this.flippedShapeDirection : this.mainShapeDirection;
				Element notations = this.flipped ? this.flippedShapeNotations : this.mainShapeNotations;
				if (direction != null)
					{
					Element newDirection = (Element) direction.cloneNode(true);
					DomTools.appendStaff(newDirection, staffNumber); // staff number
					int relX = (int) Math.round(this.relXevpus / Position.defaultEvpuFactor);
					int defY = (int) Math.round(this.defaultYevpus / Position.defaultEvpuFactor);
					if (this.useDefaultY)
						{
						DomTools.addDirectionPosition(newDirection, relX, defY, false);
						}
					else
						{
						DomTools.addDirectionXPosition(newDirection, relX, false);
						}
					Element parentNote = (Element)parentEl.getParentNode().getParentNode();
					// By the DOM rule, when the grandparent has no children the reference node is
					// null and the direction is simply appended.
					parentNote.insertBefore(newDirection, parentNote.getLastChild());
					}
				if (notations != null)
					{
					// Only element children of the stored notations are copied, each cloned
					// straight into parentEl; text and comment nodes are skipped.
					NodeList elements = notations.getChildNodes();
					for (int e = 0, len = elements.getLength(); e < len; e++)
						if (elements.item(e).getNodeType() == Node.ELEMENT_NODE)
							{
							Element notation = (Element) elements.item(e);
							parentEl.appendChild(notation.cloneNode(true));
							}
					}
				return;
				}
			//
			// parameters
			//
			Element element = getElement(); // MusicXml-element representing main font
			Element element2 = getElement2(); // MusicXml-element representing 2nd font
			String parent = getParent(); // name of the parent block
			String name = getName(); // name of the music character
			Document doc = parentEl.getOwnerDocument(); // XML DOM
			// The stored template is cloned so it never becomes attached to a tree and can be
			// reused on every call.
			Element newEl = (Element) element.cloneNode(true); // copy used to create the XML
			// ORNAMENTS is assigned strings[18] in the static initializer, so this finds an
			// existing ornaments block by that name.
			Element articElement = DomTools.getFirstChild(parentEl, strings[18]); // same name as ORNAMENTS
			boolean createArtics = false;
			boolean bypassRelativeX = false;
			String newEl_name = newEl.getTagName();

			//
			// transform special cases
			//
			if (newEl_name.equals(strings[15]) && relXevpus >= 72)
				{
				// When the tag is strings[15] and the relative x is at least 72 EVPUs, a fresh,
				// empty strings[17] element replaces the clone and no relative x is written. For
				// example, 72 triggers the swap and 71 does not. newEl_name keeps the old tag.
				newEl = doc.createElement(strings[17]);
				bypassRelativeX = true;
				}
			else if (newEl_name.equals(strings[11]))
				{
				// A strings[11] element keeps its content but gets no relative x.
				bypassRelativeX = true;
				}
			else if (name.equals(strings[21]))
				{
				// The glyph named strings[21] is replaced by an empty strings[16] element and
				// forced into the articulations block. newEl_name is updated, so the later tag
				// checks see the new tag.
				newEl = doc.createElement(strings[16]);
				parent = ARTICULATIONS;
				newEl_name = strings[16];
				}

			//
			// add the component
			//
			if (parent.equals(NOTATIONS))
				{
				// Notation children go straight into parentEl with the given placement. A
				// strings[9] element also gets attribute strings[12] set to the staff number when
				// that number is positive. Relative x and default-y are written only when there is
				// no second element, and the second element receives only a placement.
				DomTools.setPlacement(newEl, placement);
				if (newEl_name.equals(strings[9])
						&& staffNumber > 0)
					newEl.setAttribute(strings[12], Integer.toString(staffNumber));
				parentEl.appendChild(newEl);
				if (element2 == null)
					{
					if (!bypassRelativeX)
						DomTools.addRelativeX(newEl, this.relXevpus, 24);
					if (this.useDefaultY)
						DomTools.addDefaultY(newEl, this.defaultYevpus);
					}
				if (element2 == null)
					return;
				// append second element
				newEl = (Element) element2.cloneNode(true);
				DomTools.setPlacement(newEl, placement);
				parentEl.appendChild(newEl);
				return;
				}
			else if (parent.equals(DIRECTION_TYPE) || parent.equals(METRONOME)
					|| parent.equals(OTHER_DIRECTION))
				{
				// the direction is inserted before the last child of the grandparent
				Element parentNote = (Element) parentEl.getParentNode().getParentNode();
				// A new direction element is built with the placement on the direction itself, and
				// each element gets its own direction-type wrapper, so a two-element glyph yields
				// two wrappers.
				Element direction = doc.createElement(strings[20]);
				DomTools.setPlacement(direction, placement);
				Element dirType = doc.createElement(DIRECTION_TYPE);
				dirType.appendChild(newEl);
				direction.appendChild(dirType);
				if (element2 != null)
					{
					newEl = (Element) element2.cloneNode(true);
					dirType = doc.createElement(DIRECTION_TYPE);
					dirType.appendChild(newEl);
					direction.appendChild(dirType);
					}
				// Relative x is converted to direction units by dividing by
				// Position.defaultEvpuFactor and rounding, and it is 0 when bypassed. With
				// useDefaultY both positions are written, even a zero x. Without it, x alone is
				// written, or nothing when bypassed.
				int relX = 0;
				if (!bypassRelativeX)
					relX = (int) Math.round(this.relXevpus / Position.defaultEvpuFactor);
				int defY = (int) Math.round(this.defaultYevpus / Position.defaultEvpuFactor);
				if (this.useDefaultY)
					{
					DomTools.addDirectionPosition(direction, relX, defY, false);
					}
				else
					{
					if (!bypassRelativeX)
						DomTools.addDirectionXPosition(direction, relX, false);
					}
				// The staff child normally carries staffNumber. A single-element strings[14] tag
				// in voice 2 gets staff 2 instead; for example, staffNumber 1 with voice 2 yields
				// 2. No staff child is written when staffNumber is 0 or below.
				if (staffNumber > 0)
					{
					Element staff = null;
					if (newEl_name.equals(strings[14])
							&& element2 == null && voice == 2)
						{
						staff = DomTools.createTextElement(doc, strings[10], 2);
						}
					else
						{
						staff = DomTools.createTextElement(doc, strings[10], staffNumber);
						}
					direction.appendChild(staff);
					}
				// The direction goes before the grandparent's last child, the same spot as
				// shape-text directions.
				parentNote.insertBefore(direction, parentNote.getLastChild());
				return;
				}
			else if (parent.equals(ACCIDENTAL_MARK))
				{
				// An accidental mark with no ornaments block yet is held as a copy in
				// accidentalMark, and a later call that creates an ornaments block appends it. No
				// placement or offsets are applied to accidental marks.
				if (articElement == null)
					{
					this.accidentalMark = (Element)newEl.cloneNode(true);
					return;
					}
				articElement.appendChild(newEl);
				return;
				}
			else if (parent.equals(OTHER_ORNAMENT))
				{
				// Other ornaments join the existing ornaments block or a newly created one. Only a
				// newly created block is attached to parentEl and receives the held accidental
				// mark, which is then cleared so it is added only once.
				if (articElement == null)
					{
					articElement = doc.createElement(ORNAMENTS);
					createArtics = true;
					}
				articElement.appendChild(newEl);
				if (!createArtics)
					return;
				parentEl.appendChild(articElement);
				if (this.accidentalMark != null)
					{
					articElement.appendChild(this.accidentalMark);
					this.accidentalMark = null;
					}
				createArtics = false;
				return;
				}
			else if (parent.equals(DYNAMICS))
				{
				// A new dynamics wrapper is created on every call, and placement and positions go
				// on the wrapper rather than on the child. The relative-x call here passes 12
				// where the notation and articulation paths pass 24.
				Element dynamics = doc.createElement(DYNAMICS);
				DomTools.setPlacement(dynamics, placement);
				if (!bypassRelativeX)
					DomTools.addRelativeX(dynamics, this.relXevpus, 12);
				if (this.useDefaultY)
					DomTools.addDefaultY(dynamics, this.defaultYevpus);
				dynamics.appendChild(newEl);
				parentEl.appendChild(dynamics);
				return;
				}
			else if (parent.equals(ARTICULATIONS))
				{
				// Articulations reuse parentEl's first block of that name or create one.
				// checkPositionArtics may swap the tag according to the sign of the relative x.
				// The placement check below still uses the tag name from before any swap.
				Element techArtics = DomTools.getFirstChild(parentEl, parent);
				if (techArtics == null)
					techArtics = doc.createElement(parent);
				newEl = checkPositionArtics(newEl, newEl_name, this.relXevpus);
				if (!newEl_name.equals(strings[19]))
					DomTools.setPlacement(newEl, placement);
				if (element2 == null)
					{
					if (!bypassRelativeX)
						DomTools.addRelativeX(newEl, this.relXevpus, 24);
					if (this.useDefaultY)
						DomTools.addDefaultY(newEl, this.defaultYevpus);
					}
				techArtics.appendChild(newEl);
				if (element2 != null)
					{
					newEl = (Element) element2.cloneNode(true);
					DomTools.setPlacement(newEl, placement);
					techArtics.appendChild(newEl);
					}
				// Appending a block that is already a child moves it to the end of parentEl under
				// DOM rules, so reused and new blocks both end up last.
				parentEl.appendChild(techArtics);
				return;
				}
			//
			// do default placement
			//
			Element finaleEl = DomTools.getFirstOfAll(parentEl, parent);
			if (finaleEl == null)
				{
				finaleEl = doc.createElement(parent);
				if (parent.equals(ORNAMENTS))
					createArtics = true;
				}
			if (!newEl_name.equals(strings[11]))
				DomTools.setPlacement(newEl, placement);
			// A strings[7] glyph always gets relative x with 12, even when bypassRelativeX is set,
			// and its second element uses relXevpus2. Other glyphs use 24 unless bypassed.
			if (name.equals(strings[7]))
				DomTools.addRelativeX(newEl, this.relXevpus, 12);
			else
				{
				if (!bypassRelativeX)
					DomTools.addRelativeX(newEl, this.relXevpus, 24);
				}
			if (this.useDefaultY)
				DomTools.addDefaultY(newEl, this.defaultYevpus);
			finaleEl.appendChild(newEl);
			if (element2 != null)
				{
				newEl = (Element) element2.cloneNode(true);
				DomTools.setPlacement(newEl, placement);
				if (name.equals(strings[7]))
					DomTools.addRelativeX(newEl, this.relXevpus2, 12);
				finaleEl.appendChild(newEl);
				}
			// The held accidental mark goes only into a block created in this call, never into one
			// that already existed.
			if (createArtics)
				{
				if (this.accidentalMark != null)
					{
					finaleEl.appendChild(this.accidentalMark);
					this.accidentalMark = null;
					}
				createArtics = false;
				}
			// Both branches append finaleEl, which moves an existing block to the end or attaches
			// a new one.
			if (parent.equals(ORNAMENTS))
				{
				newEl = (Element) parentEl.appendChild(finaleEl);
				return;
				}

			parentEl.appendChild(finaleEl);
			}
		catch (Exception err)
			{
			throw new DoletRuntimeException(err, strings[13]);
			}
		}

	/*************************** **** **** **** ********
	**
	** createDetail
	**
	*************************** **** **** **** ********/
	public ArticulationDetail createDetail (int staff,
		String placement, String exposedDefaultPlacement,
		int horizontalPlacement, int verticalPlacement)
		{
		// Builds the per-note detail for this definition on the given staff, and returns null when
		// the detail cannot be created. It always uses the main name and posadd, whatever the
		// flipped flag says. The definition must be loaded, because its placement and offsets are
		// read without a null check.
		try
			{
			String name = this.mainName;
			short posadd = this.mainPosadd;
			//
			// note placement
			//
			boolean reversed = isReversed(placement, exposedDefaultPlacement);
			ArticulationDetail art = new ArticulationDetail(this.pdk);
			art.setImrkdef(this.number);
			short noteadd = 0;
			// The vertical base is the definition's default vertical position, negated for below
			// placement; for example, 16 becomes -16.
			if (this.definition.getPlacement() == Placement.BELOW)
				{
				noteadd = (short) - this.definition.getDefVertPos();
				}
			else
				{
				noteadd = this.definition.getDefVertPos();
				}
			//
			// horizontal placement
			//
			if (horizontalPlacement == 0)
				{
				// With a horizontal placement of 0 the glyph posadd is used as is. Otherwise the x
				// offset is removed and the placement added: posadd 2, horizontalPlacement 30 and
				// x offset 12 give 20.
				art.setPosadd(posadd);
				}
			else
				{
				art.setPosadd((short) (posadd + horizontalPlacement - this.definition.getXoffset()));
				}
			// Two named glyphs override the computed vertical values. strings[9] gets noteadd -7
			// and lonoadd -31. strings[7] gets posadder 41 and noteadd and lonoadd of 48.
			if (name.equals(strings[9]))
				{
				noteadd = -7;
				art.setLonoadd((short) -31);
				}
			else if (name.equals(strings[7]))
				{
				art.setPosadder((short) 41);
				noteadd = 48;
				art.setLonoadd((short) 48);
				}
			//
			// reverse value
			//
			if (reversed)
				{
				// When reversed, except for strings[9], noteadd and lonoadd are negated and pushed
				// 100 further from zero: 48 becomes -148 and -16 becomes 116, while 0 stays 0.
				if (!name.equals(strings[9]))
					{
					noteadd = (short) - noteadd;
					if (noteadd < 0)
						{ noteadd -= 100;
						}
					if (noteadd > 0)
						{ noteadd += 100;
						}
					art.setLonoadd((short) - art.getLonoadd());
					if (art.getLonoadd() < 0)
						{
						art.setLonoadd((short) (art.getLonoadd() - 100));
						}
					else if (art.getLonoadd() > 0)
						{
						art.setLonoadd((short) (art.getLonoadd() + 100));
						}
					}
				}
			//
			// vertical placement
			//
			if (verticalPlacement == 0)
				{
				// Vertical placement works like horizontal placement: noteadd 16,
				// verticalPlacement 40 and y offset -4 give 60.
				art.setNoteadd(noteadd);
				}
			else
				{
				art.setNoteadd((short) (noteadd + verticalPlacement - this.definition.getYoffset()));
				}
			// The detail is created for the staff with -1 as the second argument, and a failed
			// create returns null rather than throwing.
			if (!art.create(staff, (short) -1))
				return null;
			return art;
			}
		catch (Exception err)
			{
			throw new DoletRuntimeException(err, strings[8]);
			}
		}

	/*************************** **** **** **** ********
	**
	** createDefinition
	**
	*************************** **** **** **** ********/
	public boolean createDefinition(String name, DefaultFontPrefs fontPrefs,
	Version version)
		{
		// Creates and saves a new definition for a named symbol. Music fonts accept any name. A
		// text font is accepted only when the name starts with strings[40] or strings[39], and any
		// other font is refused. The name must then be known as a music symbol or a text symbol,
		// otherwise the result is false. Only the music-symbol branch sets symbol, so the
		// positioning switch leaves text-symbol definitions untouched.
		try
			{
			String fontName = fontPrefs.getFontName();
			// The else binds to the inner if: a font that is not a music font returns false unless
			// it is a text font and the name carries one of the two prefixes.
			if (!FontInfo.isMusicFont(this.pdk, fontName))
				if (!com.talvovia.fonttools.FinaleFont.isTextFont(this.pdk, fontName))
					return false;
				else if (name.indexOf(strings[40]) != 0 && name.indexOf(strings[39]) != 0)
					return false;
			//
			// create a definition in the articulation window so we can
			// have positioning information
			//
			short symbol = 0;
				{ // artic
				// A music-symbol definition uses the preference font and size on both sides, with
				// automatic horizontal and vertical placement.
				if (MusicChar.hasSymbol(name))
					{
					this.definition = new ArticulationDefinition(this.pdk);
					// set font
					this.definition.setSizeFontMain(SizeFont.set(fontPrefs.getSize(), fontPrefs.getFont()));
					this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
					// music character
					short c = (short) MusicChar.getSymbol(name);
					// symbol keeps the original code for the positioning switch, while c may be
					// remapped below for the font actually used.
					symbol = c;
					// Codes above 255 do not fit a single-byte glyph. Font strings[28] uses its
					// own mapping when it has one; otherwise the font switches to strings[35],
					// unless it is already that font, and the jazz code is used.
					if (c > 255)
						{
						if (fontName.equals(strings[28]) && MusicChar.hasGoldenAgeSymbol(name))
							c = (short) MusicChar.getGoldenAgeSymbol(name);
						else
							{
							if (!fontName.equals(strings[35]))
								{
								this.definition.setSizeFontMain(SizeFont.set(fontPrefs.getSize(),
										FontInfo.fontNameToNum(this.pdk, this.version, strings[35])));
								this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
								}
							c = (short) MusicChar.getJazzSymbol(name);
							}
						}
					else if ((c == 109 || c == 126) && fontName.equals(strings[35]))
						{
						// In font strings[35], codes 109 and 126 trade places; for example, 109 is
						// stored as 126.
						c = (short) (c == 109 ? 126 : 109);
						}
					// set characters and styles
					this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), c));
					this.definition.setEfxSymbolFlipped(this.definition.getEfxSymbolMain());
					this.definition.setAutoHorz(true);
					this.definition.setAutoVert(true);
					// Posadd and parent are looked up by the remapped code c, while the switch
					// below uses the original symbol.
					this.mainPosadd = (short) posadds.get(c);
					this.mainParent = MusicChar.getParent(c);
					// create assigns the cmper that becomes this object's number. The switch then
					// adjusts the definition further, and the save at the end stores the result.
					this.definition.create((short) -1);
					this.number = this.definition.getCmper();
					}
				else if (MusicChar.hasTextSymbol(name))
					{
					short c = (short) MusicChar.getTextSymbol(name);
					// Text symbols take their font and size from default font prefs record 8, but
					// their style still comes from fontPrefs. They are placed outside the staff at
					// vertical position 12.
					DefaultFontPrefs styleFontPrefs = new DefaultFontPrefs(this.pdk, this.version);
					styleFontPrefs.load((short) 8);
					this.definition = new ArticulationDefinition(this.pdk);
					// set font
					this.definition.setSizeFontMain(SizeFont.set(styleFontPrefs.getSize(),
							styleFontPrefs.getFont()));
					this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
					// set characters and styles
					this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), c));
					this.definition.setEfxSymbolFlipped(this.definition.getEfxSymbolMain());
					this.definition.setAutoHorz(true);
					this.definition.setAutoVertMode((short) 2);
					this.definition.setAvoidStaffLines(true);
					this.definition.setOutsideStaff(true);
					this.definition.setDefVertPos((short) 12);
					this.mainPosadd = (short) posadds.get(c);
					this.mainParent = MusicChar.getParent(c);
					this.definition.create((short) -1);
					this.number = this.definition.getCmper();
					}
				else
					return false;
				//
				// set the positioning based on the original music symbol
				//
				switch (symbol)
					{
					// The per-symbol adjustments run only for music symbols. Each case sets
					// offsets, vertical mode, staff avoidance and playback values for one original
					// code, and codes without a case keep the defaults set above.
					case 33:
					case 64:
					case 190:
						this.definition.setAutoVertMode((short) 1);
						this.definition.setDefVertPos((short) -48);
						this.definition.setXoffset((short) 12);
						this.definition.setX2offset((short) -12);
						// The three codes share the settings above and differ only in y offsets:
						// -12 and -16 for 33, -16 and -20 for 64, and -24 and -32 for 190.
						if (symbol == 33)
							{
							this.definition.setYoffset((short) -12);
							this.definition.setY2offset((short) -16);
							}
						else if (symbol == 64)
							{
							this.definition.setYoffset((short) -16);
							this.definition.setY2offset((short) -20);
							}
						else
							{
							this.definition.setYoffset((short) -24);
							this.definition.setY2offset((short) -32);
							}
						break;
					case 34:
						this.definition.setAutoHorz(false);
						this.definition.setOutsideStaff(true);
						this.definition.setAutoVertMode((short) 2);
						this.definition.setDefVertPos((short) 12);
						this.definition.setXoffset((short) 36);
						this.definition.setYoffset((short) -36);
						break;
					case 43:
						this.definition.setAvoidStaffLines(true);
						this.definition.setDefVertPos((short) 23);
						break;
					case 44:
						this.definition.setAutoHorz(false);
						this.definition.setOutsideStaff(true);
						this.definition.setAutoVertMode((short) 2);
						this.definition.setDefVertPos((short) 36);
						this.definition.setXoffset((short) 24);
						this.definition.setYoffset((short) 8);
						break;
					case 45:
						// The inside-slur flag is set only when the version is at least FIN_2K2.
						if (version.GE(Version.FIN_2K2))
							this.definition.setInsideSlur(true);
						this.definition.setAvoidStaffLines(true);
						this.definition.setDefVertPos((short) 13);
						this.definition.setY2offset((short) 16);
						this.definition.setPlay(true);
						this.definition.setDurPercent(true);
						this.definition.setDurBotNote((short) 105);
						this.definition.setDurTopNote((short) 105);
						break;
					case 46:
						if (version.GE(Version.FIN_2K2))
							this.definition.setInsideSlur(true);
						this.definition.setAvoidStaffLines(true);
						this.definition.setDefVertPos((short) 16);
						this.definition.setYoffset((short) -4);
						this.definition.setY2offset((short) -4);
						this.definition.setPlay(true);
						this.definition.setDurPercent(true);
						this.definition.setDurBotNote((short) 40);
						this.definition.setDurTopNote((short) 40);
						break;
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
						this.definition.setAutoVertMode((short) 2);
						this.definition.setDefVertPos((short) 14);
						break;
					case 62:
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 14);
						this.definition.setYoffset((short) -4);
						this.definition.setY2offset((short) -23);
						this.definition.setPlay(true);
						this.definition.setAmpPercent(true);
						this.definition.setAmpBotNote((short) 125);
						this.definition.setAmpTopNote((short) 125);
						break;
					case 72:
						// Code 72 is stored as glyph 73 in the strings[41] font at size 12 on both
						// sides. Its mainPosadd is forced to 0, overriding the table lookup above.
						this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), (short) 73));
						this.definition.setEfxSymbolFlipped(this.definition.getEfxSymbolMain());
						this.definition.setSizeFontMain(SizeFont.set((short) 12, FontInfo.fontNameToNum(this.pdk, this.version, strings[41])));
						this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
						this.definition.setAutoVert(false);
						this.definition.setXoffset((short) -36);
						this.definition.setYoffset((short) -36);
						this.definition.setPlay(true);
						this.definition.setStartBotNote((short) -256);
						this.mainPosadd = 0;
						break;
					case 73:
					case 105:
					case 233:
						this.definition.setAutoVertMode((short) 2);
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 48);
						this.definition.setYoffset((short) 10);
						this.definition.setY2offset((short) 10);
						break;
					case 76:
						// Here the size-font value is packed with pdk.makeTwoByte, font number
						// first and size second, instead of with SizeFont.set.
						this.definition.setSizeFontMain(this.pdk.makeTwoByte(
							FontInfo.fontNameToNum(this.pdk, this.version, strings[41]), (short) 12));
						this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
						this.definition.setAutoVert(false);
						this.definition.setXoffset((short) -36);
						this.definition.setYoffset((short) -36);
						this.definition.setPlay(true);
						this.definition.setStartTopNote((short) -256);
						this.mainPosadd = 0;
						break;
					case 77:
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 36);
						this.definition.setYoffset((short) -13);
						this.definition.setY2offset((short) -13);
						break;
					case 84:
						if (fontName.equals(strings[35]))
							this.definition.setSizeFontMain(SizeFont.set(fontPrefs.getSize(),
								FontInfo.fontNameToNum(this.pdk, this.version, strings[33])));
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 48);
						this.definition.setYoffset((short) 10);
						break;
					case 85:
						this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 117));
						this.definition.setOutsideStaff(true);
						this.definition.setBelowSymbol(true);
						this.definition.setDefVertPos((short) 23);
						break;
					case 94:
						// The flipped glyph is packed with the symbol code first and the style
						// second, the same packing used for codes 172, 248 and 249.
						this.definition.setEfxSymbolFlipped(this.pdk.makeTwoByte((short) 118, fontPrefs.getEfx()));
						this.definition.setOutsideStaff(true);
						this.definition.setBelowSymbol(true);
						this.definition.setDefVertPos((short) 16);
						this.definition.setYoffset((short) -8);
						this.definition.setY2offset((short) -32);
						break;
					case 103:
						this.definition.setAutoVert(false);
						this.definition.setImrkIterant(true);
						this.definition.setOutsideStaff(true);
						this.definition.setXoffset((short) -36);
						this.definition.setYoffset((short) -36);
						this.definition.setPlay(true);
						this.definition.setStartBotNote((short) -256);
						this.mainPosadd = 0;
						break;
					case 109:
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 36);
						this.definition.setYoffset((short) -13);
						this.definition.setY2offset((short) -13);
						break;
					case 111:
						this.definition.setAvoidStaffLines(true);
						this.definition.setDefVertPos((short) 14);
						break;
					case 137:
						// Code 137 picks its main and flipped glyphs per font. For any font not
						// listed, it switches both sides to the strings[33] font with flipped
						// glyph 138. mainPosadd is set to -1 whatever the font.
						if (fontName.equals(strings[33]) || fontName.equals(strings[29]))
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 138));
						else if (fontName.equals(strings[35]))
							{
							this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), (short) 146));
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 252));
							}
						else if (fontName.equals(strings[31]))
							{
							this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), (short) 240));
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 251));
							}
						else if (fontName.equals(strings[28]))
							{
							this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), (short) 68));
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 100));
							}
						else
							{
							this.definition.setSizeFontMain(SizeFont.set(fontPrefs.getSize(),
								FontInfo.fontNameToNum(this.pdk, this.version, strings[33])));
							this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 138));
							}
						this.definition.setOutsideStaff(true);
						this.definition.setY2offset((short) -30);
						this.definition.setPlay(true);
						this.definition.setAmpPercent(true);
						this.definition.setAmpBotNote((short) 125);
						this.definition.setAmpTopNote((short) 125);
						this.mainPosadd = -1;
						break;
					case 169:
					case 253:
						this.definition.setSizeFontMain(SizeFont.set(fontPrefs.getSize(),
							FontInfo.fontNameToNum(this.pdk, this.version, strings[31])));
						this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
						this.definition.setAutoVertMode((short) 2);
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 16);
						this.definition.setXoffset((short) 8);
						this.definition.setX2offset((short) 8);
						break;
					case 171:
						// Code 171 follows the same per-font pattern with its own glyph codes, and
						// also ends with mainPosadd -1.
						if (fontName.equals(strings[33]) || fontName.equals(strings[29]))
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 226));
						else if (fontName.equals(strings[31]))
							{
							this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), (short) 94));
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 118));
							}
						else if (fontName.equals(strings[38]))
							{
							this.definition.setEfxSymbolMain(EfxSymbol.set(fontPrefs.getEfx(), (short) 100));
							}
						else
							{
							this.definition.setSizeFontMain(SizeFont.set(fontPrefs.getSize(),
								FontInfo.fontNameToNum(this.pdk, this.version, strings[33])));
							this.definition.setSizeFontFlipped(this.definition.getSizeFontMain());
							this.definition.setEfxSymbolFlipped(EfxSymbol.set(fontPrefs.getEfx(), (short) 226));
							}
						this.definition.setOutsideStaff(true);
						this.definition.setAvoidStaffLines(true);
						this.definition.setDefVertPos((short) 16);
						this.definition.setYoffset((short) -8);
						this.definition.setY2offset((short) -32);
						this.definition.setPlay(true);
						this.definition.setDurPercent(true);
						this.definition.setDurBotNote((short) 30);
						this.definition.setDurTopNote((short) 30);
						this.mainPosadd = -1;
						break;
					case 172:
						this.definition.setEfxSymbolFlipped(this.pdk.makeTwoByte((short) 232, fontPrefs.getEfx()));
						this.definition.setOutsideStaff(true);
						this.definition.setBelowSymbol(true);
						this.definition.setDefVertPos((short) 16);
						this.definition.setYoffset((short) -8);
						this.definition.setY2offset((short) -34);
						break;
					case 178:
						this.definition.setOutsideStaff(true);
						this.definition.setAutoVertMode((short) 2);
						this.definition.setDefVertPos((short) 12);
						break;
					case 179:
						this.definition.setOutsideStaff(true);
						this.definition.setAutoVertMode((short) 2);
						this.definition.setDefVertPos((short) 12);
						break;
					case 181:
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 36);
						this.definition.setYoffset((short) -13);
						this.definition.setY2offset((short) -13);
						break;
					case 217:
						this.definition.setAutoHorz(false);
						this.definition.setOutsideStaff(true);
						this.definition.setDefVertPos((short) 36);
						break;
					case 248:
						this.definition.setEfxSymbolFlipped(this.pdk.makeTwoByte((short) 60, fontPrefs.getEfx()));
						if (version.GE(Version.FIN_2K2))
							this.definition.setInsideSlur(true);
						this.definition.setBelowSymbol(true);
						this.definition.setAvoidStaffLines(true);
						this.definition.setDefVertPos((short) 16);
						this.definition.setYoffset((short) -2);
						this.definition.setY2offset((short) -21);
						this.definition.setPlay(true);
						this.definition.setDurPercent(true);
						this.definition.setDurBotNote((short) 75);
						this.definition.setDurTopNote((short) 75);
						break;
					case 249:
						this.definition.setEfxSymbolFlipped(this.pdk.makeTwoByte((short) 223, fontPrefs.getEfx()));
						this.definition.setOutsideStaff(true);
						this.definition.setBelowSymbol(true);
						this.definition.setDefVertPos((short) 19);
						this.definition.setY2offset((short) -35);
						break;
					case 256:
						// Codes from 256 up come only from getSymbol results above 255, the ones
						// remapped to jazz or font-specific glyphs earlier.
						this.definition.setXoffset((short) -70);
						this.definition.setX2offset((short) -70);
						this.definition.setYoffset((short) -50);
						this.definition.setY2offset((short) -50);
						break;
					case 257:
						break;
					case 258:
						this.definition.setXoffset((short) -100);
						this.definition.setX2offset((short) -100);
						this.definition.setYoffset((short) -110);
						this.definition.setY2offset((short) -110);
						break;
					case 259:
						break;
					default:
						break;
					}
				} // artic

			// Nothing before this point is stored beyond what create wrote, so returning before
			// the save would keep the switch's changes in memory only. Only the main name is set
			// on this object; no elements are resolved here.
			this.definition.save();
			this.mainName = name;
			return true;
			}
		catch (Exception err)
			{
			throw new DoletRuntimeException(err, strings[42]);
			}
		}

	/*************************** **** **** **** ********
	**
	** s t r i n g   t a b l e
	**
	*************************** **** **** **** ********/
	private static String strings[] =
		{
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars("")), decodeToString(decodeToChars("")),
			decodeToString(decodeToChars(""))
		};

	/**
	 * decode a String, first step
	 * @param data encoded string
	 * @return the characters of the string
	 */
	private static char[] decodeToChars (String data)
		{
		// Copies the characters of the input. A one-character input gets an extra XOR before the
		// second step.
		char work[] = data.toCharArray();
		if (work.length == 1)
			work[0] ^= 0x4c;
		return work;
		}

	/**
	 * decode characters to a String, second step
	 * @param work characters from decodeToChars
	 * @return the decoded, interned string
	 */
	private static String decodeToString (char[] work)
		{
		// Each character is XORed with one of five masks chosen by its index modulo 5. The result
		// is interned, so strings with equal contents share one instance; all comparisons in this
		// class still use equals.
		for (int i = 0, len = work.length; i < len; i++)
			{
			int mask;
			switch (i % 5)
				{
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 9;
					break;
				case 3:
					mask = 72;
					break;
				default:
					mask = 76;
					break;
				}
			work[i] ^= mask;
			}
		return new String(work).intern();
		}
	
	/***************************************************************************
	**
	** I N I T I A L I Z E
	**
	***************************************************************************/
	static
	{
		// Runs after the strings table is initialized, because static initializers run in textual
		// order and the table is declared above this block; moving the block above the table would
		// leave strings null here.
		ARTICULATIONS = decodeToString(decodeToChars(""));
		TECHNICAL = decodeToString(decodeToChars(""));
		// Sharing strings[18] makes loadXml's lookup of an existing ornaments block and its
		// creation of a new one use the same name.
		ORNAMENTS = strings[18];
		DYNAMICS = decodeToString(decodeToChars(""));
		DIRECTION_TYPE = decodeToString(decodeToChars(""));
		METRONOME = decodeToString(decodeToChars(""));
		NOTATIONS = decodeToString(decodeToChars(""));
		ACCIDENTAL_MARK = decodeToString(decodeToChars(""));
		OTHER_DIRECTION = decodeToString(decodeToChars(""));
		OTHER_ORNAMENT = decodeToString(decodeToChars(""));

		// Keys are character codes and values are posadd offsets. The private loadFromFinale and
		// createDefinition read them, and createDefinition can override a value afterwards for
		// certain symbols.
		posadds.put(33, 2);
		posadds.put(34, 11);
		posadds.put(35, 4);
		posadds.put(42, -5);
		posadds.put(43, 0);
		posadds.put(44, 20);
		posadds.put(45, 1);
		posadds.put(46, 7);
		posadds.put(48, 4);
		posadds.put(49, 6);
		posadds.put(50, 4);
		posadds.put(51, 4);
		posadds.put(52, 3);
		posadds.put(53, 5);
		posadds.put(60, 1);
		posadds.put(62, -3);
		posadds.put(64, 2);
		posadds.put(70, 0);
		posadds.put(73, 4);
		posadds.put(77, -15);
		posadds.put(79, 1);
		posadds.put(80, 0);
		posadds.put(83, 0);
		posadds.put(84, -14);
		posadds.put(85, -17);
		posadds.put(90, 0);
		posadds.put(94, -3);
		posadds.put(98, 5);
		posadds.put(102, 0);
		posadds.put(103, -36);
		posadds.put(105, 5);
		posadds.put(109, -10);
		posadds.put(110, 5);
		posadds.put(111, 7);
		posadds.put(112, 0);
		posadds.put(117, -17);
		posadds.put(118, -3);
		posadds.put(126, -1);
		posadds.put(130, 0);
		posadds.put(141, 0);
		posadds.put(161, -22);
		posadds.put(167, 0);
		posadds.put(172, 1);
		posadds.put(175, 0);
		posadds.put(178, 4);
		posadds.put(179, -1);
		posadds.put(181, -22);
		posadds.put(182, 0);
		posadds.put(184, 0);
		posadds.put(185, 0);
		posadds.put(190, 2);
		posadds.put(196, 0);
		posadds.put(217, 20);
		posadds.put(232, 1);
		posadds.put(223, 3);
		posadds.put(233, 5);
		posadds.put(234, 0);
		posadds.put(235, 0);
		posadds.put(236, 0);
		posadds.put(248, 1);
		posadds.put(249, 3);

		// The table is locked once filled, and no code here writes to it afterwards.
		posadds.lock();

		// The four names that checkPositionArtics swaps between, each stored with value 1 so the
		// map serves as a set for hasVariantNames.
		variantNames.put(strings[2], 1);
		variantNames.put(strings[3], 1);
		variantNames.put(strings[5], 1);
		variantNames.put(strings[1], 1);
		variantNames.lock();
		}
	}
