package com.talvovia.finaletools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the elements of one name whose attribute of one name has one value; skips the rest.
 */
final class ElemAttrFilter implements NodeFilter {

    private final String name;

    private final String attrName;

    private final String attrValue;

    ElemAttrFilter(String name, String attrName, String attrValue) {
        this.name = name;
        this.attrName = attrName;
        this.attrValue = attrValue;
    }

    /** FILTER_ACCEPT for a matching element, FILTER_SKIP for any other node. */
    @Override
    public short acceptNode(Node node) {
        if (node instanceof Element) {
            Element e = (Element) node;
            if (e.getTagName().equals(name) && e.getAttribute(attrName).equals(attrValue)) {
                return FILTER_ACCEPT;
            }
        }
        return FILTER_SKIP;
    }
}
