/*
 * Finds the name of a no-argument method on the immutable overlay payload schema class that uses
 * the constant NOTES_BLOKS_DATA, and caches that name as a string. A method with that name is then
 * hooked on both the immutable and the mutable schema class, and it returns null whenever
 * hideCommunityNotes is on. Only the name is stored, so the mutable class's method is matched by
 * name alone. The feature is marked hooked if at least one class was hooked.
 */
package io.github.albenix.instaeclipse2.mods.feed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Method;
import java.util.List;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

public class HideCommunityNotesHook {

    private static final String TAG = "(InstaEclipse | CommunityNotes): ";
    private static final String CACHE_KEY = "CommunityNotesGetter";

    private static final int NOTES_BLOKS_DATA = 204293978;
    private static final String PANDO =
            "com.instagram.api.schemas.ImmutablePandoMediaOverlayPayloadSchema";
    private static final String MUTABLE =
            "com.instagram.api.schemas.MediaOverlayPayloadSchema";

    public void install(DexKitBridge bridge, ClassLoader cl) {
        String getterName = null;
        if (DexKitCache.isCacheValid()) {
            getterName = DexKitCache.loadString(CACHE_KEY);
        }

        // The search must return exactly one method. Zero or several matches abort install with
        // nothing hooked, and the name is not cached.
        if (getterName == null) {
            try {
                List<MethodData> found = bridge.findMethod(FindMethod.create().matcher(
                        MethodMatcher.create()
                                .declaredClass(PANDO)
                                .paramCount(0)
                                .usingNumbers(NOTES_BLOKS_DATA)));

                if (found.size() != 1) {
                    ModuleLog.line(TAG + "❌ notes getter not found (" + found.size() + ")");
                    return;
                }
                getterName = found.get(0).getName();
                DexKitCache.saveString(CACHE_KEY, getterName);
            } catch (Throwable t) {
                ModuleLog.line(TAG + "❌ " + t);
                return;
            }
        }

        // Both classes share one hook instance. The flag is read on every call, so changing it
        // takes effect without hooking again. setResult(null) in before-hook skips the original
        // getter.
        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                if (FeatureFlags.hideCommunityNotes) {
                    param.setResult(null);
                }
            }
        };

        int hooked = 0;
        // Each class is tried on its own, so a failed load or lookup on one is logged and the
        // other can still be hooked.
        for (String className : new String[]{PANDO, MUTABLE}) {
            try {
                Class<?> cls = cl.loadClass(className);
                Method m = cls.getDeclaredMethod(getterName);
                XposedBridge.hookMethod(m, hook);
                hooked++;
            } catch (Throwable t) {
                ModuleLog.line(TAG + "⚠️ " + className + "." + getterName + ": " + t);
            }
        }

        // The count is 0, 1 or 2. With 0, the line is still logged, but no status is set.
        ModuleLog.line(TAG + "✅ notes getter " + getterName + " hooked on " + hooked + " class(es)");
        if (hooked > 0) {
            FeatureStatusTracker.setHooked("HideCommunityNotes");
        }
    }
}
