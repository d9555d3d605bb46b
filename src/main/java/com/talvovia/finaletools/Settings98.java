package com.talvovia.finaletools;

final class Settings98 extends SmartShapePlacementPrefs {
    public Settings98(Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_98);
    }
}
