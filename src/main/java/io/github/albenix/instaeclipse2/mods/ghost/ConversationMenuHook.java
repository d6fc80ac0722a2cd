package io.github.albenix.instaeclipse2.mods.ghost;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.dialog.DialogUtils;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ghost.CurrentConversation;
import io.github.albenix.instaeclipse2.utils.ghost.HeaderGestureBinding;
import io.github.albenix.instaeclipse2.utils.ghost.HiddenThreads;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Header actions for the resolved current direct thread.
 */
public final class ConversationMenuHook {
    private static final String HIDE = "ie_hidechat_btn";
    private static final String UNSENT = "ie_unsent_btn";
    private static final Map<Activity, Registration> registrations = new WeakHashMap<>();
    private static final Map<View, WeakReference<Registration>> titles = new WeakHashMap<>();
    private static WeakReference<Dialog> openDialog = new WeakReference<>(null);
    private static boolean installed;

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        XposedBridge.hookAllMethods(Activity.class, "onPostResume", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                if (!"com.instagram.android".equals(activity.getPackageName())) return;
                register(activity);
            }
        });
        XC_MethodHook release = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                Dialog dialog = openDialog.get();
                if (dialog != null && dialog.getOwnerActivity() == param.thisObject) dialog.dismiss();
                Registration registration = registrations.remove(param.thisObject);
                if (registration != null) registration.release();
            }
        };
        XposedBridge.hookAllMethods(Activity.class, "onPause", release);
        XposedBridge.hookAllMethods(Activity.class, "onDestroy", release);
        XposedBridge.hookAllMethods(View.class, "performLongClick", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                View title = (View) param.thisObject;
                WeakReference<Registration> reference = titles.get(title);
                Registration registration = reference == null ? null : reference.get();
                if (registration == null || !registration.gesture.accepts(title)) return;
                Activity activity = registration.activity.get();
                if (activity == null) return;
                show(activity);
                param.setResult(true);
            }
        });
    }

    public static void refreshAll() {
        for (Registration registration : new ArrayList<>(registrations.values())) {
            Activity activity = registration.activity.get();
            if (activity != null) activity.runOnUiThread(registration::scan);
        }
    }

    private static void register(Activity activity) {
        final Registration old = registrations.remove(activity);
        if (old != null) old.release();
        if (activity.isFinishing() || activity.isDestroyed() || activity.getWindow() == null) return;
        Registration registration = new Registration(activity);
        registrations.put(activity, registration);
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(registration);
        registration.scan();
    }

    private static boolean hasNativeLongClick(View view) {
        try {
            Object listenerInfo = XposedHelpers.getObjectField(view, "mListenerInfo");
            return listenerInfo != null && XposedHelpers.getObjectField(listenerInfo, "mOnLongClickListener") != null;
        } catch (Throwable ignored) {
            // If the listener cannot be inspected, assume the view has its own long click.
            return true;
        }
    }

    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private static View findInHeader(Activity activity, View header, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : header.findViewById(id);
    }

    private static boolean inside(View view, View ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    private static void remove(View root, String tag) {
        View old;
        while ((old = root.findViewWithTag(tag)) != null && old.getParent() instanceof ViewGroup) {
            old.setOnClickListener(null);
            ((ViewGroup) old.getParent()).removeView(old);
        }
    }

    private static void shortcut(Activity activity, View root, View header, String tag, boolean want,
            int icon, int label) {
        if (!want) {
            remove(root, tag);
            return;
        }
        if (root.findViewWithTag(tag) != null) return;
        View right = findInHeader(activity, header, "header_right_buttons");
        if (right == null) right = findInHeader(activity, header, "action_bar_end_action_buttons");
        if (!(right instanceof LinearLayout)) {
            View back = findInHeader(activity, header, "header_left_button");
            if (back == null) back = findInHeader(activity, header, "action_bar_button_back");
            right = back != null && back.getParent() instanceof LinearLayout
                    ? (View) back.getParent() : null;
        }
        if (!(right instanceof LinearLayout) || !right.isShown() || !inside(right, header)) return;
        LinearLayout group = (LinearLayout) right;
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        Drawable drawable = DialogUtils.moduleIcon(icon, dark ? 0xFFFFFFFF : 0xFF000000);
        if (drawable == null) return;
        ImageView button = new ImageView(activity);
        button.setTag(tag);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = Math.round(40 * activity.getResources().getDisplayMetrics().density);
        int pad = Math.round(9 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setContentDescription(I18n.t(activity, label));
        button.setFocusable(true);
        button.setOnClickListener(v -> {
            if (UNSENT.equals(tag)) showDeleted(activity); else show(activity);
        });
        group.addView(button, new LinearLayout.LayoutParams(size, size));
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog existing = openDialog.get();
        if (existing != null && existing.isShowing()) return;
        CurrentConversation.Snapshot snapshot = CurrentConversation.resolve(activity);
        if (snapshot == null) { message(activity, R.string.ig_hide_chat_no_thread); return; }
        boolean hidden = HiddenThreads.isHidden(snapshot.accountId, snapshot.threadId);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (FeatureFlags.hideSpecificChats || hidden) {
            labels.add(I18n.t(activity, hidden ? R.string.ie_unhide_this_chat
                    : R.string.ie_hide_this_chat));
            actions.add(() -> {
                if (!CurrentConversation.revalidate(activity, snapshot)) {
                    message(activity, R.string.ie_chat_changed); return;
                }
                if (!hidden && !FeatureFlags.hideSpecificChats) {
                    message(activity, R.string.ie_chat_changed); return;
                }
                View rawTitle = find(activity, "header_title");
                if (rawTitle == null) rawTitle = find(activity, "thread_title");
                String displayTitle = rawTitle instanceof TextView
                        ? ((TextView) rawTitle).getText().toString() : "";
                if (!HiddenThreads.setHidden(snapshot.accountId, snapshot.threadId, displayTitle,
                        !hidden).success) { message(activity, R.string.ie_hidden_save_failed); return; }
                HideChatsHook.refreshAccount(snapshot.accountId);
                message(activity, hidden ? R.string.ig_hide_chat_unhidden : R.string.ig_hide_chat_hidden);
                if (!hidden) activity.onBackPressed();
            });
        }
        if (FeatureFlags.keepUnsentMessages) {
            labels.add(I18n.t(activity, R.string.ie_view_deleted_for_chat));
            actions.add(() -> {
                if (!CurrentConversation.revalidate(activity, snapshot)
                        || !FeatureFlags.keepUnsentMessages) {
                    message(activity, R.string.ie_chat_changed); return;
                }
                DialogUtils.showThreadUnsent(activity, snapshot.threadId);
            });
        }
        if (labels.isEmpty()) { message(activity, R.string.ie_chat_features_disabled); return; }
        try {
            IeDialog dialog = new IeDialog(activity).title(I18n.t(activity, R.string.ie_chat_actions))
                    .choices(labels.toArray(new String[0]), -1, which -> actions.get(which).run())
                    .onDismiss(() -> openDialog.clear());
            dialog.secondary(activity.getString(android.R.string.cancel), null);
            Dialog shown = dialog.show();
            shown.setOwnerActivity(activity);
            openDialog = new WeakReference<>(shown);
        } catch (RuntimeException ignored) {
            openDialog.clear();
        }
    }

    private static void showDeleted(Activity activity) {
        CurrentConversation.Snapshot snapshot = CurrentConversation.resolve(activity);
        if (!FeatureFlags.keepUnsentMessages || snapshot == null
                || !CurrentConversation.revalidate(activity, snapshot)) {
            message(activity, R.string.ig_hide_chat_no_thread);
            return;
        }
        DialogUtils.showThreadUnsent(activity, snapshot.threadId);
    }

    private static void message(Activity activity, int id) {
        if (activity != null) Toast.makeText(activity, I18n.t(activity, id), Toast.LENGTH_LONG).show();
    }

    private static final class Registration implements ViewTreeObserver.OnGlobalLayoutListener {
        final WeakReference<Activity> activity;
        final WeakReference<View> decor;
        final HeaderGestureBinding<View> gesture = new HeaderGestureBinding<>(
                new HeaderGestureBinding.Access<View>() {
                    @Override public View parent(View view) {
                        return view.getParent() instanceof View ? (View) view.getParent() : null;
                    }
                    @Override public boolean clickable(View view) { return view.isClickable(); }
                    @Override public boolean longClickable(View view) { return view.isLongClickable(); }
                    @Override public boolean nativeLongClick(View view) { return hasNativeLongClick(view); }
                    @Override public boolean usable(View view) {
                        return view.isAttachedToWindow() && view.isShown();
                    }
                    @Override public void setLongClickable(View view, boolean clickable) {
                        view.setLongClickable(clickable);
                    }
                },
                new HeaderGestureBinding.Observer<View>() {
                    @Override public void acquired(View view) {
                        titles.put(view, new WeakReference<>(Registration.this));
                    }
                    @Override public void released(View view) { titles.remove(view); }
                });

        Registration(Activity activity) {
            this.activity = new WeakReference<>(activity);
            this.decor = new WeakReference<>(activity.getWindow().getDecorView());
        }

        @Override public void onGlobalLayout() { scan(); }

        void scan() {
            Activity activity = this.activity.get();
            View decor = this.decor.get();
            if (activity == null || decor == null || activity.isDestroyed() || activity.isFinishing()) {
                release();
                return;
            }
            View header = find(activity, "direct_thread_header");
            if (header == null || !header.isShown()) {
                releaseTitleReference();
                remove(decor, HIDE);
                remove(decor, UNSENT);
                return;
            }
            View title = findInHeader(activity, header, "header_title");
            if (title == null) title = findInHeader(activity, header, "thread_title");
            if (title == null) title = findInHeader(activity, header, "action_bar_title");
            gesture.update(title, header, FeatureFlags.hideSpecificChats
                    || FeatureFlags.keepUnsentMessages);
            shortcut(activity, decor, header, HIDE,
                    FeatureFlags.hideSpecificChats && FeatureFlags.showHideChatButton,
                    R.drawable.ic_eye_off, R.string.ie_hide_this_chat);
            shortcut(activity, decor, header, UNSENT,
                    FeatureFlags.keepUnsentMessages && FeatureFlags.showDeletedMessagesButton,
                    R.drawable.ic_delete, R.string.ie_view_deleted_for_chat);
        }

        void releaseTitleReference() {
            gesture.release();
        }

        void release() {
            releaseTitleReference();
            View decor = this.decor.get();
            if (decor != null) {
                ViewTreeObserver observer = decor.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
                remove(decor, HIDE);
                remove(decor, UNSENT);
            }
        }
    }
}
