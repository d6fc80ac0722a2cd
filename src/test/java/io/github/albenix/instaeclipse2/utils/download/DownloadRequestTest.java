package io.github.albenix.instaeclipse2.utils.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class DownloadRequestTest {

    @Test
    public void jsonRoundTripKeepsEveryField() {
        DownloadRequest in = new DownloadRequest("m1", null, "a b.mp4", "<MPD a=\"1\"/>",
                List.of(new DownloadRequest.Rendition("https://x.fbcdn.net/v?a=1&b=2", 720, 1280, 29.97, "avc1.4d", 123L)),
                new DownloadRequest.Options(1080, true, true, true), DownloadRequest.AudioExpectation.SEPARATE);
        DownloadRequest out = DownloadRequest.fromJson(in.toJson());
        assertEquals("m1", out.mediaId);
        assertNull(out.owner);
        assertEquals("a b.mp4", out.filename);
        assertEquals("<MPD a=\"1\"/>", out.manifest);
        DownloadRequest.Rendition r = out.direct.get(0);
        assertEquals(List.of("https://x.fbcdn.net/v?a=1&b=2", 720, 1280, 29.97, "avc1.4d", 123L),
                List.of(r.url, r.width, r.height, r.frameRate, r.codecs, r.bitrate));
        assertEquals(List.of(1080, true, true, true), List.of(out.options.maxShortSide, out.options.compatibility,
                out.options.allowFallback, out.options.originalSelection));
        assertEquals(DownloadRequest.AudioExpectation.SEPARATE, out.audio);
        assertEquals(in.toJson(), out.toJson());

        DownloadRequest bare = DownloadRequest.fromJson(
                new DownloadRequest("m", "o", "f.mp4", null, null, new DownloadRequest.Options(0, false, false), null).toJson());
        assertTrue(bare.manifest.isEmpty() && bare.direct.isEmpty());
        assertEquals(DownloadRequest.AudioExpectation.UNKNOWN, bare.audio);
    }

    @Test
    public void badJsonThrows() {
        for (String bad : new String[]{null, "", "[]", "{", "\"x\"", "{\"filename\":{}}", "{\"direct\":[{\"width\":\"wide\"}]}",
                "{\"direct\":[{\"width\":1.5}]}", "{\"direct\":[{\"height\":99999999999}]}", "{\"options\":{\"allowFallback\":1}}",
                "{\"audio\":\"LOUD\"}", "{\"direct\":{}}"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> DownloadRequest.fromJson(bad));
        }
    }
}
