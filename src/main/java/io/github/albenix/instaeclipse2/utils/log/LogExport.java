package io.github.albenix.instaeclipse2.utils.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Shared helpers for building the log export file. No Android dependencies. */
public final class LogExport {

    /** MIME type of the exported share file. */
    public static final String MIME_TYPE = "text/plain";

    private static final String UNKNOWN = "unknown";

    private LogExport() {
    }

    /** {@code instaeclipse-log-<stamp>.txt}, with the stamp rendered in {@code zone}. */
    public static String fileName(Date when, TimeZone zone) {
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII on any device locale.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        fmt.setTimeZone(zone);
        return "instaeclipse-log-" + fmt.format(when) + ".txt";
    }

    /** Header block: app/Instagram/Android/device plus the tested Instagram version. */
    public static String header(DeviceInfo device, Date when, TimeZone zone) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        fmt.setTimeZone(zone);
        StringBuilder sb = new StringBuilder(512);
        sb.append("Eclipse 2 log export\n");
        sb.append("Exported: ").append(fmt.format(when)).append('\n');
        sb.append("App version: ").append(appVersion(device)).append('\n');
        sb.append("Instagram version: ").append(instagramVersion(device.instagram)).append('\n');
        // The tested-version line is left out entirely when the value is null or whitespace-only.
        if (!isBlank(device.testedInstagram)) {
            sb.append("Tested Instagram version: ").append(device.testedInstagram).append('\n');
        }
        sb.append("Android version: ").append(androidVersion(device.androidRelease, device.sdkInt)).append('\n');
        sb.append("Device model: ").append(deviceModel(device.manufacturer, device.model, device.device)).append('\n');
        sb.append(SEPARATOR).append('\n');
        return sb.toString();
    }

    /** Hairline separating the header from the log body in the share text. */
    public static final String SEPARATOR = "------------------------------------------------------------";

    static String appVersion(DeviceInfo d) {
        // A blank version name gives just "unknown", dropping the code and build type even if they
        // are set.
        if (isBlank(d.appVersionName)) return UNKNOWN;
        String v = d.appVersionName + " (" + d.appVersionCode + ")";
        // Append the build type when it is known.
        return isBlank(d.buildType) ? v : v + " " + d.buildType;
    }

    static String instagramVersion(List<TargetApp> targets) {
        // Null and empty both print "not installed". Several packages are joined with "; ", e.g.
        // "1.0 (42) [pkg.a]; unknown [pkg.b]".
        if (targets == null || targets.isEmpty()) return "not installed";
        StringBuilder sb = new StringBuilder();
        for (TargetApp t : targets) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(isBlank(t.versionName) ? UNKNOWN : t.versionName);
            // A version code of zero or below is treated as absent and omitted.
            if (t.versionCode > 0) sb.append(" (").append(t.versionCode).append(')');
            sb.append(" [").append(t.packageName).append(']');
        }
        return sb.toString();
    }

    static String androidVersion(String release, int sdk) {
        String r = isBlank(release) ? UNKNOWN : release;
        // A non-positive sdk drops the suffix, so "14" with 34 gives "14 (API 34)" but "14" with 0
        // gives "14".
        return sdk > 0 ? r + " (API " + sdk + ')' : r;
    }

    static String deviceModel(String manufacturer, String model, String device) {
        String m = isBlank(model) ? UNKNOWN : model.trim();
        // Only prefix the manufacturer when the model doesn't already start with it, avoiding duplicated brands.
        if (!isBlank(manufacturer) && !m.toLowerCase(Locale.ROOT).startsWith(manufacturer.trim().toLowerCase(Locale.ROOT))) {
            // The match is trimmed and case-insensitive: "google" with "Pixel 7" gives "Google
            // Pixel 7", while "samsung" with "Samsung SM-X" stays as is. A blank model still gets
            // the prefix, e.g. "Google unknown".
            m = capitalize(manufacturer.trim()) + ' ' + m;
        }
        return isBlank(device) ? m : m + " (" + device.trim() + ')';
    }

    /** Section heading preceded by a blank line. */
    public static String sectionTitle(String title) {
        return "\n===== " + title + " =====\n";
    }

    /** Streams {@code in} to {@code out}, returning the byte count. Closes nothing. */
    public static long copyAll(InputStream in, OutputStream out) throws IOException {
        // 64 KiB read buffer. The total is a long, so copies past 2 GiB still count correctly.
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /** Writes the UTF-8 bytes of {@code text}, ensuring it ends in a newline (null or empty input writes nothing). */
    public static void writeText(OutputStream out, String text) throws IOException {
        if (text == null || text.isEmpty()) return;
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Adds at most one newline, so text that already ends in '\n' is not doubled.
        if (text.charAt(text.length() - 1) != '\n') out.write('\n');
    }

    /** One buffered entry clamped to {@code maxChars}, appending {@code " [truncated]"} when cut. */
    public static String clampEntry(String entry, int maxChars) {
        // Null comes back as null. The result can exceed maxChars by the 12-character suffix:
        // "abcdefg" with 5 gives "abcde [truncated]". maxChars must be at least 1 once the entry
        // is longer.
        if (entry == null || entry.length() <= maxChars) return entry;
        // Never end mid surrogate pair.
        int cut = maxChars;
        // If the last kept char is a high surrogate, it is dropped too, keeping maxChars - 1
        // chars.
        if (Character.isHighSurrogate(entry.charAt(maxChars - 1))) cut--;
        return entry.substring(0, cut) + " [truncated]";
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return s == null || s.trim().isEmpty();
    }

    private static String capitalize(String s) {
        // Only the first char is uppercased; the rest is kept as given.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A target app's package name and version. */
    public static final class TargetApp {
        public final String packageName;
        public final String versionName;
        public final long versionCode;

        public TargetApp(String packageName, String versionName, long versionCode) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    /** Bundled inputs for {@link #header}; plain Strings/ints so the block stays Android-free. */
    public static final class DeviceInfo {
        public String appVersionName;
        public long appVersionCode;
        public String buildType;
        public List<TargetApp> instagram;
        public String testedInstagram;
        public String androidRelease;
        public int sdkInt;
        public String manufacturer;
        public String model;
        public String device;
    }
}
