package io.github.albenix.instaeclipse2.mods.ui;

import android.app.Activity;

import io.github.albenix.instaeclipse2.mods.ui.utils.LifecycleHookUtil;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.ref.WeakReference;

/**
 * Knows the host's resumed Activity, for hooks that need one to show UI but run where none is at
 * hand. Activity's own onResume/onPause/onDestroy are hooked, so every host screen is seen
 * (subclasses call super). The reference is weak, so a closed screen can still be collected.
 */
public final class UIHookManager {
    private static volatile WeakReference<Activity> current = new WeakReference<>(null);
    private static boolean tracking;

    private UIHookManager() {}

    /** Starts following the host's activities; repeats are ignored. */
    public static synchronized void startTracking(ClassLoader cl) throws Exception {
        if (tracking) return;
        String activity = Activity.class.getName();
        LifecycleHookUtil.hookAfter(cl, activity, "onResume", (a, p) -> current = new WeakReference<>(a));
        LifecycleHookUtil.AfterCallback leave = (a, p) -> {
            if (current.get() == a) current = new WeakReference<>(null);
        };
        LifecycleHookUtil.hookAfter(cl, activity, "onPause", leave);
        LifecycleHookUtil.hookAfter(cl, activity, "onDestroy", leave);
        tracking = true;
        ModuleLog.line("(IE|UI) ✅ activity tracking started");
    }

    /** The host's resumed, not finishing Activity, or null. Safe from any thread. */
    public static Activity getCurrentActivity() {
        Activity a = current.get();
        return a != null && !a.isFinishing() && !a.isDestroyed() ? a : null;
    }
}
