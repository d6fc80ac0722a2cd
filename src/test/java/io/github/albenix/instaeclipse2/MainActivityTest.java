/*
 * Robolectric tests of MainActivity: switching between the four tabs through the GlassNavPill,
 * keeping the chosen tab across recreation, the legacy-module dialog, and the Home tab's host
 * status and feature count. Packages are registered in Robolectric's shadow package manager and
 * settings are committed before CompanionApp.start(), so the activity sees them when it is
 * created. MainActivity.prewarmTabs and two FeatureFlags fields are static and outlive a test, so
 * restore() puts them back after each one.
 */
package io.github.albenix.instaeclipse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.github.albenix.instaeclipse2.ui.glass.GlassNavPill;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The shell joining its four tabs, and the Home tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * TABS and TITLES are parallel arrays: the tab at index i must show the title string at the
     * same index, and the loop in the first test pairs them by that index.
     */
    private static final int[] TABS = {R.id.nav_home, R.id.nav_features, R.id.nav_logs, R.id.nav_help};
    private static final int[] TITLES = {R.string.home, R.string.features, R.string.logging, R.string.help};

    /**
     * Static state survives between tests in the same JVM, so it is reset here. The Home test
     * caches likeUndo and storyLinks as true, and those flags are set back to false.
     */
    @After
    public void restore() {
        MainActivity.prewarmTabs = true;
        FeatureFlags.likeUndo = false;
        FeatureFlags.storyLinks = false;
    }

    /**
     * Registers a minimal PackageInfo with the shadow package manager. It must be called before
     * the activity starts for the activity to see the package.
     */
    private static void install(String pkg, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The only shown tab fragment; asserts the others are hidden. */
    private static int shownTab(MainActivity activity) {
        // Resource ids are never 0, so a return of 0 means no tab fragment was visible and matches
        // none of TABS.
        int shown = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments that are hidden or have no view yet are not the shown tab and are skipped.
            if (f.isHidden() || f.getView() == null) continue;
            // Fails as soon as a second visible fragment is found while shown is already set.
            assertEquals("one tab shown", 0, shown);
            // The tab id is parsed from the tag suffix: a tag of "ie_tab_" followed by
            // R.id.nav_logs yields that id.
            shown = Integer.parseInt(f.getTag().substring("ie_tab_".length()));
        }
        return shown;
    }

    private static String barTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title_name)).getText().toString();
    }

    @Test
    public void startsOnHomeAndEachPillItemShowsItsTab() throws Exception {
        MainActivity activity = CompanionApp.start().get();
        assertEquals(R.id.nav_home, shownTab(activity));
        assertEquals(activity.getString(R.string.home), barTitle(activity));
        // No legacy package is installed in this test, so no dialog may have been shown.
        assertNull("no legacy module, no dialog", ShadowDialog.getLatestDialog());

        GlassNavPill nav = activity.findViewById(R.id.bottom_navigation);
        // The loop runs from Help back to Home. That way the first click is a real switch away
        // from the starting Home tab, and the last click checks that returning to Home works.
        for (int i = TABS.length - 1; i >= 0; i--) {
            nav.findViewById(TABS[i]).performClick();
            assertEquals(TABS[i], shownTab(activity));
            assertEquals(TABS[i], nav.getSelectedItemId());
            assertEquals(activity.getString(TITLES[i]), barTitle(activity));
        }
    }

    @Test
    public void chosenTabSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = CompanionApp.start();
        controller.get().selectTab(R.id.nav_logs);
        // recreate() destroys and rebuilds the activity with its saved state, so the new instance
        // has to be fetched from the controller again.
        controller.recreate();
        MainActivity again = controller.get();
        assertEquals(R.id.nav_logs, shownTab(again));
        assertEquals(R.id.nav_logs, ((GlassNavPill) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(again.getString(R.string.logging), barTitle(again));
    }

    @Test
    public void legacyModuleDialogShowsWhenLegacyPackageInstalled() throws Exception {
        // Installing the legacy package before start is what makes the activity show its dialog
        // during creation.
        install(MainActivity.LEGACY_PACKAGE, "1.0");
        MainActivity activity = CompanionApp.start().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // withText searches the dialog's view tree for a view showing that text; non-null means
        // the title is displayed.
        assertTrue(CompanionApp.withText(dialog.getWindow().getDecorView(),
                activity.getString(R.string.legacy_module_title)) != null);
    }

    @Test
    public void homeShowsHostVersionAndFeatureCountAndOpensFeatures() throws Exception {
        install("com.instagram.android", "457.0.0.55.73");
        // commit() writes synchronously, so both flags are stored before the activity reads them.
        // Two enabled features produce the plural string for 2 below.
        CommonUtils.companionCache(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("likeUndo", true).putBoolean("storyLinks", true).commit();
        ActivityController<MainActivity> controller = CompanionApp.start();
        MainActivity activity = controller.get();
        TextView versions = activity.findViewById(R.id.home_version_text);
        assertEquals(activity.getString(R.string.home_status_version, "com.instagram.android", "457.0.0.55.73"),
                versions.getText().toString());
        // The installed version equals the tested one (see HomeFragmentTest), so the compat text
        // is the tested message.
        assertEquals(activity.getString(R.string.home_compat_tested),
                ((TextView) activity.findViewById(R.id.home_compat_text)).getText().toString());
        assertEquals(activity.getResources().getQuantityString(R.plurals.home_features_enabled, 2, 2),
                ((TextView) activity.findViewById(R.id.home_features_count)).getText().toString());

        // Uninstalled meanwhile: the next return to Home says so.
        shadowOf(activity.getPackageManager()).deletePackage("com.instagram.android");
        // Pausing and resuming the same activity refreshes Home. The versions view fetched earlier
        // still belongs to it and now shows the no-version text.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.home_status_no_version, "com.instagram.android"),
                versions.getText().toString());
        assertEquals(activity.getString(R.string.home_status_not_installed),
                ((TextView) activity.findViewById(R.id.home_status_pill_text)).getText().toString());

        // The feature-count row works as a shortcut that switches to the Features tab.
        activity.findViewById(R.id.home_features_row).performClick();
        assertEquals(R.id.nav_features, shownTab(activity));
    }
}
