package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class RawText
{
	private short	rawTextNumber		= 0;
	private String	text				= "";
	private String	encoding			= strings[3];
	private short	font				= 0;
	private short	size				= 0;
	private short	efx					= 0;
	private int		red					= 0;
	private int		green				= 0;
	private int		blue				= 0;
	private int		tracking			= 0;
	private int		baselineShift		= 0;
	private int		superscript			= 0;

	/**
	 * These header texts are shared by all instances; checkHeaderEncoding refills them only when
	 * the requested encoding differs from headerEncoding.
	 */
	private static String	titleText		= "";
	private static String	composerText	= "";
	private static String	copyrightText	= "";
	private static String	headerEncoding	= "";

    public static final char ELISION        = '\u00A0';
    public static final char SOFT_HYPHEN    = '\u00AD';
    
    public static final String          VALUE_INSERT        =decode(decode(""));
    public static final String          CONTROL_INSERT      =decode(decode(""));
    public static final String          TITLE_INSERT        =decode(decode(""));
    public static final String          COMPOSER_INSERT     =decode(decode(""));
    public static final String          COPYRIGHT_INSERT    =decode(decode(""));
    /**
     * Maps a caret sequence to its replacement. An empty value makes insertValue consume nothing,
     * so toString hands the command to Pdk. A value equal to its key marks an insert that
     * insertValue computes itself. Any other value is substituted literally.
     */
    private static StringStringHashMap	caretCommands		= new StringStringHashMap();

    static
    {
        caretCommands.put(decode(decode("")), "");
        caretCommands.put(decode(decode("")), "");
        caretCommands.put(decode(decode("")), decode(decode("")));
        caretCommands.put(decode(decode("")), decode(decode("")));
        caretCommands.put(decode(decode("")), "");
        caretCommands.put(decode(decode("")), "");
        caretCommands.put(VALUE_INSERT, VALUE_INSERT);
        caretCommands.put(CONTROL_INSERT, CONTROL_INSERT);
        caretCommands.put(TITLE_INSERT, TITLE_INSERT);
        caretCommands.put(COMPOSER_INSERT, COMPOSER_INSERT);
        caretCommands.put(COPYRIGHT_INSERT, COPYRIGHT_INSERT);
        caretCommands.put(decode(decode("")), "");
        caretCommands.put(decode(decode("")), "");
        caretCommands.put(decode(decode("")), "");
        caretCommands.lock();
    }

    private boolean	singleCaret		= false;
	/**
	 * Set by insertValue to the number of characters consumed, or 0 when nothing matched; toString
	 * uses it to step past the insert.
	 */
	private int		insertLength	= 0;

	private final Extag	tag;
	private final Pdk	fx;
	private final Version	version;
	/**
	 * Cached from the tag once at construction.
	 */
	private final int	tagValue;

	public RawText(Pdk fx, Version version, Extag tag)
	{
		this.fx = fx;
		this.version = version;
		this.tag = tag;
		tagValue = tag.getValue();
	}

	public RawText(Pdk fx, Version version, short tagNum)
	{
		this.fx = fx;
		this.version = version;
		// The key puts the Etag.TEXT value in the high 16 bits and tagNum in the low bits,
		// matching the combined values stored in tags; a number not found there falls back to
		// TX_TEXT_BLOCK.
		Integer tagInteger = new Integer((Etag.TEXT.getValue() << 16) | tagNum);
		if(tags.containsKey(tagInteger))
			if(FinaleFromXml.guard!=0)tag = Extag.TX_TEXT_BLOCK;
			else
        {
			tag = (Extag) tags.get(tagInteger);
        }
		else
			tag = Extag.TX_TEXT_BLOCK;
		tagValue = tag.getValue();
	}

	/**
	 * Known text tags keyed by their combined value; it becomes unmodifiable once filled.
	 */
	private static Map	tags			= new HashMap();

	static
	{
		tags.put(new Integer(Extag.TX_TEXT_BLOCK.getValue()),Extag.TX_TEXT_BLOCK);
		tags.put(new Integer(Extag.TX_TEXT_EXPRESSION.getValue()),Extag.TX_TEXT_EXPRESSION);
		tags.put(new Integer(Extag.TX_SMART_SHAPE.getValue()),Extag.TX_SMART_SHAPE);
		tags.put(new Integer(Extag.TX_VERSE_LYRIC.getValue()),Extag.TX_VERSE_LYRIC);
		tags.put(new Integer(Extag.TX_SECTION_LYRIC.getValue()),Extag.TX_SECTION_LYRIC);
		tags.put(new Integer(Extag.TX_CHORUS_LYRIC.getValue()),Extag.TX_CHORUS_LYRIC);
		tags = Collections.unmodifiableMap(tags);
	}

	public short getRawTextNumber()
	{
		return rawTextNumber;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public short getFont()
	{
		return font;
	}

	public short getSize()
	{
		return size;
	}

	public short getEfx()
	{
		return efx;
	}

	public int getRed()
	{
		return red;
	}

	public int getGreen()
	{
		return green;
	}

	public int getBlue()
	{
		return blue;
	}

	public int getTracking()
	{
		return tracking;
	}

	public int getBaselineShift()
	{
		return baselineShift;
	}

	public int getSuperscript()
	{
		return superscript;
	}

	public boolean isSingleCaret()
	{
		return singleCaret;
	}

	public int getInsertLength()
	{
		return insertLength;
	}

	public static String getTitleText()
	{
		return titleText;
	}

	public static void setTitleText(String titleText)
	{
		RawText.titleText = titleText;
	}

	public static String getComposerText()
	{
		return composerText;
	}

	public static void setComposerText(String composerText)
	{
		RawText.composerText = composerText;
	}

	public static String getCopyrightText()
	{
		return copyrightText;
	}

	public static void setCopyrightText(String copyrightText)
	{
		RawText.copyrightText = copyrightText;
	}

	public static String getHeaderEncoding()
	{
		return headerEncoding;
	}

	public static void setHeaderEncoding(String headerEncoding)
	{
		RawText.headerEncoding = headerEncoding;
	}

	boolean create(short starTextID)
	{
		return fx.createRawText(this, starTextID);
	}

	boolean load(short starTextID)
	{
		// Direction 0 loads the record numbered starTextID itself; previous and next pass -1 and 1
		// to step relative to that number.
		return fx.loadRawText(this, starTextID, 0);
	}

	boolean save()
	{
		return fx.saveRawText(this);
	}

	boolean delete()
	{
		return fx.deleteRawText(this);
	}

	boolean previous(short starTextID)
	{
		return fx.loadRawText(this, starTextID, -1);
	}

	boolean next(short starTextID)
	{
		return fx.loadRawText(this, starTextID, 1);
	}

	/**
	 * The header is read only for FIN_2K1 and later. headerEncoding is updated only after a
	 * successful load, so a failed load is retried on the next insert. Any exception is wrapped in
	 * DoletRuntimeException.
	 */
	private void checkHeaderEncoding()
	{
		try
		{
			if(version.GE(Version.FIN_2K1) && !headerEncoding.equals(encoding))
			{
				Header header = new Header(fx);
				header.setEncoding(encoding);
				if(header.load())
				{
					titleText = header.getTitle();
					composerText = header.getComposer();
					copyrightText = header.getUserCopyright();
					headerEncoding = encoding;
				}
			}
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[5]);
		}
	}

	public String parseCaretCommand(String ln)
	{
		return fx.parseCaretCommand(this, ln);
	}

	public boolean any()
	{
		return fx.anyRawText(this);
	}

	public String insertValue(String str, Expression expr)
	{
		try
		{
			// Reset first, so an empty result with insertLength 0 always means no insert matched.
			insertLength = 0;
			if(str.length() == 0)
				return "";
			if(str.charAt(0) != '^')
				return "";
			int pos = str.indexOf("");
			if(pos < 0)
				return "";
			// The candidate key runs from the caret through pos; its length is what the caller
			// skips when an insert matches.
			String expr1 = str.substring(0, pos+1);
			String ln = caretCommands.get(expr1);
			if(ln.length() == 0)
				return "";
			if(ln.equals(expr1))
			{
				if(ln.equals(TITLE_INSERT))
				{
					insertLength = expr1.length();
					checkHeaderEncoding();
					return titleText;
				}
				else if (ln.equals(COMPOSER_INSERT))
				{
					insertLength = expr1.length();
					checkHeaderEncoding();
					return composerText;
				}
				else if (ln.equals(COPYRIGHT_INSERT))
				{
					insertLength = expr1.length();
					checkHeaderEncoding();
					return copyrightText;
				}
				else if (expr == null)
				{
					return "";
				}
				else if (ln.equals(VALUE_INSERT))
				{
					insertLength = expr1.length();
					return Short.toString(expr.getValue());
				}
				else if (ln.equals(CONTROL_INSERT))
				{
					insertLength = expr1.length();
					return Short.toString(expr.getAuxdata1());
				}
				return "";
			}
			// Any other non-empty mapping is a literal replacement that consumes the whole key.
			insertLength = expr1.length();
			return ln;
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[4]);
		}
	}

	/**
	 * Without an Expression, value and control inserts produce nothing and consume nothing.
	 */
	public String insertValue(String ln)
	{
		return insertValue(ln, null);
	}

	public String toString()
	{
		try
		{
			if(text.length() == 0)
				return "";
			String t = text;
			StringBuffer sb = new StringBuffer(text.length());
			boolean font_loaded = false;
			boolean done = false;
			// copy plain text, substitute known inserts and let Finale parse the remaining caret commands
			while(!done)
			{
				String lastT = t;
				int pos = t.indexOf('^');
				if(pos < 0)
				{
					sb.append(t);
					done = true;
					if(FinaleFromXml.guard==0)continue;
				}
				// For text "ab^…", pos is 2, "ab" is copied, and t then starts at the caret.
				if (pos > 0 && pos < t.length())
				{
					sb.append(t.substring(0, pos));
					t = t.substring(pos);
				}
				String token = insertValue(t);
				// A matched insert is appended, and t skips exactly the characters insertValue
				// consumed.
				if(insertLength > 0)
				{
					sb.append(token);
					t = t.substring(insertLength);
					if(FinaleFromXml.guard==0)continue;
				}
				String lastT1 = t;
				// Pdk parses the command and returns the remaining text. If that equals the text
				// before the step or before parsing, nothing was consumed, so the rest is dropped
				// and the loop ends.
				t = fx.parseCaretCommand(this,lastT1);
				if(t.equals(lastT) || t.equals(lastT1))
				{
					t = "";
					done = true;
				}
				// A parsed command may have changed the font, so the encoding is derived again
				// from it.
				String enc = FontInfo.findEncoding(fx, font);
				if(!FontInfo.isUnknownEncoding(font) && !encoding.equals(enc))
				{
					encoding = enc;
					// reload the text once in the new encoding if nothing has been output yet
					if(sb.length() == 0 && !font_loaded)
					{
						// Reloading replaces text, so scanning restarts from the new text;
						// font_loaded limits this to one reload.
						load(rawTextNumber);
						font_loaded = true;
						t = text;
						if(FinaleFromXml.guard==0)continue;
					}
				}
				if(singleCaret)
				{
					sb.append("");
					if(FinaleFromXml.guard==0)continue;
				}
				// With the engraver font set, a leading 'I' is replaced by ELISION (a no-break
				// space).
				if(font == FontInfo.getEngraverFontSet(fx) && t.length() > 0 && t.charAt(0) == 'I')
				{
					sb.append(ELISION);
					t = t.substring(1);
				}
				if(FinaleFromXml.guard!=0)break;
			}
			return sb.toString();
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[2]);
		}
	}

	static String getParsedText(Pdk fx, Version version, Extag tag, short txtNum)
	{
		try
		{
			RawText rawText = new RawText(fx, version, tag);
			// Clearing the encoding makes toString's first encoding check differ for a known font,
			// so the text is reloaded once in that font's encoding.
			rawText.encoding = "";
			rawText.load(txtNum);
			return rawText.toString();
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[1]);
		}
	}

	static String getParsedText(Pdk fx, Version version, short tag, short txtNum)
	{
		try
		{
			RawText rawText = new RawText(fx, version, tag);
			rawText.encoding = "";
			rawText.load(txtNum);
			return rawText.toString();
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[1]);
		}
	}

	/**
	 * Renders given text without loading a record first.
	 */
	static String getParsedText(Pdk fx, Version version, Extag tag, String text, String encoding)
	{
		try
		{
			RawText rawText = new RawText(fx, version, tag);
			rawText.encoding = encoding;
			rawText.text = text;
			return rawText.toString();
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[1]);
		}
	}

	public static void deleteAll(final Pdk fx, final Version version,	final Extag code)
	{
		try
		{
			RawText txtExpr = new RawText(fx, version, code);
			short lastTextNum = 0;
			// Starts before the first record and steps forward from the last number seen, deleting
			// each record found.
			while(txtExpr.next(lastTextNum))
			{
				lastTextNum = txtExpr.getRawTextNumber();
				txtExpr.delete();
				if(FinaleFromXml.guard!=0)return;
			}
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,strings[0]);
		}
	}

	// first stage of the string decoding: single characters get a fixed mask
	static private char[] decode(String s)
	{
		char[] chars=s.toCharArray();
		if(chars.length<2)
			chars[0]^=0x56;
		return chars;
	}

	// second stage of the string decoding: every character is masked with a five-byte key
	static private String decode(char[] chars)
	{
		for(int i=0 ; i<chars.length ; i++)
		{
			int mask=0x56;
			switch((i)%5)
			{
				case 0:	mask=0x17;	break;
				case 1: mask=0x3B;	break;
				case 2:	mask=0x48;	break;
				case 3:	mask=0x72;	break;
			}
			chars[i]^=mask;
		}
		return new String(chars).intern();
	}

	/**
	 * Exception messages by index: 0 deleteAll, 1 getParsedText, 2 toString, 4 insertValue, 5
	 * checkHeaderEncoding; index 3 is the default encoding.
	 */
	private static String[] strings=
	new String[]
	{
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
	};
}
