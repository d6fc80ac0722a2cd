/*
 * Hidden chats are stored per account and keep a trimmed title. ThreadNames.resolve picks a chat's
 * name from the read-receipt whitelist first and from the hidden list second. Both lists are
 * persistent shared state, so each test removes what it adds.
 */
package io.github.albenix.instaeclipse2.utils.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HiddenThreads, ReadReceiptWhitelist and the names ThreadNames reads from them. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    @Test
    public void hiddenChatsArePerAccountAndKeepTheirTitle() {
        // The title is stored trimmed, so " Ann " later resolves to "Ann".
        assertTrue(HiddenThreads.setHidden("17", "42", " Ann ", true).success);
        assertTrue(HiddenThreads.isHidden("17", "42"));
        assertFalse(HiddenThreads.isHidden("18", "42"));
        assertEquals(Collections.singletonList("42"), HiddenThreads.all("17"));
        assertTrue(HiddenThreads.all("18").isEmpty());
        // Resolving needs only the thread id, so a title stored under account 17 is found without
        // naming the account.
        assertEquals("Ann", ThreadNames.resolve("42"));

        assertTrue(HiddenThreads.setHidden("17", "42", "", false).success);
        assertFalse(HiddenThreads.isHidden("17", "42"));
        // Unhiding drops the stored title as well, so the name no longer resolves.
        assertNull(ThreadNames.resolve("42"));
        // Ids the host never uses are refused instead of stored.
        assertFalse(HiddenThreads.setHidden("17", "0", "x", true).success);
        assertFalse(HiddenThreads.setHidden(null, "42", "x", true).success);
    }

    @Test
    public void readReceiptListNamesTheChatFirst() {
        HiddenThreads.setHidden("17", "43", "Old name", true);
        // Once the chat is on both lists, the whitelist's name takes precedence over the
        // hidden-chat title.
        assertTrue(ReadReceiptWhitelist.set("43", "New name", true));
        assertTrue(ReadReceiptWhitelist.isListed("43"));
        assertEquals("New name", ThreadNames.resolve("43"));
        assertTrue(ReadReceiptWhitelist.set("43", "New name", false));
        assertFalse(ReadReceiptWhitelist.isListed("43"));
        // Removing the chat from the whitelist falls back to the title still held by the hidden
        // list.
        assertEquals("Old name", ThreadNames.resolve("43"));
        // A non-numeric thread id is refused, and set reports that as false.
        assertFalse(ReadReceiptWhitelist.set("x", "t", true));
        assertNull(ThreadNames.resolve(null));
        // This cleans up the hidden entry so state does not carry into other tests.
        HiddenThreads.setHidden("17", "43", "", false);
    }
}
