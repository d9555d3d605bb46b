package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//=======================================================================
final class MusicText
{
	// <editor-fold desc="Private Data Members">
	/**
	This field contains the number of portions that use a music font.
	 */
	private int musicCount = 0;

	/**
	This field contains the number of portions that use a text font.
	 */
	private int textCount = 0;

	/**
	This field contains the MusicXML direction element created by
	createXml(), or <b>null</b>.
	 */
	private Element direction = null;

	/**
	This field contains the MusicXML notations element created by
	createXml(), or <b>null</b>.
	 */
	private Element notations = null;

	/**
	This field contains the MusicXML credit element created by
	createXmlCredit(), or <b>null</b>.
	 */
	private Element credit = null;

	/**
	This field is initialized to the value <b>null</b>; if required,
	it receives the playback element created for the expression.
	 */
	private Element sound = null;

	/**
	This data member specifies the placement that is assigned to the
	<b>MusicXML</b> direction element when it is created.
	 */
	private String placement = "";

	/**
	This data member contains a value that may be used to identify the
	text entry.
	 */
	private String name = "";

	/**
	This data member contains a string that may be assigned to the
	name of the sound element.
	 */
	private String soundName = "";

	private final Version version;

	private boolean includesFixedPortion = false;

	/**
	When this is set to <b>true</b> no credit elements are created.
	 */
	private static boolean saveToVersion10 = false;

	private static final char JAZZ_TEXT_BOX_OFFSET = 0x97;

	private final Pdk fx;

	/**
	This field contains a list of TextPortion instances, each holding
	a run of text that shares the same font, size and style.
	 */
	private ArrayList portions = new ArrayList();

	private Expression exp = null;

	/**
	This data member contains the RawText instance that is currently
	being parsed.
	 */
	private RawText rawText = null;

	private boolean enclosed = false;

	private boolean pageAttached = false;

	// </editor-fold>



	// <editor-fold desc="Static Data Members">
	private static StringIntHashMap xmlDynamics;

	private static StringStringHashMap compoundDynamics;

	private static StringIntHashMap harpPedalStepIndex;

	/**
	This data member contains the <b>Layout</b> reference shared by all
	instances of this class.
	 */
	private static Layout layout = null;

	/**
	 * This field contains a simple class that provides methods to determine
	 * the character set encoding to use for a text string.
	 */
	private static CharsetChooser charsetChooser = null;

	private static final Pattern deChars =
			Pattern.compile( toStr( toChars( "" ) ), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );

	private static final Pattern frChars =
			Pattern.compile( toStr( toChars( "" ) ), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );

	private static final Pattern esChars =
			Pattern.compile( toStr( toChars( "" ) ), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );

	private static final Pattern engraverHarpPedalPattern =
			Pattern.compile( toStr( toChars( "" ) ) );

	private static final Pattern bareCr = Pattern.compile( toStr( toChars( "" ) ) );

	private static final Pattern crLf = Pattern.compile( toStr( toChars( "" ) ) );

	private static final Pattern onlyCrLf = Pattern.compile( toStr( toChars( "" ) ) );

	private static final Pattern onlySpace = Pattern.compile( toStr( toChars( "" ) ) );

	private static final char[] pppppp = new char[]{ 0xb8, 0xb8 };
	private static final char[] ppppp = new char[]{ 0xb8, 0xb9 };
	private static final char[] ffffff = new char[]{ 0xec, 0xec };
	private static final char[] fffff = new char[]{ 0xec, 0xc4 };
	private static final char[] rfz = new char[]{ 0x8e, 0x5a };
	private static final char[] rf = new char[]{ 0x8e, 0x66 };
	private static final char[] sff = new char[]{ 0x53, 0x66 };
	private static final char[] ffz = new char[]{ 0x66, 0x5a };
	private static final char[] sfff = new char[]{ 0x53, 0xc4 };
	private static final char[] fffz = new char[]{ 0xc4, 0x5a };
	private static final char[] sfffz = new char[]{};

	private static String[] harpPedalSteps =
	{
		"", "", "", "",
		"", "", "", ""
	};

	/**
	 * This static data member contains the encoded string table, decoded
	 * when the class is loaded.
	 */
	private static String[] strings =
	{
		toStr( toChars( "" ) ), // 0
		toStr( toChars( "" ) ), // 1
		toStr( toChars( "" ) ), // 2
		toStr( toChars( "" ) ), // 3
		toStr( toChars( "" ) ), // 4
		toStr( toChars( "" ) ), // 5
		toStr( toChars( "" ) ), // 6
		toStr( toChars( "" ) ), // 7
		toStr( toChars( "" ) ), // 8
		toStr( toChars( "" ) ), // 9
		toStr( toChars( "" ) ), // 10
		toStr( toChars( "" ) ), // 11
		toStr( toChars( "" ) ), // 12
		toStr( toChars( "" ) ), // 13
		toStr( toChars( "" ) ), // 14
		toStr( toChars( "" ) ), // 15
		toStr( toChars( "" ) ), // 16
		toStr( toChars( "" ) ), // 17
		toStr( toChars( "" ) ), // 18
		toStr( toChars( "" ) ), // 19
		toStr( toChars( "" ) ), // 20
		toStr( toChars( "" ) ), // 21
		toStr( toChars( "" ) ), // 22
		toStr( toChars( "" ) ), // 23
		toStr( toChars( "" ) ), // 24
		toStr( toChars( "" ) ), // 25
		toStr( toChars( "" ) ), // 26
		toStr( toChars( "" ) ), // 27
		toStr( toChars( "" ) ), // 28
		toStr( toChars( "" ) ), // 29
		toStr( toChars( "" ) ), // 30
		toStr( toChars( "" ) ), // 31
		toStr( toChars( "" ) ), // 32
		toStr( toChars( "" ) ), // 33
		toStr( toChars( "" ) ), // 34
		toStr( toChars( "" ) ), // 35
		toStr( toChars( "" ) ), // 36
		toStr( toChars( "" ) ), // 37
		toStr( toChars( "" ) ), // 38
		toStr( toChars( "" ) ), // 39
		toStr( toChars( "" ) ), // 40
		toStr( toChars( "" ) ), // 41
		toStr( toChars( "" ) ), // 42
		toStr( toChars( "" ) ), // 43
		toStr( toChars( "" ) ), // 44
		toStr( toChars( "" ) ), // 45
		toStr( toChars( "" ) ), // 46
		toStr( toChars( "" ) ), // 47
		toStr( toChars( "" ) ), // 48
		toStr( toChars( "" ) ), // 49
		toStr( toChars( "" ) ), // 50
		toStr( toChars( "" ) ), // 51
		toStr( toChars( "" ) ), // 52
		toStr( toChars( "" ) ), // 53
		toStr( toChars( "" ) ), // 54
		toStr( toChars( "" ) ), // 55
		toStr( toChars( "" ) ), // 56
		toStr( toChars( "" ) ), // 57
		toStr( toChars( "" ) ), // 58
		toStr( toChars( "" ) ), // 59
		toStr( toChars( "" ) ), // 60
		toStr( toChars( "" ) ), // 61
		toStr( toChars( "" ) ), // 62
		toStr( toChars( "" ) ), // 63
		toStr( toChars( "" ) ), // 64
		toStr( toChars( "" ) ), // 65
		toStr( toChars( "" ) ), // 66
		toStr( toChars( "" ) ), // 67
		toStr( toChars( "" ) ), // 68
		toStr( toChars( "" ) ), // 69
		toStr( toChars( "" ) ), // 70
		toStr( toChars( "" ) ), // 71
		toStr( toChars( "" ) ), // 72
		toStr( toChars( "" ) ), // 73
		toStr( toChars( "" ) ), // 74
		toStr( toChars( "" ) ), // 75
		toStr( toChars( "" ) ), // 76
		toStr( toChars( "" ) ), // 77
		toStr( toChars( "" ) ), // 78
		toStr( toChars( "" ) ), // 79
		toStr( toChars( "" ) ), // 80
		toStr( toChars( "" ) ), // 81
		toStr( toChars( "" ) ), // 82
		toStr( toChars( "" ) ), // 83
		toStr( toChars( "" ) ), // 84
		toStr( toChars( "" ) ), // 85
		toStr( toChars( "" ) ), // 86
		toStr( toChars( "" ) ), // 87
		toStr( toChars( "" ) ), // 88
		toStr( toChars( "" ) ), // 89
		toStr( toChars( "" ) ), // 90
		toStr( toChars( "" ) ), // 91
		toStr( toChars( "" ) ), // 92
		toStr( toChars( "" ) ), // 93
		toStr( toChars( "" ) ), // 94
		toStr( toChars( "" ) ), // 95
		toStr( toChars( "" ) ), // 96
		toStr( toChars( "" ) ), // 97
		toStr( toChars( "" ) ), // 98
		toStr( toChars( "" ) ), // 99
		toStr( toChars( "" ) ), // 100
		toStr( toChars( "" ) ), // 101
		toStr( toChars( "" ) ), // 102
		toStr( toChars( "" ) ), // 103
		toStr( toChars( "" ) ), // 104
		toStr( toChars( "" ) ), // 105
		toStr( toChars( "" ) ), // 106
		toStr( toChars( "" ) ), // 107
		toStr( toChars( "" ) ) // 108
	};

	// </editor-fold>



	// <editor-fold desc="Static Initialization">
	static
	{
		xmlDynamics = new StringIntHashMap();
		compoundDynamics = new StringStringHashMap();
		harpPedalStepIndex = new StringIntHashMap( -1 );

		xmlDynamics.put( "", 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( "", 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.put( toStr( toChars( "" ) ), 1 );
		xmlDynamics.lock();


		compoundDynamics.put( toStr( toChars( "" ) ), new String( ffffff ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( fffff ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( pppppp ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( ppppp ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( rfz ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( rf ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( sff ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( ffz ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( sfff ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( fffz ) );
		compoundDynamics.put( toStr( toChars( "" ) ), new String( sfffz ) );
		compoundDynamics.lock();


		harpPedalStepIndex.put( "", 0 );
		harpPedalStepIndex.put( "", 1 );
		harpPedalStepIndex.put( "", 2 );
		harpPedalStepIndex.put( "", 4 );
		harpPedalStepIndex.put( "", 5 );
		harpPedalStepIndex.put( "", 6 );
		harpPedalStepIndex.put( "", 7 );
		harpPedalStepIndex.lock();
	}
	// </editor-fold>



	// <editor-fold desc="Constructor">
	/**
	This constructor creates the shared CharsetChooser instance if it has
	not yet been created.

	@param fx a reference to the document API implementation
	@param version a reference to an instance of the <b>Version</b> class

	@exception DoletRuntimeException thrown when an error occurs
	 */
	public MusicText( Pdk fx, Version version )
	{
		this.fx = fx;
		this.version = version;

		try
		{
			if( charsetChooser == null )
			{
				charsetChooser = new CharsetChooser( fx, version );
			}
		}
		catch( Throwable thr )
		{
			throw new DoletRuntimeException( thr, strings[101] );
		}
	}
	// </editor-fold>



	//<editor-fold defaultstate="collapsed" desc="Simple Getters and Setters">
	public List getList()
	{
		return Collections.unmodifiableList( portions );
	}

	/**
	This getter method returns the value of the data member
	named musicCount.
	 */
	public int getMusicCount()
	{
		return musicCount;
	}

	/**
	This getter method returns the value of the data member
	named textCount.
	 */
	public int getTextCount()
	{
		return textCount;
	}

	/**
	This getter method returns a reference to the data member
	named direction, or <b>null</b>.
	 */
	public Element getDirection()
	{
		return direction;
	}

	/**
	This getter method returns a reference to the data member
	named notations, or <b>null</b>.
	 */
	public Element getNotations()
	{
		return notations;
	}

	/**
	This getter method returns a reference to the data member
	named credit, or <b>null</b>.
	 */
	public Element getCredit()
	{
		return credit;
	}

	/**
	This getter method returns a reference to the data member
	named sound, or <b>null</b>.
	 */
	public Element getSound()
	{
		return sound;
	}

	/**
	This getter method returns the value of the data member
	named name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	This getter method returns the value of the data member
	named soundName.
	 */
	public String getSoundName()
	{
		return soundName;
	}

	/**
	This getter method returns the value of the data member
	named placement.
	 */
	public String getPlacement()
	{
		return placement;
	}

	/**
	This setter method assigns the placement value.

	@param placement a string value that is to be assigned to the property
	 */
	public void setPlacement( String placement )
	{
		this.placement = placement;
	}

	public Version getVersion()
	{
		return version;
	}

	/**
	This getter method returns the layout that is common to all
	instances of this class.
	 */
	public static Layout getLayout()
	{
		return layout;
	}

	/**
	This setter method sets the layout that is common to all
	instances of this class.
	 */
	public static void setLayout( Layout layout )
	{
		MusicText.layout = layout;
	}

	public boolean isPageAttached()
	{
		return pageAttached;
	}

	public void setPageAttached( boolean pageAttached )
	{
		this.pageAttached = pageAttached;
	}

	public static boolean isSaveToVersion10()
	{
		return saveToVersion10;
	}

	public boolean isIncludesFixedPortion()
	{
		return includesFixedPortion;
	}

	public static void setSaveToVersion10( boolean saveToVersion10 )
	{
		MusicText.saveToVersion10 = saveToVersion10;
	}
	//</editor-fold>



	// <editor-fold desc="Private Helper Methods">
	/**
	This helper method splits the current raw text into portions at
	each caret command and counts the text and music portions.

	@exception DoletRuntimeException when an exception occurs
	 */
	private void parseRawText()
	{
		try
		{
			String text = rawText.getText();

			if( text.length() == 0 )
			{
				return;
			}

			String pending = "";
			TextPortion item = new TextPortion( this, fx );
			int portionIndex = -1;

			if( !text.substring( 0, 1 ).equals( "" ) )
			{
				item.setPlainText( true );
				portionIndex = 0;
			}

			boolean reloaded = false;

			while( text.length() != 0 )
			{
				int caretIndex = text.indexOf( '^' );

				if( caretIndex < 0 )
				{
					pending = pending + text;
					text = "";
				}
				else if( caretIndex > 0 )
				{
					pending = pending + text.substring( 0, caretIndex );
					text = text.substring( caretIndex );
				}

				String inserted = rawText.insertValue( text, exp, null, 0 );

				if( rawText.getInsertLength() > 0 )
				{
					if( !item.isMusicFont() )
					{
						pending = pending + inserted;
					}

					text = text.substring( rawText.getInsertLength() );

					if( text.length() == 0 )
					{
						item.setText( pending );
						if( portionIndex >= 0 )
						{
							item.setFullText();
						}

						portions.add( item );
						item = new TextPortion( this, fx );
					}

					continue;
				}

				if( caretIndex != 0 )
				{
					item.setText( pending );
					if( portionIndex >= 0 )
					{
						item.setFullText();
					}

					portions.add( item );
					item = new TextPortion( this, fx );

					if( text.length() == 0 )
					{
						break;
					}

					portionIndex++;
				}

				if( portionIndex < 0 )
				{
					portionIndex = 0;
				}

				text = rawText.parseCaretCommand( text );

				pending = rawText.isSingleCaret() ? "" : "";

				short fontID = rawText.getFont();
				String encoding = rawText.getEncoding();
				String preferred = FontInfo.findEncoding( fx, version, fontID );

				if( !FontInfo.isUnknownEncoding( fontID ) && !encoding.equals( preferred ) )
				{
					rawText.setEncoding( preferred );

					// Reload the text once with the font's encoding if nothing has been collected yet
					if( pending.length() == 0 && portionIndex <= 0 && !reloaded )
					{
						rawText.load( rawText.getRawTextNumber() );
						reloaded = true;

						text = rawText.getText();
						portionIndex = -1;

						if( !text.substring( 0, 1 ).equals( "" ) )
						{
							item.setPlainText( true );
							portionIndex = 0;
						}
					}
				}
			}

			for( int x = 0, xLen = portions.size(); x < xLen; x++ )
			{
				item = (TextPortion)portions.get( x );

				if( !item.validate() || item.getText().length() == 0 )
				{
					continue;
				}

				if( item.isTextFont() )
				{
					textCount++;
					item.setRequiredName();
				}
				else
				{
					musicCount++;
				}
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[108] );
		}
	}

	/**
	This helper method creates a MusicXML credit element from the parsed
	portions when all of them use text fonts.

	@exception DoletRuntimeException when an exception occurs
	 */
	private void createXmlCredit( Document document )
	{
		TextPortion item;

		try
		{
			if( saveToVersion10 || !fx.isFullVersion() )
			{
				return;
			}

			name = "";
			soundName = "";

			direction = null;
			notations = null;
			sound = null;
			credit = null;
			includesFixedPortion = false;

			if( musicCount > 0 || textCount == 0 )
			{
				return;
			}

			if( musicCount == 0 )
			{
				credit = document.createElement( strings[106] );

				for( int x = 0, xLen = portions.size(); x < xLen; x++ )
				{
					item = (TextPortion)portions.get( x );

					if( item.getText().length() == 0 )
					{
						continue;
					}

					Element cw = item.createWords( document, true );

					if( x > 0 )
					{
						TextPortion prev = (TextPortion)portions.get( x - 1 );

						if( !item.isBold() && prev.isBold() )
						{
							cw.setAttribute( strings[37], strings[104] );
						}

						if( !item.isItalic() && prev.isItalic() )
						{
							cw.setAttribute( strings[31], strings[104] );
						}
					}

					credit.appendChild( cw );
				}
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[105] );
		}
	}

	/**
	This method converts the parsed portions into MusicXML direction,
	notations and sound elements.

	@param document a valid document reference

	@exception DoletRuntimeException exception thrown if caught during the processing sequence
	 */
	private void createXml( Document document )
	{
		TextPortion item;

		try
		{
			if( musicCount == 0 && textCount == 0 )
			{
				if( exp != null && !exp.isValueIsExec() )
				{
					sound = exp.createPlayback( document );
					if( sound != null )
					{
						name = strings[39];
						soundName = name + "" + exp.getPlaybackName();
					}
				}

				return;
			}

			name = "";
			soundName = "";

			direction = null;
			notations = null;
			sound = null;

			includesFixedPortion = false;

			if( musicCount == 0 )
			{
				direction = document.createElement( strings[86] );
				Element currDT = document.createElement( strings[95] );
				for( int x = 0, xLen = portions.size(); x < xLen; x++ )
				{
					item = (TextPortion)portions.get( x );

					if( item.getText().length() == 0 )
					{
						continue;
					}

					Element words = item.createWords( document, false );

					if( words.getTagName().equals( strings[95] ) )
					{
						if( x > 0 )
						{
							direction.appendChild( currDT );
						}
						currDT = words;
					}
					else
					{
						currDT.appendChild( words );
					}

					if( x == 0 )
					{
						name = item.getName();
					}
					else
					{
						name = name + "" + item.getName();
					}
				}

				direction.appendChild( currDT );
			}
			else
			{
				Element pendingChild = null;
				Element anchor = null;

				for( int x = 0, xLen = portions.size(); x < xLen; x++ )
				{
					item = (TextPortion)portions.get( x );

					if( item.getText().length() == 0 )
					{
						continue;
					}

					Element currDT = null;
					String currType = "";

					if( item.isTextFont() )
					{
						currDT = document.createElement( strings[95] );
						currDT.appendChild( item.createWords( document, false ) );
					}
					else
					{
						Element symbol = null;

						if( item.isMusicFont() )
						{
							symbol = item.createSymbol( document );
						}
						else if( item.isMusicTextFont() )
						{
							symbol = item.createSymbolText( document );
						}
						else if( item.getFontName().equals( strings[8] ) )
						{
							symbol = item.createEngravedText( document );
						}

						if( symbol != null )
						{
							currType = symbol.getTagName();

							if( currType.equals( strings[95] ) )
							{
								currDT = symbol;
							}
							else if( !currType.equals( strings[23] ) &&
									 !currType.equals( strings[1] ) &&
									 !currType.equals( strings[6] ) )
							{
								if( currType.equals( strings[93] ) )
								{
									Element firstChild = DomTools.getFirstChild( symbol );
									boolean needWords = firstChild != null && firstChild.getTagName().equals( strings[96] );

									if( needWords )
									{
										if( pendingChild == null )
										{
											pendingChild = firstChild;
										}
										else if( anchor != null )
										{
											firstChild.setAttribute( strings[89], strings[98] );
										}
									}

									if( notations == null )
									{
										notations = symbol;
									}
									else
									{
										// Move the children into the existing notations element
										NodeList childNodes = symbol.getChildNodes();
										for( int ix = 0, len = childNodes.getLength(); ix < len; ix++ )
										{
											Node node = childNodes.item( 0 );
											symbol.removeChild( node );
											if( needWords && anchor != null )
											{
												anchor.getParentNode().appendChild( node );
											}
											else
											{
												notations.appendChild( node );
											}
										}
									}
								}
								else
								{
									if( anchor == null )
									{
										anchor = DomTools.getFirstOfAll( symbol, strings[99] );
									}

									if( notations == null )
									{
										notations = document.createElement( strings[93] );
									}
									else if( pendingChild != null && anchor != null )
									{
										notations.removeChild( pendingChild );
										pendingChild.setAttribute( strings[89], strings[87] );
										symbol.appendChild( pendingChild );
										pendingChild = null;
									}

									if( exp != null && exp instanceof TextExpression )
									{
										Element singleLeaf = DomTools.getSingleLeaf( symbol );
										if( singleLeaf != null && singleLeaf.getTagName().equals( strings[94] ) )
										{
											String xmlEnclosure = ((TextExpression)exp).getXmlEnclosure();
											if( xmlEnclosure.equals( strings[90] ) || xmlEnclosure.equals( strings[85] ) )
											{
												String leafText = DomTools.getText( singleLeaf );
												Element replacement = DomTools.createTextElement( document, strings[84], leafText );
												NamedNodeMap attributes = singleLeaf.getAttributes();
												for( int ix = attributes.getLength() - 1; ix >= 0; ix-- )
												{
													Attr attr = (Attr)attributes.item( ix );
													singleLeaf.removeAttributeNode( attr );
													replacement.setAttributeNode( attr );
												}
												singleLeaf.getParentNode().replaceChild( replacement, singleLeaf );
											}
										}
									}

									notations.appendChild( symbol );
								}
							}
							else
							{
								currDT = document.createElement( strings[95] );
								currDT.appendChild( symbol );
							}
						}
					}

					if( currDT != null )
					{
						if( direction == null )
						{
							direction = document.createElement( strings[86] );
							if( placement.length() > 0 )
							{
								direction.setAttribute( strings[89], placement );
							}
						}
						direction.appendChild( currDT );

						if( item.getSymbolType().equals( strings[88] ) && currType.equals( strings[51] ) ||
								item.getSymbolType().equals( strings[91] ) && currType.equals( strings[42] ) )
						{
							Element clone = (Element)currDT.cloneNode( true );
							direction.appendChild( clone );
						}
					}

					if( x == 0 )
					{
						name = item.getName();
					}
					else
					{
						name = name + "" + item.getName();
					}
				}
			}

			if( exp != null )
			{
				if( !exp.isValueIsExec() )
				{
					sound = exp.createPlayback( document );
					if( sound != null )
					{
						if( name.length() == 0 )
						{
							name = strings[39];
						}
						soundName = name + "" + exp.getPlaybackName();
					}
				}

				// Non-zero default positions are marked in the names
				if( version.GE( Version.FIN_2K4 ) &&
						(exp.getDefaultMeasX( 0, (short)0, (short)0 ) != 0 ||
						exp.getDefaultMeasY() != 0) )
				{
					name += strings[92];
					soundName += strings[100];
				}
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[97] );
		}
	}

	/**
	This method loads the start or end text of a custom line definition
	and parses it.

	@param lineDef the custom line definition
	@param end true to process the right end text, false to process the
	left start text

	@exception DoletRuntimeException exception thrown if created during processing
	 */
	private void parse( final CustomLineDefinition lineDef, boolean end )
	{
		short textID;

		try
		{
			musicCount = 0;
			textCount = 0;
			portions.clear();

			if( end )
			{
				textID = lineDef.getRightEndTextID();
			}
			else
			{
				textID = lineDef.getLeftStartTextID();
			}

			rawText = new RawText( fx, version, Extag.TX_SMART_SHAPE );

			if( rawText.load( textID ) )
			{
				parseRawText();
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[0] );
		}
	}

	/**
	This method collects the characters drawn by a Shape into portions,
	starting a new portion at each SetFont instruction.

	@param shape a reference to a Shape instance

	@exception DoletRuntimeException thrown when an exception is encountered
	 */
	private void parse( final Shape shape )
	{
		TextPortion item;

		try
		{
			musicCount = 0;
			textCount = 0;
			portions.clear();

			item = new TextPortion( this, fx );

			for( int x = 0; x < shape.getInstrucLen(); x++ )
			{
				PathInst instruc = shape.getPathInst( x );
				Etag tag = Etag.getShapeTag( instruc.getTag() );

				if( tag.equals( Etag.ST_DRAW_CHAR ) )
				{
					PathData data = shape.getPathData( instruc.getDataOff() );
					byte[] single = new byte[ 1 ];
					single[ 0 ] = (byte)data.getL();

					if( item.isJazz() )
					{
						item.appendText( new String( single, strings[77] ) );
					}
					else
					{
						item.appendText( new String( single ) );
					}
				}
				else if( tag.equals( Etag.ST_SET_FONT ) )
				{
					if( item.getText().length() > 0 )
					{
						if( item.validate() )
						{
							portions.add( item );
							if( item.isTextFont() )
							{
								textCount++;
								item.setRequiredName();
							}
							else
							{
								musicCount++;
							}
						}

						item = new TextPortion( this, fx );
					}

					if( instruc.getNumData() == 3 )
					{
						item.setFontID( (short)shape.getPathData( instruc.getDataOff() ).getL() );
						item.setSize( (short)shape.getPathData( instruc.getDataOff() + 1 ).getL() );
						item.setEfx( (short)shape.getPathData( instruc.getDataOff() + 2 ).getL() );

						item.validate();
					}
				}
			}

			if( item.getText().length() > 0 && item.validate() )
			{
				portions.add( item );
				if( item.isTextFont() )
				{
					textCount++;
					item.setRequiredName();
				}
				else
				{
					musicCount++;
				}
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[76] );
		}
	}

	/**
	This helper method loads the Shape of a ShapeExpression and parses it.

	@param exp a reference to a ShapeExpression instance

	@exception DoletRuntimeException exception thrown when an exception occurs
	 */
	private void parse( final ShapeExpression exp )
	{
		try
		{
			Shape shape = new Shape( fx );
			if( shape.load( exp.getShapedef() ) )
			{
				parse( shape );
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[66] );
		}
	}

	/**
	This helper method loads the raw text of a TextBlock and parses it.

	@param block an instance of the class TextBlock

	@exception DoletRuntimeException exception thrown if caught during processing
	 */
	private void parse( final TextBlock block )
	{
		try
		{
			musicCount = 0;
			textCount = 0;
			portions.clear();

			rawText = new RawText( fx, version, block.getTextTag() );

			if( rawText.load( block.getTextID() ) )
			{
				parseRawText();
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[103] );
		}
	}

	/**
	This helper method parses the text of a TextExpression.

	@param exp an instance of the class TextExpression

	@exception DoletRuntimeException thrown when an exception is encountered
	 */
	private void parse( final TextExpression exp )
	{
		String text;
		TextPortion item;

		try
		{
			musicCount = 0;
			textCount = 0;
			portions.clear();

			enclosed = exp.isEnclosed();

			if( exp.getVersion().GE( Version.FIN_2K4 ) )
			{
				TextBlock block = new TextBlock( fx, version );
				if( block.load( exp.getTextIDKey() ) )
				{
					parse( block );
				}

				return;
			}

			text = exp.getText();

			if( exp.isNoPrint() )
			{
				if( exp.getVersion().LT( Version.FIN_2K2 ) )
				{
					text = "";
				}
				else
				{
					// Strip the <...> sequences from the text
					int i = 0;
					StringBuffer buf = new StringBuffer();

					while( i < text.length() )
					{
						int hit = text.indexOf( '<', i );

						if( hit >= 0 )
						{
							buf.append( text.substring( i, hit ) );
							int hitEnd = text.indexOf( '>', hit );
							if( hitEnd >= 0 )
							{
								i = hitEnd + 1;
							}
							else
							{
								buf.append( text.substring( hit ) );
								i = text.length();
							}
						}
						else
						{
							buf.append( text.substring( i ) );
							i = text.length();
						}
					}

					text = buf.toString();
				}
			}

			item = new TextPortion( this, fx );
			item.setText( text );
			item.setFontID( exp.getFont() );
			item.setSize( exp.getSize() );
			item.setEfx( exp.getEfx() );

			if( item.validate() && item.getText().length() > 0 )
			{
				portions.add( item );
				if( item.isPlainText() )
				{
					textCount = 1;
				}
				else
				{
					musicCount = 1;
				}
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[75] );
		}
	}

	/**
	This helper method parses the text of a TextRepeat, replacing the
	'#' character with the target measure or the target repeat's text.

	@param repeat a TextRepeat instance
	@param style the style of the repeat
	@param xml the exporter used to find the target measure

	@exception DoletRuntimeException exception thrown if caught during processing
	 */
	private void parse( final TextRepeat repeat, final TextRepeatStyle style, final FinaleToXml xml )
	{
		String text;
		TextPortion item;

		try
		{
			musicCount = 0;
			textCount = 0;
			portions.clear();

			if( style == null )
			{
				return;
			}

			TextRepeatStyleText styleText = new TextRepeatStyleText( fx );

			short fontID = style.getFont();
			String enc = FontInfo.findEncoding( fx, version, fontID );
			if( !FontInfo.isUnknownEncoding( fontID ) )
			{
				styleText.setEncoding( enc );
			}

			if( !styleText.load( repeat.getRepnum() ) )
			{
				return;
			}

			enclosed = style.isEnclosed();

			text = styleText.getText();

			boolean ok = false;
			String insert = "";
			short fontID2 = fontID;
			short sizeID = style.getSize();
			short efxID = style.getEfx();
			String enc2 = styleText.getEncoding();

			TextRepeatStyle relStyle = new TextRepeatStyle( fx, version );
			TextRepeatStyleText relStyleText = new TextRepeatStyleText( fx );
			relStyleText.setEncoding( enc2 );

			int hit = text.indexOf( '#' );

			if( hit >= 0 )
			{
				if( style.isPoundMeasure() )
				{
					ok = true;
					insert = Integer.toString( repeat.getTargetMeasure( xml ) );
				}
				else if( style.isPoundMark() )
				{
					ok = true;
					if( repeat.isJumpToMark() )
					{
						boolean loaded =
						relStyle.load( repeat.getTarget() ) &&
						relStyleText.load( repeat.getTarget() );

						if( loaded )
						{
							if( !style.isUseThisFont() )
							{
								fontID2 = relStyle.getFont();
								sizeID = relStyle.getSize();
								efxID = relStyle.getEfx();

								String enc3 = FontInfo.findEncoding( fx, version, fontID2 );
								if( !FontInfo.isUnknownEncoding( fontID2 ) )
								{
									relStyleText.setEncoding( enc3 );
								}
							}

							loaded = relStyleText.load( repeat.getTarget() );
						}

						if( loaded )
						{
							insert = relStyleText.getText();
						}
					}
				}
			}

			if( ok )
			{
				int portionCount;
				int insertIndex;
				String textLeft = "";
				String textRight = "";
				if( hit == 0 )
				{
					portionCount = 2;
					insertIndex = 0;
					textRight = text.substring( 1 );
				}
				else if( hit == text.length() - 1 )
				{
					portionCount = 2;
					insertIndex = 1;
					textLeft = text.substring( 0, hit );
				}
				else
				{
					portionCount = 3;
					insertIndex = 1;
					textLeft = text.substring( 0, hit );
					textRight = text.substring( hit + 1 );
				}

				// Same formatting (or nothing to insert): use a single portion
				if( insert.length() == 0 ||
						style.getFont() == fontID2 && style.getSize() == sizeID && style.getEfx() == efxID )
				{
					portionCount = 1;
					insertIndex = -1;
					textLeft = textLeft + insert + textRight;
				}

				boolean leftDone = false;
				for( int x = 0; x < portionCount; x++ )
				{
					item = new TextPortion( this, fx );

					if( x == insertIndex )
					{
						item.setText( insert );
						item.setFontID( fontID2 );
						item.setSize( sizeID );
						item.setEfx( efxID );
					}
					else
					{
						if( leftDone || insertIndex == 0 )
						{
							item.setText( textRight );
						}
						else
						{
							item.setText( textLeft );
							leftDone = true;
						}

						item.setFontID( style.getFont() );
						item.setSize( style.getSize() );
						item.setEfx( style.getEfx() );
					}

					if( item.validate() && item.getText().length() > 0 )
					{
						portions.add( item );
						if( item.isPlainText() )
						{
							textCount++;
						}
						else
						{
							musicCount++;
						}
					}
				}

				return;
			}

			item = new TextPortion( this, fx );
			item.setText( text );
			item.setFontID( style.getFont() );
			item.setSize( style.getSize() );
			item.setEfx( style.getEfx() );

			if( item.validate() && item.getText().length() > 0 )
			{
				portions.add( item );
				if( item.isPlainText() )
				{
					textCount = 1;
				}
				else
				{
					musicCount = 1;
				}
			}
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[68] );
		}
	}

	/**
	This helper method converts a dynamics name into the Finale
	character(s) that represent it.

	@param text the name of the dynamics entry

	@return the Finale characters, or an empty string

	@exception DoletRuntimeException when an exception occurs
	 */
	private String createFinaleDynamics( String text )
	{
		int index;
		String dyn;
		char sym;

		try
		{
			dyn = text.substring( 9 );

			if( dyn.length() == 0 )
			{
				return "";
			}

			index = dyn.indexOf( "" );
			if( index > 0 )
			{
				dyn = dyn.substring( 0, index );
			}
			else if( index == 0 )
			{
				return "";
			}

			sym = MusicChar.getSymbol( dyn );
			if( sym > 0 )
			{
				return String.valueOf( sym );
			}

			return compoundDynamics.get( dyn );
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[65] );
		}
	}

	/**
	This helper method converts a harp pedals element into the
	eight characters of a Finale harp pedal diagram.

	@param element the harp pedals element

	@return the pedal characters, or an empty string when a pedal is
	missing or invalid

	@exception DoletRuntimeException when an exception occurs
	 */
	private String createFinaleHarpPedals( final Element element )
	{
		try
		{
			char[] single =
			{
				'O', 'O', 'O', 'P', 'O', 'O', 'O', 'O'
			};
			boolean[] needed =
			{
				false, false, false, true, false, false, false, false
			};

			NodeList nl = element.getChildNodes();
			for( int x = 0, xLen = nl.getLength(); x < xLen; x++ )
			{
				Node node = nl.item( x );

				if( node.getNodeType() != Node.ELEMENT_NODE )
				{
					continue;
				}

				Element pedalElement = (Element)node;
				Element stepElement = DomTools.getFirstOfAll( pedalElement, strings[44] );
				Element alterElement = DomTools.getFirstOfAll( pedalElement, strings[55] );

				String pedal = DomTools.getText( stepElement );
				int value = DomTools.getIntText( alterElement, -2 );
				int step = harpPedalStepIndex.get( pedal );
				if( step >= 0 && step < 8 )
				{
					if( value == -1 )
					{
						single[ step ] = 'o';
					}
					else if( value == 1 )
					{
						single[ step ] = 'p';
					}
					else if( value != 0 )
					{
						return "";
					}

					needed[ step ] = true;
				}
			}

			for( int x = 0; x < 8; x++ )
			{
				if( !needed[ x ] )
				{
					return "";
				}
			}

			return new String( single );
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[107] );
		}
	}

	/**
	This helper method converts a metronome element into Finale
	music text characters.

	@param element the metronome element

	@return the Finale metronome characters

	@exception DoletRuntimeException when an exception occurs
	 */
	private String createFinaleMetronome( final Element element )
	{
		try
		{
			NodeList metronomeElements = element.getElementsByTagName( "" );
			Element perElement = DomTools.getFirstChild( element, strings[62] );
			String perMinute = "";
			if( perElement != null )
			{
				perMinute = DomTools.getText( perElement ).trim();
			}

			int count = metronomeElements.getLength();
			int perLen = perMinute.length();
			char[] single = new char[ count + perLen + 5 ];
			int idx = 0;
			boolean parentheses = element.getAttribute( strings[63] ).equals( strings[19] );
			if( parentheses )
			{
				single[ idx ] = MusicChar.getMusicTextSymbol( strings[69] );
				if( single[ idx ] > 0 )
				{
					idx++;
				}
			}

			boolean needTextAdded = false;
			for( int x = 0; x < count; x++ )
			{
				Element temp = (Element)metronomeElements.item( x );
				String tagName = temp.getTagName();
				if( tagName.equals( strings[56] ) )
				{
					if( needTextAdded )
					{
						single[ idx ] = ' ';
						idx++;
						single[ idx ] = '=';
						idx++;
						single[ idx ] = ' ';
						idx++;
					}

					single[ idx ] = MusicChar.getMusicTextSymbol( DomTools.getText( temp ) );
					if( single[ idx ] > 0 )
					{
						idx++;
					}

					needTextAdded = true;
				}
				else if( tagName.equals( strings[46] ) )
				{
					single[ idx ] = MusicChar.getMusicTextSymbol( tagName );
					if( single[ idx ] > 0 )
					{
						idx++;
					}
				}
				else
				{
					single[ idx ] = ' ';
					idx++;
					single[ idx ] = '=';
					idx++;
					single[ idx ] = ' ';
					idx++;
					boolean doVal = true;
					try
					{
						Integer.parseInt( perMinute );
					}
					catch( NumberFormatException nfe )
					{
						doVal = false;
					}

					if( doVal )
					{
						for( int ix = 0; ix < perLen; ix++ )
						{
							single[ idx ] = perMinute.charAt( ix );
							idx++;
						}
					}
					else
					{
						int ix = 0;
						while( ix < perLen )
						{
							char valChar = perMinute.charAt( ix );
							if( MusicChar.hasMusicTextName( valChar ) )
							{
								single[ idx ] = valChar;
								idx++;
								ix++;
							}
							else if( valChar == 'c' )
							{
								boolean handled = false;

								if( perMinute.startsWith( strings[73], ix ) )
								{
									single[ idx ] = MusicChar.getMusicTextSymbol( strings[73] );
									if( single[ idx ] > 0 )
									{
										idx++;
										ix += 3;
										handled = true;
									}
								}
								else if( perMinute.startsWith( strings[72], ix ) )
								{
									single[ idx ] = MusicChar.getMusicTextSymbol( strings[72] );
									if( single[ idx ] > 0 )
									{
										idx++;
										ix += 2;
										handled = true;
									}
								}
								else if( perMinute.startsWith( strings[71], ix ) )
								{
									single[ idx ] = 'c';
									idx++;
									ix += 2;
									handled = true;
								}

								if( !handled )
								{
									single[ idx ] = 'c';
									idx++;
									ix++;
								}
							}
							else
							{
								ix++;
							}
						}
					}
				}
			}

			if( parentheses )
			{
				single[ idx ] = MusicChar.getMusicTextSymbol( strings[74] );
				if( single[ idx ] > 0 )
				{
					idx++;
				}
			}

			return new String( single, 0, idx );
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[70] );
		}
	}

	// </editor-fold>



	// <editor-fold desc="createFinale()">
	/**
	This method is called to create a TextExpression from a MusicXML
	direction type and sound element.

	@param dt an element specifying the <b>direction-type</b>&#160;XML of an entry
	@param snd an element specifying the <b>sound</b>&#160;XML attached to an entry
	@param name a name that describes the TextExpression
	@param dtx a reference to a PartFromXml instance scoped to the part that owns the entry

	@return the cmper of the text expression, or zero (0) if none was created

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public short createFinale( final Element dt, final Element snd, final String name, final PartFromXml dtx )
	{
		boolean hasSound = false;
		boolean hasAngle = false;
		boolean hasFlagB = false;
		boolean hasFlagC = false;
		boolean hasFlagD = false;
		short nonTextDT = 0;
		short metronomeMark = 0;
		short tempo = 0;
		short beatsPerMinute = 0;
		String text = "";
		boolean enclosure = false;
		FontInfo info = null;
		TextExpression expr;

		try
		{
			this.name = name;

			if( snd != null )
			{
				nonTextDT = DomTools.getShortAttribute( snd, strings[21] );
				metronomeMark = DomTools.getShortAttribute( snd, strings[23] );
				hasAngle = snd.hasAttribute( strings[17] );
				hasFlagB = snd.hasAttribute( strings[22] );
				hasFlagC = snd.hasAttribute( strings[36] );
				hasFlagD = snd.hasAttribute( strings[5] );

				Element temp = DomTools.getFirstOfAll( snd, strings[34] );
				if( temp != null )
				{
					tempo = DomTools.getShortText( temp );
				}

				temp = DomTools.getFirstOfAll( snd, strings[29] );
				if( temp != null )
				{
					beatsPerMinute = DomTools.getShortText( temp );
				}

				hasSound = nonTextDT > 0 ||
							metronomeMark > 0 ||
							tempo > 0 ||
							beatsPerMinute > 0;
			}

			String tagName;
			if( dt == null )
			{
				if( !hasSound )
				{
					return 0;
				}

				tagName = strings[39];
			}
			else
			{
				tagName = dt.getTagName();
			}

			boolean musicEncoding = true;

			if( tagName.equals( strings[13] ) || tagName.equals( strings[14] ) )
			{
				musicEncoding = false;
				text = DomTools.getText( dt );
				if( tagName.equals( strings[11] ) )
				{
					text = new StringBuffer().append( dt.getAttribute( strings[26] ) ).append( " " ).append( text ).toString();
				}
			}
			else if( tagName.equals( strings[35] ) )
			{
				musicEncoding = false;
				text = DomTools.getText( dt );

				if( dt.getAttribute( strings[3] ).equals( strings[8] ) )
				{
					boolean isCVal = text.length() > 1 && text.charAt( 1 ) == '\'';

					if( isCVal )
					{
						text = text.substring( 0, 1 );
					}
					else
					{
						text = text.substring( 0, 1 ).toLowerCase();
					}

					enclosure = false;
				}
				else
				{
					enclosure = true;
				}
			}
			else if( tagName.equals( strings[23] ) )
			{
				text = createFinaleDynamics( name );
			}
			else if( tagName.equals( strings[1] ) )
			{
				text = createFinaleMetronome( dt );
			}
			else if( tagName.equals( strings[6] ) )
			{
				text = createFinaleHarpPedals( dt );
			}
			else if( tagName.equals( strings[24] ) )
			{
				if( name.equals( strings[16] ) )
				{
					char sym = MusicChar.getSymbol( strings[28] );
					if( sym > 0 )
					{
						text = String.valueOf( sym );
					}
				}
			}
			else if( tagName.startsWith( strings[38] ) )
			{
				String content = DomTools.getText( dt );

				if( tagName.equals( strings[2] ) &&
						(content.endsWith( strings[40] ) ||
						content.endsWith( strings[32] ) ||
						content.endsWith( strings[41] )) )
				{
					char sym = MusicChar.getSymbol( content );
					if( sym > 0 )
					{
						text = String.valueOf( sym );
					}
				}

				if( text.length() == 0 )
				{
					musicEncoding = false;
					text = content;
					if( tagName.equals( strings[11] ) )
					{
						text = new StringBuffer().append( dt.getAttribute( strings[26] ) ).append( " " ).append( text ).toString();
					}
				}
			}
			else
			{
				char sym = MusicChar.getSymbol( name );
				if( sym > 0 )
				{
					text = String.valueOf( sym );
				}
			}

			if( text.length() == 0 && !hasSound )
			{
				return 0;
			}

			expr = new TextExpression( fx, version );

			expr.setVertNoteAlign( (short)0 );

			if( dt != null )
			{
				if( dt.getAttribute( strings[31] ).equals( strings[4] ) )
				{
					expr.setEfx( Efx.setItalic( expr.getEfx(), true ) );
				}

				if( dt.getAttribute( strings[37] ).equals( strings[20] ) )
				{
					expr.setEfx( Efx.setBold( expr.getEfx(), true ) );
				}

				String alignment = dt.getAttribute( strings[7] );

				if( alignment.equals( strings[12] ) )
				{
					expr.setMeasExprAlign( (short)1 );
					expr.setNoteExprAlign( (short)1 );
				}
				else if( alignment.equals( strings[15] ) )
				{
					expr.setMeasExprAlign( (short)2 );
					expr.setNoteExprAlign( (short)2 );
				}
			}

			short fontID = 0;
			short sizeID = 0;
			boolean textFont = false;

			if( !tagName.equals( strings[1] ) && !tagName.equals( strings[6] ) )
			{
				if( tagName.equals( strings[27] ) )
				{
					info = FontInfo.findFont( fx, strings[18], false );
					if( info != null )
					{
						text = String.valueOf( '\u00da' );
					}
					else
					{
						info = FontInfo.findFont( fx, strings[33], true );
					}

					if( info != null )
					{
						fontID = info.getCmper();
						sizeID = dtx.getParent().getMusicFont().getSize();
					}
				}
				else if( musicEncoding )
				{
					fontID = dtx.getParent().getMusicFont().getFont();
					sizeID = dtx.getParent().getMusicFont().getSize();
				}
				else
				{
					fontID = dtx.getParent().getTextFont().getFont();
					sizeID = dtx.getParent().getTextFont().getSize();
					textFont = true;
				}
			}
			else
			{
				info = FontInfo.findEngraverText( fx, true );
				if( info != null )
				{
					fontID = info.getCmper();
					sizeID = dtx.getParent().getTextFont().getSize();
				}
			}

			String encoding = "";
			if( textFont )
			{
				encoding = charsetChooser.getEncoding( text );
			}

			if( dt != null && !tagName.equals( strings[1] ) )
			{
				if( dt.hasAttribute( strings[25] ) )
				{
					expr.setXmlFontSize( DomTools.getDoubleAttribute( dt, strings[25] ) );
					sizeID = expr.getSize();
				}

				if( textFont && (dt.hasAttribute( strings[3] ) || encoding.length() > 0) )
				{
					String fontFamily = dt.getAttribute( strings[3] );
					if( fontFamily.length() == 0 )
					{
						fontFamily = layout.getWordFont().getFontName();
					}

					if( expr.setXmlFontFamily( fontFamily, encoding, version ) )
					{
						fontID = expr.getFont();
					}
				}
			}

			if( info == null )
			{
				info = new FontInfo( fx, version );
				if( !info.load( fontID ) )
				{
					info = null;
				}
			}

			// Single capital letters in this font have enclosed forms 0x97 above them
			if( info != null && enclosure && info.getFontName().equals( strings[30] ) && text.length() == 1 )
			{
				char oneChar = text.charAt( 0 );
				if( oneChar >= 'A' && oneChar <= 'Z' )
				{
					text = String.valueOf( (char)(oneChar + 0x97) );
					enclosure = false;
				}
			}

			expr.setText( text );
			expr.setSizeFont( SizeFont.set( sizeID, fontID ) );
			expr.setPoundReplace( (short)0xc000 );

			if( enclosure )
			{
				expr.setNewEnclosure( true );
			}

			if( hasSound )
			{
				if( nonTextDT > 0 )
				{
					expr.setValue( nonTextDT );
					expr.setAuxdata1( (short)0x0400 );
					expr.setUseAuxData( true );

					expr.setDyTypeBits( (short)0x0001 );
				}
				else if( metronomeMark > 0 )
				{
					expr.setValue( (short)Math.round( 0.9 * metronomeMark ) );
					expr.setDyTypeBits( (short)0x0002 );
				}
				else if( tempo > 0 )
				{
					expr.setValue( (short)(tempo - 1) );
					expr.setDyTypeBits( (short)0x0005 );
				}
				else if( beatsPerMinute > 0 )
				{
					expr.setValue( (short)(beatsPerMinute - 1) );

					expr.setDyTypeBits( (short)0x00C0 );

					Element auxElement = DomTools.getFirstOfAll( snd, strings[9] );

					if( auxElement != null )
					{
						short auxValue = DomTools.getShortText( auxElement );
						if( auxValue > 0 )
						{
							expr.setAuxdata1( auxValue );
							expr.setUseAuxData( true );

							expr.setValue( fx.makeTwoByte( expr.getValue(), (short)1 ) );
						}
					}
				}
				else if( hasAngle )
				{
					expr.setValue( (short)10 );

					short xmlAngle = DomTools.getShortAttribute( snd, strings[17] );

					if( Math.abs( xmlAngle ) > 90 )
					{
						xmlAngle = (short)( ( xmlAngle < 0 ? -180 : 180 ) - xmlAngle );
					}

					if( xmlAngle < 0 )
					{
						xmlAngle = (short)Math.round( 64.0 * xmlAngle / 90.0 );
					}
					else
					{
						xmlAngle = (short)Math.round( 63.0 * xmlAngle / 90.0 );
					}

					expr.setAuxdata1( xmlAngle );
					expr.setUseAuxData( true );

					expr.setDyTypeBits( (short)0x00B0 );
				}
				else if( hasFlagB )
				{
					expr.setValue( (short)64 );

					expr.setAuxdata1( snd.getAttribute( strings[22] ).equals( strings[19] ) ? (short)127 : (short)0 );
					expr.setUseAuxData( true );

					expr.setDyTypeBits( (short)0x00B0 );
				}
				else if( hasFlagD )
				{
					expr.setValue( (short)67 );

					expr.setAuxdata1( snd.getAttribute( strings[5] ).equals( strings[19] ) ? (short)127 : (short)0 );
					expr.setUseAuxData( true );

					expr.setDyTypeBits( (short)0x00B0 );
				}
				else if( hasFlagC )
				{
					expr.setValue( (short)66 );

					expr.setAuxdata1( snd.getAttribute( strings[36] ).equals( strings[19] ) ? (short)127 : (short)0 );
					expr.setUseAuxData( true );

					expr.setDyTypeBits( (short)0x00B0 );
				}
			}

			if( version.GE( Version.FIN_2K4 ) )
			{
				RawText rt = new RawText( fx, version, Extag.TX_TEXT_EXPRESSION );

				if( textFont )
				{
					rt.setEncoding( encoding );
				}

				if( info != null )
				{
					rt.setText( new StringBuffer().append( info.carets( false, expr.getSize(), expr.getEfx() ) ).append( text ).toString() );
				}
				else
				{
					rt.setText( text );
				}

				if( rt.create( (short)0xffff ) )
				{
					TextBlock tb = new TextBlock( fx, version );
					tb.setImportDefaults();
					tb.setTextTag( (short)Etag.TTP_TEXT_EXPRESSION.getValue() );
					tb.setTextID( rt.getRawTextNumber() );

					if( tb.create( (short)0xffff ) )
					{
						expr.setTextIDKey( tb.getCmper() );
					}
				}
			}

			if( !expr.create( (short)0xffff ) )
			{
				return 0;
			}

			if( enclosure )
			{
				TextExpEnclosure enc = new TextExpEnclosure( fx );
				Enclosure encRef = enc.getEnclosure();
				encRef.setLineWidth( dtx.getParent().getEnclosureWidth() );
				encRef.setXmargin( (short)18 );
				encRef.setYmargin( (short)18 );
				encRef.setNotTall( true );
				encRef.setSides( (short)1 );

				enc.create( expr.getCmper() );
			}

			return expr.getCmper();
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[10] );
		}
	}
	//</editor-fold>



	// <editor-fold desc="createFinaleCredit()">
	/**
	This method is called to create page text credits from the words of
	a credit element.

	@param element a credit element

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createFinaleCredit( final Element element )
	{
		try
		{
			short textFontID = layout.getWordFont().getFont();
			short textSizeID = layout.getWordFont().getSize();
			short textEfxID = layout.getWordFont().getEfx();

			String engFontName = layout.getWordFont().getFontName();

			String justify = "";
			String valign = "";
			String halign = "";
			double defaultX = 0.0;
			double defaultY = 0.0;

			boolean hasDefaultX = false;
			boolean hasDefaultY = false;

			FontInfo info = new FontInfo( fx, version );

			if( !info.load( textFontID ) )
			{
				return;
			}

			StringBuffer textPre = new StringBuffer( "" );

			NodeList words = element.getElementsByTagName( strings[48] );

			String currEnc = "";
			String prevEnc = "";

			for( int x = 0, xLen = words.getLength(); x < xLen; x++ )
			{
				boolean newCredit = false;
				double creditX = defaultX;
				double creditY = defaultY;
				String creditJustify = justify;
				String creditHalign = halign;
				String creditValign = valign;
				Element currWords = (Element)words.item( x );
				String text = DomTools.getText( currWords );
				currEnc = charsetChooser.getEncoding( text );

				if( currEnc.length() > 0 && !currEnc.equals( prevEnc ) )
				{
					newCredit = x > 0;
				}

				if( currWords.hasAttribute( strings[79] ) )
				{
					hasDefaultX = true;
					double value = DomTools.getDoubleAttribute( currWords, strings[79] );
					if( value != defaultX )
					{
						defaultX = value;
						newCredit = x > 0;
					}
				}

				if( currWords.hasAttribute( strings[82] ) )
				{
					hasDefaultY = true;
					double value = DomTools.getDoubleAttribute( currWords, strings[82] );
					if( value != defaultY )
					{
						defaultY = value;
						newCredit = x > 0;
					}
				}

				if( currWords.hasAttribute( strings[7] ) && !justify.equals( currWords.getAttribute( strings[7] ) ) )
				{
					justify = currWords.getAttribute( strings[7] );
					newCredit = x > 0;
				}

				if( currWords.hasAttribute( strings[78] ) )
				{
					if( !halign.equals( currWords.getAttribute( strings[78] ) ) )
					{
						halign = currWords.getAttribute( strings[78] );
						newCredit = x > 0;
					}
				}
				else if( currWords.hasAttribute( strings[7] ) && !halign.equals( currWords.getAttribute( strings[7] ) ) )
				{
					halign = currWords.getAttribute( strings[7] );
					newCredit = x > 0;
				}

				if( currWords.hasAttribute( strings[81] ) && !valign.equals( currWords.getAttribute( strings[81] ) ) )
				{
					valign = currWords.getAttribute( strings[81] );
					newCredit = x > 0;
				}

				short potentialEfxID = textEfxID;

				if( currWords.hasAttribute( strings[31] ) )
				{
					if( currWords.getAttribute( strings[31] ).equals( strings[4] ) )
					{
						potentialEfxID = Efx.setItalic( potentialEfxID, true );
					}
					else
					{
						potentialEfxID = Efx.setItalic( potentialEfxID, false );
					}
				}

				if( currWords.hasAttribute( strings[37] ) )
				{
					if( currWords.getAttribute( strings[37] ).equals( strings[20] ) )
					{
						potentialEfxID = Efx.setBold( potentialEfxID, true );
					}
					else
					{
						potentialEfxID = Efx.setBold( potentialEfxID, false );
					}
				}

				short potentialSizeID = textSizeID;

				if( currWords.hasAttribute( strings[25] ) )
				{
					double fSize = DomTools.getDoubleAttribute( currWords, strings[25] );
					double scaledSize = fSize / Position.getPageScalingFactor();

					// Use whichever of the scaled or absolute size rounds more closely
					short presumedSize = (short)Math.round( scaledSize );
					short absoluteSize = (short)Math.round( fSize );

					if( Math.abs( fSize - absoluteSize ) < Math.abs( scaledSize - presumedSize ) )
					{
						potentialSizeID = absoluteSize;
						potentialEfxID = Efx.setAbsolute( potentialEfxID, true );
					}
					else
					{
						potentialSizeID = presumedSize;
						potentialEfxID = Efx.setAbsolute( potentialEfxID, false );
					}
				}

				short potentialFontID = textFontID;

				if( currWords.hasAttribute( strings[3] ) || currEnc.length() > 0 )
				{
					String fontFamily = currWords.getAttribute( strings[3] );
					if( fontFamily.length() == 0 )
					{
						fontFamily = engFontName;
					}

					if( info.loadFontNameEncoding( fontFamily, currEnc ) )
					{
						potentialFontID = info.getCmper();
					}
				}

				if( !hasDefaultX || !hasDefaultY )
				{
					return;
				}

				if( x == 0 )
				{
					textPre.append( info.carets( false, potentialSizeID, potentialEfxID ) );
				}
				else if( newCredit )
				{
					new PageText( fx, version ).addCredit( textPre.toString(), prevEnc, creditX, creditY, creditJustify, creditHalign, creditValign, (short)1 );
					textPre = new StringBuffer( "" );
					textPre.append( info.carets( false, potentialSizeID, potentialEfxID ) );
				}
				else
				{
					if( potentialFontID != textFontID )
					{
						textPre.append( info.carets( false ) );
					}

					if( potentialSizeID != textSizeID )
					{
						textPre.append( SizeFont.sizeCarets( potentialSizeID ) );
					}

					if( potentialEfxID != textEfxID )
					{
						textPre.append( Efx.carets( potentialEfxID, version ) );
					}
				}

				textPre.append( text );

				textSizeID = potentialSizeID;
				textEfxID = potentialEfxID;
				textFontID = potentialFontID;

				if( currEnc.length() > 0 )
				{
					prevEnc = currEnc;
				}
			}

			new PageText( fx, version ).addCredit( textPre.toString(), currEnc, defaultX, defaultY, justify, halign, valign, (short)1 );
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[80] );
		}
	}
	//</editor-fold>



	// <editor-fold desc="Public Method Implementations">
	/**
	This method is called to write the text of a custom line definition
	to the XML document.

	@param document a reference to the output document
	@param cld a reference to the custom line definition
	@param end true to process the right end text, false to process
	the left start text

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXml(   final Document document,
							 final CustomLineDefinition cld,
							 boolean end )
	{
		exp = null;
		lineDef = cld;
		parse( cld, end );
		createXml( document );
	}

	/**
	This method is called to write the text of a Shape to the XML
	document.

	@param document a reference to the output document
	@param shape a reference to the shape record to parse

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXml( final Document document, final Shape shape )
	{
		exp = null;
		lineDef = null;
		parse( shape );
		createXml( document );
	}

	/**
	This method is called to write the text of a ShapeExpression to the
	XML document.

	@param document a reference to the output document
	@param exp a reference to the shape expression
	@param measureAttached true if the expression is attached to a measure

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXml( final Document document, final ShapeExpression exp, boolean measureAttached )
	{
		this.exp = exp;
		lineDef = null;
		this.measureAttached = measureAttached;
		parse( exp );
		createXml( document );
	}

	/**
	This method is called to write the text of a TextBlock to the XML
	document.

	@param document a reference to the output document
	@param block a reference to the TextBlock record to parse

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXml( final Document document, final TextBlock block )
	{
		exp = null;
		lineDef = null;
		parse( block );
		createXml( document );
	}

	/**
	This method is called to write the text of a TextExpression to the
	XML document.

	@param document a reference to the output document
	@param exp a reference to the text expression
	@param measureAttached true if the expression is attached to a measure

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXml( final Document document, final TextExpression exp, boolean measureAttached )
	{
		this.exp = exp;
		lineDef = null;
		this.measureAttached = measureAttached;
		parse( exp );
		createXml( document );
	}

	/**
	This method is called to write the text of a TextRepeat to the XML
	document.

	@param document a reference to the output document
	@param repeat a reference to the text repeat
	@param style the style of the text repeat
	@param xml the exporter in use

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXml( final Document document, final TextRepeat repeat, final TextRepeatStyle style, FinaleToXml xml )
	{
		exp = null;
		lineDef = null;
		parse( repeat, style, xml );
		createXml( document );
	}

	/**
	This method is called to write the text of a TextBlock to the XML
	document as a credit.

	@param document a reference to the output document
	@param block a reference to the TextBlock record to parse

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public void createXmlCredit( final Document document, final TextBlock block )
	{
		exp = null;
		lineDef = null;
		parse( block );
		createXmlCredit( document );
	}

	/**
	This method returns the cmper of the current expression when it is
	a TextExpression.

	@return the cmper, or zero (0) if the expression is not a TextExpression

	@exception DoletRuntimeException exception thrown if an exception occurs
	 */
	public short getCmperDT()
	{
		try
		{
			if( exp == null )
			{
				return 0;
			}

			if( !(exp instanceof TextExpression) )
			{
				return 0;
			}

			return exp.getCmper();
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[102] );
		}
	}

	/**
	This helper method returns a name that describes a direction type
	and sound element pair.

	@param dt the direction type element, or null
	@param snd the sound element, or null

	@exception DoletRuntimeException exception thrown if an exception is encountered
	 */
	public static String createName( final Element dt, final Element snd )
	{
		StringBuffer buf;

		try
		{
			buf = new StringBuffer( "" );

			String tagName;
			if( dt == null )
			{
				if( snd == null )
				{
					return "";
				}

				tagName = strings[39];
			}
			else
			{
				tagName = dt.getTagName();
			}

			if( tagName.equals( strings[14] ) )
			{
				tagName = strings[13];
			}

			if( tagName.equals( strings[13] ) ||
					tagName.equals( strings[35] ) ||
					tagName.equals( strings[48] ) ||
					tagName.startsWith( strings[38] ) )
			{
				String textContent = DomTools.getText( dt );
				buf.append( tagName );

				if( textContent.length() == 0 && snd == null )
				{
					return "";
				}

				String alignment = dt.getAttribute( strings[7] );

				if( alignment.equals( strings[15] ) )
				{
					buf.append( "" );
				}
				else if( alignment.equals( strings[12] ) )
				{
					buf.append( "" );
				}

				if( dt.hasAttribute( strings[3] ) )
				{
					buf.append( strings[59] );
					buf.append( dt.getAttribute( strings[3] ) );
				}

				if( dt.getAttribute( strings[37] ).equals( strings[20] ) )
				{
					buf.append( "" );
				}

				if( dt.getAttribute( strings[31] ).equals( strings[4] ) )
				{
					buf.append( "" );
				}

				if( dt.hasAttribute( strings[25] ) )
				{
					buf.append( "" );
					buf.append( dt.getAttribute( strings[25] ) );
				}

				if( tagName.equals( strings[11] ) )
				{
					buf.append( "" );
					buf.append( dt.getAttribute( strings[26] ) );
				}

				buf.append( "" );
				buf.append( textContent );
				buf.append( strings[43] );
			}
			else if( tagName.equals( strings[23] ) )
			{
				buf.append( strings[50] );
				NodeList children = dt.getChildNodes();
				for( int ix = 0, len = children.getLength(); ix < len; ix++ )
				{
					Node childNode = children.item( ix );
					if( childNode.getNodeType() == Node.ELEMENT_NODE )
					{
						Element child = (Element)childNode;
						if( child.getTagName().equals( strings[57] ) )
						{
							buf.append( DomTools.getText( child ) );
						}
						else
						{
							buf.append( child.getTagName() );
						}
					}
				}
			}
			else if( tagName.equals( strings[64] ) )
			{
				buf.append( strings[49] );
				buf.append( dt.getAttribute( strings[26] ) );
			}
			else if( tagName.equals( strings[60] ) )
			{
				buf.append( strings[47] );

				if( dt.getAttributeNode( strings[26] ) == null )
				{
					buf.append( strings[52] );
				}
				else
				{
					buf.append( dt.getAttribute( strings[26] ) );
				}
			}
			else if( tagName.equals( strings[1] ) )
			{
				buf.append( strings[1] );
				NodeList children = dt.getChildNodes();
				for( int ix = 0, len = children.getLength(); ix < len; ix++ )
				{
					Node childNode = children.item( ix );
					if( childNode.getNodeType() == Node.ELEMENT_NODE )
					{
						Element child = (Element)childNode;
						if( child.getTagName().equals( strings[56] ) )
						{
							buf.append( "" );
							buf.append( DomTools.getText( child ) );
						}
						else if( child.getTagName().equals( strings[46] ) )
						{
							buf.append( strings[58] );
						}
						else if( child.getTagName().equals( strings[62] ) )
						{
							buf.append( "" );
							buf.append( DomTools.getText( child ) );
						}
					}
				}

				if( dt.getAttribute( strings[63] ).equals( strings[19] ) )
				{
					buf.append( strings[54] );
				}
			}
			else if( tagName.equals( strings[6] ) )
			{
				buf.append( strings[6] );
				NodeList children = dt.getChildNodes();
				for( int ix = 0, len = children.getLength(); ix < len; ix++ )
				{
					Node childNode = children.item( ix );
					if( childNode.getNodeType() == Node.ELEMENT_NODE )
					{
						Element child = (Element)childNode;
						Element step = DomTools.getFirstOfAll( child, strings[44] );
						Element alter = DomTools.getFirstOfAll( child, strings[55] );
						buf.append( "" );
						buf.append( DomTools.getText( step ) );
						buf.append( Integer.toString( DomTools.getIntText( alter ) ) );
					}
				}
			}
			else if( tagName.equals( strings[51] ) || tagName.equals( strings[42] ) )
			{
				if( snd == null )
				{
					buf.append( tagName );
				}
			}
			else if( tagName.equals( strings[39] ) )
			{
				buf.append( strings[39] );
			}
			else if( tagName.equals( strings[27] ) )
			{
				buf.append( strings[27] );
			}

			if( buf.length() > 0 && snd != null )
			{
				int soundValue = DomTools.getIntAttribute( snd, strings[21] );
				if( soundValue > 0 )
				{
					buf.append( strings[61] );
					buf.append( Integer.toString( soundValue ) );
					return buf.toString();
				}

				soundValue = DomTools.getIntAttribute( snd, strings[23] );
				if( soundValue > 0 )
				{
					buf.append( strings[53] );
					buf.append( Integer.toString( soundValue ) );
					return buf.toString();
				}

				if( tagName.equals( strings[39] ) )
				{
					return "";
				}
			}

			return buf.toString();
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[45] );
		}
	}

	/**
	This helper method keeps only the characters that are part of the
	standard jazz font, shifting the high range down.

	@param str a String instance

	@return a String instance omitting all non-jazz characters

	@exception DoletRuntimeException exception thrown if an exception occurs
	 */
	public static String stripJazzText( final String str )
	{
		try
		{
			int len = str.length();

			char[] lettersOut = new char[len];
			int out = 0;

			for( int x = 0; x < len; x++ )
			{
				char uCode = str.charAt( x );

				if( (uCode >= 0x20 && uCode <= 0xc8) ||
						uCode == '\t' || uCode == '\n' || uCode == '\r' )
				{
					if( uCode <= 0x7a )
					{
						if( uCode > 0x5a && uCode < 0x61 )
						{
							continue;
						}

						lettersOut[ out++ ] = uCode;
						continue;
					}

					if( uCode >= 0xbf )
					{
						lettersOut[ out++ ] = (char)(uCode - 0x8f);
						continue;
					}

					switch( uCode )
					{
					case 0xa9:
						// Copyright symbol
					case 0xae:
						// Registered trademark symbol
					case 0xbc:
					case 0xbd:
					case 0xbe:
						// Fractions
						lettersOut[ out++ ] = uCode;
						break;
					default:
						break;
					}
				}
			}

			// A single enclosed letter is shifted back to its capital
			if( out == 0 && len == 1 )
			{
				char uCode = str.charAt( 0 );
				if( uCode >= 0xd8 && uCode <= 0xf1 )
				{
					lettersOut[ out++ ] = (char)(uCode - JAZZ_TEXT_BOX_OFFSET);
				}
			}

			if( out > 0 )
			{
				return new String( lettersOut, 0, out );
			}

			return "";
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[67] );
		}
	}

	/**
	This helper method keeps the plain letters and converts the Mac Roman
	accented characters to the characters available in the Jazz font.

	@param str a String instance

	@return a String instance omitting all non-jazz characters

	@exception DoletRuntimeException exception thrown if an exception occurs
	 */
	public static String stripJazzTextExtended( final String str )
	{
		try
		{
			int len = str.length();

			char[] lettersOut = new char[len];
			int out = 0;

			for( int x = 0; x < len; x++ )
			{
				char uCode = str.charAt( x );

				if( (uCode >= 0x20 && uCode <= 0x5a) ||
						uCode == '\t' || uCode == '\n' || uCode == '\r' )
				{
					lettersOut[ out++ ] = uCode;
					continue;
				}

				if( uCode >= 0x61 && uCode <= 0x7a )
				{
					lettersOut[ out++ ] = uCode;
					continue;
				}

				// Mac Roman code points mapped to Unicode characters
				switch( uCode )
				{
				case 0x80:
					lettersOut[ out++ ] = 0xc4;
					break;
				case 0x81:
					lettersOut[ out++ ] = 0xc5;
					break;
				case 0x82:
					lettersOut[ out++ ] = 0xc7;
					break;
				case 0x83:
					lettersOut[ out++ ] = 0xc9;
					break;
				case 0x84:
					lettersOut[ out++ ] = 0xd1;
					break;
				case 0x85:
					lettersOut[ out++ ] = 0xd6;
					break;
				case 0x86:
					lettersOut[ out++ ] = 0xdc;
					break;
				case 0x87:
					lettersOut[ out++ ] = 0xe1;
					break;
				case 0x88:
					lettersOut[ out++ ] = 0xe5;
					break;
				case 0x89:
					lettersOut[ out++ ] = 0xe2;
					break;
				case 0x8a:
					lettersOut[ out++ ] = 0xe4;
					break;
				case 0x8b:
					lettersOut[ out++ ] = 0xe3;
					break;
				case 0x8c:
					lettersOut[ out++ ] = 0xe5;
					break;
				case 0x8d:
					lettersOut[ out++ ] = 0xe7;
					break;
				case 0x8e:
					lettersOut[ out++ ] = 0xe9;
					break;
				case 0x90:
					lettersOut[ out++ ] = 0xea;
					break;
				case 0x91:
					lettersOut[ out++ ] = 0xeb;
					break;
				case 0x96:
					lettersOut[ out++ ] = 0xf1;
					break;
				case 0x97:
					lettersOut[ out++ ] = 0xf3;
					break;
				case 0x99:
					lettersOut[ out++ ] = 0xf4;
					break;
				case 0x9a:
					lettersOut[ out++ ] = 0xf6;
					break;
				case 0x9b:
					lettersOut[ out++ ] = 0xf5;
					break;
				case 0x9c:
					lettersOut[ out++ ] = 0xfa;
					break;
				case 0x9d:
					lettersOut[ out++ ] = '?';
					break;
				case 0x9e:
					lettersOut[ out++ ] = 0xfb;
					break;
				case 0x9f:
					lettersOut[ out++ ] = 0xfc;
					break;
				case 0xa8:
					lettersOut[ out++ ] = 0xae;
					break;
				case 0xa9:
					lettersOut[ out++ ] = 0xa9;
					break;
				case 0xaa:
					lettersOut[ out++ ] = 0x2122;
					break;
				case 0xcb:
					lettersOut[ out++ ] = 0xc5;
					break;
				case 0xcc:
					lettersOut[ out++ ] = 0xc3;
					break;
				case 0xcd:
					lettersOut[ out++ ] = 0xd5;
					break;
				case 0xd8:
					lettersOut[ out++ ] = 0xff;
					break;
				case 0xd9:
					lettersOut[ out++ ] = 0x0178;
					break;
				case 0xe5:
					lettersOut[ out++ ] = 0xc2;
					break;
				case 0xe6:
					lettersOut[ out++ ] = 0xca;
					break;
				case 0xe7:
					lettersOut[ out++ ] = 0xc1;
					break;
				case 0xe8:
					lettersOut[ out++ ] = 0xcb;
					break;
				case 0xea:
					lettersOut[ out++ ] = 0xcd;
					break;
				case 0xeb:
					lettersOut[ out++ ] = 0xce;
					break;
				case 0xec:
					lettersOut[ out++ ] = 0xcf;
					break;
				case 0xee:
					lettersOut[ out++ ] = 0xd3;
					break;
				case 0xef:
					lettersOut[ out++ ] = 0xd4;
					break;
				case 0xf2:
					lettersOut[ out++ ] = 0xda;
					break;
				case 0xf3:
					lettersOut[ out++ ] = 0xdb;
					break;
				case 0xf4:
					lettersOut[ out++ ] = '?';
					break;
				default:
					break;
				}
			}

			if( out > 0 )
			{
				return new String( lettersOut, 0, out );
			}

			return "";
		}
		catch( Exception thr )
		{
			throw new DoletRuntimeException( thr, strings[83] );
		}
	}
	// </editor-fold>



	static private char[] toChars( String eStr )
	{
		char[] str = eStr.toCharArray();

		char[] str2 = str;
		int len = str2.length;

		while( len <= 1 )
		{
			str = str2;
			str2 = str;
			len = str2.length;

			if( len == 0 )
			{
				break;
			}

			str2[0] ^= 0x7d;
			return str2;
		}
		return str;
	}

	static private String toStr( char[] eArr )
	{
		char[] arr = eArr;
		int len = eArr.length;
		char[] arr2 = arr;
		boolean running = len <= 1;
		for( int ix = 0; running ? (len = len) > ix : true; ix++ )
		{
			arr2[ix] ^= ix % 5 != 0 ? ix % 5 != 1 ? ix % 5 != 2 ? ix % 5 != 3 ? 0x7d : 0x29 : 0x21 : 0x19 : 0x06;
			arr = arr2;
			arr2 = arr;
			len = arr2.length;
			running = true;
		}
		return new String( arr2 ).intern();
	}

	// <editor-fold desc="Remaining Private Data Members">
	private boolean measureAttached = true;

	private CustomLineDefinition lineDef = null;
	// </editor-fold>

	/**
	The raw text being parsed, whose style state the text portions take; null when none.
	 */
	RawText getRawText()
	{
		return rawText;
	}

	/**
	This method keeps the characters a font that has only ASCII glyphs can
	show: printable ASCII, tab, line feed and carriage return.

	@param text the text in the font
	@param fontName the name of the font
	@return the text without the characters the font cannot show
	 */
	static String stripAsciiOnlyFont( final String text, final String fontName )
	{
		StringBuffer out = new StringBuffer( text.length() );
		for( int x = 0; x < text.length(); x++ )
		{
			char c = text.charAt( x );
			if( (c >= 0x20 && c < 0x7f) || c == '\t' || c == '\n' || c == '\r' )
			{
				out.append( c );
			}
		}
		return out.toString();
	}
}
