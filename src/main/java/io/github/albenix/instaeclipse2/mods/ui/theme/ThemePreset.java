package io.github.albenix.instaeclipse2.mods.ui.theme;

/**
 * One colour theme for the host in one mode (dark or light): the colour of each role the host's
 * own palette is remapped to.
 */
public final class ThemePreset {
    public static final int BACKGROUND = 0, SURFACE = 1, ELEVATED = 2, SEPARATOR = 3, TEXT = 4,
            TEXT_SECONDARY = 5, ACCENT = 6, ROLES = 7;

    /** The id it was asked for: a base id, or base + 100 for the light variant. */
    public final int id;
    /** Index of its name in R.array.theme_preset_names. */
    public final int nameIndex;
    public final boolean light;
    /** ARGB per role, indexed by the role constants. */
    final int[] colors;

    ThemePreset(int id, int nameIndex, boolean light, int[] colors) {
        this.id = id;
        this.nameIndex = nameIndex;
        this.light = light;
        this.colors = colors;
    }

    public int color(int role) {
        return colors[role];
    }
}
