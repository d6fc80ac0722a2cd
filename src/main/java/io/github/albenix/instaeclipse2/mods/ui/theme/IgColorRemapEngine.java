package io.github.albenix.instaeclipse2.mods.ui.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;

import io.github.albenix.instaeclipse2.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maps the host's own palette colours to a preset's colours. Only exact palette colours change
 * (the alpha of the input is kept), so images, avatars and other content keep theirs.
 */
final class IgColorRemapEngine {

    /** The host's palette per role (RGB), dark mode; row = ThemePreset role. */
    static final int[][] HOST_DARK = {
            {0x000000, 0x0C1014},
            {0x121212, 0x1C1C1C},
            {0x262626, 0x25292E},
            {0x363636, 0x2B3036},
            {0xFFFFFF, 0xF5F5F5, 0xF3F5F7},
            {0xA8A8A8, 0x8E8E8E, 0x737373},
            {0x0095F6, 0x3797F0, 0x4A5DF9, 0x0064E0},
    };
    /** Same for light mode. */
    static final int[][] HOST_LIGHT = {
            {0xFFFFFF},
            {0xFAFAFA, 0xF5F5F5},
            {0xEFEFEF, 0xF0F2F5},
            {0xDBDBDB, 0xDBDFE4},
            {0x000000, 0x262626, 0x0C1014},
            {0x737373, 0x8E8E8E, 0x65676B},
            {0x0095F6, 0x3797F0, 0x4A5DF9, 0x0064E0},
    };
    private static final String MODULE_PACKAGE = "io.github.albenix.instaeclipse2.";

    /** Sorted source RGBs and their targets; replaced whole, so readers never see half a table. */
    private static final class Table {
        final int[] from, to;
        Table(int[] from, int[] to) { this.from = from; this.to = to; }
    }

    private static volatile Table table;
    private static volatile boolean bypassing;
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private IgColorRemapEngine() {}

    static boolean isBypassing() {
        return bypassing;
    }

    /** Set while the host shows the other mode than the preset's, which keeps its stock colours. */
    static void setBypassing(boolean on) {
        bypassing = on;
    }

    static boolean isReady() {
        return table != null;
    }

    static int generation() {
        return GENERATION.get();
    }

    /** The themed colour of {@code argb}, or {@code argb}; remap(remap(c)) == remap(c). */
    static int remap(int argb) {
        Table t = table;
        if (t == null || (argb >>> 24) == 0) return argb;
        int i = Arrays.binarySearch(t.from, argb & 0xFFFFFF);
        return i < 0 ? argb : (argb & 0xFF000000) | t.to[i];
    }

    /** Builds the mapping for {@code preset} from the host palette of the preset's mode. */
    static synchronized void load(ThemePreset preset) {
        int[][] host = preset.light ? HOST_LIGHT : HOST_DARK;
        Map<Integer, Integer> map = new LinkedHashMap<>();
        for (int role = 0; role < host.length; role++) {
            for (int src : host[role]) map.putIfAbsent(src, preset.color(role) & 0xFFFFFF);
        }
        // A target that is itself a source would be mapped again by the next hooked call (a
        // colour passes ColorDrawable's constructor, then setColor, then the draw hook): move it
        // by the smallest step in blue that is no source, so every result is a fixed point.
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            int target = e.getValue();
            for (int d = 1; map.containsKey(target) && !map.get(target).equals(target); d++) {
                target = e.getValue() ^ d;
            }
            e.setValue(target);
        }
        int[] from = new int[map.size()];
        int i = 0;
        for (int k : map.keySet()) from[i++] = k;
        Arrays.sort(from);
        int[] to = new int[from.length];
        for (i = 0; i < from.length; i++) to[i] = map.get(from[i]);
        table = new Table(from, to);
        GENERATION.incrementAndGet();
    }

    static synchronized void clear() {
        table = null;
        GENERATION.incrementAndGet();
    }

    /** True for views of the module's own UI (its dialogs and toasts), which keep their colours. */
    static boolean isModuleUiView(View v) {
        int depth = 0;
        for (View w = v; w != null && depth++ < 64; ) {
            if (w.getTag(R.id.tag_module_dialog_root) != null
                    || w.getClass().getName().startsWith(MODULE_PACKAGE)) return true;
            ViewParent p = w.getParent();
            w = p instanceof View ? (View) p : null;
        }
        Context c = v != null ? v.getContext() : null;
        for (depth = 0; c != null && depth++ < 16; ) {
            if (c.getClass().getName().startsWith(MODULE_PACKAGE)) return true;
            c = c instanceof ContextWrapper ? ((ContextWrapper) c).getBaseContext() : null;
        }
        return false;
    }
}
