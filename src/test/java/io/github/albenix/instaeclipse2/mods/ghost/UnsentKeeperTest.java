/*
 * Checks that messages the other side unsends are kept and shown for the thread newest first, and
 * that a kept copy can be removed. A stub store's removeMessage stands in for the host's realtime
 * unsend and is registered in DexKitCache together with the message class name; each removal runs
 * through callHooked so the hook sees it. The kept list is then opened with
 * DialogUtils.showThreadUnsent and read and tapped through DialogRows.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.instagram.model.direct.DirectThreadKey;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.dialog.DialogUtils;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ghost.HostChat;
import io.github.albenix.instaeclipse2.utils.ghost.HostChat.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "View deleted messages": what the other side unsends is kept and listed newest first. */
@RunWith(RobolectricTestRunner.class)
public class UnsentKeeperTest {

    /** The host's thread store; the realtime unsend removes the message by id. */
    public static final class Store {
        /**
         * Account 17 is the user, so the message from 17 counts as the user's own.
         */
        final HostChat.UserSession session = new HostChat.UserSession("17");
        /**
         * Two messages from 99, the other side, and one from 17, the user.
         */
        final List<Message> messages = new ArrayList<>(Arrays.asList(new Message("1001", "99", "see you at 8"),
                new Message("1002", "99", "forget it"), new Message("1003", "17", "ok")));

        public void removeMessage(DirectThreadKey key, String id) {
            messages.removeIf(m -> m.id.equals(id));
        }
    }

    @Test
    public void keepsWhatTheOtherSideUnsendsAndListsItNewestFirst() throws Throwable {
        FeatureFlags.keepUnsentMessages = true;
        Application app = RuntimeEnvironment.getApplication();
        Method remove = Store.class.getMethod("removeMessage", DirectThreadKey.class, String.class);
        DexKitCache.init(app);
        // The hook gets the message class by this saved name.
        DexKitCache.saveString("UnsentKeeper_message", Message.class.getName());
        DexKitCache.saveMethods("UnsentKeeper_remove", Collections.singletonList(remove));
        UnsentKeeper.install(null, getClass().getClassLoader());

        Store store = new Store();
        for (String id : new String[] {"1001", "1002", "1003"}) {
            // Each removal goes through the hook; the empty store below shows the host's removal
            // still runs.
            XposedBridge.callHooked(remove, store, new DirectThreadKey("42"), id);
        }
        assertTrue(store.messages.isEmpty());
        HostChat chat = new HostChat("17", "42", "Ann");
        // Lists what was kept for thread 42, the key passed to each removal.
        DialogUtils.showThreadUnsent(chat.activity, "42");
        List<String> rows = DialogRows.texts();
        // The user's own unsent message is not kept.
        assertTrue(rows.toString(), rows.indexOf("forget it") >= 0
                && rows.indexOf("forget it") < rows.indexOf("see you at 8") && !rows.contains("ok"));

        // Opens the actions of the older kept message, then removes its copy.
        DialogRows.pick("see you at 8");
        DialogRows.pick(app.getString(R.string.ie_unsent_remove_copy));
        assertEquals(app.getString(R.string.ie_unsent_copy_removed), ShadowToast.getTextOfLatestToast());
        // One kept message is left, "forget it".
        assertEquals(1, UnsentKeeper.kept("42").size());
        FeatureFlags.keepUnsentMessages = false;
    }
}
