/*
 * Adds a button to the profile screen's right action bar that opens the Saved collection, using
 * the app's own fragment factory and navigation methods found at install time. install uses DexKit
 * to scan the calls made inside the three-parameter methods of a Saved URL handler activity. It
 * sorts those calls by signature into a fragment factory and either a static navigator or a
 * make/push/commit navigator set, and gives up if the factory or every route is missing. It then
 * hooks Fragment.onResume so the profile fragment gets the button after a short delay, and again
 * whenever a layout pass finds it gone. A click runs openSaved, which finds the session by
 * reflection, walks to the host Activity, builds the Saved fragment and navigates by whichever
 * route was found.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

public class SavedOnProfileHook {

    private static final String TAG = "(IE|SavedProfile) ";
    private static final String FRAGMENT = "com.instagram.profile.fragment.UserDetailFragment";
    private static final String SESSION = "com.instagram.common.session.UserSession";
    /**
     * Candidate declaring classes, tried in order; the first one that yields any three-parameter
     * method is used.
     */
    private static final String[] HANDLERS = {
            "com.instagram.save.urlhandlers.saved.SavedUrlHandlerActivity",
            "com.instagram.urlhandlers.saved.SavedUrlHandlerActivity",
    };
    /**
     * Tag set on the injected view; inject and the layout listener look it up to avoid adding a
     * second button.
     */
    private static final String BTN_TAG = "ie_saved_profile_btn";

    private static Method factory;     // (UserSession, String, boolean, boolean[, boolean]) -> Fragment
    private static Method navigator;   // (Fragment, Activity, UserSession) -> void
    /**
     * make returns a navigator object, push takes a Bundle and a Fragment, and commit takes no
     * arguments; the three are used as a set only when make's return type is the class declaring
     * push.
     */
    private static Method navMake, navPush, navCommit;
    private static Constructor<?> navCtor; // (Activity, UserSession) -> Navigator (push/commit on class)
    /**
     * Set after the first successful injection, so "button added" is logged once per process.
     */
    private static boolean logged;

    /**
     * Root views that already carry a layout listener; weak keys let dropped roots be collected,
     * and add() returning false marks a root already seen.
     */
    private static final Set<View> watched = Collections.newSetFromMap(new WeakHashMap<>());

    public void install(DexKitBridge bridge, ClassLoader cl) {
        // With the feature off at install nothing is hooked; the flag checks inside the hooks
        // cover it being turned off later.
        if (!FeatureFlags.savedOnProfile) return;
        try {
            // --- 1) Locate Instagram's "open" helper via the Saved UrlHandlerActivity ---
            List<MethodData> handler = new ArrayList<>();
            for (String h : HANDLERS) {
                handler.addAll(bridge.findMethod(FindMethod.create().matcher(
                        MethodMatcher.create().declaredClass(h).paramCount(3))));
                if (!handler.isEmpty()) break; // primary name found; skip fallbacks
            }

            // Each call made inside the handler methods is classified by shape alone: static
            // methods as make, factory or navigator, and instance methods as push or commit. A
            // later match overwrites an earlier one.
            for (MethodData site : handler) {
                for (MethodData inv : site.getInvokes()) {
                    if (!inv.isMethod()) continue;
                    Method m;
                    try {
                        m = inv.getMethodInstance(cl);
                    } catch (Throwable ignored) {
                        continue; // method could not be resolved in this class loader
                    }
                    Class<?>[] p = m.getParameterTypes();
                    int mod = m.getModifiers();
                    Class<?> fragment = cl.loadClass("androidx.fragment.app.Fragment");

                    // Two parameters with an Activity first and an object return is read as
                    // make(Activity, UserSession).
                    if (Modifier.isStatic(mod)) {
                        if (p.length == 2 && Activity.class.isAssignableFrom(p[0])
                                && m.getReturnType() != void.class && !m.getReturnType().isPrimitive()) {
                            // static Navigator make(Activity, UserSession)
                            navMake = m;
                        } else if (isSavedFactory(p, m.getReturnType(), fragment)) {
                            factory = m;
                        } else if (p.length == 3 && p[0] == fragment
                                && Activity.class.isAssignableFrom(p[1]) && m.getReturnType() == void.class) {
                            // (Fragment, Activity, UserSession) -> void; its body's invokes
                            // give the navigator's constructor, push and commit.
                            navigator = m;
                            // The navigator's own body is scanned one level deeper, and the last
                            // constructor it calls becomes navCtor. openSaved uses that
                            // constructor only when it shares a class with push.
                            for (MethodData n : inv.getInvokes()) {
                                try {
                                    if (n.isConstructor()) { navCtor = n.getConstructorInstance(cl); continue; }
                                    if (!n.isMethod()) continue;
                                    Method nm = n.getMethodInstance(cl);
                                    Class<?>[] np = nm.getParameterTypes();
                                    if (np.length == 2 && np[0] == Bundle.class && np[1] == fragment) navPush = nm;
                                    else if (np.length == 0 && nm.getReturnType() == void.class) navCommit = nm;
                                } catch (Throwable ignored) {}
                            }
                        }
                    } else {
                        // Navigator push(Bundle, Fragment) / commit()
                        if (p.length == 2 && p[0] == Bundle.class && p[1] == fragment) navPush = m;
                        else if (p.length == 0 && m.getReturnType() == void.class
                                && navPush != null && m.getDeclaringClass() == navPush.getDeclaringClass()) navCommit = m;
                    }
                }
            }

            // Keep navMake only if it returns the class that owns push and commit.
            if (navMake != null && (navPush == null || navCommit == null
                    || navMake.getReturnType() != navPush.getDeclaringClass())) {
                navMake = null;
            }

            // navCtor is set only inside the navigator branch, so the constructor route cannot
            // stand in for a missing navigator here.
            if (factory == null || (navigator == null && navMake == null)) {
                ModuleLog.line(TAG + "❌ factory=" + factory + " navigator=" + navigator + " navMake=" + navMake);
                return;
            }
            factory.setAccessible(true);
            if (navigator != null) navigator.setAccessible(true);
            // push and commit are non-null here because navMake survived the class check above.
            if (navMake != null) {
                navMake.setAccessible(true);
                navPush.setAccessible(true);
                navCommit.setAccessible(true);
            }

            // --- 2) Inject the Saved button once a profile screen is up ---
            XposedHelpers.findAndHookMethod(cl.loadClass("androidx.fragment.app.Fragment"),
                    "onResume", new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            // Runs after every fragment resumes, so the flag check and class walk
                            // narrow it down to the profile fragment.
                            if (!FeatureFlags.savedOnProfile || !isProfileFragment(param.thisObject)) return;
                            Object frag = param.thisObject;
                            View root;
                            try {
                                // getView is called reflectively because the fragment class comes
                                // from the app's loader; a null view leaves nothing to inject
                                // into.
                                root = (View) frag.getClass().getMethod("getView").invoke(frag);
                                if (root == null) return;
                            } catch (Throwable t) {
                                return;
                            }
                            // The 500 ms delay gives the header time to be built; inject returns
                            // early if the profile row is still missing.
                            root.postDelayed(() -> inject(frag, root), 500);

                            // Re-inject whenever the button has gone missing;
                            // watched.add() means one listener per view.
                            if (watched.add(root)) {
                                // This runs on every layout pass, so the cheap tag lookup comes
                                // before any rebuild. It keeps frag and root strongly referenced,
                                // so it sits on the window's observer only while root is attached.
                                ViewTreeObserver.OnGlobalLayoutListener relayout = () -> {
                                    if (FeatureFlags.savedOnProfile
                                            && root.findViewWithTag(BTN_TAG) == null) {
                                        inject(frag, root);
                                    }
                                };
                                // Registered immediately when the view is already attached,
                                // because the attach callback fires only on later attaches.
                                if (root.isAttachedToWindow()) root.getViewTreeObserver().addOnGlobalLayoutListener(relayout);
                                root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                    @Override public void onViewAttachedToWindow(View v) {
                                        v.getViewTreeObserver().addOnGlobalLayoutListener(relayout);
                                    }
                                    @Override public void onViewDetachedFromWindow(View v) {
                                        v.getViewTreeObserver().removeOnGlobalLayoutListener(relayout);
                                    }
                                });
                            }
                        }
                    });

            FeatureStatusTracker.setHooked("SavedOnProfile");
            ModuleLog.line(TAG + "✅ " + factory.getDeclaringClass().getName() + "."
                    + factory.getName() + " / " + (navigator != null ? navigator : navMake));

        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
    }

    /** (UserSession, String, boolean, boolean[, boolean]) -> a Fragment: Saved's static factory,
     *  matched by shape rather than name. */
    static boolean isSavedFactory(Class<?>[] p, Class<?> ret, Class<?> fragment) {
        // Example: (UserSession, String, boolean, boolean) passes, while (UserSession, String,
        // boolean, int) fails at index 3; the first parameter's type is not checked.
        if (p.length < 4 || p.length > 5 || p[1] != String.class) return false;
        for (int i = 2; i < p.length; i++) if (p[i] != boolean.class) return false;
        return fragment.isAssignableFrom(ret);
    }

    /** UserSession, then null for the String, then false for each boolean. */
    static Object[] savedFactoryArgs(Object session, int paramCount) {
        // With a paramCount of 5 the result is {session, null, false, false, false}; callers pass
        // the factory's count, which isSavedFactory limits to 4 or 5.
        Object[] a = new Object[paramCount];
        a[0] = session;
        a[1] = null;
        for (int i = 2; i < a.length; i++) a[i] = Boolean.FALSE;
        return a;
    }

    private static boolean isProfileFragment(Object f) {
        // Walks the superclasses so subclasses of the profile fragment also match, comparing by
        // name because the class belongs to the app's loader.
        for (Class<?> c = f.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals(FRAGMENT)) return true;
        }
        return false;
    }

    private static void inject(Object fragment, View root) {
        try {
            String pkg = root.getContext().getPackageName();
            Resources r = root.getResources();
            int profileRow = r.getIdentifier("profile_header_create_button", "id", pkg);
            int rightBar = r.getIdentifier("right_action_bar_buttons", "id", pkg);
            // A name that is not found resolves to 0, so a missing id, or a profile row not yet in
            // the tree, stops the injection.
            if (profileRow == 0 || rightBar == 0 || root.findViewById(profileRow) == null) return;

            View rightView = root.findViewById(rightBar);
            if (!(rightView instanceof ViewGroup)) return;
            ViewGroup bar = (ViewGroup) rightView;
            // This tag check makes repeated calls from the delayed post and the layout listener
            // add the button only once.
            if (bar.findViewWithTag(BTN_TAG) != null) return;

            // Take the tint and size from the bar's first button where there is one.
            ImageView btn = new ImageView(root.getContext());
            btn.setTag(BTN_TAG);
            int icon = r.getIdentifier("instagram_save_outline_24", "drawable", pkg);
            // Without the drawable, the button is still added but has no image or tint.
            if (icon != 0) {
                btn.setImageResource(icon);
                View sibling = bar.getChildCount() > 0 ? bar.getChildAt(0) : null;
                if (sibling instanceof ImageView && ((ImageView) sibling).getImageTintList() != null) {
                    btn.setImageTintList(((ImageView) sibling).getImageTintList());
                } else if (sibling instanceof ImageView && ((ImageView) sibling).getColorFilter() != null) {
                    btn.setColorFilter(((ImageView) sibling).getColorFilter());
                } else {
                    btn.setColorFilter(0xFFFFFFFF); // nothing to clone -> white
                }
            }
            btn.setScaleType(ImageView.ScaleType.CENTER);
            btn.setContentDescription(I18n.t(root.getContext(), R.string.ig_saved_on_profile_button));

            // Copies the first child's width; before layout that width is 0, so it falls back to
            // 48dp, for example 144 px at density 3.
            int size = bar.getChildCount() > 0 && bar.getChildAt(0).getWidth() > 0
                    ? bar.getChildAt(0).getWidth()
                    : (int) (r.getDisplayMetrics().density * 48);
            btn.setLayoutParams(new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
            // The click captures this fragment, so the session is looked up from it at click time.
            btn.setOnClickListener(v -> openSaved(fragment, v));
            bar.addView(btn, 0);
            if (!logged) { logged = true; ModuleLog.line(TAG + "button added"); }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ inject: " + t);
        }
    }

    /** Find the UserSession held by the fragment by exact class name, searching the fields of
     *  X. / com.instagram. field values down to the given depth. */
    private static Object findSession(Object root, int depth) {
        // Checks all of this object's own fields before descending into any child, so a session
        // held directly wins over a deeper one.
        List<Object> children = new ArrayList<>();
        for (Class<?> c = root.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(root);
                    if (v == null) continue;
                    if (v.getClass().getName().equals(SESSION)) return v;
                    String n = v.getClass().getName();
                    // Only objects of the app's own classes are queued for descent, which keeps
                    // the walk out of platform and java types.
                    if (n.startsWith("X.") || n.startsWith("com.instagram.")) children.add(v);
                } catch (Throwable ignored) {}
            }
        }
        // openSaved passes 2, so only the fragment's fields and their fields are searched.
        if (depth > 1) for (Object ch : children) {
            Object s = findSession(ch, depth - 1);
            if (s != null) return s;
        }
        return null;
    }

    private static void openSaved(Object fragment, View view) {
        try {
            Object session = findSession(fragment, 2);
            Activity host = null;
            Context cx = view.getContext();
            // Unwraps ContextWrapper layers until an Activity appears, since the view's context
            // may be a wrapper around it.
            while (cx != null && host == null) {
                if (cx instanceof Activity) host = (Activity) cx;
                cx = cx instanceof ContextWrapper ? ((ContextWrapper) cx).getBaseContext() : null;
            }
            if (session == null || host == null) {
                ModuleLog.line(TAG + "⚠️ session=" + session + " activity=" + host);
                return;
            }

            Object savedFragment = factory.invoke(null, savedFactoryArgs(session, factory.getParameterCount()));
            // Route preference is make/push/commit, then constructor/push/commit, then the static
            // navigator; push always receives a null Bundle.
            if (navMake != null) {
                Object nav = navMake.invoke(null, host, session);   // Navigator
                navPush.invoke(nav, (Object) null, savedFragment);
                navCommit.invoke(nav);
            } else if (navCtor != null && navPush != null && navCommit != null
                    && navCtor.getParameterTypes().length == 2
                    && navCtor.getDeclaringClass() == navPush.getDeclaringClass()) {
                Object nav = navCtor.newInstance(host, session);    // 2-arg ctor + push/commit
                navPush.invoke(nav, (Object) null, savedFragment);
                navCommit.invoke(nav);
            } else {
                // Reached only when navigator was found, because install requires navigator
                // whenever navMake is null.
                navigator.invoke(null, savedFragment, host, session); // static navigator
            }
        } catch (Throwable t) {
            ModuleLog.line(TAG + "⚠️ open: " + t);
        }
    }
}
