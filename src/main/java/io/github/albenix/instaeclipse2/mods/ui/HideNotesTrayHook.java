/*
 * Hides the inbox notes tray by hooking host methods that DexKit finds through strings, in three
 * tiers tried in order. Compose item lambdas return null, and tagged invoke methods return the
 * Kotlin Unit instance. The adapter-holder constructor is hooked only when tier 2 installs no
 * hook. Every hook reads FeatureFlags.hideNotesTray at call time, so the flag can be switched
 * without re-hooking. "HideNotesTray" is reported as hooked whenever any tier installs at least
 * one hook.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.Xposed.Module;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Hides the inbox "notes" tray (<code>DirectInboxNotesTray</code>).
 */
public class HideNotesTrayHook {

    private static final String TAG = "(InstaEclipse | NotesTray): ";

    /**
     * Matched as an exact string in tier 2 (usingEqStrings), unlike the substring searches in
     * tiers 1 and 3.
     */
    static final String TRAY_TAG = "DirectInboxNotesTray";

    public void install(DexKitBridge bridge) {
        // Hide strategy:
        //   1. Compose tray item lambdas are no-op'd (setResult(null)).
        //   2. invoke(...) methods using the tray tag return Kotlin's Unit instead.
        //   3. Only if no tier-2 hook was installed: the "NotesTrayAdapter" holder
        //      constructor taking a View gets that view collapsed.

        boolean done = false;

        // 1. Compose tray item.
        try {
            // Matches methods whose code holds the compiler-generated source-location string of
            // the anonymous lambda inside NotesTrayComposeItem's constructor.
            java.util.Iterator<MethodData> itc = bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings("NotesTrayComposeItem.<init>.<anonymous> (NotesTrayComposeItem.kt"))).iterator();
            int composeHooks = 0;
            while (itc.hasNext()) {
                MethodData md = itc.next();
                // Constructors and class initializers are not Methods, so getMethodInstance could
                // not resolve them.
                if (md.isConstructor() || md.isStaticInitializer()) continue;
                Method m = md.getMethodInstance(Module.hostClassLoader);
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        // Setting a result in the before-hook skips the original body, so the item
                        // emits nothing.
                        if (FeatureFlags.hideNotesTray) p.setResult(null);
                    }
                });
                composeHooks++;
                ModuleLog.line(TAG + "✅ compose tray item " + md.getClassName() + "." + md.getName());
            }
            if (composeHooks > 0) FeatureStatusTracker.setHooked("HideNotesTray");
        } catch (Throwable t) { ModuleLog.line(TAG + "⚠️ compose tray: " + t); }

        // 2. Tagged tray: invoke(...) returning Object that uses the tray tag; no-op by returning Unit.INSTANCE.
        try {
            ClassLoader cl = Module.hostClassLoader;
            // Loaded without initializing, from the host's loader so the instance is the host's
            // own Unit; every tagged hook returns this one object instead of null.
            Object unit = Class.forName("kotlin.Unit", false, cl).getField("INSTANCE").get(null);
            java.util.Iterator<MethodData> it = bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingEqStrings(List.of(TRAY_TAG)).name("invoke").returnType("java.lang.Object"))).iterator();
            int tagged = 0;
            while (it.hasNext()) {
                MethodData d = it.next();
                Method m = d.getMethodInstance(cl);
                // Only invoke methods with two or more parameters are hooked; the rest are passed
                // over.
                if (m.getParameterCount() < 2) continue;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        JitGuard.tick(p.method);
                        if (FeatureFlags.hideNotesTray) p.setResult(unit);
                    }
                });
                tagged++;
                ModuleLog.line(TAG + "✅ tagged tray " + d.getClassName() + "." + d.getName());
            }
            if (tagged > 0) FeatureStatusTracker.setHooked("HideNotesTray");
            // A throw anywhere above leaves done false, so tier 3 still runs.
            done = tagged > 0;
        } catch (Throwable t) { ModuleLog.line(TAG + "⚠️ tagged tray: " + t); }
        if (done) return;

        // 3. Adapter holder: collapse the view passed to its constructor; keepCollapsed re-asserts it after rebinds.
        try {
            java.util.Iterator<MethodData> it = bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings("NotesTrayAdapter"))).iterator();
            // The first constructor with a parameter of exactly type View is chosen; subclasses
            // such as ViewGroup do not count.
            Member ctor = null;
            while (it.hasNext()) {
                MethodData d = it.next();
                if (d.isConstructor()) {
                    Constructor<?> c = d.getConstructorInstance(Module.hostClassLoader);
                    boolean hasView = false;
                    for (Class<?> pt : c.getParameterTypes()) if (pt == View.class) { hasView = true; break; }
                    if (hasView) { ctor = c; break; }
                }
            }
            // Returning here leaves the feature unreported when tiers 1 and 2 also found nothing.
            if (ctor == null) { ModuleLog.line(TAG + "❌ notes tray holder not found"); return; }
            XposedBridge.hookMethod(ctor, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    JitGuard.tick(param.method);
                    if (!FeatureFlags.hideNotesTray) return;
                    // Only the first View argument is collapsed; the loop returns right after it.
                    for (Object a : param.args)
                        if (a instanceof View && !(a instanceof LayoutInflater)) { keepCollapsed((View) a); return; }
                }
            });
            ModuleLog.line(TAG + "✅ Hooked " + ctor.getDeclaringClass().getName() + ".<init>");
            FeatureStatusTracker.setHooked("HideNotesTray");
        } catch (Throwable t) { ModuleLog.line(TAG + "❌ " + t); }
    }

    /** Collapse the tray row now, and re-assert it on every later layout change. */
    private static void keepCollapsed(View v) {
        // A null argument is ignored, so no listener is added.
        if (v == null) return;
        collapse(v);
        v.addOnLayoutChangeListener((w, l, t, r, b, ol, ot, orr, ob) -> {
            // Re-collapses whenever the view became visible again or was laid out with height,
            // e.g. top 0 and bottom 120 gives 120 > 0; the work is posted so it runs after the
            // current layout pass rather than inside it.
            if (FeatureFlags.hideNotesTray && (w.getVisibility() != View.GONE || (b - t) > 0))
                w.post(() -> collapse(w));
        });
    }

    private static void collapse(View v) {
        v.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Zeroing height and reapplying the params keeps the row from taking space even if a
        // rebind resets visibility; the check skips the reapply when both sizes are already 0.
        if (lp != null && (lp.height != 0 || lp.width != 0)) { lp.height = 0; v.setLayoutParams(lp); }
    }
}
