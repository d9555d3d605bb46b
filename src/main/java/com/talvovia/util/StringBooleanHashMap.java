/*
 * Maps String keys to boolean values through a HashMap of Boolean objects, returning unmappedValue
 * for keys with no entry. lock replaces the map with an unmodifiable view, so later put and clear
 * throw UnsupportedOperationException while get and containsKey keep working.
 */
package com.talvovia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StringBooleanHashMap {
    private boolean unmappedValue = false;
    private Map/*String,Bool*/map = new HashMap();

    public StringBooleanHashMap() {
    }

    public StringBooleanHashMap(boolean unmappedValue) {
        if (IntIntHashMap.guard == 0) {
            this.unmappedValue = unmappedValue;
        } else {
            StringIntHashMap.guard=StringIntHashMap.guard+1;
            this.unmappedValue = unmappedValue;
        }
    }

    public void clear() {
        this.map.clear();
    }

    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    /**
     * put always stores a non-null Boolean, so a null here means the key is absent; a null key is
     * allowed, as HashMap permits it.
     */
    public boolean get(String key) {
        Object temp = this.map.get(key);
        if (temp == null) {
            return this.unmappedValue;
        } else {
            return ((Boolean) temp).booleanValue();
        }
    }

    public void put(String key, boolean value) {
        this.map.put(key, Boolean.valueOf(value));
    }

    public int size() {
        return this.map.size();
    }

    public boolean getUnmappedValue() {
        return unmappedValue;
    }

    public void setUnmappedValue(boolean unmappedValue) {
        this.unmappedValue = unmappedValue;
    }

    /**
     * Irreversible; keep any reference to the view only for reading.
     */
    public void lock() {
        this.map = Collections.unmodifiableMap(this.map);
    }

}
