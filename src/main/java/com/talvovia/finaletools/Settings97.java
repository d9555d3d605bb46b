package com.talvovia.finaletools;

/**
 * tabs options
 */
final class Settings97 extends Settings {
	private short [][] allValues = {
		{0, 0, 0,
		 0, 0, 0},
		{0, 0, 0,
		 0, 0, 0} };
	private final Pdk fx;

	public Settings97 (Pdk fx) {
		super(fx, Extag.XOT_SETTINGS_97);
		this.fx = fx;
	}
	/** @return contents of field */
	boolean isBendParentheses() {
		return (allValues[1][0] != 0);
	}
	/** @param s to be set into field */
	void setBendParentheses(boolean s) {
		allValues[1][0] = toShort(s);
	}
	/** @return contents of field */
	boolean isBendHideNumber() {
		return (allValues[1][1] != 0);
	}
	/** @param s to be set into field */
	void setBendHideNumber(boolean s) {
		allValues[1][1] = toShort(s);
	}
	/** @return contents of field */
	boolean isBendAutoGenerateText() {
		return (allValues[1][2] != 0);
	}
	/** @param s to be set into field */
	void setBendAutoGenerateText(boolean s) {
		allValues[1][2] = toShort(s);
	}
	/** @return contents of field */
	boolean isBendReplaceWithFull() {
		return (allValues[1][3] != 0);
	}
	/** @param s to be set into field */
	void setBendReplaceWithFull(boolean s) {
		allValues[1][3] = toShort(s);
	}
	boolean load() {
		boolean b = false;
		for (short typeid = 0; typeid < 2; ++typeid) {
			b = fx.loadSettings(this, typeid);
			if (b) {
				for (int options = 0; 
				options < 6; 
				++options) {
					allValues[typeid][options] =
						super.getValues(options);
				}
			}
			else {
				break;
			}
		}
		return b;
	}
	/** save the current settings */
	boolean save() {
		boolean b = false;
		for (short typeid = 0; typeid < 2; ++typeid) {
			for (int options = 0; options < 6; ++options) {
				super.setValues(options, allValues[typeid][options]);
			}
			b = fx.saveSettings(this, typeid);
			if (!b) {
				break;
			}
		}
		return b;
	}
}
