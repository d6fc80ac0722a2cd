/*
 * Runs the settings path end to end on Robolectric. Host SharedPreferences feed SettingsManager,
 * which fills the static FeatureFlags. saveAllFlags writes changed flags back with __igts_ stamps
 * and pushes them through PrefsSyncProvider to the companion cache, and CompanionSync.pull brings
 * newer companion edits back into the host. FeatureFlags is static state shared by all tests, and
 * pulls are throttled and compared by timestamp, so setUp resets the flags and the tests move the
 * shadow clock between pulls.
 */
package io.github.albenix.instaeclipse2.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.extras.AirplaneModeHook;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureManager;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {
    private Application app;
    /**
     * The host-side store that SettingsManager loads from and saves to.
     */
    private SharedPreferences host;
    /**
     * The companion's cache, where PrefsSyncProvider writes pushed settings.
     */
    private SharedPreferences companion;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = app.getSharedPreferences(SettingsManager.PREFS, Context.MODE_PRIVATE);
        companion = CommonUtils.companionCache(app);
        // commit rather than apply, so both stores are empty before any test step runs.
        host.edit().clear().commit();
        companion.edit().clear().commit();
        // These static flags would otherwise keep values set by an earlier test.
        FeatureFlags.downloaderUseOriginal = false;
        FeatureFlags.hideShareCreateGroup = false;
        FeatureFlags.airplaneMode = false;
    }

    @Test
    public void loadSaveAndFeatureStatus() throws Exception {
        host.edit().putBoolean("storyLinks", true).putInt("downloaderQualityMaxShortSide", 720)
                .putString("exactTimestampFormat", "HH:mm").putBoolean("expandCaptions", false).commit();
        // Keys present in the prefs with the right type land in the matching static fields.
        SettingsManager.loadAllFlags(app);
        assertTrue(FeatureFlags.storyLinks);
        assertEquals(720, FeatureFlags.downloaderQualityMaxShortSide);
        assertEquals("HH:mm", FeatureFlags.exactTimestampFormat);

        // refreshFeatureStatus rebuilds the tracker from the flags: the enabled StoryLinks appears
        // and the disabled ExpandCaptions does not.
        FeatureManager.refreshFeatureStatus();
        assertTrue(FeatureStatusTracker.getStatus().containsKey("StoryLinks"));
        assertFalse(FeatureStatusTracker.getStatus().containsKey("ExpandCaptions"));
        // The label comes from the module's own string resources.
        assertEquals(app.getString(R.string.ig_feat_story_links), FeatureStatusTracker.getLabel(app, "StoryLinks"));

        // One mode switch in the host's menu (SelectedMediaDownloads.switchMode) stamps and pushes
        // that key alone, so a companion edit the module has not pulled yet survives.
        companion.edit().putBoolean("hideShareCreateGroup", true)
                .putLong("__ts_hideShareCreateGroup", System.currentTimeMillis() - 1000).commit();
        FeatureFlags.downloaderUseOriginal = true;
        SettingsManager.saveAllFlags();
        assertTrue(host.getBoolean("downloaderUseOriginal", false));
        // The changed key gets a positive stamp. storyLinks (unchanged since load) and
        // hideShareCreateGroup (edited only on the companion) get none.
        assertTrue(host.getLong("__igts_downloaderUseOriginal", 0) > 0);
        assertFalse(host.contains("__igts_storyLinks"));
        assertFalse(host.contains("__igts_hideShareCreateGroup"));
        // The push reaches the companion's provider, which takes the host's edit.
        for (int i = 0; i < 100 && !companion.getBoolean("downloaderUseOriginal", false); i++) Thread.sleep(50);
        assertTrue(companion.getBoolean("downloaderUseOriginal", false));
        // The companion's own edit survives because the push carried only the changed key.
        assertTrue(companion.getBoolean("hideShareCreateGroup", false));
    }

    @Test
    public void pullAppliesOnlyNewerCompanionEditsAndReappliesAirplaneMode() throws Throwable {
        // The hook is installed first so that pull's re-apply of airplane mode has a hooked method
        // to act on.
        AirplaneModeHook.install();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The host's stamp of 2000 is newer than the companion edit stamped 1000, so the first
        // pull changes nothing.
        host.edit().putLong("__igts_airplaneMode", 2000L).commit();
        companion.edit().putBoolean("airplaneMode", true).putLong("__ts_airplaneMode", 1000L).commit();
        // Moving the clock 2 s ahead keeps the pull throttle out of this first pull.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(CompanionSync.pull(app));
        assertFalse(FeatureFlags.airplaneMode);

        // The companion stamp is now 3000, which beats the host's 2000.
        companion.edit().putLong("__ts_airplaneMode", 3000L).commit();
        // A second pull inside 1.5 s is throttled.
        assertFalse(CompanionSync.pull(app));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // After another 2 s the throttle lets the pull through. It sets the flag and records the
        // companion stamp under __applied_.
        assertTrue(CompanionSync.pull(app));
        assertTrue(FeatureFlags.airplaneMode);
        assertEquals(3000L, host.getLong("__applied_airplaneMode", 0));
        // With airplane mode on, the hooked getActiveNetworkInfo returns null.
        assertNull(XposedBridge.callHooked(ConnectivityManager.class.getMethod("getActiveNetworkInfo"), cm));
        // Switching the flag off and re-applying keeps the hook's state from carrying into other
        // tests.
        FeatureFlags.airplaneMode = false;
        AirplaneModeHook.apply();
    }

    @Test
    public void providerMergesPushesAndRejectsOtherCallers() {
        // The companion stamp of 5000 is newer than the pushed 4000, so the pushed false for
        // storyLinks must not land.
        companion.edit().putBoolean("storyLinks", true).putLong("__ts_storyLinks", 5000L).commit();
        Bundle push = new Bundle();
        push.putBoolean("storyLinks", false);
        push.putLong("__igts_storyLinks", 4000L);
        push.putBoolean("likeUndo", true);
        push.putString("lockDirectPasscode", "1234");
        Bundle reply = app.getContentResolver().call(PrefsSyncProvider.URI, "push", null, push);
        // Only likeUndo counts: storyLinks loses to the newer companion stamp, and the passcode is
        // not a shared setting.
        assertEquals(1, reply.getInt("updated"));
        assertTrue(companion.getBoolean("storyLinks", false));
        assertTrue(companion.getBoolean("likeUndo", false));
        assertFalse(companion.contains("lockDirectPasscode"));

        // An unknown package is mapped to uid 12345, which is then made the calling uid, so the
        // provider sees a caller other than the app itself.
        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.example.other");
        ShadowBinder.setCallingUid(12345);
        try {
            app.getContentResolver().call(PrefsSyncProvider.URI, "push", null, push);
            fail("an unsupported caller must be refused");
        } catch (SecurityException expected) {
        } finally {
            // Resetting the calling uid keeps the change from reaching later calls and tests.
            ShadowBinder.reset();
        }
    }
}
