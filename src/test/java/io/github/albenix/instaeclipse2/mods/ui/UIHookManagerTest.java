/*
 * Checks that UIHookManager reports only the resumed activity. The test drives onResume and
 * onPause through the hooks that startTracking installs, so it controls the order of lifecycle
 * calls.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class UIHookManagerTest {

    @Test
    public void returnsTheResumedActivityOnly() throws Throwable {
        UIHookManager.startTracking(getClass().getClassLoader());
        Method resume = Activity.class.getDeclaredMethod("onResume");
        Method pause = Activity.class.getDeclaredMethod("onPause");
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();

        // Both activities are already set up; only the hooked calls below change what the manager
        // reports.
        XposedBridge.callHooked(resume, first);
        assertSame(first, UIHookManager.getCurrentActivity());
        // The screen that goes away pauses before the next one resumes.
        XposedBridge.callHooked(pause, first);
        assertNull(UIHookManager.getCurrentActivity());
        XposedBridge.callHooked(resume, second);
        // A late pause of the first activity does not clear the second, so a pause clears the
        // record only when it comes from the activity currently recorded.
        XposedBridge.callHooked(pause, first);
        assertSame(second, UIHookManager.getCurrentActivity());
        // Finishing the current activity clears it even though no hooked onPause is called.
        second.finish();
        assertNull(UIHookManager.getCurrentActivity());
    }
}
