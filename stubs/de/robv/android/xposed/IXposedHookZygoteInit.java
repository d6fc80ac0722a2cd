/* Stand-in for the Xposed API's entry interface (the hooking framework provides it on a device). */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    final class StartupParam {
        /** Path of the module APK. */
        public String modulePath;
    }
}
