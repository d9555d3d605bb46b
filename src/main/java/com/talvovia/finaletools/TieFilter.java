package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the tie elements of the notes of one voice.
 */
final class TieFilter implements NodeFilter {

    /** The voice whose ties are accepted. */
    private int voice = 0;

    /** Sets the voice whose ties are accepted. */
    void setVoice(int voice) {
        this.voice = voice;
    }

    /** Accepts a tie element whose note's voice is the filter's voice; skips any other node. */
    @Override
    public short acceptNode(Node node) {
        if (!"tie".equals(node.getNodeName()) || !(node.getParentNode() instanceof Element)) {
            return FILTER_SKIP;
        }
        Element voiceElement = DomTools.getFirstChild((Element) node.getParentNode(), "voice");
        return DomTools.getIntText(voiceElement, 0) == voice ? FILTER_ACCEPT : FILTER_SKIP;
    }
}
