/*
 * Validates legacy Bundle payloads before CompanionBridge forwards them. A Bundle containing
 * chatExportSubdir is checked as a chat export, and any other Bundle as a media download. validate
 * copies only allowed keys with plain value types into a new Bundle, checks each field's shape,
 * and then measures the parceled size. Every failure throws IllegalArgumentException through
 * invalid().
 */
package io.github.albenix.instaeclipse2.utils.ipc;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.Nullable;

import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Conservative parsing of the legacy download and chat export intent shapes. */
public final class LegacyBrokerPayload {
    /**
     * Key whitelists for the two payload shapes; which one applies is decided only by the presence
     * of chatExportSubdir.
     */
    private static final Set<String> MEDIA = keys("url", "audioUrl", "fallbackUrl", "filename",
            "mimeType", "username", "extractAudio", "trimStartMs", "trimDurationMs");
    private static final Set<String> EXPORT = keys("chatExportSubdir", "htmlFilename", "htmlB64",
            "saveUri", "messageCount", "mediaUrls", "mediaNames", "mediaMimes");

    private LegacyBrokerPayload() {}

    /** Accepts only recognized extras and returns a validated copy. */
    public static Bundle validate(@Nullable Bundle source) {
        // invalid() always throws, so a null source never reaches the lines below. Bundles
        // carrying file descriptors or more than 12 entries are refused.
        if (source == null || source.hasFileDescriptors() || source.size() > 12) invalid();
        boolean export = source.containsKey("chatExportSubdir");
        Set<String> allowed = export ? EXPORT : MEDIA;
        // Copy only known value types so the validated Bundle is the one forwarded.
        Bundle safe = new Bundle();
        // An unknown key rejects the whole payload rather than being dropped.
        for (String key : source.keySet()) {
            if (!allowed.contains(key)) invalid();
            Object value = source.get(key);
            // Null values are not copied, so a key present with null behaves as absent in the
            // checks below.
            if (value == null) continue;
            else if (value instanceof String) safe.putString(key, (String) value);
            else if (value instanceof String[])
                safe.putStringArray(key, ((String[]) value).clone());
            else if (value instanceof Boolean) safe.putBoolean(key, (Boolean) value);
            else if (value instanceof Long) safe.putLong(key, (Long) value);
            else if (value instanceof Integer) safe.putInt(key, (Integer) value);
            else invalid();
        }

        // The subdirectory must be "chats/" or "comments/" followed by one segment of letters,
        // digits, dot, underscore or hyphen. For example, "chats/abc_1" passes, while "chats/a/b"
        // and "media/x" fail. Because ".." matches the character class, the endsWith checks reject
        // "chats/..".
        if (export) {
            String subdir = string(safe, "chatExportSubdir", true);
            if (subdir.length() > 160 || !subdir.matches("(?:chats|comments)/[A-Za-z0-9._-]+")
                    || subdir.endsWith("/.") || subdir.endsWith("/..")) invalid();
            filename(string(safe, "htmlFilename", true));
            String html = string(safe, "htmlB64", true);
            // htmlB64 may hold only base64 alphabet characters, up to 240,000 of them.
            if (html.length() > 240_000 || !html.matches("[A-Za-z0-9+/=]*")) invalid();
            // saveUri is accepted on input but always removed from the forwarded copy.
            safe.remove("saveUri");
            // messageCount, when present, must be a non-negative Integer.
            if (safe.containsKey("messageCount")
                    && !(safe.get("messageCount") instanceof Integer)) invalid();
            if (safe.getInt("messageCount", 0) < 0) invalid();
            String[] urls = array(safe, "mediaUrls");
            String[] names = array(safe, "mediaNames");
            String[] mimes = array(safe, "mediaMimes");
            // The three arrays are parallel. Absent arrays count as empty, so a payload with none
            // of them passes with zero media entries. Otherwise all three must share a length of
            // at most 500.
            if (urls.length > 500 || urls.length != names.length || urls.length != mimes.length) invalid();
            for (int i = 0; i < urls.length; i++) {
                filename(names[i]);
                if (!DownloadEngine.isAllowedMediaUrl(urls[i])) invalid();
                if (!keys("image/jpeg", "image/png", "image/webp", "image/gif",
                        "video/mp4", "audio/mp4", "audio/mpeg", "audio/webm").contains(mimes[i])) {
                    invalid();
                }
            }
        } else {
            // BrokerPayload.legacy is called for its checks on url, audioUrl, filename, mimeType
            // and username.
            String mime = string(safe, "mimeType", true);
            BrokerPayload.legacy(string(safe, "url", true), string(safe, "audioUrl", false),
                    string(safe, "filename", true), mime, string(safe, "username", false));
            String fallback = string(safe, "fallbackUrl", false);
            if (fallback != null && !DownloadEngine.isAllowedMediaUrl(fallback)) invalid();
            if (safe.containsKey("extractAudio")
                    && !(safe.get("extractAudio") instanceof Boolean)) invalid();
            // extractAudio set to true is accepted only together with mimeType audio/mp4.
            if (safe.getBoolean("extractAudio", false) && !"audio/mp4".equals(mime)) invalid();
            // Trim values must be Long. Start ranges from 0 to 86,400,000 ms (24 hours), and
            // duration from -1, its default when absent, up to the same bound.
            long trimStart = number(safe, "trimStartMs", 0L);
            long trimDuration = number(safe, "trimDurationMs", -1L);
            if (trimStart < 0L || trimStart > 24L * 60L * 60L * 1000L
                    || trimDuration < -1L || trimDuration > 24L * 60L * 60L * 1000L) invalid();
        }
        // The copy is measured as it will be parceled, and it must stay at or below
        // MAX_PARCEL_BYTES minus 4,096 bytes.
        Parcel parcel = Parcel.obtain();
        try {
            safe.writeToParcel(parcel, 0);
            // Stay below the 600 KiB transaction cap, leaving room for framing.
            if (parcel.dataSize() > BrokerPayload.MAX_PARCEL_BYTES - 4 * 1024) invalid();
        } finally {
            parcel.recycle();
        }
        return safe;
    }

    @Nullable
    private static String string(Bundle bundle, String key, boolean required) {
        Object value = bundle.get(key);
        if (value != null && !(value instanceof String)) invalid();
        String text = (String) value;
        if (required && (text == null || text.isEmpty())) invalid();
        return text;
    }

    /**
     * An absent array returns an empty array, so callers can read length without a null check.
     */
    private static String[] array(Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (value == null) return new String[0];
        if (!(value instanceof String[])) invalid();
        return (String[]) value;
    }

    /**
     * Only Long is accepted, so an Integer that validate copied for a trim key is rejected here.
     */
    private static long number(Bundle bundle, String key, long fallback) {
        Object value = bundle.get(key);
        if (value == null) return fallback;
        if (!(value instanceof Long)) invalid();
        return (Long) value;
    }

    /**
     * Accepts only a single path segment of 1 to 255 characters that is not "." or "..". It must
     * contain no slash, no backslash and no ISO control character.
     */
    private static void filename(@Nullable String value) {
        if (value == null || value.isEmpty() || value.length() > 255
                || value.equals(".") || value.equals("..")) invalid();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '/' || value.charAt(i) == '\\'
                    || Character.isISOControl(value.charAt(i))) invalid();
        }
    }

    private static Set<String> keys(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Always throws; the checks in validate rely on this to stop execution at the first failure.
     */
    private static void invalid() {
        throw new IllegalArgumentException("Invalid companion request");
    }
}
