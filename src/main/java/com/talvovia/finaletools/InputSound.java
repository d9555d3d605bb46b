package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * The sound element of a direction being imported, read as the playback of a text expression:
 * a playback type, a value and a second datum (as Expression holds them).
 */
final class InputSound {

    private final Element sound;

    private short type = 0;

    private short value = 0;

    private short aux = 0;

    private boolean useAux = false;

    /**
     * The sound of an element (null: a direction with no sound) in a document; the playback it
     * reads is the same in every version.
     */
    InputSound(Element sound, Pdk fx, Version version) {
        this.sound = sound;
    }

    /** The attribute of the sound as a number, or -1 when it is absent or no number. */
    private double number(String name) {
        try {
            return Double.parseDouble(sound.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A pedal controller: on (127) when the attribute says yes. */
    private void pedal(short controller, String name) {
        type = 0xB0;
        value = controller;
        aux = (short) (sound.getAttribute(name).equals("yes") ? 127 : 0);
        useAux = true;
    }

    /**
     * Reads the sound: dynamics (velocity 0.9 of it), tempo, pan (scaled to the controller's
     * range), or a pedal. False when there is no sound or it gives none of these.
     */
    boolean parse() {
        if (sound == null) {
            return false;
        }
        if (number("dynamics") > 0) {
            type = 0x02;
            value = (short) Math.round(0.9 * number("dynamics"));
        } else if (number("tempo") > 0) {
            type = 0x05;
            value = (short) (Math.round(number("tempo")) - 1);
        } else if (sound.hasAttribute("pan")) {
            double angle = number("pan");
            if (Math.abs(angle) > 90.0) {
                angle = Math.signum(angle) * 180.0 - angle;
            }
            type = 0xB0;
            value = 10;
            aux = (short) Math.round((angle < 0 ? 64.0 : 63.0) * angle / 90.0);
            useAux = true;
        } else if (sound.hasAttribute("damper-pedal")) {
            pedal((short) 64, "damper-pedal");
        } else if (sound.hasAttribute("soft-pedal")) {
            pedal((short) 67, "soft-pedal");
        } else if (sound.hasAttribute("sostenuto-pedal")) {
            pedal((short) 66, "sostenuto-pedal");
        } else {
            return false;
        }
        return true;
    }

    /** Gives the expression the playback read by parse. */
    void apply(Expression exp) {
        exp.setDyTypeBits(type);
        exp.setValue(value);
        exp.setAuxdata1(aux);
        exp.setUseAuxData(useAux);
    }

    private static String key(short type, short value, short aux, boolean useAux) {
        return type == 0 ? "" : type + ":" + value + (useAux ? ":" + aux : "");
    }

    /** The playback read by parse, in the form toString(Pdk, TextExpression) gives. */
    @Override
    public String toString() {
        return key(type, value, aux, useAux);
    }

    /** The playback of an expression, in the form toString() gives for a sound. */
    static String toString(Pdk fx, TextExpression exp) {
        return key(exp.getDyTypeBits(), exp.getValue(), exp.getAuxdata1(), exp.isUseAuxData());
    }
}
