package com.talvovia.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of strings that can be made read-only.
 */
public final class StringHashSet {
    private Set<String> set = new HashSet<>();

    /** Adds the string; fails once the set is locked. */
    public void add(String s) {
        this.set.add(s);
    }

    /** Whether the set holds the string. */
    public boolean contains(String s) {
        return this.set.contains(s);
    }

    /** Makes the set read-only. */
    public void lock() {
        this.set = Collections.unmodifiableSet(this.set);
    }
}
