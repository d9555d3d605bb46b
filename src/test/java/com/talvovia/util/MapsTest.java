/*
 * Checks, as JUnit tests, the package's hash maps and sets: the value a missing key answers, that
 * lock refuses later changes but keeps content, and how IntPoll picks its winner.
 */
package com.talvovia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MapsTest {

    @Test
    void unmappedKeysAnswerTheUnmappedValue() {
        StringStringHashMap plain = new StringStringHashMap();
        plain.put("a", "b");
        assertEquals("b", plain.get("a"));
        // A map built with no argument answers "" for a key never put, while containsKey still
        // reports the key as absent.
        assertEquals("", plain.get("x"));
        assertFalse(plain.containsKey("x"));
        assertEquals("?", new StringStringHashMap("?").get("x"));
        assertEquals(-1, new StringIntHashMap(-1).get("x"));
        assertEquals("", new IntStringHashMap().get(3));
    }

    @Test
    void lockedMapsAndSetsRefuseChangesButKeepTheirContent() {
        StringStringHashMap map = new StringStringHashMap();
        map.put("a", "b");
        map.lock();
        // Once locked, a put throws UnsupportedOperationException, and reads still work.
        assertThrows(UnsupportedOperationException.class, () -> map.put("c", "d"));
        assertEquals("b", map.get("a"));
        StringHashSet set = new StringHashSet();
        set.add("a");
        set.lock();
        assertThrows(UnsupportedOperationException.class, () -> set.add("b"));
        assertTrue(set.contains("a"));
        StringIntHashMap ints = new StringIntHashMap();
        ints.lock();
        assertThrows(UnsupportedOperationException.class, () -> ints.put("a", 1));
    }

    @Test
    void thePollNamesTheMostVotedValueAndTheFirstOfATie() {
        IntPoll poll = new IntPoll(9);
        // With no votes, the winner is the constructor's value, here 9.
        assertEquals(9, poll.getWinner());
        assertEquals(0, poll.getEntries());
        poll.addVote(2);
        poll.addVote(1);
        poll.addVote(1);
        poll.addVote(2);
        // After two votes each for 2 and 1, the tie goes to 2, the value voted for first.
        assertEquals(2, poll.getWinner());
        poll.addVote(1);
        // A fifth vote puts 1 ahead, three to two.
        assertEquals(1, poll.getWinner());
        assertEquals(5, poll.getEntries());
    }
}
