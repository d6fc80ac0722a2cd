/*
 * Checks the boundary of LegacyModuleCheck.isActive using plain millisecond values, with no
 * Android runtime involved.
 */
package io.github.albenix.instaeclipse2.Xposed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LegacyModuleCheckTest {

    @Test
    public void onlyALogWrittenDuringThisProcessCounts() {
        assertTrue(LegacyModuleCheck.isActive(true, 98_000L, 100_000L));
        // Stamps from 2,000 ms before the third argument onward count, so 97,999 against 100,000
        // is one millisecond too early; a false first argument or a zero stamp never counts.
        assertFalse(LegacyModuleCheck.isActive(true, 97_999L, 100_000L));
        assertFalse(LegacyModuleCheck.isActive(false, 150_000L, 100_000L));
        assertFalse(LegacyModuleCheck.isActive(true, 0L, 1_000L));
    }
}
