/*
 * Checks the bulk unsend flow from a chat: the hook only repeats an unsend once it has seen the
 * host do one, then lists the user's own messages in a dialog and unsends the checked ones. The
 * test plays the host's side itself: it registers its own unsend method in DexKitCache, hands the
 * module the thread's messages through onLookup, and taps the dialog through DialogRows. Results
 * are read from the UNSENT log and the latest toast.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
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

@RunWith(RobolectricTestRunner.class)
public class BulkUnsendTest {

    /** What the host's message lookups get: the open chat's messages. */
    static final class ThreadMessages {
        /**
         * Three messages carry 17, the user id the chat is opened with, and one carries 99; the
         * dialog must list only the three.
         */
        final List<Message> items = Arrays.asList(new Message("1", "17", "one"),
                new Message("2", "99", "theirs"), new Message("3", "17", "three"), new Message("4", "17", "four"));
    }

    /**
     * Each call appends "id:text" in call order; it is static and never cleared, so it holds
     * everything unsent in this test run.
     */
    static final List<String> UNSENT = new ArrayList<>();

    /** The host's unsend call: the message and its id. */
    public static void unsend(Message message, String id) {
        UNSENT.add(id + ":" + message.text);
    }

    @Test
    public void listsTheUsersMessagesAndUnsendsTheCheckedOnes() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        Method unsend = BulkUnsendTest.class.getMethod("unsend", Message.class, String.class);
        DexKitCache.init(app);
        DexKitCache.saveMethods("BulkUnsend_unsend", Collections.singletonList(unsend));
        BulkUnsend.install(null, getClass().getClassLoader(), Message.class);
        assertTrue(BulkUnsend.ready());
        ThreadMessages thread = new ThreadMessages();
        // Gives the module the open chat's messages, the list show() draws its rows from.
        BulkUnsend.onLookup(thread);
        HostChat chat = new HostChat("17", "45", "Cy");

        // Before the user has unsent one message the host's way there is nothing to repeat.
        BulkUnsend.show(chat.activity, thread.items.get(2));
        // No host unsend has been seen yet, so show() only toasts that the action is unavailable.
        assertEquals(app.getString(R.string.ig_bulk_unsend_unavailable), ShadowToast.getTextOfLatestToast());

        // The host-way unsend of message 4 is what the hook learns to repeat; it also lands first
        // in UNSENT as "4:four".
        XposedBridge.callHooked(unsend, null, thread.items.get(3), "4");
        BulkUnsend.show(chat.activity, thread.items.get(2));
        List<String> rows = DialogRows.texts();
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("one", "three", "four")));
        assertFalse(rows.contains("theirs"));
        // The menu was opened on message 3, and the result below counts it as checked along with
        // the picked "one".
        DialogRows.pick("one");
        DialogRows.pick(app.getString(R.string.ig_bulk_unsend_go));
        // Messages 1 and 3 go out in list order after the earlier "4:four", and the done toast
        // counts 2.
        assertEquals(Arrays.asList("4:four", "1:one", "3:three"), UNSENT);
        assertEquals(app.getString(R.string.ig_bulk_unsend_done, 2), ShadowToast.getTextOfLatestToast());
    }
}
