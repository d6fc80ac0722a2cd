/*
 * Checks which lookups SelectedMediaSnapshot.capture makes through its Access callback for
 * different kinds of host item, and what it stores from their answers. Models are plain maps, and
 * MAPS reads a property as a map lookup. The test's Access sends reads to MAPS and returns fixed
 * answers for the plan, the audio and the original image. It also logs the orientation flag of
 * each originalImage call, so the assertions show how capture branched.
 */
package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SelectedMediaSnapshotTest {

    /** A host model as a map of its JSON properties. */
    private static Map<String, Object> model(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key, value; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static Map<String, Object> file(String url, int width, int height) {
        return model("url", url, "width", width, "height", height);
    }

    /**
     * A map that lacks the key yields Value.of(null), not missing(); only non-map values are
     * reported as missing.
     */
    private static final SelectedMediaSnapshot.Access MAPS = (value, property) -> value instanceof Map
            ? SelectedMediaSnapshot.Value.of(((Map<?, ?>) value).get(property))
            : SelectedMediaSnapshot.Value.missing();

    @Test
    public void originalLookupsFollowTheKindOfItem() throws Exception {
        List<Object> asked = new ArrayList<>();
        SelectedMediaSnapshot.Access access = new SelectedMediaSnapshot.Access() {
            @Override public SelectedMediaSnapshot.Value read(Object value, String property) throws Exception {
                return MAPS.read(value, property);
            }
            @Override public OriginalMediaSelection.Plan originalPlan(Object value, String failure) {
                return new OriginalMediaSelection.Plan("https://a/orig.mp4", null, null);
            }
            @Override public OriginalMediaSelection.Audio audio(Object value, Object manifest) {
                return new OriginalMediaSelection.Audio("https://a/a.m4a", false, 0, -1, false);
            }
            @Override public String originalImage(Object value, boolean orientation) {
                // Appends in call order across every capture in this test, which the check further
                // down relies on.
                asked.add(orientation);
                return "https://a/orig.jpg";
            }
        };
        // A plan always comes with its original URL, which the download menu needs for its request.
        SelectedMediaSnapshot silent = SelectedMediaSnapshot.capture(model("media_type", 2, "has_audio", false,
                "video_versions", List.of(file("https://a/v.mp4", 720, 1280))), access);
        // has_audio is false here, and separateAudio must stay null even though this Access would
        // answer an audio request.
        assertEquals("https://a/orig.mp4", silent.originalVideoUrl);
        assertNull(silent.separateAudio);
        // Some builds give media_type as an enum; a story photo with music is a video with a photo.
        enum MediaType { PHOTO, VIDEO }
        SelectedMediaSnapshot music = SelectedMediaSnapshot.capture(model("media_type", MediaType.VIDEO,
                "is_story_image_with_music", true), access);
        assertTrue(music.video);
        assertEquals("https://a/a.m4a", music.separateAudio.url);
        SelectedMediaSnapshot cover = SelectedMediaSnapshot.capture(model("media_type", 2,
                "video_versions", List.of(file("https://a/v.mp4", 720, 1280))), access);
        // asked accumulates across all three captures above, so adding or reordering a capture
        // changes this expected list.
        assertEquals(List.of(false, true, false), asked);
        assertEquals("https://a/orig.jpg", cover.originalImageUrl);
        // media_type 1 gets no plan even though originalPlan would return one, so capture decides
        // whether to ask.
        assertNull(SelectedMediaSnapshot.capture(model("media_type", 1), access).originalPlan);
    }
}
