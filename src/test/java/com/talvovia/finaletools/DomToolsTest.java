/*
 * Checks three DomTools lookups on small parsed trees. The first compares a direct-child search by
 * name with a search at any depth. The second descends through single children to a leaf, and the
 * third filters by attribute value in document order.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tree helpers the text code walks MusicXML with.
 */
class DomToolsTest {

    private static Element parse(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return doc.getDocumentElement();
    }

    @Test
    void firstChildIsADirectChildOnly() throws Exception {
        Element root = parse("<a><b><c>1</c></b><c>2</c></a>");
        // getFirstChild skips the c nested in b and returns the direct child holding 2, while
        // getFirstOfAll meets the nested c first and reads 1.
        assertEquals("2", DomTools.getText(DomTools.getFirstChild(root, "c")));
        assertEquals(1, DomTools.getIntText(DomTools.getFirstOfAll(root, "c")));
    }

    @Test
    void singleLeafFollowsOnlyChildrenDown() throws Exception {
        Element chain = parse("<d><t><w>x</w></t></d>");
        // d, t and w each have exactly one element child or none, so the descent ends at w.
        assertSame(chain.getElementsByTagName("w").item(0), DomTools.getSingleLeaf(chain));
        // Two children under d stop the descent, giving null.
        assertNull(DomTools.getSingleLeaf(parse("<d><w>x</w><w>y</w></d>")));
    }

    @Test
    void elementsWithAnAttributeValueAreFoundInDocumentOrder() throws Exception {
        Element root = parse("<s><w k='1'>a</w><g><w k='1'>b</w><w k='2'>c</w></g><v k='1'/></s>");
        // The v with k='1' is excluded by its name and the w with k='2' by its value; the nested
        // match comes after the top-level one.
        Element[] found = DomTools.getAllWithAttr(root, "w", "k", "1");
        assertEquals(2, found.length);
        assertEquals("a", DomTools.getText(found[0]));
        assertEquals("b", DomTools.getText(found[1]));
    }
}
