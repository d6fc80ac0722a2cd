/*
 * Pins down PrefsMerge.select, which picks the incoming settings to apply over the existing
 * preferences. A setting is taken only if it is a shared kind, differs from the existing value,
 * and has an incoming __igts_ or __applied_ stamp at least as new as the local __ts_ stamp. The
 * result keeps incoming order, and isSharedStamp decides which stamp keys count.
 */
package io.github.albenix.instaeclipse2.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PrefsMergeTest {

    @Test
    public void selectsChangedSettingsInIncomingOrder() {
        Map<String, Object> incoming = new LinkedHashMap<>();
        incoming.put("zeta", true);
        incoming.put("same", 3);
        incoming.put("alpha", "x");
        Map<String, Object> existing = new HashMap<>();
        existing.put("same", 3);
        existing.put("zeta", false);
        Map<String, Object> selected = PrefsMerge.select(incoming, existing);
        // "same" equals its existing value and is skipped. The LinkedHashMap order of incoming is
        // kept, so zeta comes before alpha.
        assertEquals(List.of("zeta", "alpha"), new ArrayList<>(selected.keySet()));
        assertEquals(true, selected.get("zeta"));
        assertEquals("x", selected.get("alpha"));
    }

    @Test
    public void newerLocalEditIsKeptUnlessAStampTiesOrBeatsIt() {
        Map<String, Object> existing = new HashMap<>();
        Map<String, Object> incoming = new LinkedHashMap<>();
        // Every key starts with the local value and a local stamp of 300; only the incoming stamps
        // differ between them.
        for (String key : new String[] {"older", "appliedTie", "sourceTie", "sourceNewer", "intStamp"}) {
            existing.put(key, "local");
            existing.put("__ts_" + key, 300L);
            incoming.put(key, "remote");
        }
        // older: source stamp 200 and applied stamp 250 both trail 300, so the local edit is kept.
        incoming.put("__igts_older", 200L);
        incoming.put("__applied_older", 250L);
        // appliedTie: an applied stamp equal to 300 is enough on its own.
        incoming.put("__applied_appliedTie", 300L);
        // sourceTie ties 300 and sourceNewer's 301 beats it, so both are taken.
        incoming.put("__igts_sourceTie", 300L);
        incoming.put("__igts_sourceNewer", 301L);
        // A stamp that is not a Long reads as 0.
        incoming.put("__igts_intStamp", 999);
        // The local stamp is read from existing, never from incoming.
        incoming.put("__ts_appliedTie", 999L);

        Map<String, Object> selected = PrefsMerge.select(incoming, existing);

        assertEquals(List.of("appliedTie", "sourceTie", "sourceNewer"),
                new ArrayList<>(selected.keySet()));
    }

    @Test
    public void onlySharedSettingsAreTaken() {
        Map<String, Object> incoming = new LinkedHashMap<>();
        // Of all these entries only the boolean flag is taken. The passcode, ie_nonce, both stamp
        // keys, the long, float, set and null values and the null key are all left out.
        incoming.put("lockDirectPasscode", "1234");
        incoming.put("ie_nonce", 7);
        incoming.put("__igts_flag", 5L);
        incoming.put("__ts_flag", "x");
        incoming.put("longValue", 5L);
        incoming.put("floatValue", 1.5f);
        incoming.put("setValue", Collections.singleton("a"));
        incoming.put("nullValue", null);
        incoming.put(null, true);
        incoming.put("flag", false);

        assertEquals(Map.of("flag", false), PrefsMerge.select(incoming, new HashMap<>()));
        // An __applied_ stamp with a Long counts as shared; a __ts_ stamp does not, and an __igts_
        // stamp must hold a Long.
        assertTrue(PrefsMerge.isSharedStamp("__applied_flag", 5L));
        assertFalse(PrefsMerge.isSharedStamp("__ts_flag", 5L));
        assertFalse(PrefsMerge.isSharedStamp("__igts_flag", 5));
    }

    @Test
    public void nullMaps() {
        // A null incoming map gives an empty result.
        assertTrue(PrefsMerge.select(null, Map.of("a", 1)).isEmpty());
        Map<String, Object> incoming = new LinkedHashMap<>();
        incoming.put("a", 1);
        incoming.put("b", "v");
        // Without existing prefs every stamp counts as 0, so every shared setting is taken.
        assertEquals(incoming, PrefsMerge.select(incoming, null));
    }
}
