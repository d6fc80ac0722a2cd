/*
 * Unit tests for UnsentRetentionState, which keeps message records grouped per entry object and
 * later puts them back into a destination list through a Validator callback. Each test adds
 * records with protect. It then calls reconcile, snapshot, size, forget or clearStore, and checks
 * both the returned counts and how the passed lists were changed. Every Msg equals every other
 * Msg, so the identity checks (assertSame, and sizes after removal) show that the state compares
 * messages by reference. The validator fixes the insertion index for each call, so a test can pick
 * a valid or an out-of-range position.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UnsentRetentionStateTest {

    /** A message copy. All copies are equal, so only identity tells them apart. */
    private static final class Msg {
        /**
         * Returned by the validator's identity method, so it must match the id given to protect;
         * the value "boom" makes identity throw.
         */
        final String id;
        /**
         * Returned unchanged by the validator's received method, which lets a case mark one copy
         * as not received.
         */
        final boolean received;

        Msg(String id, boolean received) {
            this.id = id;
            this.received = received;
        }

        @Override
        public boolean equals(Object o) {
            // Because any Msg equals any other, an equality-based List.remove would take the first
            // Msg it finds; the tests rely on this to show that removal is by identity.
            return o instanceof Msg;
        }

        @Override
        public int hashCode() {
            // A constant hash keeps the equals/hashCode contract with the all-equal equals above.
            return 0;
        }
    }

    /** Inserts at {@code index}; a message with id "boom" makes identity throw. */
    private static UnsentRetentionState.Validator validator(int index) {
        // Ignores the record in received and insertionIndex, so every check depends only on the
        // message and the fixed index.
        return new UnsentRetentionState.Validator() {
            @Override
            public String identity(Object message) {
                if (((Msg) message).id.equals("boom")) throw new IllegalStateException();
                return ((Msg) message).id;
            }

            @Override
            public boolean received(UnsentRetentionState.Record record, Object message) {
                return ((Msg) message).received;
            }

            @Override
            public int insertionIndex(UnsentRetentionState.Record record, List<Object> messages) {
                return index;
            }
        };
    }

    /**
     * JUnit creates a new test instance per method, so each test starts with an empty state and
     * fresh entry and store objects.
     */
    private final UnsentRetentionState state = new UnsentRetentionState();
    private final Object entry = new Object();
    private final Object store = new Object();

    /**
     * Fixes the store and the three string arguments "1", "t" and "2"; the own-message case below
     * shows that repeating "1" in the last string position is rejected.
     */
    private boolean protect(Object entry, String id, Object message) {
        return state.protect(entry, store, "1", "t", id, "2", message);
    }

    @Test
    public void reconcileReinsertsAReceivedMessageAndDropsItsSourceCopies() {
        Msg kept = new Msg("m1", true);
        assertTrue(protect(entry, "m1", kept));
        List<Object> destination = new ArrayList<>(Arrays.asList(new Msg("a", true), new Msg("b", true)));
        Msg otherMessage = new Msg("c", true);
        List<Object> other = new ArrayList<>(Arrays.asList(new Msg("m1", true), otherMessage));

        // Traced: the null source is skipped, destination itself is scanned, and the m1 copy in
        // other is removed; validator(2) inserts kept at index 2, the end of [a, b], and the call
        // returns 1 insertion.
        assertEquals(1, state.reconcile(entry, destination, Arrays.asList(null, destination, other), validator(2)));
        assertSame(kept, destination.get(2));
        assertEquals(3, destination.size());
        // Only the matched copy is removed, not every equal object.
        assertEquals(1, other.size());
        assertSame(otherMessage, other.get(0));
        assertEquals(1, state.size());

        // Already visible and received: nothing is inserted and the record is kept.
        assertEquals(0, state.reconcile(entry, destination, null, validator(0)));
        assertEquals(3, destination.size());
        assertEquals(1, state.size());
    }

    @Test
    public void reconcileDropsRecordsThatFailAnyCheck() {
        // Each row breaks one check: record not received, identity "x" differing from the stored
        // "m", destination copy not received, source copy not received, index 2 past a one-element
        // list, a negative index, and identity throwing.
        Object[][] cases = {
            // record message, destination copy, source copy, insertion index
            {new Msg("m", false), null, null, 0},
            {new Msg("x", true), null, null, 0},
            {new Msg("m", true), new Msg("m", false), null, 0},
            {new Msg("m", true), null, new Msg("m", false), 0},
            {new Msg("m", true), null, null, 2},
            {new Msg("m", true), null, null, -1},
            {new Msg("boom", true), null, null, 0},
        };
        for (Object[] c : cases) {
            Object e = new Object();
            // The throwing message is stored under "boom" so that only identity throwing, not an
            // id mismatch, makes that row fail.
            String id = ((Msg) c[0]).id.equals("boom") ? "boom" : "m";
            assertTrue(protect(e, id, c[0]));
            List<Object> destination = new ArrayList<>(Arrays.asList(new Msg("a", true)));
            if (c[1] != null) destination.add(c[1]);
            List<Object> source = new ArrayList<>();
            if (c[2] != null) source.add(c[2]);
            int before = destination.size();
            assertEquals(0, state.reconcile(e, destination, Arrays.asList(source), validator((Integer) c[3])));
            assertEquals(before, destination.size());
            // An empty snapshot shows that the failed record was removed, not merely left out of
            // this pass.
            assertTrue(state.snapshot(e).isEmpty());
        }
        assertEquals(0, state.size());

        assertTrue(protect(entry, "m", new Msg("m", true)));
        // A null destination also drops the entry's record, and nothing is inserted.
        assertEquals(0, state.reconcile(entry, null, null, validator(0)));
        assertEquals(0, state.size());
    }

    @Test
    public void protectRejectsInvalidInputAndForgetsTheEarlierRecord() {
        Msg msg = new Msg("m", true);
        assertTrue(protect(entry, "m", msg));
        // The rejected call also clears the record stored just before it, leaving size 0.
        assertFalse(state.protect(entry, store, "1", "t", "m", "1", msg));   // own message
        assertEquals(0, state.size());

        // Each triple breaks one argument: first string "0", a blank thread " ", and a null last
        // string.
        String[][] invalid = {{"0", "t", "2"}, {"1", " ", "2"}, {"1", "t", null}};
        for (String[] args : invalid) {
            assertTrue(protect(entry, "m", msg));
            assertFalse(state.protect(entry, store, args[0], args[1], "m", args[2], msg));
            assertEquals(0, state.size());
        }
        assertFalse(protect(entry, "m", null));
        // 257 characters are rejected and 256 accepted, so the message id may be at most 256
        // characters long.
        assertFalse(protect(entry, "x".repeat(257), msg));
        assertTrue(protect(entry, "x".repeat(256), msg));
    }

    @Test
    public void protectGroupsRecordsPerEntry() {
        Msg first = new Msg("m", true);
        Msg second = new Msg("m", true);
        assertTrue(protect(entry, "m", first));
        assertTrue(protect(entry, "n", first));
        // Re-protecting "m" with another message replaces the earlier record and moves it after
        // "n", as the snapshot order shows.
        assertTrue(protect(entry, "m", second));
        assertEquals(2, state.size());
        assertEquals("n", state.snapshot(entry).get(0).messageId);
        assertSame(second, state.snapshot(entry).get(1).message);

        // A different thread under the same entry replaces the entry's records.
        assertTrue(state.protect(entry, store, "1", "u", "o", "2", first));
        assertEquals(1, state.size());
        assertEquals("u", state.snapshot(entry).get(0).threadId);

        Object otherStore = new Object();
        Object otherEntry = new Object();
        assertTrue(state.protect(otherEntry, otherStore, "1", "t", "p", "2", first));
        // Only records protected under store are removed; otherEntry, which was protected under
        // otherStore, keeps its record.
        state.clearStore(store);
        assertTrue(state.snapshot(entry).isEmpty());
        assertEquals(1, state.size());

        // An unknown id changes nothing; the known id then removes the last record.
        state.forget(otherEntry, "unknown");
        state.forget(otherEntry, "p");
        assertEquals(0, state.size());
    }

    @Test
    public void capsEvictOldestEntriesThenOldestMessages() {
        // One entry more than MAX_THREADS evicts entries[0], the first one added, and leaves
        // MAX_THREADS single records.
        Object[] entries = new Object[UnsentRetentionState.MAX_THREADS + 1];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Object();
            assertTrue(protect(entries[i], "m" + i, new Msg("m" + i, true)));
        }
        assertTrue(state.snapshot(entries[0]).isEmpty());
        assertEquals(UnsentRetentionState.MAX_THREADS, state.size());

        // entries[1] then holds 406 records and loses 5, while the other MAX_THREADS - 1 entries
        // keep one each, so these assertions require MAX_MESSAGES to equal MAX_THREADS + 400.
        for (int i = 0; i < 405; i++) assertTrue(protect(entries[1], "x" + i, new Msg("x" + i, true)));
        assertEquals(UnsentRetentionState.MAX_MESSAGES, state.size());
        List<UnsentRetentionState.Record> oldest = state.snapshot(entries[1]);
        // entries[1] lost its own first message plus the four oldest added ones.
        assertEquals(401, oldest.size());
        assertEquals("x4", oldest.get(0).messageId);
        // entries[2]'s record is older than the dropped x0 to x3 but survives, so here the
        // eviction took entries[1]'s own records rather than the oldest record overall.
        assertEquals(1, state.snapshot(entries[2]).size());
    }
}
