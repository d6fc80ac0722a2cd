/*
 * Checks that SettingsRestore.parse turns backup JSON into a map of preference updates, keeping
 * only entries whose key and value type the module accepts. Every kept pair must also pass
 * ModuleReplies.isPreferenceUpdate under the action SettingsRestore.actionFor picks for its value.
 */
package io.github.albenix.instaeclipse2.utils.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.github.albenix.instaeclipse2.utils.ipc.ModuleReplies;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsRestoreTest {

    @Test
    public void parsesABackupIntoUpdatesTheModuleAccepts() {
        Map<String, Object> parsed = SettingsRestore.parse("{\"version\":3,\"settings\":{\"likeUndo\":true,"
                + "\"downloaderQualityMaxShortSide\":1e3,\"exactTimestampFormat\":\"HH:mm\",\"downloaderCustomPath\":\"/x\","
                + "\"storyLinks\":\"yes\",\"unknownKey\":true,\"hideNotesTray\":[true],\"spoofLat\":52.5}}");
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("likeUndo", true);
        // The JSON number 1e3 comes back as the Integer 1000, while spoofLat's 52.5 comes back as
        // the String "52.5". The string storyLinks, the array hideNotesTray, unknownKey and
        // downloaderCustomPath are all absent, so parse dropped them.
        expected.put("downloaderQualityMaxShortSide", 1000);
        expected.put("exactTimestampFormat", "HH:mm");
        expected.put("spoofLat", "52.5");
        assertEquals(expected, parsed);
        for (Map.Entry<String, Object> e : parsed.entrySet()) {
            // The key is the failure message, so a rejected pair names itself.
            assertTrue(e.getKey(), ModuleReplies.isPreferenceUpdate(SettingsRestore.actionFor(e.getValue()), e.getKey(), e.getValue()));
        }
        // A bare settings map restores too; anything but an object is refused.
        assertEquals(Map.of("likeUndo", false), SettingsRestore.parse("{\"likeUndo\":false}"));
        // null, an empty string, a JSON array and truncated JSON all throw rather than giving an
        // empty map.
        for (String bad : new String[]{null, "", "[1]", "{"}) {
            assertThrows(IllegalArgumentException.class, () -> SettingsRestore.parse(bad));
        }
    }
}
