package io.github.albenix.instaeclipse2.utils.ipc;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Allowlists and validation for companion activity requests and configuration payloads. */
public final class BrokerPayload {
    /**
     * The only package a config import may target.
     */
    public static final String HOST = "com.instagram.android";
    public static final int MAX_CONFIG_CHARS = 200_000;
    public static final int MAX_PARCEL_BYTES = 600 * 1024;
    private static final int MAX_COMPANION_REQUEST_CHARS = 256 * 1024;
    /**
     * Bounds parsing work on companion JSON: every token counts, including names and closing
     * brackets.
     */
    private static final int MAX_COMPANION_JSON_TOKENS = 16_384;
    private static final int MAX_COMPANION_JSON_DEPTH = 32;
    public static final String LOCATION = "io.github.albenix.instaeclipse2.mods.location.LocationPickerActivity";
    public static final String THEME = "io.github.albenix.instaeclipse2.ui.theme.ThemeCustomizerActivity";
    public static final String FRAME = "io.github.albenix.instaeclipse2.mods.media.VideoFramePickerActivity";
    public static final String FRAME_REQUEST = "selectedDownloadRequest";
    public static final String IMPORT = "io.github.albenix.instaeclipse2.mods.devops.config.JsonImportActivity";
    public static final String EXPORT = "io.github.albenix.instaeclipse2.mods.devops.config.JsonExportActivity";

    private BrokerPayload() {}

    /**
     * Malformed UTF-8 throws, since a fresh decoder reports errors. Size is checked before
     * appending, so the buffer never passes 200,000 chars. The stream is not closed here.
     */
    public static String readConfig(InputStream input) throws java.io.IOException {
        if (input == null) throw new java.io.IOException("No configuration stream");
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        Reader reader = new InputStreamReader(input, decoder);
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[4096];
        for (int count; (count = reader.read(buffer)) != -1; ) {
            if (output.length() + count > MAX_CONFIG_CHARS) {
                throw new java.io.IOException("Configuration too large");
            }
            output.append(buffer, 0, count);
        }
        String trimmed = output.toString().trim();
        // The result is trimmed and must be a single JSON object.
        jsonObject(trimmed, MAX_CONFIG_CHARS);
        return trimmed;
    }

    public static void validateConfig(String json) {
        jsonObject(json, MAX_CONFIG_CHARS);
    }

    /**
     * Requires a filename and at least one manifest or direct rendition. Direct URLs must pass the
     * media URL check.
     */
    public static DownloadRequest request(String json) {
        jsonObject(json, MAX_COMPANION_REQUEST_CHARS);
        DownloadRequest request = DownloadRequest.fromJson(json);
        filename(request.filename);
        if (request.manifest.isEmpty() && request.direct.isEmpty()) invalid();
        for (DownloadRequest.Rendition item : request.direct) url(item.url);
        return request;
    }

    /**
     * Separate audio is allowed only with video/mp4. The note is optional, up to 128 chars.
     */
    public static void legacy(String url, String audioUrl, String filename, String mime, String note) {
        url(url);
        if (audioUrl != null && !audioUrl.isEmpty()) {
            url(audioUrl);
            if (!"video/mp4".equals(mime)) invalid();
        }
        filename(filename);
        Set<String> mimeTypes = set("image/jpeg", "image/png", "image/webp", "video/mp4",
                "audio/mp4", "audio/mpeg", "audio/webm");
        if (!mimeTypes.contains(mime)) invalid();
        bounded(note, 128, false);
    }

    /**
     * Only the listed activities are accepted, with at most 4 extras. Each key must belong to that
     * activity and have a non-null value. The theme activity takes none.
     */
    public static Map<String, String> activity(String className, Map<String, String> extras) {
        if (extras == null || extras.size() > 4) invalid();
        Set<String> keys;
        if (IMPORT.equals(className)) keys = set("target_package", "broadcast_action");
        else if (EXPORT.equals(className)) keys = set("json_content", "file_name");
        else if (THEME.equals(className)) keys = Collections.emptySet();
        else if (LOCATION.equals(className)) keys = set("lat", "lng");
        else if (FRAME.equals(className)) keys = set(FRAME_REQUEST);
        else {
            invalid();
            return Collections.emptyMap();
        }

        Map<String, String> clean = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : extras.entrySet()) {
            if (!keys.contains(item.getKey()) || item.getValue() == null) invalid();
            clean.put(item.getKey(), item.getValue());
        }
        if (IMPORT.equals(className)) {
            String target = clean.get("target_package");
            // The target is always forced to HOST. A missing or empty value defaults to it.
            if (target != null && !target.isEmpty() && !HOST.equals(target)) invalid();
            clean.put("target_package", HOST);
            String action = clean.get("broadcast_action");
            if (action != null && !action.isEmpty()
                    && !action.equals("io.github.albenix.instaeclipse2.ACTION_IMPORT_CONFIG")
                    && !action.equals("io.github.albenix.instaeclipse2.ACTION_RESTORE_SETTINGS")) invalid();
            // A missing or empty action defaults to the import action.
            clean.put("broadcast_action", action == null || action.isEmpty()
                    ? "io.github.albenix.instaeclipse2.ACTION_IMPORT_CONFIG" : action);
        } else if (EXPORT.equals(className)) {
            // json_content is required. A missing value fails.
            jsonObject(clean.get("json_content"), MAX_CONFIG_CHARS);
            if (clean.containsKey("file_name")) filename(clean.get("file_name"));
        } else if (LOCATION.equals(className)) {
            // Both coordinates are optional. When present, they must lie within ±90 and ±180.
            if (clean.containsKey("lat")) coordinate(clean.get("lat"), 90.0);
            if (clean.containsKey("lng")) coordinate(clean.get("lng"), 180.0);
        } else if (FRAME.equals(className)) {
            // The nested request goes through the same checks as a standalone request.
            DownloadRequest request = request(clean.get(FRAME_REQUEST));
            // Pass the request on with its options reset.
            clean.put(FRAME_REQUEST, new DownloadRequest(request.mediaId, request.owner, request.filename,
                    request.manifest, request.direct, new DownloadRequest.Options(0, false, false),
                    request.audio).toJson());
        }
        return Collections.unmodifiableMap(clean);
    }

    /**
     * At most 32 chars. NaN and infinities are rejected, and every failure becomes the same
     * exception.
     */
    public static double coordinate(String value, double limit) {
        bounded(value, 32, true);
        try {
            double parsed = Double.parseDouble(value);
            if (!Double.isFinite(parsed) || Math.abs(parsed) > limit) invalid();
            return parsed;
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("Invalid companion request");
        }
    }

    private static void url(String value) {
        if (!DownloadEngine.isAllowedMediaUrl(value)) invalid();
    }

    private static void filename(String value) {
        bounded(value, 255, true);
        // Dot names and separators are rejected so the name stays a single path component.
        if (value.equals(".") || value.equals("..") || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0) {
            invalid();
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) invalid();
        }
    }

    /**
     * A null or empty value passes when not required. Length is checked only when non-null.
     */
    private static void bounded(String value, int max, boolean required) {
        if ((required && (value == null || value.isEmpty())) || (value != null && value.length() > max)) {
            invalid();
        }
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * The top level must be an object. For example, {"a":1} uses 4 tokens at depth 1. Any reader
     * error becomes the shared exception.
     */
    private static void jsonObject(String value, int maxChars) {
        bounded(value, maxChars, true);
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            reader.setLenient(false);
            int depth = 0;
            int tokens = 0;
            if (reader.peek() != JsonToken.BEGIN_OBJECT) invalid();
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                if (++tokens > MAX_COMPANION_JSON_TOKENS) invalid();
                switch (reader.peek()) {
                    case BEGIN_OBJECT:
                        reader.beginObject();
                        depth++;
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        depth--;
                        break;
                    case BEGIN_ARRAY:
                        reader.beginArray();
                        depth++;
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        depth--;
                        break;
                    case NAME:
                        reader.nextName();
                        break;
                    case STRING:
                    case NUMBER:
                        reader.nextString();
                        break;
                    case BOOLEAN:
                        reader.nextBoolean();
                        break;
                    case NULL:
                        reader.nextNull();
                        break;
                    default:
                        invalid();
                        break;
                }
                // A negative depth means unbalanced closers.
                if (depth > MAX_COMPANION_JSON_DEPTH || depth < 0) invalid();
            }
            if (depth != 0) invalid();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Invalid companion request");
        }
    }

    /**
     * Every rejection uses the same message.
     */
    private static void invalid() {
        throw new IllegalArgumentException("Invalid companion request");
    }
}
