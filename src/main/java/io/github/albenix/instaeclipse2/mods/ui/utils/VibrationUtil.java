/*
 * Triggers one short buzz through the system vibrator service, and logs any exception instead of
 * letting it reach the caller.
 */
package io.github.albenix.instaeclipse2.mods.ui.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

public class VibrationUtil {
    public static void vibrate(Context ctx) {
        try {

                Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // A missing service or a device without vibration hardware ends silently, with no
                // buzz and no log line.
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Short 50ms buzz
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                }

        } catch (Exception e) {
            ModuleLog.line("InstaEclipse (vibrate error): " + e.getMessage());
        }
    }
}
