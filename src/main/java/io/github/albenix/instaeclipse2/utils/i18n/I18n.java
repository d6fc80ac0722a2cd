package io.github.albenix.instaeclipse2.utils.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XModuleResources;

import io.github.albenix.instaeclipse2.Xposed.Module;

/**
 * Looks up the module's strings, falling back to resources loaded from the module APK
 * when the module package context is not available.
 */
public final class I18n {
    /**
     * Resources built from the module APK, reused while the host configuration equals apkConfig.
     */
    private static volatile Resources apkResources;
    private static volatile Configuration apkConfig;

    private I18n() {}

    /**
     * Any lookup or formatting failure yields an empty string.
     */
    public static String t(Context context, int id, Object... args) {
        try {
            Resources resources = moduleResources(context);
            return args.length == 0 ? resources.getString(id) : resources.getString(id, args);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static synchronized Resources moduleResources(Context context) throws Exception {
        try {
            return context.createPackageContext(
                    "io.github.albenix.instaeclipse2",
                    Context.CONTEXT_IGNORE_SECURITY).getResources();
        } catch (Exception ipcUnavailable) {
            Configuration config = context.getResources().getConfiguration();
            Resources cached = apkResources;
            if (cached != null && apkConfig != null && apkConfig.equals(config)) return cached;

            String sourceApk = Module.moduleSourceDir;
            // With no known APK path, the original failure is rethrown.
            if (sourceApk == null) throw ipcUnavailable;
            XModuleResources raw = XModuleResources.createInstance(sourceApk, null);
            cached = new Resources(raw.getAssets(), context.getResources().getDisplayMetrics(), config);
            // Keeps a copy, so later changes to the host's Configuration object cannot alter the
            // cache key.
            apkConfig = new Configuration(config);
            apkResources = cached;
            return cached;
        }
    }
}
