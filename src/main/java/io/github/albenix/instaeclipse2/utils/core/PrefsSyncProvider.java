/*
 * Receives pushed preference values through call with method "push"; the query, insert, update and
 * delete methods do nothing. The caller's uid is checked first, oversized bundles are refused, and
 * the bundle is filtered to shared settings and stamps. Then, under a class-wide lock,
 * PrefsMerge.select compares those entries with the companion cache preferences, and the winners
 * are written with commit. The reply bundle carries the number of values written under "updated".
 */
package io.github.albenix.instaeclipse2.utils.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Receiver for the companion's preference replication.
 *
 * <p>Values pushed by a supported Instagram package are applied unless the receiving side's
 * last local edit is newer than both stamps carried with them (see {@link PrefsMerge#select}).</p>
 */
public class PrefsSyncProvider extends ContentProvider {
    public static final String AUTHORITY = "io.github.exampledev.instaeclipse2.prefsync";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);
    public static final String METHOD_PUSH = "push";
    public static final String RESULT_UPDATED = "updated";

    private static final int MAX_ENTRIES = 2000;

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // An unknown method or missing extras returns null instead of throwing, so the caller gets
        // no count.
        if (!METHOD_PUSH.equals(method) || extras == null) return null;
        Context context = getContext();
        // The caller is checked before any extras are read. An unsupported caller gets a
        // SecurityException, not a null reply.
        if (IpcSecurity.supportedCallerPackage(context, Binder.getCallingUid()) == null) {
            throw new SecurityException("caller is not a supported Instagram package");
        }
        // A bundle over MAX_ENTRIES is refused whole and returns null; nothing is partially
        // applied.
        if (extras.size() > MAX_ENTRIES) {
            return null;
        }
        Map<String, Object> incoming = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Stamps are copied only so select can read them. Incoming "__ts_" keys pass neither
            // check, so a push cannot supply the local edit stamp. select returns only settings,
            // so stamps are never stored.
            if (PrefsMerge.isSharedSetting(key, value) || PrefsMerge.isSharedStamp(key, value)) {
                incoming.put(key, value);
            }
        }

        int applied;
        // Holding the lock from getAll through commit stops two pushes in this process from both
        // comparing against the same old snapshot.
        synchronized (PrefsSyncProvider.class) {
            SharedPreferences prefs = CommonUtils.companionCache(context);
            Map<String, Object> accepted = PrefsMerge.select(incoming, prefs.getAll());
            applied = accepted.size();
            if (applied > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                for (Map.Entry<String, Object> e : accepted.entrySet()) {
                    Object v = e.getValue();
                    // select returns only Boolean, Integer or String values, so this chain writes
                    // every accepted entry.
                    if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                    else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                    else if (v instanceof String) editor.putString(e.getKey(), (String) v);
                }
                // commit completes the write before the lock is released, so the next push reads
                // the new values.
                editor.commit();
            }
        }
        Bundle out = new Bundle();
        // This is 0 when every value was unchanged or blocked by a newer local edit.
        out.putInt(RESULT_UPDATED, applied);
        return out;
    }
}
