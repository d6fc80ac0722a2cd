/*
 * Builds the module's UI pieces that run inside the host: tinted icons read from the module's own
 * resources, and the dialog listing a chat's kept unsent messages. The list is read once from
 * UnsentKeeper when the dialog opens, and each row, the copy button and the clear button act on
 * that snapshot through IeDialog callbacks. Each destructive action opens a second confirming
 * IeDialog, which is possible because IeDialog closes itself before it runs a callback. Results
 * are reported with short toasts whose text comes from I18n.
 */
package io.github.albenix.instaeclipse2.utils.dialog;

import android.app.Activity;
import android.app.AndroidAppHelper;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.ghost.UnsentKeeper;
import io.github.albenix.instaeclipse2.utils.ghost.ThreadNames;
import io.github.albenix.instaeclipse2.utils.ghost.UnsentRetentionState;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.util.List;

/** Helpers for the module's UI inside the host. */
public final class DialogUtils {
    private DialogUtils() {}

    /**
     * One of the module's drawables, tinted with tintArgb, or null when it cannot be loaded.
     * Inside the host the module's ids mean nothing to the host's Resources, so the drawable is
     * read from the module's own resources. mutate() keeps the tint off the shared constant state.
     */
    public static Drawable moduleIcon(int drawableRes, int tintArgb) {
        try {
            Drawable d = I18n.moduleResources(AndroidAppHelper.currentApplication())
                    .getDrawable(drawableRes, null);
            if (d == null) return null;
            d = d.mutate();
            // With SRC_IN the tint colour replaces the icon's own colours and keeps only its
            // alpha, so any drawable shape comes out in the one colour.
            d.setTint(tintArgb);
            d.setTintMode(PorterDuff.Mode.SRC_IN);
            return d;
        } catch (Throwable t) {
            ModuleLog.line("(IE|Dialog) icon " + Integer.toHexString(drawableRes) + " unavailable: " + t);
            return null;
        }
    }

    /**
     * The messages kept for a chat after the other side unsent them, newest first. Tapping one
     * offers to remove its kept copy; the buttons copy them all or forget the chat's list.
     */
    public static void showThreadUnsent(Activity activity, String threadId) {
        // A finishing or destroyed activity cannot host a dialog window, so nothing is shown.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            // This snapshot backs the rows and their callbacks for as long as the dialog is open,
            // so later trims or clears are not seen until removeUnsent checks again.
            List<UnsentRetentionState.Record> kept = UnsentKeeper.kept(threadId);
            String name = ThreadNames.resolve(threadId);
            // When ThreadNames cannot resolve the chat, the title is filled with the generic
            // unknown-chat string instead.
            IeDialog dialog = new IeDialog(activity).title(I18n.t(activity, R.string.ig_dialog_unsent_title,
                    name != null ? name : I18n.t(activity, R.string.ig_dialog_unsent_unknown_chat)));
            if (kept.isEmpty()) {
                dialog.message(I18n.t(activity, R.string.ig_dialog_unsent_empty));
                // A null action makes the OK button only close the dialog.
                dialog.secondary(activity.getString(android.R.string.ok), null);
                dialog.show();
                return;
            }
            CharSequence[] rows = new CharSequence[kept.size()];
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < rows.length; i++) {
                String text = UnsentKeeper.preview(kept.get(i).message);
                // A message with no preview is shown as an ellipsis, and that same placeholder
                // goes into the copied text.
                rows[i] = text != null ? text : "…";
                // Every row is followed by a newline, and the trim below drops the last one: rows
                // "hi" and "…" become "hi\n…\n", which is copied as "hi\n…".
                all.append(rows[i]).append('\n');
            }
            // Passing -1 leaves every row unchecked; a pick uses its index to look up the record
            // and text from the snapshot.
            dialog.choices(rows, -1, which -> removeUnsent(activity, threadId, kept.get(which), rows[which]));
            dialog.primary(I18n.t(activity, R.string.ig_dialog_unsent_export), () -> {
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("unsent", all.toString().trim()));
                }
                toast(activity, R.string.ig_dialog_unsent_exported);
            });
            dialog.secondary(I18n.t(activity, R.string.ig_dialog_unsent_clear), () -> {
                IeDialog confirm = new IeDialog(activity).title(I18n.t(activity, R.string.ig_dialog_unsent_clear))
                        .message(I18n.t(activity, R.string.ig_dialog_unsent_clear_confirm));
                // The whole list for the chat is cleared only after this second confirmation.
                confirm.primary(I18n.t(activity, R.string.ig_dialog_unsent_clear_yes), () -> {
                    UnsentKeeper.clear(threadId);
                    toast(activity, R.string.ig_dialog_unsent_cleared);
                });
                confirm.secondary(activity.getString(android.R.string.cancel), null);
                confirm.show();
            });
            dialog.show();
        } catch (RuntimeException e) {
            ModuleLog.line("(IE|Dialog) ⚠️ unsent messages: " + e);
        }
    }

    private static void removeUnsent(Activity activity, String threadId, UnsentRetentionState.Record record,
            CharSequence text) {
        IeDialog confirm = new IeDialog(activity).title(I18n.t(activity, R.string.ie_unsent_remove_copy))
                .message(I18n.t(activity, R.string.ie_unsent_remove_copy_confirm, text));
        confirm.primary(I18n.t(activity, R.string.ie_unsent_remove_copy), () -> {
            // The list may have been trimmed or cleared while the dialog was open.
            if (!UnsentKeeper.kept(threadId).contains(record)) {
                toast(activity, R.string.ie_unsent_copy_stale);
                return;
            }
            // Removal is by message id, and the toast tells the user whether a kept copy was
            // actually removed.
            boolean removed = UnsentKeeper.forget(threadId, record.messageId);
            toast(activity, removed ? R.string.ie_unsent_copy_removed : R.string.ie_unsent_copy_remove_failed);
        });
        confirm.secondary(activity.getString(android.R.string.cancel), null);
        confirm.show();
    }

    /**
     * The text is resolved through I18n against the activity and shown for the short duration.
     */
    private static void toast(Activity activity, int text) {
        IeToast.makeText(activity, I18n.t(activity, text), Toast.LENGTH_SHORT).show();
    }
}
