package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Decides whether the {@code liquidglass} library's live glass engine may be used.
 *
 * <p>It needs API 33+, is switched off by power save, high text contrast or the
 * {@code instaeclipse.softBlur} / {@code instaeclipse.noLiquid} system properties, and stays
 * off after a native-library load failure or a reported runtime failure.
 */
public final class LiquidSupport {

    private static final String TAG = "IE-Glass";

    /**
     * volatile, so markBroken from any thread is seen by available() without locking.
     */
    private static volatile boolean broken;
    /**
     * Guarded by the libraryLoads lock; null means not yet probed.
     */
    private static Boolean libOk;

    private LiquidSupport() {}

    /** True when it is safe to host LiquidGlassView (API 33+, not disabled, not failed). */
    public static boolean available(Context ctx) {
        // Cheap checks run first; the library probe runs only when all of them pass.
        if (broken) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        // True only when the system property is set to "true", in any case.
        if (Boolean.getBoolean("instaeclipse.softBlur")
                || Boolean.getBoolean("instaeclipse.noLiquid")) return false;
        // Checked on every call, so leaving power save or high contrast re-enables the engine.
        if (powerSave(ctx) || highContrast(ctx)) return false;
        return libraryLoads();
    }

    /** Loads the native lib + probes the view class once. A throwable here = permanent fallback. */
    private static synchronized boolean libraryLoads() {
        if (libOk == null) {
            boolean ok = false;
            try {
                System.loadLibrary("nativegauss");
                Class.forName("com.example.liquidglass.LiquidGlassView");
                ok = true;
            } catch (Throwable t) {
                Log.w(TAG, "liquidglass unavailable, using fallback glass: " + t);
            }
            libOk = ok;
        }
        return libOk;
    }

    /** Latch off the live engine after a runtime failure. */
    public static void markBroken(Throwable t) {
        // Logs only the first failure.
        if (!broken) Log.w(TAG, "liquidglass failed at runtime, switching to fallback glass", t);
        broken = true;
    }

    public static boolean isBroken() {
        return broken;
    }

    public static boolean powerSave(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Throwable t) {
            // Any failure here reads as power save being off.
            return false;
        }
    }

    public static boolean highContrast(Context ctx) {
        try {
            return Settings.Secure.getInt(ctx.getContentResolver(),
                    "high_text_contrast_enabled", 0) == 1;
        } catch (Throwable t) {
            return false;
        }
    }
}
