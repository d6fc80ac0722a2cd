/*
 * Robolectric tests of the Features tab inside MainActivity. They cover toggle rows, search, the
 * location dialog, the download-folder picker, and backup and restore. Each change is checked in
 * three places: the companion cache (value plus a "__ts_" stamp), the static FeatureFlags field,
 * and a broadcast addressed to the host package. open() saves every public static FeatureFlags
 * field before the activity starts, and restore() writes them all back afterwards. Activity
 * results and content streams are simulated through Robolectric shadows.
 */
package io.github.albenix.instaeclipse2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.github.albenix.instaeclipse2.CompanionApp;
import io.github.albenix.instaeclipse2.MainActivity;
import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.ui.glass.GlassCardView;
import io.github.albenix.instaeclipse2.utils.core.CommonUtils;
import io.github.albenix.instaeclipse2.utils.core.CompanionSync;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ipc.ControlReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Features tab as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturesFragmentTest {
    /**
     * Original values of all public FeatureFlags fields, keyed by reflected Field, so that
     * restore() can set each one back.
     */
    private final Map<Field, Object> saved = new HashMap<>();
    private MainActivity activity;
    private RecyclerView list;
    /**
     * The companion's own preference store, where the fragment writes values and their stamps.
     */
    private SharedPreferences cache;

    @Before
    public void open() throws Exception {
        // FeatureFlags is static and shared with other test classes: keep and restore it.
        for (Field f : FeatureFlags.class.getFields()) saved.put(f, f.get(null));
        activity = CompanionApp.start().get();
        activity.selectTab(R.id.nav_features);
        list = activity.findViewById(R.id.recycler_features);
        cache = CommonUtils.companionCache(activity);
    }

    @After
    public void restore() throws Exception {
        for (Map.Entry<Field, Object> e : saved.entrySet()) e.getKey().set(null, e.getValue());
    }

    /** The row titled {@code title}'s clickable body. */
    private View row(int title) {
        // Rows are bound asynchronously, so the test waits until the title text appears before
        // fetching it.
        CompanionApp.waitFor(() -> CompanionApp.withText(list, activity.getString(title)) != null);
        View text = CompanionApp.withText(list, activity.getString(title));
        while (!(text.getParent() instanceof androidx.cardview.widget.CardView)) text = (View) text.getParent();
        return text;
    }

    private Intent lastBroadcast() {
        // Robolectric records every broadcast the application sends; the newest one is the last
        // element. An empty list makes get throw.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void toggleWritesValueStampAndBroadcast() {
        // Taken before the click, so a stamp written during the click is at least this value.
        long before = System.currentTimeMillis();
        row(R.string.ig_feat_edit_history).performClick();

        assertTrue(cache.getBoolean("keepEditHistory", false));
        assertTrue(cache.getLong("__ts_keepEditHistory", 0) >= before);
        assertTrue(FeatureFlags.keepEditHistory);
        Intent sent = lastBroadcast();
        assertEquals("io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF", sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("keepEditHistory", sent.getStringExtra("key"));
        assertTrue(sent.getBooleanExtra("value", false));

        // The module marks the edit's stamp applied, so its next pull applies nothing.
        new ControlReceiver().onReceive(activity.getApplication(), sent);
        assertEquals(cache.getLong("__ts_keepEditHistory", 0), activity.getSharedPreferences("eclipse2_prefs", 0)
                .getLong("__applied_keepEditHistory", -1));
        // The stamp and the applied marker are equal, so after a minute of simulated time pull()
        // still finds nothing newer and returns false.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertFalse(CompanionSync.pull(activity.getApplication()));
    }

    @Test
    public void searchNarrowsRowsAndShowsNoResults() {
        EditText search = activity.findViewById(R.id.et_search);
        search.setText("timestamp");
        // Three adapter items remain for "timestamp"; the two timestamp rows among them are
        // checked by title.
        CompanionApp.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertNotNull(row(R.string.ig_dialog_misc_exact_timestamps));
        assertNotNull(row(R.string.ig_timestamp_format));
        assertNull(CompanionApp.withText(list, activity.getString(R.string.ig_feat_edit_history)));
        // The group's first card keeps square bottom corners when its radius changes.
        GlassCardView first = (GlassCardView) row(R.string.ig_dialog_misc_exact_timestamps).getParent();
        // With 400x200 bounds, the top-left corner follows the new 40 radius while the
        // bottom-right stays at 0.
        first.setRadius(40f);
        RectF bounds = new RectF(0, 0, 400, 200);
        assertEquals(40f, first.getShapeAppearanceModel().getTopLeftCornerSize().getCornerSize(bounds), 0f);
        assertEquals(0f, first.getShapeAppearanceModel().getBottomRightCornerSize().getCornerSize(bounds), 0f);

        search.setText("no such setting");
        // With no match, one item remains: the no-results row.
        CompanionApp.waitFor(() -> list.getAdapter().getItemCount() == 1);
        CompanionApp.waitFor(() -> CompanionApp.withText(list,
                activity.getString(R.string.feat_search_no_results)) != null);
    }

    @Test
    public void locationRowStoresCoordinates() {
        row(R.string.ig_dialog_location_spoof_enable).performClick();
        // Clicking the location row opens an AlertDialog with a single text field for "lat, lng".
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("48.8584, 2.2945");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the values are stored before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The input is split at the comma and both parts are stored as trimmed strings. The
        // string-valued broadcast action is used instead of the boolean one.
        assertEquals("48.8584", cache.getString("spoofLat", ""));
        assertEquals("2.2945", cache.getString("spoofLng", ""));
        assertTrue(cache.contains("__ts_spoofLng"));
        assertEquals("io.github.albenix.instaeclipse2.ACTION_UPDATE_PREF_STRING", lastBroadcast().getAction());
        // Out of range or not two numbers: nothing is applied.
        assertNull(FeaturesFragment.parseLocation("91, 0"));
        assertNull(FeaturesFragment.parseLocation("48.8"));
    }

    /**
     * Depth-first search in child order. It returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText e) return e;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void folderRowStoresThePickedTreeAndResetClearsIt() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        row(R.string.feat_download_folder).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Feeds the picker's result back to the fragment as if the user chose the Download tree.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

        assertEquals(tree.toString(), cache.getString("downloaderCustomUri", ""));
        // Besides storing the Uri string, the fragment takes a persisted permission on the tree.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        row(R.string.feat_downloader_reset_folder).performClick();
        // Reset stores an empty string rather than removing the key, so the null default is not
        // returned.
        assertEquals("", cache.getString("downloaderCustomUri", null));
    }

    @Test
    public void backupFileRestoresTheSameSettings() {
        // The four writes cover boolean, int and string values, so the round trip checks each
        // type.
        FeaturesFragment.write(activity, "likeUndo", true);
        FeaturesFragment.write(activity, "downloaderQualityMaxShortSide", 720);
        FeaturesFragment.write(activity, "exactTimestampFormat", "dd.MM.yyyy");
        FeaturesFragment.write(activity, "spoofLat", "1.5");
        Map<String, ?> before = new HashMap<>(cache.getAll());

        Uri file = Uri.parse("content://test/backup.json");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        // Registers a sink for the Uri, so that the export writes into memory when the
        // create-document result arrives.
        shadowOf(activity.getContentResolver()).registerOutputStream(file, backup);
        row(R.string.ig_dialog_backup_settings).performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(backup.toString().startsWith("{\"settings\":{"));

        // Every value is changed before the restore, so a restore that did nothing would fail the
        // comparison.
        FeaturesFragment.write(activity, "likeUndo", false);
        FeaturesFragment.write(activity, "downloaderQualityMaxShortSide", 0);
        FeaturesFragment.write(activity, "exactTimestampFormat", "HH:mm");
        FeaturesFragment.write(activity, "spoofLat", "9");

        shadowOf(activity.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(backup.toByteArray()));
        row(R.string.ig_dialog_restore_settings).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(file));

        for (String key : new String[]{"likeUndo", "downloaderQualityMaxShortSide", "exactTimestampFormat", "spoofLat"}) {
            assertEquals(key, before.get(key), cache.getAll().get(key));
        }
        // Restore updates the in-memory flag as well as the cache.
        assertTrue(FeatureFlags.likeUndo);
    }
}
