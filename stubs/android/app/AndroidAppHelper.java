/*
 * Stand-in for the Xposed API's AndroidAppHelper (shipped with the hooking framework, not the SDK):
 * the Application of the current process.
 */
package android.app;

public final class AndroidAppHelper {

    private AndroidAppHelper() {
    }

    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }
}
