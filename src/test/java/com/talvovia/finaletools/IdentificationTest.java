/*
 * Checks that the work title, the composer and the rights from a small MusicXML file survive a
 * pass through a Pdk document. The file is written to a temporary directory, imported by
 * FinaleFromXml into an empty Pdk, then exported by FinaleToXml from that same Pdk. The output is
 * parsed back and read with FinaleFromXml.childText.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The work's title, composer and rights go into the document's file info on import and come
 * back out of it on export.
 */
class IdentificationTest {

    @Test
    void titleComposerAndRightsRoundTrip(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.musicxml");
        Files.writeString(in, "<score-partwise version='3.0'><work><work-title>Duet</work-title></work>"
            + "<identification><creator type='lyricist'>L</creator><creator type='composer'>C</creator>"
            + "<rights>R</rights></identification><part-list/></score-partwise>");
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile(in.toString());
        Path out = dir.resolve("out.musicxml");
        new FinaleToXml(fx).exportFile(out.toString());

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off loading of any external DTD the exported file declares, so the parse reads
        // only the file itself.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element score = factory.newDocumentBuilder().parse(out.toFile()).getDocumentElement();
        assertEquals("Duet", FinaleFromXml.childText(score, "work-title"));
        // The input lists a lyricist before the composer, so getting "C" here shows the lyricist's
        // creator does not come out ahead of the composer's.
        assertEquals("C", FinaleFromXml.childText(score, "creator"));
        assertEquals("R", FinaleFromXml.childText(score, "rights"));
    }
}
