package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;
import com.talvovia.util.StringIntHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an articulation defined in a Finale document.
 * <p>
 * An articulation definition (IMRKDEF) has a "main" and a "flipped" appearance.
 * Each appearance can produce up to two MusicXML elements, stored together with
 * the name of their MusicXML parent element and a horizontal position adjustment.
 * Appearances drawn with a shape made of text are kept as prepared direction and
 * notations elements instead.
 */
final class Articulation {

	/**
	 * The IMRKDEF cmper of the articulation definition.
	 */
	private short number = 0;
	/**
	 * The articulation definition.
	 */
	private ArticulationDefinition definition = null;
	/**
	 * The XML for the main appearance. If there are two elements, this is the first.
	 */
	private Element mainElement = null;
	/**
	 * The second XML element for the main appearance, if any.
	 */
	private Element mainElement2 = null;
	/**
	 * The MusicXML parent element name of the main appearance.
	 */
	private String mainParent = null;
	/**
	 * The MusicXML name corresponding to {@link #mainElement}.
	 */
	private String mainName = null;
	/**
	 * The horizontal position adjustment of the main symbol.
	 */
	private short mainPosadd = 0;
	/**
	 * The XML for the flipped appearance. If there are two elements, this is the first.
	 */
	private Element flippedElement = null;
	/**
	 * The second XML element for the flipped appearance, if any.
	 */
	private Element flippedElement2 = null;
	/**
	 * The MusicXML parent element name of the flipped appearance.
	 */
	private String flippedParent = null;
	/**
	 * The MusicXML name corresponding to {@link #flippedElement}.
	 */
	private String flippedName = null;
	/**
	 * The horizontal position adjustment of the flipped symbol.
	 */
	private short flippedPosadd = 0;
	/**
	 * An accidental mark that still has to be added to an ornaments element.
	 */
	private Element accidentalMark = null;
	/**
	 * The Finale program version for which the current articulation will be created.
	 */
	private final Version version;
	/**
	 * The relative horizontal position in EVPUs of this articulation.
	 */
	private int relXevpus = 0;
	/**
	 * The relative horizontal position in EVPUs of the second element of this articulation.
	 */
	private int relXevpus2 = 0;
	/**
	 * The default vertical position in EVPUs of this articulation.
	 */
	private int defaultYevpus = 0;
	/**
	 * The flag whose value determines whether a default Y will be written
	 * for this articulation.
	 */
	private boolean useDefaultY = false;
	/**
	 * The flag whose value determines whether this articulation is flipped or not.
	 */
	private boolean flipped = false;
	/**
	 * The Pdk of the document.
	 */
	private final Pdk pdk;
	/**
	 * Horizontal position adjustments by symbol character.
	 */
	private static IntIntHashMap posadds;
	/**
	 * MusicXML names that have variants.
	 */
	private static StringIntHashMap variantNames;
	/**
	 * The flag whose value tells us if the main appearance uses a shape made only of text.
	 */
	private boolean mainIsShapeText = false;
	private Element mainShapeDirection = null;
	private Element mainShapeNotations = null;
	private boolean flippedIsShapeText = false;
	private Element flippedShapeDirection = null;
	private Element flippedShapeNotations = null;

	private static String[] strings =
	{
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
		decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
	};
	private static String ARTICULATIONS = decodeString(decodeChars(""));
	private static String TECHNICAL = decodeString(decodeChars(""));
	private static String ORNAMENTS= strings[13];
	private static String DYNAMICS = decodeString(decodeChars(""));
	private static String DIRECTION_TYPE = decodeString(decodeChars(""));
	private static String METRONOME = decodeString(decodeChars(""));
	private static String NOTATIONS = decodeString(decodeChars(""));
	private static String ACCIDENTAL_MARK = decodeString(decodeChars(""));
	private static String OTHER_DIRECTION = decodeString(decodeChars(""));
	private static String OTHER_ORNAMENT = decodeString(decodeChars(""));

	static {
		posadds = new IntIntHashMap(0);
		posadds.put('!',2);
		posadds.put('"', 11);
		posadds.put('#', 4);
		posadds.put('*', -5);
		posadds.put('+', 0);
		posadds.put(',', 20);
		posadds.put('-', 1);
		posadds.put('.', 7);
		posadds.put('0', 4);
		posadds.put('1', 6);
		posadds.put('2', 4);
		posadds.put('3', 4);
		posadds.put('4', 3);
		posadds.put('5', 5);
		posadds.put('<', 1);
		posadds.put('>', -3);
		posadds.put('@',2);
		posadds.put('F', 0);
		posadds.put('I', 4);
		posadds.put('M', -15);
		posadds.put('O', 1);
		posadds.put('P', 0);
		posadds.put('S', 0);
		posadds.put('T', -14);
		posadds.put('U', -17);
		posadds.put('Z', 0);
		posadds.put('^', -3);
		posadds.put('b', 5);
		posadds.put('f', 0);
		posadds.put('g', -36);
		posadds.put('i', 5);
		posadds.put('m', -10);
		posadds.put('n', 5);
		posadds.put('o', 7);
		posadds.put('p', 0);
		posadds.put('u', -17);
		posadds.put('v', -3);
		posadds.put('~', -1);
		posadds.put('\u0082', 0);
		posadds.put('\u008d', 0);
		posadds.put('\u00a1', -22);
		posadds.put('\u00a7', 0);
		posadds.put('\u00ac', 1);
		posadds.put('\u00af', 0);
		posadds.put('\u00b2', 4);
		posadds.put('\u00b3', -1);
		posadds.put('\u00b5', -22);
		posadds.put('\u00b6', 0);
		posadds.put('\u00b8', 0);
		posadds.put('\u00b9', 0);
		posadds.put('\u00be', 2);
		posadds.put('\u00c4', 0);
		posadds.put('\u00d9', 20);
		posadds.put('\u00e8', 1);
		posadds.put('\u00df', 3);
		posadds.put('\u00e9', 5);
		posadds.put('\u00ea', 0);
		posadds.put('\u00eb', 0);
		posadds.put('\u00ec', 0);
		posadds.put('\u00f8', 1);
		posadds.put('\u00f9', 3);
		posadds.lock();
		variantNames = new StringIntHashMap();
		variantNames.put(strings[39],1);
		variantNames.put(strings[37],1);
		variantNames.put(strings[35],1);
		variantNames.put(strings[34],1);
		variantNames.lock();	  
	}

	/**
	 * Create a new Articulation object.
	 *
	 * @param pdk the Pdk object
	 * @param version the current FinaleVersion
	 */
	public Articulation(Pdk pdk, Version version)
	{
		this.pdk = pdk;
		this.version = version;
		definition = new ArticulationDefinition(pdk);
	}

	/**
	 * Return the definition object for the articulation.
	 *
	 * @return the definition object
	 */
	public ArticulationDefinition getDefinition()
	{
		return definition;
	}

	/**
	 * Return the number of the articulation definition.
	 *
	 * @return the IMRKDEF cmper value
	 */
	public short getNumber()
	{
		return number;
	}

	/**
	 * Return the main element.
	 *
	 * @return the main element
	 */
	public Element getMainElement()
	{
		return mainElement;
	}

	/**
	 * Return the main element second part, if it exists.
	 *
	 * @return the main element second part.
	 */
	public Element getMainElement2()
	{
		return mainElement2;
	}

	/**
	 * Return the main element XML name.
	 *
	 * @return the main element XML name
	 */
	public String getMainName()
	{
		return mainName;
	}

	/**
	 * Return the main element XML parent name.
	 *
	 * @return the main element XML parent name
	 */
	public String getMainParent()
	{
		return mainParent;
	}

	/**
	 * Return the main element horizontal position adjust value.
	 *
	 * @return the main element horizontal position adjust value
	 */
	public short getMainPosadd()
	{
		return mainPosadd;
	}

	/**
	 * Return the flipped element.
	 *
	 * @return the flipped element.
	 */
	public Element getFlippedElement()
	{
		return flippedElement;
	}

	/**
	 * Return the flipped element second part, if it exists.
	 *
	 * @return the flipped element second part
	 */
	public Element getFlippedElement2()
	{
		return flippedElement2;
	}

	/**
	 * Return the flipped element XML name.
	 *
	 * @return the flipped element XML name
	 */
	public String getFlippedName()
	{
		return flippedName;
	}

	/**
	 * Return the flipped element XML parent name.
	 *
	 * @return the flipped element XML parent name
	 */
	public String getFlippedParent()
	{
		return flippedParent;
	}

	/**
	 * Return the flipped element horizontal position adjust value.
	 *
	 * @return the flipped element horizontal position adjust value
	 */
	public short getFlippedPosadd()
	{
		return flippedPosadd;
	}

	/**
	 * Return the element.
	 *
	 * @return the element
	 */
	public Element getElement()
	{
		return flipped ? flippedElement : mainElement;
	}

	/**
	 * Return the element second part, if it exists.
	 *
	 * @return the element second part.
	 */
	public Element getElement2()
	{
		return flipped ? flippedElement2 : mainElement2;
	}

	/**
	 * Return the current element XML name.
	 *
	 * @return the element XML name
	 */
	public String getName()
	{
		return flipped ? flippedName : mainName;
	}

	/**
	 * Return the current element XML parent name.
	 *
	 * @return the element XML parent name
	 */
	public String getParent()
	{
		return flipped ? flippedParent : mainParent;
	}

	/**
	 * Return the horizontal position adjust value.
	 *
	 * @return the horizontal position adjust value
	 */
	public short getPosadd()
	{
		return flipped ? flippedPosadd : mainPosadd;
	}

	/**
	 * Determine whether the current articulation is a shape using only text.
	 *
	 * @return true if it is, false otherwise
	 */
	public boolean isShapeText()
	{
		return flipped ? flippedIsShapeText : mainIsShapeText;
	}

	/**
	 * Determine whether the main XML name is a member of the set;
	 * if so, it has variant names.
	 *
	 * @return true if the articulation has variants, false otherwise
	 */
	public boolean hasVariantNames()
	{
		return variantNames.containsKey(mainName);
	}

	/**
	 * Return the accidental mark element.
	 *
	 * @return the accidental mark element
	 */
	public Element getAccidentalMark()
	{
		return accidentalMark;
	}

	/**
	 * Set the accidental mark element.
	 *
	 * @param accidentalMark the accidental mark element
	 */
	public void setAccidentalMark(Element accidentalMark)
	{
		this.accidentalMark = accidentalMark;
	}

	/**
	 * Return the version the articulation will be created for.
	 *
	 * @return the version
	 */
	public Version getVersion()
	{
		return version;
	}

	/**
	 * Return the relative X position of the articulation.
	 *
	 * @return the relative X position
	 */
	public int getRelXevpus()
	{
		return relXevpus;
	}

	/**
	 * Set the relative X position of the articulation.
	 *
	 * @param relXevpus the relative X position
	 */
	public void setRelXevpus(int relXevpus)
	{
		this.relXevpus = relXevpus;
	}

	/**
	 * Return the relative X position of the second element of this articulation.
	 *
	 * @return the relative X position
	 */
	public int getRelXevpus2()
	{
		return relXevpus2;
	}

	/**
	 * Set the relative X position of the second element of this articulation.
	 *
	 * @param relXevpus2 the relative X position
	 */
	public void setRelXevpus2(int relXevpus2)
	{
		this.relXevpus2 = relXevpus2;
	}

	/**
	 * Return the default Y position of the articulation.
	 *
	 * @return the default Y position
	 */
	public int getDefaultYevpus()
	{
		return defaultYevpus;
	}

	/**
	 * Set the default Y position of the articulation.
	 *
	 * @param defaultYevpus the default Y position
	 */
	public void setDefaultYevpus(int defaultYevpus)
	{
		this.defaultYevpus = defaultYevpus;
	}

	/**
	 * Determine whether to write the default Y position for this articulation.
	 *
	 * @return true to write the default Y position, false if not.
	 */
	public boolean isUseDefaultY()
	{
		return useDefaultY;
	}

	/**
	 * Set whether to use the default Y position.
	 *
	 * @param useDefaultY the indicator
	 */
	public void setUseDefaultY(boolean useDefaultY)
	{
		this.useDefaultY = useDefaultY;
	}

	/**
	 * Return whether this articulation is flipped or not.
	 *
	 * @return true if it is flipped, false otherwise
	 */
	public boolean isFlipped()
	{
		return flipped;
	}

	/**
	 * Set whether this articulation is flipped or not.
	 *
	 * @param flipped true if it is flipped
	 */
	public void setFlipped(boolean flipped)
	{
		this.flipped = flipped;
	}

	/**
	 * Replace the articulation element by its counterpart when the horizontal
	 * offset points the other way, copying two attributes of the original element.
	 *
	 * @param element the articulation element
	 * @param name the tag name of the element
	 * @param posadd the horizontal offset
	 * @return the possibly replaced element
	 */
	private Element checkPositionArtics(Element element, String name, int posadd)
	{
		try
		{
			Document document = element.getOwnerDocument();
			Element result = element;
			if (name.equals(strings[39]) && posadd < 0) {
				result = document.createElement(strings[34]);
				if (element.hasAttribute(strings[36]))
					result.setAttribute(strings[36], element.getAttribute(strings[36]));
				if (element.hasAttribute(strings[38]))
					result.setAttribute(strings[38], element.getAttribute(strings[38]));
			}
			if (name.equals(strings[37]) && posadd < 0) {
				result = document.createElement(strings[35]);
				if (element.hasAttribute(strings[36]))
					result.setAttribute(strings[36], element.getAttribute(strings[36]));
				if (element.hasAttribute(strings[38]))
					result.setAttribute(strings[38], element.getAttribute(strings[38]));
			}
			if (name.equals(strings[34]) && posadd > 0) {
				result = document.createElement(strings[39]);
				if (element.hasAttribute(strings[36]))
					result.setAttribute(strings[36], element.getAttribute(strings[36]));
				if (element.hasAttribute(strings[38]))
					result.setAttribute(strings[38], element.getAttribute(strings[38]));
			}
			if (name.equals(strings[35]) && posadd > 0) {
				result = document.createElement(strings[37]);
				if (element.hasAttribute(strings[36]))
					result.setAttribute(strings[36], element.getAttribute(strings[36]));
				if (element.hasAttribute(strings[38]))
					result.setAttribute(strings[38], element.getAttribute(strings[38]));
			}
			return result;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[40]);
		}
	}
	/**
	 * Determine whether the given placement is the opposite of the one
	 * described by the articulation definition.
	 *
	 * @param placement the placement parsed from the XML element
	 * @param defaultY the default Y value parsed from the XML element
	 * @return whether the current placement is flipped
	 */
	private boolean isReversed(String placement, String defaultY)
	{
		try
		{
			if (defaultY.length() == 0 || placement.length() == 0)
				return false;

			String test = definition.getPlacement().convertToXml(false, defaultY);
			if (definition.getPlacement() == Placement.STEM || definition.getPlacement() == Placement.NOTE) {
				if (test.length() > 0 && placement.length() > 0 && !test.equals(placement))
					return true;
				return false;
			}
			if (definition.getPlacement() == Placement.ABOVE) {
				if (placement.equals(strings[16]))
					return true;
				return false;
			}
			if (definition.getPlacement() == Placement.BELOW) {
				if (placement.equals(strings[15]))
					return true;
				else
					return false;
			}
			if (definition.getDefVertPos() >= 0) {
				if (placement.equals(strings[16]))
					return true;
				else
					return false;
			}
			else {
				if (placement.equals(strings[15]))
					return true;
				else
					return false;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[14]);
		}
	}

	/**
	 * Load the main or flipped XML elements from Finale data based on symbol data.
	 *
	 * @param document the current document object
	 * @param charVal the character
	 * @param font the font
	 * @param efx the efx
	 * @param size the size
	 * @param forFlipped load for flipped if true, load for main if false
	 */
	private void loadFromFinale(Document document, char charVal, short font, short efx, short size, boolean forFlipped)
	{
		try
		{
			FontInfo mainFont = new FontInfo(pdk, version);
			if (!mainFont.load(font))
				return;

			String name = "";
			String parent = null;
			Element element = null;
			Element element2 = null;
			short posadd = 0;
			if (mainFont.isMusicTextFont())
			{
				MusicChar mc = MusicChar.createFromMusicText(pdk, document, charVal, mainFont.getFontName());
				if (mc == null)
					return;
				name = mc.getName();
				parent = mc.getParent();
				element = mc.getElement();
				element2 = mc.getElement2();
				if (element != null)
					posadd = (short)(-36 - definition.getXoffset());
			}
			else if (mainFont.getFontName().equals(strings[32]))
			{
				switch (charVal)
				{
				case 'N':
					name = strings[28];
					parent = TECHNICAL;
					element = document.createElement(strings[28]);
					element2 = null;
					break;
				case 'm':
					name = strings[31];
					parent = TECHNICAL;
					element = document.createElement(strings[31]);
					element2 = null;
					break;
				}
			}
			else if (mainFont.isTextFont())
			{
				MusicChar mc = MusicChar.createFromText(pdk, document, charVal, mainFont.getFontName());
				if (mc.getElement() == null)
				{
					name = strings[29];
					parent = ARTICULATIONS;
					element = DomTools.createTextElement(document, strings[29], Character.toString(charVal));
					element2 = null;
				}
				else
				{
					name = mc.getName();
					parent = mc.getParent();
					element = mc.getElement();
					element2 = mc.getElement2();
				}
				if (element != null)
					posadd = (short)posadds.get(charVal);
			}
			else if (mainFont.isMusicFont())
			{
				MusicChar mc = MusicChar.create(pdk, document, charVal, mainFont.getFontName());
				if (mc == null)
					return;
				name = mc.getName();
				parent = mc.getParent();
				element = mc.getElement();
				element2 = mc.getElement2();
				if (name.equals(strings[8])  && element2 == null)
				{
					element2 = document.createElement(strings[8]);
					element2.setAttribute(strings[33], strings[30]);
				}
				if (posadds.containsKey(charVal))
					posadd = (short)posadds.get(charVal);
				else if (name.length() > 0)
				{
					switch (charVal)
					{
					case 'T':
						if (mainFont.getFontName().equals(strings[21]))
							posadd = 0;
						break;
					case 'g':
						posadd -= definition.getXoffset();
						break;
					}

					// font-specific adjustments
					if (mainFont.getFontName().equals(strings[23]) || 
						mainFont.getFontName().equals(strings[26])) 
					{
						switch(charVal)
						{
							case '\u0089':
							case '\u008a':
								posadd = -3;
								break;
							case '\u00ab':
							case '\u00d8':
								posadd = 9;
								break;
						}
					}
					else if (mainFont.getFontName().equals(strings[17])) 
					{
						switch(charVal)
						{
						case 'D':
						case 'd':
							posadd = -3;
							break; 
						case '\u00da':
							posadd = 0;
							break;
						}
					}
					else if (mainFont.getFontName().equals(strings[21]))
					{
						switch(charVal)
						{
							case 'k':
							case '\u0092':
							case '\u00fc':
								posadd = -3;
								break; 
							case '\u00a1':
								posadd = -1;
								break;
							case '\u00ae':
								posadd = 0;
								break;
						} 
					}
					else if (mainFont.getFontName().equals(strings[18]))
					{
						switch(charVal)
						{
						case '\u00a9':
						case '^':
						case 'v':
						case '\u00fd':
							posadd = 0;
							break;
						case '\u00f0':
						case '\u00fb':
							posadd = -3;
							break;
						}
					}
				}

			}
			else
				return;

			if (forFlipped)
			{
				flippedElement = element;
				flippedElement2 = element2;
				flippedParent = parent;
				flippedName = name;
				flippedPosadd = posadd;
			} else
			{
				mainElement = element;
				mainElement2 = element2;
				mainParent = parent;
				mainName = name;
				mainPosadd = posadd;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[27]);
		}
	}

	/**
	 * Determine whether the definition repeats the symbol horizontally.
	 *
	 * @return true if the definition is iterant horizontally, false otherwise
	 */
	public boolean isCopyHorizontal()
	{
		return this.definition == null ? false : this.definition.isImrkIterant() && this.definition.isHorzIterant();
	}


	/**
	 * Load the main and flipped XML elements.
	 *
	 * @param document the document object
	 * @param imrkdef the IMRKDEF cmper of the articulation definition
	 */
	public void loadFromFinale(Document document, short imrkdef)
	{
		try
		{
			char charVal;
			short font;
			short size;

			mainElement = null;
			mainElement2 = null;
			mainParent = "";
			mainName = "";
			mainPosadd = 0;
			mainIsShapeText = false;
			mainShapeDirection = null;
			mainShapeNotations = null;
			flippedElement = null;
			flippedElement2 = null;
			flippedParent = null;
			flippedName = null;
			flippedPosadd = 0;
			flippedIsShapeText = false;
			flippedShapeDirection = null;
			flippedShapeNotations = null;

			number = imrkdef;
			definition = new ArticulationDefinition(pdk);
			if (!definition.load(imrkdef))
			{
				definition = null;
				return;
			}
			if (definition.isNoPrint())
				return;

			if (!definition.isMainIsShape())
			{
				font = definition.getMainFont();
				charVal = (char)definition.getMainSymbol();
				size = definition.getMainSize();
				loadFromFinale(document, charVal, font, definition.getMainEfx(), size, false);
			}
			else
			{
				Shape shape = new Shape(pdk);
				if (shape.load(definition.getMainShape()) == true && shape.isAllText())
				{
					mainIsShapeText = true; 
					MusicText mt = new MusicText(pdk, version);
					mt.createXml(document, shape);
					mainShapeDirection = mt.getDirection();
					mainShapeNotations = mt.getNotations();
				}
			}

			if (!definition.isFlippedIsShape())
			{
				font = definition.getFlippedFont();
				charVal = (char)definition.getFlippedSymbol();
				size = definition.getFlippedSize();
				loadFromFinale(document, charVal, font, definition.getFlippedEfx(), size, true);
			}
			else
			{
				Shape shape = new Shape(pdk);
				if (shape.load(definition.getFlipShape()) == true && shape.isAllText())
				{
					flippedIsShapeText = true; 
					MusicText mt = new MusicText(pdk, version);
					mt.createXml(document, shape);
					flippedShapeDirection = mt.getDirection();
					flippedShapeNotations = mt.getNotations();
				}
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[42]);
		}
	}


	/**
	 * Add the MusicXML for this articulation to a note. Depending on the parent
	 * element name, the articulation goes into the notations of the note,
	 * into a new direction before the last child of the enclosing element,
	 * or into a dynamics, articulations, ornaments or other container.
	 *
	 * @param element the element to which the articulation will be appended
	 * @param staff the staff number, or 0
	 * @param level the level of the note
	 * @param placement the placement of the result
	 */
	public void loadXml(Element element, int staff, int level, String placement)
	{
		try
		{
			/*
			 * Use a prepared shape made of text
			 */
			if ((mainIsShapeText == true && flipped == false) ||
					(flippedIsShapeText == true && flipped == true))
			{	
				Element app = flipped ? flippedShapeDirection : mainShapeDirection;
				Element ntt = flipped ? flippedShapeNotations : mainShapeNotations;
				if (app != null) {
					Element direction = (Element)app.cloneNode(true);
					DomTools.appendStaff(direction, staff);
					int x = (int)Math.round((double)(relXevpus / 2.4));
					int y = (int)Math.round((double)(defaultYevpus / 2.4));
					if (useDefaultY)
						DomTools.addDirectionPosition(direction, x, y, false);
					else
						DomTools.addDirectionXPosition(direction, x);
					Element grandParent = (Element)element.getParentNode().getParentNode();
					grandParent.insertBefore(direction, grandParent.getLastChild());
				}
				if (ntt != null) {
					NodeList nodes = ntt.getChildNodes();
					int len = nodes.getLength();
					for (int i = 0; i < len; i++)
						if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
							element.appendChild(((Element)nodes.item(i)).cloneNode(true));
				}
				return;
			}

			Element child = getElement();
			Element child2 = getElement2();
			String parent = getParent();
			String name = getName();

			Document document = element.getOwnerDocument();
			Element articElement = (Element)child.cloneNode(true);

			Element ornaments = DomTools.getFirstChild(element, strings[13]);

			// when set, no relative X is written
			boolean adjustSymbols = false;
			String tagName = articElement.getTagName();
			if (tagName.equals(strings[9]) && relXevpus >= 72)
			{
				articElement = document.createElement(strings[4]);
				adjustSymbols = true;
			}
			else if (tagName.equals(strings[11])) {
				adjustSymbols = true;
			}
			else if (name.equals(strings[6])) {
				articElement = document.createElement(strings[3]);
				parent = ARTICULATIONS;
				tagName = strings[3];
			}

			if (parent.equals(NOTATIONS) == true)
			{
				DomTools.setPlacement(articElement, placement);
				if (tagName.equals(strings[1]) && staff > 0)
					articElement.setAttribute(strings[12], Integer.toString(staff));
				element.appendChild(articElement);
				if (child2 == null)
				{
					if (!adjustSymbols) DomTools.addRelativeX(articElement, relXevpus, 24);
					if (useDefaultY) DomTools.addDefaultY(articElement, defaultYevpus);
				}

				if (child2 == null)
					return;
				else {
					articElement = (Element)child2.cloneNode(true);
					DomTools.setPlacement(articElement, placement);
					element.appendChild(articElement);
				}
				return;
			}

			if (parent.equals(DIRECTION_TYPE) == true ||
					parent.equals(METRONOME) == true ||
					parent.equals(OTHER_DIRECTION) == true)
			{	
				Element app = (Element)element.getParentNode().getParentNode();
				Element direction = document.createElement(strings[7]);
				DomTools.setPlacement(direction, placement);
				Element dt = document.createElement(DIRECTION_TYPE);
				dt.appendChild(articElement);
				direction.appendChild(dt);
				if (child2 != null) {
					articElement = (Element)child2.cloneNode(true);
					dt = document.createElement(DIRECTION_TYPE);
					dt.appendChild(articElement);
					direction.appendChild(dt);                    
				}

				int x = adjustSymbols ? 0 : (int)Math.round((double)(relXevpus / 2.4));
				int y = (int)Math.round((double)(defaultYevpus / 2.4));

				if (useDefaultY)
					DomTools.addDirectionPosition(direction, x, y, false);
				else if (!adjustSymbols)
					DomTools.addDirectionXPosition(direction, x);

				if (staff > 0) {
					Element words = null;
					if (tagName.equals(strings[0]) && child2 == null && level == 2)
						words = DomTools.createTextElement(document, strings[5], 2);
					else
						words = DomTools.createTextElement(document, strings[5], staff);
					direction.appendChild(words);
				}

				app.insertBefore(direction, app.getLastChild());
				return;
			}

			if (parent.equals(ACCIDENTAL_MARK))
			{
				if (ornaments == null)
				{ // kept until an ornaments element is created
					accidentalMark = (Element)articElement.cloneNode(true);
					return;
				}
				ornaments.appendChild(articElement);
				return;
			}

			if (parent.equals(OTHER_ORNAMENT))
			{
				boolean justCreatedOne = false;
				if (ornaments == null) {
					ornaments = document.createElement(ORNAMENTS);
					justCreatedOne = true;
				}
				ornaments.appendChild(articElement);
				if (justCreatedOne == false)
					return;
				else {
					element.appendChild(ornaments);
					if (accidentalMark != null) {
						ornaments.appendChild(accidentalMark);
						accidentalMark = null;
						justCreatedOne = false;
					}
				}
				return;
			}

			if (parent.equals(DYNAMICS))
			{
				Element xelement = document.createElement(DYNAMICS);
				DomTools.setPlacement(xelement, placement);
				if (!adjustSymbols) DomTools.addRelativeX(xelement, relXevpus, 12);
				if (useDefaultY) DomTools.addDefaultY(xelement, defaultYevpus);
				xelement.appendChild(articElement);
				element.appendChild(xelement);
				return;
			}

			if (parent.equals(ARTICULATIONS) == true)
			{
				Element articulations = DomTools.getFirstChild(element, parent);
				if (articulations == null)
					articulations = document.createElement(parent);
				articElement = checkPositionArtics(articElement, tagName, relXevpus);
				if (tagName.equals(strings[2]) == false)
					DomTools.setPlacement(articElement, placement);
				if (child2 == null)
				{
					if (!adjustSymbols) DomTools.addRelativeX(articElement, relXevpus, 24);
					if (useDefaultY) DomTools.addDefaultY(articElement, defaultYevpus);
				}
				articulations.appendChild(articElement);
				if (child2 != null)
				{
					articElement = (Element)child2.cloneNode(true);
					DomTools.setPlacement(articElement, placement);
					articulations.appendChild(articElement);
				}
				element.appendChild(articulations);
				return;
			}

			/*
			 * Any other parent element.
			 */
			boolean justCreatedOne = false;
			ornaments = DomTools.getFirstOfAll(element, parent);
			if (ornaments == null) {
				ornaments = document.createElement(parent);
				if (parent.equals(ORNAMENTS) == true)
					justCreatedOne = true;
			}

			if (tagName.equals(strings[11]) == false)
				DomTools.setPlacement(articElement, placement);
			if (name.equals(strings[8]))
			{
				DomTools.addRelativeX(articElement, relXevpus, 12);
			}
			else if (!adjustSymbols) {
				DomTools.addRelativeX(articElement, relXevpus, 24);
			}

			if (useDefaultY)
				DomTools.addDefaultY(articElement, defaultYevpus);
			ornaments.appendChild(articElement);
			if (child2 != null)
			{
				articElement = (Element)child2.cloneNode(true);
				DomTools.setPlacement(articElement, placement);
				if (name.equals(strings[8]))
					DomTools.addRelativeX(articElement, relXevpus2, 12);
				ornaments.appendChild(articElement);
			}
			if (justCreatedOne)
			{
				if (accidentalMark != null)
				{
					ornaments.appendChild(accidentalMark);
					accidentalMark = null;
					justCreatedOne = false;
				}
				justCreatedOne = false;
			}

			if (parent.equals(ORNAMENTS)) {
				ornaments = (Element)element.appendChild(ornaments);
				return;
			}
			else {
				element.appendChild(ornaments);
				return;
			}
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[10]);
		}
	}

	/**
	 * Create a new {@link ArticulationDetail} object.
	 *
	 * @param staff the staff number
	 * @param placement as determined by the caller
	 * @param defaultY the default Y position for the element
	 * @param relX the relative X position
	 * @param relY the relative Y position
	 * @return the detail it created, or null if it could not be created
	 */
	public ArticulationDetail createDetail(int staff, String placement, String defaultY, int relX, int relY)
	{
		try
		{
			String idef = mainName;
			short posadd = mainPosadd;
			short lonoadd = 0;
			boolean reversed = isReversed(placement, defaultY);
			ArticulationDetail detail = new ArticulationDetail(pdk);
			detail.setImrkdef(number);
			short noteadd;
			if (definition.getPlacement() == Placement.BELOW)
			{
				noteadd = (short)-definition.getDefVertPos();
			}
			else
				noteadd = definition.getDefVertPos();
			if (relX != 0) {
				detail.setPosadd((short)(posadd + relX - definition.getXoffset()));
			} else
				detail.setPosadd(posadd);

			if (idef.equals(strings[1]))
			{
				lonoadd = -31;
				noteadd = -7;
				detail.setLonoadd((short)lonoadd);
			} else
			if (idef.equals(strings[8]))
			{
				noteadd = 48; 
				detail.setLonoadd((short)48);
				detail.setPosadder((short)41);
			}

			int maxNoteadd = 100;
			// mirror the offsets when the placement is the opposite of the definition
			if (reversed && !idef.equals(strings[1])) 
			{
				noteadd = (short)(-noteadd); 
				if (noteadd < 0)
					noteadd -= maxNoteadd;
				else if (noteadd > 0)
					noteadd += maxNoteadd;

				lonoadd = (short)-detail.getLonoadd(); 
				if (lonoadd < 0)
					lonoadd -= maxNoteadd;
				else if (lonoadd > 0)
					lonoadd += maxNoteadd;
				detail.setLonoadd(lonoadd);
			}

			if (relY != 0) {
				detail.setNoteadd((short)(noteadd + relY - definition.getYoffset()));
			} else
				detail.setNoteadd(noteadd);
			if (!detail.create(staff, (short)-1)) {
				return null;
			}
		
			return detail;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[41]);
		}
	}

	/**
	 * Create a new articulation definition for the symbol.
	 *
	 * @param name the MusicXML name to create
	 * @param prefs the font settings
	 * @param version the FinaleVersion for the document
	 * @return true if successfully created the definition, false otherwise
	 */
	public boolean createDefinition(String name, DefaultFontPrefs prefs, Version version)
	{
		try
		{
			String fontName = prefs.getFontName();

			if (!FontInfo.isMusicFont(pdk, fontName) && !FontInfo.isTextFont(pdk, fontName))
				return false;

			if (!FontInfo.isMusicFont(pdk, fontName))
			{
				if (name.indexOf(strings[22]) != 0 && name.indexOf(strings[19]) != 0)
					return false;
			}

			// the symbol as first looked up; stays 0 for text symbols
			short symClass1 = 0;
			short symDef = 0;

			if (MusicChar.hasSymbol(name))
			{
				definition = new ArticulationDefinition(pdk);
				definition.setSizeFontMain(SizeFont.set(prefs.getSize(), prefs.getFont()));
				definition.setSizeFontFlipped(definition.getSizeFontMain());

				symDef = (short)MusicChar.getSymbol(name);
				symClass1 = symDef;

				if (symDef > 255)
				{
					if (fontName.equals(strings[17]) && MusicChar.hasGoldenAgeSymbol(name))
						symDef = (short)MusicChar.getGoldenAgeSymbol(name);
					else
					{
						if (!fontName.equals(strings[21]))
						{
							definition.setSizeFontMain(SizeFont.set(prefs.getSize(), FontInfo.fontNameToNum(pdk, strings[21])));
							definition.setSizeFontFlipped(definition.getSizeFontMain());
						}
						symDef = (short)MusicChar.getJazzSymbol(name);
					}
				} else if ((symDef == '\u006d' || symDef == '\u007e') && fontName.equals(strings[21]))
					symDef = (short)(symDef == '\u006d' ? '\u007e': '\u006d');

				definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), symDef));
				definition.setEfxSymbolFlipped(definition.getEfxSymbolMain());
				definition.setAutoHorz(true);
				definition.setAutoVert(true);
				mainPosadd = (short)posadds.get(symDef);
				mainParent = MusicChar.getParent(symDef);
				definition.create((short)-1);
				number = definition.getCmper();
			}
			else if (MusicChar.hasTextSymbol(name))
			{
				symDef = (short)MusicChar.getTextSymbol(name);

				DefaultFontPrefs textPrefs = new DefaultFontPrefs(pdk, this.version);
				textPrefs.load((short)8);

				definition = new ArticulationDefinition(pdk);
				definition.setSizeFontMain(SizeFont.set(textPrefs.getSize(), textPrefs.getFont()));
				definition.setSizeFontFlipped(definition.getSizeFontMain());
				definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), symDef));
				definition.setEfxSymbolFlipped(definition.getEfxSymbolMain());
				definition.setAutoHorz(true);
				definition.setAutoVertMode((short)2);
				definition.setAvoidStaffLines(true);
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)12);
				mainPosadd = (short)posadds.get(symDef);
				mainParent = MusicChar.getParent(symDef);
				definition.create((short)-1);
				number = definition.getCmper();
			}
			else
				return false;

			switch (symClass1) {
			case '.':
				if (version.GE(Version.FIN_2K2))
					definition.setInsideSlur(true);
				definition.setAvoidStaffLines(true);
				definition.setDefVertPos((short)16);
				definition.setYoffset((short)-4);
				definition.setY2offset((short)-4);
				definition.setPlay(true);
				definition.setDurPercent(true);
				definition.setDurBotNote((short)40);
				definition.setDurTopNote((short)40);
				break;
			case '>':
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)14);
				definition.setYoffset((short)-4);
				definition.setY2offset((short)-23);
				definition.setPlay(true);
				definition.setAmpPercent(true);
				definition.setAmpBotNote((short)125);
				definition.setAmpTopNote((short)125);
				break;
			case '^':
				definition.setEfxSymbolFlipped(pdk.makeTwoByte((short)118, prefs.getEfx()));
				definition.setOutsideStaff(true);
				definition.setBelowSymbol(true);
				definition.setDefVertPos((short)16);
				definition.setYoffset((short)-8);
				definition.setY2offset((short)-32);
				break;
			case '-':
				if (version.GE(Version.FIN_2K2))
					definition.setInsideSlur(true);
				definition.setAvoidStaffLines(true);
				definition.setDefVertPos((short)13);
				definition.setY2offset((short)16);
				definition.setPlay(true);
				definition.setDurPercent(true);
				definition.setDurBotNote((short)105);
				definition.setDurTopNote((short)105);
				break;
			case '\u00f8':
				definition.setEfxSymbolFlipped(pdk.makeTwoByte((short)60, prefs.getEfx()));
				if (version.GE(Version.FIN_2K2))
					definition.setInsideSlur(true);
				definition.setBelowSymbol(true);
				definition.setAvoidStaffLines(true);
				definition.setDefVertPos((short)16);
				definition.setYoffset((short)-2);
				definition.setY2offset((short)-21);
				definition.setPlay(true);
				definition.setDurPercent(true);
				definition.setDurBotNote((short)75);
				definition.setDurTopNote((short)75);
				break;
			case '\u00ac':
				definition.setEfxSymbolFlipped(pdk.makeTwoByte((short)232, prefs.getEfx()));
				definition.setOutsideStaff(true);
				definition.setBelowSymbol(true);
				definition.setDefVertPos((short)16);
				definition.setYoffset((short)-8);
				definition.setY2offset((short)-34);
				break;
			case '\u00f9':
				definition.setEfxSymbolFlipped(pdk.makeTwoByte((short)223, prefs.getEfx()));
				definition.setOutsideStaff(true);
				definition.setBelowSymbol(true);
				definition.setDefVertPos((short)19);
				definition.setY2offset((short)-35);
				break;
			case '"':
				definition.setAutoHorz(false);
				definition.setOutsideStaff(true);
				definition.setAutoVertMode((short)2);
				definition.setDefVertPos((short)12);
				definition.setXoffset((short)36);
				definition.setYoffset((short)(-36));
				break;
			case ',':
				definition.setAutoHorz(false);
				definition.setOutsideStaff(true);
				definition.setAutoVertMode((short)2);
				definition.setDefVertPos((short)36);
				definition.setXoffset((short)24);
				definition.setYoffset((short)8);
				break;
			case '\u00ab':
				if (fontName.equals(strings[23]) || 
					fontName.equals(strings[26])) {
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)226));
				} else if (fontName.equals(strings[18])) {
					definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), (short)94));
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)118));
				} else if (fontName.equals(strings[20])) {
					definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), (short)100));
				} else {
					definition.setSizeFontMain(SizeFont.set(prefs.getSize(), FontInfo.fontNameToNum(pdk, strings[23])));
					definition.setSizeFontFlipped(definition.getSizeFontMain());
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)226));
				}
				definition.setOutsideStaff(true);
				definition.setAvoidStaffLines(true);
				definition.setDefVertPos((short)16);
				definition.setYoffset((short)-8);
				definition.setY2offset((short)-32);
				definition.setPlay(true);
				definition.setDurPercent(true);
				definition.setDurBotNote((short)30);
				definition.setDurTopNote((short)30);
				mainPosadd = (short)-1;
				break;
			case '\u0089':
				if (fontName.equals(strings[23]) || 
					fontName.equals(strings[26])) {
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)138));
				} else if (fontName.equals(strings[21])) {
					definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), (short)146));
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)252));
				} else if (fontName.equals(strings[18])) {
					definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), (short)240));
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)251));
				} else if (fontName.equals(strings[17])) {
					definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), (short)68));
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)100));
				} else {
					definition.setSizeFontMain(SizeFont.set(prefs.getSize(), FontInfo.fontNameToNum(pdk, strings[23])));
					definition.setSizeFontFlipped(definition.getSizeFontMain());
					definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)138));
				}
				definition.setOutsideStaff(true);
				definition.setY2offset((short)-30);
				definition.setPlay(true);
				definition.setAmpPercent(true);
				definition.setAmpBotNote((short)125);
				definition.setAmpTopNote((short)125);
				mainPosadd = (short)-1;
				break;
			case 256:
				definition.setXoffset((short)-70);
				definition.setX2offset((short)-70);
				definition.setYoffset((short)-50);
				definition.setY2offset((short)-50);
				break;
			case 257:
				break;
			case 258:
				definition.setXoffset((short)-100);
				definition.setX2offset((short)-100);
				definition.setYoffset((short)-110);
				definition.setY2offset((short)-110);
				break;
			case 259:
				break;
			case '\u00d9':
				definition.setAutoHorz(false);
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)36);
				break;
			case 'm':
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)36);
				definition.setYoffset((short)(-13)); 
				definition.setY2offset((short)-13);
				break;
			case '\u00b5':
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)36);
				definition.setYoffset((short)(-13)); 
				definition.setY2offset((short)-13);
				break;
			case 'M':
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)36);
				definition.setYoffset((short)(-13));
				definition.setY2offset((short)-13);
				break;
			case 'T':
				if (fontName.equals(strings[21]))
					definition.setSizeFontMain(SizeFont.set(prefs.getSize(), FontInfo.fontNameToNum(pdk, strings[23])));

				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)48);
				definition.setYoffset((short)10);
				break;
			case 'U':
				definition.setEfxSymbolFlipped(EfxSymbol.set(prefs.getEfx(), (short)117));
				definition.setOutsideStaff(true);
				definition.setBelowSymbol(true);
				definition.setDefVertPos((short)23);
				break;
			case 'g':
				definition.setAutoVert(false);
				definition.setImrkIterant(true);
				definition.setOutsideStaff(true);
				definition.setXoffset((short)(-36));
				definition.setYoffset((short)(-36));
				definition.setPlay(true);
				definition.setStartBotNote((short)-256);
				mainPosadd = 0;
				break;
			case 'H':
				definition.setEfxSymbolMain(EfxSymbol.set(prefs.getEfx(), (short)73));
				definition.setEfxSymbolFlipped(definition.getEfxSymbolMain());
				definition.setSizeFontMain(SizeFont.set((short)12, FontInfo.fontNameToNum(pdk, strings[24])));
				definition.setSizeFontFlipped(definition.getSizeFontMain());
				definition.setAutoVert(false);
				definition.setXoffset((short)(-36));
				definition.setYoffset((short)(-36));
				definition.setPlay(true);
				definition.setStartBotNote((short)-256);
				mainPosadd = 0;
				break;
			case 'L':
				definition.setSizeFontMain(pdk.makeTwoByte(FontInfo.fontNameToNum(pdk, strings[24]), (short)12));
				definition.setSizeFontFlipped(definition.getSizeFontMain());
				definition.setAutoVert(false);
				definition.setXoffset((short)(-36));
				definition.setYoffset((short)(-36));
				definition.setPlay(true);
				definition.setStartTopNote((short)-256);
				mainPosadd = 0;
				break;
			case '\u00b2':
				definition.setOutsideStaff(true);
				definition.setAutoVertMode((short)2);
				definition.setDefVertPos((short)12);
				break;
			case '\u00b3':
				definition.setOutsideStaff(true);
				definition.setAutoVertMode((short)2);
				definition.setDefVertPos((short)12);
				break;
			case 'o':
				definition.setAvoidStaffLines(true);
				definition.setDefVertPos((short)14);
				break;
			case '+':
				definition.setAvoidStaffLines(true);
				definition.setDefVertPos((short)23);
				break;
			case '0': case '1': case '2': case '3': case '4': case '5':
				definition.setAutoVertMode((short)2);
				definition.setDefVertPos((short)14);
				break;
			case '!':
			case '@':
			case '\u00be':
				definition.setAutoVertMode((short)1);
				definition.setDefVertPos((short)-48);
				definition.setXoffset((short)12);
				definition.setX2offset((short)-12);
				if (symClass1 == '!') {
					definition.setYoffset((short)-12);
					definition.setY2offset((short)-16);
				} else
				if (symClass1 == '@') {
					definition.setYoffset((short)-16);
					definition.setY2offset((short)-20);
				} else {
					definition.setYoffset((short)-24);
					definition.setY2offset((short)-32);
				}

				break;
			case '\u00a9':
			case '\u00fd':
				definition.setSizeFontMain(SizeFont.set(prefs.getSize(), FontInfo.fontNameToNum(pdk, strings[18])));
				definition.setSizeFontFlipped(definition.getSizeFontMain());
				definition.setAutoVertMode((short)2);
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)16);
				definition.setXoffset((short)8);
				definition.setX2offset((short)8);
				break;
			case 'I':
			case 'i':
			case '\u00e9':
				definition.setAutoVertMode((short)2);
				definition.setOutsideStaff(true);
				definition.setDefVertPos((short)48);
				definition.setYoffset((short)10);
				definition.setY2offset((short)10);
				break;
			}

			definition.save();

			this.mainName = name;

			return true;
		}
		catch (Exception e)
		{
			throw new DoletRuntimeException(e, strings[25]);
		}
	}

	 private static char[] decodeChars(String str)
	 {
		 char[] chars = str.toCharArray();

		 if (chars.length == 1)
			 chars[0] ^= 0x16;
		 return chars;
	 }
	 
	 private static String decodeString(char[] chars)
	 {
		 for (int i = 0; i < chars.length; i++)
		 {
			 int key;
			 switch (i % 5)
			 {
			 case 0:
				 key = 0x02;
				 break;
			 case 1:
				 key = 0x0d;
				 break;
			 case 2:
				 key = 0x7d;
				 break;
			 case 3:
				 key = 0x20;
				 break;
			 default:
				 key = 0x16;
				 break;
			 }
			 chars[i] ^= key;
		 }
		 return new String(chars).intern();
	 }

}
