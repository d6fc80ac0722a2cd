package io.github.albenix.instaeclipse2.utils.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * The module's toasts. A text toast keeps the system look (apps cannot style toasts on current
 * Android) and is bound to the application context, so a toast that outlives the Activity that
 * showed it does not hold on to it.
 */
public final class IeToast {
    private IeToast() {}

    /** Text already resolved by the caller, e.g. through I18n inside the host. */
    public static Toast makeText(Context ctx, CharSequence text, int duration) {
        return Toast.makeText(appContext(ctx), text, length(duration));
    }

    /** A string resource of ctx's own package (used by the companion). */
    public static Toast makeText(Context ctx, int resId, int duration) {
        return makeText(ctx, ctx.getText(resId), duration);
    }

    private static Context appContext(Context ctx) {
        Context app = ctx.getApplicationContext();
        return app != null ? app : ctx;
    }

    /** Anything but LONG counts as short. */
    private static int length(int duration) {
        return duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }
}
