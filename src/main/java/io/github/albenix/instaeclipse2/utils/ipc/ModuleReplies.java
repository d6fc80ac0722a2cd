/*
 * Carries request/reply exchanges over broadcasts. request sends a copy of the Intent, with a
 * ResultReceiver attached, to a package that passes isTrustedHost. It returns a Pending that holds
 * the callback for up to 30 seconds. The receiving side passes that Intent to reply, which sends
 * back one Bundle, shrunk to an error if its parceled size exceeds 512 KiB. The class also
 * registers control receivers behind CONTROL_PERMISSION and checks preference updates against a
 * type table built by reflection.
 */
package io.github.albenix.instaeclipse2.utils.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import io.github.albenix.instaeclipse2.utils.feature.ExtrasFeatures;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Nonce-scoped module replies delivered through a ResultReceiver. */
public final class ModuleReplies {
    /**
     * Permission a sender must hold for its broadcast to reach receivers registered through
     * registerControlReceiver.
     */
    public static final String CONTROL_PERMISSION = "io.github.albenix.instaeclipse2.permission.MODULE_IPC";
    public static final int MAX_CONFIG_CHARS = 200_000;
    private static final long REPLY_LIFETIME_MS = 30_000L;
    private static final String EXTRA_REPLY = "io.github.albenix.instaeclipse2.ipc.REPLY";
    /**
     * Result code used by reply; onReceiveResult ignores any other code.
     */
    private static final int RESULT = 1;
    private static final int MAX_REPLY_BYTES = 512 * 1024;
    static final int MAX_PREFERENCE_STRING_CHARS = 16 * 1024;
    /**
     * Built once, at class initialization, from FeatureFlags and ExtrasFeatures.
     */
    private static final Map<String, Class<?>> PREFERENCE_TYPES = preferenceTypes();

    public interface Callback { void onReply(Bundle reply); }

    /**
     * Handle for one outstanding request. The callback is taken and cleared under the lock, so it
     * runs at most once. cancel and the 30-second expiry clear it, so a later reply is dropped.
     */
    public static final class Pending {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable expiry = this::cancel;
        /**
         * Bound to the main-thread Handler, so onReceiveResult and the callback run on the main
         * thread.
         */
        private final ResultReceiver receiver = new ResultReceiver(main) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != RESULT || resultData == null) return;
                Callback callback;
                synchronized (Pending.this) {
                    callback = Pending.this.callback;
                    Pending.this.callback = null;
                }
                main.removeCallbacks(expiry);
                if (callback != null) callback.onReply(resultData);
            }
        };
        private Callback callback;

        /**
         * The expiry is armed at construction, before the broadcast is sent.
         */
        Pending(Callback callback) {
            this.callback = callback;
            main.postDelayed(expiry, REPLY_LIFETIME_MS);
        }

        void attachTo(Intent intent) {
            // Attach a parcel-round-tripped copy of the receiver rather than
            // the local subclass instance.
            Parcel parcel = Parcel.obtain();
            try {
                receiver.writeToParcel(parcel, 0);
                // Rewinds so CREATOR reads back the parcel that was just written.
                parcel.setDataPosition(0);
                intent.putExtra(EXTRA_REPLY, ResultReceiver.CREATOR.createFromParcel(parcel));
            } finally {
                parcel.recycle();
            }
        }

        public synchronized void cancel() {
            callback = null;
            main.removeCallbacks(expiry);
        }
    }

    private ModuleReplies() {}

    /**
     * Android 13 and later require an explicit export flag for runtime receivers. On both paths,
     * senders need CONTROL_PERMISSION.
     */
    public static void registerControlReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, CONTROL_PERMISSION, null,
                    Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, CONTROL_PERMISSION, null);
        }
    }

    /**
     * Broadcasts the request with a reply receiver attached. Returns null when
     * the target package is not trusted or the broadcast cannot be sent.
     */
    public static Pending request(Context context, Intent request, Callback callback) {
        // A missing or unrecognized target package returns null without creating a Pending. The
        // Intent is copied, so the caller's own Intent never gets the reply extra.
        String target = request.getPackage();
        if (target == null || !CompanionBridge.isTrustedHost(context, target)) return null;
        Pending pending = new Pending(callback);
        try {
            Intent outbound = new Intent(request);
            pending.attachTo(outbound);
            context.sendBroadcast(outbound);
            return pending;
        } catch (RuntimeException cannotSend) {
            pending.cancel();
            return null;
        }
    }

    /** Sends data to the request's reply receiver, replacing oversized replies with an error. */
    public static boolean reply(Intent request, @Nullable Bundle data) {
        // Returns false when the Intent has no reply receiver or the platform throws. The caller's
        // Bundle is copied before sizing. An oversized reply is replaced by a Bundle holding only
        // the error, plus ie_nonce when that value is 32 lowercase hex characters.
        try {
            ResultReceiver receiver = request.getParcelableExtra(EXTRA_REPLY);
            if (receiver == null) return false;
            Bundle safe = data == null ? new Bundle() : new Bundle(data);
            Parcel parcel = Parcel.obtain();
            try {
                safe.writeToParcel(parcel, 0);
                if (parcel.dataSize() > MAX_REPLY_BYTES) {
                    String nonce = safe.getString("ie_nonce");
                    safe = new Bundle();
                    if (nonce != null && nonce.matches("[0-9a-f]{32}")) {
                        safe.putString("ie_nonce", nonce);
                    }
                    safe.putString("error", "Module reply exceeds the supported size");
                }
            } finally {
                parcel.recycle();
            }
            receiver.send(RESULT, safe);
            return true;
        } catch (RuntimeException invalidPlatformData) {
            return false;
        }
    }

    /** Maps mutable static FeatureFlags fields and extras flags to their value types. */
    private static Map<String, Class<?>> preferenceTypes() {
        // Only non-final static fields of type boolean, int or String are mapped, to their boxed
        // classes; other fields are skipped. Each ExtrasFeatures flag maps to Boolean, and
        // spoofLat and spoofLng map to String.
        Map<String, Class<?>> types = new HashMap<>();
        for (Field field : FeatureFlags.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || Modifier.isFinal(field.getModifiers())) continue;
            Class<?> type = field.getType();
            if (type == boolean.class) types.put(field.getName(), Boolean.class);
            else if (type == int.class) types.put(field.getName(), Integer.class);
            else if (type == String.class) types.put(field.getName(), String.class);
        }
        for (String flag : ExtrasFeatures.flags()) types.put(flag, Boolean.class);
        types.put("spoofLat", String.class);
        types.put("spoofLng", String.class);
        return Collections.unmodifiableMap(types);
    }

    /** Validates the complete update action/key/type/string contract. */
    public static boolean isPreferenceUpdate(@Nullable String action, String key,
            @Nullable Object value) {
        // Each action accepts one value type: ACTION_UPDATE_PREF takes Boolean, _STRING takes
        // String and _INT takes Integer. For example, an Integer sent with ACTION_UPDATE_PREF
        // fails before the key is looked up.
        boolean supportedType = ("io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF".equals(action)
                && value instanceof Boolean)
                || ("io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_STRING".equals(action)
                && value instanceof String)
                || ("io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_INT".equals(action)
                && value instanceof Integer);
        return supportedType && isPreferenceValue(key, value);
    }

    public static boolean isPreferenceValue(String key, @Nullable Object value) {
        // Unknown keys fail. A null value fails because isInstance(null) is false. Strings longer
        // than 16,384 characters fail.
        Class<?> expected = PREFERENCE_TYPES.get(key);
        return expected != null && expected.isInstance(value)
                && (!(value instanceof String)
                || ((String) value).length() <= MAX_PREFERENCE_STRING_CHARS);
    }
}
