package io.github.albenix.instaeclipse2.utils.backup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.albenix.instaeclipse2.utils.ipc.ModuleReplies;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns a saved settings backup back into a {@code Map<String,Object>}. Every
 * value is re-validated with {@link ModuleReplies#isPreferenceValue} and the file
 * is never trusted.
 */
public final class SettingsRestore {

    /** Keys that must never be restored from a file. */
    static final Set<String> NEVER_RESTORED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "lockDirectPasscode",
            "lockDirectSalt",
            "downloaderCustomUri",
            "downloaderCustomPath",
            "customFontPath",
            "customEmojiPath")));

    private SettingsRestore() {}

    /**
     * Parse {@code json} (a whole backup or the bare settings map) into a clean
     * settings map. Throws {@link IllegalArgumentException} when it is not valid
     * JSON or not a JSON object.
     */
    public static Map<String, Object> parse(String json) {
        JsonElement top;
        try {
            // A null input is parsed like empty text, and either way it ends in
            // IllegalArgumentException, from the catch below or from the object check.
            top = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a settings backup", e);
        }
        if (top == null || !top.isJsonObject()) {
            throw new IllegalArgumentException("Not a settings backup");
        }
        JsonObject root = top.getAsJsonObject();
        JsonObject settings = root;
        // Only an object-valued "settings" field is unwrapped. Otherwise the root itself is read
        // as the settings map, so a bare map also restores, and a non-object "settings" entry is
        // just skipped below.
        if (root.has("settings") && root.get("settings").isJsonObject()) {
            settings = root.getAsJsonObject("settings");
        }

        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            String key = e.getKey();
            // Blocked keys are dropped before any type check, whatever their value.
            if (NEVER_RESTORED.contains(key)) continue;
            // Arrays, objects and JSON null are skipped, not rejected, so the rest of the file
            // still restores.
            if (!e.getValue().isJsonPrimitive()) continue;

            Object coerced = typed(key, e.getValue().getAsJsonPrimitive());
            if (coerced != null) out.put(key, coerced);
        }
        return out;
    }

    /**
     * Coerce one primitive to the type {@link ModuleReplies#isPreferenceValue} accepts:
     * booleans stay booleans, whole numbers become Integers, everything else Strings.
     * Returns {@code null} for anything invalid so it is dropped.
     */
    private static Object typed(String key, JsonPrimitive p) {
        if (p.isBoolean()) {
            Boolean b = p.getAsBoolean();
            return ModuleReplies.isPreferenceValue(key, b) ? b : null;
        }
        if (p.isNumber()) {
            try {
                // intValueExact accepts 3.0 or 1e3 (giving 3 and 1000) but throws for 2.5 or
                // 3000000000.
                Integer i = new BigDecimal(p.getAsString()).intValueExact();
                if (ModuleReplies.isPreferenceValue(key, i)) return i;
            } catch (ArithmeticException | NumberFormatException ignored) {
            }
            // Falls back to the number's text so a setting stored as a String with a numeric value
            // still restores.
            String s = p.getAsString();
            return ModuleReplies.isPreferenceValue(key, s) ? s : null;
        }
        // JSON strings stay Strings; "5" is never turned into an Integer.
        String s = p.getAsString();
        return ModuleReplies.isPreferenceValue(key, s) ? s : null;
    }

    /** The reload broadcast matching this value's type. */
    public static String actionFor(Object value) {
        if (value instanceof Integer) return "io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_INT";
        if (value instanceof String) return "io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_STRING";
        // Booleans and any other type share the generic action.
        return "io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF";
    }
}
