package io.github.albenix.instaeclipse2.utils.users;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshots of the own account's followers, kept in the host's private files (one file per own
 * account id), and the unfollow / new-follower events found between two snapshots.
 */
public final class FollowersHistory {
    static final String LOST = "lost";
    static final String GAINED = "gained";
    /** The dialog lists the newest 300; older events are dropped past this so the file stays small. */
    static final int MAX_EVENTS = 1000;
    private static final String DIR = "ie_followers_history";

    private FollowersHistory() {}

    public static final class State {
        /** Time of the last saved snapshot; 0 = none yet. */
        public long lastCheck;
        /** id → {username, fullName} of the last snapshot. */
        public Map<String, String[]> users = new LinkedHashMap<>();
        /** Newest first. */
        public List<Event> events = new ArrayList<>();
    }

    public static final class Result {
        /** The events this comparison found (empty on the first run). */
        public List<Event> added = new ArrayList<>();
        public boolean first;
        public int count;
        public long previousCheck;
    }

    public static final class Event {
        /** "lost" (stopped following) or "gained" (new follower). */
        public String type, id, username, fullName;
        public long ts;
    }

    /** The stored state, or an empty one when nothing readable is stored. */
    public static synchronized State load(Context ctx, String ownUserId) {
        State st = new State();
        try {
            File f = file(ctx, ownUserId);
            if (!f.isFile()) return st;
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONObject users = o.getJSONObject("users");
            Map<String, String[]> read = new LinkedHashMap<>();
            for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONArray a = users.getJSONArray(id);
                read.put(id, new String[]{str(a, 0), str(a, 1)});
            }
            List<Event> events = new ArrayList<>();
            JSONArray ev = o.getJSONArray("events");
            for (int i = 0; i < ev.length(); i++) {
                JSONObject e = ev.getJSONObject(i);
                Event x = new Event();
                x.type = e.optString("type", LOST);
                x.id = e.isNull("id") ? null : e.optString("id");
                x.username = e.isNull("username") ? null : e.optString("username");
                x.fullName = e.isNull("fullName") ? null : e.optString("fullName");
                x.ts = e.optLong("ts");
                events.add(x);
            }
            st.users = read;
            st.events = events;
            st.lastCheck = o.getLong("lastCheck");
        } catch (Throwable corrupt) {
            // A damaged file counts as no history: the next check starts over as a first run.
            return new State();
        }
        return st;
    }

    /**
     * Compares {@code currentById} (id → {username, fullName}) with the stored snapshot, records
     * the differences in {@code st} and makes the current list the new snapshot.
     */
    public static Result apply(State st, Map<String, String[]> currentById, long nowMs) {
        Result r = new Result();
        r.count = currentById.size();
        r.previousCheck = st.lastCheck;
        r.first = st.lastCheck == 0;
        if (!r.first) {
            for (Map.Entry<String, String[]> e : st.users.entrySet()) {
                if (!currentById.containsKey(e.getKey())) r.added.add(event(LOST, e.getKey(), e.getValue(), nowMs));
            }
            for (Map.Entry<String, String[]> e : currentById.entrySet()) {
                if (!st.users.containsKey(e.getKey())) r.added.add(event(GAINED, e.getKey(), e.getValue(), nowMs));
            }
            st.events.addAll(0, r.added);
            while (st.events.size() > MAX_EVENTS) st.events.remove(st.events.size() - 1);
        }
        st.users = new LinkedHashMap<>(currentById);
        st.lastCheck = nowMs;
        return r;
    }

    /** Stores {@code st}; throws (unchecked) when the file cannot be written. */
    public static synchronized void save(Context ctx, String ownUserId, State st) {
        try {
            JSONObject users = new JSONObject();
            for (Map.Entry<String, String[]> e : st.users.entrySet()) {
                String[] v = e.getValue();
                users.put(e.getKey(), new JSONArray().put(nul(orNull(v, 0))).put(nul(orNull(v, 1))));
            }
            JSONArray events = new JSONArray();
            for (Event e : st.events) {
                events.put(new JSONObject().put("type", e.type).put("id", nul(e.id))
                        .put("username", nul(e.username)).put("fullName", nul(e.fullName)).put("ts", e.ts));
            }
            String json = new JSONObject().put("lastCheck", st.lastCheck).put("users", users)
                    .put("events", events).toString();
            File f = file(ctx, ownUserId);
            File dir = f.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            // Written beside and renamed over, so a crash mid-write never leaves half a snapshot.
            File tmp = new File(dir, f.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(f)) throw new IOException("cannot replace " + f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the stored snapshot and events of this account. */
    public static synchronized void clear(Context ctx, String ownUserId) {
        file(ctx, ownUserId).delete();
    }

    private static File file(Context ctx, String ownUserId) {
        // The id comes from the host's session token; anything but id characters is replaced so
        // it can never name a path outside the folder.
        String safe = String.valueOf(ownUserId).replaceAll("[^A-Za-z0-9_]", "_");
        return new File(new File(ctx.getFilesDir(), DIR), safe + ".json");
    }

    private static Event event(String type, String id, String[] names, long ts) {
        Event e = new Event();
        e.type = type;
        e.id = id;
        e.username = orNull(names, 0);
        e.fullName = orNull(names, 1);
        e.ts = ts;
        return e;
    }

    private static String orNull(String[] a, int i) {
        return a != null && a.length > i ? a[i] : null;
    }

    private static Object nul(String s) {
        return s != null ? s : JSONObject.NULL;
    }

    private static String str(JSONArray a, int i) {
        return a.isNull(i) ? null : a.optString(i);
    }
}
