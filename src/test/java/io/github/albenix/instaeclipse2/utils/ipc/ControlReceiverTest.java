/*
 * Robolectric tests for ControlReceiver, which setUp registers on the application and which
 * answers log requests and applies setting broadcasts sent with ModuleReplies.CONTROL_PERMISSION.
 * Two shadows replace platform behaviour: the package manager's signer check always answers true,
 * and ResultReceiver.send forwards to the wrapped binder. FeatureFlags, ModuleLog and the prefs
 * file are static or persistent, so setUp and tearDown reset them and no test sees another's
 * changes.
 */
package io.github.albenix.instaeclipse2.utils.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.internal.os.IResultReceiver;

import io.github.albenix.instaeclipse2.utils.core.IpcSecurity;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ControlReceiverTest.SignedHost.class, ControlReceiverTest.RemoteResult.class})
public class ControlReceiverTest {
    // Action prefix that each test joins with an action name.
    private static final String PKG = "io.github.albenix.instaeclipse2.";

    /** The host's signing certificate cannot be made here: the pinned-signer check answers yes. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SignedHost extends ShadowApplicationPackageManager {
        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
            return true;
        }
    }

    /**
     * Robolectric's ResultReceiver shadow answers a parcelled copy itself; the platform sends it
     * back to the receiver it was copied from, which is what a module reply relies on.
     */
    @Implements(ResultReceiver.class)
    public static class RemoteResult {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int code, Bundle data) throws Exception {
            // Reads the private mReceiver binder by reflection and calls it, so the reply reaches
            // the callback of the ResultReceiver that was originally created.
            Field remote = ResultReceiver.class.getDeclaredField("mReceiver");
            remote.setAccessible(true);
            ((IResultReceiver) remote.get(real)).send(code, data);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Attaches a host package name so ModuleLog records lines as it does inside the host;
        // tearDown detaches it again.
        ModuleLog.attachHost("com.instagram.android");
        ModuleLog.clear();
        FeatureFlags.likeUndo = false;
        FeatureFlags.downloaderQualityMaxShortSide = 0;
        // commit is synchronous, so the prefs are empty before the receiver is registered.
        app.getSharedPreferences("eclipse2_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        ControlReceiver.register(app);
    }

    @After
    public void tearDown() {
        ModuleLog.attachHost(null);
        FeatureFlags.likeUndo = false;
        FeatureFlags.downloaderQualityMaxShortSide = 0;
    }

    private void send(Intent intent) {
        // Targets the host package and requires the control permission, then idles the main looper
        // so onReceive has run before the caller asserts.
        app.sendBroadcast(intent.setPackage("com.instagram.android"), ModuleReplies.CONTROL_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersALogRequestWithTheSameNonceAndClearsTheLog() {
        ModuleLog.line("hook installed");
        List<Intent> replies = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        // A fresh nonce per request; the reply must echo it, as nonceMatches checks below.
        String nonce = IpcSecurity.newNonce();
        Intent request = new Intent(PKG + "ACTION_REQUEST_LOGS").setPackage("com.instagram.android").putExtra("ie_nonce", nonce);
        assertNotNull(IpcSecurity.requestReply(app, request, PKG + "ACTION_LOGS_REPLY", receiver));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        Intent reply = replies.get(0);
        assertEquals(PKG + "ACTION_LOGS_REPLY", reply.getAction());
        assertTrue(IpcSecurity.nonceMatches(nonce, reply));
        assertEquals(app.getPackageName(), reply.getStringExtra("source_package"));
        assertTrue(reply.getStringExtra("log_text"), reply.getStringExtra("log_text").contains("hook installed"));

        // A clear broadcast must remove the earlier line from the module log.
        send(new Intent(PKG + "ACTION_CLEAR_LOGS"));
        assertFalse(ModuleLog.snapshot().contains("hook installed"));
    }

    @Test
    public void appliesAValidSettingUpdateAndIgnoresTheRest() {
        // Besides setting the flag and the pref, the ts extra is stored under the key with the
        // __applied_ prefix.
        send(new Intent(PKG + "ACTION_UPDATE_PREF").putExtra("key", "likeUndo").putExtra("value", true).putExtra("ts", 1234L));
        SharedPreferences prefs = app.getSharedPreferences("eclipse2_prefs", Context.MODE_PRIVATE);
        assertTrue(FeatureFlags.likeUndo);
        assertTrue(prefs.getBoolean("likeUndo", false));
        assertEquals(1234L, prefs.getLong("__applied_likeUndo", 0));

        // The int action updates an int setting.
        send(new Intent(PKG + "ACTION_UPDATE_PREF_INT").putExtra("key", "downloaderQualityMaxShortSide").putExtra("value", 720));
        assertEquals(720, FeatureFlags.downloaderQualityMaxShortSide);

        // An unknown key, the int action on a boolean key and a string value on a boolean key are
        // each ignored, so likeUndo stays true and no pref is written for the unknown key.
        send(new Intent(PKG + "ACTION_UPDATE_PREF").putExtra("key", "noSuchSetting").putExtra("value", true));
        send(new Intent(PKG + "ACTION_UPDATE_PREF_INT").putExtra("key", "likeUndo").putExtra("value", 0));
        send(new Intent(PKG + "ACTION_UPDATE_PREF").putExtra("key", "likeUndo").putExtra("value", "false"));
        assertTrue(FeatureFlags.likeUndo);
        assertFalse(prefs.contains("noSuchSetting"));
    }
}
