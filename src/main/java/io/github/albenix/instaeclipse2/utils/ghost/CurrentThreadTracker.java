package io.github.albenix.instaeclipse2.utils.ghost;

import android.app.Activity;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notices when a direct thread becomes the open one: after each activity resume and on each layout
 * of its window, the thread header is looked up and its key read (see {@link CurrentConversation}).
 * Listeners run on the main thread, where both of those happen.
 */
public final class CurrentThreadTracker {

    public interface Listener {
        void onThreadActivated(Activity activity, Object threadKey);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /** Decor views with the layout listener attached; weak so a closed window is dropped. */
    private static final Set<View> WATCHED = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    /** Headers whose key was not found, with the number of tries; weak like WATCHED. */
    private static final Map<View, Integer> MISSES = new WeakHashMap<>();
    private static volatile Current current;
    private static boolean installed;

    private CurrentThreadTracker() {}

    public static synchronized void install(ClassLoader cl) {
        if (installed) return;
        installed = true;
        CurrentConversation.useClassLoader(cl);
        XposedBridge.hookAllMethods(Activity.class, "onPostResume", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                watch((Activity) param.thisObject);
            }
        });
        ModuleLog.line("(IE|ThreadTracker) installed");
    }

    public static void addListener(Listener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    /** The id of the open DM thread, or null once its window or header is gone. */
    public static String currentThreadId() {
        Current c = current;
        if (c == null) return null;
        Activity activity = c.activity.get();
        View header = c.header.get();
        return activity != null && !activity.isFinishing() && header != null
                && header.isAttachedToWindow() ? c.threadId : null;
    }

    private static void watch(Activity activity) {
        try {
            if (activity.getWindow() == null) return;
            View decor = activity.getWindow().getDecorView();
            if (WATCHED.add(decor)) {
                decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> check(activity));
            }
            check(activity);
        } catch (Throwable t) {
            ModuleLog.line("(IE|ThreadTracker) ⚠️ watch: " + t);
        }
    }

    private static void check(Activity activity) {
        View header = CurrentConversation.header(activity);
        if (header == null) return;
        Current c = current;
        // A header already seen needs no new look-up: a new chat gets a new header.
        if (c != null && c.activity.get() == activity && c.header.get() == header) return;
        // Layouts come often; a header whose key stays hidden is given up after a few passes.
        Integer misses = MISSES.get(header);
        if (misses != null && misses >= 8) return;
        CurrentConversation.Found found = CurrentConversation.find(header);
        if (found == null) {
            MISSES.put(header, misses == null ? 1 : misses + 1);
            return;
        }
        current = new Current(activity, header, found.threadId);
        for (Listener listener : LISTENERS) {
            try {
                listener.onThreadActivated(activity, found.key);
            } catch (Throwable t) {
                ModuleLog.line("(IE|ThreadTracker) ⚠️ listener: " + t);
            }
        }
    }

    private static final class Current {
        final WeakReference<Activity> activity;
        final WeakReference<View> header;
        final String threadId;

        Current(Activity activity, View header, String threadId) {
            this.activity = new WeakReference<>(activity);
            this.header = new WeakReference<>(header);
            this.threadId = threadId;
        }
    }
}
