/*
 * Checks the per-chat read receipt row: opening a chat adds a menu view to its header, and its
 * dialog adds or removes the open thread in ReadReceiptWhitelist. The test installs the hook, runs
 * the hooked onPostResume on a HostChat, then idles the main looper so posted work adds the menu
 * view. Each pick is checked through the whitelist and the latest toast.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.ghost.HostChat;
import io.github.albenix.instaeclipse2.utils.ghost.ReadReceiptWhitelist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadReceiptChatHookTest {

    @Test
    public void theChatMenuRowTogglesReadReceiptsForTheOpenChat() throws Throwable {
        FeatureFlags.readReceiptChats = true;
        Application app = RuntimeEnvironment.getApplication();
        new ReadReceiptChatHook().install(getClass().getClassLoader());
        HostChat chat = new HostChat("17", "44", "Bea");
        // Opening the chat: the thread tracker sees the header and the row is added to the menu.
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onPostResume"), chat.activity);
        // Work posted during onPostResume only runs once the main looper is idled; before that the
        // tagged view may not be there.
        shadowOf(Looper.getMainLooper()).idle();
        // The header menu view is found by the tag ThreadHeaderMenu uses.
        View menu = chat.activity.getWindow().getDecorView().findViewWithTag(ThreadHeaderMenu.TAG);

        menu.performClick();
        // Adds the open thread 44 to the whitelist.
        DialogRows.pick(app.getString(R.string.ig_read_receipt_chat_on));
        assertTrue(ReadReceiptWhitelist.isListed("44"));
        assertEquals(app.getString(R.string.ig_toast_read_receipt_on), ShadowToast.getTextOfLatestToast());

        // The same menu view opens the dialog again, now offering the off row.
        menu.performClick();
        DialogRows.pick(app.getString(R.string.ig_read_receipt_chat_off));
        assertFalse(ReadReceiptWhitelist.isListed("44"));
        assertEquals(app.getString(R.string.ig_toast_read_receipt_off), ShadowToast.getTextOfLatestToast());
        FeatureFlags.readReceiptChats = false;
    }
}
