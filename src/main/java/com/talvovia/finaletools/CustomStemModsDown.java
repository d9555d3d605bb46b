/*
 * Stem modifications stored under the ED_CUSTOM_STEM_MODS_DOWN tag.
 */
package com.talvovia.finaletools;

final class CustomStemModsDown extends CustomStemMods {

	CustomStemModsDown(Pdk pdk) {
		super(pdk, Extag.ED_CUSTOM_STEM_MODS_DOWN);
	}

}
