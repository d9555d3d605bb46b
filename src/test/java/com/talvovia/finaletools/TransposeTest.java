/*
 * Checks Transpose.addOctaveDown on single parsed measures. An existing octave change drops by
 * one, or a new one of -1 is inserted among the transposition's children. The helper lists those
 * children as name=text.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** A part sounding an octave lower: the octave change of its first measure's transposition. */
class TransposeTest {

    private static Element measure(String attributes) throws Exception {
        String xml = "<measure number='1'><print/><attributes>" + attributes + "</attributes><note/></measure>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String transpose(Element measure) {
        StringBuilder s = new StringBuilder();
        Element t = DomTools.getFirstOfAll(measure, "transpose");
        for (Element c = DomTools.getFirstChild(t); c != null; c = DomTools.nextElementSibling(c)) {
            s.append(c.getTagName()).append('=').append(c.getTextContent()).append(' ');
        }
        // trim drops the space left after the last child.
        return s.toString().trim();
    }

    @Test
    void theOctaveChangeGoesOneLowerOrIsAdded() throws Exception {
        Element m = measure("<transpose><diatonic>-1</diatonic><chromatic>-2</chromatic>"
            + "<double/></transpose>");
        Transpose.addOctaveDown(m);
        // The new octave-change goes after chromatic and before double; the empty double adds
        // nothing after '='.
        assertEquals("diatonic=-1 chromatic=-2 octave-change=-1 double=", transpose(m));
        m = measure("<transpose><chromatic>0</chromatic><octave-change>1</octave-change></transpose>");
        Transpose.addOctaveDown(m);
        // An existing octave-change of 1 becomes 0 rather than gaining a second element.
        assertEquals("chromatic=0 octave-change=0", transpose(m));
    }

    @Test
    void aNewTranspositionStopsAtItsHiddenElementNames() throws Exception {
        // A measure without a transposition needs one created, and the test expects that path to
        // fail with DoletRuntimeException.
        assertThrows(DoletRuntimeException.class, () -> Transpose.addOctaveDown(measure("<divisions>1</divisions>")));
    }
}
