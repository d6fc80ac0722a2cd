/*
 * Checks the chat message menu actions through two hooks of VoiceMessageDownloadHook placed by
 * hand on stub host methods: the message lookup and the action dispatch. The install's learned
 * values are set into its static fields, and a local MediaServer serves the media and audio to
 * download. SAVE_MEDIA saves each carousel item, COPY_TEXT on a voice message saves its audio,
 * DEBUG shares the text of the last looked-up message, and REPORT_BUG_FOR_VISUAL_MEDIA opens bulk
 * unsend. Each switch in FeatureFlags is turned on only for the action it gates.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.instagram.direct.TestAudio;
import com.instagram.direct.TestMessage;
import com.instagram.feed.media.Media;
import com.instagram.user.model.User;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.download.MediaServer;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat message menu's actions, through the hooks VoiceMessageDownloadHook places on the host's
 * message lookup and action dispatch (found with DexKit on a device, placed here by hand).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    /** The host's message actions. */
    public enum Action { SAVE_MEDIA, COPY_TEXT, DEBUG, REPORT_BUG_FOR_VISUAL_MEDIA }

    /**
     * Static so the test sets what the hooked lookup returns.
     */
    static TestMessage looked;

    /** The host's message lookup. */
    public static TestMessage lookup(Object key) {
        return looked;
    }

    /** The host's dispatch of a tapped message action. */
    public static void dispatch(Action action, TestMessage message, Activity activity) {
    }

    /** The install's anonymous hook number {@code n} (1 = lookup, 3 = action dispatch). */
    private static XC_MethodHook hook(int n) throws Exception {
        // Loads the class named VoiceMessageDownloadHook$n; an anonymous inner class's constructor
        // takes its enclosing object, so one is built from a new VoiceMessageDownloadHook.
        Constructor<?> c = Class.forName(VoiceMessageDownloadHook.class.getName() + "$" + n)
                .getDeclaredConstructor(VoiceMessageDownloadHook.class);
        c.setAccessible(true);
        return (XC_MethodHook) c.newInstance(new VoiceMessageDownloadHook());
    }

    /** What the install learns from the host's code. */
    private static void learned(String name, Object value) throws Exception {
        // Sets a private static field, which the hooks read as if install had found it on the
        // device.
        Field f = VoiceMessageDownloadHook.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void messageMenuSavesMediaAndVoiceTranslatesAndOpensBulkUnsend() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = Files.createTempDirectory("ie_chat").toFile();
        // Downloads go to a fresh temporary folder, which saved() then searches.
        FeatureFlags.downloaderCustomPath = folder.getAbsolutePath();
        Method dispatch = getClass().getMethod("dispatch", Action.class, TestMessage.class, Activity.class);
        Method lookup = getClass().getMethod("lookup", Object.class);
        learned("messageClass", TestMessage.class);
        learned("audioInfoClass", TestAudio.class);
        // The mapper turns a TestAudio into the fields the hook reads the audio URL from.
        learned("audioMapper", TestAudio.class.getMethod("fields", TestAudio.class));
        XposedBridge.hookMethod(lookup, hook(1));
        XposedBridge.hookMethod(dispatch, hook(3));
        // Closing the server at the end of the try stops serving the files.
        try (MediaServer server = new MediaServer()) {
            FeatureFlags.enableDmMediaDownload = true;
            Media shared = new Media();
            // The owner "dave" and the id "700_5" give the file names below; the carousel has a
            // photo first and a video second.
            shared.put("id", "700_5").put("user", User.named("dave")).put("carousel_media", List.of(
                    MediaMenusTest.photo("701", server.put("/dm701.jpg", MediaMenusTest.JPEG)),
                    new Media().put("video_versions", List.of(new com.instagram.api.schemas.VideoVersion(
                            server.put("/dm702.mp4", MediaServer.mp4(720, 1280, 0, 1000, "vide")), 720, 1280)))));
            XposedBridge.callHooked(dispatch, null, Action.SAVE_MEDIA,
                    new TestMessage(TestMessage.Kind.MEDIA, null, shared), activity);
            // "dave_dm_700_1_": owner, "dm", the id part before the underscore, then position 1 in
            // the carousel.
            assertArrayEquals(MediaMenusTest.JPEG, MediaMenusTest.saved(folder, "dave_dm_700_1_", ".jpg"));
            // The video, position 2, is saved with the mp4 extension.
            MediaMenusTest.saved(folder, "dave_dm_700_2_", ".mp4");

            FeatureFlags.enableVoiceDownload = true;
            // The COPY_TEXT action on a voice message saves its audio, under the "voice_voice_"
            // name.
            XposedBridge.callHooked(dispatch, null, Action.COPY_TEXT, new TestMessage(TestMessage.Kind.VOICE, null,
                    new TestAudio(server.put("/voice.m4a", MediaMenusTest.AUDIO))), activity);
            assertArrayEquals(MediaMenusTest.AUDIO, MediaMenusTest.saved(folder, "voice_voice_", ".m4a"));
        } finally {
            // Flags and the custom path are reset even if a download assertion fails.
            FeatureFlags.enableDmMediaDownload = false;
            FeatureFlags.enableVoiceDownload = false;
            FeatureFlags.downloaderCustomPath = "";
        }

        // The message the menu was opened on is the one just looked up.
        FeatureFlags.translateMessages = true;
        looked = new TestMessage(TestMessage.Kind.TEXT, "hola amigo", null);
        // The lookup hook records this message, so the DEBUG action below needs no message of its
        // own.
        XposedBridge.callHooked(lookup, null, 42L);
        XposedBridge.callHooked(dispatch, null, Action.DEBUG, null, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The text goes out as a chooser whose wrapped intent carries it in EXTRA_TEXT.
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("hola amigo", ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));
        FeatureFlags.translateMessages = false;

        FeatureFlags.bulkUnsend = true;
        XposedBridge.callHooked(dispatch, null, Action.REPORT_BUG_FOR_VISUAL_MEDIA, null, activity);
        // The bulk unsend step runs after a delay, so the looper is idled for 300 ms to let it
        // happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        FeatureFlags.bulkUnsend = false;
        // No unsend has been seen in this test, so the action ends in the unavailable toast.
        assertEquals(I18n.t(activity, R.string.ig_bulk_unsend_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
