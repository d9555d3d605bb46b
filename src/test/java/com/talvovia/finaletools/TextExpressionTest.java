/*
 * Parses a sound element and stores a text expression built from it. It then loads the expression
 * back through its text block and raw text, checking that text, enclosure, alignment and playback
 * survive the round trip.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * An imported direction becomes a text expression whose text, enclosure and playback can be
 * found again: by the same key from the sound as from the stored expression, and back as sound.
 */
class TextExpressionTest {

    @Test
    void directionIsStoredWithTextEnclosureAndPlayback() throws Exception {
        Pdk fx = new Pdk();
        FinaleFromXml importer = new FinaleFromXml(fx);
        Element sound = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream("<sound tempo='121'/>".getBytes(StandardCharsets.UTF_8)))
            .getDocumentElement();
        InputSound input = new InputSound(sound, fx, fx.getVersion());
        // The parsed sound is both the input to addDirection and the reference the stored playback
        // is compared to.
        assertTrue(input.parse());

        TextExpression made = new TextExpression(fx, fx.getVersion());
        made.setText("Allegro");
        // The empty strings and "no" fill the remaining direction settings; the "right" given here
        // is expected back as alignment 2.
        assertTrue(made.addDirection("", input, "circle", "right", "", "no", (short) 0, importer));

        TextExpression loaded = new TextExpression(fx, fx.getVersion());
        assertTrue(loaded.load(made.getCmper()));
        // The sound rebuilt from the stored expression must print the same as the parsed input.
        assertEquals(input.toString(), InputSound.toString(fx, loaded));
        assertEquals("circle", loaded.getXmlEnclosure());
        assertEquals(2, loaded.getMeasExprAlign());
        TextBlock block = new TextBlock(fx, fx.getVersion());
        // The text is reached in two steps: the expression names a text block, and the block names
        // the raw text by tag and id.
        assertTrue(block.load(loaded.getTextIDKey()));
        RawText text = new RawText(fx, fx.getVersion(), block.getTextTag());
        assertTrue(text.load(block.getTextID()));
        assertEquals("Allegro", text.getText());
        // The element is made in the sound's own document, and its tempo must match the 121 parsed
        // at the start.
        Element back = loaded.createPlayback(sound.getOwnerDocument());
        assertEquals("121", back.getAttribute("tempo"));
    }
}
