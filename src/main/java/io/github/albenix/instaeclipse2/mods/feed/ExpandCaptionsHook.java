/*
 * Finds a static caption-building method and a static CharSequence helper that it calls, then
 * hooks both. While the builder runs on a thread, the helper's int argument at index 4 becomes
 * Integer.MAX_VALUE, but only if expandCaptions is on. The builder hook keeps a per-thread depth
 * counter: it adds one before each call and subtracts one after. The helper hook acts only while
 * that counter is set, so calls to the helper from anywhere else are left unchanged. Both methods
 * come from DexKitCache if possible; otherwise they are searched with DexKit and then saved.
 */
package io.github.albenix.instaeclipse2.mods.feed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.Xposed.Module;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

public class ExpandCaptionsHook {

    private static final String TAG = "(InstaEclipse | ExpandCaptions): ";
    private static final String CACHE_KEY = "ExpandCaptions_builder_helper";

    // Nesting depth of the caption builder on the current thread
    private static final ThreadLocal<Integer> IN_BUILDER = new ThreadLocal<>();

    public void install(DexKitBridge bridge) {
        List<Method> found = null;
        if (DexKitCache.isCacheValid()) {
            found = DexKitCache.loadMethods(CACHE_KEY, Module.hostClassLoader);
        }
        // A cached list of any size other than two counts as unusable and triggers a fresh search.
        // If the search fails, install returns without hooking anything.
        if (found == null || found.size() != 2) {
            found = find(bridge);
            if (found == null) return;
            DexKitCache.saveMethods(CACHE_KEY, found);
        }

        // The order is fixed by find: the builder is at index 0 and the helper at index 1.
        Method builder = found.get(0);
        Method truncation = found.get(1);

        XposedBridge.hookMethod(builder, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                // A depth count instead of a flag handles nested builder calls. For example, two
                // nested calls raise it to 1, then 2. When the inner call returns it drops back to
                // 1, so the outer call still counts as inside the builder.
                Integer d = IN_BUILDER.get();
                IN_BUILDER.set(d == null ? 1 : d + 1);
            }

            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                Integer d = IN_BUILDER.get();
                // At depth 1 (or if unset), remove clears the ThreadLocal, so the helper hook sees
                // null until the builder is entered again.
                if (d == null || d <= 1) {
                    IN_BUILDER.remove();
                } else {
                    IN_BUILDER.set(d - 1);
                }
            }
        });

        XposedBridge.hookMethod(truncation, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                if (!FeatureFlags.expandCaptions) return;
                // Only helper calls made while a builder frame is active on this same thread are
                // changed.
                if (IN_BUILDER.get() == null) return;
                // Index 4 is the int parameter that find requires. The instanceof check leaves the
                // call untouched if that argument is not a boxed Integer.
                if (param.args[4] instanceof Integer) {
                    param.args[4] = Integer.MAX_VALUE;
                }
            }
        });

        ModuleLog.line(TAG + "✅ Hooked " + builder.getDeclaringClass().getName() + "." + builder.getName()
                + " → " + truncation.getDeclaringClass().getName() + "." + truncation.getName());
        FeatureStatusTracker.setHooked("ExpandCaptions");
    }

    /**
     * Searches for methods with seven parameters that use the string " [...]", keeping only static
     * ones that return a value. For each candidate it scans the methods it invokes for a static
     * helper returning CharSequence, whose six parameters have CharSequence at indexes 1–3, int at
     * 4 and boolean at 5. The first match returns [builder, helper]. If nothing matches or the
     * search throws, it logs and returns null.
     */
    private static List<Method> find(DexKitBridge bridge) {
        try {
            List<MethodData> data = bridge.findMethod(FindMethod.create().matcher(
                    MethodMatcher.create().usingStrings(" [...]").paramCount(7)));

            for (MethodData md : data) {
                Method builder = md.getMethodInstance(Module.hostClassLoader);
                if (!Modifier.isStatic(builder.getModifiers()) || builder.getReturnType() == void.class) continue;

                for (MethodData inner : md.getInvokes()) {
                    // A failure to resolve one invoked method is swallowed, so the scan moves on
                    // to the next one.
                    try {
                        if (!inner.isMethod()) continue;
                        Method m = inner.getMethodInstance(Module.hostClassLoader);
                        Class<?>[] p = m.getParameterTypes();
                        if (Modifier.isStatic(m.getModifiers())
                                && m.getReturnType() == CharSequence.class
                                && p.length == 6
                                && p[1] == CharSequence.class && p[2] == CharSequence.class && p[3] == CharSequence.class
                                && p[4] == int.class && p[5] == boolean.class) {
                            List<Method> out = new ArrayList<>();
                            out.add(builder);
                            out.add(m);
                            return out;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            ModuleLog.line(TAG + "❌ caption builder / truncation helper not found");
        } catch (Throwable t) {
            ModuleLog.line(TAG + "❌ " + t);
        }
        return null;
    }
}
