/*
 * Checks the notehead values that Notehead.createFinale returns on import and the result of
 * Notehead.createXml on export, each called with an empty Pdk.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The notehead a note gets, as the measure converters call Notehead.
 */
class NoteheadTest {

    @Test
    void withoutANoteheadElementTheNoteLengthChoosesTheShape() {
        Pdk fx = new Pdk();
        // Without a notehead element the length alone decides the shape: 2048 EDUs (a half) is the
        // first length to get the open head, 4096 the whole head and 8192 the double whole. One
        // EDU less than a half stays closed.
        assertEquals(Notehead.Normal.CLOSED, Notehead.createFinale(fx, null, "", 2047));
        assertEquals(Notehead.Normal.OPEN, Notehead.createFinale(fx, null, "", 2048));
        assertEquals(Notehead.Normal.WHOLE, Notehead.createFinale(fx, null, "", 4096));
        assertEquals(Notehead.Normal.DWHOLE, Notehead.createFinale(fx, null, "", 8192));
    }

    @Test
    void aNamedNoteheadFindsNoShapeInTheHiddenGlyphTables() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element diamond = DomTools.createTextElement(doc, "notehead", "diamond");
        // 0 means no shape was found for the named notehead.
        assertEquals(0, Notehead.createFinale(new Pdk(), diamond, "", 1024));
    }

    @Test
    void writingANoteheadStopsAtTheHiddenNameSuffix() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        DoletRuntimeException e = assertThrows(DoletRuntimeException.class,
            () -> Notehead.createXml(new Pdk(), doc, Notehead.Normal.CLOSED, "", (short) 1024, false));
        // The failure reaches the caller wrapped in DoletRuntimeException, with the index error
        // kept as its cause.
        assertInstanceOf(StringIndexOutOfBoundsException.class, e.getCause());
    }
}
