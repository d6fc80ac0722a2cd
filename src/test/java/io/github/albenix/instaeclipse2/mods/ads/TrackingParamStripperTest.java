package io.github.albenix.instaeclipse2.mods.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackingParamStripperTest {

    @Test
    public void stripsTrackingParamsAndKeepsTheRest() {
        assertEquals("see https://www.instagram.com/p/abc/?img_index=2 now",
                TrackingParamStripper.strip("see https://www.instagram.com/p/abc/?igsh=xyz&img_index=2 now"));
    }

    @Test
    public void trackingParamShapes() {
        // utm_ prefix, any four-letter name in any case, the fixed names; empty pieces drop out.
        assertEquals("instagram.com/x?img_index=1&query=2&ig_cache_key=3",
                TrackingParamStripper.strip("instagram.com/x?utm_source=a&img_index=1&&LANG=en&query=2"
                        + "&saved-by=b&ig_rid=c&story_media_id=d&ig_cache_key=3&igshid&"));
        // Every param removed: the '?' goes, the fragment stays.
        assertEquals("Look: HTTPS://L.INSTAGRAM.COM/reel/x/#top",
                TrackingParamStripper.strip("Look: HTTPS://L.INSTAGRAM.COM/reel/x/?igsh=1&saved_by=u#top"));
        // Each Instagram link in the text is rewritten; other hosts are left alone.
        assertEquals("https://example.com/?igsh=1 a instagram.com/a b https://instagram.com/b?id_x=1",
                TrackingParamStripper.strip("https://example.com/?igsh=1 a instagram.com/a?stkn=2 b "
                        + "https://instagram.com/b?ig_mid=3&id_x=1"));
    }

    @Test
    public void returnsNullWhenNothingChanges() {
        assertNull(TrackingParamStripper.strip(null));
        assertNull(TrackingParamStripper.strip("https://example.com/?igsh=1"));
        assertNull(TrackingParamStripper.strip("https://instagram.com/p/abc/ and instagram.com/x#igsh=1"));
        assertNull(TrackingParamStripper.strip("https://instagram.com/p/?img_index=1&&id_x=2&"));
    }
}
