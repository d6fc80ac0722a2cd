/*
 * Decides which pushed preference values may replace the receiving side's values. select goes
 * through the incoming map and keeps only Boolean, Integer or String settings whose key has no
 * "__" prefix and is not in EXCLUDED. It then skips any value equal to the current one. Finally it
 * compares three Long stamps: the local edit stamp from the existing map, and the source and
 * applied stamps from the incoming map. A stamp that is missing or not a Long counts as 0.
 */
package io.github.albenix.instaeclipse2.utils.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Pure merge logic for {@link PrefsSyncProvider}. */
public final class PrefsMerge {
    /** Prefix of the local edit stamp, read from the receiving preferences. */
    static final String TS = "__ts_";
    /** Prefixes of the stamps carried by an incoming push. */
    static final String IG_TS = "__igts_";
    static final String APPLIED = "__applied_";

    /**
     * These keys are never taken from a push, even when their value type would qualify.
     */
    static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList(
        "lockDirectPasscode", "lockDirectSalt", "ie_nonce", "pathJustSetLocally"));

    private PrefsMerge() {}

    public static boolean isSharedSetting(String key, Object value) {
        return key != null && !key.startsWith("__") && !EXCLUDED.contains(key)
            && (value instanceof Boolean || value instanceof Integer || value instanceof String);
    }

    public static boolean isSharedStamp(String key, Object value) {
        return key != null && value instanceof Long && (key.startsWith(IG_TS) || key.startsWith(APPLIED));
    }

    /**
     * The result keeps the iteration order of incoming. A null incoming map gives an empty result,
     * and a null existing map is treated as empty.
     */
    public static Map<String, Object> select(Map<String, ?> incoming, Map<String, ?> existing) {
        Map<String, Object> selected = new LinkedHashMap<>();
        if (incoming == null) return selected;
        for (Map.Entry<String, ?> entry : incoming.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!isSharedSetting(key, value)) continue;
            Object current = existing != null ? existing.get(key) : null;
            // An unchanged value is not selected, so it is not counted as an update. A key with no
            // current value (null) still proceeds.
            if (Objects.equals(current, value)) continue;
            long localUpdate = stamp(existing, TS + key);
            long sourceUpdate = stamp(incoming, IG_TS + key);
            long localApplied = stamp(incoming, APPLIED + key);
            // The local edit wins only when it is strictly newer than both stamps. For example,
            // local 300, source 200, applied 250 skips the value, while local 200, source 200
            // accepts it, since a tie goes to the push. A key never edited locally (stamp 0) is
            // never blocked.
            if (localUpdate > sourceUpdate && localUpdate > localApplied) continue;
            selected.put(key, value);
        }
        return selected;
    }

    private static long stamp(Map<String, ?> map, String key) {
        if (map == null) return 0L;
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }
}
