package io.github.albenix.instaeclipse2.mods.misc;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import java.util.Locale;

/**
 * "Open links in default browser".
 *
 * Hooks android.app.Instrumentation.execStartActivity. When the launch Intent
 * targets Instagram's (or Facebook's) in-app browser activity, the resolved URL
 * is http(s) and not on a Meta-owned domain, the Intent is rewritten in place
 * to a plain ACTION_VIEW so the system's default browser handles it.
 */
public class ExternalBrowserHook {

    public void install() {
        try {
            java.util.Set<?> hooked = XposedBridge.hookAllMethods(
                    Instrumentation.class, "execStartActivity", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            JitGuard.tick(param.method);
                            if (!FeatureFlags.openLinksExternally) return;
                            // hookAllMethods covers every overload, and the Intent's position
                            // differs between them. Only the first Intent argument is changed.
                            for (Object a : param.args) {
                                if (a instanceof Intent) {
                                    redirect((Intent) a);
                                    return; // first Intent arg is the launch intent
                                }
                            }
                        }
                    });
            FeatureStatusTracker.setHooked("OpenLinksExternally");
            ModuleLog.line("(IE|ExtBrowser) ✅ hooked execStartActivity x" + hooked.size());
        } catch (Throwable t) {
            ModuleLog.line("(IE|ExtBrowser) ❌ install: " + t);
        }
    }

    private static void redirect(Intent it) {
        try {
            ComponentName cn = it.getComponent();
            if (cn == null || !isInAppBrowser(cn.getClassName())) return;

            // The shim is unwrapped before the scheme and host checks, so they judge the real
            // destination. The l.instagram.com shim host would otherwise count as Meta-owned and
            // stay in the app.
            Uri uri = unwrapShim(it.getData());
            if (uri == null) return;
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
            if (isMetaOwned(uri.getHost())) return;   // keep Meta-owned domains in the app

            // Rewrite in place -> plain ACTION_VIEW for the real default browser.
            it.setComponent(null);
            it.setPackage(null);
            it.setAction(Intent.ACTION_VIEW);
            it.setData(uri);
            // Extras aimed at the in-app browser are dropped so they do not reach the external
            // browser.
            it.replaceExtras((Bundle) null);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ModuleLog.probe("(IE|ExtBrowser) opening externally: " + uri.getHost());
        } catch (Throwable t) {
            ModuleLog.line("(IE|ExtBrowser) ⚠️ redirect: " + t);
        }
    }

    private static boolean isInAppBrowser(String cls) {
        // Instagram's in-app browser activity + Facebook's lite browser.
        return cls.startsWith("com.instagram.inappbrowser.")
            || cls.startsWith("com.facebook.browser.lite.");
    }

    /** l.instagram.com / l.facebook.com redirect: the "u" param is the real URL. */
    private static Uri unwrapShim(Uri u) {
        if (u == null) return null;
        try {
            String host = u.getHost();
            if (host != null && (host.equalsIgnoreCase("l.instagram.com")
                    || host.equalsIgnoreCase("l.facebook.com"))) {
                String target = u.getQueryParameter("u");
                // A missing or empty "u", or a parse failure, returns the shim URL unchanged.
                if (target != null && !target.isEmpty()) return Uri.parse(target);
            }
        } catch (Throwable t) { /* fall through to the original uri */ }
        return u;
    }

    private static boolean isMetaOwned(String host) {
        // A URI with no host stays in the app.
        if (host == null) return true; // unknown -> don't risk it
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals("instagram.com") || h.endsWith(".instagram.com")
            || h.equals("facebook.com")   || h.endsWith(".facebook.com")
            || h.equals("threads.net")    || h.endsWith(".threads.net")
            || h.equals("threads.com")    || h.endsWith(".threads.com");
    }
}
