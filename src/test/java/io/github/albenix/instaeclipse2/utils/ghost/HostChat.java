package io.github.albenix.instaeclipse2.utils.ghost;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.instagram.model.direct.DirectThreadKey;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * A made-up chat screen of the host: an activity whose resources know the host's view id names, a
 * thread header with back button and title, and the screen object (tagged on the header's parent)
 * holding the thread key and the account's session, the way the module finds them.
 */
public final class HostChat {
    public static final String HOST = "com.instagram.android";
    private static final Map<String, Integer> IDS = new HashMap<>();

    static {
        IDS.put("direct_thread_header", 0x0f000001);
        IDS.put("header_title", 0x0f000002);
        IDS.put("action_bar_button_back", 0x0f000003);
    }

    /** Named like the host's session class; holds the account's user id. */
    public static final class UserSession extends com.instagram.common.session.UserSession {
        final String userId;
        final String name = "me";

        public UserSession(String userId) {
            this.userId = userId;
        }
    }

    /** The screen object the host tags the chat's views with. */
    public static final class ThreadScreen {
        public DirectThreadKey key;
        public final UserSession session;

        ThreadScreen(String account) {
            session = new UserSession(account);
        }
    }

    /** A message of a chat: its id, its sender's user id and its text. */
    public static final class Message {
        public final String id;
        public final String sender;
        public final String text;

        public Message(String id, String sender, String text) {
            this.id = id;
            this.sender = sender;
            this.text = text;
        }
    }

    public static class HostActivity extends Activity {
        private Resources resources;
        boolean hostPackage;

        @Override public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override public int getIdentifier(String name, String type, String pkg) {
                        Integer id = IDS.get(name);
                        return id != null && "id".equals(type) ? id : super.getIdentifier(name, type, pkg);
                    }
                };
            }
            return resources;
        }

        @Override public String getPackageName() {
            return hostPackage ? HOST : super.getPackageName();
        }
    }

    public final HostActivity activity;
    public final LinearLayout header;
    public final TextView title;
    public final FrameLayout screenView;
    public final ThreadScreen screen;

    /** A resumed host activity showing the chat thread of the account. */
    public HostChat(String account, String thread, String name) {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.hostPackage = true;
        screen = new ThreadScreen(account);
        screenView = new FrameLayout(activity);
        screenView.setTag(screen);
        header = new LinearLayout(activity);
        header.setId(IDS.get("direct_thread_header"));
        ImageView back = new ImageView(activity);
        back.setId(IDS.get("action_bar_button_back"));
        header.addView(back);
        title = new TextView(activity);
        title.setId(IDS.get("header_title"));
        title.setText(name);
        header.addView(title);
        screenView.addView(header);
        activity.setContentView(screenView);
        open(thread);
    }

    /** Shows another thread in the same screen object. */
    public void open(String thread) {
        screen.key = new DirectThreadKey(thread);
    }
}
