/*
 * Checks hiding a chat from the inbox through a long press on the chat title, and unhiding it the
 * same way. A stub inbox method stands in for the host's summary list builder and is registered in
 * DexKitCache under the hook's key; the hooked result shows which summaries are left.
 * longPressTitle lets the module set up the open chat's title through the hooked onPostResume,
 * long-presses it and picks a row from the dialog that opens.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.instagram.model.direct.DirectThreadKey;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ghost.HostChat;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HideChatsTest {

    /** The host's inbox builder: the thread summaries of its account. */
    public static final class Inbox {
        /**
         * Account 17, the same user the HostChat below is opened for, so the hidden state applies
         * to this inbox.
         */
        final HostChat.UserSession session = new HostChat.UserSession("17");
        /**
         * Each summary carries a DirectThreadKey, which the hook matches against the hidden thread
         * ids.
         */
        final List<Object> rows = Arrays.asList(new Summary("42"), new Summary("43"));

        public List<Object> sortedThreadSummaries() {
            return rows;
        }
    }

    static final class Summary {
        final DirectThreadKey key;

        Summary(String thread) {
            key = new DirectThreadKey(thread);
        }
    }

    @Test
    public void hidesAChatFromTheTitleLongPressAndUnhidesItAgain() throws Throwable {
        FeatureFlags.hideSpecificChats = true;
        Application app = RuntimeEnvironment.getApplication();
        Method build = Inbox.class.getMethod("sortedThreadSummaries");
        DexKitCache.init(app);
        DexKitCache.saveMethods("HideChats_inbox_account_v3", Collections.singletonList(build));
        HideChatsHook.install(null, getClass().getClassLoader());
        Inbox inbox = new Inbox();
        // With nothing hidden the hook hands back the host's own list, the very same object.
        assertSame(inbox.rows, XposedBridge.callHooked(build, inbox));

        longPressTitle(new HostChat("17", "42", "Ann"), app.getString(R.string.ie_hide_this_chat));
        assertEquals(app.getString(R.string.ig_hide_chat_hidden), ShadowToast.getTextOfLatestToast());
        List<?> shown = (List<?>) XposedBridge.callHooked(build, inbox);
        // Thread 42 was hidden, so only the summary of 43 remains.
        assertEquals(Collections.singletonList(inbox.rows.get(1)), shown);

        longPressTitle(new HostChat("17", "42", "Ann"), app.getString(R.string.ie_unhide_this_chat));
        assertEquals(app.getString(R.string.ig_hide_chat_unhidden), ShadowToast.getTextOfLatestToast());
        // After unhiding, the host's list passes through untouched once more.
        assertSame(inbox.rows, XposedBridge.callHooked(build, inbox));
        FeatureFlags.hideSpecificChats = false;
    }

    private static void longPressTitle(HostChat chat, String row) throws Throwable {
        // The module readies the open chat's title in this hook, so it has to run before the long
        // press.
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onPostResume"), chat.activity);
        assertTrue(chat.title.isLongClickable());
        // True means the long press was handled, by opening the hide or unhide dialog.
        assertEquals(true, XposedBridge.callHooked(View.class.getDeclaredMethod("performLongClick"), chat.title));
        DialogRows.pick(row);
    }
}
