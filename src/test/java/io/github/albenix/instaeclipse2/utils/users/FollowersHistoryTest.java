/*
 * Exercises FollowersHistory, which keeps one saved state per account id. apply folds a snapshot
 * of followers (id mapped to username and full name) into a State with a check time, save and load
 * carry it through the app's files folder, and clear drops it. The tests check that state survives
 * a reload in order, that accounts don't share storage, and that a damaged file loads as empty.
 */
package io.github.albenix.instaeclipse2.utils.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FollowersHistoryTest {

    /**
     * Builds a snapshot from flat triples of id, username and full name, keeping their order; a
     * count not divisible by three runs past the array end.
     */
    private static Map<String, String[]> users(String... idNameFull) {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (int i = 0; i < idNameFull.length; i += 3) m.put(idNameFull[i], new String[]{idNameFull[i + 1], idNameFull[i + 2]});
        return m;
    }

    @Test
    public void saveKeepsEachAccountsStateWithNewestEventsFirst() {
        Context ctx = RuntimeEnvironment.getApplication();
        FollowersHistory.State st = FollowersHistory.load(ctx, "42");
        FollowersHistory.apply(st, users("1", "ann", "Ann A", "2", "bob", null), 1000);
        FollowersHistory.apply(st, users("2", "bob", null), 2000);
        FollowersHistory.apply(st, users("3", "cy", "Cy"), 3000);
        FollowersHistory.save(ctx, "42", st);

        // Reloading from disk, rather than reusing st, is what proves save wrote every field;
        // events come back newest first, so bob's entry stamped 3000 leads the list.
        st = FollowersHistory.load(ctx, "42");
        assertEquals(3000, st.lastCheck);
        assertEquals("Cy", st.users.get("3")[1]);
        assertEquals("bob", st.events.get(0).username);
        assertNull(st.events.get(0).fullName);
        assertEquals(3000, st.events.get(0).ts);
        assertEquals("Ann A", st.events.get(2).fullName);
        // An id that was never saved loads as a fresh state with lastCheck 0.
        assertEquals(0, FollowersHistory.load(ctx, "43").lastCheck);

        FollowersHistory.clear(ctx, "42");
        assertEquals(0, FollowersHistory.load(ctx, "42").lastCheck);
    }

    @Test
    public void damagedOrOddlyNamedStorageReadsAsEmpty() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getFilesDir(), "ie_followers_history");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "7.json"))) {
            // Truncated JSON: load must swallow the parse failure and return an empty state.
            out.write("{\"lastCheck\":5,\"users\":[".getBytes());
        }
        FollowersHistory.State st = FollowersHistory.load(ctx, "7");
        assertEquals(0, st.lastCheck);
        assertTrue(st.users.isEmpty() && st.events.isEmpty());
        // An id with path characters stays inside the history folder.
        FollowersHistory.apply(st, users("1", "a", "A"), 9);
        FollowersHistory.save(ctx, "../../x", st);
        // Each of the six dots and slashes in "../../x" becomes an underscore, giving
        // "______x.json".
        assertTrue(new File(dir, "______x.json").isFile());
        assertEquals(9, FollowersHistory.load(ctx, "../../x").lastCheck);
    }
}
