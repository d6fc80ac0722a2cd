package io.github.albenix.instaeclipse2.mods.ui.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

/**
 * Recolours the host with the preset chosen in the companion (FeatureFlags.themePresetId). The
 * colour-source hooks ask {@link #isActive()} on every call; it follows the setting, so a preset
 * picked while the host runs applies without a restart. A preset themes only its own mode: while
 * the host shows the other one, the remap is bypassed and the host keeps its stock colours.
 */
public final class IgThemeEngine {

    private static final String TAG = "(IE|Theme) ";

    /** The preset id the remap table was built for; compared with the setting on every call. */
    private static volatile int loadedId;
    private static volatile boolean loadedLight;
    /** Host's current mode; unknown until a Context or Activity was seen. */
    private static volatile Boolean hostNight;

    private IgThemeEngine() {}

    public static void install(Context context, ClassLoader cl) {
        if (context != null) noteMode(context);
        isActive();
        IgThemeColorSourceHooks.install(cl);
        XC_MethodHook mode = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                JitGuard.tick(param.method);
                noteMode((Activity) param.thisObject);
            }
        };
        // The host switches dark mode by recreating (resume) or reconfiguring its activities.
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", mode);
        XposedHelpers.findAndHookMethod(Activity.class, "onConfigurationChanged", Configuration.class, mode);
        ModuleLog.line(TAG + "✅ engine installed, preset " + loadedId);
    }

    /** True while a preset is chosen and its colour table is loaded. */
    static boolean isActive() {
        int want = FeatureFlags.themePresetId;
        if (want != loadedId) reload(want);
        return loadedId > 0;
    }

    private static synchronized void reload(int want) {
        if (want == loadedId) return;
        ThemePreset preset = ThemePresets.getById(want);
        if (preset != null) {
            IgColorRemapEngine.load(preset);
            loadedLight = preset.light;
        } else {
            IgColorRemapEngine.clear();
        }
        loadedId = want;
        updateBypass();
        ModuleLog.line(TAG + (preset != null ? "preset " + want + " loaded" : "theme off"));
    }

    private static void noteMode(Context context) {
        try {
            int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            hostNight = night == Configuration.UI_MODE_NIGHT_YES;
            updateBypass();
        } catch (Throwable ignored) {
            // A context without resources leaves the mode as it was.
        }
    }

    private static void updateBypass() {
        Boolean night = hostNight;
        IgColorRemapEngine.setBypassing(night != null && loadedId > 0 && night == loadedLight);
    }
}
