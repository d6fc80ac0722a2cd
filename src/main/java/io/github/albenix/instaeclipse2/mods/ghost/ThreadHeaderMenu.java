package io.github.albenix.instaeclipse2.mods.ghost;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.dialog.DialogUtils;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One shared button in the IG thread header. Features register labeled entries on it;
 * tapping the button shows them in a choice dialog and runs the picked entry's action.
 */
final class ThreadHeaderMenu {

    /** IG's resource names. */
    static final String DIRECT_THREAD_HEADER_ID = "direct_thread_header";
    private static final String ACTION_BAR_BACK_ID = "action_bar_button_back";

    /* Display order of known entries; any feature not listed sorts after, in insertion order. */
    private static final String[] ORDER = {"unsent", "export", "jump", "read", "hide"};

    // Tag marking our injected button so it can be found again.
    static final String TAG = "ie_thread_menu";

    /** button → (featureId → {label, action}). Weak keys so a discarded button is dropped. */
    private static final Map<View, Map<String, Entry>> entries = new WeakHashMap<>();

    private ThreadHeaderMenu() {}

    static boolean has(Activity activity, String featureId) {
        // Entries are keyed by the button instance, so a rebuilt header yields a new button with
        // an empty map and features must add again.
        View host = activity.getWindow().getDecorView().findViewWithTag(TAG);
        Map<String, Entry> m = host != null ? entries.get(host) : null;
        return m != null && m.containsKey(featureId);
    }

    /** Add/refresh this feature's entry. Idempotent — safe to call again after a state flip. */
    static boolean add(Activity activity, String featureId, CharSequence label,
                       Runnable action) {
        try {
            View hostView = activity.getWindow().getDecorView().findViewWithTag(TAG);
            if (hostView == null) hostView = createButton(activity);
            // Null means the header isn't laid out yet; callers treat false as "retry later".
            if (hostView == null) return false;

            Map<String, Entry> m = entries.get(hostView);
            // LinkedHashMap keeps insertion order, which decides where entries missing from ORDER
            // appear.
            if (m == null) { m = new LinkedHashMap<>(); entries.put(hostView, m); }
            // put() replaces an entry with the same featureId, so re-adding refreshes the label
            // and action without duplicating the row.
            m.put(featureId, new Entry(label, action));
            return true;
        } catch (Throwable t) {
            ModuleLog.line("(IE|ThreadMenu) ⚠️ add " + featureId + ": " + t);
            return false;
        }
    }

    // ── button injection ────────────────────────────────────────────────

    private static View createButton(Activity activity) {
        String pkg = activity.getPackageName();
        var res = activity.getResources();
        // Ids are resolved again on each call; only missing buttons reach this path.
        int headerId = res.getIdentifier(DIRECT_THREAD_HEADER_ID, "id", pkg);
        int backId = res.getIdentifier(ACTION_BAR_BACK_ID, "id", pkg);
        View header = headerId != 0 ? activity.findViewById(headerId) : null;
        if (header == null) return null;

        View back = backId != 0 ? activity.findViewById(backId) : null;
        ViewGroup parent;
        int insertIndex;
        if (back != null && back.getParent() instanceof ViewGroup) {
            parent = (ViewGroup) back.getParent();
            insertIndex = parent.indexOfChild(back);
            // Insert AFTER the back button on LTR, BEFORE on RTL (mirror).
            if (parent.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) insertIndex += 1;
        } else if (header instanceof ViewGroup) {
            // No back button to sit beside; insert at the start of the header.
            parent = (ViewGroup) header;
            insertIndex = 0;
        } else {
            return null;
        }

        ImageView button = new ImageView(activity);
        button.setTag(TAG);
        Drawable tune = DialogUtils.moduleIcon(R.drawable.ic_tune, 0xFFFFFFFF);
        if (tune != null) button.setImageDrawable(tune);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // 9dp padding inside a 40dp slot.
        float density = activity.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels, e.g. at density 2.75: pad = (int) 24.75 = 24 px, size = (int)
        // 110.0 = 110 px.
        int pad = (int) (9 * density);
        button.setPadding(pad, pad, pad, pad);
        button.setContentDescription(I18n.t(activity, R.string.ig_thread_menu));
        int size = (int) (40 * density);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(size, size);
        llp.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(llp);
        button.setOnClickListener(v -> show(v));
        try {
            // The clamp keeps the index at most childCount; if addView still throws, the button is
            // appended instead.
            parent.addView(button, Math.min(insertIndex, parent.getChildCount()));
        } catch (Throwable t) {
            // Fallback — append at end.
            parent.addView(button);
        }
        ModuleLog.line("(IE|ThreadMenu) ✅ button injected in " + parent.getClass().getSimpleName());
        return button;
    }

    // ── popup ───────────────────────────────────────────────────────────
    //
    // Lists the button's entries in a choice dialog and runs the picked one.

    private static void show(View anchor) {
        Map<String, Entry> m = entries.get(anchor);
        // With no entries registered, tapping the button does nothing.
        if (m == null || m.isEmpty()) return;

        // The ordered list is captured by the click callback, so the index of the chosen item maps
        // back to the same entry whose label was shown.
        List<Entry> ordered = new ArrayList<>();
        for (String key : ORDER) {
            Entry e = m.get(key);
            if (e != null) ordered.add(e);
        }
        for (Map.Entry<String, Entry> e : m.entrySet()) {
            if (!Arrays.asList(ORDER).contains(e.getKey())) ordered.add(e.getValue());
        }
        CharSequence[] labels = new CharSequence[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) labels[i] = ordered.get(i).label();
        new IeDialog(anchor.getContext())
                .title(I18n.t(anchor.getContext(), R.string.ig_thread_menu))
                .choices(labels, -1, which -> {
                    // A failing action is logged here rather than thrown out of the dialog
                    // callback.
                    try { ordered.get(which).action().run(); }
                    catch (Throwable t) { ModuleLog.line("(IE|ThreadMenu) ⚠️ action: " + t); }
                })
                .show();
    }

    private record Entry(CharSequence label, Runnable action) {}
}
