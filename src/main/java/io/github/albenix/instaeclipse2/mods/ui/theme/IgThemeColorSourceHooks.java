/*
 * Installs Xposed hooks on Android color sources so their colors pass through
 * IgColorRemapEngine.remap while theming is active. The hooked sources are ColorStateList results
 * and arguments, ColorDrawable and GradientDrawable colors, color-filter constructors, and Paint
 * colors set during Compose drawing. Each helper returns 1 on success or 0 after logging, and
 * install adds these into a count. ColorStateLists are rebuilt through reflection in theme(),
 * which keeps results in weak-keyed caches for each remap generation. A thread-local depth counter
 * limits the Paint hooks to the time inside AndroidComposeView.dispatchDraw.
 */
package io.github.albenix.instaeclipse2.mods.ui.theme;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.Collections;
import java.util.Set;

final class IgThemeColorSourceHooks {

    private IgThemeColorSourceHooks() {}

    /**
     * Each helper catches its own failure, so one missing method or class does not stop the hooks
     * after it from being installed, and total counts only the ones that succeeded.
     */
    static void install(ClassLoader cl) {
        int total = 0;
        total += hookComposeDrawing(cl);

        total += hookCslResult(TypedArray.class, "getColorStateList", int.class);
        total += hookCslResult(Resources.class, "getColorStateList", int.class, Resources.Theme.class);
        total += hookCslResult(Resources.class, "getColorStateList", int.class);
        total += hookColorArg(ColorStateList.class, "valueOf", int.class);
        total += hookColorArg(ColorDrawable.class, "setColor", int.class);
        total += hookColorArgCtor(ColorDrawable.class, int.class);
        total += hookCachedColorDrawables();
        total += hookColorDrawableDraw();
        total += hookColorArg(GradientDrawable.class, "setColor", int.class);
        total += hookCslArg(GradientDrawable.class, "setColor", ColorStateList.class);

        total += hookColorArgCtor(PorterDuffColorFilter.class, int.class, PorterDuff.Mode.class);
        // BlendModeColorFilter exists only from API 29, so it is hooked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            total += hookColorArgCtor(BlendModeColorFilter.class, int.class, BlendMode.class);
        }

        ModuleLog.line("(InstaEclipse | Theme): color-source hooks installed=" + total);
    }


    /**
     * All three conditions must hold; while the engine is bypassing or not ready, every hook
     * leaves colors as they came.
     */
    private static boolean active() {

        return IgThemeEngine.isActive()
                && !IgColorRemapEngine.isBypassing()
                && IgColorRemapEngine.isReady();
    }

    /**
     * Weak keys let the original lists be collected; the map is synchronized because hooks run on
     * whichever thread makes the call.
     */
    private static final java.util.Map<ColorStateList, ColorStateList> CSL_CACHE =
            java.util.Collections.synchronizedMap(
                    new java.util.WeakHashMap<ColorStateList, ColorStateList>());
    /**
     * Marks lists built by theme() so that, when one is passed back in (for example to
     * GradientDrawable.setColor), it is returned as is rather than remapped a second time.
     */
    private static final Set<ColorStateList> THEMED =
            Collections.synchronizedSet(Collections.newSetFromMap(
                    new java.util.WeakHashMap<ColorStateList, Boolean>()));
    /**
     * Starts at -1 so that the first call whose generation differs from it clears the cache and
     * records that generation.
     */
    private static volatile int cacheGeneration = -1;
    /** Cached for a list that stays as it is; a list as its own value would keep its weak key alive. */
    private static final ColorStateList UNCHANGED = new ColorStateList(new int[][]{{}}, new int[]{0});

    /**
     * Returns csl itself when it is null, when theming is inactive or when it is already themed.
     * Otherwise the list is rebuilt once per generation: colors {A,B} that remap to {A2,B} give a
     * new list with the same state specs, while colors that remap to {A,B} store UNCHANGED and
     * return csl.
     */
    static ColorStateList theme(ColorStateList csl) {
        if (csl == null || !active() || THEMED.contains(csl)) return csl;
        int gen = IgColorRemapEngine.generation();
        // A new generation drops results built with the old mapping, so lists are rebuilt against
        // the current one.
        if (gen != cacheGeneration) {
            CSL_CACHE.clear();
            cacheGeneration = gen;
        }
        ColorStateList cached = CSL_CACHE.get(csl);
        if (cached != null) return cached == UNCHANGED ? csl : cached;

        ColorStateList out = csl;
        try {
            // Read the list's private state specs and colors and rebuild it with remapped colors.
            int[][] states = (int[][]) XposedHelpers.getObjectField(csl, "mStateSpecs");
            int[] cols = (int[]) XposedHelpers.getObjectField(csl, "mColors");
            // If either field is missing or their lengths differ, nothing is rebuilt and out stays
            // csl.
            if (states != null && cols != null && states.length == cols.length) {
                int[] mapped = new int[cols.length];
                boolean changed = false;
                for (int i = 0; i < cols.length; i++) {
                    int m = IgColorRemapEngine.remap(cols[i]);
                    mapped[i] = m;
                    if (m != cols[i]) changed = true;
                }
                if (changed) {
                    out = new ColorStateList(states, mapped);
                    try { THEMED.add(out); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // Unchanged and failed lists are cached too, as UNCHANGED, so the reflection is not
        // repeated until the generation changes.
        CSL_CACHE.put(csl, out == csl ? UNCHANGED : out);
        return out;
    }


    /**
     * The after-hook replaces the returned list only when the call did not throw and theme()
     * produced a different object. theme() does the active check itself.
     */
    private static int hookCslResult(Class<?> cls, String method, Object... args) {
        Object[] a = append(args, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                if (p.getThrowable() != null) return;
                Object r = p.getResult();
                if (r instanceof ColorStateList) {
                    ColorStateList themed = theme((ColorStateList) r);
                    if (themed != r) p.setResult(themed);
                }
            }
        });
        return hook(() -> XposedHelpers.findAndHookMethod(cls, method, a), cls, method);
    }

    /**
     * The before-hook swaps the first argument before the method reads it; a null argument fails
     * instanceof and is passed on untouched.
     */
    private static int hookCslArg(Class<?> cls, String method, Object... args) {
        Object[] a = append(args, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                JitGuard.tick(p.method);
                if (p.args[0] instanceof ColorStateList)
                    p.args[0] = theme((ColorStateList) p.args[0]);
            }
        });
        return hook(() -> XposedHelpers.findAndHookMethod(cls, method, a), cls, method);
    }

    /**
     * Shared by every hook whose first parameter is an int color; the argument is written back
     * only when the remapped value differs.
     */
    private static final XC_MethodHook REMAP_FIRST_INT = new XC_MethodHook() {
        @Override protected void beforeHookedMethod(MethodHookParam p) {
            JitGuard.tick(p.method);
            if (!active() || !(p.args[0] instanceof Integer)) return;
            int c = (Integer) p.args[0];
            int m = IgColorRemapEngine.remap(c);
            if (m != c) p.args[0] = m;
        }
    };

    /**
     * Xposed takes the parameter types followed by the callback, so the shared hook is appended
     * after them.
     */
    private static int hookColorArg(Class<?> cls, String method, Object... args) {
        Object[] a = append(args, REMAP_FIRST_INT);
        return hook(() -> XposedHelpers.findAndHookMethod(cls, method, a), cls, method);
    }

    /**
     * Same as hookColorArg but for a constructor; "<init>" is used only in the failure log.
     */
    private static int hookColorArgCtor(Class<?> cls, Object... args) {
        Object[] a = append(args, REMAP_FIRST_INT);
        return hook(() -> XposedHelpers.findAndHookConstructor(cls, a), cls, "<init>");
    }

    /**
     * Caches, per drawable, whether its draw hook should skip remapping; weak keys let drawables
     * be collected.
     */
    private static final java.util.Map<Drawable, Boolean> DRAW_SEEN =
            Collections.synchronizedMap(new java.util.WeakHashMap<Drawable, Boolean>());

    /**
     * Runs after every ColorDrawable constructor, but acts only on two-argument calls. mutate()
     * comes before setColor so the new color goes into this drawable's own state rather than a
     * state other drawables may share.
     */
    private static int hookCachedColorDrawables() {
        try {
            XposedBridge.hookAllConstructors(ColorDrawable.class, new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    // Only the two-argument constructor, which builds drawables from a shared state.
                    if (p.args.length != 2 || !active()) return;
                    ColorDrawable cd = (ColorDrawable) p.thisObject;
                    int c = cd.getColor();
                    int m = IgColorRemapEngine.remap(c);
                    if (m != c) { cd.mutate(); cd.setColor(m); }
                }
            });
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ ColorDrawable(state): " + t);
            return 0;
        }
    }

    /**
     * This counts nested dispatchDraw calls on each thread, so remapping stays on until the
     * outermost one returns and other threads' paints are left alone. The guard below keeps it
     * from going negative.
     */
    private static final ThreadLocal<int[]> composeDrawDepth = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Returns 1 only if every hook here is installed. If the Compose class cannot be found, the
     * first call throws and the Paint hooks are not installed. If a Paint hook throws after the
     * dispatchDraw hook is in place, the result is 0 but that hook stays.
     */
    private static int hookComposeDrawing(ClassLoader cl) {
        try {
            XposedHelpers.findAndHookMethod("androidx.compose.ui.platform.AndroidComposeView", cl,
                    "dispatchDraw", Canvas.class, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    // With nesting, an outer dispatchDraw raises depth to 1 and an inner one to 2.
                    // It falls back to 1 and then to 0 only after the outer call returns.
                    composeDrawDepth.get()[0]++;
                }
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    int[] depth = composeDrawDepth.get();
                    if (depth[0] > 0) depth[0]--;
                }
            });
            // Paint colors are only remapped while a Compose view is drawing.
            XposedHelpers.findAndHookMethod(Paint.class, "setColor", int.class, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    // The depth check comes first, so Paint.setColor calls outside Compose drawing
                    // return at once, before JitGuard.tick or the active check.
                    if (composeDrawDepth.get()[0] == 0) return;
                    JitGuard.tick(p.method);
                    if (!active()) return;
                    int c = (Integer) p.args[0];
                    int m = IgColorRemapEngine.remap(c);
                    if (m != c) p.args[0] = m;
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The long (packed color) overload of setColor exists only from API 29.
                XposedHelpers.findAndHookMethod(Paint.class, "setColor", long.class,
                        new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        if (composeDrawDepth.get()[0] == 0) return;
                        JitGuard.tick(p.method);
                        long lc = (Long) p.args[0];
                        // Only sRGB packed colors are converted and remapped; others are passed on
                        // unchanged. Color.pack(m) writes the result back as an sRGB packed long.
                        if (!active() || !Color.isSrgb(lc)) return;
                        int c = Color.toArgb(lc);
                        int m = IgColorRemapEngine.remap(c);
                        if (m != c) p.args[0] = Color.pack(m);
                    }
                });
            }
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ compose drawing: " + t);
            return 0;
        }
    }

    /**
     * Before each ColorDrawable.draw, the drawable's current color is remapped in place unless its
     * callback view is one IgColorRemapEngine.isModuleUiView reports true for.
     */
    private static int hookColorDrawableDraw() {
        try {
            Object[] hookArgs = {Canvas.class, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    if (!active()) return;
                    ColorDrawable cd = (ColorDrawable) p.thisObject;
                    Boolean skip = DRAW_SEEN.get(cd);
                    // The skip decision is made on a drawable's first draw and kept; a drawable
                    // with no callback or a non-View callback is not skipped, and a later change
                    // of callback is not looked at again.
                    if (skip == null) {
                        android.graphics.drawable.Drawable.Callback cb = cd.getCallback();
                        skip = cb instanceof android.view.View
                                && IgColorRemapEngine.isModuleUiView((android.view.View) cb);
                        DRAW_SEEN.put(cd, skip);
                    }
                    if (skip) return;
                    int c = cd.getColor();
                    int m = IgColorRemapEngine.remap(c);
                    // As in the constructor hook, mutate() keeps the new color from going into a
                    // state other drawables may share.
                    if (m != c) { cd.mutate(); cd.setColor(m); }
                }
            }};
            XposedHelpers.findAndHookMethod(ColorDrawable.class, "draw", hookArgs);
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ ColorDrawable.draw: " + t);
            return 0;
        }
    }



    /**
     * Builds the argument array that Xposed expects; for example, {int.class} plus a hook gives
     * {int.class, hook}.
     */
    private static Object[] append(Object[] args, Object extra) {
        Object[] a = new Object[args.length + 1];
        System.arraycopy(args, 0, a, 0, args.length);
        a[args.length] = extra;
        return a;
    }

    /**
     * Catches Throwable so that a missing class or method is logged with its class and member name
     * and counted as 0 instead of aborting install.
     */
    private static int hook(Runnable h, Class<?> cls, String what) {
        try {
            h.run();
            return 1;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse | Theme): ⚠️ " + cls.getSimpleName() + "." + what + ": " + t);
            return 0;
        }
    }
}
