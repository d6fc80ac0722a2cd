/*
 * Makes one-argument boolean methods that use the "high_quality_media_upload" string return true
 * while FeatureFlags.maxUploadQuality is on. install finds such methods with DexKit by exact
 * string, falls back to StringTables when that finds none, and hooks each hit. It then reports the
 * feature to FeatureStatusTracker as hooked, or as broken when nothing could be hooked.
 */
package io.github.albenix.instaeclipse2.mods.media;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.core.StringTables;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.List;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

public class MaxUploadQualityHook {
    private static final String PREF_KEY = "high_quality_media_upload";

    public void install(DexKitBridge bridge, ClassLoader cl) {
        try {
            List<MethodData> hits = bridge.findMethod(FindMethod.create().matcher(
                    MethodMatcher.create().usingEqStrings(List.of(PREF_KEY))
                            .returnType("boolean").paramCount(1)));
            if (hits.isEmpty()) {
                hits = StringTables.findMethodUsingStrings(bridge,
                        m -> m.returnType("boolean").paramCount(1),
                        PREF_KEY);
            }
            int n = 0;
            for (MethodData m : hits) {
                try {
                    // A hit that fails to resolve or hook is skipped silently, and only successful
                    // hooks are counted in n.
                    XposedBridge.hookMethod(m.getMethodInstance(cl), new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam p) {
                            JitGuard.tick(p.method);
                            // The flag is read on every call, so toggling it takes effect without
                            // rehooking. While it is off, the original return value stands.
                            if (!FeatureFlags.maxUploadQuality) {
                                return;
                            }
                            p.setResult(Boolean.TRUE);
                        }
                    });
                    n++;
                } catch (Throwable ignored) {
                }
            }
            if (n == 0) {
                ModuleLog.line("(IE|MaxUploadQuality) ❌ highest-quality-upload getter not found");
                // Broken is reported only when the feature is enabled, so a disabled feature is
                // never flagged as broken.
                if (FeatureFlags.maxUploadQuality) {
                    FeatureStatusTracker.setBroken("MaxUploadQuality");
                }
                return;
            }
            FeatureStatusTracker.setHooked("MaxUploadQuality");
            ModuleLog.line("(IE|MaxUploadQuality) ✅ hooked " + n + " method(s)");
        } catch (Throwable t) {
            ModuleLog.line("(IE|MaxUploadQuality) ❌ install – " + t);
            if (FeatureFlags.maxUploadQuality) {
                FeatureStatusTracker.setBroken("MaxUploadQuality");
            }
        }
    }
}
