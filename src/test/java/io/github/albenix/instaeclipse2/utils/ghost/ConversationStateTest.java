/*
 * Tests the token protocol of ConversationState. bind returns a token for an owner, view, account
 * and thread. Binding the same four values again returns the same token. Any change, invalid input
 * or invalidate() retires it, and matches() accepts only the current token. Generations only
 * increase, so a retired token never becomes current again.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ConversationStateTest {

    /**
     * JUnit makes a new instance per test method, so each test starts from a fresh state.
     */
    private final ConversationState state = new ConversationState();
    private final Object owner = new Object();
    private final Object view = new Object();

    @Test
    public void bindKeepsTheTokenWhileNothingChanges() {
        ConversationState.Token token = state.bind(owner, view, "17", "42");
        assertTrue(state.matches(token));
        // An identical rebind returns the very same token object, not just an equal one.
        assertSame(token, state.bind(owner, view, "17", "42"));
        assertFalse(state.matches(null));
    }

    @Test
    public void anyChangeIssuesANewerTokenAndRetiresTheOld() {
        ConversationState.Token token = state.bind(owner, view, "17", "42");
        ConversationState.Token other = state.bind(owner, view, "17", "43");
        assertTrue(other.generation > token.generation);
        assertFalse(state.matches(token));
        assertTrue(state.matches(other));

        // Owner and view are compared by identity, not equals.
        Object equalView = new ArrayList<>();
        ConversationState.Token first = state.bind(owner, equalView, "17", "42");
        // A second, equal but distinct list counts as a different view and so retires the first
        // token.
        ConversationState.Token second = state.bind(owner, new ArrayList<>(), "17", "42");
        assertNotSame(first, second);
        assertFalse(state.matches(first));
    }

    @Test
    public void invalidInputClearsTheCurrentToken() {
        // The rows are a null owner, a null view, an account id of "0" and a thread id containing
        // a letter.
        Object[][] invalid = {
            {null, view, "17", "42"}, {owner, null, "17", "42"}, {owner, view, "0", "42"},
            {owner, view, "17", "4a"},
        };
        for (Object[] args : invalid) {
            ConversationState.Token token = state.bind(owner, view, "17", "42");
            assertNull(state.bind(args[0], args[1], (String) args[2], (String) args[3]));
            assertFalse(state.matches(token));
            // Rebinding the same conversation gets a fresh generation, so the old token stays dead.
            ConversationState.Token again = state.bind(owner, view, "17", "42");
            assertTrue(again.generation > token.generation);
            assertFalse(state.matches(token));
        }
        ConversationState.Token token = state.bind(owner, view, "17", "42");
        // invalidate retires the current token without binding a new one.
        state.invalidate();
        assertFalse(state.matches(token));
    }
}
