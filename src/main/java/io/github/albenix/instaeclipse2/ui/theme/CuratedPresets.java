package io.github.albenix.instaeclipse2.ui.theme;

import io.github.albenix.instaeclipse2.mods.ui.theme.ThemePreset;
import io.github.albenix.instaeclipse2.mods.ui.theme.ThemePresets;

import java.util.ArrayList;
import java.util.List;

/**
 * The curated subset of the theme catalog: the base ids in
 * {@link #BASE_IDS} and their +100 counterparts.
 *
 * The currently selected preset is always kept (and is force-included
 * into {@link #forMode}) so a chosen theme never vanishes from a
 * trimmed picker.
 */
public final class CuratedPresets {

    private CuratedPresets() {}

    /** Curated base ids; each also covers its +100 variant. {@link #forMode}
     *  lists presets in this order. */
    static final int[] BASE_IDS = {2, 1, 14, 21, 29, 5, 16, 3};

    /** True for any id whose base (id % 100) is curated.
     *  Non-positive ids are never curated. */
    public static boolean isCurated(int presetId) {
        if (presetId <= 0) return false;
        // Only id % 100 is checked. For example, 114 maps to base 14 and is curated, and 214 also
        // counts.
        int base = presetId % 100;
        for (int b : BASE_IDS) if (b == base) return true;
        return false;
    }

    /**
     * Curated presets for the requested mode (true = light), in
     * {@link #BASE_IDS} order. The currently selected preset is appended
     * even when non-curated, if it matches the mode.
     */
    public static List<ThemePreset> forMode(boolean lightMode, int selectedPresetId) {
        List<ThemePreset> out = new ArrayList<>();
        for (int base : BASE_IDS) {
            // Each base is tried with its +100 variant. Only ids whose light flag matches the mode
            // are kept, so a base and its variant can land in different lists.
            for (int id : new int[]{base, base + 100}) {
                if (ThemePresets.isLightPreset(id) == lightMode) {
                    out.add(ThemePresets.getById(id));
                }
            }
        }
        // Curated ids were already listed if they match the mode. Only a positive, non-curated
        // selection of the same mode is appended, at the end.
        if (selectedPresetId > 0 && !isCurated(selectedPresetId)
                && ThemePresets.isLightPreset(selectedPresetId) == lightMode) {
            out.add(ThemePresets.getById(selectedPresetId));
        }
        return out;
    }

    /**
     * Filter a raw id list to curated ids and non-positive ids, always
     * keeping {@code keepId} (the current selection) in place.
     */
    public static int[] filter(int[] ids, int keepId) {
        List<Integer> out = new ArrayList<>();
        for (int id : ids) {
            // Input order and duplicates are kept. Non-positive ids and keepId pass even when not
            // curated.
            if (id <= 0 || isCurated(id) || id == keepId) out.add(id);
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }
}
