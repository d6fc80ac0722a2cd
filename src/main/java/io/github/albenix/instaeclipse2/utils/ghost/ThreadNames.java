package io.github.albenix.instaeclipse2.utils.ghost;

/** Display names of chats, from the titles the module stored when the user hid or listed them. */
public final class ThreadNames {
    private ThreadNames() {}

    /** The chat's name, or null when the id is null or no title was recorded for it. */
    public static String resolve(String threadId) {
        if (!ConversationIdentity.validId(threadId)) return null;
        String title = ReadReceiptWhitelist.STORE.entries().get(threadId);
        if (title == null || title.isEmpty()) title = HiddenThreads.title(threadId);
        return title == null || title.isEmpty() ? null : title;
    }
}
