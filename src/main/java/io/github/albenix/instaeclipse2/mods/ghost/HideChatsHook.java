package io.github.albenix.instaeclipse2.mods.ghost;

import android.app.Activity;

import io.github.albenix.instaeclipse2.utils.ghost.CurrentConversation;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentThreadTracker;

import org.luckypray.dexkit.DexKitBridge;

/**
 * Hidden chats: the inbox filter and the chat header actions (hide/unhide, deleted messages). Both
 * read their settings on each call, so they are installed whether or not the features are on.
 */
public final class HideChatsHook {
    private HideChatsHook() {}

    public static void install(DexKitBridge bridge, ClassLoader cl) {
        new HiddenInboxFilter().install(bridge, cl);
        ConversationMenuHook.install();
    }

    /** After the hidden set of the account changed: rebuild its inbox and the open headers. */
    static void refreshAccount(String accountId) {
        HiddenInboxFilter.refreshAccount(accountId);
        ConversationMenuHook.refreshAll();
    }

    /** The id of the thread open in the activity, also when hidden chats are off; else null. */
    static String resolveThreadId(Activity activity) {
        CurrentConversation.Snapshot snapshot = CurrentConversation.resolve(activity);
        return snapshot != null ? snapshot.threadId : CurrentThreadTracker.currentThreadId();
    }
}
