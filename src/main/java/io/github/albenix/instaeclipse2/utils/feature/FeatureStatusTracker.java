/*
 * Tracks, per feature name, whether a feature is enabled, whether its hooks resolved and which
 * label resource names it, for a status list. features holds only enabled or broken features,
 * mapped to whether they are hooked, while hooked and broken are separate sets. Calls may come in
 * either order: setEnabled before setHooked stores false and setHooked later flips it to true,
 * while setHooked first makes setEnabled store true at once.
 */
package io.github.albenix.instaeclipse2.utils.feature;

import android.content.Context;

import io.github.albenix.instaeclipse2.utils.i18n.I18n;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FeatureStatusTracker {
    private static final Map<String, Boolean> features = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, Integer> labels = Collections.synchronizedMap(new HashMap<>());
    private static final Set<String> hooked = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> broken = Collections.synchronizedSet(new HashSet<>());

    /**
     * Synchronized with setHooked, so a hook landing between the contains check and the put can't
     * be lost.
     */
    public static synchronized void setEnabled(String featureName, int labelRes) {
        features.put(featureName, hooked.contains(featureName));
        labels.put(featureName, labelRes);
    }

    /**
     * Records that a feature is enabled but its hooks couldn't be resolved. The label is kept,
     * while {@link #features} holds {@code false} for it until {@link #setHooked} is called.
     */
    public static void setBroken(String featureName, int labelRes) {
        broken.add(featureName);
        labels.put(featureName, labelRes);
        features.put(featureName, false);
    }

    /** Records {@code featureName} as broken without attaching a label. */
    public static void setBroken(String featureName) {
        broken.add(featureName);
        features.put(featureName, false);
    }

    /**
     * A feature marked broken again after setHooked still counts as not broken, because hooked
     * wins.
     */
    public static boolean isBroken(String featureName) { return broken.contains(featureName) && !hooked.contains(featureName); }

    /**
     * Leaves hooked and broken untouched, so enabling the feature again picks up the earlier hook
     * result.
     */
    public static void setDisabled(String featureName) {
        features.remove(featureName);
        labels.remove(featureName);
    }

    public static synchronized void setHooked(String featureName) {
        hooked.add(featureName);
        broken.remove(featureName);
        if (features.containsKey(featureName)) features.put(featureName, true);
    }

    public static String getLabel(Context context, String featureName) {
        Integer labelRes = labels.get(featureName);
        return labelRes != null ? I18n.t(context, labelRes) : featureName;
    }
    /**
     * Returns the live synchronized map, so callers that iterate it must synchronize on it.
     */
    public static Map<String, Boolean> getStatus() { return features; }
    public static boolean hasEnabledFeatures() { return !features.isEmpty(); }
}
