package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The tuplets open while a measure is imported: the entry that fills one to its length finishes it.
 */
class TupletFromXmlTest {

    @Test
    void theEntryThatFillsATupletFinishesIt() {
        TupletFromXml tuplets = new TupletFromXml(2, 4);
        tuplets.setMax(1, 2, 3 * 512);
        tuplets.setDura(1, 2, 512);
        tuplets.addToDura(1, 2, 512);
        assertEquals(1024, tuplets.getDura(1, 2));
        assertFalse(tuplets.isFinished(1, 2));
        tuplets.addToDura(1, 2, 512);
        assertTrue(tuplets.isFinished(1, 2));
        assertEquals(0, tuplets.getMax(1, 2), "no longer open: the next entry starts a new one");
        assertEquals(0, tuplets.getMax(0, 2), "other staves and layers keep their own");
    }
}
