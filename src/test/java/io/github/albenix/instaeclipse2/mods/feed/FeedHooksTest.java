/*
 * Drives two feed hooks through XposedBridge.callHooked against made-up host code: a caption
 * truncation helper called from a builder, and a community-notes getter on a stub schema class.
 * Each test first puts into DexKitCache what the hook would otherwise search for, installs the
 * hook, then checks the hooked result with a FeatureFlags switch on and off. Each switch is reset
 * in finally, so a failed assertion does not leave the feature on for later tests.
 */
package io.github.albenix.instaeclipse2.mods.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.instagram.api.schemas.ImmutablePandoMediaOverlayPayloadSchema;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.Xposed.Module;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedHooksTest {

    /** Made-up host caption code: the builder calls the (hooked) truncation helper. */
    static CharSequence truncate(Object a, CharSequence b, CharSequence c, CharSequence d, int max, boolean e) {
        // A max of Integer.MAX_VALUE means no limit, so the text shows whether the hook raised the
        // limit: build passes 2 and gets "caption… more" unless the hook changed it.
        return max == Integer.MAX_VALUE ? "whole caption" : "caption… more";
    }

    static Object build() throws Throwable {
        // Calling through callHooked runs the hook placed on the helper, as the host's builder
        // would on a device.
        return XposedBridge.callHooked(truncation(), null, null, "a", "b", "c", 2, false);
    }

    static Method truncation() throws Exception {
        return FeedHooksTest.class.getDeclaredMethod("truncate", Object.class, CharSequence.class,
                CharSequence.class, CharSequence.class, int.class, boolean.class);
    }

    @Test
    public void captionsAreExpandedOnlyInsideTheCaptionBuilder() throws Throwable {
        Module.hostClassLoader = getClass().getClassLoader();
        DexKitCache.init(RuntimeEnvironment.getApplication());
        Method builder = getClass().getDeclaredMethod("build");
        // Builder first, helper second, under the key the hook reads, so install takes both from
        // the cache instead of searching.
        DexKitCache.saveMethods("ExpandCaptions_builder_helper", List.of(builder, truncation()));
        new ExpandCaptionsHook().install(null);
        FeatureFlags.expandCaptions = true;
        try {
            // Reached from inside the builder the limit is lifted; the direct call on the next
            // line keeps it, which shows the expansion is scoped to the builder.
            assertEquals("whole caption", XposedBridge.callHooked(builder, null));
            assertEquals("caption… more", XposedBridge.callHooked(truncation(), null, null, "a", "b", "c", 2, false));
            FeatureFlags.expandCaptions = false;
            assertEquals("caption… more", XposedBridge.callHooked(builder, null));
        } finally {
            FeatureFlags.expandCaptions = false;
        }
    }

    @Test
    public void communityNotesAreHidden() throws Throwable {
        DexKitCache.init(RuntimeEnvironment.getApplication());
        // Maps the getter's key to the method name "notes" on the stub schema.
        DexKitCache.saveString("CommunityNotesGetter", "notes");
        new HideCommunityNotesHook().install(null, getClass().getClassLoader());
        Method notes = ImmutablePandoMediaOverlayPayloadSchema.class.getDeclaredMethod("notes");
        Object schema = new ImmutablePandoMediaOverlayPayloadSchema();
        FeatureFlags.hideCommunityNotes = true;
        try {
            // With the flag on, the hooked getter returns null; with it off, the stub's own value
            // comes back.
            assertNull(XposedBridge.callHooked(notes, schema));
            FeatureFlags.hideCommunityNotes = false;
            assertEquals("community note", XposedBridge.callHooked(notes, schema));
        } finally {
            FeatureFlags.hideCommunityNotes = false;
        }
    }
}
