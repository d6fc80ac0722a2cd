package io.github.albenix.instaeclipse2.utils.download;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Frames of a downloaded video for the frame picker: small previews and a full-size PNG, both in
 * the orientation the video is shown in. Used from one worker thread at a time.
 */
public final class VideoFrameExtractor {
    /** Longest side of a preview; the saved PNG keeps the full size. */
    private static final int PREVIEW_MAX = 1280;

    private final MediaMetadataRetriever retriever;
    private final DownloadEngine.Metadata meta;

    private VideoFrameExtractor(MediaMetadataRetriever retriever, DownloadEngine.Metadata meta) {
        this.retriever = retriever;
        this.meta = meta;
    }

    public static final class SavedFrame {
        public final int width;
        public final int height;
        public final long timeUs;

        SavedFrame(int width, int height, long timeUs) {
            this.width = width;
            this.height = height;
            this.timeUs = timeUs;
        }
    }

    /** A failure the picker can show; {@code code} is what gets logged. */
    public static class FrameFailure extends Exception {
        public final String code;

        FrameFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static VideoFrameExtractor open(File video, DownloadEngine.Metadata meta,
            DownloadEngine.Cancellation c) throws Exception {
        check(c);
        if (video == null || !video.isFile() || video.length() == 0) {
            throw new FrameFailure("NO_VIDEO", "The video file is missing");
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
        } catch (RuntimeException unreadable) {
            retriever.release();
            throw new FrameFailure("UNREADABLE", "This video cannot be read on this device");
        }
        return new VideoFrameExtractor(retriever, meta);
    }

    public Bitmap preview(long timeUs, DownloadEngine.Cancellation c) throws Exception {
        Bitmap frame = frame(timeUs, c);
        int longest = Math.max(frame.getWidth(), frame.getHeight());
        if (longest <= PREVIEW_MAX) return frame;
        float scale = PREVIEW_MAX / (float) longest;
        Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
        if (small != frame) frame.recycle();
        return small;
    }

    public SavedFrame savePng(long timeUs, File target, DownloadEngine.Cancellation c) throws Exception {
        Bitmap frame = frame(timeUs, c);
        try {
            check(c);
            try (FileOutputStream out = new FileOutputStream(target)) {
                if (!frame.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new FrameFailure("ENCODE", "The frame could not be saved as PNG");
                }
                out.getFD().sync();
            }
            if (target.length() == 0) throw new FrameFailure("ENCODE", "The frame could not be saved as PNG");
            return new SavedFrame(frame.getWidth(), frame.getHeight(), timeUs);
        } finally {
            frame.recycle();
        }
    }

    public void close() throws Exception {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Already released: nothing is left open.
        }
    }

    /** The frame nearest {@code timeUs}, turned upright. */
    private Bitmap frame(long timeUs, DownloadEngine.Cancellation c) throws Exception {
        check(c);
        long at = Math.max(0, meta.durationUs > 0 ? Math.min(timeUs, meta.durationUs - 1) : timeUs);
        Bitmap frame = retriever.getFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame == null) throw new FrameFailure("NO_FRAME", "No picture at this position");
        check(c);
        int angle = Math.floorMod(meta.rotation, 360);
        // The platform hands out frames upright. Only a quarter-turned video whose frame still has
        // the stored (non-square) width and height is turned here.
        boolean stored = frame.getWidth() == meta.width && frame.getHeight() == meta.height
                && meta.width != meta.height;
        if ((angle != 90 && angle != 270) || !stored) return frame;
        Matrix turn = new Matrix();
        turn.postRotate(angle);
        Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), turn, true);
        if (upright != frame) frame.recycle();
        return upright;
    }

    private static void check(DownloadEngine.Cancellation c) throws FrameFailure {
        if (c != null && c.isCancelled()) throw new FrameFailure("CANCELLED", "Cancelled");
    }
}
