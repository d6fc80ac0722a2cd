/*
 * Adds floating pills to follow-list fragment views that either export the listed users to a CSV
 * file or compare the own followers list with a saved snapshot. install finds the fragment class,
 * a full-name getter and the fragment's pager through DexKit, then hooks onViewCreated so each new
 * view is recorded in live and gets its pills once it is attached. A pill tap picks the largest
 * visible tracked list, drives loadAll until the pager cursor stays null, then walks the adapter's
 * object graph with collect to gather users. Export writes the users on a background thread;
 * history keys them by id, applies them to FollowersHistory only when the load completed, and
 * shows a dialog back on the main thread. The static loading flag is shared by both pills, the
 * progress dialog and the polling loop, so any of them can end a load.
 */
package io.github.albenix.instaeclipse2.mods.misc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.media.FeedVideoDownloadHook;
import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.core.ExportBrand;
import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;
import io.github.albenix.instaeclipse2.utils.users.FollowersHistory;
import io.github.albenix.instaeclipse2.utils.users.UserUtils;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Exports a follow list to CSV, and optionally snapshots the own followers list to
 * compute unfollow and new-follower history. Feature flags decide which pills are shown.
 *
 * The list's pager is driven directly: its load-more method is invoked in a loop
 * until the next page cursor stays null, then the users held by the adapter are
 * enumerated.
 */
public class FollowListExportHook {
    private static final String TAG = "(IE|FollowExport) ";

    // Other classes reference these strings too, so candidates are accepted only if
    // they extend Fragment and declare onViewCreated.
    static final String[] EXACT_ANCHORS = {
        "FollowListFragment",
        "FollowListFragment.LazyLoading"
    };
    /**
     * Searched first by findFragment; the class of the first method using this string is returned
     * without the Fragment and onViewCreated checks that EXACT_ANCHORS candidates must pass.
     */
    static final String LEGACY_ANCHOR = "Invalid entry type for FollowListFragment";

    /**
     * Assigned only after onViewCreated is found. The hook uses it to reject other subclasses that
     * share an inherited onViewCreated, and findPager starts its field search from it, so
     * findPager must run after this assignment.
     */
    private static Class<?> fragClass;
    /**
     * Stays null when no method matches; collect then stores null full names, which csv writes as
     * empty cells.
     */
    private static Method fullNameGetter;
    // fragment -> its root view; weak keys let destroyed fragments drop out, and the view is held
    // weakly too, since its lifecycle-owner tag reaches back to the fragment
    private static final Map<Object, WeakReference<View>> live = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * True while a loadAll poll is running. Clearing it from a pill tap, the dialog's stop button
     * or its close ends the loop on its next pass, and that load is then reported as incomplete.
     */
    private static volatile boolean loading;

    /**
     * Set by findPager: the pager held by the fragment, its load-more method, its next-page cursor
     * field and its isLoading method.
     */
    private static Field pagerField;
    private static Method pagerLoadMore;
    private static Field nextMaxIdField;
    private static Method pagerIsLoading;

    /**
     * Any failure before the hook is placed is logged and leaves the feature unhooked. A failed
     * pager lookup is only a warning, so the pills still appear, but loadAll then reports an
     * incomplete load at once.
     */
    public void install(DexKitBridge bridge, ClassLoader cl) {
        try {
            Class<?> cls = findFragment(bridge, cl);
            if (cls == null) {
                ModuleLog.line(TAG + "❌ FollowListFragment not found");
                return;
            }

            // full name getter on the user model, matched by a constant it uses
            FindMethod fm = FindMethod.create();
            // If several methods match, only the first result is kept.
            MethodMatcher mm = MethodMatcher.create().declaredClass(IgModels.userClassName())
                .paramCount(0).returnType("java.lang.String")
                .usingNumbers(-1677176261);
            for (MethodData md : bridge.findMethod(fm.matcher(mm))) {
                fullNameGetter = md.getMethodInstance(cl);
                break;
            }

            // walk up the hierarchy in case onViewCreated is inherited
            Method onViewCreated = null;
            for (Class<?> c = cls; c != null && onViewCreated == null; c = c.getSuperclass()) {
                try { onViewCreated = c.getDeclaredMethod("onViewCreated", View.class, Bundle.class); }
                catch (NoSuchMethodException ignored) {}
            }
            if (onViewCreated == null) {
                ModuleLog.line(TAG + "❌ onViewCreated not found");
                return;
            }

            // Assigned before hookMethod so the hook callback can read it from the first call.
            fragClass = cls;
            XposedBridge.hookMethod(onViewCreated, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    // Read on every view creation, so flag changes apply to fragments created
                    // afterwards.
                    if (!FeatureFlags.followListExport && !FeatureFlags.followersHistory) return;
                    // The hooked method may be a superclass method that other fragments share, so
                    // only instances of the found class pass.
                    if (!fragClass.isInstance(param.thisObject)) return;
                    Object a0 = param.args[0];
                    if (!(a0 instanceof View)) return;
                    View v = (View) a0;
                    // A re-created view replaces the earlier entry for the same fragment.
                    live.put(param.thisObject, new WeakReference<>(v));
                    final Object owner = param.thisObject;
                    // post runs the block only once the view is attached, which addPill needs to
                    // find a FrameLayout ancestor. The history pill appears only when
                    // ownFollowersOf resolves an own id for this fragment.
                    v.post(() -> {
                        if (FeatureFlags.followListExport) addPill(v);
                        if (FeatureFlags.followersHistory && ownFollowersOf(owner) != null) {
                            addHistoryPill(v);
                        }
                    });
                }
            });

            // Kept in its own try so a pager failure still lets both features be marked hooked.
            try {
                findPager(bridge, cl);
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ pager: " + t);
            }
            ModuleLog.line(TAG + "✅ " + cls.getName() + " fullName=" + (fullNameGetter != null));
            FeatureStatusTracker.setHooked("FollowListExport");
            FeatureStatusTracker.setHooked("FollowersHistory");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /**
     * Returns null when no candidate qualifies, and install then logs and stops.
     */
    private static Class<?> findFragment(DexKitBridge b, ClassLoader cl) throws Throwable {
        // first try the fragment's error string
        for (MethodData md : b.findMethod(FindMethod.create().matcher(
                MethodMatcher.create().usingStrings(LEGACY_ANCHOR)))) {
            // Returns on the first result DexKit yields, before any Fragment check.
            return cl.loadClass(md.getClassName());
        }
        Class<?> fragBase = cl.loadClass("androidx.fragment.app.Fragment");
        // otherwise take the first Fragment subclass using an exact anchor string
        // that declares onViewCreated
        Set<String> tried = new HashSet<>();
        for (String anchor : EXACT_ANCHORS) {
            for (MethodData md : b.findMethod(FindMethod.create().matcher(
                    MethodMatcher.create().usingEqStrings(List.of(anchor))))) {
                // Skips a class already tried when several of its methods match, or when both
                // anchors hit it.
                if (!tried.add(md.getClassName())) continue;
                try {
                    Class<?> c = cl.loadClass(md.getClassName());
                    if (!fragBase.isAssignableFrom(c)) continue;
                    // Throws NoSuchMethodException when onViewCreated is only inherited, and the
                    // catch treats that as a reject.
                    c.getDeclaredMethod("onViewCreated", View.class, Bundle.class);
                    return c;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** Returns [owner, view] of the tracked fragment whose view is shown, contains a
     * list and has the biggest visible area, or null. */
    private static Object[] visibleList() {
        Rect r = new Rect();
        // Iterating the entry set of a synchronizedMap requires holding its lock; otherwise a put
        // from the hook during the loop could throw ConcurrentModificationException.
        synchronized (live) {
            Object[] best = null;
            long bestArea = 0;
            for (Map.Entry<Object, WeakReference<View>> e : live.entrySet()) {
                View v = e.getValue().get();
                // Skips cleared references, hidden views and views without a shown AbsListView.
                if (v == null || !v.isShown() || findList(v) == null) continue;
                if (!v.getGlobalVisibleRect(r)) continue;
                // Widened to long before multiplying, e.g. 1080 x 2000 gives 2160000. Only a
                // strictly larger area replaces best, so ties keep the earlier entry, and a zero
                // area is never chosen.
                long area = (long) r.width() * r.height();
                if (area > bestArea) { bestArea = area; best = new Object[]{e.getKey(), v}; }
            }
            return best;
        }
    }

    /**
     * Attaches the export pill to the nearest FrameLayout at or above the fragment view. The tag
     * check keeps repeated onViewCreated calls to at most one export pill per container.
     */
    private static void addPill(View list) {
        View parent = list;
        while (parent != null && !(parent instanceof FrameLayout)) {
            ViewParent vp = parent.getParent();
            parent = vp instanceof View ? (View) vp : null;
        }
        if (!(parent instanceof FrameLayout)) return;
        FrameLayout container = (FrameLayout) parent;
        if (container.findViewWithTag("ie_follow_export") != null) return;

        // Sizes are given in dp and multiplied by the density; at density 3 the padding becomes 42
        // by 24 px and the corner radius 54 px.
        float dp = list.getResources().getDisplayMetrics().density;
        TextView pill = new TextView(list.getContext());
        pill.setTag("ie_follow_export");
        pill.setText("⬇ " + I18n.t(list.getContext(), R.string.ig_follow_export));
        pill.setTextColor(0xFFFFFFFF);
        pill.setTextSize(13);
        int ph = (int) (14 * dp), pv = (int) (8 * dp);
        pill.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE0A84FF); bg.setCornerRadius(18 * dp);
        pill.setBackground(bg);
        pill.setElevation(20 * dp);

        // resolve the list at click time: the visible fragment may have changed
        pill.setOnClickListener(v -> {
            // The stopped load still finishes its pass and runs its done callback with false.
            if (loading) { loading = false; return; } // second tap stops loading
            Object[] cur = visibleList();
            if (cur == null) {
                IeToast.makeText(v.getContext(),
                    I18n.t(v.getContext(), R.string.ig_follow_export_none), Toast.LENGTH_SHORT).show();
                return;
            }
            View listView = (View) cur[1];
            Object owner = cur[0];
            // The completion flag is ignored here, so a stopped, failed or pager-less load still
            // exports what the adapter already holds.
            loadAll(listView, owner, R.string.ig_follow_export, ok -> export(listView, owner));
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM | android.view.Gravity.END);
        lp.bottomMargin = (int) (24 * dp);
        lp.rightMargin = (int) (16 * dp);
        container.addView(pill, lp);
        // Moves the pill to the end of the container's child order so it is drawn over the list.
        pill.bringToFront();
    }

    /**
     * Keeps the first field, searching from fragClass upward, whose type declares a boolean
     * isLoading and at least one instance String field. When that type has several such String
     * fields, the last one getDeclaredFields returns becomes the cursor.
     */
    private static void findPager(DexKitBridge b, ClassLoader cl) throws Throwable {
        // pager field: a type with a boolean isLoading() and a String (next max id)
        // field; walk up the fragment hierarchy until one is found
        for (Class<?> c = fragClass; c != null && pagerField == null; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
            try {
                // A type without a declared isLoading throws NoSuchMethodException, and the catch
                // skips it.
                Method im = f.getType().getDeclaredMethod("isLoading");
                if (im.getReturnType() != boolean.class) continue;
                for (Field g : f.getType().getDeclaredFields()) {
                    if (g.getType() == String.class && !Modifier.isStatic(g.getModifiers())) {
                        g.setAccessible(true);
                        nextMaxIdField = g;
                    }
                }
                if (nextMaxIdField != null) {
                    f.setAccessible(true);
                    pagerField = f;
                    pagerIsLoading = im;
                    // Leaves only the field loop; the outer loop stops because pagerField is now
                    // set.
                    break;
                }
            } catch (NoSuchMethodException ignored) {}
        }
        }
        if (pagerField != null) {
            // load more: void, no params, on the pager, calls getLifecycle
            FindMethod fm = FindMethod.create().matcher(MethodMatcher.create()
                .declaredClass(pagerField.getType().getName())
                .paramCount(0).returnType("void")
                .addInvoke(MethodMatcher.create().name("getLifecycle")));
            // Only the first match is used; with no match pagerLoadMore stays null and loadAll
            // gives up at once.
            for (MethodData md : b.findMethod(fm)) {
                pagerLoadMore = md.getMethodInstance(cl);
                break;
            }
        }
        ModuleLog.line(TAG + "pager=" + (pagerField != null ? pagerField.getType().getName() : null)
            + " loadMore=" + (pagerLoadMore != null ? pagerLoadMore.getName() : null));
    }

    /**
     * Loads the full list without scrolling: invokes the pager's load more via
     * reflection every 500 ms while a next page cursor exists, and reports whether
     * the cursor stayed null for two passes without error or stop.
     */
    private static void loadAll(View anchor, Object owner, int titleRes, Consumer<Boolean> done) {
        Object pager = null;
        try { if (pagerField != null) pager = pagerField.get(owner);
        } catch (Throwable ignored) {}
        // In that case done runs synchronously with false, before any dialog is shown.
        if (pager == null || pagerLoadMore == null) { done.accept(false); return; }

        loading = true;
        // Each pass runs on the main thread, so it can touch the dialog and the list views
        // directly.
        Handler h = new Handler(Looper.getMainLooper());
        IeDialog dlg = progressDialog(anchor.getContext(), titleRes);
        final Object pg = pager;
        Runnable tick = new Runnable() {
            // Counts consecutive passes that found a null cursor.
            int idle = 0;
            boolean first = true;
            boolean failed = false;
            public void run() {
                boolean more = false;
                try {
                    // nextMaxIdField is set whenever pagerField is, because findPager assigns
                    // pagerField only after finding the cursor field.
                    Object cursor = nextMaxIdField.get(pg);
                    more = cursor != null;
                    if (more) pagerLoadMore.invoke(pg);
                    if (first) { first = false; ModuleLog.line(TAG + "pager start: more=" + more); }
                } catch (Throwable t) {
                    ModuleLog.line(TAG + "⚠️ pager: " + t);
                    failed = true;
                    loading = false;
                }
                // For cursors non-null, null, null, idle goes 0, 1, 2 and the loop ends on the
                // third pass, about one second after the last page request.
                idle = more ? 0 : idle + 1;
                // update progress from what the adapter has shown so far
                AbsListView lv = findList(anchor);
                // The adapter is not unwrapped here, so the count can include header and footer
                // rows.
                int count = lv != null && lv.getAdapter() != null ? lv.getAdapter().getCount() : 0;
                if (dlg != null) dlg.message(I18n.t(anchor.getContext(), R.string.ig_follow_export_loading, count));
                // keep polling until two consecutive passes found no next page
                if (loading && idle < 2 && anchor.isAttachedToWindow()) {
                    h.postDelayed(this, 500);
                } else {
                    // complete only after two empty passes; a pager error or a stop
                    // does not count as a complete list
                    boolean complete = loading && idle >= 2 && !failed && anchor.isAttachedToWindow();
                    loading = false;
                    try { if (dlg != null) dlg.dismiss(); } catch (Throwable ignored) {}
                    done.accept(complete);
                }
            }
        };
        // The first pass runs synchronously in the click handler, so a load-more request goes out
        // right away.
        tick.run();
    }

    /**
     * Runs on the thread started by export; only the toast is posted back to the main thread. Rows
     * keep the map's insertion order, which is the order collect met the users. A failure, such as
     * the output not opening, is only logged, and no toast is shown.
     */
    private static void writeCsv(Context ctx, Map<String, String[]> map, String name) {
            try {
                StringBuilder sb = new StringBuilder("username,full_name,id\n");
                for (String[] u : map.values()) {
                    sb.append(csv(u[0])).append(',').append(csv(u[1]))
                    .append(',').append(csv(u[2])).append('\n');
                }
                sb.append(ExportBrand.csvFooter());
                try (OutputStream os = FeedVideoDownloadHook.openExport(ctx, name, "text/csv")) {
                    os.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}); // UTF-8 BOM
                    os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                }
                ModuleLog.line(TAG + "exported " + map.size() + " users to " + name);
                new Handler(Looper.getMainLooper()).post(() ->
                    IeToast.makeText(ctx, I18n.t(ctx, R.string.ig_follow_export_done, map.size(), name), Toast.LENGTH_LONG).show());
            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ export: " + t);
            }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, then falls back to the current
     * activity and then to ctx. Returns null on any failure, and loadAll treats a null dialog as
     * absent.
     */
    private static IeDialog progressDialog(Context ctx, int titleRes) {
        try {
            Context c = ctx;
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                Context next = ((ContextWrapper) c).getBaseContext();
                // Stops on a null base context instead of passing null on to the next loop check.
                if (next == null) break;
                c = next;
            }
            if (!(c instanceof Activity)) {
                Activity cur = UIHookManager.getCurrentActivity();
                c = cur != null ? cur : ctx;
            }
            IeDialog d = new IeDialog(c)
                .title(I18n.t(c, titleRes))
                .message(I18n.t(c, R.string.ig_follow_export_loading, 0))
                .cancelable(false);
            ProgressBar bar = new ProgressBar(
                d.ctx, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            bar.setIndeterminateTintList(ColorStateList.valueOf(d.accent));
            d.view(bar);
            // stopping or closing the dialog ends the load loop after the current pass
            d.primary(I18n.t(c, R.string.ig_follow_export_stop), () -> loading = false);
            d.onClose(() -> loading = false);
            d.show();
            ModuleLog.line(TAG + "progress dialog on " + c.getClass().getName());
            return d;
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ dialog: " + t);
            return null;
        }
    }

    /** Users held by the list's adapter. */
    private static Map<String, String[]> listUsers(View anchor) {
        AbsListView lv = findList(anchor);
        Adapter ad = lv != null ? lv.getAdapter() : null;
        // collect starts from the wrapped data adapter rather than the header wrapper.
        if (ad instanceof HeaderViewListAdapter)
            ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
        return ad != null ? collect(ad, true) : new LinkedHashMap<>();
    }

    /**
     * Collection runs on the calling thread, and only the file write moves to a new thread. An
     * empty result shows the none toast and writes nothing.
     */
    private static void export(View anchor, Object owner) {
        Map<String, String[]> users = listUsers(anchor);
        if (users.isEmpty()) {
            IeToast.makeText(anchor.getContext(),
                I18n.t(anchor.getContext(), R.string.ig_follow_export_none), Toast.LENGTH_SHORT).show();
            return;
        }
        // prefer the current activity as context for the file write and toast
        Context host = UIHookManager.getCurrentActivity();
        Context ctx = host != null ? host : anchor.getContext();
        // The timestamp has second resolution and uses Locale.US so its digits stay ASCII.
        String name = "follow_list_"
            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv";
        new Thread(() -> writeCsv(ctx, users, name)).start();
    }

    /** Own user id when the fragment shows the own account's FOLLOWERS list, else
     * null. The list data's instance fields are scanned for the FOLLOWERS enum and
     * the own id. */
    private static String ownFollowersOf(Object fragment) {
        try {
            // getMethod resolves the public getArguments inherited from the fragment base class.
            Bundle args = (Bundle) fragment.getClass().getMethod("getArguments").invoke(fragment);
            if (args == null) return null;
            Object token = args.get("IgSessionManager.SESSION_TOKEN_KEY");
            Object data = args.get("FollowListFragment.FollowListData");
            if (!(token instanceof String) || data == null) return null;
            // Takes the text after the last ':', e.g. "abc:123" gives "123"; a token without ':'
            // yields the whole token, and the final digits check rejects a non-numeric result.
            String own = ((String) token).substring(((String) token).lastIndexOf(':') + 1);
            boolean isFollowersList = false, isOwnId = false;
            // The two checks run over all instance fields, so different fields can satisfy each.
            for (Field f : data.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(data);
                if (v instanceof Enum && "FOLLOWERS".equals(((Enum<?>) v).name())) isFollowersList = true;
                if (own.equals(v)) isOwnId = true;
            }
            return isFollowersList && isOwnId && own.matches("\\d+") ? own : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same placement as addPill but with its own tag, so both pills can sit in one container.
     */
    private static void addHistoryPill(View list) {
        View parent = list;
        while (parent != null && !(parent instanceof FrameLayout)) {
            ViewParent vp = parent.getParent();
            parent = vp instanceof View ? (View) vp : null;
        }
        if (!(parent instanceof FrameLayout)) return;
        FrameLayout container = (FrameLayout) parent;
        if (container.findViewWithTag("ie_followers_history") != null) return;

        float dp = list.getResources().getDisplayMetrics().density;
        TextView pill = new TextView(list.getContext());
        pill.setTag("ie_followers_history");
        pill.setText("👥 " + I18n.t(list.getContext(), R.string.ig_followers_history));
        pill.setTextColor(0xFFFFFFFF);
        pill.setTextSize(13);
        int ph = (int) (14 * dp), pv = (int) (8 * dp);
        pill.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE5E5CE6); bg.setCornerRadius(18 * dp);
        pill.setBackground(bg);
        pill.setElevation(20 * dp);

        pill.setOnClickListener(v -> {
            // Both pills share loading, so a tap on either one stops the other's load too.
            if (loading) { loading = false; return; }
            Object[] cur = visibleList();
            // Checked again at tap time because the visible fragment may not be the one this pill
            // was added for.
            String own = cur != null ? ownFollowersOf(cur[0]) : null;
            if (own == null) {
                IeToast.makeText(v.getContext(),
                    I18n.t(v.getContext(), R.string.ig_followers_history_wrong_tab), Toast.LENGTH_SHORT).show();
                return;
            }
            View listView = (View) cur[1];
            Object owner = cur[0];
            // Unlike export, the completion flag is passed on, because a partial list must not be
            // saved.
            loadAll(listView, owner, R.string.ig_followers_history, ok -> checkHistory(listView, own, ok));
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM | android.view.Gravity.END);
        // stack above the export pill when it is enabled
        lp.bottomMargin = (int) ((FeatureFlags.followListExport ? 72 : 24) * dp);
        lp.rightMargin = (int) (16 * dp);
        container.addView(pill, lp);
        pill.bringToFront();
    }

    /**
     * Collects on the calling thread, then loads, compares and saves on a new thread and posts the
     * dialog back to the main thread.
     */
    private static void checkHistory(View anchor, String own, boolean complete) {
        Context host = UIHookManager.getCurrentActivity();
        Context ctx = host != null ? host : anchor.getContext();
        Map<String, String[]> users = listUsers(anchor);
        // key by user id, carrying [username, fullName] so events stay readable
        Map<String, String[]> byId = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : users.entrySet()) {
            // Users that collect keyed by username have no id and cannot be tracked across checks.
            if (e.getValue()[2] == null) continue; // users without an id are skipped
            byId.put(e.getValue()[2], new String[]{e.getValue()[0], e.getValue()[1]});
        }
        new Thread(() -> {
            // Loaded even when nothing is compared, so the dialog can still show stored events.
            FollowersHistory.State st = FollowersHistory.load(ctx, own);
            FollowersHistory.Result r = null;
            String saveErr = null;
            // never snapshot a partial list: the missing part would show up as
            // unfollows on the next check
            if (complete && !byId.isEmpty()) {
                r = FollowersHistory.apply(st, byId, System.currentTimeMillis());
                try {
                    // The same st passed to apply is saved here and later shown in the dialog.
                    FollowersHistory.save(ctx, own, st);
                } catch (Throwable t) {
                    // also shown in the dialog
                    saveErr = String.valueOf(t);
                    ModuleLog.line(TAG + "❌ history save: " + t);
                }
                ModuleLog.line(TAG + "history: " + byId.size() + " followers, "
                    + r.added.size() + " new events" + (r.first ? " (first check)" : ""));
            } else {
                ModuleLog.line(TAG + "history: list incomplete (" + byId.size() + "), not compared");
            }
            final FollowersHistory.Result fr = r;
            final String fsaveErr = saveErr;
            // Recomputed as a final local so the posted lambda can capture it.
            final boolean compared = complete && !byId.isEmpty();
            new Handler(Looper.getMainLooper())
                .post(() -> showHistory(ctx, own, st, fr, compared, fsaveErr));
        }).start();
    }

    /**
     * The summary picks one of three texts: a partial notice when nothing was compared, the count
     * on a first check, or otherwise the lost and gained counts since the previous check. Any
     * failure is only logged, and no dialog appears.
     */
    private static void showHistory(Context ctx, String own, FollowersHistory.State st,
            FollowersHistory.Result r, boolean compared, String saveErr) {
        try {
            DateFormat fmt = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT);
            IeDialog d = new IeDialog(ctx).title(I18n.t(ctx, R.string.ig_followers_history));

            String summary;
            if (!compared) summary = I18n.t(ctx, R.string.ig_followers_history_partial);
            else if (r.first) summary = I18n.t(ctx, R.string.ig_followers_history_first, r.count);
            else {
                int lost = 0, gained = 0;
                for (FollowersHistory.Event ev : r.added) {
                    // Every event whose type is not "lost" counts as gained.
                    if ("lost".equals(ev.type)) lost++; else gained++;
                }
                summary = I18n.t(ctx, R.string.ig_followers_history_changes,
                    fmt.format(new Date(r.previousCheck)), lost, gained);
            }
            // A positive lastCheck means a snapshot is stored, so its size and time are added.
            if (st.lastCheck > 0)
                summary += "\n" + I18n.t(ctx, R.string.ig_followers_history_summary,
                    st.users.size(), fmt.format(new Date(st.lastCheck)));
            if (saveErr != null) summary += "\n⚠️ " + saveErr;
            d.message(summary);

            // at most 300 events are listed
            if (!st.events.isEmpty()) {
                LinearLayout col = new LinearLayout(d.ctx);
                col.setOrientation(LinearLayout.VERTICAL);
                int shown = 0;
                for (FollowersHistory.Event ev : st.events) {
                    // The post-increment lets indexes 0 to 299 through, so at most 300 rows are
                    // built, in st.events order.
                    if (shown++ >= 300) break;
                    boolean lost = "lost".equals(ev.type);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(lost ? "− " : "+ ");
                    // Falls back to the id when the event has no username.
                    ssb.append("@").append(ev.username != null ? ev.username : ev.id);
                    // Applied before the full name is appended, so only the sign and handle are
                    // bold.
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), 0);
                    if (ev.fullName != null && !ev.fullName.isEmpty())
                        ssb.append("  ").append(ev.fullName);
                    // Marks where the second line starts; the color and size spans cover only that
                    // line.
                    int sub = ssb.length();
                    ssb.append("\n").append(I18n.t(ctx,
                        lost ? R.string.ig_followers_history_unfollowed : R.string.ig_followers_history_followed))
                        .append(" · ").append(fmt.format(new Date(ev.ts)));
                    ssb.setSpan(new ForegroundColorSpan(lost ? 0xFFFF453A : 0xFF34C759), sub, ssb.length(), 0);
                    ssb.setSpan(new RelativeSizeSpan(0.85f), sub, ssb.length(), 0);
                    TextView row = new TextView(d.ctx);
                    row.setText(ssb);
                    row.setTextColor(d.text);
                    row.setTextSize(14);
                    row.setPadding(0, d.dp(6), 0, d.dp(6));
                    // Lets rows be selected so handles can be copied.
                    row.setTextIsSelectable(true);
                    col.addView(row);
                }
                d.view(col);
                TextView note = new TextView(d.ctx);
                note.setText(I18n.t(ctx, R.string.ig_followers_history_note));
                note.setTextColor(d.sub);
                note.setTextSize(12);
                d.view(note);
            } else {
                TextView empty = new TextView(d.ctx);
                empty.setText(I18n.t(ctx, R.string.ig_followers_history_empty));
                empty.setTextColor(d.sub);
                empty.setTextSize(14);
                d.view(empty);
            }
            // Clearing runs on a new thread and does not refresh the dialog that is already shown.
            if (st.lastCheck > 0)
                d.secondary(I18n.t(ctx, R.string.ig_followers_history_clear),
                    () -> new Thread(() -> FollowersHistory.clear(ctx, own)).start());
            d.show();
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ history dialog: " + t);
        }
    }

    /**
     * Null becomes an empty cell. A value holding a comma, quote or newline is quoted with its
     * inner quotes doubled, e.g. a"b,c becomes "a""b,c".
     */
    private static String csv(String v) {
        if (v == null) return "";
        return v.contains(",") || v.contains("\"") || v.contains("\n")
            ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
    }

    /**
     * Depth-first with a stack; children are pushed in index order, so the last child is visited
     * first. Returns the first shown AbsListView, the root included, or null. A hidden AbsListView
     * is still searched below.
     */
    private static AbsListView findList(View v) {
        ArrayDeque<View> st = new ArrayDeque<>();
        st.push(v);
        while (!st.isEmpty()) {
            View cur = st.pop();
            if (cur instanceof AbsListView && cur.isShown()) return (AbsListView) cur;
            if (cur instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) cur;
                for (int i = 0; i < g.getChildCount(); i++) st.push(g.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Breadth-first walk over the object graph from {@code root}, collecting users as
     * key -> [username, fullName, id], keyed by id or else username. With
     * {@code listOnly} only users reached through a List or Map are taken. Descends
     * into fields of X.* and com.instagram.* objects only, up to depth 4, and stops
     * after 20000 visited objects.
     */
    private static Map<String, String[]> collect(Object root, boolean listOnly) {
        Map<String, String[]> out = new LinkedHashMap<>();
        // Identity membership visits distinct objects with equal contents separately and visits
        // each cyclic reference once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // item = {node, depth, insideCollection}
        ArrayDeque<Object[]> q = new ArrayDeque<>();
        q.add(new Object[]{root, 0, false});
        // The cap counts distinct non-null objects visited and is checked before each poll, so
        // items still queued are dropped when it is reached.
        while (!q.isEmpty() && seen.size() < 20000) {
            Object[] cur = q.poll();
            Object o = cur[0];
            int depth = (int) cur[1];
            boolean inColl = (boolean) cur[2];
            if (o == null || !seen.add(o)) continue;
            // Collections are expanded before the depth check, so a list at depth 4 still queues
            // its items at depth 5, and users among them are recorded.
            if (o instanceof List) {
                for (Object e : (List<?>) o) q.add(new Object[]{e, depth + 1, true});
                continue;
            }
            if (o instanceof Map) {
                // Only map values are followed; keys are ignored.
                for (Object e : ((Map<?, ?>) o).values()) q.add(new Object[]{e, depth + 1, true});
                continue;
            }
            if (IgModels.isUserClass(o.getClass().getName())) {
                if (listOnly && !inColl) continue; // only users inside a collection
                String u = UserUtils.callUsernameGetter(o);
                String id = userId(o);
                String fn = null;
                try { if (fullNameGetter != null) fn = (String) fullNameGetter.invoke(o); }
                catch (Throwable ignored) {}
                // putIfAbsent keeps the first occurrence of a key, and users without a username
                // are dropped. Keying by id, else username, merges repeated copies of the same
                // user.
                if (u != null) out.putIfAbsent(id != null ? id : u, new String[]{u, fn, id});
                continue;
            }
            // The limit only stops descent into fields; users and collections are handled above
            // it.
            if (depth >= 4) continue;
            String cn = o.getClass().getName();
            if (!cn.startsWith("X.") && !cn.startsWith("com.instagram.")) continue;
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    // Strings and primitives cannot hold users. Boxed values are queued but fail
                    // the prefix check on their next pass.
                    if (f.getType().isPrimitive() || f.getType() == String.class) continue;
                    // Context and View fields are skipped, which keeps the walk out of the UI
                    // tree.
                    if (Context.class.isAssignableFrom(f.getType())) continue;
                    if (View.class.isAssignableFrom(f.getType())) continue;
                    try {
                        f.setAccessible(true);
                        // Fields inherit the parent's inColl flag, so a user nested in an object
                        // that came from a list still counts.
                        q.add(new Object[]{f.get(o), depth + 1, inColl});
                    } catch (Throwable ignored) {}
                }
            }
        }
        return out;
    }

    /**
     * Returns the first final instance String field of the user's own class whose value is all
     * digits, in getDeclaredFields order. Superclass fields are not scanned, and null is returned
     * when none match.
     */
    private static String userId(Object user) {
        for (Field f : user.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())
                    && Modifier.isFinal(f.getModifiers())) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(user);
                    if (v instanceof String && ((String) v).matches("\\d+")) return (String) v;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }
}
