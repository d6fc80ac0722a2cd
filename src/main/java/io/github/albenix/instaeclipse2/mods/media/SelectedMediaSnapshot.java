package io.github.albenix.instaeclipse2.mods.media;

import io.github.albenix.instaeclipse2.utils.download.DownloadRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Everything one selected post, reel or story item offers for download, read once when its menu is
 * used, so the download dialog and its mode switch need no further reads of the host's model.
 */
final class SelectedMediaSnapshot {

    /** The host's media_type values. */
    private static final int PHOTO = 1, VIDEO = 2;

    /** Reads the host's model. The original-quality lookups are optional. */
    interface Access {
        /** The property by its JSON name; {@link Value#missing()} when absent or unreadable. */
        Value read(Object value, String property) throws Exception;

        default String originalVideo(Object value) {
            return null;
        }

        /** {@code failure} says why no original video URL was found (null when one was), for logs. */
        default OriginalMediaSelection.Plan originalPlan(Object value, String failure) {
            return null;
        }

        default OriginalMediaSelection.Audio audio(Object value, Object manifest) {
            return null;
        }

        /** {@code orientation}: keep to the item's own aspect ratio (photos, not video covers). */
        default String originalImage(Object value, boolean orientation) {
            return null;
        }
    }

    /** One property value, or the mark that it is missing; null reads as missing. */
    static final class Value {
        private static final Value MISSING = new Value(null);
        final Object raw;

        private Value(Object raw) {
            this.raw = raw;
        }

        static Value missing() {
            return MISSING;
        }

        static Value of(Object raw) {
            return raw == null ? MISSING : new Value(raw);
        }

        /** Non-empty text, else null. */
        String text() {
            if (!(raw instanceof CharSequence)) return null;
            String s = raw.toString();
            return s.isEmpty() ? null : s;
        }

        List<?> list() {
            if (raw instanceof List) return (List<?>) raw;
            return raw instanceof Collection ? new ArrayList<>((Collection<?>) raw) : null;
        }

        double number(double fallback) {
            return raw instanceof Number ? ((Number) raw).doubleValue() : fallback;
        }

        Boolean bool() {
            return raw instanceof Boolean ? (Boolean) raw : null;
        }

        /** media_type as its number; some builds give an enum (PHOTO, VIDEO, CAROUSEL...). */
        int mediaType() {
            if (raw instanceof Number) return ((Number) raw).intValue();
            if (!(raw instanceof Enum)) return 0;
            String name = ((Enum<?>) raw).name().toUpperCase(Locale.ROOT);
            return name.contains("VIDEO") ? VIDEO : name.contains("CAROUSEL") ? 8
                    : name.contains("PHOTO") || name.contains("IMAGE") ? PHOTO : 0;
        }
    }

    final boolean video;
    /** DASH MPD text, or null. */
    final String manifest;
    final List<DownloadRequest.Rendition> renditions;
    final List<SelectedMediaSnapshot> children;
    final String owner, id, originalVideoUrl, originalImageUrl, imageUrl;
    final OriginalMediaSelection.Audio separateAudio;
    final OriginalMediaSelection.Plan originalPlan;

    private SelectedMediaSnapshot(boolean video, String manifest,
            List<DownloadRequest.Rendition> renditions, List<SelectedMediaSnapshot> children,
            String owner, String id, String originalVideoUrl, String originalImageUrl,
            String imageUrl, OriginalMediaSelection.Audio separateAudio,
            OriginalMediaSelection.Plan originalPlan) {
        this.video = video;
        this.manifest = manifest;
        this.renditions = Collections.unmodifiableList(renditions);
        this.children = Collections.unmodifiableList(children);
        this.owner = owner;
        this.id = id;
        this.originalVideoUrl = originalVideoUrl;
        this.originalImageUrl = originalImageUrl;
        this.imageUrl = imageUrl;
        this.separateAudio = separateAudio;
        this.originalPlan = originalPlan;
    }

    static SelectedMediaSnapshot capture(Object media, Access access) throws Exception {
        if (media == null || access == null) throw new IllegalArgumentException("Nothing selected");
        return capture(media, access, null, true);
    }

    private static SelectedMediaSnapshot capture(Object media, Access access, String parentOwner,
            boolean top) throws Exception {
        String id = access.read(media, "id").text();
        Object user = access.read(media, "user").raw;
        String owner = user == null ? null : access.read(user, "username").text();
        // Carousel items often carry no user of their own: they belong to the post's owner.
        if (owner == null) owner = parentOwner;

        List<SelectedMediaSnapshot> children = new ArrayList<>();
        // Only the top level is a carousel; an item inside one is never read as another carousel.
        List<?> carousel = top ? access.read(media, "carousel_media").list() : null;
        if (carousel != null) {
            for (Object item : carousel) if (item != null) children.add(capture(item, access, owner, false));
        }

        String manifest = access.read(media, "video_dash_manifest").text();
        List<DownloadRequest.Rendition> renditions = new ArrayList<>();
        List<?> versions = access.read(media, "video_versions").list();
        if (versions != null) {
            for (Object version : versions) {
                if (version == null) continue;
                String url = access.read(version, "url").text();
                if (url == null) continue;
                String codecs = access.read(version, "codecs").text();
                renditions.add(new DownloadRequest.Rendition(url,
                        (int) access.read(version, "width").number(0),
                        (int) access.read(version, "height").number(0),
                        access.read(version, "frame_rate").number(0),
                        codecs == null ? "" : codecs,
                        (long) access.read(version, "bitrate").number(0)));
            }
        }
        int type = access.read(media, "media_type").mediaType();
        // A carousel is no video itself; its items are.
        boolean video = children.isEmpty()
                && (type == VIDEO || manifest != null || !renditions.isEmpty());
        Object imageInfo = access.read(media, "image_versions2").raw;
        String imageUrl = imageInfo == null ? null
                : largest(access, access.read(imageInfo, "candidates").list());

        OriginalMediaSelection.Audio audio = null;
        String originalVideoUrl = null;
        OriginalMediaSelection.Plan plan = null;
        if (video) {
            if (!Boolean.FALSE.equals(access.read(media, "has_audio").bool())) {
                audio = access.audio(media, manifest);
            }
            originalVideoUrl = access.originalVideo(media);
            plan = access.originalPlan(media, originalVideoUrl == null ? "no original video url" : null);
            if (plan != null && plan.url == null) plan = null;
            // The download menu builds its original request only from originalVideoUrl, and starts
            // an original download whenever a plan exists: a plan always comes with that URL.
            if (plan != null && originalVideoUrl == null) originalVideoUrl = plan.url;
        }
        // A story photo with music is served as a video; its picture is still a photo.
        boolean photo = !video || type == PHOTO
                || access.read(media, "original_media_type").mediaType() == PHOTO
                || Boolean.TRUE.equals(access.read(media, "is_story_image_with_music").bool());
        String originalImageUrl = children.isEmpty() ? access.originalImage(media, photo) : null;
        return new SelectedMediaSnapshot(video, manifest, renditions, children, owner, id,
                originalVideoUrl, originalImageUrl, imageUrl, audio, plan);
    }

    /** URL of the candidate with the most pixels; the first one when sizes are unknown. */
    private static String largest(Access access, List<?> candidates) throws Exception {
        if (candidates == null) return null;
        String best = null;
        double bestArea = -1;
        for (Object candidate : candidates) {
            if (candidate == null) continue;
            String url = access.read(candidate, "url").text();
            if (url == null) continue;
            double area = access.read(candidate, "width").number(0)
                    * access.read(candidate, "height").number(0);
            if (area > bestArea) {
                bestArea = area;
                best = url;
            }
        }
        return best;
    }

    /** The custom-mode video request: the engine picks among the manifest and direct renditions. */
    DownloadRequest request(String filename, DownloadRequest.Options options) {
        return new DownloadRequest(id, owner, filename, manifest, new ArrayList<>(renditions),
                options, DownloadRequest.AudioExpectation.UNKNOWN);
    }
}
