/*
 * Runs the MusicXML import end to end, on a duet file and on files it must reject. It checks the
 * slots mapped to instruments, the measures made, and each measure's length as beats times beat
 * length.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartsTest {

    /**
     * A relative path, resolved against the working directory, so the tests expect to run from the
     * project root.
     */
    private static final String DUET = "src/test/resources/duet.musicxml";

    @TempDir
    Path dir;

    @Test
    void importCreatesAStaffPerStaffOfEachPartAndTheMeasures() throws Exception {
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile(DUET);
        assertEquals(1, fx.slotToInst((short) 1));
        assertEquals(3, fx.slotToInst((short) 3));
        // Slot 4 maps to 0, so no fourth staff was made.
        assertEquals(0, fx.slotToInst((short) 4));
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        assertEquals(true, spec.load((short) 3));
        assertEquals(false, spec.next((short) 3));
        spec.load((short) 2);
        // Only the product is checked: 3 beats of 1024 and 6 beats of 512 both give 3072 EDUs.
        assertEquals(3 * 1024, spec.getBeats() * spec.getDivbeat());
        spec.load((short) 3);
        assertEquals(6 * 512, spec.getBeats() * spec.getDivbeat());
    }

    @Test
    void importRefusesWhatItCannotRead() throws Exception {
        Path timewise = dir.resolve("timewise.xml");
        Files.writeString(timewise, "<score-timewise/>");
        Path missing = dir.resolve("missing.xml");
        Files.writeString(missing, "<score-partwise><part-list><score-part id=\"P1\"/></part-list></score-partwise>");
        FinaleFromXml importer = new FinaleFromXml(new Pdk());
        // The three files fail for different reasons: a timewise root, a listed part with no part
        // element, and a path that does not exist. Each must end in DoletException.
        assertThrows(DoletException.class, () -> importer.importFile(timewise.toString()));
        assertThrows(DoletException.class, () -> importer.importFile(missing.toString()));
        assertThrows(DoletException.class, () -> importer.importFile(dir.resolve("none.xml").toString()));
    }
}
