/*
 * Turns a checked companion request into a one-shot, immutable PendingIntent that the caller can
 * fire. DOWNLOAD and LEGACY requests build an Intent for DownloadSaveService, while ACTIVITY
 * builds an Intent for a named activity with validated string extras. Every request passes a
 * caller check, a size and file-descriptor check, the interface token check and a leftover-bytes
 * check before any PendingIntent is made. Each PendingIntent gets a random data uri and is
 * cancelled 30 seconds later by a main-looper handler. Starting the service by command stops it at
 * once, so work arrives only through binding.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import io.github.albenix.instaeclipse2.utils.ipc.BrokerPayload;
import io.github.albenix.instaeclipse2.utils.ipc.CompanionBridge;
import io.github.albenix.instaeclipse2.utils.ipc.LegacyBrokerPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Binder broker for trusted companion callers: validates a request and hands back a short-lived
 * PendingIntent for a download job or a module activity.
 */
public final class DownloadBrokerService extends Service {
    // Transactions 1 (download request), 2 (legacy bundle) and 3 (activity launch).
    private final IBinder broker = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(CompanionBridge.DESCRIPTOR); return true; }
            // Codes outside the range from DOWNLOAD to ACTIVITY go to the default Binder handling
            // and skip the caller check.
            if (code < CompanionBridge.DOWNLOAD || code > CompanionBridge.ACTIVITY) return super.onTransact(code, data, reply, flags);
            // The caller check runs before any payload is read, so a rejected caller's parcel is
            // never parsed.
            if (!CompanionBridge.isTrustedCaller(DownloadBrokerService.this, getCallingUid())) {
                throw new SecurityException("Companion request denied");
            }
            // File descriptors are refused outright.
            if (reply == null || data.dataSize() > BrokerPayload.MAX_PARCEL_BYTES || data.hasFileDescriptors()) {
                throw new IllegalArgumentException("Invalid companion request");
            }
            // enforceInterface consumes the interface token, so it must come before the payload
            // reads below; a mismatched descriptor throws.
            data.enforceInterface(CompanionBridge.DESCRIPTOR);
            Intent work;
            if (code == CompanionBridge.DOWNLOAD) {
                String request = BrokerPayload.request(data.readString()).toJson();
                work = new Intent(DownloadBrokerService.this, DownloadSaveService.class)
                        .putExtra("selectedDownloadRequest", request);
            } else if (code == CompanionBridge.LEGACY) {
                Bundle value = data.readBundle(Bundle.class.getClassLoader());
                value = LegacyBrokerPayload.validate(value);
                work = new Intent(DownloadBrokerService.this, DownloadSaveService.class).putExtras(value);
            } else {
                String cls = data.readString();
                int n = data.readInt();
                // An activity request carries at most four key/value pairs; a negative or larger
                // count is rejected before the loop reads anything.
                if (n < 0 || n > 4) throw new IllegalArgumentException("Invalid companion request");
                Map<String, String> args = new LinkedHashMap<>();
                for (int p = 0; p < n; p++) {
                    String key = data.readString(), value = data.readString();
                    // put returns the previous value, so a repeated key yields non-null and
                    // rejects the request.
                    if (key == null || value == null || args.put(key, value) != null) {
                        throw new IllegalArgumentException("Invalid companion request");
                    }
                }
                Map<String, String> checked = BrokerPayload.activity(cls, args);
                work = new Intent().setClassName(DownloadBrokerService.this,
                        cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (Map.Entry<String, String> extra : checked.entrySet()) {
                    if (BrokerPayload.LOCATION.equals(cls)) {
                        // The location picker gets parsed coordinates, limited to 90 for lat and 180 otherwise.
                        work.putExtra(extra.getKey(), BrokerPayload.coordinate(
                                extra.getValue(), extra.getKey().equals("lat") ? 90.0 : 180.0));
                    } else work.putExtra(extra.getKey(), extra.getValue());
                }
            }
            // Any bytes left after the expected fields reject the whole request, so each
            // transaction must be fully consumed by the reads above.
            if (data.dataAvail() != 0) throw new IllegalArgumentException("Invalid companion request");
            // Give each Intent a unique data slot; extras alone do not make PendingIntents distinct.
            work.setData(new Uri.Builder().scheme("instaeclipse-broker").authority("job")
                    .appendPath(UUID.randomUUID().toString()).build());
            // Clearing the calling identity makes the PendingIntent be created as this app rather
            // than the caller's uid; the finally restores the identity even when creation throws.
            long token = Binder.clearCallingIdentity();
            try {
                PendingIntent pending;
                if (code == CompanionBridge.ACTIVITY) {
                    android.app.ActivityOptions options = android.app.ActivityOptions.makeBasic();
                    // From Android 15 the creator must opt in to background activity starts; the
                    // setter is found by reflection, and a missing setter aborts the request with
                    // IllegalStateException.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        try {
                            android.app.ActivityOptions.class
                                    .getMethod("setPendingIntentCreatorBackgroundActivityStartMode", int.class)
                                    .invoke(options, ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        } catch (ReflectiveOperationException e) {
                            // fail closed
                            throw new IllegalStateException("Companion launch unavailable");
                        }
                    }
                    // Request code 0 is shared, so the unique data uri keeps each PendingIntent
                    // separate; FLAG_ONE_SHOT lets it fire once and FLAG_IMMUTABLE stops the
                    // holder from filling in the intent.
                    pending = PendingIntent.getActivity(DownloadBrokerService.this, 0, work,
                            PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE,
                            options.toBundle());
                } else {
                    pending = PendingIntent.getForegroundService(DownloadBrokerService.this, 0, work,
                            PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
                }
                Objects.requireNonNull(pending);
                // Cancels the PendingIntent 30000 ms after creation, whether or not it was sent;
                // expiry is built during construction, before any transaction can arrive.
                expiry.postDelayed(() -> pending.cancel(), 30000L);
                reply.writeNoException();
                // The no-exception header goes first, then the PendingIntent, the order a proxy
                // reads a reply in.
                pending.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } finally { Binder.restoreCallingIdentity(token); }
            return true;
        }
    };
    private final Handler expiry = new Handler(Looper.getMainLooper());

    @Override public void onCreate() {
        super.onCreate();
        // Each service creation has FrameSessionCache clean up orphans under the cache directory.
        FrameSessionCache.cleanupOrphans(getCacheDir());
    }
    @Override public IBinder onBind(Intent intent) { return broker; }
    /**
     * A start command only stops the service for that startId and asks not to be restarted.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { stopSelfResult(startId); return START_NOT_STICKY; }
}
