/*
 * Smart-shape placement preferences stored under the XOT_SETTINGS_90 tag.
 */
package com.talvovia.finaletools;

final class Settings90 extends SmartShapePlacementPrefs {
    public Settings90(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_90);
    }
}
