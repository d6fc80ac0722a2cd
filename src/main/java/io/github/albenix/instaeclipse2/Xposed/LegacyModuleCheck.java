/*
 * Warns in the module log when the legacy module's log file was written during the current
 * process. schedule captures the log path and this process's wall-clock start time, then after a
 * delay on the main thread asks isActive whether the file's modification time falls inside this
 * process.
 */
package io.github.albenix.instaeclipse2.Xposed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.io.File;

/**
 * Detects the legacy InstaEclipse module running in the same Instagram process. The old module hooks
 * the same methods, so both modules' handlers run.
 */
final class LegacyModuleCheck {

    static final String LEGACY_LOG = "instaeclipse_module.log";
    private static final long CHECK_DELAY_MS = 20_000L;

    private LegacyModuleCheck() {}

    static void schedule(Context context) {
        final File legacyLog = new File(context.getFilesDir(), LEGACY_LOG);
        // Wall-clock start of this process is now minus the time elapsed since the process
        // started, so it can be compared with File.lastModified.
        final long processStartWallMs = System.currentTimeMillis()
                - (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());
        // The delay gives the legacy module time to write its log, and any exception thrown by the
        // check is swallowed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (isActive(legacyLog.exists(), legacyLog.lastModified(), processStartWallMs)) {
                    ModuleLog.line("(Eclipse 2) ⚠️ Another InstaEclipse module is active in this"
                            + " Instagram process (it keeps writing " + LEGACY_LOG + ")."
                            + " Both modules hook the same methods, which duplicates features,"
                            + " slows startup and adds errors from the old hooks."
                            + " Disable the old module in LSPosed, keep only Eclipse 2, then"
                            + " force-stop Instagram.");
                }
            } catch (Throwable ignored) {
            }
        }, CHECK_DELAY_MS);
    }

    /**
     * True only when the legacy log's mtime falls within this process ({@code >= processStartMs - slack}).
     * A log left over from before this process started must not trigger the warning.
     */
    static boolean isActive(boolean exists, long lastModified, long processStartMs) {
        // Example: for a process started at 100000 ms, an mtime of 98000 or later counts, while 0
        // (missing or unknown) never does.
        return exists && lastModified > 0 && lastModified >= processStartMs - 2000L;
    }
}
