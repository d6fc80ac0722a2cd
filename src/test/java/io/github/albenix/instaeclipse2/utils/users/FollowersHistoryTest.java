package io.github.albenix.instaeclipse2.utils.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private static Map<String, String[]> users(String... idNameFull) {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (int i = 0; i < idNameFull.length; i += 3) m.put(idNameFull[i], new String[]{idNameFull[i + 1], idNameFull[i + 2]});
        return m;
    }

    @Test
    public void firstRunThenLostAndGainedAcrossSaves() {
        Context ctx = RuntimeEnvironment.getApplication();
        FollowersHistory.clear(ctx, "42");
        FollowersHistory.State st = FollowersHistory.load(ctx, "42");
        assertEquals(0, st.lastCheck);

        FollowersHistory.Result r = FollowersHistory.apply(st, users("1", "ann", "Ann A", "2", "bob", null), 1000);
        assertTrue(r.first);
        assertEquals(2, r.count);
        assertTrue(r.added.isEmpty());
        FollowersHistory.save(ctx, "42", st);

        st = FollowersHistory.load(ctx, "42");
        assertEquals(1000, st.lastCheck);
        assertNull(st.users.get("2")[1]);
        r = FollowersHistory.apply(st, users("2", "bob", null, "3", "cy", "Cy"), 2000);
        assertFalse(r.first);
        assertEquals(1000, r.previousCheck);
        assertEquals(2, r.added.size());
        FollowersHistory.Event lost = r.added.get(0);
        assertEquals("lost", lost.type);
        assertEquals("ann", lost.username);
        assertEquals("Ann A", lost.fullName);
        assertEquals(2000, lost.ts);
        assertEquals("3", r.added.get(1).id);
        assertFalse("lost".equals(r.added.get(1).type));
        FollowersHistory.save(ctx, "42", st);

        // Newest events first; each account keeps its own history.
        FollowersHistory.apply(st, users("3", "cy", "Cy"), 3000);
        FollowersHistory.save(ctx, "42", st);
        st = FollowersHistory.load(ctx, "42");
        assertEquals("bob", st.events.get(0).username);
        assertEquals(3, st.events.size());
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
            out.write("{\"lastCheck\":5,\"users\":[".getBytes());
        }
        FollowersHistory.State st = FollowersHistory.load(ctx, "7");
        assertEquals(0, st.lastCheck);
        assertTrue(st.users.isEmpty() && st.events.isEmpty());
        // An id with path characters stays inside the history folder.
        FollowersHistory.apply(st, users("1", "a", "A"), 9);
        FollowersHistory.save(ctx, "../../x", st);
        assertTrue(new File(dir, "______x.json").isFile());
        assertEquals(9, FollowersHistory.load(ctx, "../../x").lastCheck);
    }
}
