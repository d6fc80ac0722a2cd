package io.github.albenix.instaeclipse2.utils.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The companion process's own log: lines from {@link ModuleLog} kept in memory and in a file in
 * the app's files folder (outside {@link LogMirrorProvider#mirrorDir}, whose files are the host
 * packages' logs).
 */
public final class Logging {
    /** The text kept in memory; older lines drop off the front. */
    private static final int MAX_CHARS = 512 * 1024;

    private static final Object LOCK = new Object();
    private static final StringBuilder text = new StringBuilder();
    private static final StringBuilder unwritten = new StringBuilder();
    private static final AtomicLong revision = new AtomicLong();
    /** Writes appended lines in the background; flush() writes them at once. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IE-Logging");
        t.setDaemon(true);
        return t;
    });
    private static File file;

    private Logging() {}

    /** Opens the log file and loads its recent text; later calls do nothing. */
    public static void init(Context context, String fileName) {
        synchronized (LOCK) {
            if (file != null) return;
            file = new File(context.getFilesDir(), fileName);
            String saved = readTail(file);
            text.insert(0, saved);
            trim();
            // Lines logged before init are written now.
            if (unwritten.length() > 0) WRITER.execute(Logging::flush);
        }
        revision.incrementAndGet();
    }

    static void append(String entry) {
        boolean first;
        synchronized (LOCK) {
            text.append(entry).append('\n');
            first = unwritten.length() == 0;
            unwritten.append(entry).append('\n');
            trim();
        }
        revision.incrementAndGet();
        if (first) WRITER.execute(Logging::flush);
    }

    public static String getSnapshot() {
        synchronized (LOCK) {
            return text.toString();
        }
    }

    /** Changes on every append and clear. */
    public static long revision() {
        return revision.get();
    }

    public static void clear() {
        synchronized (LOCK) {
            text.setLength(0);
            unwritten.setLength(0);
            if (file != null) {
                try (FileOutputStream ignored = new FileOutputStream(file, false)) {
                    // opening without append truncates the file
                } catch (IOException ignored) {
                }
            }
        }
        revision.incrementAndGet();
    }

    /** Writes the lines appended since the last flush to the file. */
    public static void flush() {
        synchronized (LOCK) {
            if (file == null || unwritten.length() == 0) return;
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(unwritten.toString().getBytes(StandardCharsets.UTF_8));
                unwritten.setLength(0);
            } catch (IOException ignored) {
                // kept for the next flush
            }
        }
    }

    private static void trim() {
        if (text.length() <= MAX_CHARS) return;
        int cut = text.indexOf("\n", text.length() - MAX_CHARS);
        text.delete(0, cut < 0 ? text.length() : cut + 1);
    }

    private static String readTail(File f) {
        if (!f.isFile()) return "";
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long start = Math.max(0, in.length() - MAX_CHARS);
            byte[] bytes = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(bytes);
            String s = new String(bytes, StandardCharsets.UTF_8);
            // A cut inside the file starts at the next whole line.
            if (start > 0) s = s.substring(s.indexOf('\n') + 1);
            return s.isEmpty() || s.endsWith("\n") ? s : s + "\n";
        } catch (IOException e) {
            return "";
        }
    }
}
