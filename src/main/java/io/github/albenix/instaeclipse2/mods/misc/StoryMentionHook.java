package io.github.albenix.instaeclipse2.mods.misc;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Finds what a story-viewer handler is about: a Context to show UI with, and the story's Media.
 */
final class StoryMentionHook {

    static final String MEDIA = "com.instagram.feed.media.Media";
    /** The story's Media sits a few holders below the handler; deeper walks only cost time. */
    private static final int MAX_DEPTH = 4;
    /** Feeds can hold long lists; the current item is near the front. */
    private static final int MAX_ITEMS = 64;

    private StoryMentionHook() {}

    /**
     * A Context reachable from {@code o}: itself, a View's, a Fragment's (getContext), or one held
     * in a field of it; null when none.
     */
    static Context findContext(Object o) {
        Context c = direct(o);
        if (c != null || o == null || !isHostModel(o.getClass().getName())) return c;
        for (Class<?> k = o.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    c = direct(f.get(o));
                    if (c != null) return c;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static Context direct(Object o) {
        if (o instanceof Context) return (Context) o;
        if (o instanceof View) return ((View) o).getContext();
        if (o == null) return null;
        for (Class<?> k = o.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            if (!k.getName().equals("androidx.fragment.app.Fragment")) continue;
            try {
                Method m = k.getMethod("getContext");
                Object c = m.invoke(o);
                return c instanceof Context ? (Context) c : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The first {@code Media} reachable from {@code root} through fields of host model objects,
     * collections, maps and arrays, at most {@link #MAX_DEPTH} steps below {@code depth} 0;
     * {@code visited} (an identity set) is shared across calls so nothing is walked twice.
     */
    static Object findMediaInGraph(Object root, int depth, Set<Object> visited) {
        if (root == null || depth > MAX_DEPTH) return null;
        Class<?> cls = root.getClass();
        if (cls.getName().equals(MEDIA)) return root;
        if (root instanceof CharSequence || root instanceof Number || root instanceof Boolean
                || cls.isEnum() || root instanceof Context || root instanceof View) return null;
        if (!visited.add(root)) return null;
        if (root instanceof Collection) {
            int n = 0;
            for (Object e : (Collection<?>) root) {
                if (n++ >= MAX_ITEMS) break;
                Object m = findMediaInGraph(e, depth + 1, visited);
                if (m != null) return m;
            }
            return null;
        }
        if (root instanceof Map) return findMediaInGraph(((Map<?, ?>) root).values(), depth, visited);
        if (cls.isArray()) {
            if (cls.getComponentType().isPrimitive()) return null;
            for (int i = 0, n = Math.min(Array.getLength(root), MAX_ITEMS); i < n; i++) {
                Object m = findMediaInGraph(Array.get(root, i), depth + 1, visited);
                if (m != null) return m;
            }
            return null;
        }
        // Only the host's own objects are opened; framework and library internals hold no Media.
        if (!isHostModel(cls.getName())) return null;
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object m = findMediaInGraph(f.get(root), depth + 1, visited);
                    if (m != null) return m;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static boolean isHostModel(String name) {
        return name.startsWith("X.") || name.startsWith("com.instagram.") || name.startsWith("com.facebook.");
    }
}
