/*
 * Checks the tag tables by reflection and by enumeration. Each static Extag except OT_FONT_INFO
 * has low 16 bits equal to its two code characters, and no two share a value. Each Etag value is
 * distinct and lies within 0 to 0x7fff. Versions compare in release order.
 */
package com.talvovia.finaletools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TagsTest {

    @Test
    void everyTagHasItsOwnValueMadeOfItsKindAndCode() throws Exception {
        Map<Integer, String> seen = new HashMap<>();
        for (Field f : Extag.class.getFields()) {
            // OT_FONT_INFO is skipped because it equals XOT_FONT_INFO and would otherwise show as
            // a duplicate value.
            if (!Modifier.isStatic(f.getModifiers()) || f.getName().equals("OT_FONT_INFO")) {
                continue;
            }
            Extag tag = (Extag) f.get(null);
            String code = tag.getCode();
            // Worked: a code of "AB" must give 65 * 256 + 66 = 16706 in the low 16 bits; the upper
            // bits are not checked here.
            assertEquals(code.charAt(0) * 256 + code.charAt(1), tag.getValue() & 0xffff, f.getName());
            // put returns the field name already holding this value, so any non-null result names
            // the clash.
            String before = seen.put(tag.getValue(), f.getName());
            assertEquals(null, before, f.getName() + " has the value of " + before);
        }
        assertEquals(Extag.XOT_FONT_INFO, Extag.OT_FONT_INFO);
        // The text expression Extag's low value equals the text expression Etag's value.
        assertEquals(Extag.TX_TEXT_EXPRESSION.getLowValue(), Etag.TTP_TEXT_EXPRESSION.getValue());
    }

    @Test
    void kindsHaveTheirOwnValuesAndShapeTagsAreFoundByValue() {
        Set<Integer> values = new HashSet<>();
        for (Etag tag : Etag.values()) {
            assertTrue(values.add(tag.getValue()), tag.name());
            assertTrue(tag.getValue() >= 0 && tag.getValue() <= 0x7fff, tag.name());
        }
        assertEquals(Etag.ST_RLINE_TO, Etag.getShapeTag(Etag.ST_RLINE_TO.getValue()));
        // OTHER's value yields ZERO rather than OTHER.
        assertEquals(Etag.ZERO, Etag.getShapeTag(Etag.OTHER.getValue()));
    }

    @Test
    void versionsAreOrdered() {
        Version[] order = {Version.FIN_2K, Version.FIN_2K1, Version.FIN_2K2, Version.FIN_2K3,
            Version.FIN_2K4, Version.FIN_2K5, Version.FIN_2K6, Version.FIN_2K7, Version.FIN_2K8,
            Version.FIN_2K9, Version.FIN_2010, Version.FIN_2011, Version.FIN_2012};
        for (int i = 1; i < order.length; i++) {
            // GE and LT are checked both ways between neighbours and for each version against
            // itself, so ties and reversals are both caught.
            assertTrue(order[i].GE(order[i - 1]) && order[i - 1].LT(order[i]));
            assertTrue(order[i].GE(order[i]) && !order[i].LT(order[i]));
            assertNotEquals(order[i].getValue(), order[i - 1].getValue());
        }
    }
}
