/*
 * Checks font numbering between the document and FontInfo. Names get numbers 1, 2 and on in order
 * of first use, and asking for a known name returns its existing number. Each test calls
 * resetStatics after fonts are added and before lookups by name. findFont returns null or creates
 * the font depending on its flag. The last test sets and clears Efx style flags held in a short.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Font lookups by number: the document's font table walked from 0, names and numbers through
 * FontInfo and the document, new fonts and efx flags.
 */
class FontInfoTest {

    @Test
    void documentFontsAreWalkedFromZeroToTheFirstGap() {
        Pdk fx = new Pdk();
        Version version = fx.getVersion();
        // The first new name gets 1, so number 0 already has a name in a new document.
        short a = fx.fontNameToNum("Alpha");
        short b = fx.fontNameToNum("Beta");
        assertEquals(1, a);
        assertEquals(2, b);
        assertEquals(a, fx.fontNameToNum("Alpha"));

        FontInfo.resetStatics(fx, version);
        // Font 0's own name maps back to 0.
        assertEquals(0, FontInfo.getDocumentFont(fx.fontNumToName((short) 0)));
        assertEquals(a, FontInfo.getDocumentFont("Alpha"));
        assertEquals(b, FontInfo.getDocumentFont("Beta"));
        // An unknown name gives -1.
        assertEquals(-1, FontInfo.getDocumentFont("Gamma"));
        FontInfo found = FontInfo.findFont(fx, "Beta", false);
        assertNotNull(found);
        assertEquals(b, found.getCmper());
        // With the flag false, an unknown name gives null and no font is added.
        assertNull(FontInfo.findFont(fx, "Gamma", false));
    }

    @Test
    void namesAndNumbersRoundTripThroughFontInfo() {
        Pdk fx = new Pdk();
        Version version = fx.getVersion();
        FontInfo.resetStatics(fx, version);

        // A font added through FontInfo is found by getDocumentFont without another reset.
        short n = FontInfo.fontNameToNum(fx, version, "Delta");
        assertEquals("Delta", fx.fontNumToName(n));
        assertEquals(n, FontInfo.getDocumentFont("Delta"));
        // With the flag true, an unknown name is added and its FontInfo returned, numbered as the
        // document numbers it.
        FontInfo mapped = FontInfo.findFont(fx, "Epsilon", true);
        assertNotNull(mapped);
        assertEquals("Epsilon", mapped.getFontName());
        assertEquals(mapped.getCmper(), fx.fontNameToNum("Epsilon"));
        // The number after the new font has an empty name.
        assertEquals("", fx.fontNumToName((short) (mapped.getCmper() + 1)));
    }

    @Test
    void aNewFontTakesTheNextNumberAndIsFoundByName() {
        Pdk fx = new Pdk();
        Version version = fx.getVersion();
        fx.fontNameToNum("Alpha");
        FontInfo.resetStatics(fx, version);

        // Alpha holds 1, so Zeta gets 2.
        short created = FontInfo.createNewFont(fx, version, "Zeta", "", (short) 1);
        assertEquals(2, created);
        assertEquals("Zeta", fx.fontNumToName(created));
        assertEquals(created, fx.fontNameToNum("Zeta"));
        FontInfo info = new FontInfo(fx, version);
        assertTrue(info.load(created));
        // load returns false for a number no font uses.
        assertFalse(info.load((short) (created + 1)));
    }

    @Test
    void efxFlagsAreSetAndClearedOneByOne() {
        // Each setter returns the changed value, so the calls nest from 0.
        short efx = Efx.setAbsolute(Efx.setItalic(Efx.setBold((short) 0, true), true), true);
        assertTrue(Efx.isBold(efx) && Efx.isItalic(efx) && Efx.isAbsolute(efx));
        efx = Efx.setItalic(efx, false);
        assertTrue(Efx.isBold(efx) && !Efx.isItalic(efx));
        // setPlain clears bold and underline, but absolute stays set.
        efx = Efx.setPlain(Efx.setUnderline(efx, true), true);
        assertFalse(Efx.isBold(efx) || Efx.isUnderline(efx));
        assertTrue(Efx.isAbsolute(efx));
    }
}
