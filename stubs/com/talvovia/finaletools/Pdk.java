/*
 * STAND-IN. This class stands in for the host notation program's bridge, which cannot run here.
 * It keeps the open document in memory: it stores the records, texts and settings the code creates
 * and gives them back, with no canned answers.
 */
package com.talvovia.finaletools;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sun.reflect.ReflectionFactory;

/**
 * The host's open document, held in memory. Records are kept one ordered map per tag, keyed by their
 * numbers, as field-by-field copies.
 */
public final class Pdk {

    /** The stored records: tag value, then key, then a copy of the record. */
    private final Map<Integer, TreeMap<short[], Object>> records = new HashMap<>();

    private final Version version = Version.FIN_2012;

    /** A new, empty document of the newest format version. */
    public Pdk() {
    }

    /** The document's format version. */
    Version getVersion() {
        return version;
    }

    /*
     ********************************************************************************************
     * Records
     ********************************************************************************************
     */

    /** Stores an Other record; cmper -1 allocates the next free cmper, inci -1 the next inci. */
    boolean createOther(Other r, short cmper, short inci) {
        return create(r, Other.class, new short[] {cmper, inci}, "cmper", "inci");
    }

    /** Loads an Other record: dir 0 the exact key, +1 the first key after it, -1 the last before. */
    boolean loadOther(Other r, short cmper, short inci, int dir) {
        return load(r, Other.class, new short[] {cmper, inci}, dir, "cmper", "inci");
    }

    /** Saves an existing Other record under its own key. */
    boolean saveOther(Other r) {
        return save(r, Other.class, "cmper", "inci");
    }

    /** Deletes an Other record by its own key. */
    boolean deleteOther(Other r) {
        return table(r, Other.class).remove(key(r, Other.class, "cmper", "inci")) != null;
    }

    /** Stores a Detail record; -1 allocates as for createOther. */
    boolean createDetail(Detail r, short cmper1, short cmper2, short inci) {
        return create(r, Detail.class, new short[] {cmper1, cmper2, inci}, "cmper1", "cmper2", "inci");
    }

    /** Loads a Detail record: dir 0 the exact key, +1 the first key after it, -1 the last before. */
    boolean loadDetail(Detail r, short cmper1, short cmper2, short inci, int dir) {
        return load(r, Detail.class, new short[] {cmper1, cmper2, inci}, dir, "cmper1", "cmper2", "inci");
    }

    /** Saves an existing Detail record under its own key. */
    boolean saveDetail(Detail r) {
        return save(r, Detail.class, "cmper1", "cmper2", "inci");
    }

    /** Deletes a Detail record by its own key. */
    boolean deleteDetail(Detail r) {
        return table(r, Detail.class).remove(key(r, Detail.class, "cmper1", "cmper2", "inci")) != null;
    }

    /** Loads a preference; one never saved keeps the values of a new document. */
    boolean loadPrefs(Prefs p, short prefNumber) {
        Object stored = table(p, Prefs.class).get(new short[] {prefNumber});
        if (stored != null) {
            copyFields(stored, p, false);
        }
        setField(p, Prefs.class, "prefNumber", prefNumber);
        return true;
    }

    /** Saves a preference under its number. */
    boolean savePrefs(Prefs p) {
        table(p, Prefs.class).put(key(p, Prefs.class, "prefNumber"), copy(p));
        return true;
    }

    /** Loads the values of one index of a settings record; one never saved keeps its values. */
    boolean loadSettings(Settings s, short index) {
        short[] stored = (short[]) table(s, Settings.class).get(new short[] {index});
        if (stored != null) {
            for (int i = 0; i < stored.length; i++) {
                s.setValues(i, stored[i]);
            }
        }
        return true;
    }

    /** Saves the values of a settings record under one index. */
    boolean saveSettings(Settings s, short index) {
        short[] values = new short[Settings.SIZE];
        for (int i = 0; i < values.length; i++) {
            values[i] = s.getValues(i);
        }
        table(s, Settings.class).put(new short[] {index}, values);
        return true;
    }

    /*
     ********************************************************************************************
     * Document
     ********************************************************************************************
     */

    /** The number of layers a staff has. */
    int getMaxLayers() {
        return 4;
    }

    /** The length of a measure in EDUs, from its time signature. */
    int getMeasureDuration(short inst, short meas) {
        MeasureSpec spec = new MeasureSpec(this, version);
        if (!spec.load(meas)) {
            return 0;
        }
        return spec.getBeats() * spec.getDivbeat();
    }

    /** The 1-based slot of a staff in the score's staff list, 0 if it is in none. */
    short instToSlot(short inst) {
        InstrumentUsed used = new InstrumentUsed(this);
        for (short inci = 0; loadOther(used, InstrumentUsed.GLOBAL, inci, 0); inci++) {
            if (used.getInst() == inst) {
                return (short) (inci + 1);
            }
        }
        return 0;
    }

    /** The staff at a 1-based slot of the score's staff list, 0 if none. */
    short slotToInst(short slot) {
        return slotToInst(slot, InstrumentUsed.GLOBAL);
    }

    /** The staff at a 1-based slot of a staff list, 0 if none. */
    short slotToInst(short slot, short list) {
        InstrumentUsed used = new InstrumentUsed(this);
        return loadOther(used, list, (short) (slot - 1), 0) ? used.getInst() : 0;
    }

    /** A word from two bytes: the high byte, then the low byte. */
    short makeTwoByte(short lo, short hi) {
        return (short) ((hi & 0xff) << 8 | (lo & 0xff));
    }

    /** Whether two measurements are equal but for rounding. */
    static boolean almostEquals(double a, double b) {
        return Math.abs(a - b) < 1e-6;
    }

    /*
     ********************************************************************************************
     * Storage
     ********************************************************************************************
     */

    private boolean create(Object r, Class<?> base, short[] key, String... names) {
        TreeMap<short[], Object> table = table(r, base);
        int last = key.length - 1;
        if (key[0] == -1) {
            key[0] = table.isEmpty() ? 1 : (short) Math.max(1, table.lastKey()[0] + 1);
        }
        if (key[last] == -1) {
            short[] from = key.clone();
            from[last] = Short.MIN_VALUE;
            short[] to = key.clone();
            to[last] = Short.MAX_VALUE;
            Map.Entry<short[], Object> top = table.subMap(from, true, to, true).lastEntry();
            key[last] = top == null ? 0 : (short) (top.getKey()[last] + 1);
        }
        for (int i = 0; i < names.length; i++) {
            setField(r, base, names[i], key[i]);
        }
        table.put(key, copy(r));
        return true;
    }

    private boolean load(Object r, Class<?> base, short[] key, int dir, String... names) {
        TreeMap<short[], Object> table = table(r, base);
        Map.Entry<short[], Object> found;
        if (dir == 0) {
            found = table.containsKey(key) ? Map.entry(key, table.get(key)) : null;
        } else {
            found = dir > 0 ? table.higherEntry(key) : table.lowerEntry(key);
        }
        if (found == null) {
            return false;
        }
        copyFields(found.getValue(), r, false);
        for (int i = 0; i < names.length; i++) {
            setField(r, base, names[i], found.getKey()[i]);
        }
        return true;
    }

    private boolean save(Object r, Class<?> base, String... names) {
        TreeMap<short[], Object> table = table(r, base);
        short[] key = key(r, base, names);
        if (!table.containsKey(key)) {
            return false;
        }
        table.put(key, copy(r));
        return true;
    }

    private TreeMap<short[], Object> table(Object r, Class<?> base) {
        Extag tag = (Extag) getField(r, base, "tag");
        return records.computeIfAbsent(tag.getValue(), k -> new TreeMap<>(Arrays::compare));
    }

    private static short[] key(Object r, Class<?> base, String... names) {
        short[] key = new short[names.length];
        for (int i = 0; i < names.length; i++) {
            key[i] = (Short) getField(r, base, names[i]);
        }
        return key;
    }

    private static Object getField(Object r, Class<?> base, String name) {
        try {
            Field f = base.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(r);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Object r, Class<?> base, String name, short value) {
        try {
            Field f = base.getDeclaredField(name);
            f.setAccessible(true);
            f.setShort(r, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a field is part of a record's stored data. */
    private static boolean isData(Field f) {
        int mod = f.getModifiers();
        Class<?> type = f.getType();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod)
            && type != Pdk.class && type != Extag.class && type != Version.class;
    }

    /** Copies the data fields of one record into another of the same class. */
    private static void copyFields(Object from, Object to, boolean all) {
        try {
            for (Class<?> c = from.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || (!all && !isData(f))) {
                        continue;
                    }
                    f.setAccessible(true);
                    f.set(to, copyValue(f.get(from)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy of a record: arrays, lists and this package's objects are copied too. */
    private static Object copy(Object r) {
        try {
            Constructor<?> make = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(r.getClass(), Object.class.getDeclaredConstructor());
            Object copy = make.newInstance();
            copyFields(r, copy, true);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object value) {
        if (value == null) {
            return null;
        }
        Class<?> type = value.getClass();
        if (type.isArray()) {
            int n = Array.getLength(value);
            Object array = Array.newInstance(type.getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(array, i, copyValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof ArrayList) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(copyValue(o));
            }
            return list;
        }
        if (type.getPackage() == Pdk.class.getPackage() && !type.isEnum()
            && type != Pdk.class && type != Extag.class && type != Version.class) {
            return copy(value);
        }
        return value;
    }

    /*
     ********************************************************************************************
     * Parts
     ********************************************************************************************
     */

    /** The ID of the linked part being viewed, 0 for the score: this document opens no part. */
    int getCurrentPartID() {
        return 0;
    }
}
