package io.github.albenix.instaeclipse2.utils.log;

import android.app.AndroidAppHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The module's log. Each line gets a "yyyy-MM-dd HH:mm:ss.SSS " prefix, which the Logs tab parses.
 * Inside the host (after {@link #attachHost}) lines are kept for log requests and appended to the
 * companion's {@link LogMirrorProvider}; in the companion process they go to {@link Logging}.
 * Never throws.
 */
public final class ModuleLog {
    /** Recent host lines kept for a log request; the reply must stay well under 512 KiB. */
    private static final int MAX_RECENT_CHARS = 192 * 1024;

    private static final ThreadLocal<SimpleDateFormat> STAMP = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US));
    /** One daemon thread appends to the mirror, so hooks never wait on the companion. */
    private static final ExecutorService MIRROR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IE-Log");
        t.setDaemon(true);
        return t;
    });

    private static final StringBuilder recent = new StringBuilder();
    private static final StringBuilder unsent = new StringBuilder();
    private static volatile String hostPackage;

    private ModuleLog() {}

    /** Switches this process to the host role: lines are mirrored to the companion. */
    public static void attachHost(String packageName) {
        hostPackage = packageName;
    }

    public static void line(String text) {
        try {
            String entry = STAMP.get().format(new Date()) + text;
            if (hostPackage == null) {
                Logging.append(entry);
                return;
            }
            synchronized (recent) {
                recent.append(entry).append('\n');
                if (recent.length() > MAX_RECENT_CHARS) {
                    int cut = recent.indexOf("\n", recent.length() - MAX_RECENT_CHARS);
                    recent.delete(0, cut < 0 ? recent.length() : cut + 1);
                }
            }
            boolean first;
            synchronized (unsent) {
                first = unsent.length() == 0;
                unsent.append(entry).append('\n');
            }
            // One queued write carries every line added before it runs.
            if (first) MIRROR.execute(ModuleLog::writeMirror);
        } catch (Throwable ignored) {
        }
    }

    /** A diagnostic line from a frequent path; logged like any other line. */
    public static void probe(String text) {
        line(text);
    }

    /** The host lines kept for a log request. */
    public static String snapshot() {
        synchronized (recent) {
            return recent.toString();
        }
    }

    /** Empties the kept host lines (the companion clears its own files). */
    public static void clear() {
        synchronized (recent) {
            recent.setLength(0);
        }
    }

    private static void writeMirror() {
        String text;
        synchronized (unsent) {
            text = unsent.toString();
            unsent.setLength(0);
        }
        try {
            Context context = AndroidAppHelper.currentApplication();
            if (context == null || text.isEmpty()) return;
            try (ParcelFileDescriptor fd = context.getContentResolver()
                    .openFileDescriptor(LogMirrorProvider.URI, "wa");
                 FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
            // The companion is missing or refuses this package: the lines stay in recent only.
        }
    }
}
