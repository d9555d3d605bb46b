/*
 * Stem modifications stored under the ED_CUSTOM_STEM_MODS_UP tag.
 */
package com.talvovia.finaletools;

final class CustomStemModsUp extends CustomStemMods {

	CustomStemModsUp(Pdk pdk) {
		super(pdk, Extag.ED_CUSTOM_STEM_MODS_UP);
	}

}
