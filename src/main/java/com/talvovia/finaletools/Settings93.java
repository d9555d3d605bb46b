/*
 * Exposes staff heights kept in inherited slots 2 (score) and 4 (parts), each as a raw value and
 * as a value scaled by 16.
 */
package com.talvovia.finaletools;

final class Settings93 extends Settings {
    public Settings93 (Pdk fx) {
        super(fx, Extag.XOT_SETTINGS_93);
    }
    short getScoreStaffHeight() {
        return super.getValues(2);
    }
    void setScoreStaffHeight(short height) {
        super.setValues(2, height);
    }
    short getPartsStaffHeight() {
        return super.getValues(4);
    }
    void setPartsStaffHeight(short height) {
        super.setValues(4, height);
    }
    /**
     * The division truncates, so a stored 100 reads as 6; setting 6 then stores 96.
     */
    short getScoreEvpuStaffHeight() {
        return (short) (super.getValues(2) / 16);
    }
    void setScoreEvpuStaffHeight(short height) {
        // The short cast wraps for inputs above 2047; for example, 2048 times 16 is 32768, which
        // becomes -32768.
        super.setValues(2, (short) (height * 16));
    }
    short getPartsEvpuStaffHeight() {
        return (short) (super.getValues(4) / 16);
    }
    void setPartsEvpuStaffHeight(short height) {
        super.setValues(4, (short) (height * 16));
    }
}
