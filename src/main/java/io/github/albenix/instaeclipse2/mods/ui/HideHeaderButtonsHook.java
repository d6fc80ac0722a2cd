package io.github.albenix.instaeclipse2.mods.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hides two header action buttons by their accessibility content-description:
 *
 *   • Threads  → in the right action bar ("right_action_bar_buttons").
 *   • Blend    → in the direct header ("header_right_buttons").
 *
 * Each resumed activity's root gets one layout listener that re-applies the scan.
 */
public class HideHeaderButtonsHook {

    private static final String TAG = "(IE|HideButtons) ";

    /** The two bar ids, looked up once; 0 means "not found". */
    private static int profileBarId, dmHeaderId;

    /** Every root we already watch; weak keys so finished screens drop out. */
    private static final Set<View> watched = Collections.newSetFromMap(new WeakHashMap<>());

    public void install(ClassLoader cl) {
        try {
            XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    // Checked only when the listener is attached. An activity resumed while both
                    // flags are off never gets a listener, even if a flag is turned on later.
                    if (!FeatureFlags.hideThreadsButton && !FeatureFlags.hideDmBlend) return;

                    // onResume runs on every return to the screen; attach the listener only once per root.
                    View root = ((Activity) param.thisObject).getWindow().getDecorView();
                    // The set has weak keys, so a decor view of a destroyed activity can be
                    // collected and is not kept alive by it.
                    if (!watched.add(root)) return;
                    root.getViewTreeObserver().addOnGlobalLayoutListener(() -> scan(root));
                    // Applied at once as well, because the bars may already be laid out before the
                    // next layout pass.
                    scan(root);
                }
            });
            FeatureStatusTracker.setHooked("HideThreadsButton");
            FeatureStatusTracker.setHooked("HideDmBlend");
            ModuleLog.line(TAG + "✅ installed");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /**
     * Runs on every layout pass of every watched root: bar ids are cached and
     * the walk is limited to the children of the two header bars.
     */
    private static void scan(View root) {
        try {
            // The lookup repeats on each pass until both ids resolve, so one missing bar id means
            // a getIdentifier call on every layout.
            if (profileBarId == 0 || dmHeaderId == 0) {
                String pkg = root.getContext().getPackageName();
                profileBarId = root.getResources().getIdentifier("right_action_bar_buttons", "id", pkg);
                dmHeaderId = root.getResources().getIdentifier("header_right_buttons", "id", pkg);
            }
            if (FeatureFlags.hideThreadsButton && profileBarId != 0) {
                hideIn(root.findViewById(profileBarId), "Threads", false);
            }
            if (FeatureFlags.hideDmBlend && dmHeaderId != 0) {
                hideIn(root.findViewById(dmHeaderId), "Blend", true);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Hides every visible child of {@code bar} whose accessibility description
     * matches {@code marker}: a prefix match when {@code prefixOnly}, otherwise
     * containment.
     */
    private static void hideIn(View bar, String marker, boolean prefixOnly) {
        if (!(bar instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) bar;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            CharSequence desc = c.getContentDescription();
            // Children that are already gone are skipped. Hiding one causes another layout pass,
            // and on that pass nothing changes.
            if (desc == null || c.getVisibility() == View.GONE) continue;
            String s = desc.toString();
            // Only direct children of the bar are checked. A button nested deeper is not matched.
            if (prefixOnly ? s.startsWith(marker) : s.contains(marker)) c.setVisibility(View.GONE);
        }
    }
}
