package com.talvovia.finaletools;

abstract class Detail {

	private short cmper1 = 0;

	private short cmper2 = 0;

	private short inci = 0;

	private final Version version;

	private final Extag tag;

	private final Pdk pdk;

	private final int tagValue;

	private final int versionValue;

	/** text between the cmper2 and inci values in toString */ 
	private static final String separator = decode("");

	Detail(Pdk pdk, Extag extag) {
		this.pdk = pdk;
		this.tag = extag;
		this.tagValue = extag.getValue();
		this.version = Version.FIN_2K;
		this.versionValue = version.getValue();
	}

	Detail(Pdk pdk, Extag extag, Version version) {
		this.pdk = pdk;
		this.tag = extag;
		this.tagValue = extag.getValue();
		this.version = version;
		this.versionValue = version.getValue();
	}

	/**
	 * Copy constructor.
	 *
	 * @param that
	 */
	Detail(Detail that) {
		this.cmper1 = that.cmper1;
		this.cmper2 = that.cmper2;
		this.inci = that.inci;
		this.version = that.version;
		this.tag = that.tag;
		this.pdk = that.pdk;
		this.tagValue = that.tagValue;
		this.versionValue = that.versionValue;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tag.getCode());
		buffer.append('(');
		buffer.append(Integer.toString(cmper1));
		buffer.append(',');
		buffer.append(Integer.toString(cmper2));
		buffer.append(separator);
		buffer.append(Integer.toString(inci));
		return buffer.toString();
	}

	/** secondary identifier of the detail */ 
	public final short getCmper1() {
		return cmper1;
	}

	/** other information for the secondary identifier of the detail */
	public final short getCmper2() {
		return cmper2;
	}

	/** which secondary instance of the detail to work with */
	public final short getInci() {
		return inci;
	}

	public final Version getVersion() {
		return version;
	}

	/**
	 * Creates a detail in Pdk.
	 * 
	 * @param cmper1
	 * @param cmper2
	 * @param inci
	 * @return true if successful
	 */
	boolean create(short cmper1, short cmper2, short inci) {
		return pdk.createDetail(this, cmper1, cmper2, inci);
	}

	/**
	 * Loads detail into memory.
	 * 
	 * @param cmper1
	 * @param cmper2
	 * @param inci
	 * @return true if successful
	 */
	boolean load(short cmper1, short cmper2, short inci) {
		return pdk.loadDetail(this, cmper1, cmper2, inci, 0); 
	}

	/**
	 * Saves detail in Pdk.
	 * 
	 * @return true if successful
	 */
	boolean save() {
		return pdk.saveDetail(this);
	}

	/**
	 * Deletes detail from Pdk.
	 * 
	 * @return true if successful
	 */
	boolean delete() {
		return pdk.deleteDetail(this);
	}

	/**
	 * Retrieves the previous instance of the detail.
	 * 
	 * @param cmper1
	 * @param cmper2
	 * @param inci
	 * @return 
	 */
	boolean previous(short cmper1, short cmper2, short inci) {
		return pdk.loadDetail(this, cmper1, cmper2, inci, -1); 
	}

	/**
	 * Retrieves the next instance of the detail.
	 * 
	 * @param cmper1
	 * @param cmper2
	 * @param inci
	 * @return
	 */
	boolean next(short cmper1, short cmper2, short inci) {
		return pdk.loadDetail(this, cmper1, cmper2, inci, 1); 
	}

	/**
	 * Decodes a string stored in encoded form.
	 *
	 * @param c encoded string
	 * @return  a String containing the decoded text
	 */
	private static String decode(String c) {
		char[] cs = c.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 96;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 114;
				break;
			default:
				key = 34;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
