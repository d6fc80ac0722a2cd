/*
 * Tests CurrentConversation against the fake host chat screen in HostChat. resolve reads the
 * account and thread ids from the screen of the visible chat. revalidate checks a snapshot against
 * what the screen shows now. The helpers pull a thread id from a DirectThreadKey and an account id
 * from a session or from an object that holds one in a field.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.instagram.model.direct.DirectThreadKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentConversationTest {

    /** A thread store as the inbox builder sees it: the session sits in one of its fields. */
    static final class Store {
        /**
         * The session sits in a field of an unrelated class, so accountIdOf must find it by
         * looking through fields, not by the store's type.
         */
        final HostChat.UserSession session;

        Store(String account) {
            session = new HostChat.UserSession(account);
        }
    }

    @Test
    public void resolvesTheOpenChatAndNoticesWhenItChanges() {
        HostChat chat = new HostChat("17", "42", "Ann");
        CurrentConversation.Snapshot snapshot = CurrentConversation.resolve(chat.activity);
        assertEquals("17", snapshot.accountId);
        assertEquals("42", snapshot.threadId);
        // The snapshot stays valid while the screen still shows the same account and thread.
        assertTrue(CurrentConversation.revalidate(chat.activity, snapshot));

        // open swaps the thread key on the same screen object, and revalidate notices the change.
        chat.open("43");
        assertFalse(CurrentConversation.revalidate(chat.activity, snapshot));
        assertEquals("43", CurrentConversation.resolve(chat.activity).threadId);
        // Once the header is hidden, no chat counts as open, and a null snapshot never
        // revalidates.
        chat.header.setVisibility(View.GONE);
        assertNull(CurrentConversation.resolve(chat.activity));
        assertFalse(CurrentConversation.revalidate(chat.activity, null));
    }

    @Test
    public void readsIdsFromKeysAndSessions() {
        assertEquals("42", CurrentConversation.threadIdOfKey(new DirectThreadKey("42")));
        // A key whose id is "0" yields no id, and so does any object that is not a
        // DirectThreadKey.
        assertNull(CurrentConversation.threadIdOfKey(new DirectThreadKey("0")));
        assertNull(CurrentConversation.threadIdOfKey("42"));
        assertNull(CurrentConversation.threadIdOfKey(null));

        assertEquals("17", CurrentConversation.accountIdOf(new Store("17")));
        assertEquals("18", CurrentConversation.accountIdOf(new HostChat.UserSession("18")));
        // A session whose user id is not numeric yields null, as do objects without a session.
        assertNull(CurrentConversation.accountIdOf(new Store("not a user id")));
        assertNull(CurrentConversation.accountIdOf(new Object()));
        assertNull(CurrentConversation.accountIdOf(null));
    }
}
