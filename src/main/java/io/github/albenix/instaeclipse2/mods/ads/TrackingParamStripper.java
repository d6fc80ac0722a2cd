/*
 * Removes tracking query parameters from every Instagram URL found inside free text. strip finds
 * URL spans with IG_URL, rebuilds the text with each span replaced by stripUrl's result, and
 * returns null when no span changed. stripUrl splits the query on '&' and drops the keys that
 * isTrackingParam accepts.
 */
package io.github.albenix.instaeclipse2.mods.ads;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain Java helper (no Xposed dependency) that strips known tracking query
 * parameters from Instagram URLs.
 */
public final class TrackingParamStripper {

    private TrackingParamStripper() {}

    /** Matches any URL on an {@code instagram.com} domain (incl. subdomains). */
    private static final Pattern IG_URL =
            Pattern.compile("(?i)(?:https?://)?(?:[a-z0-9-]+\\.)*instagram\\.com/[^\\s]*");

    /** A bare 4-letter lowercase param name, treated as tracking. */
    private static final Pattern FOUR_LETTERS = Pattern.compile("^[a-z]{4}$");

    /** True if {@code name} matches a known Instagram tracking-parameter shape. */
    private static boolean isTrackingParam(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Names are lowercased first, so FOUR_LETTERS makes any key of exactly four ASCII letters,
        // in any case, count as tracking, a name like lang included.
        return n.equals("igshid") || n.equals("igsh") || n.equals("ig_rid") || n.equals("ig_mid")
                || n.equals("stkn") || n.startsWith("utm_") || n.equals("story_media_id")
                || n.equals("saved_by") || n.equals("saved-by") || n.equals("psln")
                || FOUR_LETTERS.matcher(n).matches();
    }

    /**
     * Returns {@code text} with every Instagram URL's tracking params removed,
     * or {@code null} if nothing changed. Non-tracking params (e.g. {@code img_index})
     * are preserved; fragments are kept.
     */
    public static String strip(String text) {
        if (text == null) return null;
        // This case-insensitive precheck skips the regex when no Instagram link can match.
        if (!text.toLowerCase(Locale.ROOT).contains("instagram.com/")) return null;
        Matcher m = IG_URL.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        boolean changed = false;
        int last = 0;
        while (m.find()) {
            String url = m.group();
            String cleaned = stripUrl(url);
            sb.append(text, last, m.start()).append(cleaned);
            last = m.end();
            if (!cleaned.equals(url)) changed = true;
        }
        // Unchanged input returns null, so callers can tell a no-op apart from a rewrite.
        if (!changed) return null;
        sb.append(text, last, text.length());
        return sb.toString();
    }

    private static String stripUrl(String url) {
        int q = url.indexOf('?');
        if (q < 0) return url; // no query → already clean

        // The fragment is searched for only after the '?', and it is kept verbatim after the
        // rebuilt query.
        int fragIdx = url.indexOf('#', q);
        String base = url.substring(0, q);
        String query = fragIdx >= 0 ? url.substring(q + 1, fragIdx) : url.substring(q + 1);
        String fragment = fragIdx >= 0 ? url.substring(fragIdx) : "";

        StringBuilder kept = new StringBuilder();
        boolean removed = false;
        for (String param : query.split("&")) {
            // Empty pieces from "&&" or a trailing '&' are dropped, which only shows in the output
            // when some other param is also removed.
            if (param.isEmpty()) continue;
            int eq = param.indexOf('=');
            String key = eq >= 0 ? param.substring(0, eq) : param;
            if (isTrackingParam(key)) {
                removed = true;
            } else {
                if (kept.length() > 0) kept.append('&');
                kept.append(param);
            }
        }
        if (!removed) return url;

        StringBuilder out = new StringBuilder(base);
        // If every param was tracking, the '?' goes too: "x/?igsh=a#top" becomes "x/#top".
        if (kept.length() > 0) out.append('?').append(kept);
        out.append(fragment);
        return out.toString();
    }

}
