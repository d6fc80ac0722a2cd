/*
 * Downloads the video named by an incoming request into a private cache session. The user scrubs a
 * slider to a time, sees a preview frame for that time, and can save the chosen frame as a PNG.
 * Download, extraction, saving and cleanup all run on one single-thread worker, while views and UI
 * fields are touched only through the main-thread handler. A generation counter tags each preview
 * request, and failures and destroy bump it too, so late results are dropped. The call order is
 * onCreate, then prepare, which sets ready, then a preview that enables saving.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.download.DownloadEngine;
import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;
import io.github.albenix.instaeclipse2.utils.download.VideoFrameExtractor;
import io.github.albenix.instaeclipse2.utils.ipc.BrokerPayload;
import io.github.albenix.instaeclipse2.utils.log.Logging;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoFramePickerActivity extends AppCompatActivity {
    /**
     * Every worker task, including each cleanup, is queued here, so the extractor and session are
     * never used by two tasks at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One token shared by the download, extractor opening, previews, saving and publishing;
     * onDestroy cancels it to stop all of them.
     */
    private final DownloadEngine.Cancellation cancellation = new DownloadEngine.Cancellation();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Incremented per preview request, on failure and on destroy; a worker result is shown only if
     * its captured turn still matches.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private DownloadRequest request;
    /**
     * These three are written and released on the worker; cleanup nulls them.
     */
    private FrameSessionCache.Session session;
    private DownloadEngine.Result downloaded;
    private VideoFrameExtractor extractor;
    private Bitmap shownBitmap;
    /**
     * The debounced preview runnable still waiting on the main handler, kept so a newer request or
     * a failure can remove it.
     */
    private Runnable pendingPreview;
    /**
     * Written only from the download progress callback, to throttle status updates.
     */
    private long lastProgressAt;
    private ImageView preview;
    private TextView status;
    private TextView position;
    private ProgressBar progress;
    private SeekBar slider;
    private Button save;
    private long durationUs;
    /**
     * Microseconds, changed only on the main thread by the slider.
     */
    private long selectedUs;
    /**
     * Rotation-adjusted size, shown in the ready status and the toast.
     */
    private int exportWidth;
    private int exportHeight;
    private boolean ready;
    /**
     * Set when a save starts and never cleared, because a successful save finishes the activity.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.init(this, "instaeclipse_companion.log");
        buildUi();
        // A recreated activity does not re-read the request, so it only shows the reopen message
        // and starts no work.
        if (savedInstanceState != null) {
            failMessage(getString(R.string.ie_frame_reopen));
            return;
        }
        try {
            // The raw extra passes through BrokerPayload with this class's name; any
            // RuntimeException while reading the request ends in the reopen message.
            Map<String, ?> envelope = BrokerPayload.activity(
                getClass().getName(),
                Collections.singletonMap("selectedDownloadRequest", getIntent().getStringExtra("selectedDownloadRequest"))
            );
            request = BrokerPayload.request((String) envelope.get("selectedDownloadRequest"));
            // After parsing, the intent no longer carries the serialized request.
            getIntent().removeExtra("selectedDownloadRequest");
        } catch (RuntimeException invalid) {
            failMessage(getString(R.string.ie_frame_reopen));
            return;
        }
        worker.execute(this::prepare);
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int gap = dp(20);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(gap + bars.left, gap + bars.top, gap + bars.right, gap + bars.bottom);
            return insets;
        });
        root.setPadding(gap, gap, gap, gap);
        TextView title = new TextView(this);
        title.setText(R.string.ie_save_video_frame);
        title.setTextSize(23);
        title.setAccessibilityHeading(true);
        root.addView(title);
        TextView help = new TextView(this);
        help.setText(R.string.ie_frame_help);
        help.setTextSize(14);
        help.setPadding(0, dp(10), 0, dp(12));
        root.addView(help);
        preview = new ImageView(this);
        preview.setContentDescription(getString(R.string.ie_frame_preview));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero height with weight 1 lets the preview take the space left over by the other views.
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        status = new TextView(this);
        status.setText(R.string.ie_frame_preparing);
        status.setPadding(0, dp(8), 0, dp(8));
        root.addView(status);
        progress = new ProgressBar(this);
        root.addView(progress);
        position = new TextView(this);
        position.setGravity(android.view.Gravity.CENTER);
        root.addView(position);
        slider = new SeekBar(this);
        // The slider has 10,000 steps, mapped onto the duration below.
        slider.setMax(10_000);
        slider.setEnabled(false);
        slider.setContentDescription(getString(R.string.ie_frame_position));
        root.addView(slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar source, int value, boolean user) {
                // Programmatic changes are ignored, as are changes before preparation ends and
                // changes during a save.
                if (!user || !ready || saving) return;
                // Using duration minus one maps the top step to the last microsecond. For example,
                // 5,000,000 µs at value 5000 gives 499*5000 + 9999*5000/10000 = 2,499,999.
                long range = Math.max(0, durationUs - 1);
                // Scale in two parts so long durations cannot overflow.
                selectedUs = (range / 10_000) * value + (range % 10_000) * value / 10_000;
                updatePosition();
                schedulePreview();
            }
            public void onStartTrackingTouch(SeekBar source) {}
            public void onStopTrackingTouch(SeekBar source) {}
        });
        save = new Button(this);
        save.setText(R.string.ie_frame_save);
        save.setEnabled(false);
        save.setOnClickListener(view -> saveSelected());
        root.addView(save);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(view -> finish());
        root.addView(cancel);
        setContentView(root);
    }

    private void prepare() {
        try {
            // The session must exist before the download, because the wrapper's getCacheDir
            // returns its directory.
            session = FrameSessionCache.create(getCacheDir());
            DownloadEngine.Result result = downloaded = DownloadEngine.execute(
                // Keep the download inside this session's private directory.
                new ContextWrapper(getApplicationContext()) {
                    public File getCacheDir() {
                        return session.directory();
                    }
                },
                request,
                cancellation,
                (phase, done, total) -> {
                    long now = SystemClock.elapsedRealtime();
                    // Updates come at most every 250 ms, but the final done == total update always
                    // passes. For example, done 3 of total 8 shows 37%, capped at 100; a total of
                    // 0 or less shows the plain preparing text.
                    if (now - lastProgressAt < 250 && done != total) {
                        return;
                    }
                    lastProgressAt = now;
                    main.post(() -> {
                        if (alive()) {
                            status.setText(total > 0 ? getString(R.string.ie_frame_preparing_progress, Math.min(100, done * 100 / total)) : getString(R.string.ie_frame_preparing));
                        }
                    });
                }
            );
            extractor = VideoFrameExtractor.open(result.file, result.metadata, cancellation);
            long duration = result.metadata.durationUs;
            // floorMod turns -90 into 270. At 90 or 270 degrees width and height swap, so
            // 1920x1080 at 90 is reported as 1080x1920.
            int angle = Math.floorMod(result.metadata.rotation, 360);
            int displayWidth = angle == 90 || angle == 270 ? result.metadata.height : result.metadata.width;
            int displayHeight = angle == 90 || angle == 270 ? result.metadata.width : result.metadata.height;
            // The UI fields and ready change on the main thread only after the extractor opened
            // successfully.
            main.post(() -> {
                if (!alive()) return;
                durationUs = duration;
                exportWidth = displayWidth;
                exportHeight = displayHeight;
                ready = true;
                slider.setEnabled(true);
                updatePosition();
                schedulePreview();
            });
        } catch (Exception | OutOfMemoryError failure) {
            failed(failure);
        }
    }

    /**
     * Disables saving until the new frame arrives; the extraction starts only after 160 ms without
     * another slider change.
     */
    private void schedulePreview() {
        save.setEnabled(false);
        status.setText(R.string.ie_frame_loading);
        progress.setVisibility(android.view.View.VISIBLE);
        int turn = generation.incrementAndGet();
        long target = selectedUs;
        // Removing the previous runnable plus the new turn means only the latest target reaches
        // the worker.
        if (pendingPreview != null) main.removeCallbacks(pendingPreview);
        pendingPreview = () -> {
            if (!alive()) return;
            worker.execute(() -> {
                // A turn that was overtaken while queued skips extraction entirely.
                if (closed.get() || turn != generation.get()) return;
                try {
                    Bitmap bitmap = extractor.preview(target, cancellation);
                    main.post(() -> {
                        // A bitmap that arrives after its turn was overtaken is recycled instead
                        // of shown.
                        if (!alive() || turn != generation.get()) {
                            bitmap.recycle();
                            return;
                        }
                        Bitmap old = shownBitmap;
                        shownBitmap = bitmap;
                        preview.setImageBitmap(bitmap);
                        // The old bitmap is recycled only after the ImageView has switched to the
                        // new one.
                        if (old != null) {
                            old.recycle();
                        }
                        status.setText(getString(R.string.ie_frame_ready, exportWidth, exportHeight));
                        progress.setVisibility(android.view.View.GONE);
                        save.setEnabled(true);
                    });
                } catch (Exception | OutOfMemoryError failure) {
                    // Errors from overtaken previews are ignored, so they cannot tear down a newer
                    // session.
                    if (turn == generation.get()) failed(failure);
                }
            });
        };
        main.postDelayed(pendingPreview, 160);
    }

    private void saveSelected() {
        // The button is enabled only while a current preview is shown; this guard also blocks a
        // second tap.
        if (!ready || saving || !save.isEnabled()) return;
        saving = true;
        slider.setEnabled(false);
        save.setEnabled(false);
        status.setText(R.string.ie_frame_saving);
        progress.setVisibility(android.view.View.VISIBLE);
        // The target is captured on the main thread before the background work begins.
        long target = selectedUs;
        worker.execute(() -> {
            try {
                java.io.File temporary = java.io.File.createTempFile("frame_", ".png", session.directory());
                VideoFrameExtractor.SavedFrame saved = extractor.savePng(target, temporary, cancellation);
                // Strips the last extension: "a.b.mp4" becomes "a.b", and a name without a dot is
                // unchanged.
                String video = request.filename.replaceFirst("\\.[^.]*$", "");
                // The name uses the frame time the extractor actually returned; with video "clip"
                // and timeUs 2,499,999 it is "clip_frame_2499ms.png".
                String name = DownloadFiles.segment(video, 180) + "_frame_" + (saved.timeUs / 1000) + "ms" + ".png";
                DownloadPublisher.saveFrame(this, temporary, name, request.owner, cancellation);
                // Cleanup runs after publishing; its result decides between the saved toast and
                // the cleanup-pending toast.
                boolean cleaned = cleanup();
                ModuleLog.line("(IE|Frame) PNG published width=" + saved.width + " height=" + saved.height + " timeUs=" + saved.timeUs + " temporaryCleanup=" + cleaned);
                Logging.flush();
                main.post(() -> {
                    if (!alive()) return;
                    android.widget.Toast.makeText(this, getString(cleaned ? R.string.ie_frame_saved : R.string.ie_frame_cleanup_pending, saved.width, saved.height), android.widget.Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (Exception | OutOfMemoryError failure) {
                failed(failure);
            }
        });
    }

    private void failed(Throwable cause) {
        // The bump makes any preview still in flight discard its result, and the bitmap too.
        generation.incrementAndGet();
        boolean cleaned = cleanup();
        // The log records only a failure code or a fixed label, never the exception message.
        Object safeCode = cause instanceof VideoFrameExtractor.FrameFailure ? ((VideoFrameExtractor.FrameFailure) cause).code : "PREPARE_OR_SAVE";
        ModuleLog.line("(IE|Frame) failed cause=" + safeCode + " temporaryCleanup=" + cleaned);
        Logging.flush();
        main.post(() -> {
            if (!alive()) return;
            String message = getString(cleaned ? R.string.ie_frame_failed : R.string.ie_frame_cleanup_pending);
            // The exception message is added for the user only when the failure is a FrameFailure
            // and cleanup succeeded.
            if (cleaned && cause instanceof VideoFrameExtractor.FrameFailure) {
                message += "\n" + cause.getMessage();
            }
            failMessage(message);
        });
    }

    /**
     * Closes the extractor, then the download result, then the session, nulling each one, so a
     * repeated call does nothing and returns true. It returns false if the extractor or session
     * close throws.
     */
    private boolean cleanup() {
        boolean cleaned = true;
        if (extractor != null) {
            try { extractor.close(); } catch (Exception failure) { cleaned = false; }
            extractor = null;
        }
        if (downloaded != null) {
            downloaded.close();
            downloaded = null;
        }
        if (session != null) {
            try { session.close(); } catch (Exception failure) { cleaned = false; }
            session = null;
        }
        return cleaned;
    }

    private void failMessage(String message) {
        // Runs on the main thread and leaves the screen inert: ready is false, so later slider
        // moves are ignored.
        if (pendingPreview != null) main.removeCallbacks(pendingPreview);
        ready = false;
        slider.setEnabled(false);
        save.setEnabled(false);
        progress.setVisibility(android.view.View.GONE);
        status.setText(message);
    }

    private boolean alive() {
        return !closed.get() && !isFinishing() && !isDestroyed();
    }

    private void updatePosition() {
        position.setText(getString(R.string.ie_frame_time, time(selectedUs), time(durationUs)));
    }

    private static String time(long micros) {
        // Negative input clamps to zero. For example, 125,432,000 µs becomes 125,432 ms, shown as
        // "2:05.432"; minutes are not wrapped.
        long millis = Math.max(0, micros / 1000);
        return String.format(Locale.getDefault(), "%d:%02d.%03d", millis / 60_000, millis / 1000 % 60, millis % 1000);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Nothing extra is saved, so a recreated activity takes the reopen path in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // closed and cancellation are set first so running and queued worker tasks stop early.
        closed.set(true);
        cancellation.cancel();
        generation.incrementAndGet();
        if (pendingPreview != null) main.removeCallbacks(pendingPreview);
        // The bitmap is detached from the view before it is recycled.
        preview.setImageDrawable(null);
        if (shownBitmap != null) {
            shownBitmap.recycle();
            shownBitmap = null;
        }
        // Cleanup is queued behind any running task rather than run here, so the extractor is not
        // closed mid-use. shutdown still lets queued tasks finish.
        worker.execute(() -> {
            if (!cleanup()) ModuleLog.line("(IE|Frame) temporary cleanup pending");
            Logging.flush();
        });
        worker.shutdown();
        super.onDestroy();
    }
}
