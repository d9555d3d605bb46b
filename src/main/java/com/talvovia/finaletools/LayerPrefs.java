package com.talvovia.finaletools;

/**
 * The preferences of one layer (preference number = layer, 0-based): whether its stems (and ties)
 * are frozen up or down, how far its floating rests move, whether these apply only where other
 * layers have notes (counting hidden layers or not), and whether its notes play and take space.
 */
final class LayerPrefs extends Prefs {

    /** The layer's stems and ties are frozen. */
    private boolean freezeLayer = false;

    /** The frozen stems go up (else down). */
    private boolean freezeStemsUp = false;

    /** The staff steps floating rests of the layer move. */
    private short restOffset = 0;

    /** The settings apply only where other layers have notes. */
    private boolean onlyIfOtherLayers = false;

    /** Layers with only hidden notes do not count as other layers. */
    private boolean ignoreHiddenLayers = false;

    /** The layer's notes do not play. */
    private boolean noPlayback = false;

    /** The layer's notes take no space. */
    private boolean noSpacing = false;

    /**
     * @param fx the document
     */
    LayerPrefs(Pdk fx) {
        super(fx, Extag.PF_LAYER_PREFS);
    }

    /**
     * The layer's frozen stem direction in a staff's measure.
     *
     * @param frameLayers the layers with entries
     * @param visibleFrameLayers the layers with visible entries
     * @return "up", "down", or "" where the layer's stems are not frozen
     */
    String defaultStem(int frameLayers, int visibleFrameLayers) {
        if (!freezeLayer || !applies(frameLayers, visibleFrameLayers)) {
            return "";
        }
        return freezeStemsUp ? "up" : "down";
    }

    /**
     * Whether the layer's ties follow its frozen stems in a staff's measure.
     *
     * @param frameLayers the layers with entries
     * @param visibleFrameLayers the layers with visible entries
     * @return true where the layer's stems are frozen
     */
    boolean tiesFollowStems(int frameLayers, int visibleFrameLayers) {
        return freezeLayer && applies(frameLayers, visibleFrameLayers);
    }

    /**
     * The staff steps the layer's floating rests move in a staff's measure.
     *
     * @param frameLayers the layers with entries
     * @param visibleFrameLayers the layers with visible entries
     * @return the offset, 0 where the settings do not apply
     */
    short defaultRestOffset(int frameLayers, int visibleFrameLayers) {
        return applies(frameLayers, visibleFrameLayers) ? restOffset : 0;
    }

    /** Whether the layer's notes do not play. */
    boolean isNoPlayback() {
        return noPlayback;
    }

    /** Whether the layer's notes take no space. */
    boolean isNoSpacing() {
        return noSpacing;
    }

    /** Whether the settings apply: always, or only where another layer has (visible) entries. */
    private boolean applies(int frameLayers, int visibleFrameLayers) {
        return !onlyIfOtherLayers || (ignoreHiddenLayers ? visibleFrameLayers : frameLayers) > 1;
    }
}
