/*
 * Keeps settings in step between this process's "eclipse2_prefs" store and the companion app's
 * "instaeclipse_cache" file, read through XSharedPreferences. A pull copies each companion value
 * whose timestamp is newer than both the stamp already applied and the local edit stamp, commits
 * it, then reloads flags and feature status. A push sends local shared settings and their stamps
 * to PrefsSyncProvider through a content-resolver call. Both async entry points queue work on one
 * background thread, so pulls and pushes run one at a time in the order they were queued.
 */
package io.github.albenix.instaeclipse2.utils.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import de.robv.android.xposed.XSharedPreferences;

import io.github.albenix.instaeclipse2.mods.extras.AirplaneModeHook;
import io.github.albenix.instaeclipse2.utils.feature.FeatureManager;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CompanionSync {
    /**
     * A companion entry "__ts_<key>" holds the Long edit stamp for setting <key>; pull looks only
     * at these entries.
     */
    static final String TS = "__ts_";
    /**
     * A local entry "__applied_<key>" holds the last companion stamp applied for <key>, written by
     * pull and markApplied.
     */
    static final String APPLIED = "__applied_";
    /** Per-setting stamp of the last InstaEclipse-side value; compared on pull. */
    static final String IG_TS = "__igts_";

    private static final long MIN_INTERVAL_MS = 1500L;

    /**
     * A single daemon thread, so queued syncs never overlap and do not keep the process alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "InstaEclipse-Sync");
                t.setDaemon(true);
                return t;
            });
    /**
     * True while a push task is queued but has not yet started.
     */
    private static final AtomicBoolean PUSH_PENDING = new AtomicBoolean();

    private static XSharedPreferences companion;
    /**
     * Zero means no pull has happened yet, so the first call is never throttled.
     */
    private static long lastPull;

    private CompanionSync() {}

    /**
     * Pulls companion-side setting edits without blocking the caller; the re-read
     * runs on the background worker.
     */
    public static void pullAsync(Context context) {
        // Uses the application context, falling back to the given context when it is null.
        final Context appCtx = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        WORKER.execute(() -> pull(appCtx));
    }

    /** Re-read + apply; throttled to one real reload per 1.5 s. */
    public static synchronized boolean pull(Context context) {
        long now = SystemClock.elapsedRealtime();
        // For example, a pull at 10000 ms followed by one at 11000 ms returns false (1000 < 1500),
        // while one at 11600 ms goes ahead. lastPull is set before reading, so a failed pull also
        // starts the wait.
        if (lastPull != 0 && now - lastPull < MIN_INTERVAL_MS) return false;
        lastPull = now;

        try {
            if (companion == null) {
                companion = new XSharedPreferences("io.github.albenix.instaeclipse2", "instaeclipse_cache");
            }
            companion.reload();
            Map<String, ?> all = companion.getAll();
            if (all == null || all.isEmpty()) return false;

            SharedPreferences pref = context.getSharedPreferences(
                    "eclipse2_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            int applied = 0;
            boolean airplaneChanged = false;
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                // For example, "__ts_airplaneMode" becomes key "airplaneMode".
                if (!k.startsWith(TS) || !(e.getValue() instanceof Long)) continue;
                String key = k.substring(TS.length());
                long remote = (Long) e.getValue();
                // Apply a companion-side edit only when it is newer than both the
                // last companion change we applied and the IG-side stamp.
                long igTs = pref.getLong(IG_TS + key, 0);
                // With remote 500, applied 400 and igTs 450, the value is applied. With igTs 600
                // it is skipped because the local edit is newer. Equal stamps are also skipped.
                if (remote <= pref.getLong(APPLIED + key, 0) || remote <= igTs) continue;
                Object v = all.get(key);
                if (v instanceof Boolean) edit.putBoolean(key, (Boolean) v);
                else if (v instanceof Integer) edit.putInt(key, (Integer) v);
                else if (v instanceof String) edit.putString(key, (String) v);
                else continue;
                edit.putLong(APPLIED + key, remote);
                if ("airplaneMode".equals(key)) airplaneChanged = true;
                applied++;
            }
            if (applied == 0) return false;

            edit.commit(); // synchronous so the reload below reads fresh values
            SettingsManager.loadAllFlags(context);
            FeatureManager.refreshFeatureStatus();
            if (airplaneChanged) AirplaneModeHook.apply();
            ModuleLog.line("(InstaEclipse) Sync: applied " + applied + " setting(s) changed in the companion app");
            return true;
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse) Sync: companion pull failed: " + t);
            return false;
        }
    }

    /** Queue a background push of InstaEclipse-side edits to the companion. */
    public static void pushAsync(Context context) {
        if (context == null) return;
        final Context appCtx = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // If a push is already queued, this call returns. That task reads the prefs when it runs,
        // so it picks up this edit too.
        if (!PUSH_PENDING.compareAndSet(false, true)) return; // one queued pass covers all
        WORKER.execute(() -> {
            // The flag is cleared before pushing, so edits made during the push queue another
            // pass.
            PUSH_PENDING.set(false);
            push(appCtx);
        });
    }

    /**
     * Sends the shared settings and their stamps to the companion through
     * {@link PrefsSyncProvider}.
     */
    private static void push(Context context) {
        try {
            Map<String, ?> all = context.getSharedPreferences(
                    "eclipse2_prefs", Context.MODE_PRIVATE).getAll();
            Bundle settings = new Bundle();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                // Stamps are forwarded along with the settings.
                if (PrefsMerge.isSharedStamp(k, v)) { settings.putLong(k, (Long) v); continue; }
                if (!PrefsMerge.isSharedSetting(k, v)) continue;
                if (v instanceof Boolean) settings.putBoolean(k, (Boolean) v);
                else if (v instanceof Integer) settings.putInt(k, (Integer) v);
                else settings.putString(k, (String) v);
            }
            Bundle reply = context.getContentResolver().call(
                    PrefsSyncProvider.URI, "push", null, settings);
            // A null reply counts as zero updates.
            int updated = (reply != null) ? reply.getInt("updated", 0) : 0;
            if (updated > 0) {
                ModuleLog.line("(InstaEclipse) Sync: updated " + updated + " setting(s) in the companion app");
            }
        } catch (Throwable t) {
            ModuleLog.line("(InstaEclipse) Sync: companion push failed: " + t);
        }
    }

    /** Records the companion timestamp as applied so it isn't re-imported. */
    public static void markApplied(Context context, String key, long remoteTs) {
        // A recorded stamp makes pull skip any companion value whose stamp is not newer; apply()
        // writes asynchronously.
        if (key == null || remoteTs <= 0) return;
        context.getSharedPreferences("eclipse2_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong(APPLIED + key, remoteTs)
                .apply();
    }
}
