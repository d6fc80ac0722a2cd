/*
 * Robolectric tests for the two log sinks. ModuleLog lines written while a host is attached go
 * both to an in-memory snapshot and to a per-package mirror file under
 * LogMirrorProvider.mirrorDir. Logging, once initialized with a file name, keeps its own snapshot
 * and changes its revision on every append or clear; flush writes the snapshot to that file, and
 * clear truncates it.
 */
package io.github.albenix.instaeclipse2.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * Matches the date, the time with milliseconds, and the single space that prefix each logged
     * line.
     */
    private static final String STAMP = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} ";

    @Test
    public void hostLinesLandInTheMirrorFileOfThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File mirror = new File(LogMirrorProvider.mirrorDir(app), "com.instagram.android.log");
        ModuleLog.attachHost("com.instagram.android");
        try {
            ModuleLog.line("(Test) hello mirror");
            String text = "";
            // The mirror file may not hold the line right after line() returns, so the test polls
            // up to 100 times at 50 ms intervals before asserting.
            for (int i = 0; i < 100 && !text.contains("hello mirror"); i++) {
                Thread.sleep(50);
                text = mirror.isFile() ? new String(Files.readAllBytes(mirror.toPath()), StandardCharsets.UTF_8) : "";
            }
            // (?s) lets .* span newlines, so the stamped line may appear anywhere in the file.
            assertTrue(text, text.matches("(?s).*" + STAMP + "\\(Test\\) hello mirror\n.*"));
            assertTrue(ModuleLog.snapshot().contains("(Test) hello mirror"));
            ModuleLog.clear();
            assertEquals("", ModuleLog.snapshot());
        } finally {
            // Detached in finally so that later tests don't log as the host even when an assertion
            // fails.
            ModuleLog.attachHost(null);
        }
    }

    @Test
    public void companionLinesAreKeptFlushedAndCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Logging.init(app, "instaeclipse_companion.log");
        long before = Logging.revision();
        ModuleLog.line("(Test) companion line");
        // A changed revision signals that the snapshot changed after the append.
        assertNotEquals(before, Logging.revision());
        // The pattern ends at the newline, so the new line is the last thing in the snapshot.
        assertTrue(Logging.getSnapshot().matches("(?s).*" + STAMP + "\\(Test\\) companion line\n"));
        Logging.flush();
        File file = new File(app.getFilesDir(), "instaeclipse_companion.log");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("companion line"));

        long beforeClear = Logging.revision();
        Logging.clear();
        assertEquals("", Logging.getSnapshot());
        // Clearing empties the file on disk as well as the snapshot.
        assertEquals(0, file.length());
        assertNotEquals(beforeClear, Logging.revision());
    }
}
