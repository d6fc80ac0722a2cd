package io.github.albenix.instaeclipse2.utils.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the exact timestamps shown in place of the host's relative times ("2h", "3d").
 */
public final class TimestampFormat {
    /** Used when the setting is blank or not a valid pattern, so the feature still shows a time. */
    static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    private TimestampFormat() {}

    /** {@code date} in the SimpleDateFormat {@code pattern}, month and day names in {@code locale}. */
    public static String format(String pattern, Date date, Locale locale) {
        Locale loc = locale != null ? locale : Locale.getDefault();
        SimpleDateFormat f;
        try {
            f = new SimpleDateFormat(pattern == null || pattern.trim().isEmpty()
                    ? DEFAULT_PATTERN : pattern, loc);
        } catch (IllegalArgumentException badPattern) {
            f = new SimpleDateFormat(DEFAULT_PATTERN, loc);
        }
        return f.format(date);
    }
}
