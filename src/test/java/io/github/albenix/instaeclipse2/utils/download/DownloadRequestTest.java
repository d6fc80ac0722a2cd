/*
 * Checks that DownloadRequest.fromJson rejects each malformed or wrongly typed request with
 * IllegalArgumentException, never with another exception type or a silent default.
 */
package io.github.albenix.instaeclipse2.utils.download;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DownloadRequestTest {

    @Test
    public void badJsonThrows() {
        // The cases cover null and empty text, non-object roots, a truncated object, a field of
        // the wrong JSON type, a fractional width, a height past the int range and an object where
        // an array belongs.
        for (String bad : new String[]{null, "", "[]", "{", "\"x\"", "{\"filename\":{}}", "{\"direct\":[{\"width\":\"wide\"}]}",
                "{\"direct\":[{\"width\":1.5}]}", "{\"direct\":[{\"height\":99999999999}]}", "{\"options\":{\"allowFallback\":1}}",
                "{\"audio\":\"LOUD\"}", "{\"direct\":{}}"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> DownloadRequest.fromJson(bad));
        }
    }
}
