/*
 * Drives the start-up update check end to end: each launch sets the manifest CompanionApp serves,
 * starts the app, waits for the check's worker and then the main looper, and reads back whatever
 * dialog appeared. A higher versionCode must bring up a dialog whose positive button opens the
 * releases page. An equal version, a missing manifest or text that isn't JSON must show none, and
 * only the failures may leave a line in the log.
 */
package io.github.albenix.instaeclipse2.utils.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import io.github.albenix.instaeclipse2.BuildConfig;
import io.github.albenix.instaeclipse2.CompanionApp;
import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.RepoLinks;
import io.github.albenix.instaeclipse2.utils.log.Logging;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start-up update check against a version manifest served on the loopback address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VersionCheckUtilityTest {

    @After
    public void serveCurrentVersion() {
        // Restores a manifest equal to the build's own version, so a later launch finds no newer
        // release.
        CompanionApp.manifest = "{\"versionCode\":" + BuildConfig.VERSION_CODE + "}";
    }

    /** Starts the app with {@code manifest} served and returns the dialog it then shows, if any. */
    private static Dialog launchWith(String manifest) throws Exception {
        CompanionApp.manifest = manifest;
        CompanionApp.start();
        // Blocking on an empty task sent to the same worker, then idling the main looper, lets the
        // dialog the check posts appear before the latest dialog is read.
        VersionCheckUtility.WORKER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOffersTheReleasesPage() throws Exception {
        // One above the build's versionCode counts as newer: with a build at 6 the manifest says
        // 7.
        AlertDialog dialog = (AlertDialog) launchWith("{\"versionCode\":" + (BuildConfig.VERSION_CODE + 1)
                + ",\"versionName\":\"9.9.9\"}");
        String message = dialog.getContext().getString(R.string.ig_update_message, "9.9.9", BuildConfig.VERSION_NAME);
        assertTrue(CompanionApp.withText(dialog.getWindow().getDecorView(), message) != null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RepoLinks.RELEASES_LATEST_URL, opened.getDataString());
    }

    @Test
    public void sameVersionOrUnreadableManifestShowsNothing() throws Exception {
        ModuleLog.attachHost(null);
        Logging.clear();
        assertNull(launchWith("{\"versionCode\":" + BuildConfig.VERSION_CODE + ",\"versionName\":\"x\"}"));
        // An equal version is not an error, so the cleared log stays empty.
        assertEquals("", Logging.getSnapshot());
        assertNull(launchWith(null));
        assertNull(launchWith("not json"));
        // Checked once after both failing launches, so either of them may have written the line.
        assertTrue(Logging.getSnapshot().contains("Update check failed"));
    }
}
