package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import io.github.albenix.instaeclipse2.R;

/**
 * Loads the bundled Inter fonts through {@link ResourcesCompat}.
 */
public final class Fonts {

    private Fonts() {}

    /** Inter at the given weight (Inter Display from 700 up); falls back to sans-serif. */
    public static Typeface inter(Context context, int weight) {
        Typeface base = null;
        try {
            // Weights of 700 and up use the display family.
            base = ResourcesCompat.getFont(context,
                    weight >= 700 ? R.font.inter_display : R.font.inter);
        } catch (Throwable ignored) {
        }
        // If loading failed, the weight applies to the system sans-serif.
        return Typeface.create(base != null ? base : Typeface.SANS_SERIF, weight, false);
    }
}
