package com.talvovia.fonttools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The glyph tables a font fills from its packed table.
 */
class FontTablesTest {

    @Test
    void rowsFillNamesParentsAndSymbols() {
        FinaleFont font = new FinaleFont() { };
        FontTables.fill(font, "33\tfirst\tgroup\n40\tsecond\tother\n\n41\tfirst\tgroup");
        assertEquals("second", font.getName(40));
        assertEquals("group", font.getParent(33));
        assertEquals(33, font.getSymbol("first"));
        assertTrue(font.hasName(41));
        assertFalse(font.hasName(34));
        assertFalse(font.hasSymbol("third"));
    }
}
