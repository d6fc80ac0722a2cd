/*
 * Robolectric tests for UI hooks that hide, relabel or add views in host screens. Each test calls
 * HostScreen.open with the host resource names its hook needs. HostScreen.add then puts a view
 * under a parent with the id made from one of those names, or with no id when the name is null.
 * Some tests install a hook and run the hooked host method through XposedBridge.callHooked. Others
 * call a hook's members by name with HostScreen.call, setting up what a DexKit search would
 * normally find. The FeatureFlags switches are static, so each test turns on only its own switches
 * and flagsOff clears them all afterwards.
 */
package io.github.albenix.instaeclipse2.mods.ui;

import static io.github.albenix.instaeclipse2.mods.HostScreen.add;
import static io.github.albenix.instaeclipse2.mods.HostScreen.call;
import static io.github.albenix.instaeclipse2.mods.HostScreen.open;
import static io.github.albenix.instaeclipse2.mods.HostScreen.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.instagram.common.session.UserSession;
import com.instagram.profile.fragment.UserDetailFragment;
import com.instagram.user.model.User;

import de.robv.android.xposed.XposedBridge;

import instagram.features.direct.fragment.sharesheet.DirectShareSheetFragment;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.mods.HostScreen;
import io.github.albenix.instaeclipse2.mods.HostScreen.HostActivity;
import io.github.albenix.instaeclipse2.utils.core.DexKitCache;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiHooksTest {

    @After
    public void flagsOff() {
        // Covers every switch these tests turn on, plus savedOnProfile, so one test's switches
        // never reach the next.
        FeatureFlags.hideThreadsButton = FeatureFlags.hideDmBlend = FeatureFlags.hideShareCreateGroup = false;
        FeatureFlags.fancyBioFont = FeatureFlags.savedOnProfile = FeatureFlags.hideNotesTray = false;
        FeatureFlags.profileFollowsYouLabel = false;
    }

    /**
     * Adds an image button marked only by its content description, like the host's header buttons.
     */
    private static View button(ViewGroup bar, String description) {
        View b = new ImageView(bar.getContext());
        b.setContentDescription(description);
        bar.addView(b);
        return b;
    }

    @Test
    public void threadsAndBlendHeaderButtonsAreHidden() throws Throwable {
        HostActivity a = open("id/right_action_bar_buttons", "id/header_right_buttons");
        FrameLayout root = new FrameLayout(a);
        ViewGroup profile = add(root, new LinearLayout(a), a, "right_action_bar_buttons");
        ViewGroup direct = add(root, new LinearLayout(a), a, "header_right_buttons");
        View threads = button(profile, "Open Threads"), menu = button(profile, "Options");
        View blend = button(direct, "Blend with friends"), compose = button(direct, "New message");
        // "Your Blend" also contains the word Blend but must stay visible, so the hook cannot be
        // matching on that word alone.
        View notBlend = button(direct, "Your Blend");
        a.setContentView(root);
        FeatureFlags.hideThreadsButton = FeatureFlags.hideDmBlend = true;
        new HideHeaderButtonsHook().install(getClass().getClassLoader());
        // The hiding happens on the hooked onResume, after the layout is already in place.
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onResume"), a);
        assertEquals(View.GONE, threads.getVisibility());
        assertEquals(View.GONE, blend.getVisibility());
        for (View v : new View[]{menu, compose, notBlend}) assertEquals(View.VISIBLE, v.getVisibility());
    }

    @Test
    public void shareSheetCreateGroupButtonsAreCleanedUp() throws Throwable {
        HostActivity a = open("id/direct_private_share_create_group_button", "id/direct_send_to_group_button_vertical");
        FrameLayout sheet = new FrameLayout(a);
        View create = add(sheet, new TextView(a), a, "direct_private_share_create_group_button");
        View group = add(sheet, new TextView(a), a, "direct_send_to_group_button_vertical");
        View send = add(sheet, new TextView(a), a, null);
        FeatureFlags.hideShareCreateGroup = true;
        new ShareSheetCleanupHook().install(getClass().getClassLoader());
        // onViewCreated runs on a new fragment with this sheet as its view, so the hook works on
        // the views it is given.
        XposedBridge.callHooked(DirectShareSheetFragment.class.getMethod("onViewCreated", View.class, Bundle.class),
                new DirectShareSheetFragment(), sheet, null);
        assertEquals(View.GONE, create.getVisibility());
        assertEquals(View.GONE, group.getVisibility());
        // A view without one of the two ids stays visible.
        assertEquals(View.VISIBLE, send.getVisibility());
    }

    @Test
    public void fancyBioFontConvertsTypedText() throws Exception {
        HostActivity a = open("id/bio", "id/form_field_second_right_add_on_button_card",
                "id/form_field_second_right_add_on_button_text");
        LinearLayout bio = new LinearLayout(a);
        bio.setId(HostScreen.id(a, "id/bio"));
        EditText input = add(bio, new EditText(a), a, null);
        FrameLayout card = add(bio, new FrameLayout(a), a, "form_field_second_right_add_on_button_card");
        ImageView icon = add(card, new ImageView(a), a, null);
        TextView label = add(card, new TextView(a), a, "form_field_second_right_add_on_button_text");
        label.setText("Add");
        a.setContentView(bio);
        FeatureFlags.fancyBioFont = true;
        FancyBioFontHook.watchActivity(a);
        // A single global layout pass is enough for the hook to rewire the card: the label becomes
        // "Fancy font" and the icon is hidden.
        a.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("Fancy font", label.getText().toString());
        assertEquals(View.GONE, icon.getVisibility());

        card.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((View) text(picker.getWindow().getDecorView(), "𝐀𝐛𝐜 𝟏𝟐𝟑").getParent()).performClick();
        assertEquals("Fancy font: Bold", label.getText().toString());
        input.getText().append("Hi 5!");
        // Typed text is converted as it is appended: letters and digits become bold, while the
        // space and "!" stay as they are.
        assertEquals("𝐇𝐢 𝟓!", input.getText().toString());

        // Without a label id, a card already wired is left alone on later layout passes.
        call(FancyBioFontHook.class, "labelId", 0);
        // The icon is shown again on purpose. If the later layout pass redid the wiring, it would
        // hide the icon again.
        icon.setVisibility(View.VISIBLE);
        a.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        // Restores the real label id so later code sees the value the hook found.
        call(FancyBioFontHook.class, "labelId", HostScreen.id(a, "id/form_field_second_right_add_on_button_text"));
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    /** Made-up Saved screen factory and navigator, with the shapes SavedOnProfileHook finds. */
    static final List<Object> OPENED = new ArrayList<>();

    /**
     * The result includes the session's hash, so the assertion can show which session the hook
     * passed in.
     */
    static Object savedFragment(UserSession s, String a, boolean b, boolean c) {
        return "saved of " + s.hashCode();
    }

    /**
     * Records the fragment and then the host activity, in that order, for the final assertion.
     */
    static void navigate(Object fragment, Activity host, UserSession s) {
        OPENED.add(fragment);
        OPENED.add(host);
    }

    /**
     * Holds a session the hook must find on the profile object; its hash appears in the fragment
     * name checked below.
     */
    static final class ProfileFragment {
        final Object session = new UserSession();
    }

    @Test
    public void savedOpensFromTheProfileBar() throws Exception {
        HostActivity a = open("id/profile_header_create_button", "id/right_action_bar_buttons",
                "drawable/instagram_save_outline_24", R.drawable.ic_ui_expand_more);
        FrameLayout root = new FrameLayout(a);
        add(root, new TextView(a), a, "profile_header_create_button");
        ViewGroup bar = add(root, new LinearLayout(a), a, "right_action_bar_buttons");
        button(bar, "Options");
        a.setContentView(root);
        // factory and navigator are set directly to the two local methods, so no search is needed.
        call(SavedOnProfileHook.class, "factory", getClass().getDeclaredMethod("savedFragment",
                UserSession.class, String.class, boolean.class, boolean.class));
        call(SavedOnProfileHook.class, "navigator", getClass().getDeclaredMethod("navigate",
                Object.class, Activity.class, UserSession.class));
        ProfileFragment profile = new ProfileFragment();
        call(SavedOnProfileHook.class, "inject", profile, root);
        // A second inject must not add a second button: the bar ends with Options plus one Saved
        // button, two children in all.
        call(SavedOnProfileHook.class, "inject", profile, root);

        assertEquals(2, bar.getChildCount());
        // Saved is placed at index 0, before the existing Options button.
        View saved = bar.getChildAt(0);
        assertEquals("Saved", saved.getContentDescription());
        saved.performClick();
        assertEquals(List.of("saved of " + profile.session.hashCode(), a), OPENED);
    }

    @Test
    public void notesTrayStaysCollapsed() throws Exception {
        HostActivity a = open();
        FrameLayout inbox = new FrameLayout(a);
        View tray = new View(a);
        inbox.addView(tray, new FrameLayout.LayoutParams(-1, 200));
        a.setContentView(inbox);
        FeatureFlags.hideNotesTray = true;
        // Collapsing means both GONE and a height of 0, so the row takes no space even if it is
        // shown again.
        call(HideNotesTrayHook.class, "keepCollapsed", tray);
        assertEquals(View.GONE, tray.getVisibility());
        assertEquals(0, tray.getLayoutParams().height);
        // The host rebinds the row: it is collapsed again after the next layout.
        tray.setVisibility(View.VISIBLE);
        // A new layout pass, like the one that follows a host rebind. Idling the main looper lets
        // the re-collapse the hook queued run.
        tray.layout(0, 0, 100, 200);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tray.getVisibility());
    }
    @Test
    public void profilesShowWhetherTheUserFollowsYou() throws Throwable {
        HostActivity a = open("id/profile_header_full_name");
        FrameLayout header = new FrameLayout(a);
        TextView name = add(header, new TextView(a), a, "profile_header_full_name");
        name.setText("Ann");
        a.setContentView(header);
        DexKitCache.init(a);
        Method updated = UserDetailFragment.class.getMethod("onUserUpdated");
        DexKitCache.saveMethod("FollowsYou_onUserUpdated", updated);
        DexKitCache.saveMethod("FollowsYou_followedBy", User.class.getMethod("followedBy"));
        new ProfileFollowsYouHook().install(null, getClass().getClassLoader());
        // The user model's followed_by field is read through the method saved as
        // FollowsYou_followedBy.
        UserDetailFragment profile = new UserDetailFragment(header, (User) new User("7").put("followed_by", true));
        FeatureFlags.profileFollowsYouLabel = true;
        XposedBridge.callHooked(updated, profile);
        // Running the hook twice still gives a single suffix, so the hook does not stack labels.
        XposedBridge.callHooked(updated, profile);
        assertEquals("Ann · Follows you", name.getText().toString());

        // Both the name and followed_by change before the next update. The suffix is built from
        // the current text, so "Bob" gets the new label.
        name.setText("Bob");
        profile.model.user.put("followed_by", false);
        XposedBridge.callHooked(updated, profile);
        assertEquals("Bob · Doesn't follow you", name.getText().toString());
    }

    /** Made-up story viewer list adapter; rebuild() redraws the rows. */
    public static final class ViewerAdapter extends ArrayAdapter<Object> {
        /**
         * Counts rebuild calls, so the test can see how often the search box asks the list to
         * redraw.
         */
        int rebuilds;

        ViewerAdapter(Activity a) {
            super(a, 0);
        }

        public void rebuild() {
            rebuilds++;
        }
    }

    static final class ViewerRecord {
        /**
         * The viewer the username lookup below must reach, named "bob".
         */
        final User viewer = User.named("bob");
    }

    @Test
    public void storyViewersGetASearchBox() throws Throwable {
        HostActivity a = open();
        // The resumed activity is tracked because the search box is added to the current
        // activity's screen.
        UIHookManager.startTracking(getClass().getClassLoader());
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onResume"), a);
        LinearLayout sheet = new LinearLayout(a);
        ListView viewers = new ListView(a);
        ViewerAdapter adapter = new ViewerAdapter(a);
        viewers.setAdapter(adapter);
        sheet.addView(viewers);
        a.setContentView(sheet);
        // The install finds the adapter with a DexKit search; its row-builder hook then adds the box.
        call(StoryViewerSearchHook.class, "rebuild", ViewerAdapter.class.getMethod("rebuild"));
        call(StoryViewerSearchHook.class, "injectSearchBox", adapter);
        // Injecting twice still adds one box: the sheet ends with the box at index 0 above the
        // list, two children in all.
        call(StoryViewerSearchHook.class, "injectSearchBox", adapter);
        ShadowLooper.idleMainLooper();

        assertEquals(2, sheet.getChildCount());
        EditText box = (EditText) sheet.getChildAt(0);
        assertEquals("Search viewers", box.getHint().toString());
        // Typing "Bo" leads to exactly one rebuild of the adapter.
        box.setText("Bo");
        assertEquals(1, adapter.rebuilds);
        assertEquals("bob", call(StoryViewerSearchHook.class, "username", new ViewerRecord()));
    }
}
