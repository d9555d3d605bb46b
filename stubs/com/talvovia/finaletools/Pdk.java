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
    public Version getVersion() {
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

    /** The number of layers a staff's measure holds. */
    int getMaxLayers() {
        return 4;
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

    /*
     ********************************************************************************************
     * Raw texts, caret commands, environment (text core)
     ********************************************************************************************
     */

    /** The stored raw texts: tag value, then number, then the text. */
    private final Map<Integer, TreeMap<Short, String>> rawTexts = new HashMap<>();

    /** The host's preferences. */
    private final Preferences preferences = new Preferences();

    /** Whether the host runs as its paid full version: the stand-in answers no. */
    private final boolean fullVersion = false;

    private TreeMap<Short, String> rawTextTable(RawText t) {
        Extag tag = (Extag) getField(t, RawText.class, "tag");
        return rawTexts.computeIfAbsent(tag.getValue(), k -> new TreeMap<>());
    }

    private static void setRawText(RawText t, short number, String text) {
        setField(t, RawText.class, "rawTextNumber", number);
        t.setText(text);
    }

    /** Stores a raw text; -1 allocates the next free number, an explicit number replaces. */
    boolean createRawText(RawText t, short number) {
        TreeMap<Short, String> table = rawTextTable(t);
        if (number == -1) {
            number = table.isEmpty() ? 1 : (short) Math.max(1, table.lastKey() + 1);
        }
        table.put(number, t.getText());
        setRawText(t, number, t.getText());
        return true;
    }

    /** Loads a raw text: dir 0 the exact number, +1 the first after it, -1 the last before it. */
    boolean loadRawText(RawText t, short number, int dir) {
        TreeMap<Short, String> table = rawTextTable(t);
        Map.Entry<Short, String> found;
        if (dir == 0) {
            found = table.containsKey(number) ? Map.entry(number, table.get(number)) : null;
        } else {
            found = dir > 0 ? table.higherEntry(number) : table.lowerEntry(number);
        }
        if (found == null) {
            return false;
        }
        setRawText(t, found.getKey(), found.getValue());
        return true;
    }

    /** Saves an existing raw text under its own number. */
    boolean saveRawText(RawText t) {
        TreeMap<Short, String> table = rawTextTable(t);
        if (!table.containsKey(t.getRawTextNumber())) {
            return false;
        }
        table.put(t.getRawTextNumber(), t.getText());
        return true;
    }

    /** Deletes a raw text by its own number. */
    boolean deleteRawText(RawText t) {
        return rawTextTable(t).remove(t.getRawTextNumber()) != null;
    }

    /** Whether any raw text of the text's tag exists. */
    boolean anyRawText(RawText t) {
        return !rawTextTable(t).isEmpty();
    }

    /**
     * Parses the caret command at the head of s and sets the text's style state from it: ^^ a
     * single caret, ^font(name), ^fontid(number), ^size(points), ^nfx(effects). Returns the rest
     * of s, or s itself when no such command stands at its head.
     */
    String parseCaretCommand(RawText t, String s) {
        if (s.startsWith("^^")) {
            setBoolean(t, "singleCaret", true);
            return s.substring(2);
        }
        int open = s.indexOf('(');
        int close = s.indexOf(')', open + 1);
        if (!s.startsWith("^") || open < 0 || close < 0) {
            return s;
        }
        String command = s.substring(1, open);
        String arg = s.substring(open + 1, close);
        try {
            switch (command) {
                case "font":
                    setField(t, RawText.class, "font", fontNameToNum(arg));
                    break;
                case "fontid":
                    setField(t, RawText.class, "font", Short.parseShort(arg.trim()));
                    break;
                case "size":
                    setField(t, RawText.class, "size", Short.parseShort(arg.trim()));
                    break;
                case "nfx":
                    setField(t, RawText.class, "efx", Short.parseShort(arg.trim()));
                    break;
                default:
                    return s;
            }
        } catch (NumberFormatException e) {
            return s;
        }
        setBoolean(t, "singleCaret", false);
        return s.substring(close + 1);
    }

    private static void setBoolean(Object r, String name, boolean value) {
        try {
            Field f = r.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(r, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The automatic name of a part: the raw text of that number (the first tag holding one),
     * followed by the part's number when numbered; "" when there is no such text.
     */
    String autoNumberedName(short partNum, short textNum, boolean numbered) {
        for (TreeMap<Short, String> table : rawTexts.values()) {
            String text = table.get(textNum);
            if (text != null) {
                return numbered && partNum > 0 ? text + " " + partNum : text;
            }
        }
        return "";
    }

    /**
     * The automatic rehearsal mark of a score expression: the letters counting the expression's
     * placements in document order up to the one in the given measure, plus the offset; null when
     * the expression is placed in no such measure.
     */
    String autoRehearsalInsert(short exprCmper, short measure, short offset) {
        ScoreExpression placed = new ScoreExpression(this);
        int count = 0;
        for (short m = 0, i = 0; placed.next(m, i); m = placed.getCmper(), i = placed.getInci()) {
            if (placed.getDynumber() != exprCmper) {
                continue;
            }
            if (placed.getCmper() == measure) {
                StringBuilder mark = new StringBuilder();
                for (int n = count + offset; n >= 0; n = n / 26 - 1) {
                    mark.insert(0, (char) ('A' + n % 26));
                }
                return mark.toString();
            }
            count++;
        }
        return null;
    }

    /** Whether the host runs as its full version. */
    boolean isFullVersion() {
        return fullVersion;
    }

    /** The host's preferences. */
    Preferences getPreferences() {
        return preferences;
    }

    /** The host's preferences: values by key. */
    static final class Preferences {

        private final Map<String, String> values = new HashMap<>();

        /** The value of a key, or def when it has none. */
        String get(String key, String def) {
            return values.getOrDefault(key, def);
        }
    }

    /*
     ********************************************************************************************
     * Fonts and platform (font core)
     ********************************************************************************************
     */

    /*
     * The document's font table is its FontInfo records (OT_FONT_INFO), numbered from 0 without
     * gaps. A new document has font 0, whose name (the default music font's) is not known here.
     */
    {
        storeFont((short) 0, "");
    }

    /** A font record of the table, for reading and writing the table only. */
    private FontInfo fontRecord() {
        return new FontInfo(this, Version.FIN_2K);
    }

    /** Stores a font record of the given number and name. */
    private void storeFont(short number, String name) {
        FontInfo font = fontRecord();
        try {
            Field f = FontInfo.class.getDeclaredField("fontName");
            f.setAccessible(true);
            f.set(font, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        createOther(font, number, (short) 0);
    }

    /**
     * The number of a font in the document's font table; a name not in it is added after the
     * last font.
     */
    short fontNameToNum(String name) {
        FontInfo font = fontRecord();
        short number = 0;
        while (loadOther(font, number, (short) 0, 0)) {
            if (font.getFontName().equals(name)) {
                return number;
            }
            number++;
        }
        storeFont(number, name);
        return number;
    }

    /** The name of a font of the document's font table, "" when the table has no such number. */
    String fontNumToName(short number) {
        FontInfo font = fontRecord();
        return loadOther(font, number, (short) 0, 0) ? font.getFontName() : "";
    }

    /** The platform the host runs on: the name of the operating system. */
    String finalePlatform() {
        return System.getProperty("os.name");
    }

    /** The name of the encoding the host gives Unicode text in. */
    String getUnicodeEncoding() {
        return "UTF-8";
    }

    /*
     ********************************************************************************************
     * Frames, entries and notes
     ********************************************************************************************
     */

    /** The stored frames: staff, measure and layer, then copies of the frame's entries in order. */
    private final Map<List<Short>, List<Entry>> frames = new HashMap<>();

    /** The number the next new entry gets. */
    private int nextEntnum = 1;

    /** The number the next new frame gets. */
    private short nextFrame = 1;

    /** Copies of a frame's entries, with their elapsed and actual durations; none for a frame never saved. */
    List<Entry> loadFrame(short inst, short meas, short layer) {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : frames.getOrDefault(List.of(inst, meas, layer), List.of())) {
            entries.add((Entry) copy(entry));
        }
        computeDurations(entries);
        return entries;
    }

    /**
     * Saves a frame's entries in place of the stored ones: each new entry gets the next entry
     * number, each new note the next ID free in its entry. The staff's measure (Gfhold) records
     * whether the layer has a frame; a measure that had none is created with the clef in effect at
     * the end of the staff's closest earlier measure.
     */
    void saveFrame(short inst, short meas, short layer, List<Entry> entries) {
        List<Entry> stored = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.getEntnum() == 0) {
                entry.setEntnum(nextEntnum++);
            }
            entry.saveNotes();
            stored.add((Entry) copy(entry));
        }
        List<Short> key = List.of(inst, meas, layer);
        if (stored.isEmpty()) {
            frames.remove(key);
        } else {
            frames.put(key, stored);
        }
        Gfhold hold = new Gfhold(this);
        boolean exists = hold.load(inst, meas);
        if (!exists && stored.isEmpty()) {
            return;
        }
        short frame = hold.getFrame(layer);
        hold.setFrame(layer, stored.isEmpty() ? 0 : frame > 0 ? frame : nextFrame++);
        if (exists) {
            hold.save();
            return;
        }
        Gfhold before = new Gfhold(this);
        for (short m = (short) (meas - 1); m > 0; m--) {
            if (before.load(inst, m)) {
                hold.setClef(before.getEndClef());
                break;
            }
        }
        hold.create(inst, meas);
    }

    /**
     * The host's durations of a frame's entries. A grace note takes no time; a second-voice entry
     * starts where the first-voice entry it follows starts; a tuplet scales the entries it spans
     * (by its notated length, tupNum notes of tupSymDur) by refNum * refDur / (tupNum * tupSymDur).
     * Elapsed durations are rounded from the exact running time, so that they add up.
     */
    private void computeDurations(List<Entry> entries) {
        double[] time = new double[2];
        List<List<double[]>> tuplets = List.of(new ArrayList<>(), new ArrayList<>());
        double controllerStart = 0;
        boolean wasV2 = false;
        Tuplet tuplet = new Tuplet(this, version);
        for (Entry entry : entries) {
            int voice = entry.isV2() ? 1 : 0;
            if (voice == 1 && !wasV2) {
                time[1] = controllerStart;
                tuplets.get(1).clear();
            }
            wasV2 = voice == 1;
            double start = time[voice];
            if (entry.isGraceNote()) {
                entry.setDurations((int) Math.round(start), 0);
                continue;
            }
            List<double[]> open = tuplets.get(voice);
            for (short inci = 0; entry.getEntnum() != 0 && tuplet.load(entry.getEntnum(), inci); inci++) {
                int span = tuplet.getTupNum() * tuplet.getTupSymDur();
                if (span > 0) {
                    open.add(new double[] {span, (double) tuplet.getRefNum() * tuplet.getRefDur() / span});
                }
            }
            double length = entry.getDura();
            for (int i = open.size() - 1; i >= 0; i--) {
                open.get(i)[0] -= length;
                length *= open.get(i)[1];
            }
            open.removeIf(t -> t[0] < 0.5);
            time[voice] = start + length;
            if (voice == 0) {
                controllerStart = start;
            }
            int elldur = (int) Math.round(start);
            entry.setDurations(elldur, (int) Math.round(time[voice]) - elldur);
        }
    }

    /**
     * The duration of a measure in EDUs, from its time signature (beats of divbeat EDUs); the same
     * for every staff. 0 for a measure the document does not have.
     */
    int getMeasureDuration(short inst, short meas) {
        MeasureSpec spec = new MeasureSpec(this, version);
        return spec.load(meas) ? spec.getBeats() * spec.getDivbeat() : 0;
    }

    /**
     * The host's layout engine measures where a frame's entries, and its measure when one is
     * given, are placed (temporary: the frame holds only a rest put in to measure an empty
     * measure). The engine is a renderer and not part of this stand-in: the metrics stay as the
     * caller created them.
     */
    void getTgfEntryMetrics(Tgf tgf, EntryMetrics[] metrics, MeasureMetrics measure, boolean temporary) {
    }

    /** Semitones above the tonic of the major scale's steps. */
    private static final int[] MAJOR_SCALE = {0, 2, 4, 5, 7, 9, 11};

    /**
     * The MIDI note of a note's pitch word (Note.getExnote) in the key of C (key 0, the only key
     * the code passes): the tone center displacement counts diatonic steps from middle C, MIDI 60.
     */
    short noteToMidi(short exnote, short key) {
        int tcd = exnote >> 4;
        int alteration = exnote << 28 >> 28;
        return (short) (60 + 12 * Math.floorDiv(tcd, 7) + MAJOR_SCALE[Math.floorMod(tcd, 7)] + alteration);
    }
}
