package io.github.albenix.instaeclipse2.utils.core;

import android.app.AndroidAppHelper;
import android.content.Context;
import android.content.SharedPreferences;

import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Loads and saves {@link FeatureFlags} in the host's "eclipse2_prefs" file (the file CompanionSync
 * merges companion edits into). The key of each setting is its field name.
 */
public final class SettingsManager {
    static final String PREFS = "eclipse2_prefs";

    private static volatile Context appContext;
    /** Each setting's value after the last load or save; saveAllFlags writes only those that differ. */
    private static final Map<String, Object> held = new HashMap<>();

    private SettingsManager() {}

    /** Reads every setting present in the file into FeatureFlags; absent keys keep their value. */
    public static void loadAllFlags(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = app;
        Map<String, ?> stored = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        int loaded = 0;
        for (Field f : settingFields()) {
            Object v = stored.get(f.getName());
            try {
                if (f.getType() == boolean.class && v instanceof Boolean) f.setBoolean(null, (Boolean) v);
                else if (f.getType() == int.class && v instanceof Integer) f.setInt(null, (Integer) v);
                else if (f.getType() == String.class && v instanceof String) f.set(null, v);
                else continue;
                loaded++;
            } catch (IllegalAccessException ignored) {
            }
        }
        synchronized (held) {
            held.clear();
            for (Field f : settingFields()) {
                try {
                    held.put(f.getName(), f.get(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        ModuleLog.line("(IE) Settings: loaded " + loaded + " setting(s)");
    }

    /**
     * Writes back the FeatureFlags changed since the last load or save, stamps each such key
     * "__igts_&lt;key&gt;" with the time so a later companion pull does not undo it, and pushes the
     * edit to the companion.
     */
    public static void saveAllFlags() {
        Context context = appContext != null ? appContext : AndroidAppHelper.currentApplication();
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        long now = System.currentTimeMillis();
        int changed = 0;
        for (Field f : settingFields()) {
            Object value;
            try {
                value = f.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            synchronized (held) {
                if (value == null || Objects.equals(value, held.put(f.getName(), value))) continue;
            }
            if (value instanceof Boolean) edit.putBoolean(f.getName(), (Boolean) value);
            else if (value instanceof Integer) edit.putInt(f.getName(), (Integer) value);
            else edit.putString(f.getName(), (String) value);
            edit.putLong(CompanionSync.IG_TS + f.getName(), now);
            changed++;
        }
        if (changed == 0) return;
        edit.commit();
        CompanionSync.pushAsync(context);
    }

    /** The public static, non-final boolean, int and String fields of FeatureFlags. */
    private static List<Field> settingFields() {
        List<Field> out = new ArrayList<>();
        for (Field f : FeatureFlags.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isPublic(m) || !Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            Class<?> t = f.getType();
            if (t == boolean.class || t == int.class || t == String.class) out.add(f);
        }
        return out;
    }
}
