/*
 * Adds a username search box to the host app's story-viewer list by hooking the adapter method
 * that builds its rows. install uses DexKit string searches to find the adapter class and a viewer
 * record class, picks the row builder by its signature and hooks it. Each hooked call first makes
 * sure a search box sits above the list view bound to that adapter, then replaces the incoming
 * list with a filtered copy based on that adapter's query. Typing stores the query per adapter and
 * invokes the optional no-argument rebuild method. Both maps hold adapters as weak keys, so
 * entries are dropped along with the adapter.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.IgModels;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.users.UserUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

public class StoryViewerSearchHook {
    private static final String TAG = "(IE|ViewerSearch) ";
    /**
     * When no record class was found, the filter has no pass-through case, so every item is
     * matched by username.
     */
    private static Class<?> recordClass;
    private static Method rebuild;
    /**
     * Queries are stored trimmed and lowercased, so the filter only needs a plain contains check.
     */
    private static final Map<Object, String> QUERIES = new WeakHashMap<>();
    /**
     * An adapter is marked only after its box has actually been placed.
     */
    private static final Map<Object, Boolean> INJECTED = new WeakHashMap<>();

    public void install(DexKitBridge bridge, ClassLoader cl) {
        try {
            Class<?> adapter = null;
            // Only the declaring class of the first matching method is used.
            for (MethodData m : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings("search_result_rendered")))) {
                adapter = cl.loadClass(m.getClassName());
                break;
            }
            for (MethodData m : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings("XDTViewerFeedbackDict")))) {
                recordClass = cl.loadClass(m.getClassName());
                break;
            }
            if (adapter == null) { ModuleLog.line(TAG + "❌ viewer adapter not found"); return; }

            // Row builder: void (List, boolean, boolean, boolean); the last match wins
            Method build = null;
            for (Method mm : adapter.getDeclaredMethods()) {
                Class<?>[] p = mm.getParameterTypes();
                if (mm.getReturnType() == void.class && p.length == 4
                        && p[0] == List.class && p[1] == boolean.class && p[2] == boolean.class && p[3] == boolean.class) {
                    build = mm;
                }
            }
            // Optional; without it, a new query takes effect only the next time the adapter builds
            // its rows on its own.
            for (MethodData m : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().declaredClass(adapter.getName())
                            .paramCount(0).returnType("void")
                            .usingStrings("dismissed_reel_viewers_list_megaphone")))) {
                rebuild = m.getMethodInstance(cl);
                break;
            }
            if (build == null) { ModuleLog.line(TAG + "❌ row builder not found"); return; }
            build.setAccessible(true);
            if (rebuild != null) rebuild.setAccessible(true);

            // Keeps only viewer records whose username contains the current query; other rows pass through
            XC_MethodHook filterHook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    // Checked on every call, so turning the flag off stops filtering without
                    // removing the hook.
                    if (!FeatureFlags.storyViewerSearch) return;
                    Object adapter = p.thisObject;
                    // Tried on each build until a list view for this adapter is found; repeated
                    // calls are cheap because of the INJECTED check.
                    injectSearchBox(adapter);
                    String q = QUERIES.get(adapter);
                    // With no query or an empty one, the original list is passed through
                    // untouched.
                    if (q == null || q.isEmpty()) return;
                    Object arg = p.args[0];
                    if (!(arg instanceof List)) return;
                    List<?> src = (List<?>) arg;
                    List<Object> kept = new ArrayList<>();
                    for (Object item : src) {
                        // Non-record items such as headers are always kept. For example, query
                        // "ann" on [header, anna, bob] gives [header, anna].
                        if (recordClass != null && !recordClass.isInstance(item)) { kept.add(item); continue; }
                        String u = username(item);
                        // Records whose username cannot be read are dropped while a query is
                        // active.
                        if (u != null && u.toLowerCase(Locale.ROOT).contains(q)) kept.add(item);
                    }
                    // A new list is passed in, so the caller's list is never modified.
                    p.args[0] = kept;
                }
            };
            XposedBridge.hookMethod(build, filterHook);
            ModuleLog.line(TAG + "✅ adapter " + adapter.getName()
                    + "." + build.getName() + " rebuild=" + (rebuild != null ? rebuild.getName() : "none"));
            FeatureStatusTracker.setHooked("StoryViewerSearch");

        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    // Reads the username from the first non-static user-typed field in the record's class hierarchy
    private static String username(Object o) {
        try {
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (IgModels.isUserClass(f.getType().getName())) {
                        f.setAccessible(true);
                        // Stops at the first user-typed field, even if its getter returns null.
                        return UserUtils.callUsernameGetter(f.get(o));
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static void injectSearchBox(final Object adapter) {
        if (INJECTED.containsKey(adapter)) return;
        final Activity activity = UIHookManager.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread because several builds can queue this task before the
            // first one marks the adapter.
            if (INJECTED.containsKey(adapter)) return;
            View root = activity.getWindow().getDecorView();
            View list = findListFor(root, adapter);
            if (list == null || !(list.getParent() instanceof ViewGroup)) return;
            ViewGroup parent = (ViewGroup) list.getParent();
            // If the list is not in the view tree yet, nothing is marked, and a later build tries
            // again.
            INJECTED.put(adapter, true);

            // Sizes are given in dp and scaled here; at density 3, a 14 dp side padding becomes 42
            // px.
            float d = activity.getResources().getDisplayMetrics().density;
            EditText box = new EditText(activity);
            box.setHint(I18n.t(activity, R.string.ig_viewer_search_hint));
            box.setSingleLine(true);
            box.setTextColor(0xFFFFFFFF);
            box.setHintTextColor(0x99FFFFFF);
            int pad = (int) (14 * d); box.setPadding(pad, (int) (10 * d), pad, (int) (10 * d));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x33FFFFFF); bg.setCornerRadius(10 * d);
            box.setBackground(bg);
            box.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    // For example, "  Ann " is stored as "ann".
                    QUERIES.put(adapter, s.toString().trim().toLowerCase(Locale.ROOT));
                    // If rebuilding fails, the error is only logged, and the query still applies
                    // on the next build.
                    try { if (rebuild != null) rebuild.invoke(adapter); }
                    catch (Throwable t) { ModuleLog.line(TAG + "⚠️ rebuild: " + t); }
                }
            });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int m = (int) (12 * d); lp.setMargins(m, m / 2, m, m / 2);
            try {
                // Inserting at the list's own index puts the box directly before the list, which
                // moves the list one position down.
                parent.addView(box, parent.indexOfChild(list), lp);
                ModuleLog.line(TAG + "search box added in " + parent.getClass().getSimpleName());
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ add box: " + t);
            }
        });
    }

    // Walks the view tree for a view whose getAdapter() returns the given adapter
    private static View findListFor(View root, Object adapter) {
        // Depth-first search using a stack. Views without a public getAdapter throw, and that
        // error is ignored so the search continues.
        ArrayDeque<View> st = new ArrayDeque<>(); st.push(root);
        while (!st.isEmpty()) {
            View v = st.pop();
            try {
                Method m = v.getClass().getMethod("getAdapter");
                // Compared by identity, so only the exact adapter instance that was hooked
                // matches.
                if (m.invoke(v) == adapter) return v;
            } catch (Throwable ignored) {}
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) st.push(g.getChildAt(i));
            }
        }
        return null;
    }
}
