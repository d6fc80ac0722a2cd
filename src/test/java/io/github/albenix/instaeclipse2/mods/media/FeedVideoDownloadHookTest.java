package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.instagram.api.schemas.VideoVersion;
import com.instagram.common.typedurl.SimpleImageUrl;
import com.instagram.feed.media.Media;
import com.instagram.user.model.User;

import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the download paths rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedVideoDownloadHookTest {
    private static final String DASH = "<?xml version=\"1.0\"?><MPD><Period><AdaptationSet contentType=\"video\">"
            + "<Representation bandwidth=\"3000000\" height=\"1920\" codecs=\"av01.0\"><BaseURL>https://c/av1.mp4</BaseURL></Representation>"
            + "<Representation bandwidth=\"2000000\" height=\"1080\" codecs=\"avc1\"><BaseURL>https://c/h264.mp4</BaseURL></Representation>"
            + "</AdaptationSet><AdaptationSet contentType=\"audio\"><Representation bandwidth=\"1\">"
            + "<BaseURL>https://c/a.m4a</BaseURL></Representation></AdaptationSet></Period></MPD>";

    @Test
    public void originalPlanAndAudioComeFromTheBestFiles() {
        Media clip = new Media();
        clip.put("video_dash_manifest", DASH).put("has_audio", true)
                .put("video_versions", List.of(new VideoVersion("https://c/p720.mp4", 720, 1280)));
        FeatureFlags.downloaderCompatibility = false;
        OriginalMediaSelection.Plan plan = FeedVideoDownloadHook.originalPlan(clip, null);
        assertEquals("https://c/av1.mp4", plan.url);
        assertEquals("https://c/p720.mp4", plan.fallbackUrl);
        assertEquals("https://c/a.m4a", plan.audioUrl);
        // Compatibility keeps AV1 out, and a 1080-tall rendition does not beat the 1280-tall file.
        FeatureFlags.downloaderCompatibility = true;
        plan = FeedVideoDownloadHook.originalPlan(clip, null);
        FeatureFlags.downloaderCompatibility = false;
        assertEquals("https://c/p720.mp4", plan.url);
        assertNull(plan.fallbackUrl);

        // {url, extract, start, duration, music}, read with exactly these casts by the adapter.
        Object[] audio = FeedVideoDownloadHook.audioSource(clip, DASH);
        OriginalMediaSelection.Audio read = new OriginalMediaSelection.Audio((String) audio[0], (Boolean) audio[1],
                ((Number) audio[2]).longValue(), ((Number) audio[3]).longValue(), (Boolean) audio[4]);
        assertEquals("https://c/a.m4a", read.url);
        assertFalse(read.extract);
        assertEquals(-1, read.durationMs);
        // Without a manifest the sound is taken out of the video file; a silent clip has none.
        audio = FeedVideoDownloadHook.audioSource(clip.put("video_dash_manifest", null), null);
        assertEquals("https://c/p720.mp4", audio[0]);
        assertEquals(Boolean.TRUE, audio[1]);
        assertNull(FeedVideoDownloadHook.audioSource(clip.put("has_audio", false), null));
    }

    @Test
    public void filesAreFoundByTheirTypesOneItemAfterAnother() {
        Media first = new Media(), second = new Media(), post = new Media();
        first.extra = new Object[] {List.of(new SimpleImageUrl("https://c/s.jpg", 320, 320),
                new SimpleImageUrl("https://c/l.jpg", 1440, 1800))};
        second.extra = List.of(new VideoVersion("https://c/v.mp4", 720, 1280), new SimpleImageUrl("https://c/cover.jpg", 720, 1280));
        post.extra = List.of(first, second);
        post.put("user", User.named("alice"));
        List<String> urls = FeedVideoDownloadHook.extractAllUrlsFromMedia(null, post);
        assertEquals(List.of("https://c/l.jpg", "https://c/v.mp4"), urls);
        urls.set(0, "https://c/bigger.jpg");
        assertEquals("alice", FeedVideoDownloadHook.extractUsernameFromMediaObject(post));
        Object[] largest = StoryDownloadHook.largestImage(first);
        assertEquals("https://c/l.jpg", largest[0]);
        assertTrue(largest[1] instanceof Integer);
        assertEquals(1440 * 1800, (int) largest[1]);
        assertTrue(FeedVideoDownloadHook.isVideoUrl("https://c/o1/v/t16/f2/m86/AQ?x=.jpg"));
        assertTrue(FeedVideoDownloadHook.isVideoUrl("https://c/a.MP4?efg=1"));
        assertFalse(FeedVideoDownloadHook.isVideoUrl("https://c/a.jpg?x=.mp4"));
    }

    @Test
    public void exportsGoToTheDownloadFolder() throws Exception {
        File folder = Files.createTempDirectory("ie_export").toFile();
        FeatureFlags.downloaderCustomPath = folder.getAbsolutePath();
        try (OutputStream out = FeedVideoDownloadHook.openExport(RuntimeEnvironment.getApplication(),
                "follow_list_1.csv", "text/csv")) {
            out.write("user\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            FeatureFlags.downloaderCustomPath = "";
        }
        assertEquals("user\n", Files.readString(new File(folder, "follow_list_1.csv").toPath()));
    }
}
