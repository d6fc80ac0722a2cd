package io.github.albenix.instaeclipse2.mods.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.instagram.common.HostModel;
import com.instagram.quicksnap.camera.domain.QuickSnapCameraViewModel;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tests two upload hooks under Robolectric with native graphics, so Bitmaps carry real pixels and
 * sizes. The first installs InstantUploadHook and delivers a picked PNG through the hooked
 * onActivityResult. It then checks that the next handOff call returns the picked image instead of
 * the camera shot, and only once. The second wraps UploadSettings.highQuality in the hook object
 * that MaxUploadQualityHook defines as its first anonymous class. It then checks that the result
 * follows FeatureFlags.maxUploadQuality. Both tests switch static feature flags on and back off
 * within the test body.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadHooksTest {
    /** The host's screen that shows the Instants camera. */
    public static class ModalActivity extends Activity {}

    /** The host's upload settings. */
    public static class UploadSettings {
        /**
         * Always returns false, so any true seen by the test can only come from the hook.
         */
        public boolean highQuality(Object session) { return false; }
    }

    @Test
    public void aGalleryPhotoTakesThePlaceOfTheInstantsCapture() throws Throwable {
        FeatureFlags.uploadInstants = true;
        Method handOff = QuickSnapCameraViewModel.class.getMethod("handOff", android.content.Context.class,
                Bitmap.class, HostModel.class, QuickSnapCameraViewModel.class);
        // Installs only while handOff has no hook yet, so running the test again in the same
        // process does not register the hooks twice.
        if (XposedBridge.hooksOf(handOff).isEmpty()) new InstantUploadHook().install(getClass().getClassLoader());
        // Installing must also hook onCameraShown, not just handOff.
        assertFalse(XposedBridge.hooksOf(QuickSnapCameraViewModel.class.getMethod("onCameraShown")).isEmpty());
        Activity camera = Robolectric.buildActivity(ModalActivity.class).setup().visible().get();
        QuickSnapCameraViewModel vm = new QuickSnapCameraViewModel();

        // The user picked a photo in the system picker opened from the gallery chip.
        File picked = new File(camera.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // 64x48 keeps the picked image distinguishable from the 10x10 camera shot by width
            // alone.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaMenusTest.provide(camera, "gallery", picked);
        // Sends the pick through the hooked onActivityResult with request code 7770 and RESULT_OK,
        // the way the system picker's answer would arrive.
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class),
                camera, 7770, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/picked")));
        // Runs whatever the hook posted to the main thread, so the picked bitmap is ready before
        // the capture below.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shot = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The null receiver calls handOff statically; the hook may replace the Bitmap it returns.
        Bitmap sent = (Bitmap) XposedBridge.callHooked(handOff, null, camera, shot, new HostModel(), vm);
        assertNotSame(shot, sent);
        assertEquals(64, sent.getWidth());
        // Once handed off, the pending bitmap is cleared.
        assertNull(InstantUploadHook.pendingBitmap);
        // The photo is used once; the next capture is the camera's own.
        assertSame(shot, XposedBridge.callHooked(handOff, null, camera, shot, new HostModel(), vm));
        FeatureFlags.uploadInstants = false;
    }

    @Test
    public void theHighQualityUploadSettingIsForcedWhileOn() throws Throwable {
        Method setting = UploadSettings.class.getMethod("highQuality", Object.class);
        // "$1" is the first anonymous class compiled inside MaxUploadQualityHook. Its constructor
        // takes the outer instance, so adding an anonymous class above it changes which one this
        // loads.
        Constructor<?> c = Class.forName(MaxUploadQualityHook.class.getName() + "$1")
                .getDeclaredConstructor(MaxUploadQualityHook.class);
        // The anonymous class's constructor is not public, so reflection needs access turned on.
        c.setAccessible(true);
        XposedBridge.hookMethod(setting, (XC_MethodHook) c.newInstance(new MaxUploadQualityHook()));
        FeatureFlags.maxUploadQuality = true;
        // The real method returns false, so TRUE here comes from the hook while the flag is on.
        assertEquals(Boolean.TRUE, XposedBridge.callHooked(setting, new UploadSettings(), "session"));
        FeatureFlags.maxUploadQuality = false;
        // With the flag off, the original false passes through unchanged.
        assertEquals(Boolean.FALSE, XposedBridge.callHooked(setting, new UploadSettings(), "session"));
    }
}
