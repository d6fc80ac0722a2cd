/*
 * Sends download, legacy-download and activity-launch requests from the host process to the
 * companion's broker service, and checks callers and replies along the way. Each public entry
 * point first validates its input into a payload. It then calls begin, which posts an Operation to
 * the main thread. The Operation binds the service, runs one binder transaction on the small IPC
 * pool, and accepts back only a PendingIntent whose creator, UID and kind match, which it then
 * sends. Operation.finish is the single completion point: it runs on the main thread, takes effect
 * only once through the complete flag, unbinds, cancels the timeout, and reports null for success
 * or a message through the Callback.
 */
package io.github.albenix.instaeclipse2.utils.ipc;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Host-side caller validation and fail-closed broker transport. */
public final class CompanionBridge {
    /**
     * Class name bound in Operation.start, inside the companion package.
     */
    public static final String SERVICE = "io.github.albenix.instaeclipse2.mods.media.DownloadBrokerService";
    /**
     * Written as the interface token at the head of every transaction parcel, before the Writer's
     * payload.
     */
    public static final String DESCRIPTOR = "io.github.albenix.instaeclipse2.CompanionBroker.v1";
    /**
     * Hex form of the expected SHA-256 signing-certificate digest of the host package;
     * isTrustedHost parses it into 32 bytes.
     */
    private static final String HOST_SIGNER_SHA256 =
            "5f3e50f435583c9ae626302a71f7340044087a7e2c60adacfc254205a993e305";
    /**
     * Transaction codes. On Android 12 and later, transact requires an activity PendingIntent in
     * the reply for ACTIVITY and a foreground-service one for the other two.
     */
    public static final int DOWNLOAD = IBinder.FIRST_CALL_TRANSACTION;
    public static final int LEGACY = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 2;
    /**
     * Deadline armed in start; if no other outcome arrives within 10 s, the timeout Runnable ends
     * the operation with an error.
     */
    private static final int COMPANION_TIMEOUT_MS = 10_000;
    /**
     * Completion, callbacks and toasts are all posted here, so Operation's bound flag and the
     * Callback are only touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Cap cross-process transaction execution without blocking the
    // application's main thread.
    private static final ThreadPoolExecutor IPC = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Fills the transaction parcel after the interface token; it runs later on an IPC worker
     * thread, so it captures only values prepared beforehand.
     */
    private interface Writer { void write(Parcel data); }

    /**
     * Receives null on success or a user-facing message; every path delivers it through a post to
     * the main thread.
     */
    public interface Callback { void onResult(@Nullable String error); }

    private CompanionBridge() {}

    /**
     * Returns true only for the one fixed host package name whose installed signing certificate
     * matches HOST_SIGNER_SHA256. The hex is read two characters per byte: characters 0-1 give
     * byte 0 and characters 62-63 give byte 31. A length other than 64, a parse failure, or any
     * RuntimeException from the package manager yields false.
     */
    public static boolean isTrustedHost(Context context, String packageName) {
        if (context == null || !"com.instagram.android".equals(packageName)) return false;
        try {
            byte[] expected = new byte[32];
            if (HOST_SIGNER_SHA256.length() != 64) return false;
            for (int i = 0; i < expected.length; i++) {
                int offset = i * 2;
                expected[i] = (byte) Integer.parseInt(
                        HOST_SIGNER_SHA256.substring(offset, offset + 2), 16);
            }
            return context.getPackageManager().hasSigningCertificate(
                    packageName, expected, PackageManager.CERT_INPUT_SHA256);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The module's own UID passes at once. Any other UID must map to exactly one package, that
     * package must be the host, the host's installed UID must equal uid, and its signature must
     * pass isTrustedHost. A shared UID with two packages, an unknown UID (null array) or any
     * lookup exception gives false.
     */
    public static boolean isTrustedCaller(Context context, int uid) {
        if (uid == android.os.Process.myUid()) return true;
        try {
            PackageManager pm = context.getPackageManager();
            String[] callerPackages = pm.getPackagesForUid(uid);
            // Accept only a UID owned solely by the signed host package.
            if (callerPackages != null && callerPackages.length == 1
                    && "com.instagram.android".equals(callerPackages[0])
                    && pm.getApplicationInfo("com.instagram.android", 0).uid == uid
                    && isTrustedHost(context, "com.instagram.android")) return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds the JSON payload before posting anything. A RuntimeException from either step,
     * including one caused by a null request, is reported through the callback instead of being
     * thrown.
     */
    public static void download(Context context, DownloadRequest request, Callback cb) {
        try {
            final String payload = BrokerPayload.request(request.toJson()).toJson();
            begin(context, DOWNLOAD, data -> data.writeString(payload), cb);
        } catch (RuntimeException invalid) {
            report(cb, "Invalid download request");
        }
    }

    /**
     * Sends frame saving through the activity path, with the request JSON as the picker's only
     * extra, so the visibility and PendingIntent checks for ACTIVITY apply.
     */
    public static void saveFrame(Context context, DownloadRequest request, Callback cb) {
        try {
            Map<String, String> extras = new LinkedHashMap<>();
            extras.put("selectedDownloadRequest", request.toJson());
            openActivity(context, "io.github.albenix.instaeclipse2.mods.media.VideoFramePickerActivity",
                    extras, cb);
        } catch (RuntimeException invalid) {
            report(cb, "Invalid frame request");
        }
    }

    /**
     * Packs the arguments under the legacy key names. A null audioUrl or username is stored as a
     * null value, which validate skips when copying.
     */
    public static void downloadLegacy(Context context, String url, @Nullable String audioUrl,
            String filename, String mimeType, @Nullable String username, Callback cb) {
        downloadLegacy(context, new android.content.Intent()
                .putExtra("url", url).putExtra("audioUrl", audioUrl)
                .putExtra("filename", filename).putExtra("mimeType", mimeType)
                .putExtra("username", username), cb);
    }

    /**
     * Forwards the validated copy rather than the caller's Bundle. A null intent reaches validate
     * as null and is rejected there.
     */
    public static void downloadLegacy(Context context, @Nullable android.content.Intent intent,
            Callback cb) {
        try {
            final Bundle payload = LegacyBrokerPayload.validate(intent == null ? null : intent.getExtras());
            begin(context, LEGACY, data -> data.writeBundle(payload), cb);
        } catch (RuntimeException invalid) {
            report(cb, "Invalid or oversized download request");
        }
    }

    /**
     * Turns an explicit Intent aimed at the companion package into an openActivity call. It allows
     * at most four extras, and each must be a String. The exception is lat and lng for the
     * location picker, which may be Double and are converted with Double.toString (12.5 becomes
     * "12.5"). It returns true once the request is queued, and a later failure only shows a toast.
     * Validation failures show a toast and return false.
     */
    public static boolean launchActivity(Context context, android.content.Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            if (component == null
                    || !"io.github.albenix.instaeclipse2".equals(component.getPackageName())) {
                throw new IllegalArgumentException();
            }
            String className = component.getClassName();
            Map<String, String> extras = new LinkedHashMap<>();
            Bundle source = intent.getExtras();
            if (source != null) {
                if (source.size() > 4) throw new IllegalArgumentException();
                for (String key : source.keySet()) {
                    Object value = source.get(key);
                    if ("io.github.albenix.instaeclipse2.mods.location.LocationPickerActivity"
                            .equals(className) && (key.equals("lat") || key.equals("lng"))
                            && value instanceof Double) extras.put(key, Double.toString((Double) value));
                    else if (value instanceof String) extras.put(key, (String) value);
                    else throw new IllegalArgumentException();
                }
            }
            // Forward only the validated string extras; the companion builds
            // the Activity Intent itself.
            openActivity(context, className, extras, error -> {
                if (error != null) errorToast(context, error);
            });
            return true;
        } catch (RuntimeException invalid) {
            errorToast(context, "Invalid companion activity request");
            return false;
        }
    }

    /**
     * BrokerPayload.activity checks the class name and extras before anything is posted. The
     * parcel then carries the class name, the entry count, and key/value string pairs in the map's
     * iteration order.
     */
    public static void openActivity(Context context, String className,
            Map<String, String> extras, Callback cb) {
        try {
            final Map<String, String> safeExtras = BrokerPayload.activity(className, extras);
            begin(context, ACTIVITY, data -> {
                data.writeString(className);
                data.writeInt(safeExtras.size());
                for (Map.Entry<String, String> entry : safeExtras.entrySet()) {
                    data.writeString(entry.getKey());
                    data.writeString(entry.getValue());
                }
            }, cb);
        } catch (RuntimeException invalid) {
            report(cb, "Invalid companion activity request");
        }
    }

    /**
     * Creates the Operation on the main thread, so binding, the visibility check and the timeout
     * are set up there even when a background thread calls in. A null context is reported without
     * binding.
     */
    private static void begin(Context context, int code, Writer writer, Callback cb) {
        if (context == null) {
            report(cb, "Companion unavailable");
            return;
        }
        MAIN.post(() -> new Operation(context, code, writer, cb).start());
    }

    /**
     * Posting means the callback runs on the main thread and never before the calling method has
     * returned.
     */
    private static void report(Callback cb, @Nullable String error) {
        MAIN.post(() -> { if (cb != null) cb.onResult(error); });
    }

    private static void errorToast(Context context, String text) {
        if (context == null) return;
        MAIN.post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Follows getBaseContext for up to 12 levels. It stops with null at a non-wrapper, at a
     * wrapper whose base is itself, or at the depth limit.
     */
    @Nullable
    private static Activity activity(@Nullable Context context) {
        // Unwrap ContextWrapper chains (bounded) to find the hosting Activity.
        for (int depth = 0; context != null && depth < 12; depth++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /**
     * A caller counts as visible only if its Activity is neither finishing nor destroyed and its
     * decor view's window visibility is VISIBLE.
     */
    private static boolean visible(@Nullable Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity.getWindow() != null
                && activity.getWindow().getDecorView().getWindowVisibility()
                == View.VISIBLE;
    }

    /**
     * One bind-transact-send cycle. The timeout, the service callbacks and transact can each call
     * finish, but only the first call to flip complete delivers a result.
     */
    private static final class Operation implements ServiceConnection {
        final AtomicBoolean complete = new AtomicBoolean();
        final Context caller, app;
        final int code;
        final Writer writer;
        final Callback callback;
        final Runnable timeout = () -> finish(null, "Companion connection timed out");
        /**
         * UID of the installed companion package, read just before binding and compared with the
         * PendingIntent creator UID in transact.
         */
        int expectedUid;
        boolean bound;

        Operation(Context context, int code, Writer writer, Callback callback) {
            caller = context;
            // Binding and unbinding use the application context when one exists. caller is kept
            // for the visibility checks and as the context passed to send.
            app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.code = code;
            this.writer = writer;
            this.callback = callback;
        }

        /**
         * The visibility check comes before the timeout is armed, so a rejected launch leaves
         * nothing scheduled. The timeout is armed before binding, so a bind that never connects
         * still ends. When binding fails, bound stays false and finish does not unbind.
         */
        void start() {
            if (code == ACTIVITY && !visible(activity(caller))) {
                // Activity launches require a visible caller.
                finish(null, "Open this action from the current screen");
                return;
            }
            MAIN.postDelayed(timeout, COMPANION_TIMEOUT_MS);
            try {
                expectedUid = app.getPackageManager().getApplicationInfo(
                        "io.github.albenix.instaeclipse2", 0).uid;
                bound = app.bindService(new Intent()
                        .setClassName("io.github.albenix.instaeclipse2", SERVICE),
                        this, Context.BIND_AUTO_CREATE);
                if (!bound) finish(null, "Companion connection unavailable");
            } catch (Exception e) {
                finish(null, "Companion connection unavailable");
            }
        }

        /**
         * Runs the transaction off the main thread. With 2 workers and 16 queue slots, a 19th
         * concurrent submission is rejected by AbortPolicy and reported as busy.
         */
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            if (complete.get()) return;
            try {
                IPC.execute(() -> transact(service));
            } catch (RuntimeException busy) {
                finish(null, "Companion is busy; try again");
            }
        }

        /**
         * Rejects a payload larger than BrokerPayload.MAX_PARCEL_BYTES before sending. The reply
         * must hold exactly one PendingIntent with no trailing data, created by the companion
         * package under expectedUid. On Android 12 and later it must also be immutable and of the
         * kind required for code. A rejected PendingIntent is cancelled, and both parcels are
         * recycled on every path.
         */
        void transact(IBinder service) {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            PendingIntent pending = null;
            try {
                // The timeout or a disconnect may already have finished the operation while this
                // task waited in the queue.
                if (complete.get()) return;
                data.writeInterfaceToken(DESCRIPTOR);
                writer.write(data);
                if (data.dataSize() > BrokerPayload.MAX_PARCEL_BYTES) throw new IllegalArgumentException();
                if (!service.transact(code, data, reply, 0)) throw new IllegalStateException();
                // Rethrows an exception written by the service, so a remote SecurityException
                // becomes "denied" and any other exception becomes "failed".
                reply.readException();
                pending = PendingIntent.CREATOR.createFromParcel(reply);
                if (reply.dataAvail() != 0 || pending == null
                        || !"io.github.albenix.instaeclipse2".equals(pending.getCreatorPackage())
                        || pending.getCreatorUid() != expectedUid
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && (!pending.isImmutable() || (code == ACTIVITY
                        ? !pending.isActivity()
                        : !pending.isForegroundService())))) throw new SecurityException();
                finish(pending, null);
            } catch (SecurityException trust) {
                if (pending != null) pending.cancel();
                finish(null, "Companion request denied");
            } catch (Exception transaction) {
                if (pending != null) pending.cancel();
                finish(null, "Companion request failed");
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * Safe to call from any thread, because all work happens in the posted Runnable. A call
         * that arrives after completion only cancels the PendingIntent it carries. ACTIVITY
         * launches re-check visibility, since the screen may have changed during the transaction.
         * On Android 14 and later they also pass options allowing a background activity start. If
         * sending fails, the PendingIntent is cancelled and the result becomes a retry message.
         */
        void finish(@Nullable PendingIntent pending, @Nullable String error) {
            MAIN.post(() -> {
                String result = error;
                if (!complete.compareAndSet(false, true)) {
                    if (pending != null) pending.cancel();
                    return;
                }
                MAIN.removeCallbacks(timeout);
                if (bound) {
                    try { app.unbindService(this); } catch (RuntimeException ignored) {}
                    bound = false;
                }
                if (pending != null) {
                    try {
                        if (code == ACTIVITY && !visible(activity(caller))) {
                            // The Activity must start from a visible caller.
                            throw new IllegalStateException();
                        }
                        Bundle options = null;
                        if (code == ACTIVITY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ActivityOptions launch = ActivityOptions.makeBasic();
                            launch.setPendingIntentBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                            options = launch.toBundle();
                        }
                        pending.send(caller, 0, null, null, null, null, options);
                    } catch (Exception launchFailure) {
                        pending.cancel();
                        result = "Companion launch failed; try again from the current screen";
                    }
                }
                if (callback != null) callback.onResult(result);
            });
        }

        /**
         * These service callbacks only end the operation; after completion, the complete flag
         * makes them no-ops.
         */
        @Override public void onServiceDisconnected(ComponentName name) {
            finish(null, "Companion disconnected");
        }

        @Override public void onBindingDied(ComponentName name) {
            finish(null, "Companion connection closed");
        }

        @Override public void onNullBinding(ComponentName name) {
            finish(null, "Companion connection unavailable");
        }
    }
}
