/*
 * Checks how DashAudio reads a DASH manifest string. audioUrl is expected to return the unescaped
 * BaseURL of the chosen audio Representation, and bestVideo a {url, height} pair taken from video
 * sets only. The builders set, rep and mpd assemble manifests from raw attribute text, so each
 * test can lay out exactly the sets and Representations a rule depends on. VIDEO is one shared
 * video set: it is a distractor in the audio tests and the input in the video tests.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DashAudioTest {

    /**
     * Wraps the body lines in an AdaptationSet carrying the given raw attribute text; a body line
     * can be a Representation or a bare set-level BaseURL.
     */
    private static String set(String attrs, String... body) {
        return "<AdaptationSet " + attrs + ">" + String.join("\n", body) + "</AdaptationSet>\n";
    }

    /**
     * A null url leaves the Representation without a BaseURL. Otherwise the url sits between a
     * newline, an indent and a trailing space, so every expected result below also shows that the
     * parser trims that whitespace.
     */
    private static String rep(String attrs, String url) {
        return "<Representation " + attrs + ">"
                + (url == null ? "" : "<BaseURL>\n  " + url + " </BaseURL>") + "</Representation>";
    }

    private static String mpd(String... sets) {
        return "<?xml version=\"1.0\"?><MPD><Period>" + String.join("", sets) + "</Period></MPD>";
    }

    /**
     * Video candidates: three entries at height 1080 compete on bandwidth (100 for the AV1 entry,
     * 60 twice, 50), the 2160 entry has no url and the last entry has no height, so neither of
     * those two may win.
     */
    private static final String VIDEO = set("contentType=\"video\"",
            rep("mimeType=\"video/mp4\" height=\"720\" bandwidth=\"900\"", "v720"),
            rep("mimeType=\"video/mp4\" height=\"1080\" bandwidth=\"100\" codecs=\"av01.0.08M.08\"", "vav1"),
            rep("mimeType=\"video/mp4\" height=\"1080\" bandwidth=\"50\"", "v1080low"),
            rep("mimeType=\"video/mp4\" height=\"1080\" bandwidth=\"60\" codecs=\"avc1.64\"", "v1080"),
            rep("mimeType=\"video/mp4\" height=\"1080\" bandwidth=\"60\"", "v1080same"),
            rep("mimeType=\"video/mp4\" height=\"2160\" bandwidth=\"999\"", null),
            rep("mimeType=\"video/mp4\" bandwidth=\"999\"", "noHeight"));

    @Test
    public void audioUrlPicksHighestBandwidthAudio() {
        // Two entries tie at 128000 and the expected answer is the earlier one; the 999999 entry
        // has the largest bandwidth but no url, so it cannot win.
        String mpd = mpd(VIDEO, set("contentType=\"audio\"",
                rep("bandwidth=\"64000\"", "a64"),
                rep("bandwidth=\"128000\"", "https://cdn/a.mp4?x=1&amp;y=&lt;2&gt;&quot;&#39;&apos;"),
                rep("bandwidth=\"128000\"", "a128later"),
                rep("bandwidth=\"999999\"", null)));
        // Every entity in the winning url is decoded: &amp; &lt; &gt; &quot; &#39; and &apos;.
        assertEquals("https://cdn/a.mp4?x=1&y=<2>\"''", DashAudio.audioUrl(mpd));
    }

    @Test
    public void audioSetRules() {
        // Marked audio only by its first Representation; no bandwidth still beats nothing.
        assertEquals("first", DashAudio.audioUrl(mpd(
                set("id=\"1\"", rep("MIMETYPE=\"Audio/mp4\"", "first")),
                set("contentType=\"audio\"", rep("bandwidth=\"500\"", "second")))));
        // No Representation carries a BaseURL: the set's own BaseURL is used.
        assertEquals("setLevel", DashAudio.audioUrl(mpd(
                set("contentType=\"audio\"", "<BaseURL>setLevel</BaseURL>", rep("bandwidth=\"1\"", null)),
                set("contentType=\"audio\"", rep("bandwidth=\"2\"", "later")))));
        // An audio set without any url is passed over.
        assertEquals("later", DashAudio.audioUrl(mpd(
                set("contentType=\"audio\"", rep("bandwidth=\"1\"", null)),
                set("contentType=\"audio\"", rep("bandwidth=\"2\"", "later")))));
        // A manifest with no audio, an empty string and null all give null rather than throwing.
        assertNull(DashAudio.audioUrl(mpd(VIDEO)));
        assertNull(DashAudio.audioUrl(""));
        assertNull(DashAudio.audioUrl(null));
    }

    @Test
    public void bestVideoPrefersHeightThenBandwidth() {
        // The audio set carries the largest height (4320) but is still skipped, because only video
        // sets are candidates.
        String mpd = mpd(set("contentType=\"audio\"", rep("height=\"4320\" bandwidth=\"1\"", "audio")), VIDEO);
        // With false, the 1080 AV1 entry at bandwidth 100 wins: height ranks first (the 2160 entry
        // has no url), then bandwidth; the second element is the height as text.
        assertArrayEquals(new String[] {"vav1", "1080"}, DashAudio.bestVideo(mpd, false));
        // With true, AV1 is left out, so v1080 and v1080same tie at bandwidth 60 and the earlier
        // one is kept.
        assertArrayEquals(new String[] {"v1080", "1080"}, DashAudio.bestVideo(mpd, true));
    }

    @Test
    public void bestVideoNullCases() {
        // An unmarked set whose only entry is AV1, with the codec in upper case and the url as an
        // escaped entity.
        String onlyAv1 = mpd(set("", rep("height=\"720\" codecs=\"AV01.0\"", "&amp;x")));
        // AV1 is recognised whatever its case, so excluding it leaves nothing.
        assertNull(DashAudio.bestVideo(onlyAv1, true));
        // A set without any type marker counts as video; entities are unescaped.
        assertArrayEquals(new String[] {"&x", "720"}, DashAudio.bestVideo(onlyAv1, false));
        // A set marked as audio yields no video even though its Representation has a height.
        assertNull(DashAudio.bestVideo(mpd(set("contentType=\"audio\"", rep("height=\"720\"", "a"))), false));
        assertNull(DashAudio.bestVideo("", false));
        assertNull(DashAudio.bestVideo(null, false));
    }
}
