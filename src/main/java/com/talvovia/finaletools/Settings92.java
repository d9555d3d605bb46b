/*
 * Gives names to inherited value slots 0 to 3 of the XOT_SETTINGS_92 record: custom line,
 * glissando, tab slide and guitar bend style. Each accessor reads or writes exactly one slot, and
 * the class defines no load or save of its own.
 */
package com.talvovia.finaletools;

final class Settings92 extends Settings {
    public Settings92 (Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_92);
    }
    short getCustomLineStyle() {
        return super.getValues(0);
    }
    void setCustomLineStyle(short customLineStyle) {
        super.setValues(0, customLineStyle);
    }
    short getGlissandoStyle() {
        return super.getValues(1);
    }
    void setGlissandoStyle(short glissandoStyle) {
        super.setValues(1, glissandoStyle);
    }
    short getTabSlideStyle() {
        return super.getValues(2);
    }
    void setTabSlideStyle(short tabSlideStyle) {
        super.setValues(2, tabSlideStyle);
    }
    short getGuitarBendStyle() {
        return super.getValues(3);
    }
    void setGuitarBendStyle(short guitarBendStyle) {
        super.setValues(3, guitarBendStyle);
    }
}
