/*
 * Tests the follow-list pills of FollowListExportHook on an Activity whose ListView is backed by
 * the host's FollowListAdapter. openList starts UI tracking, puts the list on screen and replaces
 * the hook's static "live" map with a single entry. That entry maps a ListScreen to a weak
 * reference to the list. Each test sets flags, hands the hook its pill and any host members it
 * needs, clicks the pill by its tag, then polls until the background result appears on disk.
 * flagsOff resets the shared static flags after every test.
 */
package io.github.albenix.instaeclipse2.mods.misc;

import static io.github.albenix.instaeclipse2.mods.HostScreen.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.instagram.followlist.FollowListAdapter;
import com.instagram.user.model.User;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.mods.ui.UIHookManager;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.users.FollowersHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The follow-list pills on a made-up follow list screen. The hook's install needs a DexKit search
 * of the host, so the screen is registered the way its onViewCreated hook would.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowListTest {

    /** Made-up host pager: no further page. */
    public static final class Pager {
        /**
         * next stays null, loadMore does nothing and isLoading is always false, so the adapter's
         * current users are all the list holds.
         */
        public String next;
        public void loadMore() {}
        public boolean isLoading() { return false; }
    }

    public enum Kind { FOLLOWING, FOLLOWERS }

    public static final class ListData implements Serializable {
        final Kind kind = Kind.FOLLOWERS;
        final String owner = "42";
    }

    /** Made-up follow list fragment of the own account "42". */
    public static final class ListScreen {
        public final Pager pager = new Pager();

        /**
         * Builds a new Bundle on every call, so a change made to one result never reaches the
         * next.
         */
        public Bundle getArguments() {
            Bundle b = new Bundle();
            b.putString("IgSessionManager.SESSION_TOKEN_KEY", "session:42");
            b.putSerializable("FollowListFragment.FollowListData", new ListData());
            return b;
        }
    }

    private final FollowListAdapter adapter = new FollowListAdapter();
    private Activity activity;
    private ListView list;

    private static User user(String id, String name) {
        return (User) new User(id).put("username", name);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds. Each round advances the main looper's clock by a second and sleeps 20
        // ms so background threads can progress. After about 4 s of real time the final assertTrue
        // fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private void openList() throws Throwable {
        activity = Robolectric.setupActivity(Activity.class);
        UIHookManager.startTracking(getClass().getClassLoader());
        // Resumes through the hooked method so the tracking started above sees this activity.
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onResume"), activity);
        FrameLayout root = new FrameLayout(activity);
        list = new ListView(activity);
        list.setAdapter(adapter);
        root.addView(list, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(root);
        // Runs the layout and posted work from setContentView before the pills are added.
        ShadowLooper.idleMainLooper();
        // "live" is private and static, so it is read by reflection.
        Field live = FollowListExportHook.class.getDeclaredField("live");
        live.setAccessible(true);
        // Only this test's screen is open (the map is static and outlives other tests' screens).
        Map<Object, Object> screens = (Map<Object, Object>) live.get(null);
        screens.clear();
        screens.put(new ListScreen(), new WeakReference<>(list));
    }

    @After
    public void flagsOff() {
        // Runs even when a test fails, since these flags are static and shared by later tests.
        FeatureFlags.followListExport = FeatureFlags.followersHistory = false;
        FeatureFlags.downloaderCustomPath = "";
    }

    @Test
    public void followListExportsToCsv() throws Throwable {
        File dir = Files.createTempDirectory("export").toFile();
        FeatureFlags.followListExport = true;
        // Points the export at this test's own empty directory, so the only file in it is the
        // export.
        FeatureFlags.downloaderCustomPath = dir.getPath();
        adapter.users.add(user("1", "ann"));
        // The comma in this username forces the CSV writer to quote the field.
        adapter.users.add(user("2", "bob,jr"));
        openList();
        call(FollowListExportHook.class, "addPill", list);
        activity.getWindow().getDecorView().findViewWithTag("ie_follow_export").performClick();

        // Waiting for more than 40 bytes means the file is written, not just created. The expected
        // start alone is 44 bytes in UTF-8: 3 for the BOM, 22 for the header, then 7 and 12 for
        // the two rows.
        waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 40);
        String csv = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The file name is follow_list_ followed by 8 digits, an underscore, 6 digits and .csv.
        assertTrue(dir.listFiles()[0].getName().matches("follow_list_\\d{8}_\\d{6}\\.csv"));
        // full_name is empty in both rows because these users carry only a username.
        assertTrue(csv, csv.startsWith("\uFEFFusername,full_name,id\nann,,1\n\"bob,jr\",,2\n"));
    }

    @Test
    public void followersHistoryFirstRunThenLostAndGained() throws Throwable {
        // Clears stored history for owner "42", so the first click below is a true first run.
        FollowersHistory.clear(RuntimeEnvironment.getApplication(), "42");
        FeatureFlags.followersHistory = true;
        adapter.users.add(user("1", "ann"));
        adapter.users.add(user("2", "bob"));
        openList();
        // Hands the hook the pager members of the test screen that it would otherwise locate in
        // the host.
        call(FollowListExportHook.class, "pagerField", ListScreen.class.getField("pager"));
        call(FollowListExportHook.class, "nextMaxIdField", Pager.class.getField("next"));
        call(FollowListExportHook.class, "pagerLoadMore", Pager.class.getMethod("loadMore"));
        call(FollowListExportHook.class, "addHistoryPill", list);

        activity.getWindow().getDecorView().findViewWithTag("ie_followers_history").performClick();
        // lastCheck turning positive marks the first run as saved, with both current users stored.
        waitFor(() -> FollowersHistory.load(activity, "42").lastCheck > 0);
        assertEquals(2, FollowersHistory.load(activity, "42").users.size());

        // Between runs ann leaves and cy arrives, so the second run should log one loss and one
        // gain.
        adapter.users.remove(0);
        adapter.users.add(user("3", "cy"));
        activity.getWindow().getDecorView().findViewWithTag("ie_followers_history").performClick();
        waitFor(() -> FollowersHistory.load(activity, "42").events.size() == 2);
        FollowersHistory.State st = FollowersHistory.load(activity, "42");
        assertEquals("lost", st.events.get(0).type);
        assertEquals("ann", st.events.get(0).username);
        assertEquals("cy", st.events.get(1).username);
        // The stored user set is replaced by the current list: id 3 is added and id 1 is gone.
        assertTrue(st.users.containsKey("3") && !st.users.containsKey("1"));
    }
}
