/*
 * Robolectric test that loads the module class named in assets/xposed_init, as the hooking
 * framework would, and feeds it LoadPackageParam objects. It checks that other packages and
 * secondary host processes are ignored, and that the main host process starts the module with
 * settings read from the host's shared preferences. Module.hostClassLoader, FeatureFlags and the
 * ModuleLog host are static, so the test resets them before or after use.
 */
package io.github.albenix.instaeclipse2.Xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.albenix.instaeclipse2.utils.core.StringTables;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    /**
     * Builds a fake load parameter. The class loader is the test's own, so hooks resolve against
     * the test classpath. The sourceDir is derived from the package name, and
     * StringTables.apkPath() later reports it back.
     */
    private static XC_LoadPackage.LoadPackageParam param(String pkg, String process) {
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = pkg;
        lp.processName = process;
        lp.classLoader = ModuleTest.class.getClassLoader();
        lp.appInfo = new ApplicationInfo();
        lp.appInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        return lp;
    }

    @Test
    public void startsInTheHostWithItsSettingsAndSkipsOtherPackages() throws Throwable {
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) ModuleLoadExample.load();
        // Cleared first because a static loader left by an earlier test would hide whether these
        // calls set it.
        Module.hostClassLoader = null;
        module.handleLoadPackage(param("com.example.other", "com.example.other"));
        // The host package in a process other than its main one is skipped just like an unrelated
        // package.
        module.handleLoadPackage(param("com.instagram.android", "com.instagram.android:push"));
        assertNull(Module.hostClassLoader);

        // Settings are committed before the main-process call, because the module reads them when
        // it starts there.
        RuntimeEnvironment.getApplication().getSharedPreferences("eclipse2_prefs", 0).edit()
                .putBoolean("storyLinks", true).putBoolean("maxUploadQuality", true).commit();
        module.handleLoadPackage(param("com.instagram.android", "com.instagram.android"));
        assertEquals(ModuleTest.class.getClassLoader(), Module.hostClassLoader);
        assertEquals("/data/app/com.instagram.android/base.apk", StringTables.apkPath());
        assertTrue(FeatureStatusTracker.getStatus().containsKey("StoryLinks"));
        String log = ModuleLog.snapshot();
        assertTrue(log, log.contains("Module started in com.instagram.android"));
        // The bridge that finds methods at run time is absent under Robolectric. The module logs
        // this and carries on with its other hooks.
        assertTrue(log, log.contains("DexKit bridge unavailable"));
        assertTrue(log, log.contains("(IE|FeedDL)") && log.contains("(IE|StoryDL)"));
        assertTrue(log, log.contains("(IE|InstantUpload) ✅ capture handler hooked"));
        // Without DexKit the upload-quality getter is not found, which the status shows.
        assertTrue(FeatureStatusTracker.isBroken("MaxUploadQuality"));
        // maxUploadQuality was turned on through the preferences above, and the flag is static, so
        // it is cleared for later tests.
        FeatureFlags.maxUploadQuality = false;
        // The airplane-mode hook is in place even though the setting is off.
        assertFalse(XposedBridge.hooksOf(ConnectivityManager.class.getMethod("getActiveNetworkInfo")).isEmpty());
        // Detaches the module log from the host so that later tests do not write through this
        // attachment.
        ModuleLog.attachHost(null);
    }
}
