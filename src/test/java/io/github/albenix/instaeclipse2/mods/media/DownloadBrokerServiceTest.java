/*
 * Drives DownloadBrokerService through raw Binder transactions under Robolectric and follows each
 * returned PendingIntent to what it starts. Download and legacy bundle requests should yield a
 * foreground DownloadSaveService job, and a frame request should yield the
 * VideoFramePickerActivity. MediaServer serves the bytes, and the companion cache points saving at
 * a temporary folder with per-username subfolders, so each test checks the file that was written.
 * setUp binds a fresh broker for each test; tearDown closes the server and clears the cache so
 * settings do not leak into other tests.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;
import io.github.albenix.instaeclipse2.utils.download.MediaServer;
import io.github.albenix.instaeclipse2.utils.ipc.BrokerPayload;
import io.github.albenix.instaeclipse2.utils.ipc.CompanionBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/** Native graphics: the frame picker encodes a real PNG (also keeps the companion's log state in its own sandbox). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadBrokerServiceTest {
    /**
     * Holds the save folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaServer server;
    private Application app;
    private File folder;
    /**
     * The binder returned by onBind; every transaction in these tests goes through it.
     */
    private IBinder broker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MediaServer();
        folder = tmp.newFolder("Saved");
        // commit writes the settings synchronously before the broker is built on the next line;
        // with downloaderUsernameFolder on, files land in folder/<username>/.
        CommonUtils.companionCache(app).edit().clear().putString("downloaderCustomPath", folder.getPath())
                .putBoolean("downloaderUsernameFolder", true).commit();
        // Creating the service and calling onBind directly gives the broker binder without a
        // bindService round trip.
        broker = Robolectric.buildService(DownloadBrokerService.class).create().get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        server.close();
        CommonUtils.companionCache(app).edit().clear().commit();
    }

    /**
     * Builds a parcel headed by the bridge's interface token, lets writer append the payload, runs
     * the transaction and reads the reply. readException rethrows any exception the broker wrote
     * into the reply, which is how the SecurityException and IllegalArgumentException cases below
     * surface; otherwise the reply holds a PendingIntent or null.
     */
    private PendingIntent transact(int code, Consumer<Parcel> writer) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(CompanionBridge.DESCRIPTOR);
        writer.accept(data);
        broker.transact(code, data, reply, 0);
        // The reply's position is left at the end of what the broker wrote, so it has to be
        // rewound before reading.
        reply.setDataPosition(0);
        reply.readException();
        return PendingIntent.readPendingIntentOrNullFromParcel(reply);
    }

    /** Runs the save service on the job the PendingIntent carries, until {@code expected} is written. */
    private void runJob(PendingIntent pending, File expected) throws Exception {
        ShadowPendingIntent job = shadowOf(pending);
        // A download job must be a foreground-service PendingIntent aimed at DownloadSaveService.
        assertTrue(job.isForegroundService());
        Intent work = job.getSavedIntent();
        assertEquals(DownloadSaveService.class.getName(), work.getComponent().getClassName());
        // startCommand passes flags 0 and an arbitrary start id; the save finishes later, so the
        // loop below waits for it.
        DownloadSaveService service = Robolectric.buildService(DownloadSaveService.class, work).create().startCommand(0, 7).get();
        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper so posted
        // callbacks run, until the service stops itself.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The path is the failure message, so a timeout names the file that was expected.
        assertTrue(expected.getPath(), expected.isFile());
    }

    @Test
    public void aDownloadRequestBecomesAJobThatSavesTheVerifiedVideo() throws Exception {
        // A synthetic MP4 with dimensions 640 and 360 and both video and sound track handlers.
        byte[] video = MediaServer.mp4(640, 360, 0, 1000, "vide", "soun");
        // A single rendition served by the local MediaServer with audio expectation UNKNOWN; the
        // served bytes are expected to be saved unchanged.
        DownloadRequest request = new DownloadRequest("1", "alice", "clip.mp4", null,
                List.of(new DownloadRequest.Rendition(server.put("/v/clip.mp4", video), 640, 360, 30, "avc1", 1)),
                new DownloadRequest.Options(0, false, false), DownloadRequest.AudioExpectation.UNKNOWN);
        // A successful call sends the request JSON wrapped by BrokerPayload.request.
        PendingIntent pending = transact(CompanionBridge.DOWNLOAD,
                data -> data.writeString(BrokerPayload.request(request.toJson()).toJson()));
        // With the username-folder setting on, the file lands in a subfolder named after the
        // request's username, under the requested filename.
        File saved = new File(folder, "alice/clip.mp4");
        runJob(pending, saved);
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        // The engine's temporary files are gone once published.
        assertEquals(0, app.getCacheDir().listFiles(f -> f.getName().startsWith("ie_")).length);

        // Other callers, bad requests and extra bytes get nothing.
        ShadowBinder.setCallingUid(4242);
        // With another calling uid the broker has to refuse before it does anything else.
        assertThrows(SecurityException.class, () -> transact(CompanionBridge.DOWNLOAD, data -> data.writeString(request.toJson())));
        // Restoring our own uid lets the next calls fail for their payloads rather than for the
        // caller.
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        // Replacing the MediaServer.CDN prefix with another host makes the same request invalid.
        assertThrows(IllegalArgumentException.class, () -> transact(CompanionBridge.DOWNLOAD,
                data -> data.writeString(request.toJson().replace(MediaServer.CDN, "https://example.com"))));
        // An int after the string is also rejected, so nothing may follow the payload.
        assertThrows(IllegalArgumentException.class, () -> transact(CompanionBridge.DOWNLOAD, data -> {
            data.writeString(request.toJson());
            data.writeInt(1);
        }));
    }

    @Test
    public void legacyBundlesSaveAPhotoAndAChatExport() throws Exception {
        // The first bytes are the PNG signature, then zeros; the bundle below still asks for
        // image/jpeg.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0};
        Bundle photo = new Bundle();
        // The primary url is renamed to a path that was never put on the server, so only
        // fallbackUrl can supply the bytes.
        photo.putString("url", server.put("/p/missing.jpg", new byte[0]).replace("missing", "gone"));
        photo.putString("fallbackUrl", server.put("/p/photo.jpg", png));
        photo.putString("filename", "photo.jpg");
        photo.putString("mimeType", "image/jpeg");
        photo.putString("username", "bob");
        // The CDN served a PNG: it is saved under its real type.
        runJob(transact(CompanionBridge.LEGACY, data -> data.writeBundle(photo)), new File(folder, "bob/photo.png"));

        // A voice note whose bytes are an MP4 container of brand isom stays audio; asked for as a
        // video, the same bytes land as a video.
        byte[] voice = MediaServer.mp4(64, 36, 0, 1000, "vide", "soun");
        Bundle note = new Bundle();
        note.putString("url", server.put("/a/voice_note.m4a", voice));
        note.putString("filename", "voice_note.m4a");
        note.putString("mimeType", "audio/mp4");
        note.putString("username", "bob");
        File saved = new File(folder, "bob/voice_note.m4a");
        runJob(transact(CompanionBridge.LEGACY, data -> data.writeBundle(note)), saved);
        assertArrayEquals(voice, Files.readAllBytes(saved.toPath()));
        // The media scan is told the audio MIME type, so the note is indexed as audio.
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/mp4"));
        // Only the filename and MIME type change; the bytes and every other key are the same.
        note.putString("filename", "voice_note.mp4");
        note.putString("mimeType", "video/mp4");
        runJob(transact(CompanionBridge.LEGACY, data -> data.writeBundle(note)), new File(folder, "bob/voice_note.mp4"));

        // A chat export: the HTML arrives Base64-encoded, and the media come as three parallel
        // arrays of urls, names and MIME types, all written under chatExportSubdir in the save
        // folder.
        Bundle export = new Bundle();
        export.putString("chatExportSubdir", "chats/alice");
        export.putString("htmlFilename", "chat.html");
        export.putString("htmlB64", Base64.encodeToString("<html>hi</html>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        export.putStringArray("mediaUrls", new String[]{server.put("/m/1.jpg", png)});
        export.putStringArray("mediaNames", new String[]{"1.png"});
        export.putStringArray("mediaMimes", new String[]{"image/png"});
        File chat = new File(folder, "chats/alice");
        // The wait ends on chat.html; the media file is read afterwards, so it has to exist by the
        // time the job stops.
        runJob(transact(CompanionBridge.LEGACY, data -> data.writeBundle(export)), new File(chat, "chat.html"));
        assertEquals("<html>hi</html>", new String(Files.readAllBytes(new File(chat, "chat.html").toPath()), StandardCharsets.UTF_8));
        // The media file keeps its bytes under the name given in mediaNames.
        assertArrayEquals(png, Files.readAllBytes(new File(chat, "1.png").toPath()));
    }

    @Test
    public void aFrameRequestOpensThePickerWhichSavesTheChosenFrame() throws Exception {
        // The filename has an inner dot; the saved frame keeps clip.v2 as its base. The audio
        // expectation here is null.
        DownloadRequest request = new DownloadRequest("1", "alice", "clip.v2.mp4", null,
                List.of(new DownloadRequest.Rendition(server.put("/v/f.mp4", MediaServer.mp4(64, 36, 0, 2000, "vide")),
                        64, 36, 30, "avc1", 1)), new DownloadRequest.Options(0, false, false), null);
        // The payload goes in this exact order: the FRAME marker, the int 1, the FRAME_REQUEST key
        // and the request JSON.
        PendingIntent pending = transact(CompanionBridge.ACTIVITY, data -> {
            data.writeString(BrokerPayload.FRAME);
            data.writeInt(1);
            data.writeString(BrokerPayload.FRAME_REQUEST);
            data.writeString(request.toJson());
        });
        // A frame request yields an activity PendingIntent; the test launches the picker itself
        // from the saved intent.
        assertTrue(shadowOf(pending).isActivity());
        ActivityController<VideoFramePickerActivity> picker =
                Robolectric.buildActivity(VideoFramePickerActivity.class, shadowOf(pending).getSavedIntent()).setup();
        // The video lands in the picker's session folder; the shadow retriever gets a frame for it.
        File sessions = new File(app.getCacheDir(), "ie_frames");
        File video = null;
        // Polls up to 200 times, 25 ms apart, for a session folder under ie_frames holding exactly
        // one .mp4.
        for (int i = 0; i < 200 && video == null; i++) {
            Thread.sleep(25);
            File[] found = sessions.isDirectory() ? sessions.listFiles() : new File[0];
            for (File session : found) {
                File[] mp4 = session.listFiles(f -> f.getName().endsWith(".mp4"));
                if (mp4 != null && mp4.length == 1) video = mp4[0];
            }
        }
        // Registers a 64x36 bitmap at time 0 for that exact path, so the retriever can hand the
        // picker a frame.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // Finds the save button by its visible label anywhere under the activity's content view.
        Button save = button((ViewGroup) picker.get().findViewById(android.R.id.content), app.getString(io.github.albenix.instaeclipse2.R.string.ie_frame_save));
        // Waits for the picker to enable the button, moving the main looper's clock 200 ms per
        // round so delayed posts run.
        for (int i = 0; i < 200 && !save.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        save.performClick();
        // Expected name: the request's base name plus _frame_0ms.png, at time 0 ms.
        File png = new File(folder, "alice/clip.v2_frame_0ms.png");
        // Waits for the picker to finish, which is when the PNG and the cleanup are checked.
        for (int i = 0; i < 200 && !picker.get().isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        byte[] encoded = Files.readAllBytes(png.toPath());
        Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        // The saved PNG decodes to the 64x36 size of the bitmap registered above.
        assertEquals(List.of(64, 36), List.of(saved.getWidth(), saved.getHeight()));
        // Every session folder is gone once the picker has finished.
        assertEquals(0, sessions.listFiles().length);
    }

    /**
     * Depth-first search for a Button whose text equals text; returns the first match, or null
     * when none matches.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
