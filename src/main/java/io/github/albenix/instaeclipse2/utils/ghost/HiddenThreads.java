package io.github.albenix.instaeclipse2.utils.ghost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Chats the user has hidden, per account, in the host's private storage. Lookups read the
 * in-memory copy, so the inbox filter can ask once per row.
 */
public final class HiddenThreads {
    static final TitleStore STORE = new TitleStore("ie_hidden_threads");

    private HiddenThreads() {}

    public static final class Result {
        public final boolean success;

        Result(boolean success) {
            this.success = success;
        }
    }

    public static boolean isHidden(String accountId, String threadId) {
        return accountId != null && threadId != null
                && STORE.entries().containsKey(key(accountId, threadId));
    }

    /** Hides or unhides one chat of one account; the title is kept so the chat can be named later. */
    public static Result setHidden(String accountId, String threadId, String displayTitle, boolean hidden) {
        if (!ConversationIdentity.validId(accountId) || !ConversationIdentity.validId(threadId)) {
            return new Result(false);
        }
        return new Result(STORE.put(key(accountId, threadId), displayTitle, hidden));
    }

    /** Thread ids hidden for the account; empty when none. */
    public static Collection<String> all(String accountId) {
        List<String> threads = new ArrayList<>();
        if (accountId == null) return threads;
        String prefix = accountId + ":";
        for (String key : STORE.entries().keySet()) {
            if (key.startsWith(prefix)) threads.add(key.substring(prefix.length()));
        }
        return threads;
    }

    /** The title stored with the chat under any account, or null. */
    static String title(String threadId) {
        for (Map.Entry<String, String> e : STORE.entries().entrySet()) {
            if (e.getKey().endsWith(":" + threadId)) return e.getValue();
        }
        return null;
    }

    private static String key(String accountId, String threadId) {
        return accountId + ":" + threadId;
    }
}
