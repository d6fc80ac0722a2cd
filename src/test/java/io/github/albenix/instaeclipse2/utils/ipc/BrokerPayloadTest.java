/*
 * Robolectric tests for BrokerPayload and LegacyBrokerPayload, the checks applied to payloads
 * passed between processes: JSON download requests, activity extras, config JSON and legacy
 * Bundles. Each test passes valid input and asserts the checked result, then loops over bad
 * variants that must throw, usually IllegalArgumentException. The Robolectric runner supplies the
 * Android Bundle class used by the legacy checks.
 */
package io.github.albenix.instaeclipse2.utils.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrokerPayloadTest {
    /**
     * An https URL on a host the checks accept; the bad cases show that http on the same host and
     * https on another host are both rejected.
     */
    private static final String VIDEO = "https://scontent.cdninstagram.com/v/a.mp4?x=1";

    /**
     * Serializes a DownloadRequest with one rendition when url is non-null; with both url and
     * manifest null the request has no media source and must be rejected.
     */
    private static String request(String filename, String url, String manifest) {
        return new DownloadRequest("1", "o", filename, manifest,
                url == null ? null : List.of(new DownloadRequest.Rendition(url, 0, 0, 0, "", 0)),
                new DownloadRequest.Options(720, true, true), null).toJson();
    }

    @Test
    public void requestsAndActivitiesAreCheckedAgainstTheAllowLists() {
        assertEquals("clip.mp4", BrokerPayload.request(request("clip.mp4", VIDEO, null)).filename);
        assertEquals("<MPD/>", BrokerPayload.request(request("clip.mp4", null, "<MPD/>")).manifest);
        // Bad cases: empty name, path traversal, a bare "..", a newline in the name, plain http, a
        // foreign host, no rendition or manifest, a JSON array, and trailing text after the
        // object.
        for (String bad : new String[]{request("", VIDEO, null), request("../x.mp4", VIDEO, null), request("..", VIDEO, null),
                request("a\nb.mp4", VIDEO, null), request("a.mp4", "http://scontent.cdninstagram.com/a.mp4", null),
                request("a.mp4", "https://example.com/a.mp4", null), request("a.mp4", null, null), "[1]", "{\"a\":1}x"}) {
            // The bad string is passed as the assertion message, so a failure names the input that
            // was accepted.
            assertThrows(bad, IllegalArgumentException.class, () -> BrokerPayload.request(bad));
        }

        // The frame picker gets the request with its options reset.
        Map<String, String> frame = BrokerPayload.activity(BrokerPayload.FRAME,
                Map.of(BrokerPayload.FRAME_REQUEST, request("clip.mp4", VIDEO, null)));
        // The request goes in with options 720, true, true; the frame activity receives it back
        // with 0, false, false.
        DownloadRequest.Options reset = DownloadRequest.fromJson(frame.get(BrokerPayload.FRAME_REQUEST)).options;
        assertEquals(List.of(0, false, false), List.of(reset.maxShortSide, reset.compatibility, reset.allowFallback));
        // An empty target_package is replaced with HOST, and broadcast_action is added with the
        // fixed import action.
        Map<String, String> importing = BrokerPayload.activity(BrokerPayload.IMPORT, Map.of("target_package", ""));
        assertEquals(BrokerPayload.HOST, importing.get("target_package"));
        assertEquals("io.github.albenix.instaeclipse2.ACTION_IMPORT_CONFIG", importing.get("broadcast_action"));
        // In-range location extras pass through unchanged.
        assertEquals(Map.of("lat", "52.5"), BrokerPayload.activity(BrokerPayload.LOCATION, Map.of("lat", "52.5")));
        // Each runnable breaks one rule: an activity outside the allowed set, an unknown THEME
        // key, a foreign import package or action, a file_name for EXPORT, latitude 91 beyond 90,
        // and a NaN longitude.
        for (Runnable bad : new Runnable[]{
                () -> BrokerPayload.activity("io.github.albenix.instaeclipse2.MainActivity", Map.of()),
                () -> BrokerPayload.activity(BrokerPayload.THEME, Map.of("x", "1")),
                () -> BrokerPayload.activity(BrokerPayload.IMPORT, Map.of("target_package", "com.example")),
                () -> BrokerPayload.activity(BrokerPayload.IMPORT, Map.of("broadcast_action", "android.intent.action.BOOT")),
                () -> BrokerPayload.activity(BrokerPayload.EXPORT, Map.of("file_name", "a.json")),
                () -> BrokerPayload.activity(BrokerPayload.LOCATION, Map.of("lat", "91")),
                () -> BrokerPayload.activity(BrokerPayload.LOCATION, Map.of("lng", "NaN"))}) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
        // The limit is inclusive: -180 with a limit of 180 is accepted and parsed.
        assertEquals(-180.0, BrokerPayload.coordinate("-180", 180), 0);
    }

    @Test
    public void configsMustBeOneBoundedJsonObject() throws Exception {
        // Surrounding whitespace and the trailing newline are dropped, and the nested array and
        // null come back in compact form.
        assertEquals("{\"a\":[1,{\"b\":null}]}", BrokerPayload.readConfig(
                new ByteArrayInputStream(" {\"a\":[1,{\"b\":null}]}\n".getBytes(StandardCharsets.UTF_8))));
        BrokerPayload.validateConfig("{}");
        // 0xc3 starts a two-byte UTF-8 sequence but is followed by a quote, so decoding must fail.
        byte[] malformed = {'{', '"', (byte) 0xc3, '"', ':', '1', '}'};
        // MAX_CONFIG_CHARS characters inside the string plus the surrounding braces and key exceed
        // the limit.
        byte[] huge = ("{\"a\":\"" + "x".repeat(BrokerPayload.MAX_CONFIG_CHARS) + "\"}").getBytes(StandardCharsets.UTF_8);
        for (byte[] bad : new byte[][]{malformed, huge, "[]".getBytes(), "{\"a\":1".getBytes()}) {
            assertThrows(Exception.class, () -> BrokerPayload.readConfig(new ByteArrayInputStream(bad)));
        }
        // 40 nested objects are short in characters but are still rejected, so validateConfig also
        // bounds nesting depth.
        String deep = "{\"a\":".repeat(40) + "1" + "}".repeat(40);
        assertThrows(IllegalArgumentException.class, () -> BrokerPayload.validateConfig(deep));
    }

    @Test
    public void legacyBundlesKeepOnlyTheirOwnCheckedKeys() {
        Bundle media = new Bundle();
        media.putString("url", VIDEO);
        media.putString("audioUrl", "https://video.fbcdn.net/a.m4a");
        media.putString("filename", "clip.mp4");
        media.putString("mimeType", "video/mp4");
        // A null value under a key that the checks don't keep; the result must not contain the
        // key.
        media.putString("username", null);
        media.putLong("trimStartMs", 1000L);
        // validate returns a Bundle holding only the checked keys.
        Bundle safe = LegacyBrokerPayload.validate(media);
        assertEquals(VIDEO, safe.getString("url"));
        assertFalse(safe.containsKey("username"));

        Bundle export = new Bundle();
        export.putString("chatExportSubdir", "chats/alice_1");
        export.putString("htmlFilename", "chat.html");
        export.putString("htmlB64", "PGh0bWw+");
        export.putString("saveUri", "content://x");
        export.putInt("messageCount", 2);
        export.putStringArray("mediaUrls", new String[]{VIDEO});
        export.putStringArray("mediaNames", new String[]{"a.mp4"});
        export.putStringArray("mediaMimes", new String[]{"video/mp4"});
        Bundle checked = LegacyBrokerPayload.validate(export);
        // saveUri is absent from the result while the media arrays remain.
        assertFalse(checked.containsKey("saveUri"));
        assertTrue(checked.containsKey("mediaUrls"));

        // Each row is a base bundle, a key and a bad value: wrong mime, foreign fallback host,
        // extractAudio set, a negative duration, trimStartMs as int instead of long, an export key
        // in a media bundle, traversal or nested subdirs, a media key in an export bundle, an
        // empty names array, a disallowed mime, non-base64 HTML, and a negative count.
        Object[][] bad = {{media, "mimeType", "image/jpeg"}, {media, "fallbackUrl", "https://example.com/a"},
                {media, "extractAudio", true}, {media, "trimDurationMs", -2L}, {media, "trimStartMs", 5}, {media, "chatExportSubdir", "chats/x"},
                {export, "chatExportSubdir", "chats/.."}, {export, "chatExportSubdir", "chats/a/b"}, {export, "url", VIDEO},
                {export, "mediaNames", new String[0]}, {export, "mediaMimes", new String[]{"text/html"}},
                {export, "htmlB64", "<html>"}, {export, "messageCount", -1}};
        for (Object[] change : bad) {
            // Each change goes into a fresh copy, so only one rule is broken per case.
            Bundle copy = new Bundle((Bundle) change[0]);
            Object value = change[2];
            if (value instanceof String) copy.putString((String) change[1], (String) value);
            else if (value instanceof Boolean) copy.putBoolean((String) change[1], (Boolean) value);
            else if (value instanceof Long) copy.putLong((String) change[1], (Long) value);
            else if (value instanceof Integer) copy.putInt((String) change[1], (Integer) value);
            else copy.putStringArray((String) change[1], (String[]) value);
            assertThrows(change[1] + "=" + value, IllegalArgumentException.class, () -> LegacyBrokerPayload.validate(copy));
        }
        // A null bundle is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> LegacyBrokerPayload.validate(null));
    }
}
