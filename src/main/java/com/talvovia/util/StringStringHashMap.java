package com.talvovia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from strings to strings that answers a fixed value for a key it does not hold.
 */
public final class StringStringHashMap {
    private final String unmappedValue;
    private Map<String, String> map = new HashMap<>();

    /** A map that answers "" for a key it does not hold. */
    public StringStringHashMap() {
        this("");
    }

    /** A map that answers the given value for a key it does not hold. */
    public StringStringHashMap(String unmappedValue) {
        this.unmappedValue = unmappedValue;
    }

    /** Whether the key is mapped. */
    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    /** The value of the key, or the unmapped value. */
    public String get(String key) {
        String value = this.map.get(key);
        return value == null ? this.unmappedValue : value;
    }

    /** Maps the key to the value; fails once the map is locked. */
    public void put(String key, String value) {
        this.map.put(key, value);
    }

    /** Makes the map read-only. */
    public void lock() {
        this.map = Collections.unmodifiableMap(this.map);
    }
}
