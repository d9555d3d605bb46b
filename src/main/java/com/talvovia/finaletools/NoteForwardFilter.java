package com.talvovia.finaletools;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Lets a walk through a part stop at its note and forward elements only.
 */
final class NoteForwardFilter implements NodeFilter {

    /** Accepts note and forward elements and skips every other node. */
    @Override
    public short acceptNode(Node node) {
        String name = node.getNodeName();
        return name.equals("note") || name.equals("forward") ? FILTER_ACCEPT : FILTER_SKIP;
    }
}
