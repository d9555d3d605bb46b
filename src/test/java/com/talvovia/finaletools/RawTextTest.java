/*
 * Checks that RawText records are numbered and walked per tag within one document, and how caret
 * commands in a text set its font, size and effects. Records made under one tag are not seen when
 * walking under another tag.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Raw texts kept by the document and their caret commands read through the stand-in.
 */
class RawTextTest {

    @Test
    void textsAreNumberedAndWalkedPerTag() {
        Pdk fx = new Pdk();
        RawText a = new RawText(fx, fx.getVersion(), Extag.TX_TEXT_BLOCK);
        a.setText("one");
        assertTrue(a.create((short) -1));
        RawText b = new RawText(fx, fx.getVersion(), Extag.TX_TEXT_BLOCK);
        b.setText("two");
        assertTrue(b.create((short) -1));
        // Texts created under the same tag get consecutive numbers.
        assertEquals(a.getRawTextNumber() + 1, b.getRawTextNumber());

        RawText other = new RawText(fx, fx.getVersion(), Extag.TX_TEXT_EXPRESSION);
        assertFalse(other.any());
        RawText walk = new RawText(fx, fx.getVersion(), Extag.TX_TEXT_BLOCK);
        // next with 0 starts the walk at the first text of the tag, and next with the current
        // number moves on from it.
        assertTrue(walk.next((short) 0));
        assertEquals("one", walk.getText());
        assertTrue(walk.next(walk.getRawTextNumber()));
        assertEquals("two", walk.getText());
        assertTrue(walk.delete());
        // delete removed "two", so nothing follows "one" any more.
        assertFalse(walk.next(a.getRawTextNumber()));
    }

    @Test
    void caretCommandsSetTheStyleAndLeaveTheText() {
        Pdk fx = new Pdk();
        short font = fx.fontNameToNum("Alpha");
        RawText t = new RawText(fx, fx.getVersion(), Extag.TX_TEXT_BLOCK);
        t.setText("^font(Alpha)^size(14)^nfx(2)Tempo ^^ one");
        // toString drops the caret commands and turns "^^" into a single caret. The font, size and
        // effects those commands name are kept as fields.
        assertEquals("Tempo ^ one", t.toString());
        assertEquals(font, t.getFont());
        assertEquals(14, t.getSize());
        assertEquals(2, t.getEfx());
        // parseCaretCommand consumes one command and returns the text after it. ^fontid sets the
        // font number directly.
        assertEquals("rest", t.parseCaretCommand("^fontid(0)rest"));
        assertEquals(0, t.getFont());
    }
}
