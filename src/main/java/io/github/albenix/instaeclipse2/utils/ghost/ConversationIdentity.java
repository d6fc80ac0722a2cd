/*
 * Validates decimal conversation ids and extracts the thread id from a thread key's string form.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small pure helpers for validating and extracting conversation ids. */
public final class ConversationIdentity {
    private ConversationIdentity() {}

    public static boolean validId(String id) {
        // Accepts 1 to 64 digits with no leading zero, so "42" passes but "042" fails.
        return id != null && id.matches("[1-9][0-9]{0,63}");
    }

    public static String fromKeyDescription(String description) {
        if (description == null || description.length() > 512) return null;
        Matcher matcher = Pattern.compile("^DirectThreadKey\\{mThreadId='([1-9][0-9]{0,63})', mThreadV2Id='[^']*'\\}$").matcher(description);
        return matcher.matches() ? matcher.group(1) : null;
    }
}
