/*
 * Keeps one current conversation binding of owner, view, account id and thread id, and hands out
 * tokens that later checks can test for staleness. bind returns the same token while the same
 * objects and ids are passed, and otherwise issues a new one with a higher generation. Invalid
 * input or invalidate() drops the binding and raises the generation, so every earlier token stops
 * matching.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import java.lang.ref.WeakReference;
import java.util.Objects;

/** Holds the single authoritative conversation token without retaining stale UI objects. */
public final class ConversationState {
    private Token current;
    private long generation;

    public synchronized Token bind(Object owner, Object view, String accountId, String threadId) {
        if (owner == null || view == null || !ConversationIdentity.validId(accountId) || !ConversationIdentity.validId(threadId)) {
            invalidate();
            return null;
        }
        // Owner and view are compared by identity, not equals, so binding the same ids with a new
        // view object yields a token with generation plus one.
        if (current == null || !current.same(owner, view, accountId, threadId)) current = new Token(owner, view, accountId, threadId, ++generation);
        return current;
    }

    public synchronized boolean matches(Token token) {
        // Besides the generation, the token's referents must still be alive, because a collected
        // owner or view returns null and fails same().
        return token != null && current != null && current.generation == token.generation &&
                current.same(token.owner.get(), token.view.get(), token.accountId, token.threadId);
    }

    public synchronized void invalidate() {
        current = null;
        generation++;
    }

    public static final class Token {
        private final WeakReference<Object> owner;
        private final WeakReference<Object> view;
        public final String accountId;
        public final String threadId;
        public final long generation;

        private Token(Object owner, Object view, String accountId, String threadId, long generation) {
            this.owner = new WeakReference<>(owner);
            this.view = new WeakReference<>(view);
            this.accountId = accountId;
            this.threadId = threadId;
            this.generation = generation;
        }

        private boolean same(Object candidateOwner, Object candidateView, String candidateAccountId, String candidateThreadId) {
            return candidateOwner != null && candidateView != null && owner.get() == candidateOwner && view.get() == candidateView &&
                    Objects.equals(accountId, candidateAccountId) && Objects.equals(threadId, candidateThreadId);
        }
    }
}
