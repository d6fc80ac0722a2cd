/*
 * Tests ExtrasFeatures, the name-keyed view of feature flags. Every entry in ALL is switched on
 * and off through set and read back through get. The test also checks that "airplaneMode" writes
 * FeatureFlags.airplaneMode directly, and that an unknown name is ignored on write, reads as false
 * and has no entry.
 */
package io.github.albenix.instaeclipse2.utils.feature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasFeaturesTest {

    @Test
    public void everyRowReadsAndWritesItsFeatureFlag() {
        // Each row is left false afterwards, so the loop does not leak enabled flags into other
        // tests.
        for (ExtrasFeatures.Entry e : ExtrasFeatures.ALL) {
            ExtrasFeatures.set(e.flag, true);
            assertTrue(e.flag, ExtrasFeatures.get(e.flag));
            ExtrasFeatures.set(e.flag, false);
            assertFalse(e.flag, ExtrasFeatures.get(e.flag));
        }
        ExtrasFeatures.set("airplaneMode", true);
        assertTrue(FeatureFlags.airplaneMode);
        // The flag is a static field, so it is reset by hand.
        FeatureFlags.airplaneMode = false;
        // Unknown names read as off and are not written.
        ExtrasFeatures.set("noSuchFlag", true);
        assertFalse(ExtrasFeatures.get("noSuchFlag"));
        assertNull(ExtrasFeatures.entry("noSuchFlag"));
    }
}
