/*
 * Tests LogExport's formatting helpers: the export file name built from an instant and a zone, the
 * header built from DeviceInfo, the fallback text for each field, and clampEntry. A fixed instant
 * and explicit zones make every expected string independent of the machine's default zone.
 */
package io.github.albenix.instaeclipse2.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class LogExportTest {

    private static final Date WHEN = new Date(1700000000000L); // 2023-11-14 22:13:20 UTC
    private static final TimeZone PLUS_NINE = TimeZone.getTimeZone("GMT+09:00");

    @Test
    public void fileNameUsesTheGivenZone() {
        // Nine hours ahead moves the instant past midnight, so the date part differs between the
        // two names, not only the hour.
        assertEquals("instaeclipse-log-20231115-071320.txt", LogExport.fileName(WHEN, PLUS_NINE));
        assertEquals("instaeclipse-log-20231114-221320.txt", LogExport.fileName(WHEN, TimeZone.getTimeZone("UTC")));
    }

    @Test
    public void headerListsEveryField() {
        LogExport.DeviceInfo d = new LogExport.DeviceInfo();
        d.appVersionName = "0.8.4";
        d.appVersionCode = 84;
        d.buildType = "release";
        d.instagram = Arrays.asList(new LogExport.TargetApp("com.instagram.android", "300.0", 42),
                new LogExport.TargetApp("com.instagram.lite", " ", 0));
        d.testedInstagram = "301.0";
        d.androidRelease = "14";
        d.sdkInt = 34;
        // Padding is trimmed and the brand capitalized, so " google " becomes "Google" and "
        // panther " appears in parentheses.
        d.manufacturer = " google ";
        d.model = "Pixel 7";
        d.device = " panther ";
        assertEquals("Eclipse 2 log export\n"
                + "Exported: 2023-11-15 07:13:20 +0900\n"
                + "App version: 0.8.4 (84) release\n"
                + "Instagram version: 300.0 (42) [com.instagram.android]; unknown [com.instagram.lite]\n"
                + "Tested Instagram version: 301.0\n"
                + "Android version: 14 (API 34)\n"
                + "Device model: Google Pixel 7 (panther)\n"
                + LogExport.SEPARATOR + "\n", LogExport.header(d, WHEN, PLUS_NINE));
    }

    @Test
    public void headerFallbacks() {
        LogExport.DeviceInfo d = new LogExport.DeviceInfo();
        // A blank name makes the whole app line "unknown" even though a code and build type are
        // set; the unset Android and device fields also print "unknown".
        d.appVersionName = " ";
        d.appVersionCode = 84;
        d.buildType = "debug";
        d.instagram = Collections.emptyList();
        d.testedInstagram = "  ";
        assertEquals("Eclipse 2 log export\n"
                + "Exported: 2023-11-14 22:13:20 +0000\n"
                + "App version: unknown\n"
                + "Instagram version: not installed\n"
                + "Android version: unknown\n"
                + "Device model: unknown\n"
                + LogExport.SEPARATOR + "\n", LogExport.header(d, WHEN, TimeZone.getTimeZone("UTC")));

        // A null build type is left out rather than printed.
        assertEquals("0.1 (3)", LogExport.appVersion(info("0.1", 3, null)));
        assertEquals("not installed", LogExport.instagramVersion(null));
        // An SDK of 0 leaves out the "(API n)" part.
        assertEquals("14", LogExport.androidVersion("14", 0));
        // The brand is not repeated when the model already starts with it.
        assertEquals("Samsung SM-X", LogExport.deviceModel("samsung", " Samsung SM-X ", null));
        // A null model prints "unknown" after the brand, and an empty device adds no parentheses.
        assertEquals("Google unknown", LogExport.deviceModel("google", null, ""));
    }

    private static LogExport.DeviceInfo info(String name, long code, String buildType) {
        LogExport.DeviceInfo d = new LogExport.DeviceInfo();
        d.appVersionName = name;
        d.appVersionCode = code;
        d.buildType = buildType;
        return d;
    }

    @Test
    public void clampEntryCutsLongEntriesOnly() {
        // Keeps the first 5 characters and appends " [truncated]".
        assertEquals("abcde [truncated]", LogExport.clampEntry("abcdefg", 5));
        String fits = "abcde";
        // An entry that fits is returned as the same object, not as a copy.
        assertSame(fits, LogExport.clampEntry(fits, 5));
        assertNull(LogExport.clampEntry(null, 5));
        // Never splits a surrogate pair.
        assertEquals("ab [truncated]", LogExport.clampEntry("ab\uD83D\uDE00cd", 3));
    }
}
