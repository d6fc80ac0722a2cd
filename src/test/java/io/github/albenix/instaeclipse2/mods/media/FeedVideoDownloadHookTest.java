/*
 * Pins down the rules FeedVideoDownloadHook and its helpers follow: the original-quality plan and
 * the audio source built from a host Media, URL extraction across nested item objects, video-URL
 * detection, and where exports and saves land. The tests flip static FeatureFlags fields and reset
 * them before asserting or in finally blocks, because those fields are global and shared with
 * other tests. MediaStoreProvider stands in for the system media store so a save that falls back
 * to it can be seen on disk.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.instagram.api.schemas.VideoVersion;
import com.instagram.common.typedurl.SimpleImageUrl;
import com.instagram.feed.media.Media;
import com.instagram.user.model.User;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The rules the download paths rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedVideoDownloadHookTest {
    /**
     * A 1920-tall AV1 entry at the highest bandwidth, a 1080-tall H.264 entry and one audio entry,
     * so the plans show when AV1 is chosen and when it is skipped.
     */
    private static final String DASH = "<?xml version=\"1.0\"?><MPD><Period><AdaptationSet contentType=\"video\">"
            + "<Representation bandwidth=\"3000000\" height=\"1920\" codecs=\"av01.0\"><BaseURL>https://c/av1.mp4</BaseURL></Representation>"
            + "<Representation bandwidth=\"2000000\" height=\"1080\" codecs=\"avc1\"><BaseURL>https://c/h264.mp4</BaseURL></Representation>"
            + "</AdaptationSet><AdaptationSet contentType=\"audio\"><Representation bandwidth=\"1\">"
            + "<BaseURL>https://c/a.m4a</BaseURL></Representation></AdaptationSet></Period></MPD>";

    @Test
    public void originalPlanAndAudioComeFromTheBestFiles() {
        Media clip = new Media();
        // has_audio true plus a progressive file 720 wide and 1280 tall.
        clip.put("video_dash_manifest", DASH).put("has_audio", true)
                .put("video_versions", List.of(new VideoVersion("https://c/p720.mp4", 720, 1280)));
        FeatureFlags.downloaderCompatibility = false;
        // Without compatibility, the 1920-tall AV1 entry outranks the progressive file, which
        // becomes fallbackUrl, and the manifest's audio is attached.
        OriginalMediaSelection.Plan plan = FeedVideoDownloadHook.originalPlan(clip, null);
        assertEquals("https://c/av1.mp4", plan.url);
        assertEquals("https://c/p720.mp4", plan.fallbackUrl);
        assertEquals("https://c/a.m4a", plan.audioUrl);
        // Compatibility keeps AV1 out, and a 1080-tall rendition does not beat the 1280-tall file.
        FeatureFlags.downloaderCompatibility = true;
        plan = FeedVideoDownloadHook.originalPlan(clip, null);
        // Reset at once so a failing assertion below cannot leave the global flag on.
        FeatureFlags.downloaderCompatibility = false;
        assertEquals("https://c/p720.mp4", plan.url);
        // The progressive file is itself the chosen url, so there is no fallback.
        assertNull(plan.fallbackUrl);

        // {url, extract, start, duration, music}, read with exactly these casts by the adapter.
        Object[] audio = FeedVideoDownloadHook.audioSource(clip, DASH);
        OriginalMediaSelection.Audio read = new OriginalMediaSelection.Audio((String) audio[0], (Boolean) audio[1],
                ((Number) audio[2]).longValue(), ((Number) audio[3]).longValue(), (Boolean) audio[4]);
        assertEquals("https://c/a.m4a", read.url);
        // The DASH audio is a separate file, so nothing has to be extracted from the video.
        assertFalse(read.extract);
        // With only a manifest as input, the expected duration is -1.
        assertEquals(-1, read.durationMs);
        // Without a manifest the sound is taken out of the video file; a silent clip has none.
        audio = FeedVideoDownloadHook.audioSource(clip.put("video_dash_manifest", null), null);
        assertEquals("https://c/p720.mp4", audio[0]);
        assertEquals(Boolean.TRUE, audio[1]);
        // has_audio false gives null instead of an audio source.
        assertNull(FeedVideoDownloadHook.audioSource(clip.put("has_audio", false), null));
    }

    @Test
    public void filesAreFoundByTheirTypesOneItemAfterAnother() {
        // The first item keeps its images inside an Object[] field, the second mixes a video and a
        // cover image in one List, and the post lists both items, so URLs have to be found by
        // element type at any depth.
        Media first = new Media(), second = new Media(), post = new Media();
        first.extra = new Object[] {List.of(new SimpleImageUrl("https://c/s.jpg", 320, 320),
                new SimpleImageUrl("https://c/l.jpg", 1440, 1800))};
        second.extra = List.of(new VideoVersion("https://c/v.mp4", 720, 1280), new SimpleImageUrl("https://c/cover.jpg", 720, 1280));
        post.extra = List.of(first, second);
        post.put("user", User.named("alice"));
        List<String> urls = FeedVideoDownloadHook.extractAllUrlsFromMedia(null, post);
        // One url per item: the larger of the first item's images (1440x1800 beats 320x320) and
        // the second item's video, which is chosen over its cover.
        assertEquals(List.of("https://c/l.jpg", "https://c/v.mp4"), urls);
        // set must succeed, so the returned list is mutable.
        urls.set(0, "https://c/bigger.jpg");
        assertEquals("alice", FeedVideoDownloadHook.extractUsernameFromMediaObject(post));
        // largestImage answers {url, pixel area} with the area as an Integer: 1440 * 1800 =
        // 2592000.
        Object[] largest = StoryDownloadHook.largestImage(first);
        assertEquals("https://c/l.jpg", largest[0]);
        assertTrue(largest[1] instanceof Integer);
        assertEquals(1440 * 1800, (int) largest[1]);
        // The path decides, not the query: this extension-less path counts as video, an upper-case
        // .MP4 followed by a query does too, and .mp4 appearing only after the ? does not.
        assertTrue(FeedVideoDownloadHook.isVideoUrl("https://c/o1/v/t16/f2/m86/AQ?x=.jpg"));
        assertTrue(FeedVideoDownloadHook.isVideoUrl("https://c/a.MP4?efg=1"));
        assertFalse(FeedVideoDownloadHook.isVideoUrl("https://c/a.jpg?x=.mp4"));
    }

    @Test
    public void exportsGoToTheDownloadFolder() throws Exception {
        // The custom path points at a fresh temporary folder and is reset to empty in finally, so
        // later tests see the default.
        File folder = Files.createTempDirectory("ie_export").toFile();
        FeatureFlags.downloaderCustomPath = folder.getAbsolutePath();
        // try-with-resources closes the stream before the file is read back.
        try (OutputStream out = FeedVideoDownloadHook.openExport(RuntimeEnvironment.getApplication(),
                "follow_list_1.csv", "text/csv")) {
            out.write("user\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            FeatureFlags.downloaderCustomPath = "";
        }
        assertEquals("user\n", Files.readString(new File(folder, "follow_list_1.csv").toPath()));
    }

    /** The system's media store as these saves use it: each collection takes only its own top folders. */
    static final class MediaStoreProvider extends ContentProvider {
        /**
         * Maps each inserted uri to its backing file under root; ids count up from 1 in insert
         * order.
         */
        final Map<Uri, File> items = new HashMap<>();
        final File root;

        MediaStoreProvider(File root) { this.root = root; }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri collection, ContentValues v) {
            String path = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), c = collection.getPath();
            // The top-level folders each collection accepts, chosen by a substring of the
            // collection's path; any collection not matched falls into the audio folder list.
            String allowed = c.contains("downloads") ? "Download" : c.contains("images") ? "DCIM Pictures"
                    : c.contains("video") ? "DCIM Movies Pictures" : "Alarms Music Notifications Podcasts Ringtones";
            // Only the first segment of RELATIVE_PATH is checked: Pictures/IE in the images
            // collection passes, Download/Eclipse2 in downloads passes, Pictures/IE in downloads
            // throws.
            if (!List.of(allowed.split(" ")).contains(path.split("/")[0])) {
                throw new IllegalArgumentException("Primary directory " + path + " not allowed for " + collection);
            }
            Uri uri = ContentUris.withAppendedId(collection, items.size() + 1);
            items.put(uri, new File(root, path + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return uri;
        }
        @Override public int delete(Uri u, String s, String[] a) { return items.remove(u) != null ? 1 : 0; }
        /**
         * update only reports whether the uri is known; the values are ignored.
         */
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return items.containsKey(u) ? 1 : 0; }
        /**
         * insert only records a path, so the parent folders are created when the file is opened.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            File file = items.get(u);
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void aFolderUnderPicturesThatCannotBeWrittenFallsBackToTheGallery() throws Exception {
        File gallery = Files.createTempDirectory("ie_gallery").toFile();
        MediaStoreProvider mediaStore = new MediaStoreProvider(gallery);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        mediaStore.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registered under the media store authority, the stub receives the resolver calls the app
        // makes.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // "Pictures" is a file here, so the folder can't be made and the plain write fails.
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        // A plain file named Pictures makes the Pictures/IE folder impossible to create.
        new File(external, "Pictures").createNewFile();
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The target is external/Pictures/IE; the 3 bytes are expected under gallery/Pictures/IE,
        // so they went through the stub with RELATIVE_PATH Pictures/IE.
        DownloadPublisher.save(RuntimeEnvironment.getApplication(), photo, "p.jpg", "image/jpeg", null,
                external + "/Pictures/IE", false, null);
        assertEquals(3, new File(gallery, "Pictures/IE/p.jpg").length());

        // An export can't go under Pictures at all: it goes to the default Download folder.
        FeatureFlags.downloaderCustomPath = external + "/Pictures/IE";
        try (OutputStream out = FeedVideoDownloadHook.openExport(RuntimeEnvironment.getApplication(),
                "follow_list_2.csv", "text/csv")) {
            out.write("user\n".getBytes(StandardCharsets.UTF_8));
        } finally {
            FeatureFlags.downloaderCustomPath = "";
        }
        // The export went through the downloads collection under Download/Eclipse2, a top folder
        // that collection accepts.
        assertEquals("user\n", Files.readString(new File(gallery, "Download/Eclipse2/follow_list_2.csv").toPath()));
    }
}
