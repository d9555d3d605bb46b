/*
 * Maps String keys to int values through a HashMap of boxed Integers, returning unmappedValue for
 * keys with no entry. lock replaces the map with an unmodifiable view, after which put and clear
 * throw UnsupportedOperationException.
 */
package com.talvovia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StringIntHashMap {
    private int unmappedValue = 0;
    private Map/*String,Integer*/ map = new HashMap();

    public StringIntHashMap() {
    }

    public StringIntHashMap(int unmappedValue) {
        this.unmappedValue = unmappedValue;
    }

    public void clear() {
        this.map.clear();
    }

    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    /**
     * An absent key and a key stored with unmappedValue return the same number; check containsKey
     * to tell them apart.
     */
    public int get(String key) {
        Object temp = this.map.get(key);
        if (temp == null) {
            return this.unmappedValue;
        } else {
            return ((Integer) temp).intValue();
        }
    }

    public void put(String key, int value) {
        this.map.put(key, new Integer(value));
    }

    public int size() {
        return this.map.size();
    }

    public int getUnmappedValue() {
        return unmappedValue;
    }

    public void setUnmappedValue(int unmappedValue) {
        this.unmappedValue = unmappedValue;
    }

    public void lock() {
        this.map = Collections.unmodifiableMap(this.map);
    }

    /**
     * Public static counter shared across all instances; IntIntHashMap.get reads it.
     */
    public static int guard = 0;
}
