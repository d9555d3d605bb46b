package com.talvovia.finaletools;

import com.talvovia.util.StringStringHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a Finale raw text record, loaded through the PDK by its record number,
 * and resolves its caret commands into plain text.
 *
 */
final class RawText {
	private short rawTextNumber = 0;
	private String text = "";
	private String encoding = strings [5];
	private short font = 0;
	private short size = 0;
	private short efx = 0;
	private int red = 0;
	private int green = 0;
	private int blue = 0;
	private int tracking = 0;
	private int baselineShift = 0;
	private int superscript = 0;
	private static String titleText = "";
	private static String composerText = "";
	private static String copyrightText = "";
	private static String headerEncoding = "";
    public final static char ELISION = '\u00a0';
    public final static char SOFT_HYPHEN = '\u00ad';
    public final static String VALUE_INSERT;
    public final static String CONTROL_INSERT;
    public final static String TITLE_INSERT;
    public final static String COMPOSER_INSERT;
    public final static String COPYRIGHT_INSERT;
	private boolean singleCaret = false;
	private int insertLength = 0;
	private final Extag tag;
	private final Pdk fx;
	private final Version version;
	private final int tagValue;
	private static StringStringHashMap caretCommands = new StringStringHashMap();
	private static Map tags = new HashMap();
	private static String[] strings = new String [6];
	
	static {
		// Error messages and default encoding
		strings [0] = unscramble(scramble(""));
		strings [1] = unscramble(scramble(""));
		strings [2] = unscramble(scramble(""));
		strings [3] = unscramble(scramble(""));
		strings [4] = unscramble(scramble(""));
		strings [5] = unscramble(scramble(""));
		
		// Caret Commands
		CONTROL_INSERT = unscramble(scramble(""));
		VALUE_INSERT = unscramble(scramble(""));
		TITLE_INSERT = unscramble(scramble(""));
		COMPOSER_INSERT = unscramble(scramble(""));
		COPYRIGHT_INSERT = unscramble(scramble(""));
		
		// Add "Caret Command" --> "String To Insert" entries to the hash map
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.put (unscramble(scramble("")), unscramble(scramble("")));
		caretCommands.put (unscramble(scramble("")), unscramble(scramble("")));
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.put (VALUE_INSERT, VALUE_INSERT);
		caretCommands.put (CONTROL_INSERT, CONTROL_INSERT);
		caretCommands.put (TITLE_INSERT, TITLE_INSERT);
		caretCommands.put (COMPOSER_INSERT, COMPOSER_INSERT);
		caretCommands.put (COPYRIGHT_INSERT, COPYRIGHT_INSERT);
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.put (unscramble(scramble("")), "");
		caretCommands.lock();
		
		// Text tags recognised by the short tag constructor
        tags.put (new Integer(Extag.TX_TEXT_BLOCK.getValue()), Extag.TX_TEXT_BLOCK);
		tags.put (new Integer(Extag.TX_TEXT_EXPRESSION.getValue()), Extag.TX_TEXT_EXPRESSION);
		tags.put (new Integer(Extag.TX_SMART_SHAPE.getValue()), Extag.TX_SMART_SHAPE);
		tags.put (new Integer(Extag.TX_VERSE_LYRIC.getValue()), Extag.TX_VERSE_LYRIC);
		tags.put (new Integer(Extag.TX_SECTION_LYRIC.getValue()), Extag.TX_SECTION_LYRIC);
		tags.put (new Integer(Extag.TX_CHORUS_LYRIC.getValue()), Extag.TX_CHORUS_LYRIC);
		tags = Collections.unmodifiableMap(tags);
	}
	
	/**
	 * Use this constructor for tags where only one text block is ever expected
	 * @param fx			Finale PDK object
	 * @param version		Finale Version object
	 * @param tag			Finale Tag Type
	 */
	public RawText (final Pdk fx, final Version version, final Extag tag) {
		this.fx = fx;
		this.version = version;
		this.tag = tag;
		tagValue = this.tag.getValue();
	}
	
	/**
	 * Use this constructor when only the text tag number is known.
	 * @param fx			Finale PDK object
	 * @param version		Finale Version object
	 * @param tag			Finale text tag number
	 */
	public RawText (final Pdk fx, final Version version, final short tag) {
		this.fx = fx;
		this.version = version;
		// Assume TX_TEXT_BLOCK unless we find otherwise
        final Integer key = new Integer(Etag.TEXT.getValue() << 16 | tag);
		if (tags.containsKey(key))
			this.tag = (Extag)tags.get(key);
		else
			this.tag = Extag.TX_TEXT_BLOCK;
		tagValue = this.tag.getValue();
	}
	
	// Basic Accessor Methods
	public short getRawTextNumber() {return rawTextNumber;}
	public String getText() {return text;}
	public void setText(String text) {this.text = text;}
	public String getEncoding() {return encoding;}
	public void setEncoding(String encoding) {this.encoding = encoding;}
	public short getFont() {return font;}
	public short getSize() {return size;}
	public short getEfx() {return efx;}
	public int getRed() {return red;}
	public int getGreen() {return green;}
	public int getBlue() {return blue;}
	public int getTracking() {return tracking;}
	public int getBaselineShift() {return baselineShift;}
	public int getSuperscript() {return superscript;}
	public boolean isSingleCaret() {return singleCaret;}
	public int getInsertLength() {return insertLength;}
	public static String getTitleText() {return titleText;}
	public static void setTitleText(String titleText) {RawText.titleText = titleText;}
	public static String getComposerText() {return composerText;}
	public static void setComposerText(String composerText) {RawText.composerText = composerText;}
	public static String getCopyrightText() {return copyrightText;}
	public static void setCopyrightText(String copyrightText) {RawText.copyrightText = copyrightText;}
	public static String getHeaderEncoding() {return headerEncoding;}
	public static void setHeaderEncoding(String headerEncoding) {RawText.headerEncoding = headerEncoding;}
	
	// Database access methods
	boolean create (final short raw) { return fx.createRawText (this, raw); }
	boolean load (final short raw) { return fx.loadRawText (this, raw, 0); }
	boolean save () { return fx.saveRawText (this); }
	boolean delete () { return fx.deleteRawText (this); }
	boolean previous (final short raw) { return fx.loadRawText (this, raw, -1); }
	boolean next (final short raw) { return fx.loadRawText (this, raw, 1); }
	
	private void checkHeaderEncoding () {
		try {
			if (version.GE(Version.FIN_2K1)) {
				if (!headerEncoding.equals(encoding)) {
					final Header header = new Header(fx);
					header.setEncoding(encoding);
					if (header.load()) {
						titleText = header.getTitle();
						composerText = header.getComposer();
						copyrightText = header.getUserCopyright();
						headerEncoding = encoding;
					}
				}
			}
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[3]);
		}
	}

    public String parseCaretCommand (final String caretText) {
		return fx.parseCaretCommand (this, caretText);
	}
	
	public boolean any () { return fx.anyRawText (this); }
	
	public String insertValue (final String s) {
		return insertValue (s, null);
	}
	
	public String insertValue (final String s, final Expression expression) {
		try {
			insertLength = 0;
			if (s.length() == 0)
				return "";
			else if (s.charAt(0) != '^')
				return "";
			int caret = s.indexOf ("");
			if (caret < 0)
				return "";
			final String key = s.substring (0, caret + 1);
			final String replacement = caretCommands.get (key);
			if (replacement.length() == 0)
				return "";
			else if (!replacement.equals(key)) {
				insertLength = key.length();
				return replacement;
			}
			else if (replacement.equals (TITLE_INSERT)) {
				insertLength = key.length();
				checkHeaderEncoding();
				return titleText;
			}
			else if (replacement.equals (COMPOSER_INSERT)) {
				insertLength = key.length();
				checkHeaderEncoding();
				return composerText;
			}
			else if (replacement.equals (COPYRIGHT_INSERT)) {
				insertLength = key.length();
				checkHeaderEncoding();
				return copyrightText;
			}
			if (expression == null)
				return "";
			else if (replacement.equals (VALUE_INSERT)) {
				insertLength = key.length();
				return Short.toString(expression.getValue());
			}
			else if (replacement.equals (CONTROL_INSERT)) {
				insertLength = key.length();
				return Short.toString(expression.getAuxdata1());
			}
			else
				return "";
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[0]);
		}
	}
	
	public String toString() {
		try {
			if (text.length() == 0)
				return "";
			final StringBuffer sb = new StringBuffer (text.length());
			int caret = 0;
			String string = "";
			String control = text;
			boolean done = false;
			boolean recheckedEncoding = false;
			while (!done) {
				final String prev = control;
				caret = control.indexOf('^');
				if (caret < 0) {
					sb.append (control);
					done = true;
					continue;
				}
				if (caret > 0) {
					sb.append (control.substring (0, caret));
					control = control.substring (caret);
				}
				String insert = insertValue(control);
				if (insertLength > 0) {
					sb.append(insert);
					control = control.substring(insertLength);
					continue;
				}
				string = control;
				control = parseCaretCommand(control);
				if (control.equals(prev) || control.equals(string)) {
					control = "";
					done = true;
				}
				String chk = FontInfo.findEncoding(fx, font);
				if (!FontInfo.isUnknownEncoding(font) && !encoding.equals(chk)) {
					encoding = chk;
					if (sb.length() == 0 && !recheckedEncoding) {
						load(rawTextNumber);
						recheckedEncoding = true;
						control = text;
						continue;
					}
				}
				if (singleCaret) {
					sb.append("");
					continue;
				}
				if (font == FontInfo.getEngraverFontSet(fx) && control.length() > 0 && control.charAt(0) == 'I') {
					sb.append(ELISION);
					control = control.substring(1);
				}
			}
			return sb.toString();
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[2]);
		}
	}
	
	/**
	 * The static method <code>getParsedText</code> loads a raw text record with an empty encoding
	 * and returns its parsed text.
	 * @param fx Finale PDK Object
	 * @param version Version Object
	 * @param tag Finale Extag Object
	 * @param raw Finale RawText entry number
	 * @return String containing parsed text
	 */
	static String getParsedText (final Pdk fx, final Version version, final Extag tag, final short raw) {
		try {
			final RawText rawText = new RawText(fx, version, tag);
			rawText.setEncoding("");
			rawText.load(raw);
			return rawText.toString();
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[1]);
		}
	}

	/**
	 * The static method <code>getParsedText</code> loads a raw text record with an empty encoding
	 * and returns its parsed text.
	 * @param fx Finale PDK Object
	 * @param version Version Object
	 * @param tag Finale text tag number
	 * @param raw Finale RawText entry number
	 * @return String containing parsed text
	 */
	static String getParsedText (final Pdk fx, final Version version, final short tag, final short raw) {
		try {
			final RawText rawText = new RawText(fx, version, tag);
			rawText.setEncoding("");
			rawText.load(raw);
			return rawText.toString();
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[1]);
		}
	}
	
	/**
	 * The static method <code>getParsedText</code> gets the text of a parsed block of text.
	 * @param fx Finale PDK Object
	 * @param version Version Object
	 * @param tag Finale Extag Object
	 * @param s String containing text to process
	 * @param encoding String containing encoding to process text as
	 * @return String containing parsed text
	 */
	static String getParsedText (final Pdk fx, final Version version, final Extag tag, final String s, final String encoding) {
		try {
			final RawText rawText = new RawText(fx, version, tag);
			rawText.setEncoding(encoding);
			rawText.setText(s);
			return rawText.toString();
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[1]);
		}
	}
	
	public static void deleteAll (final Pdk fx, final Version version, final Extag tag) {
		try {
			final RawText rawText = new RawText(fx, version, tag);
			short raw = 0;
			while (rawText.next(raw)) {
				raw = rawText.getRawTextNumber();
				rawText.delete();
			}
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[4]);
		}
	}
	
	// String decoding helpers
	private static char[] scramble (final String s) {
		final char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x4c;
		return chars;
	}
	
	private static String unscramble (final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0: key = 21; break;
				case 1: key = 59; break;
				case 2: key = 124; break;
				case 3: key = 7; break;
				default: key = 76; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
