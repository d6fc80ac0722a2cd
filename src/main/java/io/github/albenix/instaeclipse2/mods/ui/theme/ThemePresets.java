package io.github.albenix.instaeclipse2.mods.ui.theme;

/**
 * The theme catalog. Preset {@code n} (1..{@link #COUNT}) is dark; {@code n + 100} is the same
 * preset for the host's light mode. Each preset is drawn from a hue and a saturation, so both
 * variants keep one character.
 */
public final class ThemePresets {

    /** {hue°, saturation %, accent hue°}, row n-1 = preset n; names in the same order in
     *  R.array.theme_preset_names. */
    private static final int[][] CATALOG = {
            {230, 35, 225}, {205, 55, 200}, {140, 35, 145}, {20, 60, 25}, {340, 50, 340},
            {265, 45, 265}, {160, 45, 160}, {40, 70, 38}, {215, 15, 210}, {355, 65, 355},
            {180, 50, 180}, {290, 35, 290}, {35, 30, 30}, {220, 25, 210}, {25, 30, 28},
            {260, 55, 265}, {75, 35, 80}, {10, 70, 10}, {195, 70, 195}, {0, 0, 210},
            {150, 60, 150}, {25, 80, 22}, {240, 50, 240}, {345, 70, 345}, {90, 55, 90},
            {200, 20, 200}, {300, 50, 300}, {20, 45, 20}, {170, 60, 165}, {0, 60, 0},
    };
    public static final int COUNT = CATALOG.length;

    private ThemePresets() {}

    /** True for the light variants (ids whose hundreds digit is odd: 101..199, 301..). */
    public static boolean isLightPreset(int presetId) {
        return presetId > 0 && (presetId / 100) % 2 == 1;
    }

    /**
     * The preset for {@code presetId}, or null for ids ≤ 0 (no theme). Every positive id gives a
     * preset: ids past the catalog wrap onto it, so a stored choice from a longer catalog still
     * themes.
     */
    public static ThemePreset getById(int presetId) {
        if (presetId <= 0) return null;
        int base = presetId % 100;
        int index = Math.floorMod(base - 1, COUNT);
        int[] row = CATALOG[index];
        boolean light = isLightPreset(presetId);
        return new ThemePreset(presetId, index, light, palette(row[0], row[1] / 100f, row[2], light));
    }

    private static int[] palette(float h, float s, float accentHue, boolean light) {
        int[] c = new int[ThemePreset.ROLES];
        float accentSat = Math.max(0.55f, s);
        if (light) {
            c[ThemePreset.BACKGROUND] = hsl(h, s * 0.6f, 0.98f);
            c[ThemePreset.SURFACE] = hsl(h, s * 0.5f, 0.955f);
            c[ThemePreset.ELEVATED] = hsl(h, s * 0.5f, 0.92f);
            c[ThemePreset.SEPARATOR] = hsl(h, s * 0.35f, 0.85f);
            c[ThemePreset.TEXT] = hsl(h, s * 0.4f, 0.10f);
            c[ThemePreset.TEXT_SECONDARY] = hsl(h, s * 0.2f, 0.42f);
            c[ThemePreset.ACCENT] = hsl(accentHue, accentSat, 0.45f);
        } else {
            c[ThemePreset.BACKGROUND] = hsl(h, s * 0.6f, 0.07f);
            c[ThemePreset.SURFACE] = hsl(h, s * 0.6f, 0.10f);
            c[ThemePreset.ELEVATED] = hsl(h, s * 0.5f, 0.16f);
            c[ThemePreset.SEPARATOR] = hsl(h, s * 0.4f, 0.22f);
            c[ThemePreset.TEXT] = hsl(h, s * 0.25f, 0.95f);
            c[ThemePreset.TEXT_SECONDARY] = hsl(h, 0.15f, 0.68f);
            c[ThemePreset.ACCENT] = hsl(accentHue, accentSat, 0.62f);
        }
        return c;
    }

    /** Opaque ARGB from hue (degrees), saturation and lightness (0..1). */
    static int hsl(float h, float s, float l) {
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        float p = 2 * l - q;
        float hk = (h % 360f) / 360f;
        int r = channel(p, q, hk + 1f / 3), g = channel(p, q, hk), b = channel(p, q, hk - 1f / 3);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int channel(float p, float q, float t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        float v;
        if (t < 1f / 6) v = p + (q - p) * 6 * t;
        else if (t < 0.5f) v = q;
        else if (t < 2f / 3) v = p + (q - p) * (2f / 3 - t) * 6;
        else v = p;
        return Math.round(Math.max(0, Math.min(1, v)) * 255);
    }
}
