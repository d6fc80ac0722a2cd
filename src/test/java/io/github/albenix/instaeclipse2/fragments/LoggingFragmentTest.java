/*
 * Robolectric tests of the Logs tab, which merges the host's mirror log file with the companion's
 * own log. The tests cover sorting, the filter chips and their counts, copying, saving and
 * clearing. open() installs the host package and writes three mirror entries, one of which has a
 * continuation line. It resets the companion log to a single line and then starts MainActivity on
 * the Logs tab. It waits until all four rows are bound and laid out, because every test reads
 * views directly.
 */
package io.github.albenix.instaeclipse2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import io.github.albenix.instaeclipse2.CompanionApp;
import io.github.albenix.instaeclipse2.MainActivity;
import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.log.LogExport;
import io.github.albenix.instaeclipse2.utils.log.LogMirrorProvider;
import io.github.albenix.instaeclipse2.utils.log.Logging;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The Logs tab as MainActivity shows it: the host's mirror file and the companion's own log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoggingFragmentTest {
    private static final String HOST = "com.instagram.android";
    private MainActivity activity;
    private RecyclerView list;
    private File mirror;

    @Before
    public void open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo host = new PackageInfo();
        host.packageName = HOST;
        shadowOf(app.getPackageManager()).installPackage(host);
        // The mirror file is named after the host package inside the provider's mirror directory;
        // the tab reads it from there.
        mirror = new File(LogMirrorProvider.mirrorDir(app), HOST + ".log");
        mirror.getParentFile().mkdirs();
        // The indented stack line belongs to the entry above it, so the file holds three entries,
        // not four lines.
        Files.write(mirror.toPath(), ("2000-01-01 00:00:00.000 early ✅ Story hooked\n"
                + "2999-01-01 00:00:00.000 late ❌ Edit failed\n  at a stack line\n"
                + "2999-01-01 00:00:01.000 ⚠ Like warn\n").getBytes(StandardCharsets.UTF_8));
        // Detaching the host and clearing the log leaves the companion line as the only companion
        // entry.
        ModuleLog.attachHost(null);
        Logging.clear();
        ModuleLog.line("companion line");

        activity = CompanionApp.start().get();
        activity.selectTab(R.id.nav_logs);
        list = activity.findViewById(R.id.logs_list);
        // The count is 4: three mirror entries plus the companion line. The companion line is
        // stamped with the current time, so it sorts between the early and the late entries.
        CompanionApp.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
    }

    /**
     * Reads the text of each row currently laid out, in display order.
     */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void linesShowSortedAndEachChipNarrowsWithItsCount() {
        List<String> rows = shown();
        // Rows show only the time with two spaces after it; the date is dropped.
        assertTrue(rows.get(0), rows.get(0).startsWith("00:00:00.000  early"));
        // Companion rows end with the source label followed by the message.
        assertTrue(rows.get(1), rows.get(1).endsWith(activity.getString(R.string.logs_source_companion) + " companion line"));
        assertTrue(rows.get(2), rows.get(2).contains("late ❌ Edit failed\n  at a stack line"));
        assertTrue(rows.get(3), rows.get(3).contains("⚠ Like warn"));

        int[] chips = {R.id.logs_chip_hooked, R.id.logs_chip_errors, R.id.logs_chip_warnings, R.id.logs_chip_all};
        int[] labels = {R.string.logs_filter_hooked, R.string.logs_filter_errors, R.string.logs_filter_warnings,
                R.string.logs_filter_all};
        String[] only = {"Story hooked", "Edit failed", "Like warn", null};
        for (int i = 0; i < chips.length; i++) {
            Chip chip = activity.findViewById(chips[i]);
            chip.performClick();
            // The hooked, error and warning chips each keep exactly one entry; the all chip keeps
            // all four.
            int expected = only[i] == null ? 4 : 1;
            String kept = only[i];
            // Two chips in a row each show one line, so the wait also checks which line it is.
            CompanionApp.waitFor(() -> list.getChildCount() == expected
                    && (kept == null || shown().get(0).contains(kept)));
            // Each chip's label carries its own count. The count line shows shown/total: for the
            // errors chip, 1 of 4.
            assertEquals(activity.getString(R.string.logs_filter_count, activity.getString(labels[i]), expected),
                    chip.getText().toString());
            assertEquals(activity.getString(R.string.logs_count_format, expected, 4),
                    ((TextView) activity.findViewById(R.id.logs_count)).getText().toString());
        }
    }

    @Test
    public void copyPutsTheShownLinesOnTheClipboard() {
        activity.findViewById(R.id.logs_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clipboard gets the full original lines with dates, in sorted order, each ending with
        // a newline.
        assertTrue(copied.startsWith("2000-01-01 00:00:00.000 early ✅ Story hooked\n"));
        assertTrue(copied.contains("companion line"));
        assertTrue(copied.endsWith("2999-01-01 00:00:01.000 ⚠ Like warn\n"));
    }

    @Test
    public void saveWritesTheLogExportFormat() {
        Uri file = Uri.parse("content://test/logs.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(file, out);
        activity.findViewById(R.id.logs_save).performClick();
        // Saving asks for a document through ACTION_CREATE_DOCUMENT; the result then supplies the
        // Uri registered above.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));

        String companionSection = LogExport.sectionTitle(activity.getString(R.string.logs_export_companion_section));
        // The export text is read by polling until the companion line appears, because it may not
        // be written at once.
        CompanionApp.waitFor(() -> out.toString(StandardCharsets.UTF_8).contains("companion line"));
        String text = out.toString(StandardCharsets.UTF_8);
        assertTrue(text.startsWith("Eclipse 2 log export\n"));
        assertTrue(text.contains("Tested Instagram version: " + HomeFragment.TESTED_HOST_VERSION + "\n"));
        // The host section title, which names the package, is followed immediately by the first
        // mirror line.
        assertTrue(text.contains(LogExport.sectionTitle("Instagram log [" + HOST + "]")
                + "2000-01-01 00:00:00.000 early"));
        assertTrue(text.indexOf(companionSection) < text.indexOf("companion line"));
    }

    @Test
    public void clearEmptiesTheFilesAndAsksTheHostToClear() {
        activity.findViewById(R.id.logs_clear).performClick();
        // Clearing truncates the mirror file to zero length and empties the list.
        CompanionApp.waitFor(() -> mirror.length() == 0 && list.getAdapter().getItemCount() == 0);
        assertEquals("", Logging.getSnapshot());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logs_empty).getVisibility());
        boolean asked = false;
        // The loop looks at every recorded broadcast, and any clear-logs intent addressed to the
        // host package counts.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            asked |= "io.github.albenix.instaeclipse2.ACTION_CLEAR_LOGS".equals(sent.getAction())
                    && HOST.equals(sent.getPackage());
        }
        assertTrue(asked);
    }
}
