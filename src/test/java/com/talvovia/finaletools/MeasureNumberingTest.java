/*
 * Checks the measure numbers MeasureNumbering produces from measure number regions, and how part
 * groups and measure numbers pass through import and export. The numbers helper walks measures in
 * order with nextMeasure, as export does, after initialize has been called with the measure count.
 * The second test imports a score built in memory, then inspects the partial export document after
 * export has stopped with an exception.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Measure numbers across measure number regions, and the staff groups and numbers the starts carry
 * through the document.
 */
class MeasureNumberingTest {

    /** Numbers measures 1 to count as the export does: numbers, implicit ones marked with "i". */
    private static List<String> numbers(Pdk fx, int count) {
        // Measures are numbered in sequence, so initialize must come first and nextMeasure must be
        // called once per measure before reading the number.
        MeasureNumbering numbering = new MeasureNumbering(fx, fx.getVersion());
        numbering.initialize(count);
        List<String> numbers = new ArrayList<>();
        for (int m = 1; m <= count; m++) {
            numbering.nextMeasure(false);
            numbers.add(numbering.isImplicit() ? "i" : numbering.getNumber());
        }
        return numbers;
    }

    @Test
    void regionsNumberTheirMeasuresFromTheirOffsetAndGapsAreImplicit() {
        Pdk fx = new Pdk();
        // Each row is start measure, end measure and offset.
        short[][] regions = {{1, 3, 0}, {4, 6, 9}};
        for (short[] r : regions) {
            MeasNumberRegion region = new MeasNumberRegion(fx, fx.getVersion());
            region.setStartMeas(r[0]);
            region.setEndMeas(r[1]);
            region.setOffset(r[2]);
            region.create((short) -1, (short) 0);
        }
        // Region 2 starts at measure 4 with offset 9, so its first measure is 1 + 9 = 10. The
        // expected list treats measure 3 as outside both regions, so it is implicit.
        assertEquals(List.of("1", "2", "i", "10", "11", "12"), numbers(fx, 6));
    }

    @Test
    void importAndExportKeepPartGroupsAndMeasureNumbers(@TempDir Path dir) throws Exception {
        // Parts A and B sit in group 1 and C is outside it. Every part has five empty measures
        // numbered 0, 1, 2, 7 and 8, so the numbering must keep the gap from 2 to 7 and the zero
        // start.
        StringBuilder xml = new StringBuilder("<score-partwise><part-list>"
            + "<part-group type='start' number='1'/><score-part id='A'/><score-part id='B'/>"
            + "<part-group type='stop' number='1'/><score-part id='C'/></part-list>");
        for (String id : new String[] {"A", "B", "C"}) {
            xml.append("<part id='").append(id).append("'>");
            for (String number : new String[] {"0", "1", "2", "7", "8"}) {
                xml.append("<measure number='").append(number).append("'/>");
            }
            xml.append("</part>");
        }
        Path in = dir.resolve("in.musicxml");
        Files.writeString(in, xml.append("</score-partwise>"));
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile(in.toString());
        // The imported regions give back the MusicXML numbers exactly, including a first measure
        // numbered 0 and the jump from 2 to 7.
        assertEquals(List.of("0", "1", "2", "7", "8"), numbers(fx, 5));

        // export writes the part-list, then stops in the first measure's notes (hidden names)
        FinaleToXml exporter = new FinaleToXml(fx);
        // The exporter keeps its document after the throw, and the part-list and the first measure
        // tag are already in it, so they can still be checked.
        assertThrows(DoletRuntimeException.class, () -> exporter.exportFile(dir.resolve("out.musicxml").toString()));
        Element score = exporter.getDocument().getDocumentElement();
        List<String> partList = new ArrayList<>();
        NodeList items = score.getElementsByTagName("part-list").item(0).getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            if (items.item(i) instanceof Element) {
                Element item = (Element) items.item(i);
                // score-part has no type attribute, and DOM getAttribute returns "" for a missing
                // attribute, so its entry is just the tag name.
                partList.add(item.getTagName() + item.getAttribute("type"));
            }
        }
        assertEquals(List.of("part-groupstart", "score-part", "score-part", "part-groupstop", "score-part"), partList);
        assertEquals("0", ((Element) score.getElementsByTagName("measure").item(0)).getAttribute("number"));
    }
}
