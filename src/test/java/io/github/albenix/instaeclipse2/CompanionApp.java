package io.github.albenix.instaeclipse2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.github.albenix.instaeclipse2.utils.version.VersionCheckUtility;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test support: starts MainActivity with the update check served locally, and waits on workers. */
public final class CompanionApp {
    /** The version manifest the local server returns; null answers 404. */
    public static volatile String manifest = "{\"versionCode\":" + BuildConfig.VERSION_CODE + "}";
    private static HttpServer server;

    private CompanionApp() {}

    /** Points the update check at a server on the loopback address (no real network). */
    public static synchronized void serveManifest() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/version.json", ex -> {
                String body = manifest;
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                if (body != null) ex.getResponseBody().write(bytes);
                ex.close();
            });
            server.start();
        }
        VersionCheckUtility.manifestUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/version.json";
    }

    public static ActivityController<MainActivity> start() throws IOException {
        serveManifest();
        MainActivity.prewarmTabs = false;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until {@code done} holds (workers post their results to it). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The first view under {@code root} showing exactly {@code text}, or null. */
    public static View withText(View root, CharSequence text) {
        if (root instanceof TextView tv && text.toString().equals(tv.getText().toString())) return root;
        if (root instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
