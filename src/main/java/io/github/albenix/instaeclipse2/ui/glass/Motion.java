package io.github.albenix.instaeclipse2.ui.glass;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/** Shared motion / accessibility helpers for the glass views. */
public final class Motion {

    private Motion() {}

    /** True when the user has disabled system animations. */
    public static boolean reduceMotion() {
        return !ValueAnimator.areAnimatorsEnabled();
    }

    /** True while a screen reader / touch-exploration service is active. */
    public static boolean touchExploration(Context c) {
        AccessibilityManager am = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing manager or a disabled accessibility service both count as not exploring.
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /** Subtle detent tick for discrete selection changes. */
    public static void selectionTick(View v) {
        // SEGMENT_TICK exists only from API 34, so older releases fall back to CLOCK_TICK.
        v.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? HapticFeedbackConstants.SEGMENT_TICK
                : HapticFeedbackConstants.CLOCK_TICK);
    }

    /** dp → px. */
    public static float dp(Context c, float v) {
        // The result is an unrounded float; for example, 18 dp at density 2.75 gives 49.5 px.
        return v * c.getResources().getDisplayMetrics().density;
    }
}
