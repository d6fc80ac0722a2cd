/*
 * Hides the create-group and send-to-group controls of the direct share sheet through two
 * independent hooks. After the share sheet fragment's onViewCreated, its root goes to watch, which
 * sets matching button views to GONE now and after later layouts. Every three-argument
 * LayoutInflater.inflate call checks its layout id against the facepile layouts and collapses the
 * inflated view on a match. Both paths resolve resource ids through ensureIds into shared static
 * tables on first use.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ShareSheetCleanupHook {

    private static final String FRAGMENT = "instagram.features.direct.fragment.sharesheet.DirectShareSheetFragment";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Layouts collapsed when inflated, and button ids hidden in the share sheet.
    private static final String[] LAYOUTS = {"direct_private_share_create_group_facepile_button", "direct_private_share_create_group_facepile_view"};
    private static final String[] BUTTONS = {"direct_private_share_create_group_button", "direct_send_to_group_button_vertical", "direct_send_to_group_button_horizontal"};

    /**
     * Holds only the ids that exist in the app, filled by ensureIds; while empty, sweep does
     * nothing.
     */
    private static int[] buttonIds = new int[0];
    private static final Set<Integer> layoutIds = new HashSet<>();
    /**
     * volatile, so a thread that reads it as true also sees the tables written before it was set.
     */
    private static volatile boolean idsResolved;

    public void install(ClassLoader cl) {
        // Counts the hooks that installed; either one alone marks the feature as hooked.
        int n = 0;

        // Sweep the share sheet's buttons once its view exists.
        try {
            XposedHelpers.findAndHookMethod(FRAGMENT, cl, "onViewCreated",
                    View.class, Bundle.class, new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            Object root = param.args[0];
                            if (root instanceof View) watch((View) root);
                        }
                    });
            n++;
        } catch (Throwable t) {
            ModuleLog.line("(IE|ShareSheet) ⚠️ onViewCreated: " + t);
        }

        // Collapse the create-group layouts wherever they are inflated.
        XC_MethodHook collapse = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                if (!FeatureFlags.hideShareCreateGroup) return;
                try {
                    // Skips calls whose result is not a View, including calls that left no result.
                    if (!(param.args[0] instanceof Integer) || !(param.getResult() instanceof View)) return;
                    int layoutId = (int) param.args[0];
                    View root = (View) param.getResult();
                    ensureIds(root.getResources(), root.getContext().getPackageName());
                    // Ids are resolved from the first inflated view's resources; after that, each
                    // inflate costs one set lookup.
                    if (!layoutIds.contains(layoutId)) return;

                    // Only the three-argument overload is hooked, so attach is its boolean; for
                    // example, inflate(id, parent, true) returns parent, not the new view.
                    boolean attach = param.args.length >= 3 ? Boolean.TRUE.equals(param.args[2]) : param.args[1] != null;
                    View target = root;
                    // When attached, the result is the parent: the inflated view is its last child.
                    if (attach && param.args[1] != null && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0)
                        target = ((ViewGroup) root).getChildAt(((ViewGroup) root).getChildCount() - 1);
                    collapse(target);
                } catch (Throwable ignored) {}
            }
        };
        try {
            XposedHelpers.findAndHookMethod(LayoutInflater.class, "inflate", int.class, ViewGroup.class, boolean.class, collapse);
            n++;
        } catch (Throwable t) {
            ModuleLog.line("(IE|ShareSheet) ⚠️ inflate: " + t);
        }

        if (n > 0) FeatureStatusTracker.setHooked("HideShareCreateGroup");
        ModuleLog.line("(IE|ShareSheet) ✅ installed (" + n + " hooks)");
    }

    private static void watch(View root) {
        if (!FeatureFlags.hideShareCreateGroup) return;
        try {
            ensureIds(root.getResources(), root.getContext().getPackageName());
            // If none of the button names exist, there is nothing to hide and no listener is
            // registered.
            if (buttonIds.length == 0) return;

            sweep(root);

            // Re-sweep after layout passes; the flag batches a burst of layouts into a
            // single posted sweep.
            final boolean[] queued = {false};
            // The listener holds a strong reference to root, so it is kept on the observer only
            // while root is attached.
            final ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
                if (!FeatureFlags.hideShareCreateGroup || queued[0]) return;
                queued[0] = true;
                // Posting to the main looper runs the sweep after the current layout pass;
                // clearing the flag first lets a later layout queue another sweep.
                MAIN.post(() -> { queued[0] = false; sweep(root); });
            };
            // The listener is added while attached and removed on detach.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                    // Also sweeps right away on each attach, not only after layouts.
                    sweep(v);
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
            });
            // Needed when the view is already attached, because the attach callback fires only on
            // later attaches.
            if (root.isAttachedToWindow()) root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        } catch (Throwable ignored) {}
    }

    private static void sweep(View root) {
        for (int id : buttonIds) {
            View v = root.findViewById(id);
            // An id missing from this tree returns null and is skipped.
            if (v != null && v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
        }
    }

    private static void ensureIds(Resources r, String pkg) {
        // Resolves the identifiers once.
        if (idsResolved) return;
        // Example: if only two of the three button names exist, the first two slots hold ids and
        // copyOf trims the array to length 2.
        int[] buttons = new int[BUTTONS.length];
        int nb = 0;
        for (String name : BUTTONS) {
            int id = r.getIdentifier(name, "id", pkg);
            if (id != 0) buttons[nb++] = id;
        }
        buttonIds = Arrays.copyOf(buttons, nb);
        for (String name : LAYOUTS) {
            int id = r.getIdentifier(name, "layout", pkg);
            if (id != 0) layoutIds.add(id);
        }
        // Set only after both tables are filled; the tables are never rebuilt afterwards.
        idsResolved = true;
    }

    /** Hides the view and shrinks its layout params to zero size. */
    private static void collapse(View root) {
        root.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        if (lp != null) {
            // Zero size as well as GONE leaves no gap even if the view is later made visible
            // again.
            lp.width = 0;
            lp.height = 0;
            root.setLayoutParams(lp);
        }
    }
}
