package io.github.albenix.instaeclipse2.Xposed;

import android.content.pm.ApplicationInfo;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Plays the hooking framework's part: loads the class named in assets/xposed_init, calls
 * initZygote and handleLoadPackage for the host package, and prints the module's log. Run it with
 * the README's command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleLoadExample {

    @Test
    public void loadModule() throws Throwable {
        // Settings an earlier session of the host left behind.
        RuntimeEnvironment.getApplication().getSharedPreferences("eclipse2_prefs", 0).edit()
                .putBoolean("exactTimestamps", true).putBoolean("likeUndo", true).commit();
        Object module = load();
        ApplicationInfo host = new ApplicationInfo();
        host.packageName = "com.instagram.android";
        host.sourceDir = RuntimeEnvironment.getApplication().getPackageCodePath();

        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = host.sourceDir;
        ((IXposedHookZygoteInit) module).initZygote(startup);

        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = host.packageName;
        lp.processName = host.packageName;
        lp.classLoader = ModuleLoadExample.class.getClassLoader();
        lp.appInfo = host;
        ((IXposedHookLoadPackage) module).handleLoadPackage(lp);

        System.out.println("---- module log ----");
        System.out.print(ModuleLog.snapshot());
    }

    /** Creates the class the framework would load, by the name in assets/xposed_init. */
    static Object load() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("xposed_init")) {
            String name = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return Class.forName(name).getDeclaredConstructor().newInstance();
        }
    }
}
