package io.github.albenix.instaeclipse2.utils.ghost;

/**
 * Chats listed for read receipts (the per-chat row of the thread menu), by thread id, in the
 * host's private storage.
 */
public final class ReadReceiptWhitelist {
    static final TitleStore STORE = new TitleStore("ie_read_receipt_chats");

    private ReadReceiptWhitelist() {}

    public static boolean isListed(String threadId) {
        return threadId != null && STORE.entries().containsKey(threadId);
    }

    /** Lists or unlists the chat; false when the id is invalid or the write fails. */
    public static boolean set(String threadId, String title, boolean listed) {
        return ConversationIdentity.validId(threadId) && STORE.put(threadId, title, listed);
    }
}
