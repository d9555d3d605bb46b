/*
 * Gives names to six inherited value slots: slots 0 to 2 are the start connection with its H and V
 * values, and slots 3 to 5 are the end connection with its H and V values. load and save pass a
 * mode chosen by the caller straight to the Pdk. The constructor touches no external data.
 */
package com.talvovia.finaletools;

class SmartShapePlacementPrefs extends Settings {
    private final Pdk fx;

    /**
     * constructor initializes internal variables ONLY;
     * load() and save() manipulate external file
     */
    protected SmartShapePlacementPrefs(Pdk fx, Extag dspid) {
        super(fx, dspid);
        this.fx = fx;
    }
    /**
     * Each call loads a single mode into the shared slots. Loading a different mode afterwards
     * replaces every value the getters return.
     */
    boolean load(short mode) {
        return fx.loadSettings(this, mode);
    }
    /**
     * The setters must be called before this, since it writes whatever the six slots hold at that
     * moment under the given mode.
     */
    boolean save(short mode) {
        return fx.saveSettings(this, mode);
    }
    short getConnectionStart() {
        return super.getValues(0);
    }
    void setConnectionStart(short val) {
        super.setValues(0, val);
    }
    short getStartH() {
        return super.getValues(1);
    }
    void setStartH(short val) {
        super.setValues(1, val);
    }
    short getStartV() {
        return super.getValues(2);
    }
    void setStartV(short val) {
        super.setValues(2, val);
    }
    short getConnectionEnd() {
        return super.getValues(3);
    }
    void setConnectionEnd(short val) {
        super.setValues(3, val);
    }
    short getEndH() {
        return super.getValues(4);
    }
    void setEndH(short val) {
        super.setValues(4, val);
    }
    short getEndV() {
        return super.getValues(5);
    }
    void setEndV(short val) {
        super.setValues(5, val);
    }
}
