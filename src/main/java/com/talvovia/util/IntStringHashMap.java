/*
 * Maps int keys to String values through a HashMap with boxed Integer keys, returning
 * unmappedValue for keys with no entry. lock swaps in an unmodifiable view, after which put and
 * clear throw while reads still work. closestValueFromKey scans every entry for the key nearest by
 * absolute difference and returns its string.
 */
package com.talvovia.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class IntStringHashMap {
    private String unmappedValue = "";
    private Map/*Integer,String*/map = new HashMap();

    public IntStringHashMap() {
    }

    public IntStringHashMap(String unmappedValue) {
        this.unmappedValue = unmappedValue;
    }

    public void clear() {
        this.map.clear();
    }

    public boolean containsKey(int key) {
        return this.map.containsKey(new Integer(key));
    }

    /**
     * A key explicitly stored with a null value also reads as unmappedValue here, while
     * containsKey reports it as present.
     */
    public String get(int key) {
        Object temp = this.map.get(new Integer(key));
        if (temp == null) {
            return this.unmappedValue;
        }
        return ((String) temp);
    }

    public void put(int key, String value) {
        this.map.put(new Integer(key), value);
    }

    public int size() {
        return this.map.size();
    }

    public String getUnmappedValue() {
        return unmappedValue;
    }

    public void setUnmappedValue(String unmappedValue) {
        this.unmappedValue = unmappedValue;
    }

    public void lock() {
        this.map = Collections.unmodifiableMap(this.map);
    }

    /**
     * Returns the string under the key nearest to key; ties keep the first entry in HashMap
     * iteration order, and an empty map or an exception returns the initial ret rather than
     * unmappedValue.
     */
    public String closestValueFromKey(int key) {
        try {
            int min = 0, test;
            boolean minNotFound=true;
            String ret = "";
            Iterator mappings = this.map.entrySet().iterator();
            Map.Entry mapping;
            while (mappings.hasNext()) {
                mapping = (Map.Entry) mappings.next();
                test = Math.abs(((Integer) mapping.getKey()).intValue()-key);
                // The first entry is always taken through minNotFound; later entries replace it
                // only when strictly closer.
                if ((minNotFound) || (test < min)) {
                    min = test;
                    ret = ((String) mapping.getValue());
                    if (min==0) {
                        break;
                    }
                }
                minNotFound=false;
                if (IntIntHashMap.guard != 0) {
                    break;
                }
            }
            return ret;
        } catch (Exception e) {
            return "";
        }
    }
}
