package io.github.albenix.instaeclipse2.mods.ghost;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.ui.utils.LifecycleHookUtil;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentThreadTracker;
import io.github.albenix.instaeclipse2.utils.ghost.ReadReceiptWhitelist;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Per-chat read-receipt toggle. Adds a "read" row to the shared thread-header menu
 * ({@link ThreadHeaderMenu}); tapping it toggles the open chat in the
 * {@link ReadReceiptWhitelist} and refreshes the row's label for the new state.
 */
public class ReadReceiptChatHook {

    // Resolved once; cached for later lookups.
    private static int threadHeaderId;
    private static int headerTitleId;

    // Decor views that still have our global-layout listener attached. The listener
    // waits for the thread header to appear and is removed once injection succeeds.
    // Weak keys so a destroyed window doesn't leak.
    private static final Set<View> pendingDecors = Collections.newSetFromMap(new WeakHashMap<>());

    public void install(ClassLoader cl) {
        String[] hosts = {
                "com.instagram.modal.ModalActivity",
                "com.instagram.mainactivity.InstagramMainActivity"
        };
        for (String host : hosts) {
            try {
                // Each host is hooked on its own, so a failure on one is logged and the other is
                // still tried.
                LifecycleHookUtil.hookAfter(cl, host, "onResume", (activity, param) -> {
                    if (FeatureFlags.readReceiptChats) {
                        // Posted to the UI thread because register() touches views and the view
                        // tree observer.
                        activity.runOnUiThread(() -> register(activity));
                    }
                });
            } catch (Throwable t) {
                ModuleLog.line("(IE|ReadReceiptChat) ⚠️ hook " + host + ": " + t);
            }
        }
        // Also register whenever a thread becomes active.
        CurrentThreadTracker.install(cl);
        CurrentThreadTracker.addListener((activity, threadKey) -> {
            if (FeatureFlags.readReceiptChats) register(activity);
        });
        FeatureStatusTracker.setHooked("ReadReceiptChats");
        ModuleLog.line("(IE|ReadReceiptChat) ✅ installed");
    }

    /**
     * Entry point — called on activity resume and by {@link CurrentThreadTracker} on
     * thread activation. Returns early if the row is already in the menu.
     */
    private static void register(Activity a) {
        try {
            // getIdentifier returns 0 for an unknown name, so a missing header resource makes
            // every register() retry the lookup; headerTitleId is only resolved alongside it.
            if (threadHeaderId == 0) {
                var res = a.getResources();
                threadHeaderId = res.getIdentifier(ThreadHeaderMenu.DIRECT_THREAD_HEADER_ID,
                        "id", a.getPackageName());
                headerTitleId = res.getIdentifier("header_title", "id", a.getPackageName());
            }
            View decor = a.getWindow().getDecorView();
            // Fast path: header is here, we're done. Otherwise install a global
            // layout listener that will fire once the header lands, then
            // detach itself.
            if (tryInject(a)) return;
            // add() returns false when this decor already has a listener, so repeated resumes and
            // thread activations never stack listeners on one window.
            if (!pendingDecors.add(decor)) return; // already watching this window
            decor.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            // This runs on every layout pass until injection succeeds; if the
                            // thread id never resolves, the listener stays attached and the decor
                            // stays in the set.
                            if (tryInject(a)) {
                                pendingDecors.remove(decor);
                                try { decor.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this); }
                                catch (Throwable ignored) {}
                            }
                        }
                    });
        } catch (Throwable t) {
            ModuleLog.line("(IE|ReadReceiptChat) ⚠️ register: " + t);
        }
    }

    /** Try to add the row to the thread-header menu. Returns true when the row is
     *  present (already there or just added) so the caller can detach the layout
     *  listener. Returns false to keep the listener attached — the header or the
     *  thread id might not be available yet. */
    private static boolean tryInject(Activity a) {
        View header = threadHeaderId != 0 ? a.findViewById(threadHeaderId) : null;
        if (header == null) return false;             // header not laid out
        // Checked before resolving the thread id, so an existing row is never re-added by this
        // path.
        if (ThreadHeaderMenu.has(a, "read")) return true; // item exists — done
        String threadId = HideChatsHook.resolveThreadId(a);
        if (threadId == null) return false;
        return addEntry(a, threadId, header);
    }

    /** Add (or refresh) the entry. Returns whether the menu accepted it. */
    private static boolean addEntry(Activity a, String threadId, View header) {
        // Listed chats get the _off label, others the _on label; re-adding under the same "read"
        // key replaces the entry, which is how the tap refreshes it.
        return ThreadHeaderMenu.add(a, "read",
                I18n.t(a, ReadReceiptWhitelist.isListed(threadId)
                        ? R.string.ig_read_receipt_chat_off : R.string.ig_read_receipt_chat_on),
                () -> {
                    // State is read from the whitelist at tap time, not from the label, so a tap
                    // always flips whatever is currently stored.
                    boolean on = !ReadReceiptWhitelist.isListed(threadId);
                    ReadReceiptWhitelist.set(threadId, titleOf(header), on);
                    IeToast.makeText(a, I18n.t(a, on
                            ? R.string.ig_toast_read_receipt_on : R.string.ig_toast_read_receipt_off),
                            android.widget.Toast.LENGTH_SHORT).show();
                    // Refresh the label for the new state.
                    addEntry(a, threadId, header);
                });
    }

    private static String titleOf(View header) {
        View t = headerTitleId != 0 ? header.findViewById(headerTitleId) : null;
        // Falls back to "" when the title id is unresolved, the view is missing, it isn't a
        // TextView or its text is null.
        return (t instanceof TextView) && ((TextView) t).getText() != null
                ? ((TextView) t).getText().toString().trim() : "";
    }

}
