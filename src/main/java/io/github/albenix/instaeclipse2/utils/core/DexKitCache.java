package io.github.albenix.instaeclipse2.utils.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import io.github.albenix.instaeclipse2.BuildConfig;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps what DexKit found in the host's code, so later starts skip the search. Stored in a prefs
 * file of the host's private storage, stamped with the host's version (and this module's build,
 * since a new module may search differently). After either changes the old entries are dropped
 * and the cache reads as invalid until something is saved again.
 *
 * <p>A method is stored as {@code class#name(param,param)} with {@link Class#getName()} type
 * names; a list as such lines joined by newlines, in the order given. Nothing here throws: an
 * uninitialised cache is invalid, ignores saves and finds nothing.
 */
public final class DexKitCache {
    private static final String FILE = "ie_dexkit_cache";
    private static final String STAMP = "__stamp";
    private static final String METHOD = "m:";
    private static final String METHODS = "l:";
    private static final String STRING = "s:";

    private static volatile SharedPreferences prefs;
    private static volatile String stamp;

    private DexKitCache() {}

    /** Opens the cache for the host ctx belongs to; entries of another host version are dropped. */
    public static synchronized void init(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String current = pi.getLongVersionCode() + "/" + pi.versionName + "/" + BuildConfig.VERSION_CODE;
            SharedPreferences p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            String stored = p.getString(STAMP, null);
            if (stored != null && !stored.equals(current)) {
                p.edit().clear().commit();
                ModuleLog.line("(IE|DexKitCache) host changed (" + stored + " → " + current + "), cache cleared");
            }
            stamp = current;
            prefs = p;
        } catch (Throwable t) {
            prefs = null;
            ModuleLog.line("(IE|DexKitCache) ⚠️ unavailable: " + t);
        }
    }

    /** True when the stored entries were saved by this host version and module build. */
    public static boolean isCacheValid() {
        SharedPreferences p = prefs;
        return p != null && stamp.equals(p.getString(STAMP, null));
    }

    public static Method loadMethod(String key, ClassLoader cl) {
        String line = get(METHOD + key);
        if (line == null) return null;
        try {
            return resolve(line, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void saveMethod(String key, Method m) {
        if (m != null) put(METHOD + key, describe(m));
    }

    /** The saved methods in their saved order; null when absent or when one no longer resolves. */
    public static List<Method> loadMethods(String key, ClassLoader cl) {
        String text = get(METHODS + key);
        if (text == null) return null;
        List<Method> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        try {
            for (String line : text.split("\n")) out.add(resolve(line, cl));
            return out;
        } catch (Throwable t) {
            // Callers read entries by position, so a partly stale list is no list.
            return null;
        }
    }

    public static void saveMethods(String key, List<Method> methods) {
        if (methods == null) return;
        StringBuilder sb = new StringBuilder();
        for (Method m : methods) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(describe(m));
        }
        put(METHODS + key, sb.toString());
    }

    public static String loadString(String key) {
        return get(STRING + key);
    }

    public static void saveString(String key, String value) {
        if (value != null) put(STRING + key, value);
    }

    private static String get(String key) {
        try {
            return isCacheValid() ? prefs.getString(key, null) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static synchronized void put(String key, String value) {
        SharedPreferences p = prefs;
        if (p == null) return;
        try {
            // apply() writes in the background; the hooks that save run during start-up.
            p.edit().putString(STAMP, stamp).putString(key, value).apply();
        } catch (Throwable t) {
            ModuleLog.line("(IE|DexKitCache) ⚠️ save " + key + ": " + t);
        }
    }

    private static String describe(Method m) {
        StringBuilder sb = new StringBuilder(m.getDeclaringClass().getName())
                .append('#').append(m.getName()).append('(');
        Class<?>[] params = m.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(params[i].getName());
        }
        return sb.append(')').toString();
    }

    private static Method resolve(String line, ClassLoader cl) throws Exception {
        int hash = line.indexOf('#');
        int open = line.indexOf('(', hash);
        Class<?> owner = type(line.substring(0, hash), cl);
        String inner = line.substring(open + 1, line.length() - 1);
        String[] names = inner.isEmpty() ? new String[0] : inner.split(",");
        Class<?>[] params = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) params[i] = type(names[i], cl);
        Method m = owner.getDeclaredMethod(line.substring(hash + 1, open), params);
        m.setAccessible(true);
        return m;
    }

    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
            "int", int.class, "long", long.class, "boolean", boolean.class, "byte", byte.class,
            "short", short.class, "char", char.class, "float", float.class, "double", double.class,
            "void", void.class);

    private static Class<?> type(String name, ClassLoader cl) throws ClassNotFoundException {
        Class<?> p = PRIMITIVES.get(name);
        return p != null ? p : Class.forName(name, false, cl);
    }
}
