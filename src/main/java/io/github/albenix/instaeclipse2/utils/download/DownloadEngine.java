/*
 * Turns a download request into one verified MP4 in the app's cache folder. execute ranks the
 * candidate renditions and tries them in order through attempt. attempt downloads the video, and
 * for manifest renditions also the separate audio, through download, which checks every hop
 * against the allow-list. It then merges the two with MediaMuxer and checks the file with
 * Mp4.read. Every temporary file is added to a list: on failure the list is deleted at once, on
 * success the Result owns it until close. Callers may pass null for the Cancellation and the
 * Progress; once cancelled, any failure is reported as "Download cancelled".
 */
package io.github.albenix.instaeclipse2.utils.download;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import io.github.albenix.instaeclipse2.mods.media.DashAudio;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Downloads one video: picks a rendition from the DASH manifest or the direct list by the
 * request's options, downloads it into the given Context's cache dir, muxes the manifest's
 * separate audio into it, and checks the result is a whole MP4 with the tracks it should have.
 * Every URL it opens, redirects included, must pass {@link #isAllowedMediaUrl}.
 */
public final class DownloadEngine {
    private static final String TAG = "(IE|Download) ";
    /** Media CDN hosts of the host app; a URL's host must be one of them or a sub-domain. */
    private static final List<String> MEDIA_HOSTS = Arrays.asList("cdninstagram.com", "fbcdn.net");
    /**
     * 2 GiB, checked both against the declared Content-Length and against the running byte count,
     * so a server that sends no length is still stopped.
     */
    private static final long MAX_BYTES = 2L * 1024 * 1024 * 1024;
    /**
     * hop starts at 0 and a redirect is followed only while hop < 5, so at most five redirects are
     * followed and a sixth redirect response fails.
     */
    private static final int MAX_REDIRECTS = 5;
    /** The moov box is metadata only; anything this large is not a file we made sense of. */
    private static final int MAX_MOOV_BYTES = 64 * 1024 * 1024;

    /**
     * Test seam: maps an allowed URL to the address actually connected (a local server in tests).
     * Null in real use. The allow-list is checked on the URL before it is mapped.
     */
    static volatile UnaryOperator<URL> route;

    private DownloadEngine() {}

    /** Set on the main thread, polled by the workers. */
    public static final class Cancellation {
        /**
         * Volatile so that a worker thread sees the main thread's write without locking.
         */
        private volatile boolean cancelled;

        public Cancellation() {}

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public interface Progress {
        /** {@code phase} is shown to the user; {@code total} is -1 when unknown. */
        void onProgress(String phase, long current, long total);
    }

    /**
     * canOfferFallback is set to true only by execute, when the first rendition failed and a
     * second one exists but fallback is off.
     */
    public static class Failure extends Exception {
        /** A lower rendition exists, but the request's options did not allow falling back. */
        public final boolean canOfferFallback;

        Failure(String message, boolean canOfferFallback) {
            super(message);
            this.canOfferFallback = canOfferFallback;
        }
    }

    /** What the verification read from the file; sizes as stored (before rotation). */
    public static final class Metadata {
        public final long durationUs;
        public final int rotation;
        public final int width;
        public final int height;

        Metadata(long durationUs, int rotation, int width, int height) {
            this.durationUs = durationUs;
            this.rotation = rotation;
            this.width = width;
            this.height = height;
        }
    }

    /** The verified file; close() deletes it and every temporary file of the download. */
    public static final class Result implements AutoCloseable {
        /**
         * Either the merged file or, when no audio was added, the downloaded video itself; it is
         * in the temporary list, so close() deletes it too and callers must copy or use it before
         * closing.
         */
        public final File file;
        public final String mime;
        /**
         * True when the verified rendition was not the first in the ranking.
         */
        public final boolean lowerFallback;
        public final String summary;
        public final Metadata metadata;
        private final List<File> temporary;

        Result(File file, String mime, boolean lowerFallback, String summary, Metadata metadata,
                List<File> temporary) {
            this.file = file;
            this.mime = mime;
            this.lowerFallback = lowerFallback;
            this.summary = summary;
            this.metadata = metadata;
            this.temporary = temporary;
        }

        @Override
        public void close() {
            delete(temporary);
        }
    }

    /** A rendition and whether it came from the manifest (video only: its audio is separate). */
    private static final class Candidate {
        final DownloadRequest.Rendition rendition;
        final boolean dash;

        Candidate(DownloadRequest.Rendition rendition, boolean dash) {
            this.rendition = rendition;
            this.dash = dash;
        }
    }

    /**
     * Each candidate is tried in ranked order and the first verified result wins; failures are
     * logged and the first one's message is kept for the final error. With fallback off, reaching
     * the second candidate throws with canOfferFallback true; with only one candidate the loop
     * ends and throws with false. first is never null where it is used, because the loop reaches i
     * > 0 or its end only after a failure has been recorded. A failure seen after cancellation
     * stops the loop instead of trying a lower rendition.
     */
    public static Result execute(Context ctx, DownloadRequest req, Cancellation c, Progress p)
            throws Failure {
        List<Candidate> ranked = rank(req);
        if (ranked.isEmpty()) throw new Failure("No video quality fits the download settings", false);
        File dir = ctx.getCacheDir();
        Failure first = null;
        for (int i = 0; i < ranked.size(); i++) {
            if (i > 0 && !req.options.allowFallback) throw new Failure(first.getMessage(), true);
            Candidate candidate = ranked.get(i);
            try {
                Result result = attempt(dir, req, candidate, i > 0, c, p);
                ModuleLog.line(TAG + "verified " + result.summary + (i > 0 ? " (lower quality)" : ""));
                return result;
            } catch (Failure failure) {
                if (c != null && c.isCancelled()) throw cancelled();
                ModuleLog.line(TAG + "⚠️ rendition " + describe(candidate.rendition) + " failed: "
                        + failure.getMessage());
                if (first == null) first = failure;
            }
        }
        throw new Failure(first.getMessage(), false);
    }

    /** Downloads one URL into {@code target} and returns it; the caller checks its type. */
    public static File fetch(Context ctx, String url, File target, String expectedMime, Cancellation c,
            Progress p) throws Failure {
        try {
            download(url, target, expectedMime, "Downloading", c, p);
            return target;
        } catch (Failure failure) {
            target.delete();
            throw failure;
        }
    }

    /** https to the host's media CDN only (no user info, no port but 443). */
    public static boolean isAllowedMediaUrl(String url) {
        if (url == null || url.length() > 8192) return false;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return false;
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String allowed : MEDIA_HOSTS) {
                if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
            }
        } catch (URISyntaxException bad) {
            return false;
        }
        return false;
    }

    /**
     * The renditions to try, best first. An original selection is taken as given. Otherwise
     * manifest and direct renditions are ranked by short side, then bitrate; compatibility keeps
     * H.264 (or unlabelled) only; the ceiling drops larger ones, and when all are larger only the
     * smallest is kept.
     */
    private static List<Candidate> rank(DownloadRequest req) {
        // With an original selection the manifest is skipped, so only the direct list is used, in
        // its given order and without the codec filter.
        List<Candidate> all = new ArrayList<>();
        if (!req.options.originalSelection) {
            for (DownloadRequest.Rendition r : DashAudio.videoRenditions(req.manifest)) all.add(new Candidate(r, true));
        }
        for (DownloadRequest.Rendition r : req.direct) all.add(new Candidate(r, false));
        List<Candidate> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Candidate candidate : all) {
            String url = candidate.rendition.url;
            // Duplicates are dropped by URL with the first one kept, so a URL present in both
            // lists stays a manifest candidate and gets its separate audio.
            if (url == null || url.isEmpty() || !seen.add(url)) continue;
            if (!req.options.originalSelection && req.options.compatibility && !isH264(candidate.rendition.codecs)) continue;
            out.add(candidate);
        }
        if (req.options.originalSelection) return out;
        // Stable sort: equal renditions keep manifest-before-direct order.
        out.sort(Comparator.comparingInt((Candidate x) -> shortSide(x.rendition)).reversed()
                .thenComparing(Comparator.comparingLong((Candidate x) -> x.rendition.bitrate).reversed()));
        // Example: 1080x1920 at 3 Mbps, 720x1280 at 5 Mbps and 1080x1920 at 2 Mbps sort as
        // 1080/3M, 1080/2M, 720/5M. A ceiling of 720 keeps only the 720 one; a ceiling of 480 fits
        // none, so the last and smallest, 720/5M, is kept alone. Zero or less means no ceiling.
        int max = req.options.maxShortSide;
        if (max > 0 && !out.isEmpty()) {
            List<Candidate> fitting = new ArrayList<>();
            for (Candidate candidate : out) {
                if (shortSide(candidate.rendition) <= max) fitting.add(candidate);
            }
            return fitting.isEmpty() ? Collections.singletonList(out.get(out.size() - 1)) : fitting;
        }
        return out;
    }

    private static int shortSide(DownloadRequest.Rendition r) {
        // When one side is unknown (0) the other is used, so 0x720 ranks as 720; with both unknown
        // it is 0 and sorts last.
        return r.width > 0 && r.height > 0 ? Math.min(r.width, r.height) : Math.max(r.width, r.height);
    }

    /**
     * An empty codec string counts as H.264; codecs must not be null.
     */
    private static boolean isH264(String codecs) {
        String c = codecs.toLowerCase(Locale.ROOT);
        return c.isEmpty() || c.startsWith("avc1") || c.startsWith("avc3");
    }

    /**
     * lower only reaches the Result. The same temporary list is given to Result on success and
     * deleted here on any failure.
     */
    private static Result attempt(File dir, DownloadRequest req, Candidate candidate, boolean lower,
            Cancellation c, Progress p) throws Failure {
        List<File> temporary = new ArrayList<>();
        try {
            // Audio is fetched only for manifest renditions when the request expects some; direct
            // renditions are taken to carry their own sound.
            String audioUrl = candidate.dash && req.audio != DownloadRequest.AudioExpectation.NONE
                    ? DashAudio.audioUrl(req.manifest) : null;
            // Only SEPARATE makes missing manifest audio an error; any other expectation goes on
            // with the video alone.
            if (candidate.dash && req.audio == DownloadRequest.AudioExpectation.SEPARATE && audioUrl == null) {
                throw new Failure("The video's sound track is missing", false);
            }
            File video = temp(dir, "ie_video_", ".mp4", temporary);
            download(candidate.rendition.url, video, "video/mp4", "Downloading video", c, p);
            File out = video;
            if (audioUrl != null) {
                File audio = temp(dir, "ie_audio_", ".m4a", temporary);
                download(audioUrl, audio, "audio/mp4", "Downloading audio", c, p);
                out = temp(dir, "ie_muxed_", ".mp4", temporary);
                try {
                    mux(video, audio, out, c, p);
                } catch (IOException | RuntimeException failed) {
                    // Checked first so that a mux aborted by cancellation is reported as
                    // cancelled, not as a mux failure.
                    check(c);
                    throw new Failure("Could not add the sound track to the video", false);
                }
                // The parts are not needed once merged; close() would delete them too.
                video.delete();
                audio.delete();
            }
            check(c);
            if (p != null) p.onProgress("Verifying", 0, 1);
            Mp4 mp4;
            try {
                mp4 = Mp4.read(out);
            } catch (IOException broken) {
                throw new Failure("The downloaded video is damaged or incomplete", false);
            }
            // A video track is always required; a sound track only when one was merged in, since a
            // direct rendition may be silent.
            if (!mp4.video) throw new Failure("The downloaded file is not a playable video", false);
            if (audioUrl != null && !mp4.audio) throw new Failure("The video's sound track is missing", false);
            if (p != null) p.onProgress("Verifying", 1, 1);
            Metadata meta = new Metadata(mp4.durationUs, mp4.rotation, mp4.width, mp4.height);
            return new Result(out, "video/mp4", lower, summary(candidate.rendition, mp4, out), meta, temporary);
        } catch (Failure failure) {
            delete(temporary);
            throw failure;
        } catch (IOException | RuntimeException error) {
            delete(temporary);
            check(c);
            throw new Failure("Could not store the download", false);
        }
    }

    /**
     * The file is added to the list before it is returned, so the caller's cleanup covers it even
     * if the next step fails.
     */
    private static File temp(File dir, String prefix, String suffix, List<File> temporary) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No cache folder");
        File file = File.createTempFile(prefix, suffix, dir);
        temporary.add(file);
        return file;
    }

    /**
     * Return values are ignored and runtime errors swallowed, so one file that can't be deleted
     * doesn't stop the rest.
     */
    private static void delete(List<File> files) {
        for (File file : files) {
            try {
                file.delete();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** e.g. "1080x1920 H.264 + audio, 12.4 MB". */
    private static String summary(DownloadRequest.Rendition r, Mp4 mp4, File file) {
        // Sizes read from the file take precedence; the rendition's are used only where the file
        // gave 0.
        int width = mp4.width > 0 ? mp4.width : r.width;
        int height = mp4.height > 0 ? mp4.height : r.height;
        // A rotation of 90 or 270 swaps the sides: stored 1920x1080 with rotation 90 prints
        // "1080x1920". 13,002,342 bytes divided by 1,048,576 prints "12.4 MB".
        boolean turned = Math.floorMod(mp4.rotation, 180) == 90;
        String codec = codecName(r.codecs);
        return String.format(Locale.US, "%dx%d%s%s, %.1f MB", turned ? height : width, turned ? width : height,
                codec.isEmpty() ? "" : " " + codec, mp4.audio ? " + audio" : "", file.length() / 1048576.0);
    }

    /**
     * Unknown codecs give an empty name and the summary leaves the codec out; codecs must not be
     * null.
     */
    private static String codecName(String codecs) {
        String c = codecs.toLowerCase(Locale.ROOT);
        if (c.startsWith("avc")) return "H.264";
        if (c.startsWith("hvc") || c.startsWith("hev")) return "HEVC";
        if (c.startsWith("av01")) return "AV1";
        if (c.startsWith("vp09") || c.startsWith("vp9")) return "VP9";
        return "";
    }

    /** Short side and bitrate only: URLs carry access tokens and stay out of the log. */
    private static String describe(DownloadRequest.Rendition r) {
        return r.width + "x" + r.height + " " + r.bitrate + "bps";
    }

    /**
     * A null Cancellation means the download can't be cancelled.
     */
    private static void check(Cancellation c) throws Failure {
        if (c != null && c.isCancelled()) throw cancelled();
    }

    /**
     * An ordinary Failure, so every catch of Failure passes it on unchanged.
     */
    private static Failure cancelled() {
        return new Failure("Download cancelled", false);
    }

    /** GET one URL into {@code target}, following only redirects that stay on the allow-list. */
    private static void download(String url, File target, String accept, String phase, Cancellation c,
            Progress p) throws Failure {
        String current = url;
        for (int hop = 0; ; hop++) {
            check(c);
            if (!isAllowedMediaUrl(current)) throw new Failure("This media address is not allowed", false);
            HttpURLConnection connection = null;
            try {
                URL address = new URL(current);
                UnaryOperator<URL> mapped = route;
                connection = (HttpURLConnection) (mapped == null ? address : mapped.apply(address)).openConnection();
                // Redirects are followed by hand so that each Location is checked before it is
                // opened.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                if (accept != null) connection.setRequestProperty("Accept", accept + ", */*;q=0.5");
                // Any status other than the five redirects and 200 fails, including 206 and 204.
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    // A redirect without a Location header fails with the same message as one
                    // redirect too many.
                    if (location == null || hop >= MAX_REDIRECTS) throw new Failure("Too many redirects", false);
                    // The Location is resolved against the current address, so relative redirects
                    // work; a malformed one ends as "Connection failed".
                    current = new URL(address, location).toString();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new Failure("Download failed (HTTP " + code + ")", false);
                // -1 when the server sends no length; progress then reports an unknown total.
                long length = connection.getContentLengthLong();
                if (length > MAX_BYTES) throw new Failure("The file is too large", false);
                // Cancellation is checked before each 64 KiB write.
                long copied = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    if (p != null) p.onProgress(phase, 0, length);
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        check(c);
                        out.write(buffer, 0, read);
                        copied += read;
                        if (copied > MAX_BYTES) throw new Failure("The file is too large", false);
                        if (p != null) p.onProgress(phase, copied, length);
                    }
                }
                // The completeness check after this needs at least one byte, and the exact
                // declared length when one was sent.
                check(c);
                // A short body means the connection dropped; the server said how much to expect.
                if (copied == 0 || (length >= 0 && copied != length)) {
                    throw new Failure("The download is incomplete", false);
                }
                return;
            } catch (IOException | RuntimeException error) {
                check(c);
                throw new Failure("Connection failed", false);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /** Copies the video track of one file and the audio track of the other into one MP4. */
    private static void mux(File video, File audio, File out, Cancellation c, Progress p)
            throws IOException, Failure {
        MediaExtractor videoIn = new MediaExtractor();
        MediaExtractor audioIn = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            videoIn.setDataSource(video.getPath());
            audioIn.setDataSource(audio.getPath());
            int videoTrack = track(videoIn, "video/");
            int audioTrack = track(audioIn, "audio/");
            if (videoTrack < 0 || audioTrack < 0) throw new IOException("Missing track");
            MediaFormat videoFormat = videoIn.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audioIn.getTrackFormat(audioTrack);
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Keeps the source's display rotation in the merged file.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            int videoOut = muxer.addTrack(videoFormat);
            int audioOut = muxer.addTrack(audioFormat);
            muxer.start();
            started = true;
            // At least 4 MiB, or the larger declared maximum sample size, so every sample fits in
            // the buffer.
            int size = Math.max(4 * 1024 * 1024, Math.max(maxInput(videoFormat), maxInput(audioFormat)));
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Progress total is the two input file sizes, while done counts sample bytes, which
            // are fewer than the file bytes; copyTrack clamps to the total.
            long total = video.length() + audio.length();
            long done = copyTrack(videoIn, videoTrack, muxer, videoOut, buffer, 0, total, c, p);
            copyTrack(audioIn, audioTrack, muxer, audioOut, buffer, done, total, c, p);
            muxer.stop();
            started = false;
        } finally {
            if (muxer != null) {
                try {
                    if (started) muxer.stop();
                } catch (RuntimeException ignored) {
                }
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            videoIn.release();
            audioIn.release();
        }
    }

    /**
     * The first track whose MIME type starts with the prefix, or -1 when none does.
     */
    private static int track(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    /**
     * 0 when the key is missing, so the 4 MiB floor applies.
     */
    private static int maxInput(MediaFormat format) {
        return format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
    }

    /**
     * The extractor returns no samples until the track is selected. Samples are copied one by one
     * with their timestamps until readSampleData returns a negative size at the end. The returned
     * running byte count lets the audio pass continue the video's progress.
     */
    private static long copyTrack(MediaExtractor in, int track, MediaMuxer muxer, int outTrack, ByteBuffer buffer,
            long done, long total, Cancellation c, Progress p) throws Failure {
        in.selectTrack(track);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            check(c);
            buffer.clear();
            int size = in.readSampleData(buffer, 0);
            // Cancellation is checked for each sample.
            if (size < 0) break;
            // The extractor's sync flag has the same value as the muxer's key-frame flag.
            info.set(0, size, in.getSampleTime(),
                    (in.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(outTrack, buffer, info);
            done += size;
            if (p != null) p.onProgress("Adding sound", Math.min(done, total), total);
            in.advance();
        }
        return done;
    }

    /**
     * Reads an MP4 (ISO BMFF) file's box structure: the top-level boxes must tile the file
     * exactly (a cut-off download fails here), with ftyp first and a moov that names the tracks.
     */
    static final class Mp4 {
        boolean video;
        boolean audio;
        long durationUs;
        int rotation;
        int width;
        int height;

        /**
         * Example: a 1,000-byte file with a 24-byte ftyp, a 400-byte moov and an mdat claiming 700
         * bytes fails as "Truncated box mdat", since 700 exceeds the 576 bytes left. A size of 1
         * means a 64-bit size follows; 0 means the box runs to the end of the file. A negative
         * 64-bit size fails the size < header test. The moov body is read whole, up to 64 MiB; a
         * sidx only up to its first MiB. An mdat with an empty body doesn't count as media. Buffer
         * errors are rethrown as IOException so callers handle a single exception type.
         */
        static Mp4 read(File file) throws IOException {
            Mp4 mp4 = new Mp4();
            long sidxUs = 0;
            boolean moov = false;
            boolean media = false;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                long length = in.length();
                long position = 0;
                while (position < length) {
                    if (length - position < 8) throw new IOException("Trailing bytes");
                    in.seek(position);
                    long size = in.readInt() & 0xffffffffL;
                    String type = fourCc(in.readInt());
                    int header = 8;
                    if (size == 1) {
                        if (length - position < 16) throw new IOException("Truncated box");
                        size = in.readLong();
                        header = 16;
                    } else if (size == 0) {
                        size = length - position;
                    }
                    if (size < header || size > length - position) throw new IOException("Truncated box " + type);
                    if (position == 0 && !type.equals("ftyp")) throw new IOException("Not an MP4 file");
                    if (type.equals("moov")) {
                        if (size - header > MAX_MOOV_BYTES) throw new IOException("Oversized moov");
                        byte[] body = new byte[(int) (size - header)];
                        in.readFully(body);
                        mp4.moov(ByteBuffer.wrap(body));
                        moov = true;
                    } else if (type.equals("sidx")) {
                        byte[] body = new byte[(int) Math.min(size - header, 1 << 20)];
                        in.readFully(body);
                        sidxUs += sidx(ByteBuffer.wrap(body));
                    } else if (type.equals("mdat") && size > header) {
                        media = true;
                    }
                    position += size;
                }
            } catch (java.nio.BufferUnderflowException | IllegalArgumentException bad) {
                throw new IOException("Malformed box", bad);
            }
            if (!moov || !media) throw new IOException("No movie or media data");
            // Fragmented files may carry no duration in moov; the sidx total is then used, and it
            // stays 0 when there is none.
            if (mp4.durationUs <= 0) mp4.durationUs = sidxUs;
            return mp4;
        }

        /**
         * mvhd: one version byte, 3 flag bytes, then creation and modification times (8 bytes in
         * version 0, 16 in version 1), the timescale and the duration. A nonzero mvhd duration
         * wins, then the mehd fragment duration, both in movie timescale ticks. Example: timescale
         * 1000 and duration 12,345 give 12,345,000 µs. Without a timescale or ticks, the longest
         * track's mdhd duration is used.
         */
        private void moov(ByteBuffer moov) {
            long movieDuration = 0;
            long movieScale = 0;
            long fragmentDuration = 0;
            long trackUs = 0;
            for (Box found; (found = next(moov)) != null; ) {
                String type = found.type();
                ByteBuffer box = found.body();
                if (type.equals("mvhd")) {
                    int version = box.get();
                    box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                    movieScale = box.getInt() & 0xffffffffL;
                    movieDuration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                } else if (type.equals("mvex")) {
                    for (Box inner; (inner = next(box)) != null; ) {
                        if (!inner.type().equals("mehd")) continue;
                        ByteBuffer child = inner.body();
                        int version = child.get();
                        child.position(child.position() + 3);
                        fragmentDuration = version == 1 ? child.getLong() : child.getInt() & 0xffffffffL;
                    }
                } else if (type.equals("trak")) {
                    trackUs = Math.max(trackUs, trak(box));
                }
            }
            long ticks = movieDuration > 0 ? movieDuration : fragmentDuration;
            durationUs = movieScale > 0 && ticks > 0 ? ticks * 1_000_000L / movieScale : trackUs;
        }

        /** Reads one track; returns its media duration in microseconds. */
        private long trak(ByteBuffer trak) {
            String handler = "";
            int trackWidth = 0;
            int trackHeight = 0;
            int trackRotation = 0;
            long us = 0;
            for (Box found; (found = next(trak)) != null; ) {
                String type = found.type();
                ByteBuffer box = found.body();
                if (type.equals("tkhd")) {
                    int version = box.get();
                    box.position(box.position() + 3 + (version == 1 ? 32 : 20) + 16);
                    int[] matrix = new int[9];
                    // The angle atan2(b, a) is rounded to the nearest 90: b = 65536, a = 0 gives
                    // 90; b = -65536, a = 0 gives -90, which floorMod turns into 270.
                    for (int i = 0; i < 9; i++) matrix[i] = box.getInt();
                    // a = cos, b = sin of the display rotation, in 16.16 fixed point.
                    trackRotation = Math.floorMod((int) Math.round(Math.toDegrees(
                            Math.atan2(matrix[1], matrix[0])) / 90.0) * 90, 360);
                    trackWidth = box.getInt() >>> 16;
                    trackHeight = box.getInt() >>> 16;
                } else if (type.equals("mdia")) {
                    for (Box inner; (inner = next(box)) != null; ) {
                        String childType = inner.type();
                        ByteBuffer child = inner.body();
                        if (childType.equals("hdlr")) {
                            child.position(child.position() + 8);
                            handler = fourCc(child.getInt());
                        } else if (childType.equals("mdhd")) {
                            int version = child.get();
                            child.position(child.position() + 3 + (version == 1 ? 16 : 8));
                            long scale = child.getInt() & 0xffffffffL;
                            long duration = version == 1 ? child.getLong() : child.getInt() & 0xffffffffL;
                            if (scale > 0) us = duration * 1_000_000L / scale;
                        }
                    }
                }
            }
            // Only the first video track sets the dimensions and rotation; later ones are ignored.
            if (handler.equals("vide") && !video) {
                video = true;
                width = trackWidth;
                height = trackHeight;
                rotation = trackRotation;
            } else if (handler.equals("soun")) {
                audio = true;
            }
            return us;
        }

        /** Sum of a segment index's subsegment durations, in microseconds. */
        private static long sidx(ByteBuffer sidx) {
            int version = sidx.get();
            sidx.position(sidx.position() + 3 + 4);
            long scale = sidx.getInt() & 0xffffffffL;
            sidx.position(sidx.position() + (version == 0 ? 8 : 16) + 2);
            int count = sidx.getShort() & 0xffff;
            long ticks = 0;
            for (int i = 0; i < count; i++) {
                sidx.getInt();
                ticks += sidx.getInt() & 0xffffffffL;
                sidx.getInt();
            }
            return scale > 0 ? ticks * 1_000_000L / scale : 0;
        }

        /** A child box: its type and its body as a slice of the parent. */
        private record Box(String type, ByteBuffer body) {}

        /** The next child box of {@code parent}, or null at its end. */
        private static Box next(ByteBuffer parent) {
            if (parent.remaining() < 8) return null;
            int start = parent.position();
            long size = parent.getInt() & 0xffffffffL;
            int type = parent.getInt();
            int header = 8;
            if (size == 1) {
                size = parent.getLong();
                header = 16;
            } else if (size == 0) {
                size = parent.remaining() + header;
            }
            if (size < header || size - header > parent.remaining()) throw new IllegalArgumentException("box");
            ByteBuffer body = parent.slice();
            body.limit((int) (size - header));
            parent.position(start + (int) size);
            return new Box(fourCc(type), body);
        }

        /**
         * The int's four bytes, high byte first, each become one ISO-8859-1 character, so any byte
         * value maps to exactly one char and "moov" compares as text.
         */
        private static String fourCc(int value) {
            return new String(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
                    (byte) value}, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }
}
