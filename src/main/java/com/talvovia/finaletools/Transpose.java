package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Changes to a measure's transposition.
 */
final class Transpose {

    /** The children of attributes that come after transpose. */
    private static final String[] AFTER_TRANSPOSE = {"directive", "measure-style"};

    /**
     * Moves the sounding pitch of the part an octave down from the measure on: the octave change
     * of the measure's transpose goes one lower, or a transpose of that octave change alone is
     * added to its attributes (attributes are added first where the measure has none).
     *
     * @param measure the measure element
     */
    static void addOctaveDown(Element measure) {
        Element attributes = DomTools.getFirstChild(measure, "attributes");
        if (attributes == null) {
            attributes = measure.getOwnerDocument().createElement("attributes");
            Node first = measure.getFirstChild();
            while (first != null && "print".equals(first.getNodeName())) {
                first = first.getNextSibling();
            }
            measure.insertBefore(attributes, first);
        }
        Element transpose = DomTools.getFirstChild(attributes, "transpose");
        if (transpose == null) {
            transpose = DomTools.createTranspose(measure.getOwnerDocument(), 0, 0, -1, false);
            attributes.insertBefore(transpose, firstOf(attributes, AFTER_TRANSPOSE));
            return;
        }
        Element octaveChange = DomTools.getFirstChild(transpose, "octave-change");
        if (octaveChange == null) {
            octaveChange = DomTools.createTextElement(measure.getOwnerDocument(), "octave-change", -1);
            transpose.insertBefore(octaveChange, firstOf(transpose, new String[] {"double"}));
            return;
        }
        DomTools.replaceText(octaveChange, DomTools.getIntText(octaveChange) - 1);
    }

    /** The first child of the element with one of the names, or null. */
    private static Node firstOf(Element element, String[] names) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            for (String name : names) {
                if (name.equals(child.getNodeName())) {
                    return child;
                }
            }
        }
        return null;
    }
}
