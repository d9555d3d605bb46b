/*
 * Imports a three-measure score of repeats and endings and checks that nothing about them is
 * stored. The measure specs, the ending and backward-repeat records and the repeat wing setting
 * all stay empty, and export throws before any barline element exists. The second test builds an
 * ending and a back repeat by hand on measure 2 of a resource score. It then checks that export's
 * DoletRuntimeException is raised in Barlines.createXml and wraps a DOMException. The two tests
 * share only the temporary folder JUnit injects.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.DOMException;

/**
 * Barlines through the starts: repeats, endings and barline styles. Their element names are
 * hidden strings, so import finds no barline and export stops at the first barline it writes.
 */
class BarlinesTest {

    /** Three measures: a forward repeat, a first ending closed by a back repeat, a second ending. */
    private static final String REPEATS = "<score-partwise><part-list><score-part id='P1'/></part-list>"
        + "<part id='P1'><measure number='1'><barline location='left'><bar-style>heavy-light</bar-style>"
        + "<repeat direction='forward' winged='straight'/></barline></measure>"
        + "<measure number='2'><barline location='left'><ending number='1' type='start'/></barline>"
        + "<barline location='right'><bar-style>light-heavy</bar-style><ending number='1' type='stop'/>"
        + "<repeat direction='backward'/></barline></measure>"
        + "<measure number='3'><barline location='left'><ending number='2' type='start'/></barline>"
        + "<barline location='right'><bar-style>light-heavy</bar-style>"
        + "<ending number='2' type='discontinue'/></barline></measure></part></score-partwise>";

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so input and output
     * files never collide between tests.
     */
    @TempDir
    Path dir;

    @Test
    void importFindsNoBarlineAndExportWritesNone() throws Exception {
        // The score is written to disk because importFile takes a path, not a string.
        Path file = dir.resolve("repeats.musicxml");
        Files.writeString(file, REPEATS);
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile(file.toString());
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        // The counter is a short because MeasureSpec.load takes a short measure number; 1 to 3
        // covers the three measures of REPEATS.
        for (short m = 1; m <= 3; m++) {
            spec.load(m);
            assertEquals(0, spec.getReptBits(), "no repeat or ending in measure " + m);
            assertEquals(0x10, spec.getBarlineBits(), "a normal barline in measure " + m);
            // A new EndingRepeat and BackwardRepeat are made for each measure; load returning
            // false means no record exists for that measure.
            assertFalse(new EndingRepeat(fx, fx.getVersion()).load(m));
            assertFalse(new BackwardRepeat(fx, fx.getVersion()).load(m));
        }
        // REPEATS gives its forward repeat winged='straight', yet the stored wing style is
        // expected to stay NONE.
        Settings71 wings = new Settings71(fx);
        wings.load();
        assertEquals(Barlines.WingStyles.NONE, wings.getRepeatWingStyle(), "no wing was voted for");

        // export reads every measure's barlines before the parts, then stops in the first measure's
        // notes (hidden names)
        FinaleToXml exporter = new FinaleToXml(fx);
        // The throw is expected; getDocument still returns the partly built tree afterwards, which
        // the next assertion searches.
        assertThrows(DoletRuntimeException.class, () -> exporter.exportFile(dir.resolve("out.musicxml").toString()));
        assertEquals(0, exporter.getDocument().getElementsByTagName("barline").getLength(),
            "a normal barline writes nothing");
    }

    @Test
    void exportStopsAtTheHiddenBarlineNameOfAnEndingAndARepeat() throws Exception {
        Pdk fx = new Pdk();
        new FinaleFromXml(fx).importFile("src/test/resources/duet.musicxml");
        MeasureSpec spec = new MeasureSpec(fx, fx.getVersion());
        // Measure 2's spec is loaded, given the ending and backward-repeat flags, and saved back,
        // so export meets barline data that import never produced.
        spec.load((short) 2);
        spec.setBarEnding(true);
        spec.setBackRepBar(true);
        spec.save();
        EndingRepeat ending = new EndingRepeat(fx, fx.getVersion());
        // One pass in total, with pass 1 in slot 0 of the pass list; create stores the ending on
        // measure 2, the measure whose flags were just set.
        ending.setNumTotalPasses((short) 1);
        ending.setMultiTotalPasses(0, (short) 1);
        ending.create((short) 2);
        FinaleToXml exporter = new FinaleToXml(fx);
        String out = dir.resolve("out.musicxml").toString();
        DoletRuntimeException stop =
            assertThrows(DoletRuntimeException.class, () -> exporter.exportFile(out));
        // Frame 0 of the wrapper exception is where it was constructed, so this pins the failure
        // to Barlines.createXml rather than to some caller.
        StackTraceElement where = stop.getStackTrace()[0];
        assertEquals(Barlines.class.getName(), where.getClassName());
        assertEquals("createXml", where.getMethodName());
        assertInstanceOf(DOMException.class, stop.getCause());
        // INVALID_CHARACTER_ERR is the DOM code raised when an element name holds a character XML
        // names do not allow.
        assertEquals(DOMException.INVALID_CHARACTER_ERR, ((DOMException) stop.getCause()).code);
    }
}
