/*
 * Runs download jobs inside a foreground service. onStartCommand promotes the service to the
 * foreground first, then queues the intent's extras on a single worker thread. There, run picks
 * the job kind and hands it to saveRequest, saveLegacy or saveExport, and all three end in
 * publish, which picks the target folder from the companion's preferences. All jobs share one
 * cancellation token, set only in onDestroy, one ongoing notification and its progress throttle.
 * Each job ends with a result notification keyed by its start id and a stopSelfResult for that id,
 * posted to the main thread.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;
import io.github.albenix.instaeclipse2.utils.ipc.BrokerPayload;
import io.github.albenix.instaeclipse2.utils.ipc.LegacyBrokerPayload;
import io.github.albenix.instaeclipse2.utils.log.Logging;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The companion's foreground service for the downloads the broker hands out (its PendingIntents
 * start it). Each start carries one job: a download request (JSON), a legacy media bundle or a
 * chat-export bundle. Jobs run one after another on a worker, with a notification, and are saved
 * with the companion's own download settings.
 */
public final class DownloadSaveService extends Service {
    private static final String TAG = "(IE|SaveService) ";
    /**
     * Channel id created in onCreate and used by every notification this service posts.
     */
    private static final String CHANNEL = "ie_downloads";
    /**
     * The foreground notification and every progress update share this id, so progress replaces
     * the ongoing notification instead of adding new ones.
     */
    private static final int FOREGROUND_ID = 0x1e00;
    /** Finished jobs get their own notification, which stays after the service stops. */
    private static final int RESULT_ID_BASE = 0x1e01;

    /**
     * One thread, so jobs run in the order they were started and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Lets the worker hand stopSelfResult back to the main thread once a job has ended.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Cancelled only when the service is destroyed before its jobs are done. */
    private final DownloadEngine.Cancellation cancellation = new DownloadEngine.Cancellation();
    private NotificationManager notifications;
    /**
     * Elapsed-realtime millis of the last progress update, shared by all jobs; it starts at 0, so
     * the first update always shows.
     */
    private long lastProgressAt;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the companion's log file; run flushes it after every job.
        Logging.init(this, "instaeclipse_companion.log");
        notifications = getSystemService(NotificationManager.class);
        // Called on each creation; the platform treats creating an existing channel again as no
        // new channel.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.module_download_channel_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A PendingIntent.getForegroundService start must reach startForeground promptly.
        try {
            // A percent of -1 gives an indeterminate bar until the first progress report.
            Notification working = notification(getString(R.string.module_download_channel_name), null, true, -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the foreground type must be passed; data sync is declared here.
                startForeground(FOREGROUND_ID, working, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_ID, working);
            }
        } catch (RuntimeException blocked) {
            // When the platform refuses the foreground start, only this start is stopped and its
            // job is dropped, with a toast telling the user.
            ModuleLog.line(TAG + "⚠️ foreground start refused: " + blocked.getClass().getSimpleName());
            Toast.makeText(this, R.string.ie_download_fgs_blocked, Toast.LENGTH_LONG).show();
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // A null intent leaves extras null, so run throws "Empty job" and posts a failure
        // notification.
        Bundle extras = intent == null ? null : intent.getExtras();
        worker.execute(() -> {
            run(extras, startId);
            // Only the latest start stops the service, so queued jobs keep it alive.
            main.post(() -> stopSelfResult(startId));
        });
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancellation.cancel();
        // shutdown takes no new jobs, but jobs already queued still run and meet the cancelled
        // token.
        worker.shutdown();
        super.onDestroy();
    }

    private void run(Bundle extras, int startId) {
        // Kept outside the try so a failure notification can still show the file name known so
        // far.
        String name = null;
        try {
            if (extras == null) throw new IllegalArgumentException("Empty job");
            // A JSON request frame takes the engine path; anything else must pass the legacy
            // bundle check.
            if (extras.containsKey(BrokerPayload.FRAME_REQUEST)) {
                DownloadRequest request = BrokerPayload.request(extras.getString(BrokerPayload.FRAME_REQUEST));
                name = request.filename;
                saveRequest(request);
            } else {
                // Checked again here: the bundle is the only input this service trusts.
                Bundle job = LegacyBrokerPayload.validate(extras);
                if (job.containsKey("chatExportSubdir")) {
                    // Set before saving so a failed export is still titled by its HTML name; on
                    // success the returned label replaces it.
                    name = job.getString("htmlFilename");
                    name = saveExport(job);
                } else {
                    name = job.getString("filename");
                    name = saveLegacy(job);
                }
            }
            ModuleLog.line(TAG + "✅ saved " + name);
            result(startId, name, null);
        } catch (Throwable failure) {
            // An engine failure shows its own message; any other error reads as cancelled if the
            // token is set, else as a generic save failure.
            String reason = failure instanceof DownloadEngine.Failure ? failure.getMessage()
                    : cancellation.isCancelled() ? "Download cancelled" : "The file could not be saved";
            ModuleLog.line(TAG + "❌ job failed: " + failure.getClass().getSimpleName() + " " + reason);
            result(startId, name, reason);
        } finally {
            Logging.flush();
        }
    }

    private void saveRequest(DownloadRequest request) throws Exception {
        // try-with-resources closes the engine's result after publish, also when publish throws.
        try (DownloadEngine.Result result = DownloadEngine.execute(this, request, cancellation,
                progress(request.filename))) {
            publish(result.file, request.filename, result.mime, request.owner, null);
        }
    }

    /**
     * One file by URL. A video with separate audio goes through the engine as a one-rendition
     * manifest (it muxes and verifies); other files are fetched and checked by their bytes. The
     * fallback URL is tried when the first one fails.
     */
    private String saveLegacy(Bundle job) throws Exception {
        String url = job.getString("url");
        String audioUrl = job.getString("audioUrl");
        String fallback = job.getString("fallbackUrl");
        String filename = job.getString("filename");
        String mime = job.getString("mimeType");
        String username = job.getString("username");
        if ("video/mp4".equals(mime)) {
            List<DownloadRequest.Rendition> direct = new ArrayList<>();
            String manifest = "";
            // With a separate audio URL the video goes in as a manifest and the direct list starts
            // empty; without one, the URL itself is the first direct rendition.
            if (audioUrl != null && !audioUrl.isEmpty()) manifest = manifest(url, audioUrl);
            else direct.add(new DownloadRequest.Rendition(url, 0, 0, 0.0, "", 0L));
            // The fallback is added as a second direct rendition unless it is missing or equal to
            // the main URL.
            if (fallback != null && !fallback.equals(url)) direct.add(new DownloadRequest.Rendition(fallback, 0, 0, 0.0, "", 0L));
            // SEPARATE audio is expected only when a manifest was built; a plain direct file is
            // UNKNOWN.
            DownloadRequest request = new DownloadRequest(null, username, filename, manifest, direct,
                    new DownloadRequest.Options(0, false, true), manifest.isEmpty()
                    ? DownloadRequest.AudioExpectation.UNKNOWN : DownloadRequest.AudioExpectation.SEPARATE);
            saveRequest(request);
            return filename;
        }
        List<File> temporary = new ArrayList<>();
        try {
            File fetched = temp(".bin", temporary);
            try {
                // The same temp file is reused for the fallback, which is tried only on an engine
                // failure while not cancelled.
                DownloadEngine.fetch(this, url, fetched, mime, cancellation, progress(filename));
            } catch (DownloadEngine.Failure failure) {
                if (fallback == null || cancellation.isCancelled()) throw failure;
                DownloadEngine.fetch(this, fallback, fetched, mime, cancellation, progress(filename));
            }
            // Name and type come from the fetched bytes, not from the requested mime.
            MediaTypeDetector.Result type = MediaTypeDetector.verified(fetched, filename);
            String name = type.filename;
            String savedMime = type.mimeType;
            if (mime != null && mime.startsWith("audio/") && "video/mp4".equals(savedMime)) {
                // Voice notes often come as an MP4 container of a video brand: asked for as audio, kept audio.
                name = withExtension(filename, "m4a");
                savedMime = "audio/mp4";
            }
            // A duration of -1 means no trimming; for example, start 1500 and duration 3000 keep
            // 1.5 s to 4.5 s.
            long start = job.getLong("trimStartMs", 0L);
            long duration = job.getLong("trimDurationMs", -1L);
            // Trimming or extraction runs only when the request asked for audio/mp4.
            if ("audio/mp4".equals(mime) && (job.getBoolean("extractAudio", false) || start > 0 || duration >= 0)) {
                File audio = temp(".m4a", temporary);
                extractAudio(fetched, audio, start, duration);
                // Both the fetched file and the audio file are in the temp list, so both are
                // deleted below.
                fetched = audio;
                name = withExtension(filename, "m4a");
                savedMime = "audio/mp4";
            }
            publish(fetched, name, savedMime, username, null);
            return name;
        } finally {
            for (File file : temporary) file.delete();
        }
    }

    /** The chat or comment export: its HTML page, then each media file, in one sub-folder. */
    private String saveExport(Bundle job) throws Exception {
        String folder = job.getString("chatExportSubdir");
        String html = job.getString("htmlFilename");
        // A missing array reads as empty, so an export without media saves only its page.
        String[] urls = array(job, "mediaUrls");
        String[] names = array(job, "mediaNames");
        String[] mimes = array(job, "mediaMimes");
        List<File> temporary = new ArrayList<>();
        int missing = 0;
        try {
            File page = temp(".html", temporary);
            try (FileOutputStream out = new FileOutputStream(page)) {
                // The page is decoded from Base64 and published before any media.
                out.write(Base64.decode(job.getString("htmlB64"), Base64.DEFAULT));
            }
            publish(page, html, "text/html", null, folder);
            for (int i = 0; i < urls.length; i++) {
                // Throws when cancelled, which ends the whole export.
                DownloadFiles.check(cancellation);
                // Reports the item count (item i of n) under the page's name as the notification
                // title.
                progress(html).onProgress(names[i], i, urls.length);
                File media = temp(".bin", temporary);
                try {
                    // No byte progress per file, so the item count stays on the notification.
                    DownloadEngine.fetch(this, urls[i], media, mimes[i], cancellation, null);
                    publish(media, names[i], mimes[i], null, folder);
                } catch (DownloadEngine.Failure | IOException failed) {
                    // Checked again so a failure caused by cancelling ends the export instead of
                    // being counted as missing.
                    DownloadFiles.check(cancellation);
                    missing++;
                } finally {
                    // Deleted right after each item so the cache never holds more than one media
                    // file.
                    media.delete();
                }
            }
        } finally {
            for (File file : temporary) file.delete();
        }
        if (missing > 0) ModuleLog.line(TAG + "⚠️ export " + folder + ": " + missing + " media file(s) not saved");
        // For example, 5 URLs with 1 missing return "page.html (4/5 media)".
        return missing == 0 ? html : html + " (" + (urls.length - missing) + "/" + urls.length + " media)";
    }

    /**
     * Saves with the companion's settings, as DownloadPublisher.saveFrame does: a chosen SAF folder
     * first, else the custom path or the default gallery folder. An export's sub-folder goes
     * under that folder (in a SAF folder as one folder named after it).
     */
    private void publish(File file, String name, String mime, String username, String subdir) throws Exception {
        SharedPreferences prefs = CommonUtils.companionCache(this);
        String safUri = prefs.getString("downloaderCustomUri", "");
        boolean usernameFolder = prefs.getBoolean("downloaderUsernameFolder", false);
        // A chosen SAF folder wins over any path setting.
        if (!safUri.isEmpty()) {
            if (subdir != null) {
                // An export passes its sub-folder, cut by DownloadFiles.segment to 160, in place
                // of the username, with the folder flag on.
                DownloadPublisher.saveToSaf(this, file, name, mime, safUri, DownloadFiles.segment(subdir, 160), true, cancellation);
            } else {
                DownloadPublisher.saveToSaf(this, file, name, mime, safUri, username, usernameFolder, cancellation);
            }
            return;
        }
        String path = prefs.getString("downloaderCustomPath", "");
        if (subdir != null) {
            String base = path.isEmpty() || path.startsWith("content://")
                    ? new File(Environment.getExternalStorageDirectory(), "Download/Eclipse2").getPath() : path;
            DownloadPublisher.save(this, file, name, mime, null, base + "/" + subdir, false, cancellation);
        } else {
            DownloadPublisher.save(this, file, name, mime, username, path, usernameFolder, cancellation);
        }
    }

    /** A manifest of one video and one audio representation, for the engine to download and mux. */
    private static String manifest(String video, String audio) {
        // Two adaptation sets, video then audio, each with one representation holding only a base
        // URL.
        return "<MPD><Period><AdaptationSet contentType=\"video\"><Representation><BaseURL>" + xml(video)
                + "</BaseURL></Representation></AdaptationSet><AdaptationSet contentType=\"audio\">"
                + "<Representation><BaseURL>" + xml(audio) + "</BaseURL></Representation></AdaptationSet></Period></MPD>";
    }

    private static String xml(String text) {
        // & is replaced first so the entities added after it are not escaped twice; "a?x=1&y=2"
        // becomes "a?x=1&amp;y=2".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Copies the audio track of {@code source} into a new MP4, from {@code startMs} for
     * {@code durationMs} (-1 = to the end).
     */
    private void extractAudio(File source, File target, long startMs, long durationMs) throws IOException {
        MediaExtractor in = new MediaExtractor();
        MediaMuxer out = null;
        boolean started = false;
        try {
            in.setDataSource(source.getPath());
            int track = -1;
            // Takes the first audio track; the loop stops once one is found.
            for (int i = 0; i < in.getTrackCount() && track < 0; i++) {
                String type = in.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (type != null && type.startsWith("audio/")) track = i;
            }
            if (track < 0) throw new IOException("No audio track");
            MediaFormat format = in.getTrackFormat(track);
            in.selectTrack(track);
            long startUs = startMs * 1000L;
            // -1 sets no end, so samples are read until the extractor runs out.
            long endUs = durationMs < 0 ? Long.MAX_VALUE : startUs + durationMs * 1000L;
            // Seeks to the sync sample before the start; earlier samples are skipped in the loop.
            if (startUs > 0) in.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            out = new MediaMuxer(target.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outTrack = out.addTrack(format);
            out.start();
            started = true;
            // At least 1 MiB, or the track's declared maximum sample size if larger.
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(1024 * 1024, format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int written = 0;
            for (int size; (size = in.readSampleData(buffer, 0)) >= 0; buffer.clear()) {
                DownloadFiles.check(cancellation);
                long time = in.getSampleTime();
                if (time >= endUs) break;
                if (time >= startUs) {
                    // Times are shifted so the output starts at 0: with a 1500 ms start, a sample
                    // at 1 520 000 µs is written at 20 000 µs.
                    info.set(0, size, time - startUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    out.writeSampleData(outTrack, buffer, info);
                    written++;
                }
                in.advance();
            }
            // A range past the end of the track writes nothing and fails instead of saving an
            // empty file.
            if (written == 0) throw new IOException("Nothing to save in the chosen range");
            out.stop();
            // Cleared so the finally block does not stop the muxer a second time.
            started = false;
        } finally {
            if (out != null) {
                try {
                    // Stops only after a failure mid-copy; its own error is ignored so the first
                    // one propagates.
                    if (started) out.stop();
                } catch (RuntimeException ignored) {
                }
                out.release();
            }
            in.release();
        }
    }

    private File temp(String suffix, List<File> temporary) throws IOException {
        // Created in the app cache and added to the caller's list, which deletes it in its finally
        // block.
        File file = File.createTempFile("ie_save_", suffix, getCacheDir());
        temporary.add(file);
        return file;
    }

    private static String[] array(Bundle job, String key) {
        String[] value = job.getStringArray(key);
        return value == null ? new String[0] : value;
    }

    private static String withExtension(String name, String extension) {
        // Only a dot after the first character counts: "clip.mp4" becomes "clip.m4a", ".voice"
        // becomes ".voice.m4a".
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + "." + extension;
    }

    /** Updates the ongoing notification at most twice a second, and always at 100%. */
    private DownloadEngine.Progress progress(String name) {
        return (phase, current, total) -> {
            long now = SystemClock.elapsedRealtime();
            // Skips updates within 500 ms of the last one unless the transfer is complete.
            if (now - lastProgressAt < 500 && current != total) return;
            lastProgressAt = now;
            // A total of 0 or less gives -1 for an indeterminate bar; current 3 of total 8 gives
            // 37.
            int percent = total > 0 ? (int) Math.min(100, current * 100 / total) : -1;
            notifications.notify(FOREGROUND_ID, notification(name, phase, true, percent));
        };
    }

    private void result(int startId, String name, String error) {
        String title = name == null ? getString(R.string.module_download_channel_name) : name;
        // Ids wrap every 1000 starts, so start 1001 replaces the result of start 1; the result is
        // not ongoing and shows the error as its text.
        notifications.notify(RESULT_ID_BASE + startId % 1000, notification(title, error, false, -1));
    }

    private Notification notification(String title, String text, boolean ongoing, int percent) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
        if (text != null) builder.setContentText(text);
        // A negative percent draws an indeterminate bar at position 0.
        if (ongoing) builder.setProgress(100, Math.max(0, percent), percent < 0);
        return builder.build();
    }
}
