package io.github.albenix.instaeclipse2.mods.media;

/**
 * What "original" mode downloads for one selected item: the host's own best files, taken as they
 * are, without the custom mode's rendition choice.
 */
final class OriginalMediaSelection {

    private OriginalMediaSelection() {}

    /**
     * The original video. {@code url} is the best video file; when it carries no sound (a DASH
     * video-only rendition) {@code audioUrl} is its audio track and {@code fallbackUrl} a complete
     * progressive file. A plan with a fallback is downloaded as the fallback, and the companion,
     * which can mux, gets {@code url} and {@code audioUrl} as well.
     */
    static final class Plan {
        final String url, fallbackUrl, audioUrl;

        Plan(String url, String fallbackUrl, String audioUrl) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            this.audioUrl = audioUrl;
        }
    }

    /**
     * A separate audio track. {@code extract} = the url is a video whose sound must be taken out;
     * {@code startMs}/{@code durationMs} trim it (0 and -1 = all of it); {@code music} = the sound
     * is the song added to a story photo rather than the clip's own sound.
     */
    static final class Audio {
        final String url;
        final boolean extract;
        final long startMs, durationMs;
        final boolean music;

        Audio(String url, boolean extract, long startMs, long durationMs, boolean music) {
            this.url = url;
            this.extract = extract;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.music = music;
        }
    }
}
