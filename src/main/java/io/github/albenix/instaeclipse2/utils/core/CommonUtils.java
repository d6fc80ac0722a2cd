package io.github.albenix.instaeclipse2.utils.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/** Values both processes share. */
public final class CommonUtils {
    /** Host packages the module serves, the primary one first (also res/values/arrays.xml target_app). */
    public static final List<String> SUPPORTED_PACKAGES =
            Collections.singletonList("com.instagram.android");

    /** The companion's settings file; the module reads it through XSharedPreferences (CompanionSync). */
    static final String COMPANION_CACHE = "instaeclipse_cache";

    private CommonUtils() {}

    /**
     * The companion's settings store. World-readable where the framework allows it
     * (xposedsharedprefs), else private.
     */
    @SuppressWarnings("deprecation")
    public static SharedPreferences companionCache(Context context) {
        try {
            return context.getSharedPreferences(COMPANION_CACHE, Context.MODE_WORLD_READABLE);
        } catch (SecurityException notAllowed) {
            return context.getSharedPreferences(COMPANION_CACHE, Context.MODE_PRIVATE);
        }
    }
}
