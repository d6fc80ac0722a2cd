/*
 * Tests LogWindow.tail and LogWindow.diff. tail returns a copy of the newest entries. diff takes
 * the previous window, the current list and a window size, and returns a Delta that is either
 * incremental (new items after the anchor, plus how many old items to drop from the front) or a
 * full replacement made of the tail.
 */
package io.github.albenix.instaeclipse2.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LogWindowTest {

    /**
     * Turns each character into a one-letter entry, so a window can be written as a short string.
     */
    private static List<String> list(String letters) {
        List<String> out = new ArrayList<>();
        for (char c : letters.toCharArray()) out.add(String.valueOf(c));
        return out;
    }

    @Test
    public void tailKeepsNewestEntriesAsACopy() {
        List<String> source = list("abcde");
        List<String> tail = LogWindow.tail(source, 3);
        assertEquals(list("cde"), tail);
        // Changing the source afterwards leaves the result unchanged, which shows that tail copied
        // it.
        source.set(4, "z");
        assertEquals(list("cde"), tail);

        List<String> whole = LogWindow.tail(source, 9);
        source.clear();
        assertEquals(list("abcdz"), whole);
        // A count of 0 yields an empty list.
        assertTrue(LogWindow.tail(list("ab"), 0).isEmpty());
    }

    @Test
    public void diffAppendsNewEntriesAfterTheAnchor() {
        // Traced: the anchor c sits at index 2 of abcde, so d and e are new; three kept plus two
        // new is 5 against a window of 4, so 1 is dropped.
        LogWindow.Delta<String> delta = LogWindow.diff(list("abc"), list("abcde"), 4);
        assertTrue(delta.incremental);
        assertEquals(list("de"), delta.items);
        assertEquals(1, delta.dropFromFront);

        // The anchor is matched at its newest occurrence.
        delta = LogWindow.diff(list("ab"), list("abxabc"), 10);
        assertTrue(delta.incremental);
        assertEquals(list("c"), delta.items);
        assertEquals(0, delta.dropFromFront);

        // Previous may reach further back than current.
        delta = LogWindow.diff(list("zab"), list("abc"), 3);
        assertTrue(delta.incremental);
        assertEquals(list("c"), delta.items);
        assertEquals(1, delta.dropFromFront);

        delta = LogWindow.diff(list("ab"), list("ab"), 5);
        assertTrue(delta.isEmpty());
    }

    @Test
    public void diffFallsBackToTheFullWindow() {
        // Nothing previous, anchor gone, entries before the anchor differ, or cap new entries.
        String[][] cases = {{"", "abc"}, {"ax", "bcd"}, {"xb", "abc"}, {"cd", "bcdef"}};
        for (String[] c : cases) {
            LogWindow.Delta<String> delta = LogWindow.diff(list(c[0]), list(c[1]), 2);
            assertFalse(c[0], delta.incremental);
            assertEquals(c[0], LogWindow.tail(list(c[1]), 2), delta.items);
            assertEquals(0, delta.dropFromFront);
        }
        // An empty current list still gives a non-empty, non-incremental delta rather than "no
        // change".
        LogWindow.Delta<String> empty = LogWindow.diff(list("a"), Collections.emptyList(), 2);
        assertFalse(empty.incremental);
        assertFalse(empty.isEmpty());
    }
}
