package io.github.albenix.instaeclipse2.mods.extras;

import android.net.ConnectivityManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Extras "airplane mode": while {@link FeatureFlags#airplaneMode} is on, the host sees no active
 * network and its name look-ups and socket connects fail as they would offline.
 */
public final class AirplaneModeHook {
    private static volatile boolean installed;
    /** The state the hooks act on; apply() copies the setting into it. */
    private static volatile boolean offline;

    private AirplaneModeHook() {}

    public static synchronized void install() {
        if (installed) return;
        XC_MethodHook noNetwork = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (offline) param.setResult(null);
            }
        };
        XposedBridge.hookAllMethods(ConnectivityManager.class, "getActiveNetworkInfo", noNetwork);
        XposedBridge.hookAllMethods(ConnectivityManager.class, "getActiveNetwork", noNetwork);
        XC_MethodHook noLookup = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (offline) param.setThrowable(new UnknownHostException("airplane mode"));
            }
        };
        XposedBridge.hookAllMethods(InetAddress.class, "getAllByName", noLookup);
        XposedBridge.hookAllMethods(InetAddress.class, "getByName", noLookup);
        XposedBridge.hookAllMethods(Socket.class, "connect", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (offline) param.setThrowable(new ConnectException("Network is unreachable (airplane mode)"));
            }
        });
        installed = true;
        apply();
    }

    /** Puts the current setting into effect; does nothing before install or when unchanged. */
    public static synchronized void apply() {
        if (!installed) return;
        boolean now = FeatureFlags.airplaneMode;
        if (offline == now) return;
        offline = now;
        ModuleLog.line("(IE|Airplane) " + (now ? "on: network cut" : "off: network restored"));
    }
}
