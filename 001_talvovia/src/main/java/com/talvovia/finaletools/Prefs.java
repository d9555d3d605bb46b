package com.talvovia.finaletools;

/**
 * Base class for Finale preferences, loaded and saved through the Pdk.
 */
abstract class Prefs
{
	
	private final Pdk fx;
	private final Extag tag;
	private short prefNumber = 0;
	private final Version version;
	private final int tagValue;
	private final int versionValue;

	public Prefs( Pdk f, Extag et )
	{
		this.fx = f;
		this.tag = et;
		this.tagValue = et.getValue();
		this.version = Version.FIN_2K;
		this.versionValue = version.getValue();
	}

	public Prefs( Pdk f, Extag et, Version v )
	{
		this.fx = f;
		this.tag = et;
		this.tagValue = et.getValue();
		this.version = v;
		this.versionValue = version.getValue();
	}

	/**
	 * Return the associated pref number.
	 */
	public short getPrefNumber() {
		return prefNumber;
	}
	
	/** Return the associated version. */
	public final Version getVersion() {
		return version;
	}
	
	/** Prefix, tag code and pref number. */
	public String toString() {
		return prefix + tag.getCode() + "" + Integer.toString( prefNumber ) + "";
	}
	
	/**
	 * Loads this pref through the Pdk.
	 * @param prefNumber pref number to load
	 * @return result of the Pdk load
	 */ 
	boolean load( short prefNumber )
	{
		return fx.loadPrefs( this, (short)prefNumber );
	}

	/**
	 * Saves this pref through the Pdk.
	 * @return result of the Pdk save
	 */
	boolean save()
	{
		return fx.savePrefs( this );
	}

	/** Prefix used by toString. */
	private static String prefix;
	static {
		// decode the prefix by xoring each char with a repeating key
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 33;
					break;
				case 1 :
					key = 3;
					break;
				case 2 :
					key = 35;
					break;
				case 3 :
					key = 102;
					break;
				default :
					key = 127;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		} while (i < chars.length);
		prefix = new String( chars ).intern();
	}
	
}
