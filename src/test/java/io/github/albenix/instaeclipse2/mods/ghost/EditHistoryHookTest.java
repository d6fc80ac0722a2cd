/*
 * Checks that an edit hook keeps a message's text from before each edit and serves it through the
 * host's edit history getter. The test stands in for the host with a Message class whose merge
 * copies the edit's text and whose history is always empty, and a Parcelable creator that reads
 * entries as the host's history class would. Merges run through callHooked; the history result
 * shows what the hook recorded.
 */
package io.github.albenix.instaeclipse2.mods.ghost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import de.robv.android.xposed.XposedBridge;

import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditHistoryHookTest {

    /** A host message: an edit is merged into it; its own history list stays empty. */
    public static final class Message {
        /**
         * A fixed id lets the hook key the recorded texts to this message.
         */
        final String id = "1001";
        String text;

        Message(String text) {
            this.text = text;
        }

        public synchronized void merge(Object session, Message edit, Object extra) {
            text = edit.text;
        }

        public List<Object> editHistory() {
            // A new empty list on every call, so any entry in the hooked result comes from the
            // hook.
            return new ArrayList<>();
        }
    }

    /** Reads an entry the way the host's history class does: text, then time in microseconds. */
    private static final Parcelable.Creator<String[]> ENTRY = new Parcelable.Creator<String[]>() {
        @Override public String[] createFromParcel(Parcel p) {
            // Only whether the time is above zero is kept, so the test sees that a time was
            // written without depending on the clock.
            return new String[] {p.readString(), p.readLong() > 0 ? "timed" : "untimed"};
        }

        @Override public String[][] newArray(int size) {
            return new String[size][];
        }
    };

    @Test
    public void keepsThePreviousTextOfAnEditedMessage() throws Throwable {
        Method merge = Message.class.getMethod("merge", Object.class, Message.class, Object.class);
        Method history = Message.class.getMethod("editHistory");
        // The hook is given the entry creator, the message class and both methods directly, with
        // no DexKit lookup.
        EditHistoryHook.hook(ENTRY, Message.class, merge, history);
        FeatureFlags.keepEditHistory = true;
        Message message = new Message("see you at 8");
        XposedBridge.callHooked(merge, message, null, new Message("see you at 9"), null);
        // A merge that changes no text records nothing.
        XposedBridge.callHooked(merge, message, null, new Message("see you at 9"), null);
        List<?> entries = (List<?>) XposedBridge.callHooked(history, message);
        assertEquals(1, entries.size());
        assertArrayEquals(new String[] {"see you at 8", "timed"}, (String[]) entries.get(0));

        FeatureFlags.keepEditHistory = false;
        // With the flag off the host's empty list comes back, even though an entry was recorded.
        assertTrue(((List<?>) XposedBridge.callHooked(history, message)).isEmpty());
    }
}
