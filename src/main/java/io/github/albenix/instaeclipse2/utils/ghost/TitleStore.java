package io.github.albenix.instaeclipse2.utils.ghost;

import android.app.AndroidAppHelper;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A small map of key → display title kept in one of the host's private preference files, mirrored
 * in memory so that per-row checks never touch storage.
 */
final class TitleStore {
    private final String file;
    /** Immutable copy of the file for the Application it was read in; replaced on every write. */
    private volatile Memory memory;

    TitleStore(String file) {
        this.file = file;
    }

    /** The stored entries; empty before the host has an Application. Never null, read-only. */
    Map<String, String> entries() {
        Application app = AndroidAppHelper.currentApplication();
        Memory current = memory;
        // Keyed by the Application: a new process state (another Application) reads the file again.
        if (current != null && current.app == app) return current.entries;
        synchronized (this) {
            current = memory;
            if (current != null && current.app == app) return current.entries;
            Map<String, String> read = new HashMap<>();
            if (app != null) {
                try {
                    for (Map.Entry<String, ?> e : prefs(app).getAll().entrySet()) {
                        if (e.getValue() instanceof String) read.put(e.getKey(), (String) e.getValue());
                    }
                } catch (RuntimeException ignored) {
                    // An unreadable file counts as empty; the next write replaces it.
                }
            }
            memory = new Memory(app, Collections.unmodifiableMap(read));
            return memory.entries;
        }
    }

    /** Stores or removes one key; false when there is no Application yet or the write fails. */
    synchronized boolean put(String key, String title, boolean present) {
        Application app = AndroidAppHelper.currentApplication();
        if (app == null) return false;
        Map<String, String> next = new HashMap<>(entries());
        try {
            SharedPreferences.Editor edit = prefs(app).edit();
            if (present) edit.putString(key, title == null ? "" : title.trim());
            else edit.remove(key);
            if (!edit.commit()) return false;
        } catch (RuntimeException e) {
            return false;
        }
        if (present) next.put(key, title == null ? "" : title.trim());
        else next.remove(key);
        memory = new Memory(app, Collections.unmodifiableMap(next));
        return true;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static final class Memory {
        final Application app;
        final Map<String, String> entries;

        Memory(Application app, Map<String, String> entries) {
            this.app = app;
            this.entries = entries;
        }
    }
}
