/*
 * Finds the host app's like-sending method with DexKit, hooks it, and, when the like-undo flag is
 * on and the passed Media is reported as liked, suppresses the call. The suppressed call's
 * receiver and a copy of its arguments go to hold. hold shows an undo bar on the main thread and,
 * after DELAY_MS, either drops the like or replays the original method. A ThreadLocal flag set
 * during the replay lets that second call through instead of holding it again. install must run
 * once with a DexKitBridge before any of this takes effect.
 */
package io.github.albenix.instaeclipse2.mods.misc;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.feed.HideSuggestedFeedItemsHook;
import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.StringTables;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Holds a like for DELAY_MS and shows an undo bar; tapping the bar cancels the like.
 */
public class LikeUndoHook {
    /**
     * Length of the undo window in milliseconds, and so also how long the bar stays on screen
     * unless it is tapped.
     */
    private static final long DELAY_MS = 4000L;
    /**
     * The found method is stored under this key in DexKitCache, so while the cache stays valid
     * later launches skip every DexKit search.
     */
    private static final String CACHE_KEY = "LikeUndoSender";

    private static final String TAG = "(InstaEclipse | LikeUndo): ";

    /**
     * True only on the thread and only while hold replays the original method; the hook checks it
     * so the replayed call is not intercepted again, which would hold the like forever.
     */
    private static final ThreadLocal<Boolean> REPLAYING = new ThreadLocal<>();
    /**
     * Bar creation and the delayed decision both run on this main-looper handler, so the cancelled
     * flag is only read and written on one thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Anchor strings of the like request
    static final String[] LIKE_PATH_STRINGS = {"media/%s/%s/", "like", "unlike"};

    /** Returns the first candidate that takes a Media parameter */
    private static Method firstTakingMedia(List<MethodData> resolved) {
        // Candidates are tried in the order DexKit returned them; any that fails to load or
        // reflect is skipped.
        for (MethodData md : resolved) {
            try {
                Method m = md.getMethodInstance(io.github.albenix.instaeclipse2.Xposed.Module.hostClassLoader);
                for (Class<?> p : m.getParameterTypes())
                    if (p.getName().equals("com.instagram.feed.media.Media")) return m;
            } catch (Throwable ignored) {}
        }
        // A null result makes install fall through to its next, broader search.
        return null;
    }

    /**
     * Tries the cache, then four DexKit searches of widening scope, stopping at the first void
     * method that has a Media parameter; it hooks only when one is found.
     */
    public void install(DexKitBridge dexKit) {
        Method send = null;
        if (DexKitCache.isCacheValid()) {
            send = DexKitCache.loadMethod(CACHE_KEY, io.github.albenix.instaeclipse2.Xposed.Module.hostClassLoader);
        }
        if (send == null) {
            try {
                // First search: void methods that reference both of these strings.
                List<MethodData> resolved = dexKit.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create()
                                .usingStrings("source_of_like", "fetchLikeCount")
                                .returnType("void")));
                send = firstTakingMedia(resolved);

                if (send == null) {
                    // Second search: void methods that reference the request path format and the
                    // like/unlike strings.
                    resolved = dexKit.findMethod(FindMethod.create()
                            .matcher(MethodMatcher.create()
                                    .usingStrings(LIKE_PATH_STRINGS)
                                    .returnType("void")));
                    send = firstTakingMedia(resolved);
                }

                if (send == null) {
                    List<MethodData> tableResolved = StringTables.findMethodUsingStrings(dexKit, m -> m.returnType("void"), LIKE_PATH_STRINGS);
                    // resolved is replaced only by non-empty lists, so the failure log reports the
                    // candidate count of the last search that produced any.
                    if (!tableResolved.isEmpty()) resolved = tableResolved;
                    send = firstTakingMedia(tableResolved);
                }

                if (send == null) {
                    // Last resort: every method using the path format string, kept only if it
                    // returns void.
                    List<MethodData> userResolved = StringTables.findUsers(dexKit, LIKE_PATH_STRINGS[0]);
                    List<MethodData> like = new ArrayList<>();
                    for (MethodData md : userResolved) {
                        if ("void".equals(md.getReturnTypeName())) like.add(md);
                    }
                    if (!like.isEmpty()) resolved = like;
                    send = firstTakingMedia(like);
                }

                if (send == null) {
                    ModuleLog.line(TAG + "❌ like sender not found (" + resolved.size() + " candidates)");
                    return;
                }
                // Only a successful lookup is cached, so a failed lookup is searched again on the
                // next launch.
                DexKitCache.saveMethod(CACHE_KEY, send);
            } catch (Throwable t) {
                // Any exception during the search ends install without a hook, so likes are then
                // sent normally.
                ModuleLog.line(TAG + "❌ " + t);
                return;
            }
        }

        XposedBridge.hookMethod(send, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                io.github.albenix.instaeclipse2.utils.core.JitGuard.tick(p.method);
                if (!FeatureFlags.likeUndo) return;
                // This is the delayed replay from hold, so the original method must run.
                if (REPLAYING.get() == Boolean.TRUE) return;

                Object media = null;
                // Matches the exact runtime class name, so only a Media instance itself is picked
                // up, not a subclass of it.
                for (Object arg : p.args) {
                    if (arg != null && arg.getClass().getName().equals("com.instagram.feed.media.Media")) { media = arg; break; }
                }
                // Calls without a Media argument, or whose Media
                // HideSuggestedFeedItemsHook.isLiked does not report as liked, run unchanged.
                if (media == null || !HideSuggestedFeedItemsHook.isLiked(media)) return;

                Activity act = UIHookManager.getCurrentActivity();
                // With no current activity there is nowhere to show the bar, so the like goes
                // through at once.
                if (act == null) return;

                // Setting a result skips the original method; null suits its void return type.
                p.setResult(null);
                // The argument array is cloned so the replay gets its own array; the argument
                // objects themselves are shared.
                hold(act, p.method, p.thisObject, p.args.clone());
            }
        });
        ModuleLog.line(TAG + "✅ Hooked " + send.getDeclaringClass().getName() + "." + send.getName());
        io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker.setHooked("LikeUndo");
    }

    private static void hold(Activity act, Member method, Object instance, Object[] args) {
        ModuleLog.line(TAG + "like held for " + DELAY_MS + " ms");
        // Posting puts both the bar and the timer on the main thread, whatever thread the hook ran
        // on.
        MAIN.post(() -> {
            // One-element array so the click lambda can set the flag that the delayed lambda
            // reads.
            boolean[] cancelled = {false};
            // If showBar failed it returns null; the like can then not be undone and is sent when
            // the delay ends.
            View bar = showBar(act, () -> cancelled[0] = true);
            MAIN.postDelayed(() -> {
                // Safe after a tap has already removed the bar, because removeBar checks the
                // parent first.
                removeBar(bar);
                if (cancelled[0]) {
                    ModuleLog.line(TAG + "like cancelled by UNDO");
                    IeToast.makeText(act, I18n.t(act, R.string.ig_like_undo_cancelled), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    REPLAYING.set(Boolean.TRUE);
                    // Runs the unhooked method with the saved receiver and arguments while
                    // REPLAYING is set.
                    XposedBridge.invokeOriginalMethod(method, instance, args);
                    ModuleLog.line(TAG + "like sent after the undo window");
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "⚠️ send failed: " + t);
                } finally {
                    REPLAYING.remove();
                }
            }, DELAY_MS);
        });
    }

    // Bar
    private static View showBar(Activity act, Runnable onCancel) {
        try {
            // The bar is added straight to the window's decor view, above all app content, with
            // FrameLayout layout params.
            ViewGroup root = (ViewGroup) act.getWindow().getDecorView();
            float density = act.getResources().getDisplayMetrics().density;

            TextView undo = new TextView(act);
            undo.setText(I18n.t(act, R.string.ig_like_undo_bar));
            undo.setTextColor(0xFFFFFFFF);
            undo.setTextSize(15f);
            undo.setGravity(Gravity.CENTER);
            // Sizes are in dp multiplied by density; at density 3.0, 16 dp padding becomes 48 px.
            undo.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xEE262626);
            bg.setCornerRadius(12 * density);
            undo.setBackground(bg);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Lifts the bar 110 dp above the bottom edge, at density 3.0 that is 330 px.
            lp.bottomMargin = (int) (110 * density);
            // A tap marks the like cancelled and removes the bar at once; the pending delayed
            // runnable still fires and then only shows the cancel toast.
            undo.setOnClickListener(v -> { onCancel.run(); removeBar(v); });
            root.addView(undo, lp);
            return undo;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ bar: " + t);
            return null;
        }
    }

    private static void removeBar(View bar) {
        // Does nothing for a null bar or one already detached from its parent.
        if (bar != null && bar.getParent() instanceof ViewGroup)
            ((ViewGroup) bar.getParent()).removeView(bar);
    }
}
