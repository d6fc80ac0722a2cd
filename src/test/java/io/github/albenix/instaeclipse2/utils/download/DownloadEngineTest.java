/*
 * Tests DownloadEngine.execute and fetch against a local MediaServer, which serves generated MP4
 * bodies and records each path requested. A DownloadRequest carries a DASH manifest, a list of
 * direct renditions, selection Options and an audio expectation. The engine picks a rendition,
 * downloads it into the Context's cache dir, verifies it, and returns a closeable Result or throws
 * a Failure. The server's hit list shows which renditions were tried, each test ends with the
 * cache dir empty, and the URL tests cover allowed scheme, host and port, including redirects.
 */
package io.github.albenix.instaeclipse2.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import io.github.albenix.instaeclipse2.utils.download.DownloadRequest.AudioExpectation;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest.Options;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest.Rendition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaServer server;
    private Context ctx;
    private File cache;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        cache = tmp.newFolder("cache");
        // The engine must use the passed Context's cache dir, as the frame picker's session does.
        ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getCacheDir() {
                return cache;
            }
        };
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds one Representation element. The & in a URL is escaped as &amp; because BaseURL sits
     * inside XML and served URLs can carry a query.
     */
    private static String rep(String url, int w, int h, String codecs, long bandwidth) {
        return "<Representation width=\"" + w + "\" height=\"" + h + "\" codecs=\"" + codecs + "\" bandwidth=\""
                + bandwidth + "\"><BaseURL>" + url.replace("&", "&amp;") + "</BaseURL></Representation>";
    }

    /** A manifest of 1920x1080 HEVC, 1280x720 and 854x480 H.264 renditions, no audio. */
    private String manifest() {
        // MediaServer.mp4 takes width, height, rotation, a duration in milliseconds (5000 gives
        // durationUs 5,000,000 below) and track handler types. Only the 720p body is rotated, by
        // 90.
        return "<MPD><Period><AdaptationSet contentType=\"video\">"
                + rep(server.put("/v1080.mp4", MediaServer.mp4(1920, 1080, 0, 5000, "vide")), 1920, 1080, "hvc1.1", 4_000_000)
                + rep(server.put("/v720.mp4", MediaServer.mp4(1280, 720, 90, 4000, "vide")), 1280, 720, "avc1.64001f", 2_000_000)
                + rep(server.put("/v480.mp4", MediaServer.mp4(854, 480, 0, 3000, "vide")), 854, 480, "avc1.4d401e", 900_000)
                + "</AdaptationSet></Period></MPD>";
    }

    private static DownloadRequest request(String manifest, List<Rendition> direct, Options options) {
        // Only the manifest, the direct list and the options vary; the id, owner, name and UNKNOWN
        // audio expectation stay fixed.
        return new DownloadRequest("1", "owner", "clip.mp4", manifest, direct, options, AudioExpectation.UNKNOWN);
    }

    @Test
    public void downloadsTheRenditionTheOptionsPickAndVerifiesIt() throws Exception {
        String mpd = manifest();
        // A 640x360 direct file with both a video and a sound track, the smallest rendition on
        // offer.
        Rendition direct = new Rendition(server.put("/direct640.mp4", MediaServer.mp4(640, 360, 0, 2000, "vide", "soun")),
                640, 360, 30.0, "avc1", 500_000);
        // Keeps the last done and total values reported by the progress callback.
        long[] last = new long[2];
        // Options(0, false, false) sets no height ceiling, no codec restriction and no lower
        // fallback, so the 1080p HEVC rendition is fetched first.
        try (DownloadEngine.Result best = DownloadEngine.execute(ctx, request(mpd, List.of(direct), new Options(0, false, false)),
                new DownloadEngine.Cancellation(), (phase, done, total) -> { last[0] = done; last[1] = total; })) {
            assertEquals("/v1080.mp4", server.hits.get(0));
            assertEquals("video/mp4", best.mime);
            assertFalse(best.lowerFallback);
            assertEquals(5_000_000L, best.metadata.durationUs);
            assertEquals(1920, best.metadata.width);
            assertTrue(best.summary, best.summary.startsWith("1920x1080 HEVC"));
            assertEquals(best.file.getParentFile(), cache);
            // The saved bytes are exactly the body served for the 1080p path.
            assertArrayEquals(MediaServer.mp4(1920, 1080, 0, 5000, "vide"), Files.readAllBytes(best.file.toPath()));
            // Progress ends with done equal to total.
            assertEquals(last[1], last[0]);
            // Closing the Result deletes its file; the try-with-resources then closes it a second
            // time.
            best.close();
            assertFalse(best.file.exists());
        }
        // A ceiling of 720 and compatibility (H.264 only) both give the 720p rendition.
        server.hits.clear();
        for (Options options : new Options[]{new Options(720, false, false), new Options(0, true, false)}) {
            try (DownloadEngine.Result r = DownloadEngine.execute(ctx, request(mpd, List.of(direct), options),
                    new DownloadEngine.Cancellation(), null)) {
                assertEquals(90, r.metadata.rotation);
                // Shown turned: the summary gives the displayed size.
                assertTrue(r.summary, r.summary.startsWith("720x1280 H.264"));
            }
        }
        // Each of the two option sets fetched the 720p file once and never asked for 1080p.
        assertEquals(List.of("/v720.mp4", "/v720.mp4"), server.hits);
        // Below every rendition: only the smallest is tried. The original selection takes the direct list as given.
        server.hits.clear();
        // A ceiling of 240 is below every height, 360 being the lowest, so only the 640x360 direct
        // file is fetched. Cancellation and progress may both be null.
        DownloadEngine.execute(ctx, request(mpd, List.of(direct), new Options(240, false, false)), null, null).close();
        DownloadEngine.execute(ctx, request(mpd, List.of(direct), new Options(0, false, false, true)), null, null).close();
        assertEquals(List.of("/direct640.mp4", "/direct640.mp4"), server.hits);
        // Closing every Result left nothing behind in the cache dir.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void fallsBackToALowerRenditionOnlyWhenAllowed() throws Exception {
        String mpd = manifest();
        // Overwriting the 1080p body with text makes its verification fail.
        server.put("/v1080.mp4", "not a video".getBytes());
        DownloadEngine.Failure refused = assertThrows(DownloadEngine.Failure.class, () ->
                DownloadEngine.execute(ctx, request(mpd, Collections.emptyList(), new Options(0, false, false)), null, null));
        assertTrue(refused.canOfferFallback);
        assertEquals(List.of("/v1080.mp4"), server.hits);

        try (DownloadEngine.Result r = DownloadEngine.execute(ctx, request(mpd, Collections.emptyList(),
                new Options(0, false, true)), null, null)) {
            // With fallback allowed it retries lower and marks the Result; the next best is the
            // 1280-wide rendition.
            assertTrue(r.lowerFallback);
            assertEquals(1280, r.metadata.width);
        }
        // Nothing lower to offer: a plain failure.
        DownloadEngine.Failure last = assertThrows(DownloadEngine.Failure.class, () -> DownloadEngine.execute(ctx,
                request("", List.of(new Rendition(MediaServer.CDN + "/missing.mp4", 0, 0, 0, "", 0)),
                        new Options(0, false, false)), null, null));
        // A request with no manifest and only one direct file has nothing lower to offer, and the
        // server's 404 appears in the message.
        assertFalse(last.canOfferFallback);
        assertTrue(last.getMessage(), last.getMessage().contains("404"));
        // Failed attempts leave no partial files in the cache dir.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void verificationRejectsCutDamagedAndSilentFiles() throws Exception {
        // whole and silent are the same one-second 640x360 video-only file. cut drops whole's last
        // 10 bytes, and audioOnly has a sound track only.
        byte[] whole = MediaServer.mp4(640, 360, 0, 1000, "vide");
        byte[] cut = Arrays.copyOf(whole, whole.length - 10);
        byte[] audioOnly = MediaServer.mp4(0, 0, 0, 1000, "soun");
        byte[] silent = MediaServer.mp4(640, 360, 0, 1000, "vide");
        String audio = server.put("/a.m4a", MediaServer.mp4(0, 0, 0, 1000, "soun"));
        // A truncated file and a file with no video track both fail verification; each body
        // replaces the last one served at /bad.mp4.
        for (byte[] body : new byte[][]{cut, audioOnly}) {
            String url = server.put("/bad.mp4", body);
            assertThrows(DownloadEngine.Failure.class, () -> DownloadEngine.execute(ctx,
                    request("", List.of(new Rendition(url, 640, 360, 0, "", 0)), new Options(0, false, false)), null, null));
        }
        // A manifest video whose sound track is required but missing from the manifest.
        String mpd = "<MPD><AdaptationSet contentType=\"video\">" + rep(server.put("/s.mp4", silent), 640, 360, "avc1", 1)
                + "</AdaptationSet></MPD>";
        // With a null direct list and null options the request still reaches the sound check,
        // whose Failure names the missing sound.
        DownloadEngine.Failure noSound = assertThrows(DownloadEngine.Failure.class, () -> DownloadEngine.execute(ctx,
                new DownloadRequest("1", null, "a.mp4", mpd, null, null, AudioExpectation.SEPARATE), null, null));
        assertTrue(noSound.getMessage(), noSound.getMessage().contains("sound"));
        // When the sound cannot be muxed in (the shadow extractor sees no tracks here), no silent file is handed out.
        String withAudio = mpd.replace("</MPD>", "<AdaptationSet contentType=\"audio\"><Representation bandwidth=\"1\">"
                + "<BaseURL>" + audio + "</BaseURL></Representation></AdaptationSet></MPD>");
        assertThrows(DownloadEngine.Failure.class, () -> DownloadEngine.execute(ctx,
                new DownloadRequest("1", null, "a.mp4", withAudio, null, null, AudioExpectation.SEPARATE), null, null));
        // Neither sound failure leaves a file in the cache dir.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void cancellationStopsTheDownloadWithoutFallback() throws Exception {
        String mpd = manifest();
        DownloadEngine.Cancellation cancel = new DownloadEngine.Cancellation();
        DownloadEngine.Failure stopped = assertThrows(DownloadEngine.Failure.class, () -> DownloadEngine.execute(ctx,
                request(mpd, Collections.emptyList(), new Options(0, false, true)), cancel,
                (phase, done, total) -> cancel.cancel()));
        // A cancelled download never offers a fallback, even though these options allow one.
        assertFalse(stopped.canOfferFallback);
        assertEquals("Download cancelled", stopped.getMessage());
        // No lower rendition was requested after the cancel.
        assertEquals(List.of("/v1080.mp4"), server.hits);
        assertEquals(0, cache.list().length);
    }

    @Test
    public void onlyHttpsOnTheMediaCdnIsAllowedRedirectsIncluded() throws Exception {
        // Allowed: https on the media CDN domains or their subdomains, an uppercase scheme, an
        // explicit port 443, and URLs with a query.
        for (String ok : new String[]{"https://scontent-ams2-1.cdninstagram.com/v/t51/a.mp4?x=1&y=2",
                "https://instagram.fams2-1.fna.fbcdn.net/o1/v/a.jpg", "HTTPS://cdninstagram.com:443/a"}) {
            assertTrue(ok, DownloadEngine.isAllowedMediaUrl(ok));
        }
        // Refused: null or empty input, plain http, other schemes, lookalike hosts that only
        // contain or extend the domain, user info, a port other than 443, an IP address and an
        // empty host.
        for (String bad : new String[]{null, "", "http://scontent.cdninstagram.com/a.mp4", "file:///sdcard/a.mp4",
                "https://cdninstagram.com.evil.example/a", "https://evilcdninstagram.com/a",
                "https://user@scontent.cdninstagram.com/a", "https://scontent.cdninstagram.com:8443/a",
                "https://127.0.0.1/a", "content://media/external/1", "https:///a"}) {
            assertFalse(bad, DownloadEngine.isAllowedMediaUrl(bad));
        }
        File target = tmp.newFile();
        // redirect() registers a path that answers with a redirect and returns its URL. A hop that
        // stays on the server is followed to the 4-byte body.
        String hop = server.redirect("/hop", "/photo.jpg");
        server.put("/photo.jpg", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1});
        // The returned file's length is the 4 bytes served after the hop.
        assertEquals(4, DownloadEngine.fetch(ctx, hop, target, "image/jpeg", null, null).length());
        // A redirect to another host is refused with a "not allowed" message, so the URL check
        // applies to each hop and not only the first.
        String away = server.redirect("/away", "https://example.com/photo.jpg");
        DownloadEngine.Failure refused = assertThrows(DownloadEngine.Failure.class,
                () -> DownloadEngine.fetch(ctx, away, target, "image/jpeg", null, null));
        assertTrue(refused.getMessage(), refused.getMessage().contains("not allowed"));
        // The refused redirect target is never requested: the hits end at /away.
        assertEquals(List.of("/hop", "/photo.jpg", "/away"), server.hits);
    }
}
