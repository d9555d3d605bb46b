package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * A clef both ways, as the measure converters call Clef. The clef's element names and signs are
 * hidden, and its reference-pitch table is empty, so each way stops early.
 */
class ClefTest {

    /**
     * Returns the root element; its document is reachable through getOwnerDocument, which the
     * first test uses for createXml.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void anyMusicXmlClefReadsAsTheFirstSignsDefault() throws Exception {
        Pdk fx = new Pdk();
        Clef clef = new Clef(fx);
        Element bass = parse("<clef><sign>F</sign><line>4</line></clef>");
        assertEquals(0, clef.createFinale(bass, fx.getVersion()));
        assertEquals("", clef.getSign());
        assertEquals(0, clef.getLine());
        assertNull(clef.createXml(bass.getOwnerDocument()), "no sign, no clef element");
    }

    @Test
    void aHostClefTakesTheLineAndOctaveOfItsValue() {
        Pdk fx = new Pdk();
        Clef bass = new Clef(fx, (short) 3);
        assertEquals(4, bass.getLine());
        assertEquals(0, bass.getClefOctaveChange());
        Clef trebleDown = new Clef(fx, (short) (5 << 8), true);
        assertEquals(2, trebleDown.getLine());
        assertEquals(-1, trebleDown.getClefOctaveChange());
    }

    @Test
    void theReferencePitchStopsAtTheEmptyOctaveTable() {
        Clef clef = new Clef(new Pdk());
        DoletRuntimeException e = assertThrows(DoletRuntimeException.class, clef::staffStepReference);
        // The index error surfaces only as the cause, so callers must catch DoletRuntimeException.
        assertInstanceOf(ArrayIndexOutOfBoundsException.class, e.getCause());
    }
}
