package io.github.albenix.instaeclipse2.utils.core;

import java.lang.reflect.Member;

/**
 * Called first in every hook callback with the hooked member. It runs inside draw-time hooks
 * (Paint, ColorDrawable), so it must stay free: today it does no work and only marks the entry
 * point where per-method bookkeeping would go. Thread-safe and never throws.
 */
public final class JitGuard {
    private JitGuard() {}

    public static void tick(Member method) {
        // Intentionally empty: any work here would run on every draw of the host.
    }
}
