/*
 * Builds download choices for media the user selected and runs the chosen download, copy, frame or
 * audio action. SelectedMediaAdapter's snapshot is wrapped in an immutable Captured tree that
 * precomputes filenames and requests for both custom and original mode. showPost or
 * showItemChoices then shows IeDialog menus that lead to start, startChoice or startFrame. Work
 * goes either to CompanionBridge, when a companion destination exists, or to the single WORKER
 * thread. That thread streams into DownloadEngine, reports through ProgressUi and publishes with
 * DownloadPublisher, while all UI goes through FeedVideoDownloadHook.mainHandler.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.Toast;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.SettingsManager;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.ipc.CompanionBridge;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Resolved download actions for the media selected by user interaction. */
final class SelectedMediaDownloads {
    /**
     * One thread, so queued downloads run one at a time in submission order, including every child
     * queued by the carousel "all" choice and any lower-quality retry.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Immutable per-item view of a snapshot, with a child Captured for each snapshot child; the
     * original flag only switches which photo URL, photo filename and video request are used.
     */
    static final class Captured {
        final SelectedMediaSnapshot media;
        final DownloadRequest video, originalVideo;
        final String type;
        final DownloadRequest.Options options;
        final boolean original;
        final String customPhotoFilename, originalPhotoFilename;
        final String photoUrl, photoFilename, audioFilename;
        final List<Captured> children;
        final boolean audioAllowed;
        Captured(SelectedMediaSnapshot media, String type,
                 DownloadRequest.Options options) {
            this(media, type, options, false);
        }

        Captured(SelectedMediaSnapshot media, String type,
                 DownloadRequest.Options options, boolean original) {
            // Takes the audio default from FeatureFlags at construction time; capture passes its
            // own value through the five-argument form instead.
            this(media, type, options, original, FeatureFlags.offerAudioDownload);
        }

        private Captured(SelectedMediaSnapshot media, String type,
                         DownloadRequest.Options options, boolean original,
                         boolean audioAllowed) {
            this.media = media;
            this.type = type;
            this.options = options;
            this.original = original;
            // Story captures always allow audio whatever the flag says, and the resulting value,
            // not the argument, is handed down to every child.
            this.audioAllowed = "story".equals(type) || audioAllowed;
            // Owner and id are passed through DownloadFiles.segment with limits of 64 and 112
            // before the name is built, so long values yield a bounded stem.
            String builtName = FeedVideoDownloadHook.buildFilename(
                    DownloadFiles.segment(media.owner, 64), type,
                    DownloadFiles.segment(media.id, 112), false);
            // Strips the extension from the built name to get the shared stem. The built name must
            // contain a '.', or substring(0, -1) throws.
            String base = builtName.substring(0, builtName.lastIndexOf('.'));
            // All custom and original names share this stem and differ only by suffix, e.g. stem
            // "s" gives "s_custom.mp4", "s_original.jpg" and "s_audio.m4a".
            audioFilename = base + "_audio.m4a";
            video = media.video
                    ? media.request(filename(base, true, false), options) : null;
            // The original video request is built only when the snapshot is a video and has an
            // original URL: one direct rendition with zero size values, no manifest, and options
            // with maxShortSide 0, compatibility and fallback off, originalSelection on.
            originalVideo = media.video && media.originalVideoUrl != null
                    ? new DownloadRequest(media.id, media.owner,
                    filename(base, true, true), null,
                    List.of(new DownloadRequest.Rendition(media.originalVideoUrl, 0, 0, 0.0, "", 0L)),
                    new DownloadRequest.Options(0, false, false, true),
                    DownloadRequest.AudioExpectation.UNKNOWN) : null;
            // Either URL may be null; start and the COPY action check photoUrl and report
            // unavailable instead of fetching.
            photoUrl = original ? media.originalImageUrl : media.imageUrl;
            customPhotoFilename = filename(base, false, false);
            originalPhotoFilename = filename(base, false, true);
            photoFilename = original ? originalPhotoFilename : customPhotoFilename;
            List<Captured> caps = new ArrayList<>();
            // Children reuse the parent's type, options and mode, and each child builds its own
            // filenames from its own owner and id.
            for (SelectedMediaSnapshot item : media.children) {
                caps.add(new Captured(item, type, options, original, this.audioAllowed));
            }
            children = Collections.unmodifiableList(caps);
        }

        Captured withOriginal(boolean original) {
            return new Captured(this, original);
        }

        /**
         * Copy constructor behind withOriginal: requests and filenames are shared, not rebuilt,
         * and only the mode-dependent URL and filename are reselected, recursively for every
         * child.
         */
        private Captured(Captured source, boolean original) {
            media = source.media;
            type = source.type;
            options = source.options;
            this.original = original;
            video = source.video;
            originalVideo = source.originalVideo;
            customPhotoFilename = source.customPhotoFilename;
            originalPhotoFilename = source.originalPhotoFilename;
            audioFilename = source.audioFilename;
            audioAllowed = source.audioAllowed;
            photoUrl = original ? media.originalImageUrl : media.imageUrl;
            photoFilename = original ? originalPhotoFilename : customPhotoFilename;
            List<Captured> caps = new ArrayList<>();
            for (Captured child : source.children) caps.add(child.withOriginal(original));
            children = Collections.unmodifiableList(caps);
        }

        DownloadRequest selectedVideo() {
            return original ? originalVideo : video;
        }
        /**
         * Needs both the allow flag and a separate audio track in the snapshot; the AUDIO choice
         * is only listed, and only acts, when this holds.
         */
        boolean offersAudio() {
            return audioAllowed && media.separateAudio != null;
        }
    }

    /**
     * Reads the downloader quality, compatibility, fallback and original-mode flags once, so flag
     * changes afterwards do not affect this Captured.
     */
    static Captured capture(Context ctx, Object media, String type) throws Exception {
        boolean audio = FeatureFlags.offerAudioDownload;
        return new Captured(SelectedMediaAdapter.capture(ctx, media, type), type,
                new DownloadRequest.Options(FeatureFlags.downloaderQualityMaxShortSide,
                        FeatureFlags.downloaderCompatibility, FeatureFlags.downloaderAllowFallback),
                FeatureFlags.downloaderUseOriginal, audio);
    }

    /**
     * Any failure in capturing or building the menu ends in the generic unavailable toast, with
     * the cause logged.
     */
    static void captureAndShowPost(Context ctx, Object media, String type) {
        try {
            showPost(ctx, capture(ctx, media, type));
        } catch (Throwable t) {
            unavailable(ctx, t);
        }
    }

    /**
     * A capture with no children goes straight to the per-item menu; otherwise one label per child
     * plus a final "all" entry are shown.
     */
    static void showPost(Context ctx, Captured captured) {
        if (captured.children.isEmpty()) {
            showItemChoices(ctx, captured);
            return;
        }
        if (!canShow(ctx)) return;
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < captured.children.size(); i++) {
            labels.add(I18n.t(ctx, R.string.ie_download_item, i + 1));
        }
        labels.add(I18n.t(ctx, R.string.ig_dl_carousel_all, captured.children.size()));
        IeDialog dialog = new IeDialog(ctx).title(I18n.t(ctx, R.string.ie_download_select_item));
        dialog.choices(labels.toArray(new CharSequence[0]), -1, index -> {
            // The "all" entry sits at index children.size(); each child is started as video when
            // it has a custom video request and as photo otherwise, without a per-item menu.
            if (index == captured.children.size()) {
                for (Captured item : captured.children) start(ctx, item, item.video != null);
            } else {
                showItemChoices(ctx, captured.children.get(index));
            }
        });
        // The secondary button flips custom/original mode, saves it, and reopens this menu on the
        // switched copy.
        dialog.secondary(modeLabel(ctx, captured), () -> showPost(ctx, switchMode(captured)));
        dialog.show();
    }

    /**
     * Labels and choices are added in pairs so a list index maps straight to its Choice; an item
     * with no image, no video and no audio gets an empty menu.
     */
    private static void showItemChoices(Context ctx, Captured captured) {
        if (!canShow(ctx)) return;
        List<CharSequence> labels = new ArrayList<>();
        List<Choice> choices = new ArrayList<>();
        if (captured.media.imageUrl != null) {
            labels.add(I18n.t(ctx, R.string.ig_story_download_photo));
            choices.add(Choice.PHOTO);
            labels.add(I18n.t(ctx, R.string.ig_download_choice_copy_image));
            choices.add(Choice.COPY);
        }
        if (captured.video != null) {
            labels.add(I18n.t(ctx, R.string.ie_download_video));
            choices.add(Choice.VIDEO);
            labels.add(I18n.t(ctx, R.string.ie_save_video_frame));
            choices.add(Choice.FRAME);
        }
        if (captured.offersAudio()) {
            labels.add(I18n.t(ctx, R.string.ig_download_choice_audio));
            choices.add(Choice.AUDIO);
        }
        IeDialog dialog = new IeDialog(ctx).title(I18n.t(ctx, R.string.ig_dl_title));
        dialog.choices(labels.toArray(new CharSequence[0]), -1,
                index -> startChoice(ctx, captured, choices.get(index)));
        dialog.secondary(modeLabel(ctx, captured), () -> showItemChoices(ctx, switchMode(captured)));
        dialog.show();
    }

    static String modeLabel(Context ctx, Captured captured) {
        return I18n.t(ctx, R.string.ie_downloader_mode,
                I18n.t(ctx, captured.original ? R.string.ie_downloader_original
                        : R.string.ie_downloader_custom));
    }

    /**
     * Switching persists the new mode globally through FeatureFlags and SettingsManager, so later
     * captures start in the same mode.
     */
    static Captured switchMode(Captured captured) {
        Captured next = captured.withOriginal(!captured.original);
        FeatureFlags.downloaderUseOriginal = next.original;
        SettingsManager.saveAllFlags();
        return next;
    }

    static void startChoice(Context ctx, Captured captured, Choice action) {
        if (action == Choice.PHOTO) start(ctx, captured, false);
        else if (action == Choice.VIDEO) start(ctx, captured, true);
        else if (action == Choice.FRAME) startFrame(ctx, captured.video);
        else if (action == Choice.COPY) {
            // Copy uses the mode-selected photo URL, so in original mode it copies the original
            // image.
            if (captured.photoUrl == null) unavailable(ctx, null);
            else ImageClipboard.copy(ctx, captured.photoUrl);
        }
        else if (action == Choice.AUDIO) {
            OriginalMediaSelection.Audio audio = captured.media.separateAudio;
            // Re-checked so a missing separate audio track makes this choice do nothing rather
            // than dereference null.
            if (captured.offersAudio()) {
                FeedVideoDownloadHook.downloadAudio(ctx, audio.url, captured.audioFilename,
                        captured.media.owner, audio.extract, audio.startMs, audio.durationMs);
            }
        }
    }

    /**
     * A null request means the item has no custom video; otherwise frame picking is handed to the
     * companion, and only a non-null callback message counts as a failure.
     */
    static void startFrame(Context ctx, DownloadRequest request) {
        if (request == null) {
            unavailable(ctx, null);
            return;
        }
        try {
            CompanionBridge.saveFrame(ctx, request, message -> {
                if (message != null) failed(ctx, message);
            });
        } catch (Throwable t) {
            failed(ctx, "Could not open video frame picker");
        }
    }

    enum Choice {PHOTO, VIDEO, FRAME, AUDIO, COPY }

    static void start(Context ctx, Captured captured, boolean video) {
        // In original mode a video needs an original plan and a photo needs the original image
        // URL; lacking either, a specific toast is shown and nothing starts.
        if (captured.original && (video ? captured.media.originalPlan == null : captured.photoUrl == null)) {
            toast(ctx, I18n.t(ctx, R.string.ie_downloader_original_unavailable));
            return;
        }
        if (video && captured.original) {
            startOriginal(ctx, captured);
        } else if (video) {
            startVideo(ctx, captured.selectedVideo());
        } else if (captured.photoUrl == null) {
            unavailable(ctx, null);
        } else {
            try {
                // With a companion destination the photo is handed off as a legacy download with a
                // fixed image/jpeg type and this method returns; only the local path below uses
                // the worker.
                if (FeedVideoDownloadHook.hasCompanionDestination()) {
                    CompanionBridge.downloadLegacy(ctx, captured.photoUrl, null,
                            captured.photoFilename, "image/jpeg", captured.media.owner, message -> {
                                if (message != null) failed(ctx, message);
                                else toast(ctx, I18n.t(ctx, R.string.ig_toast_downloading_photo));
                            });
                    return;
                }
            } catch (Throwable t) {
                failed(ctx, "Could not start download service");
                return;
            }
            // The cancellation is shared by the progress dialog's cancel button and the fetch, so
            // either the button or back cancels the running transfer.
            DownloadEngine.Cancellation cancellation = new DownloadEngine.Cancellation();
            Context appContext = ctx.getApplicationContext();
            WORKER.submit(() -> {
                ProgressUi progress = new ProgressUi(ctx, cancellation);
                progress.show();
                File tmp = null;
                try {
                    // The download goes to a temporary file in the app cache, and the finally
                    // block deletes it whether publishing succeeded or not.
                    tmp = File.createTempFile("ie_photo_",
                            ".bin", appContext.getCacheDir());
                    // The fetched content is verified against the expected filename, and the
                    // filename and MIME type it returns are the ones published and reported.
                    MediaTypeDetector.Result mime = MediaTypeDetector.verified(
                            DownloadEngine.fetch(appContext, captured.photoUrl, tmp,
                                    "image/jpeg", cancellation, progress),
                            captured.photoFilename);
                    DownloadPublisher.save(appContext, tmp, mime.filename,
                            mime.mimeType, captured.media.owner, cancellation);
                    toast(ctx, I18n.t(ctx, R.string.ig_toast_file_saved, mime.filename));
                } catch (Throwable t) {
                    // Cancellation wins over the error type: a cancelled fetch always reports the
                    // cancelled text, an engine Failure reports its own message, and anything else
                    // gets a generic message.
                    failed(ctx, cancellation.isCancelled()
                            ? I18n.t(ctx, R.string.ie_download_cancelled)
                            : t instanceof DownloadEngine.Failure
                                    ? t.getMessage()
                                    : "Photo download failed");
                } finally {
                    if (tmp != null) tmp.delete();
                    progress.close();
                }
            });
        }
    }

    /**
     * Reads the plan and filename on the calling thread and runs only the download on the worker.
     */
    private static void startOriginal(Context ctx, Captured captured) {
        OriginalMediaSelection.Plan plan = captured.media.originalPlan;
        String filename = captured.originalVideo.filename;
        WORKER.submit(() -> {
            try {
                // With a fallback URL in the plan, that URL is the one fetched and the plan's main
                // and audio URLs are passed as companions; without one, the main URL is fetched
                // and no companions are passed.
                String url = plan.fallbackUrl == null ? plan.url : plan.fallbackUrl;
                String[] companions = plan.fallbackUrl == null ? null
                        : new String[] {plan.url, plan.audioUrl};
                // The saved-file toast is shown only when this call returns false.
                if (!FeedVideoDownloadHook.downloadCapturedOriginal(ctx, url, filename,
                        true, captured.media.owner, companions)) {
                    toast(ctx, I18n.t(ctx, R.string.ig_toast_file_saved, filename));
                }
            } catch (Throwable t) {
                failed(ctx, "Original download failed");
            }
        });
    }

    /**
     * Starts a custom video download; when the download fails but a lower
     * quality could be used, lets the user choose whether to retry with it.
     */
    static void startVideo(Context ctx, DownloadRequest request) {
        if (request == null) {
            unavailable(ctx, null);
            return;
        }
        try {
            if (FeedVideoDownloadHook.hasCompanionDestination()) {
                CompanionBridge.download(ctx, request, message -> {
                    if (message != null) failed(ctx, message);
                    else toast(ctx, I18n.t(ctx, R.string.ig_toast_downloading_video));
                });
                return;
            }
        } catch (Throwable ignored) {
            failed(ctx, "Could not start download service");
            return;
        }
        DownloadEngine.Cancellation cancellation = new DownloadEngine.Cancellation();
        Context appContext = ctx.getApplicationContext();
        WORKER.submit(() -> {
            ProgressUi progress = new ProgressUi(ctx, cancellation);
            progress.show();
            // The Result is closed by try-with-resources after publishing or on failure.
            try (DownloadEngine.Result result = DownloadEngine.execute(appContext,
                    request, cancellation, progress)) {
                DownloadPublisher.save(appContext, result.file, request.filename,
                        result.mime, request.owner, cancellation);
                // The toast text depends on whether the engine fell back to a lower quality, and
                // the engine's summary is included either way.
                toast(ctx, I18n.t(ctx, result.lowerFallback
                                ? R.string.ie_download_fallback_used
                                : R.string.ie_download_verified, result.summary));
                ModuleLog.line("(IE|Download) published " + result.summary);
            } catch (DownloadEngine.Failure failure) {
                progress.close();
                if (cancellation.isCancelled()) {
                    toast(ctx, I18n.t(ctx, R.string.ie_download_cancelled));
                } else if (failure.canOfferFallback && !request.options.allowFallback
                        && canShow(ctx)) {
                    if (offerFallbackAndWait(ctx, failure.getMessage(), cancellation)) {
                        // The retry request always has fallback allowed, so a second failure skips
                        // this branch; there is at most one prompt per download chain. The
                        // recursive call queues a new worker task that runs after this one ends.
                        startVideo(ctx, allowFallback(request));
                    }
                } else {
                    failed(ctx, failure.getMessage());
                }
            } catch (Throwable t) {
                failed(ctx, cancellation.isCancelled()
                        ? I18n.t(ctx, R.string.ie_download_cancelled)
                        : "Could not save verified video");
            } finally {
                progress.close();
            }
        });
    }

    /**
     * Runs on the worker thread and blocks it until the main-thread dialog is dismissed, the
     * activity goes away or the download is cancelled; returns true only if the user chose the
     * lower-quality retry.
     */
    private static boolean offerFallbackAndWait(Context ctx, String reason,
                                                DownloadEngine.Cancellation cancellation) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean retry = new AtomicBoolean(false);
        AtomicReference<AlertDialog> dialog = new AtomicReference<>();
        FeedVideoDownloadHook.mainHandler.post(() -> {
            if (!canShow(ctx) || cancellation.isCancelled()) {
                // Releasing the latch here keeps the worker from waiting on a dialog that will
                // never appear.
                latch.countDown();
                return;
            }
            try {
                AlertDialog created = new AlertDialog.Builder(ctx)
                        .setTitle(I18n.t(ctx, R.string.ig_dl_title))
                        .setMessage(reason + "\n\n" +
                                I18n.t(ctx, R.string.ie_download_fallback_prompt))
                        .setPositiveButton(I18n.t(ctx, R.string.ie_download_retry_lower),
                                (di, which) -> retry.set(true))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener(di -> latch.countDown())
                        .create();
                dialog.set(created);
                created.show();
            } catch (Throwable t) {
                latch.countDown();
            }
        });
        try {
            // Polls every 250 ms instead of waiting forever, so a finished activity or a cancel
            // returns false without waiting for the dialog.
            while (!latch.await(250L, TimeUnit.MILLISECONDS)) {
                if (!canShow(ctx) || cancellation.isCancelled()) {
                    return false;
                }
            }
            // Rechecked after the latch opens, so choosing retry as the activity closes or the
            // download is cancelled still returns false.
            return retry.get() && canShow(ctx) && !cancellation.isCancelled();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and also cancels the download, so the caller does not go
            // on as if the user declined.
            Thread.currentThread().interrupt();
            cancellation.cancel();
            return false;
        } finally {
            // Always posts a dismiss so a dialog left open on timeout, cancel or interrupt is
            // closed; if none was created the reference is null and nothing happens.
            FeedVideoDownloadHook.mainHandler.post(() -> {
                try {
                    AlertDialog current = dialog.get();
                    if (current != null) current.dismiss();
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Copies every field of the request unchanged except allowFallback, which is forced to true.
     */
    static DownloadRequest allowFallback(DownloadRequest request) {
        return new DownloadRequest(request.mediaId, request.owner, request.filename,
                request.manifest, request.direct,
                new DownloadRequest.Options(request.options.maxShortSide,
                        request.options.compatibility, true, request.options.originalSelection),
                request.audio);
    }

    /**
     * Progress reporter that owns one cancellable dialog; show, onProgress and close post to the
     * main thread, and the dialog is kept in an AtomicReference because it is set on the main
     * thread.
     */
    private static final class ProgressUi implements DownloadEngine.Progress {
        private final Context ctx;
        private final DownloadEngine.Cancellation cancellation;
        private final AtomicReference<ProgressDialog> dialog = new AtomicReference<>();
        private long lastUpdate;

        ProgressUi(Context ctx, DownloadEngine.Cancellation cancellation) {
            this.ctx = ctx;
            this.cancellation = cancellation;
        }

        void show() {
            FeedVideoDownloadHook.mainHandler.post(() -> {
                if (!canShow(ctx)) return;
                try {
                    ProgressDialog d = new ProgressDialog(ctx);
                    d.setTitle(I18n.t(ctx, R.string.ig_dl_title));
                    d.setMessage(I18n.t(ctx, R.string.ig_toast_downloading));
                    d.setIndeterminate(true);
                    d.setCancelable(true);
                    d.setOnCancelListener(i -> cancellation.cancel());
                    d.setButton(DialogInterface.BUTTON_NEGATIVE,
                            ctx.getString(android.R.string.cancel),
                            (i, w) -> cancellation.cancel());
                    dialog.set(d);
                    d.show();
                } catch (Throwable ignored) {
                }
            });
        }

        /**
         * Updates are throttled to one per 250 ms, but a call with current equal to total always
         * goes through so the final state shows.
         */
        @Override public void onProgress(String phase, long current, long total) {
            long now = System.currentTimeMillis();
            if (now - lastUpdate < 250L && current != total) return;
            lastUpdate = now;
            FeedVideoDownloadHook.mainHandler.post(() -> {
                ProgressDialog d = dialog.get();
                if (d == null || !canShow(ctx) || !d.isShowing()) return;
                // The percentage is integer math capped at 100, e.g. 512 of 2048 gives " 25%";
                // with total 0 or unknown only the phase text is shown.
                d.setMessage(phase + (total > 0
                        ? " " + Math.min(100L, current * 100L / total) + "%" : ""));
            });
        }

        /**
         * Posted after show's post on the same handler, so a dialog that show created is
         * dismissed; if show could not create one, nothing happens.
         */
        void close() {
            FeedVideoDownloadHook.mainHandler.post(() -> {
                try {
                    ProgressDialog d = dialog.get();
                    if (d != null) d.dismiss();
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /**
     * Unwraps at most eight ContextWrapper layers looking for an Activity; true only when one is
     * found that is neither finishing nor destroyed, false for any other context or a wrapper
     * whose base is itself.
     */
    private static boolean canShow(Context ctx) {
        Context current = ctx;
        for (int i = 0; i < 8; i++) {
            if (current instanceof Activity) {
                Activity activity = (Activity) current;
                return !activity.isFinishing() && !activity.isDestroyed();
            }
            if (!(current instanceof ContextWrapper)) return false;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) return false;
            current = next;
        }
        return false;
    }

    /**
     * Logs the cause's simple class name and message when present, while the user only sees the
     * generic unavailable toast.
     */
    static void unavailable(Context ctx, Throwable cause) {
        ModuleLog.line("(IE|MediaAdapter) capture unavailable" +
                (cause == null ? "" : " (" + cause.getClass().getSimpleName() +
                        (cause.getMessage() == null ? "" : ": " + cause.getMessage()) + ")"));
        toast(ctx, I18n.t(ctx, R.string.ie_download_unavailable));
    }

    private static String filename(String base, boolean video, boolean original) {
        return base + (original ? "_original" : "_custom") + (video ? ".mp4" : ".jpg");
    }

    /**
     * Wraps the message in the localized download-failed text; callers pass either engine or
     * companion messages or fixed English strings.
     */
    private static void failed(Context ctx, String message) {
        toast(ctx, I18n.t(ctx, R.string.ig_toast_download_failed, message));
    }

    /**
     * Posted to the main handler so workers can call it, and uses the application context so the
     * toast does not depend on the activity staying alive.
     */
    private static void toast(Context ctx, String message) {
        FeedVideoDownloadHook.mainHandler.post(() ->
                Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }
}
