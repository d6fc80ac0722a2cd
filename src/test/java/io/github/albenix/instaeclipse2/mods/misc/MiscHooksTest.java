/*
 * Robolectric tests for four hooks that change host behaviour: exact timestamps, opening links
 * outside the app, holding likes so they can be undone, and copying story links. Most tests save a
 * local method under the DexKitCache key the hook reads, install the hook, and then run that
 * method through XposedBridge.callHooked so its result or side effects show what the hook did. The
 * order is always: set Module.hostClassLoader where the test needs it, call DexKitCache.init, save
 * the methods, then install. Each feature is switched on with a static FeatureFlags field, and a
 * finally block switches it off so later tests start from the defaults.
 */
package io.github.albenix.instaeclipse2.mods.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.instagram.common.HostModel;
import com.instagram.feed.media.Media;
import com.instagram.reels.StoryOptions;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.Xposed.Module;
import io.github.albenix.instaeclipse2.mods.HostScreen;
import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MiscHooksTest {

    /** Made-up host time formatter: the shape ExactTimestampHook looks for. */
    static String relative(Resources r, Object a, Object b, Integer c, double ts, double now,
                           boolean d, boolean e, boolean f, boolean g) {
        // A fixed "2h" means any other result can only have come from the hook replacing the
        // host's relative text.
        return "2h";
    }

    @Test
    public void timestampsShowTheExactTimeInTheChosenPattern() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        Module.hostClassLoader = getClass().getClassLoader();
        DexKitCache.init(app);
        // This parameter list must match relative exactly; otherwise getDeclaredMethod throws and
        // nothing is saved for the hook to find.
        Method m = getClass().getDeclaredMethod("relative", Resources.class, Object.class, Object.class,
                Integer.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class);
        DexKitCache.saveMethod("ExactTimestampFormatter", m);
        new ExactTimestampHook().install(null);

        // The expected text is built with Locale.GERMAN, so the test checks that the month name
        // follows the locale of the Resources passed in, not the default locale.
        Configuration de = new Configuration(app.getResources().getConfiguration());
        de.setLocale(Locale.GERMAN);
        Resources res = app.createConfigurationContext(de).getResources();
        // Both times are in seconds as doubles; ts is 40 × 86400 s, or 40 days, in the past. The
        // expected Date multiplies ts by 1000 to get milliseconds.
        double now = System.currentTimeMillis() / 1000.0, ts = now - 40 * 86400;
        FeatureFlags.exactTimestamps = true;
        FeatureFlags.exactTimestampFormat = "d. MMMM yyyy HH:mm";
        try {
            assertEquals(new SimpleDateFormat("d. MMMM yyyy HH:mm", Locale.GERMAN).format(new Date((long) (ts * 1000))),
                    XposedBridge.callHooked(m, null, res, null, null, 1, ts, now, false, false, false, false));
            // A time in the future keeps the host's text, and so does the feature switched off.
            assertEquals("2h", XposedBridge.callHooked(m, null, res, null, null, 1, now + 60, now, false, false, false, false));
            FeatureFlags.exactTimestamps = false;
            assertEquals("2h", XposedBridge.callHooked(m, null, res, null, null, 1, ts, now, false, false, false, false));
        } finally {
            FeatureFlags.exactTimestamps = false;
            // Restores yyyy-MM-dd HH:mm so other tests see that format and not the German one.
            FeatureFlags.exactTimestampFormat = "yyyy-MM-dd HH:mm";
        }
    }

    /**
     * Builds an intent aimed at the host's in-app browser activity, with an extra "x" that the
     * hook should strip. The intent then goes through the hooked
     * Instrumentation.execStartActivity. The same object is returned, so callers see any changes
     * the hook made to it in place.
     */
    private static Intent launch(String url) throws Throwable {
        Intent it = new Intent().setComponent(new ComponentName("com.instagram.android",
                "com.instagram.inappbrowser.BrowserLiteActivity")).setData(Uri.parse(url)).putExtra("x", 1);
        // The overload with seven parameters; the arguments passed below follow this order, with
        // -1 as the request code.
        Method exec = Instrumentation.class.getMethod("execStartActivity", Context.class, IBinder.class,
                IBinder.class, Activity.class, Intent.class, int.class, Bundle.class);
        try {
            XposedBridge.callHooked(exec, new Instrumentation(), RuntimeEnvironment.getApplication(), null, null, null, it, -1, null);
        } catch (Throwable ignored) {
            // Only what the hook did to the intent before the launch matters here.
        }
        return it;
    }

    @Test
    public void linksOpenInTheDefaultBrowser() throws Throwable {
        new ExternalBrowserHook().install();
        FeatureFlags.openLinksExternally = true;
        try {
            Intent out = launch("https://l.instagram.com/?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1&e=x");
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals("https://example.com/a?b=1", out.getDataString());
            // A cleared component and no extras mean the intent is no longer tied to the host's
            // browser, so the system picks the default browser.
            assertNull(out.getComponent());
            assertNull(out.getExtras());
            assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
            // The host's own pages stay in the app; so does everything with the feature off.
            assertTrue(launch("https://help.instagram.com/x").getComponent() != null);
            FeatureFlags.openLinksExternally = false;
            assertTrue(launch("https://example.com/").getComponent() != null);
        } finally {
            FeatureFlags.openLinksExternally = false;
        }
    }
    /**
     * Counts calls that reach sendLike's own body. A held like leaves it unchanged.
     */
    static int likesSent;

    /** Made-up host like sender. */
    static void sendLike(Media media) {
        likesSent++;
    }

    @Test
    public void likesAreHeldAndCanBeUndone() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // The activity is resumed through the hook so UIHookManager records it as current; the
        // undo bar checked below appears in this activity's window.
        Activity a = Robolectric.setupActivity(Activity.class);
        UIHookManager.startTracking(getClass().getClassLoader());
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onResume"), a);
        Module.hostClassLoader = getClass().getClassLoader();
        DexKitCache.init(app);
        Method send = getClass().getDeclaredMethod("sendLike", Media.class);
        DexKitCache.saveMethod("LikeUndoSender", send);
        new LikeUndoHook().install(null);
        // has_liked true marks this call as a like and not an unlike.
        Media liked = (Media) new Media().put("has_liked", true);
        FeatureFlags.likeUndo = true;
        likesSent = 0;
        try {
            XposedBridge.callHooked(send, null, liked);
            // The main looper is idled once so the hook can post its undo bar. The count stays 0
            // because the like is held.
            ShadowLooper.idleMainLooper();
            assertEquals(0, likesSent);
            HostScreen.text(a.getWindow().getDecorView(), "Liked · UNDO").performClick();
            // The clock moves 4 seconds, past the hold window. After the undo, the like is still
            // not sent and a toast confirms it.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertEquals(0, likesSent);
            assertEquals("Like cancelled", ShadowToast.getTextOfLatestToast());
            // Without undo the like goes out when the window ends; an unlike is never held.
            XposedBridge.callHooked(send, null, liked);
            ShadowLooper.idleMainLooper();
            // The same 4 seconds without an undo lets the held like through, so the count goes
            // from 0 to 1.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertEquals(1, likesSent);
            // No looper idling is needed here: the unlike passes straight through, and the count
            // reaches 2 at once.
            XposedBridge.callHooked(send, null, new Media().put("has_liked", false));
            assertEquals(2, likesSent);
        } finally {
            FeatureFlags.likeUndo = false;
        }
    }

    @Test
    public void storyLinksAreOfferedAndCopied() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        DexKitCache.init(app);
        Method options = StoryOptions.class.getMethod("options");
        Method tap = StoryOptions.class.getMethod("onOption", CharSequence.class);
        // Both keys take lists of methods. Here each holds one StoryOptions method: the menu
        // builder and the tap handler.
        DexKitCache.saveMethods("MentionButtons", List.of(options));
        DexKitCache.saveMethods("StoryMenuClicks", List.of(tap));
        new StoryLinksHook().install(null, getClass().getClassLoader());
        Media media = (Media) new Media().put("story_link_stickers", List.of(new HostModel().put("url",
                "https://l.instagram.com/?u=https%3A%2F%2Fshop.example%2Fx%3Fid%3D1%26fbclid%3Dabc")));
        // The story item sits a few holders below the menu, as in the host.
        StoryOptions menu = new StoryOptions(app, new HostModel().put("item", List.of(media)));
        FeatureFlags.storyLinks = true;
        try {
            CharSequence[] shown = (CharSequence[]) XposedBridge.callHooked(options, menu);
            // The hook adds "Copy link" after the two entries the menu already had.
            assertEquals(List.of("Report", "Mute", "Copy link"), List.of(shown));
            XposedBridge.callHooked(tap, menu, "Copy link");
            ShadowLooper.idleMainLooper();
            // A null tapped value shows the hook handled "Copy link" itself and did not pass it on
            // to the menu's own onOption.
            assertNull(menu.tapped);
            ClipboardManager cm = app.getSystemService(ClipboardManager.class);
            assertEquals("https://shop.example/x?id=1", cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
            // Any other option still reaches the original handler.
            XposedBridge.callHooked(tap, menu, "Mute");
            assertEquals("Mute", menu.tapped);
            // A story without links keeps its menu as it is.
            StoryOptions plain = new StoryOptions(app, new Media());
            assertEquals(2, ((CharSequence[]) XposedBridge.callHooked(options, plain)).length);
        } finally {
            FeatureFlags.storyLinks = false;
        }
    }
}
