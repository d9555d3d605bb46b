package com.talvovia.mxl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata saved beside a MusicXML file: key, meter and the work's descriptive fields,
 * kept by name in the order they were set.
 */
public final class OsfMetadata {

    private final Map<String, String> fields = new LinkedHashMap<>();

    /** Sets the key's mode. */
    public void setKeyMode(String value) {
        fields.put("key-mode", value);
    }

    /** Sets the key's root. */
    public void setKeyRoot(String value) {
        fields.put("key-root", value);
    }

    /** Sets the key root's accidental. */
    public void setKeyAccidental(String value) {
        fields.put("key-accidental", value);
    }

    /** Sets the meter's beats. */
    public void setMeterBeats(String value) {
        fields.put("meter-beats", value);
    }

    /** Sets the meter's beat type. */
    public void setMeterBeatType(String value) {
        fields.put("meter-beat-type", value);
    }

    /** Sets the composer. */
    public void setComposerCreator(String value) {
        fields.put("composer", value);
    }

    /** Sets the date of creation. */
    public void setCreatedDate(String value) {
        fields.put("created", value);
    }

    /** Sets the date of issue. */
    public void setIssuedDate(String value) {
        fields.put("issued", value);
    }

    /** Sets the date of the last change. */
    public void setModifiedDate(String value) {
        fields.put("modified", value);
    }

    /** Sets the date of copyright. */
    public void setCopyrightedDate(String value) {
        fields.put("copyrighted", value);
    }

    /** Sets the description. */
    public void setDescription(String value) {
        fields.put("description", value);
    }

    /** Sets the medium. */
    public void setMedium(String value) {
        fields.put("medium", value);
    }

    /** Sets the rights. */
    public void setRights(String value) {
        fields.put("rights", value);
    }

    /** Sets the title. */
    public void setTitle(String value) {
        fields.put("title", value);
    }

    /** The fields set, by name, in the order they were set. */
    public Map<String, String> getFields() {
        return fields;
    }
}
