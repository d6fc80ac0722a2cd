package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instagram.api.schemas.VideoVersion;
import com.instagram.comments.TestComment;
import com.instagram.common.HostModel;
import com.instagram.common.typedurl.SimpleImageUrl;
import com.instagram.feed.media.Media;
import com.instagram.user.model.User;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.download.MediaServer;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ipc.CompanionBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The Download rows of the post, reel, story and comment menus, through to the saved files. */
@RunWith(RobolectricTestRunner.class)
public class MediaMenusTest {
    /**
     * Short byte arrays served as photo, DASH audio and progressive video; saved files are
     * compared with them byte for byte.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1};
    static final byte[] AUDIO = "....ftypM4A audio".getBytes();
    static final byte[] MP4 = MediaServer.mp4(720, 1280, 0, 3000, "vide", "soun");
    /**
     * One 1920-tall video Representation and one 128000 audio Representation, both under
     * MediaServer.CDN; only the audio file is put on the server, in setUp.
     */
    private static final String MPD = "<?xml version=\"1.0\"?><MPD><Period><AdaptationSet contentType=\"video\">"
            + "<Representation bandwidth=\"2000000\" height=\"1920\"><BaseURL>" + MediaServer.CDN
            + "/dash1920.mp4</BaseURL></Representation></AdaptationSet><AdaptationSet contentType=\"audio\">"
            + "<Representation bandwidth=\"128000\"><BaseURL>" + MediaServer.CDN
            + "/dash_audio.m4a</BaseURL></Representation></AdaptationSet></Period></MPD>";

    /** The host's post-menu creator: it holds the Media and builds the labels. */
    public static class PostCreator {
        final Media media;
        PostCreator(Media media) { this.media = media; }
        /**
         * The host's own labels; the hook is expected to append Download after them.
         */
        public CharSequence[] labels() { return new CharSequence[] {"Report", "[INTERNAL] Copy id"}; }
    }

    /** The post menu: it holds its creator and dispatches the tapped label. */
    public static class PostMenu {
        final PostCreator creator;
        final Activity activity;
        /**
         * The last label that reached the host's handler; null after a tap means the hook took it.
         */
        CharSequence handled;
        PostMenu(PostCreator creator, Activity activity) { this.creator = creator; this.activity = activity; }
        public void onTap(CharSequence label) { handled = label; }
    }

    /** A reel's menu holds its Media directly. */
    public static class ReelMenu {
        final Media media;
        final Activity activity;
        ReelMenu(Media media, Activity activity) { this.media = media; this.activity = activity; }
        public CharSequence[] labels() { return new CharSequence[] {"Report"}; }
        /**
         * The host answer is false, so a true seen by the test comes from the hook.
         */
        public boolean onTap(CharSequence label) { return false; }
    }

    /** The story viewer's options: the item on screen sits one object away. */
    public static class StoryOptions {
        final PostCreator item;
        final Activity activity;
        /**
         * The Media sits inside a PostCreator, one object away from the options.
         */
        StoryOptions(Media media, Activity activity) { this.item = new PostCreator(media); this.activity = activity; }
        public CharSequence[] labels() { return new CharSequence[] {"[INTERNAL] Pause Playback"}; }
        public void onTap(CharSequence label) {}
    }

    /** The comment sheet builds a comment's menu and dispatches its taps. */
    public static class CommentSheet {
        final Activity activity;
        CommentSheet(Activity activity) { this.activity = activity; }
        /**
         * The comment arrives as an argument, not as a field.
         */
        public CharSequence[] commentLabels(TestComment comment) { return new CharSequence[] {"Reply"}; }
        public void onCommentTap(CharSequence label) {}
    }

    private MediaServer server;
    private File folder;
    private Activity activity;

    static Method method(Class<?> type, String name) {
        for (Method m : type.getDeclaredMethods()) if (m.getName().equals(name)) return m;
        throw new AssertionError(name);
    }

    /**
     * Runs the method through XposedBridge.callHooked, so the installed hooks see the call the way
     * they would see the host's own.
     */
    static Object call(Class<?> type, String name, Object on, Object... args) throws Throwable {
        return XposedBridge.callHooked(method(type, name), on, args);
    }

    /**
     * Turns a CharSequence[] result into Strings, so the lists compare with equals.
     */
    static List<String> labels(Object result) {
        return Arrays.stream((CharSequence[]) result).map(String::valueOf).toList();
    }

    /**
     * A photo Media with two candidates, a 150x150 _s.jpg variant of url and the 1080x1350 image
     * at url itself; only url has to be served.
     */
    static Media photo(String id, String url) {
        Media m = new Media();
        m.put("id", id).put("media_type", 1).put("image_versions2", new HostModel().put("candidates",
                List.of(new SimpleImageUrl(url.replace(".jpg", "_s.jpg"), 150, 150), new SimpleImageUrl(url, 1080, 1350))));
        return m;
    }

    /**
     * Starts from photo, so the cover image is served, then turns the Media into a video with
     * has_audio, the MPD and a 720x1280 progressive file served with the MP4 bytes.
     */
    Media video(String id) {
        Media m = photo(id, server.put("/cover_" + id + ".jpg", JPEG));
        m.put("media_type", 2).put("has_audio", true).put("video_dash_manifest", MPD).put("video_versions",
                List.of(new VideoVersion(server.put("/v720_" + id + ".mp4", MP4), 720, 1280)));
        return m;
    }

    /** A content provider of the host (or the system) serving {@code file} under {@code authority}. */
    static void provide(Context ctx, String authority, File file) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        ContentProvider provider = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return "image/*"; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            // Every uri, in any mode, opens the same file read-only.
            @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        };
        provider.attachInfo(ctx, info);
        // Registered this way, resolver calls for authority reach this provider.
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        // The DASH audio is served up front; the other files are put as the Media are built.
        server.put("/dash_audio.m4a", AUDIO);
        folder = Files.createTempDirectory("ie_downloads").toFile();
        FeatureFlags.downloaderCustomPath = folder.getAbsolutePath();
        FeatureFlags.offerAudioDownload = true;
        FeatureFlags.downloaderUseOriginal = false;
        // A visible activity gives the menus a window for their dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The menu methods a DexKit search would find, as an earlier start cached them.
        DexKitCache.init(activity);
        DexKitCache.saveMethods("FeedMenuBuilders", List.of(method(PostCreator.class, "labels"), method(ReelMenu.class, "labels")));
        DexKitCache.saveMethods("FeedMenuClicks", List.of(method(PostMenu.class, "onTap"), method(ReelMenu.class, "onTap")));
        DexKitCache.saveMethods("StoryMenuBuilders", List.of(method(StoryOptions.class, "labels")));
        DexKitCache.saveMethods("StoryMenuClicks", List.of(method(StoryOptions.class, "onTap")));
        DexKitCache.saveMethods("CommentMenuBuilders", List.of(method(CommentSheet.class, "commentLabels")));
        DexKitCache.saveMethods("CommentMenuClicks", List.of(method(CommentSheet.class, "onCommentTap")));
        // XposedBridge's hook registry outlives a single test, so this check keeps later tests
        // from installing the hooks a second time.
        if (XposedBridge.hooksOf(method(PostMenu.class, "onTap")).isEmpty()) {
            FeedVideoDownloadHook.install(null, getClass().getClassLoader());
            StoryDownloadHook.install(null, getClass().getClassLoader());
        }
    }

    @After
    public void tearDown() {
        server.close();
        FeatureFlags.downloaderCustomPath = "";
        FeatureFlags.offerAudioDownload = false;
        FeatureFlags.downloaderUseOriginal = false;
    }

    /**
     * Walks the view tree depth first, adding the text of every shown TextView to texts and
     * returning the first whose text equals wanted. When wanted is null nothing matches, so the
     * call only collects.
     */
    private static View find(View v, List<String> texts, String wanted) {
        if (v instanceof TextView t && t.isShown()) {
            texts.add(t.getText().toString());
            if (t.getText().toString().equals(wanted)) return t;
        }
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), texts, wanted);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The texts of the latest dialog, which must be showing. */
    static List<String> shown() {
        // Idles first so a dialog posted by the previous tap is showing.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        List<String> texts = new ArrayList<>();
        find(d.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Taps the row or button labelled {@code text} in the latest dialog. */
    static void tap(String text) {
        idle();
        List<String> texts = new ArrayList<>();
        // The matching text is often a plain TextView inside a clickable row, so the loop climbs
        // through the parents to the first clickable view.
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, text);
        assertNotNull(text + " in " + texts, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Idles again so work posted by the click runs before the caller checks.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (idling the main thread) until {@code probe} gives something. */
    static <T> T poll(Supplier<T> probe) throws InterruptedException {
        // Up to 500 rounds 20 ms apart, about 10 s, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            T found = probe.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The bytes of the file saved in {@code dir} whose name starts and ends so. */
    static byte[] saved(File dir, String start, String end) throws Exception {
        // listFiles gives null for a missing folder; null and empty both keep polling, and when
        // several files match, the first listed is read.
        File[] hit = poll(() -> {
            File[] files = dir.listFiles((d, n) -> n.startsWith(start) && n.endsWith(end));
            return files != null && files.length > 0 ? files : null;
        });
        return Files.readAllBytes(hit[0].toPath());
    }

    @Test
    public void postMenuDownloadsACarouselsPhotoVideoAudioAndCopiesTheImage() throws Throwable {
        // A post whose carousel_media holds one photo and one video.
        Media post = new Media();
        post.put("id", "300_9").put("media_type", 8).put("user", User.named("alice"))
                .put("carousel_media", List.of(photo("301", server.put("/p301.jpg", JPEG)), video("302")));
        PostCreator creator = new PostCreator(post);
        // Download is appended after the host's labels.
        assertEquals(List.of("Report", "[INTERNAL] Copy id", "Download"), labels(call(PostCreator.class, "labels", creator)));
        // The host's own labels still reach the host; ours opens the download menu.
        PostMenu menu = new PostMenu(creator, activity);
        call(PostMenu.class, "onTap", menu, "Report");
        assertEquals("Report", menu.handled);
        menu.handled = null;
        // Our own label never reaches the host's handler, so handled stays null.
        call(PostMenu.class, "onTap", menu, "Download");
        assertNull(menu.handled);
        // The chooser lists each item, an All entry and the current mode row.
        assertEquals(List.of("Choose an item", "Item 1", "Item 2", "All 2 items", "Mode: custom"), shown());

        tap("Item 1");
        assertEquals(List.of("Download", "Photo", "Copy image", "Mode: custom"), shown());
        tap("Photo");
        // Only the prefix (username, post kind, item id) and the mode suffix are fixed; the part
        // between them is not checked.
        assertArrayEquals(JPEG, saved(folder, "alice_post_301_", "_custom.jpg"));

        call(PostMenu.class, "onTap", menu, "Download");
        tap("Item 2");
        // A video item adds Video and Save video frame, and with offerAudioDownload on also Audio
        // only.
        assertEquals(List.of("Download", "Photo", "Copy image", "Video", "Save video frame", "Audio only",
                "Mode: custom"), shown());
        tap("Audio only");
        // Audio only saves the DASH audio bytes served in setUp.
        assertArrayEquals(AUDIO, saved(folder, "alice_post_302_", "_audio.m4a"));

        // Original mode is remembered and saves the host's own file.
        call(PostMenu.class, "onTap", menu, "Download");
        tap("Item 2");
        // Tapping the mode row switches the global setting to original, as the assertion shows.
        tap("Mode: custom");
        assertTrue(FeatureFlags.downloaderUseOriginal);
        tap("Video");
        // In original mode the saved bytes are the progressive file's, and the name ends in
        // _original.
        assertArrayEquals(MP4, saved(folder, "alice_post_302_", "_original.mp4"));

        // The host's FileProvider serves the downloaded copy to the clipboard.
        ProviderInfo files = new ProviderInfo();
        files.packageName = activity.getPackageName();
        files.name = "androidx.core.content.FileProvider";
        files.authority = "host.files";
        files.grantUriPermissions = true;
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(files);
        provide(activity, "host.files", null);
        call(PostMenu.class, "onTap", menu, "Download");
        tap("Item 1");
        tap("Copy image");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        Uri copied = poll(() -> clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getUri() : null);
        assertEquals("host.files", copied.getAuthority());
        // The copied image is the downloaded JPEG, stored in the cache's ie_clip folder under the
        // uri's last segment.
        assertArrayEquals(JPEG, Files.readAllBytes(new File(activity.getCacheDir(), "ie_clip/" + copied.getLastPathSegment()).toPath()));
    }

    @Test
    public void reelAndStoryMenusOpenTheirItemsChoices() throws Throwable {
        // With audio off, the reel menu below must lack Audio only, while stories still offer it.
        FeatureFlags.offerAudioDownload = false;
        Media reel = video("401");
        reel.put("user", User.named("bob")).put("product_type", "clips");
        ReelMenu menu = new ReelMenu(reel, activity);
        assertEquals(List.of("Report", "Download"), labels(call(ReelMenu.class, "labels", menu)));
        // A click handler returning boolean gets true: the tap is taken.
        assertEquals(Boolean.TRUE, call(ReelMenu.class, "onTap", menu, "Download"));
        // A reel has one item, so the actions come directly with no item chooser.
        assertEquals(List.of("Download", "Photo", "Copy image", "Video", "Save video frame", "Mode: custom"), shown());
        tap("Photo");
        saved(folder, "bob_reel_401_", "_custom.jpg");
        // Custom mode lets the engine choose among the item's own renditions.
        reel.put("video_dash_manifest", null);
        call(ReelMenu.class, "onTap", menu, "Download");
        tap("Video");
        assertArrayEquals(MP4, saved(folder, "bob_reel_401_", "_custom.mp4"));

        // Stories always offer the sound.
        StoryOptions options = new StoryOptions(video("402"), activity);
        assertEquals(List.of("[INTERNAL] Pause Playback", "Download"), labels(call(StoryOptions.class, "labels", options)));
        call(StoryOptions.class, "onTap", options, "Download");
        assertTrue(shown().contains("Audio only"));
    }

    @Test
    public void commentMenuSavesTheCommentsPhoto() throws Throwable {
        CommentSheet sheet = new CommentSheet(activity);
        // A comment holding a user and a photo Media; the saved name starts with the commenter and
        // comment_photo.
        TestComment comment = new TestComment(User.named("carol"), photo("501", server.put("/c501.jpg", JPEG)));
        assertEquals(List.of("Reply", "Download"), labels(call(CommentSheet.class, "commentLabels", sheet, comment)));
        // The comment's single photo is saved straight away, with no dialog.
        call(CommentSheet.class, "onCommentTap", sheet, "Download");
        assertArrayEquals(JPEG, saved(folder, "carol_comment_photo_", ".jpg"));
        // A comment without media gets no row.
        assertEquals(List.of("Reply"), labels(call(CommentSheet.class, "commentLabels", sheet,
                new TestComment(User.named("dan"), null))));
    }

    @Test
    public void aCompanionFolderHandsTheDownloadsToTheCompanion() throws Throwable {
        // A document-tree content uri as the download path sends the work to the companion instead
        // of writing files here.
        FeatureFlags.downloaderCustomPath = "content://com.android.externalstorage.documents/tree/primary%3AIE";
        Application app = RuntimeEnvironment.getApplication();
        IBinder broker = Robolectric.setupService(DownloadBrokerService.class).onBind(new Intent());
        // The system stamps a PendingIntent with its creator's uid; Robolectric leaves it 0.
        Binder stamped = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the call, rewinds past the exception header, parses the PendingIntent
                // and stamps it with our uid, then restores the position so the caller reads the
                // reply unchanged.
                boolean handled = broker.transact(code, data, reply, flags);
                int end = reply.dataPosition();
                reply.setDataPosition(0);
                reply.readException();
                shadowOf(PendingIntent.CREATOR.createFromParcel(reply)).setCreatorUid(Process.myUid());
                reply.setDataPosition(end);
                return handled;
            }
        };
        ComponentName service = new ComponentName(app, CompanionBridge.SERVICE);
        // A bindService to CompanionBridge.SERVICE now receives the stamping binder instead of the
        // plain broker.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, stamped);
        Media post = video("601");
        post.put("user", User.named("erin"));
        PostMenu menu = new PostMenu(new PostCreator(post), activity);
        call(PostMenu.class, "onTap", menu, "Download");
        // Switches to original mode, whose plan gives the DASH video, its separate audio and the
        // progressive fallback checked below.
        tap("Mode: custom");
        tap("Video");
        // The companion gets the best DASH video with its sound to mux, and the complete file to fall back on.
        Intent job = poll(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(DownloadSaveService.class.getName())) return i;
            }
            return null;
        });
        assertEquals(MediaServer.CDN + "/dash1920.mp4", job.getStringExtra("url"));
        assertEquals(MediaServer.CDN + "/dash_audio.m4a", job.getStringExtra("audioUrl"));
        assertEquals(MediaServer.CDN + "/v720_601.mp4", job.getStringExtra("fallbackUrl"));
        assertTrue(job.getStringExtra("filename").startsWith("erin_post_601_"));
        // The frame is picked in the companion's screen, opened only over a shown window (the
        // system reports it shown; Robolectric does not).
        Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attach = info.get(activity.getWindow().getDecorView());
        Field visibility = attach.getClass().getDeclaredField("mWindowVisibility");
        visibility.setAccessible(true);
        // Sets the decor view's window visibility through the hidden AttachInfo field.
        visibility.setInt(attach, View.VISIBLE);
        call(PostMenu.class, "onTap", menu, "Download");
        tap("Save video frame");
        // The picker starts as an activity and carries a request that names the DASH video.
        Intent picker = poll(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(VideoFramePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getStringExtra("selectedDownloadRequest").contains("dash1920.mp4"));
    }
}
