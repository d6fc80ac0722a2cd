package io.github.albenix.instaeclipse2.utils.core;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Reads the host's data models by their JSON property names.
 *
 * <p>Many host models keep their properties in one store and hand them out through a single
 * obfuscated method taking the property name's {@code String.hashCode()} (the same number the
 * generated getters use, see SelectedMediaAdapter). That method, the "hashed accessor", is found
 * by its shape: an instance method of the model's own classes with one {@code int} parameter
 * returning {@code Object}. Where a model has a plain getter instead, {@link #ensure} finds it with
 * DexKit (a zero-argument method using the name or its hash), and public getters named after the
 * property ({@code getFollowedBy}, {@code isFollowedBy}, {@code followed_by}) are the last resort.
 */
public final class IgModels {
    /** The host's user model. Stays the same across the builds this module supports. */
    private static final String USER_CLASS = "com.instagram.user.model.User";
    /** User properties whose getters ensure() looks up, for UserUtils and friends. */
    private static final String[] USER_PROPERTIES = {"username"};
    /** Classes of the platform and libraries are never host models (a List has get(int) too). */
    private static final String[] PLATFORM = {"java.", "javax.", "android.", "androidx.", "kotlin.", "dalvik."};

    /** Per model class: its hashed accessor, or empty when it has none. */
    private static final Map<Class<?>, Optional<Method>> ACCESSORS = new ConcurrentHashMap<>();
    /** "declaring class name#property" → getter found by ensure(). */
    private static final Map<String, Method> GETTERS = new ConcurrentHashMap<>();
    /** "class name#property" → public getter found by name, or empty. */
    private static final Map<String, Optional<Method>> NAMED = new ConcurrentHashMap<>();

    private static ClassLoader ensuredLoader;
    private static boolean searched;

    private IgModels() {}

    /**
     * Finds the user model's accessor and, with a bridge, its getters. Idempotent: repeats for the
     * same class loader return at once, except that a first call without a bridge lets a later one
     * with a bridge still search.
     */
    public static synchronized void ensure(DexKitBridge bridge, ClassLoader cl) {
        if (cl == null || (cl == ensuredLoader && (searched || bridge == null))) return;
        if (cl != ensuredLoader) {
            ensuredLoader = cl;
            searched = false;
        }
        Class<?> user = userClass(cl);
        if (user == null) {
            ModuleLog.line("(IE|Models) ⚠️ user model " + USER_CLASS + " not found");
            return;
        }
        int found = 0;
        if (bridge != null) {
            searched = true;
            for (String property : USER_PROPERTIES) {
                Method getter = findGetter(bridge, cl, user, property);
                if (getter != null) {
                    GETTERS.put(user.getName() + "#" + property, getter);
                    found++;
                }
            }
        }
        ModuleLog.line("(IE|Models) user model ready: hashed=" + (accessor(user) != null)
                + " getters=" + found);
    }

    /** Dotted name of the host's user model; never null, also before ensure(). */
    public static String userClassName() {
        return USER_CLASS;
    }

    public static Class<?> userClass(ClassLoader cl) {
        try {
            return Class.forName(USER_CLASS, false, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isUserClass(String className) {
        return USER_CLASS.equals(className);
    }

    /** The hashed property accessor of a model class (a Method), or null when it has none. */
    public static Object accessor(Class<?> modelClass) {
        if (modelClass == null) return null;
        return ACCESSORS.computeIfAbsent(modelClass, c -> Optional.ofNullable(findAccessor(c))).orElse(null);
    }

    /** Whether read() can go through a known accessor or getter of this model. */
    public static boolean readable(Object model) {
        if (model == null) return false;
        if (accessor(model.getClass()) != null) return true;
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (String property : USER_PROPERTIES) {
                if (GETTERS.containsKey(c.getName() + "#" + property)) return true;
            }
        }
        return false;
    }

    /**
     * The property named by its JSON name, or null when the model is null, has no such property
     * or the read fails. Null-safe, so reads can be nested.
     */
    public static Object read(Object model, String property) {
        if (model == null || property == null) return null;
        try {
            Class<?> type = model.getClass();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                Method getter = GETTERS.get(c.getName() + "#" + property);
                if (getter != null) return getter.invoke(model);
            }
            Method accessor = (Method) accessor(type);
            if (accessor != null) {
                Object value = accessor.invoke(model, property.hashCode());
                if (value != null) return value;
            }
            Method named = NAMED.computeIfAbsent(type.getName() + "#" + property,
                    k -> Optional.ofNullable(namedGetter(type, property))).orElse(null);
            return named != null ? named.invoke(model) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** A list property, or null when it is missing or not a collection. */
    public static List<?> readList(Object model, String property) {
        Object value = read(model, property);
        if (value instanceof List) return (List<?>) value;
        if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
        return null;
    }

    private static Method findAccessor(Class<?> type) {
        Method nearest = null;
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> c = type; c != null && c != Object.class && !platform(c); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.isSynthetic() || m.getReturnType() != Object.class) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 1 || p[0] != int.class) continue;
                if (nearest == null) nearest = m;
                names.add(m.getName());
            }
        }
        // Overrides of one method share its name; two different ones leave it unclear which
        // takes the property hash, so none is used.
        if (nearest == null || names.size() != 1) return null;
        nearest.setAccessible(true);
        return nearest;
    }

    private static boolean platform(Class<?> c) {
        String name = c.getName();
        for (String prefix : PLATFORM) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** getFollowedBy / isFollowedBy / followedBy / followed_by, public and without parameters. */
    private static Method namedGetter(Class<?> type, String property) {
        if (platform(type)) return null;
        StringBuilder camel = new StringBuilder();
        boolean upper = true;
        for (char ch : property.toCharArray()) {
            if (ch == '_') { upper = true; continue; }
            camel.append(upper ? Character.toUpperCase(ch) : ch);
            upper = false;
        }
        String cap = camel.toString();
        String lower = cap.isEmpty() ? cap : Character.toLowerCase(cap.charAt(0)) + cap.substring(1);
        for (String name : new String[] {"get" + cap, "is" + cap, lower, property}) {
            try {
                Method m = type.getMethod(name);
                if (!Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class
                        && m.getDeclaringClass() != Object.class) return m;
            } catch (NoSuchMethodException ignored) {
                // next spelling
            }
        }
        return null;
    }

    /** The one zero-argument getter of user that uses the property name or its hash, or null. */
    private static Method findGetter(DexKitBridge bridge, ClassLoader cl, Class<?> user, String property) {
        Set<Method> matches = new LinkedHashSet<>();
        for (int pass = 0; pass < 2; pass++) {
            try {
                MethodMatcher matcher = MethodMatcher.create().declaredClass(user.getName()).paramCount(0);
                if (pass == 0) matcher.usingEqStrings(List.of(property));
                else matcher.usingNumbers(property.hashCode());
                for (MethodData data : bridge.findMethod(FindMethod.create().matcher(matcher))) {
                    if (data.getName().startsWith("<") || Modifier.isStatic(data.getModifiers())
                            || "void".equals(data.getReturnTypeName())) continue;
                    matches.add(data.getMethodInstance(cl));
                }
            } catch (Throwable t) {
                ModuleLog.line("(IE|Models) getter " + property + ": " + t);
                return null;
            }
        }
        if (matches.size() != 1) return null;
        Method m = matches.iterator().next();
        m.setAccessible(true);
        return m;
    }
}
