/*
 * Smart-shape placement preferences stored under the XOT_SETTINGS_91 tag.
 */
package com.talvovia.finaletools;

final class Settings91 extends SmartShapePlacementPrefs {
    public Settings91(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_91);
    }
}
