/*
 * Tests InboxListFilter.filtered, which removes rows matching a predicate. If any row is dropped
 * and the declared type can hold the result, it returns a new collection. List, ArrayList,
 * Collection and Iterable give an ArrayList, and LinkedList gives a LinkedList. Otherwise it
 * returns the input itself.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class InboxListFilterTest {

    /**
     * Arrays.asList is fixed-size, so filtering must build a new list, not remove in place. The
     * size check at the end confirms the input is untouched.
     */
    private final List<String> rows = Arrays.asList("a", "hidden", "b", "hidden");

    @Test
    public void dropsHiddenRowsIntoANewListOfTheDeclaredKind() {
        for (Class<?> type : new Class<?>[] {List.class, ArrayList.class, Collection.class, Iterable.class}) {
            // Each declared type here is satisfied by an ArrayList, so that is the class produced.
            Object kept = InboxListFilter.filtered(rows, type, "hidden"::equals);
            assertEquals(ArrayList.class, kept.getClass());
            assertEquals(Arrays.asList("a", "b"), kept);
        }
        Object linked = InboxListFilter.filtered(rows, LinkedList.class, "hidden"::equals);
        assertTrue(linked instanceof LinkedList);
        assertEquals(Arrays.asList("a", "b"), linked);
        assertEquals(4, rows.size());
    }

    @Test
    public void returnsTheSameListWhenNothingIsDroppedOrTheTypeDoesNotFit() {
        // If nothing matches, the same instance comes back, with no copy.
        assertSame(rows, InboxListFilter.filtered(rows, List.class, "gone"::equals));
        // A Set cannot hold a List, so the input is returned even though rows would be dropped.
        assertSame(rows, InboxListFilter.filtered(rows, Set.class, "hidden"::equals));
    }
}
