/*
 * Replaces the host's relative time strings with an absolute time in the user's chosen pattern.
 * install first tries to load the formatter method from DexKitCache. If that fails, it asks DexKit
 * for classes that use three date-format strings, and findFormatter picks a method by its exact
 * signature. A match is cached and then hooked. Each hooked call reads args 4 and 5 as seconds,
 * checks them against the device clock, takes a locale from the Resources arg and swaps in the
 * formatted result.
 */
package io.github.albenix.instaeclipse2.mods.misc;

import android.content.res.Resources;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.text.TimestampFormat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;

/*
 * Exact-timestamp hook.
 *
 * Locates the host's static time formatter via DexKit (cached), and after it
 * runs replaces its result with the absolute time (arg[4]) formatted through
 * the user's pattern. Any failure leaves the original result untouched.
 */
public class ExactTimestampHook {

    private static final String TAG = "(InstaEclipse | ExactTime): ";
    /**
     * The same key is used for both loadMethod and saveMethod below, so a resolved method is
     * looked up under the name it was stored with.
     */
    private static final String CACHE_KEY = "ExactTimestampFormatter";

    public void install(DexKitBridge bridge) {
        Method target = null;

        if (DexKitCache.isCacheValid()) {
            // A null result here falls through to the DexKit search below.
            target = DexKitCache.loadMethod(CACHE_KEY,
                    io.github.albenix.instaeclipse2.Xposed.Module.hostClassLoader);
        }

        if (target == null) {
            try {
                List<ClassData> cands = bridge.findClass(FindClass.create()
                        .matcher(ClassMatcher.create()
                                .usingStrings("%d:%02d:%02d", "MMMM d", "MMM d")));
                // The first candidate whose declared methods pass findFormatter wins, in the order
                // DexKit returned the classes.
                for (ClassData cd : cands) {
                    Class<?> c = cd.getInstance(io.github.albenix.instaeclipse2.Xposed.Module.hostClassLoader);
                    Method m = findFormatter(c);
                    if (m != null) { target = m; break; }
                }
                if (target == null) {
                    ModuleLog.line(TAG + "❌ formatter not found (" + cands.size()
                            + " candidate classes)");
                    // Returning here installs no hook and never marks the feature as hooked.
                    return;
                }
                // The method is saved only after a successful match, so a failed search is run
                // again on the next install.
                DexKitCache.saveMethod(CACHE_KEY, target);
            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ " + t);
                return;
            }
        }

        XposedBridge.hookMethod(target, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // This runs before the flag check, so it is reached on every call even while the
                // feature is off.
                JitGuard.tick(param.method);
                if (!FeatureFlags.exactTimestamps) return;
                try {
                    double ts = (double) param.args[4];     // timestampS
                    // The casts unbox boxed Doubles; a null or another type throws and lands in
                    // the catch. The host's "now" must lie within 300 seconds of the device clock;
                    // for example, a value 400 s off skips the rewrite.
                    double now = (double) param.args[5];    // nowSeconds
                    // Clock-sanity guard
                    if (Math.abs(now - (System.currentTimeMillis() / 1000.0)) > 300) return;
                    if (ts <= 0 || ts > now) return;

                    Locale loc = Locale.getDefault();
                    // The locale is the first one configured on the Resources argument when one is
                    // passed, otherwise the JVM default.
                    if (param.args[0] instanceof android.content.res.Resources) {
                        loc = ((android.content.res.Resources) param.args[0])
                                .getConfiguration().getLocales().get(0);
                    }

                    // Seconds become milliseconds: ts 1700000000.75 gives 1700000000750 ms, with
                    // any finer fraction cut off by the long cast.
                    String out = TimestampFormat.format(FeatureFlags.exactTimestampFormat,
                            new Date((long) (ts * 1000.0)), loc);
                    param.setResult(out); // override only on success
                } catch (Throwable ignored) {
                    // leave the original result in place
                }
            }
        });

        ModuleLog.line(TAG + "✅ Hooked " + target.getDeclaringClass().getName()
                + "." + target.getName());
        FeatureStatusTracker.setHooked("ExactTimestamps");
    }

    /** The time formatter: 10 params, static, returns String,
     *  (Resources, ?, ?, Integer, double timestampS, double nowS, bool,bool,bool,bool). */
    private static Method findFormatter(Class<?> c) {
        // Returns the first matching method; getDeclaredMethods gives no defined order, so with
        // several matches the choice is not fixed.
        for (Method m : c.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (m.getReturnType() != String.class) continue;
            if (p.length != 10) continue;
            if (p[0] != android.content.res.Resources.class) continue;
            if (p[3] != Integer.class) continue;
            if (p[4] != double.class || p[5] != double.class) continue;
            boolean flags = true;
            // flags stays true only when all four trailing parameters are primitive boolean.
            for (int i = 6; i < 10; i++) flags &= (p[i] == boolean.class);
            if (flags) return m;
        }
        // A null result makes install move on to the next candidate class.
        return null;
    }
}
