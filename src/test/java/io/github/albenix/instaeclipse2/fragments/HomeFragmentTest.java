/*
 * Checks how HomeFragment.compat ranks a host version string against the tested one: release
 * number first, then build, with a separate result for alpha builds and for null or unparsable
 * input.
 */
package io.github.albenix.instaeclipse2.fragments;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HomeFragmentTest {
    @Test
    public void compatComparesReleaseThenBuild() {
        String tested = HomeFragment.TESTED_HOST_VERSION;
        assertEquals(HomeFragment.COMPAT_TESTED, HomeFragment.compat("457.0.0.55.73", tested));
        assertEquals(HomeFragment.COMPAT_UNTESTED_BUILD, HomeFragment.compat("457.0.0.12.9", tested));
        assertEquals(HomeFragment.COMPAT_NEWER, HomeFragment.compat("458.0.0.10.1", tested));
        assertEquals(HomeFragment.COMPAT_NEWER_ALPHA, HomeFragment.compat("460.0.0.0.10 alpha", tested));
        // Releases are compared as numbers: 99 comes before 457, although as text it would sort
        // after it.
        assertEquals(HomeFragment.COMPAT_OLDER, HomeFragment.compat("99.0.0.1.2", tested));
        assertEquals(HomeFragment.COMPAT_UNKNOWN, HomeFragment.compat(null, tested));
        assertEquals(HomeFragment.COMPAT_UNKNOWN, HomeFragment.compat("unknown", tested));
    }
}
