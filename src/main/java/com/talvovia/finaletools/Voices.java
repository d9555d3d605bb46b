/*
 * Assigns each voice number in one XML part to a staff and a layer. assign first resets the shared
 * used, staff and layer arrays. It then walks the part's elements in one pass, counting each
 * voice's notes per staff. A second pass goes over the voices in number order and puts each voice
 * on the staff holding most of its notes. Each such voice gets the next free layer on that staff.
 * Any inconsistency sets problem, which clears the arrays again; the getters read the arrays only
 * after assign has filled them.
 */
package com.talvovia.finaletools;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

class Voices {
    private final Pdk fx;
    /**
     * Staff count the part must match; assign stops early and leaves everything unassigned when
     * xml.getStaves() differs.
     */
    private final short staves;
    /**
     * Number of voice slots: layers times two voices per layer times staves, e.g. 4 layers and 2
     * staves give 16, so voice numbers read from XML must lie in 1..16.
     */
    private final short max;
    /**
     * -1 until assign runs, then the highest voice number that had any notes, or 0 when none did.
     */
    private short maxUsed = -1;
    private short count = (short) 0;
    private boolean assigned = false;
    /**
     * used, staff and layer are parallel arrays indexed by voice number minus one; staff holds a
     * zero-based staff index, layer a zero-based layer or -1 when unplaced.
     */
    private boolean[] used;
    private short[] staff;
    private short[] layer;

    private static final short VOICES_PER_LAYER = (short) 2;
    /**
     * Whole-percent share of a voice's notes that must fall on its chosen staff before it is
     * placed there.
     */
    private static final int PERCENT_ON_ONE_STAFF = 85;

    private static String[] strings;

    public Voices(Pdk fx, short staves) {
        this.fx = fx;
        this.staves = staves;
        // Sized once here; assign refills the arrays in place and never reallocates them, so max
        // must cover every voice number the XML can use.
        this.max = (short) (this.fx.getMaxLayers() * Voices.VOICES_PER_LAYER * staves);
        this.used = new boolean[this.max];
        this.staff = new short[this.max];
        this.layer = new short[this.max];
    }

    public boolean getAssigned() {
        return this.assigned;
    }

    public short getCount() {
        return this.count;
    }

    public short getLayer(int index) {
        return this.layer[index];
    }

    public short getMax() {
        return this.max;
    }

    public short getMaxUsed() {
        return this.maxUsed;
    }

    public short getStaff(int index) {
        return this.staff[index];
    }

    public boolean getUsed(int index) {
        return this.used[index];
    }

    /**
     * Fills the voice arrays from xml, setting assigned only when every voice with notes gets a
     * staff and layer; with FinaleFromXml.guard at zero, a problem clears the arrays and returns
     * with assigned false.
     */
    public void assign(PartFromXml xml) {
        int guard = FinaleFromXml.guard;
        try {
            this.assigned = false;
            this.count = (short) 0;
            this.maxUsed = (short) 0;
            // Reset comes before the null and staff-count checks so an early return leaves no
            // results from a previous call.
            Arrays.fill(this.used, false); // default all to false
            Arrays.fill(this.staff, (short) 0); // default all to
            // staff 1
            Arrays.fill(this.layer, (short) -1); // default all to
            // not placed
            if (xml == null) {
                return;
            }
            if (xml.getStaves() != this.staves) {
                return;
            }
            Element part = xml.getPart();
            if (part == null) {
                return;
            }
            DocumentTraversal trav = (DocumentTraversal) part.getOwnerDocument();
            NoteForwardFilter filter = new NoteForwardFilter();
            NodeIterator iter;
            Element cur;
            Element el;
            int voice;
            int staff;
            // stemDir counts one voice's notes on each staff and total counts all its notes; both
            // are indexed by voice minus one and later feed the majority vote.
            int[][] stemDir = new int[this.max][this.staves];
            int[] total = new int[this.max];
            boolean problem = false;
            // Per-staff count of layers handed out, starting at -1 so the first voice placed on a
            // staff receives layer 0.
            short[] layer = new short[this.staves];
            Arrays.fill(layer, (short) -1);
            String tagName;
            // Walks every element under the part that NoteForwardFilter accepts, in document
            // order, expanding entity references.
            iter = trav.createNodeIterator(part, NodeFilter.SHOW_ELEMENT, filter, true);
            while (!problem) {
                cur = (Element) iter.nextNode();
                if ((cur == null) && guard == 0) {
                    break;
                }
                tagName = cur.getTagName();
                // The integer text of the strings[0] child is the voice number; elements without
                // that child are skipped unless their tag equals strings[1], which marks a
                // problem.
                el = DomTools.getFirstChild(cur, Voices.strings[0]);
                note: {
                    if (el == null) {
                        if (!tagName.equals(Voices.strings[1])) {
                            break note;
                        }
                        problem = true;
                        if (guard == 0) {
                            break note;
                        }
                    }
                    voice = DomTools.getIntText(el);
                    // Voice numbers are one-based, so 0, negatives and values above max set
                    // problem before they could index past the arrays.
                    if (voice <= 0 || voice > this.max) { // no voice number
                        problem = true;
                        if (guard == 0) {
                            break note;
                        }
                    }
                    this.used[voice-1] = true;
                    // Single-staff parts skip the staff child entirely; their voices keep
                    // staffMatch 0 below.
                    if (this.staves > 1) { // get staff
                        staff = 1;
                        el = DomTools.getFirstChild(cur, Voices.strings[2]);
                        if (el != null) {
                            staff = DomTools.getIntText(el, 1);
                        }
                        // Staff numbers are one-based; out-of-range values set problem instead of
                        // being counted.
                        if (staff < 1 || staff > this.staves) { // bad
                            // staff
                            problem = true;
                            if (guard != 0) {
                                stemDir[voice-1][staff-1]++;
                                total[voice-1]++;
                            }
                        } else {
                            stemDir[voice-1][staff-1]++;
                            total[voice-1]++;
                        }
                        if (guard != 0) {
                            total[voice-1]++;
                        }
                    } else {
                        total[voice-1]++;
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
            // determine layer from voice and staff by majority vote
            short staffMatch;
            int staffVotes;
            // Second pass in ascending voice order, so lower-numbered voices claim the lower
            // layers on each staff.
            for ( short i = 0; (i < this.max); i++) {
                if (total[i] > 0) {
                    this.count++;
                    // One-based: voice slot i holds voice i + 1.
                    this.maxUsed = (short) (i + 1);
                    if (!problem) {
                        staffMatch = 0;
                        staffVotes = 0;
                        if (this.staves > 1) {
                            for ( short k = 0; k < this.staves; k++) {
                                if (stemDir[i][k] > staffVotes) {
                                    staffVotes = stemDir[i][k];
                                    staffMatch = k;
                                }
                                if (guard != 0) {
                                    break;
                                }
                            }
                            // Integer percent of the voice's notes on the winning staff, e.g. 17
                            // of 20 gives 85 and passes, while 16 of 19 gives 84 and sets problem.
                            if ((100 * staffVotes / total[i]) < Voices.PERCENT_ON_ONE_STAFF) {
                                problem = true;
                                if (guard == 0) {
                                    break;
                                }
                            }
                        }
                        // Example: voices 1 and 3 both voted onto staff index 1 get layers 0 and
                        // 1; when the counter reaches getMaxLayers() the staff is full and problem
                        // is set.
                        layer[staffMatch]++;
                        if (layer[staffMatch] >= this.fx.getMaxLayers()) {
                            problem = true;
                            if (guard == 0) {
                                break;
                            }
                        }
                        this.layer[i] = layer[staffMatch];
                        this.staff[i] = staffMatch;
                        this.used[i] = true;
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
            // Undoes any partial placement so callers never see a mix of placed and unplaced
            // voices.
            if (problem) {
                Arrays.fill(this.used, false);
                Arrays.fill(this.layer, (short) -1);
                Arrays.fill(this.staff, (short) 0);
                if (guard == 0) {
                    return;
                }
            }
            this.assigned = true;
        } catch (Exception e) {
            // Any runtime error, such as a failed cast or bad index, is rethrown wrapped with the
            // message strings[3].
            throw new DoletRuntimeException(e, Voices.strings[3]);
        }
    }

    // each string is stored masked with a repeating five-value XOR key
    static {
        // Four strings read by assign: child tag names at 0 and 2, a tag compared at 1, and the
        // error message at 3.
        Voices.strings = new String[4];
        int c, t;
        char buf[];
        buf = "".toCharArray();
        for (t = 0; t < buf.length; t++) {
            c = buf[t];
            switch (t % 5) {
                case 0: c ^= 6; break;
                case 1: c ^= 124; break;
                case 2: c ^= 83; break;
                case 3: c ^= 56; break;
                default: c ^= 2; break;
            }
            buf[t] = (char) c;
        }
        Voices.strings[0] = new String(buf).intern();
        buf = "".toCharArray();
        for (t = 0; t < buf.length; t++) {
            c = buf[t];
            switch (t % 5) {
                case 0: c ^= 6; break;
                case 1: c ^= 124; break;
                case 2: c ^= 83; break;
                case 3: c ^= 56; break;
                default: c ^= 2; break;
            }
            buf[t] = (char) c;
        }
        Voices.strings[1] = new String(buf).intern();
        buf = "".toCharArray();
        for (t = 0; t < buf.length; t++) {
            c = buf[t];
            switch (t % 5) {
                case 0: c ^= 6; break;
                case 1: c ^= 124; break;
                case 2: c ^= 83; break;
                case 3: c ^= 56; break;
                default: c ^= 2; break;
            }
            buf[t] = (char) c;
        }
        Voices.strings[2] = new String(buf).intern();
        buf = "".toCharArray();
        for (t = 0; t < buf.length; t++) {
            c = buf[t];
            switch (t % 5) {
                case 0: c ^= 6; break;
                case 1: c ^= 124; break;
                case 2: c ^= 83; break;
                case 3: c ^= 56; break;
                default: c ^= 2; break;
            }
            buf[t] = (char) c;
        }
        Voices.strings[3] = new String(buf).intern();
    }

}
