package io.github.albenix.instaeclipse2.utils.dialog;

import android.app.AndroidAppHelper;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

/** Helpers for the module's UI inside the host. */
public final class DialogUtils {
    private DialogUtils() {}

    /**
     * One of the module's drawables, tinted with tintArgb, or null when it cannot be loaded.
     * Inside the host the module's ids mean nothing to the host's Resources, so the drawable is
     * read from the module's own resources. mutate() keeps the tint off the shared constant state.
     */
    public static Drawable moduleIcon(int drawableRes, int tintArgb) {
        try {
            Drawable d = I18n.moduleResources(AndroidAppHelper.currentApplication())
                    .getDrawable(drawableRes, null);
            if (d == null) return null;
            d = d.mutate();
            d.setTint(tintArgb);
            d.setTintMode(PorterDuff.Mode.SRC_IN);
            return d;
        } catch (Throwable t) {
            ModuleLog.line("(IE|Dialog) icon " + Integer.toHexString(drawableRes) + " unavailable: " + t);
            return null;
        }
    }
}
