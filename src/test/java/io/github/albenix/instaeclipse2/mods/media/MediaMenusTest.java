package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1};
    static final byte[] AUDIO = "....ftypM4A audio".getBytes();
    private static final String MPD = "<?xml version=\"1.0\"?><MPD><Period>"
            + "<AdaptationSet contentType=\"video\"><Representation bandwidth=\"2000000\" height=\"1920\">"
            + "<BaseURL>" + MediaServer.CDN + "/dash1920.mp4</BaseURL></Representation></AdaptationSet>"
            + "<AdaptationSet contentType=\"audio\"><Representation bandwidth=\"128000\">"
            + "<BaseURL>" + MediaServer.CDN + "/dash_audio.m4a</BaseURL></Representation></AdaptationSet>"
            + "</Period></MPD>";

    /** The host's post-menu pieces: the creator holds the Media and builds the labels. */
    public static class PostCreator {
        final Media media;
        PostCreator(Media media) { this.media = media; }
        public CharSequence[] labels() { return new CharSequence[] {"Report", "[INTERNAL] Copy id"}; }
    }

    /** The post menu itself: it holds its creator and dispatches the tapped label. */
    public static class PostMenu {
        final PostCreator creator;
        final Activity activity;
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
        public boolean onTap(CharSequence label) { return false; }
    }

    /** The story viewer's options: the item on screen sits one object away. */
    public static class StoryOptions {
        final Object item;
        final Activity activity;
        StoryOptions(Object item, Activity activity) { this.item = item; this.activity = activity; }
        public CharSequence[] labels() { return new CharSequence[] {"[INTERNAL] Pause Playback"}; }
        public void onTap(CharSequence label) {}
    }

    /** Host objects between a menu and its Media. */
    public static class Holder {
        final Media first, second;
        Holder(Media first, Media second) { this.first = first; this.second = second; }
    }

    /** The comment sheet builds a comment's menu and dispatches its taps. */
    public static class CommentSheet {
        final Activity activity;
        CommentSheet(Activity activity) { this.activity = activity; }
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

    static Media photo(String id, String url) {
        Media m = new Media();
        m.put("id", id).put("media_type", 1).put("image_versions2", new HostModel().put("candidates",
                List.of(new SimpleImageUrl(url.replace(".jpg", "_s.jpg"), 150, 150), new SimpleImageUrl(url, 1080, 1350))));
        return m;
    }

    Media video(String id) {
        Media m = photo(id, server.put("/cover_" + id + ".jpg", JPEG));
        m.put("media_type", 2).put("has_audio", true).put("video_dash_manifest", MPD)
                .put("video_versions", List.of(new VideoVersion(server.put("/v720_" + id + ".mp4",
                        MediaServer.mp4(720, 1280, 0, 3000, "vide", "soun")), 720, 1280)));
        return m;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new MediaServer();
        server.put("/dash_audio.m4a", AUDIO);
        folder = Files.createTempDirectory("ie_downloads").toFile();
        FeatureFlags.downloaderCustomPath = folder.getAbsolutePath();
        FeatureFlags.downloaderUseOriginal = false;
        FeatureFlags.offerAudioDownload = true;
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The menu methods a DexKit search would find, as an earlier start cached them.
        DexKitCache.init(app);
        DexKitCache.saveMethods("FeedMenuBuilders", List.of(method(PostCreator.class, "labels"), method(ReelMenu.class, "labels")));
        DexKitCache.saveMethods("FeedMenuClicks", List.of(method(PostMenu.class, "onTap"), method(ReelMenu.class, "onTap")));
        DexKitCache.saveMethods("StoryMenuBuilders", List.of(method(StoryOptions.class, "labels")));
        DexKitCache.saveMethods("StoryMenuClicks", List.of(method(StoryOptions.class, "onTap")));
        DexKitCache.saveMethods("CommentMenuBuilders", List.of(method(CommentSheet.class, "commentLabels")));
        DexKitCache.saveMethods("CommentMenuClicks", List.of(method(CommentSheet.class, "onCommentTap")));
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

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out, null);
        return out;
    }

    private static View collect(View v, List<String> out, String wanted) {
        if (v instanceof TextView t && t.isShown()) {
            if (out != null) out.add(t.getText().toString());
            if (t.getText().toString().equals(wanted)) return t;
        }
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = collect(g.getChildAt(i), out, wanted);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the row or button labelled {@code text} in the latest dialog. */
    static void tap(String text) {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = collect(d.getWindow().getDecorView(), null, text);
        assertNotNull(text + " in " + texts(d), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static List<String> shown() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return texts(d);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a file saved in {@code dir} whose name starts and ends so. */
    static File await(File dir, String start, String end) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            File[] hits = dir.listFiles((d, n) -> n.startsWith(start) && n.endsWith(end));
            if (hits != null && hits.length > 0) return hits[0];
            Thread.sleep(20);
        }
        throw new AssertionError("no " + start + "…" + end + " in " + Arrays.toString(dir.list()));
    }

    @Test
    public void postMenuDownloadsACarouselsPhotoVideoAudioAndCopiesTheImage() throws Throwable {
        Media post = new Media();
        post.put("id", "300_9").put("media_type", 8).put("user", User.named("alice"))
                .put("carousel_media", List.of(photo("301", server.put("/p301.jpg", JPEG)), video("302")));
        PostCreator creator = new PostCreator(post);
        CharSequence[] labels = (CharSequence[]) XposedBridge.callHooked(method(PostCreator.class, "labels"), creator);
        assertArrayEquals(new CharSequence[] {"Report", "[INTERNAL] Copy id", "Download"}, labels);
        // The host's own labels still reach the host; ours opens the download menu.
        PostMenu menu = new PostMenu(creator, activity);
        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Report");
        assertEquals("Report", menu.handled);
        menu.handled = null;
        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Download");
        assertNull(menu.handled);
        assertEquals(List.of("Choose an item", "Item 1", "Item 2", "All 2 items", "Mode: custom"), shown());

        tap("Item 1");
        assertEquals(List.of("Download", "Photo", "Copy image", "Mode: custom"), shown());
        tap("Photo");
        assertArrayEquals(JPEG, Files.readAllBytes(await(folder, "alice_post_301_", "_custom.jpg").toPath()));

        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Download");
        tap("Item 2");
        assertEquals(List.of("Download", "Photo", "Copy image", "Video", "Save video frame", "Audio only",
                "Mode: custom"), shown());
        tap("Audio only");
        assertArrayEquals(AUDIO, Files.readAllBytes(await(folder, "alice_post_302_", "_audio.m4a").toPath()));

        // Original mode is remembered and saves the host's own file.
        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Download");
        tap("Item 2");
        tap("Mode: custom");
        assertTrue(FeatureFlags.downloaderUseOriginal);
        assertTrue(shown().contains("Mode: original"));
        tap("Video");
        File original = await(folder, "alice_post_302_", "_original.mp4");
        assertArrayEquals(MediaServer.mp4(720, 1280, 0, 3000, "vide", "soun"), Files.readAllBytes(original.toPath()));

        // Copy image: the host's FileProvider serves the downloaded copy to the clipboard.
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = activity.getPackageName();
        provider.name = "androidx.core.content.FileProvider";
        provider.authority = "host.fileprovider";
        provider.grantUriPermissions = true;
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        ContentProvider files = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return "image/jpeg"; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        files.attachInfo(activity, provider);
        ShadowContentResolver.registerProviderInternal("host.fileprovider", files);
        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Download");
        tap("Item 1");
        tap("Copy image");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        for (int i = 0; i < 300 && !clipboard.hasPrimaryClip(); i++) { Thread.sleep(20); idle(); }
        Uri copied = clipboard.getPrimaryClip().getItemAt(0).getUri();
        assertEquals("host.fileprovider", copied.getAuthority());
        File copy = new File(activity.getCacheDir(), "ie_clip/" + copied.getLastPathSegment());
        assertArrayEquals(JPEG, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void reelAndStoryMenusOpenTheirItemsChoices() throws Throwable {
        FeatureFlags.offerAudioDownload = false;
        Media reel = video("401");
        reel.put("user", User.named("bob")).put("product_type", "clips");
        ReelMenu menu = new ReelMenu(reel, activity);
        CharSequence[] labels = (CharSequence[]) XposedBridge.callHooked(method(ReelMenu.class, "labels"), menu);
        assertEquals("Download", labels[labels.length - 1].toString());
        // A boolean click handler gets true: the tap is taken.
        assertEquals(Boolean.TRUE, XposedBridge.callHooked(method(ReelMenu.class, "onTap"), menu, "Download"));
        assertEquals(List.of("Download", "Photo", "Copy image", "Video", "Save video frame", "Mode: custom"), shown());
        tap("Photo");
        await(folder, "bob_reel_401_", "_custom.jpg");
        // Custom mode lets the engine choose among the item's own renditions.
        reel.put("video_dash_manifest", null);
        XposedBridge.callHooked(method(ReelMenu.class, "onTap"), menu, "Download");
        tap("Video");
        assertArrayEquals(MediaServer.mp4(720, 1280, 0, 3000, "vide", "soun"),
                Files.readAllBytes(await(folder, "bob_reel_401_", "_custom.mp4").toPath()));

        // Stories always offer the sound.
        Media story = video("402");
        StoryOptions options = new StoryOptions(new Holder(story, null), activity);
        labels = (CharSequence[]) XposedBridge.callHooked(method(StoryOptions.class, "labels"), options);
        assertEquals(List.of("[INTERNAL] Pause Playback", "Download"), Arrays.asList(labels).stream().map(String::valueOf).toList());
        XposedBridge.callHooked(method(StoryOptions.class, "onTap"), options, "Download");
        assertTrue(shown().contains("Audio only"));

        // A menu with no single Media in reach keeps its labels.
        StoryOptions two = new StoryOptions(new Holder(story, video("403")), activity);
        assertEquals(1, ((CharSequence[]) XposedBridge.callHooked(method(StoryOptions.class, "labels"), two)).length);
    }

    @Test
    public void commentMenuSavesTheCommentsPhoto() throws Throwable {
        TestComment comment = new TestComment(User.named("carol"), photo("501", server.put("/c501.jpg", JPEG)));
        CommentSheet sheet = new CommentSheet(activity);
        CharSequence[] labels = (CharSequence[]) XposedBridge.callHooked(
                method(CommentSheet.class, "commentLabels"), sheet, comment);
        assertEquals(List.of("Reply", "Download"), Arrays.asList(labels).stream().map(String::valueOf).toList());
        XposedBridge.callHooked(method(CommentSheet.class, "onCommentTap"), sheet, "Download");
        assertArrayEquals(JPEG, Files.readAllBytes(await(folder, "carol_comment_photo_", ".jpg").toPath()));
        // A comment without media gets no row.
        assertEquals(1, ((CharSequence[]) XposedBridge.callHooked(method(CommentSheet.class, "commentLabels"),
                sheet, new TestComment(User.named("dan"), null))).length);
    }

    @Test
    public void aCompanionFolderHandsTheDownloadsToTheCompanion() throws Throwable {
        FeatureFlags.downloaderCustomPath = "content://com.android.externalstorage.documents/tree/primary%3AIE";
        Application app = RuntimeEnvironment.getApplication();
        IBinder broker = Robolectric.setupService(DownloadBrokerService.class).onBind(new Intent());
        // The system stamps a PendingIntent with its creator's uid; Robolectric leaves it 0.
        Binder stamped = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                boolean handled = broker.transact(code, data, reply, flags);
                int end = reply.dataPosition();
                reply.setDataPosition(0);
                reply.readException();
                shadowOf(PendingIntent.CREATOR.createFromParcel(reply)).setCreatorUid(Process.myUid());
                reply.setDataPosition(end);
                return handled;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(app.getPackageName(), CompanionBridge.SERVICE),
                new ComponentName(app.getPackageName(), CompanionBridge.SERVICE), stamped);
        Media post = video("601");
        post.put("user", User.named("erin"));
        PostMenu menu = new PostMenu(new PostCreator(post), activity);
        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Download");
        tap("Mode: custom");
        tap("Video");
        // The companion gets the best DASH video with its sound to mux, and the complete file to fall back on.
        Intent job = null;
        for (int i = 0; i < 300 && job == null; i++) {
            Thread.sleep(20);
            idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (DownloadSaveService.class.getName().equals(started.getComponent().getClassName())) job = started;
            }
        }
        assertNotNull(job);
        assertEquals(MediaServer.CDN + "/dash1920.mp4", job.getStringExtra("url"));
        assertEquals(MediaServer.CDN + "/dash_audio.m4a", job.getStringExtra("audioUrl"));
        assertEquals(MediaServer.CDN + "/v720_601.mp4", job.getStringExtra("fallbackUrl"));
        assertTrue(job.getStringExtra("filename").startsWith("erin_post_601_"));
        // A frame is picked in the companion's own screen, opened only over a shown screen; the
        // system tells a window it is shown, which Robolectric does not.
        Object attach = field(View.class, "mAttachInfo").get(activity.getWindow().getDecorView());
        field(attach.getClass(), "mWindowVisibility").setInt(attach, View.VISIBLE);
        XposedBridge.callHooked(method(PostMenu.class, "onTap"), menu, "Download");
        tap("Save video frame");
        Intent picker = null;
        for (int i = 0; i < 300 && picker == null; i++) {
            Thread.sleep(20);
            idle();
            picker = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(VideoFramePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getStringExtra("selectedDownloadRequest").contains("dash1920.mp4"));
    }
}
