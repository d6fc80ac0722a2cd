package io.github.albenix.instaeclipse2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.github.albenix.instaeclipse2.fragments.FeaturesFragment;
import io.github.albenix.instaeclipse2.fragments.HelpFragment;
import io.github.albenix.instaeclipse2.fragments.HomeFragment;
import io.github.albenix.instaeclipse2.fragments.LoggingFragment;
import io.github.albenix.instaeclipse2.mods.media.FrameSessionCache;
import io.github.albenix.instaeclipse2.ui.glass.GlassNavPill;
import io.github.albenix.instaeclipse2.ui.glass.Motion;
import io.github.albenix.instaeclipse2.ui.glass.ScrollEdgeEffect;
import io.github.albenix.instaeclipse2.utils.log.Logging;
import io.github.albenix.instaeclipse2.utils.version.VersionCheckUtility;

/**
 * The Glass shell: a single activity that swaps four tab fragments through one fragment
 * container, with the floating {@link GlassNavPill} on top and edge-to-edge insets everywhere.
 *
 * <p>Each tab is created and added lazily the first time it is shown (or pre-warmed in the
 * background); inactive tabs are hidden and parked at {@code Lifecycle.State.STARTED}.
 *
 * <p>Reduced motion ({@link Motion#reduceMotion()}) makes tab swaps instant, with no slide or fade.</p>
 */
public class MainActivity extends AppCompatActivity {

    /** When set, the inactive tabs are added hidden in the background after the first tab shows. */
    public static boolean prewarmTabs = true;

    /** The four tab ids, in pill position order. */
    private static final int[] TABS = new int[]{
            R.id.nav_home, R.id.nav_features, R.id.nav_logs, R.id.nav_help};

    /** Saved-state key for the selected tab id. */
    private static final String STATE_TAB = "ie_current_tab";

    /** View tags that mark inset targets inside a tab root — see {@link #applyContentInsets}. */
    private static final String[] INSET_TAGS = {
            "ie_scroll", "ie_inset_top", "ie_inset_bottom", "ie_scroll_list",
            "ie_inset_bottom_margin", "ie_float_above_nav"
    };

    /** Package name of the legacy module checked for at startup. */
    static final String LEGACY_PACKAGE = "ps.reso.instaeclipse";

    /** Delay before pre-warming the first inactive tab. */
    private static final long PREWARM_DELAY_MS = 700L;

    private View topBar;
    private TextView topTitle;
    private GlassNavPill nav;
    private ScrollEdgeEffect edge;
    /** The latest system-bar and display-cutout insets. */
    private Insets bars = Insets.NONE;
    /** The tab id the shell most recently showed. */
    private int currentTab = R.id.nav_home;
    /** The currently shown tab root. */
    private View currentRoot;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging.init(this, "instaeclipse_companion.log");
        // Remove leftover frame cache folders.
        FrameSessionCache.cleanupOrphans(getCacheDir());
        // Update checks and the legacy warning run only on a fresh launch, not when the activity
        // is recreated.
        if (savedInstanceState == null) VersionCheckUtility.checkForUpdates(this);
        if (savedInstanceState == null) warnIfLegacyModuleInstalled();

        // The window draws behind the system bars, and the insets listener below supplies all the
        // clearance.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        FrameLayout container = findViewById(R.id.fragment_container);
        nav = findViewById(R.id.bottom_navigation);
        topBar = findViewById(R.id.top_app_bar);
        topTitle = findViewById(R.id.toolbar_title_name);

        // The pill blurs/refracts the fragment container behind it.
        nav.setBlurSource(container);

        edge = ScrollEdgeEffect.install(findViewById(R.id.content_stage), container);
        edge.setProgress(0f);

        // Inset the chrome live: the bar takes the top and side insets, the pill floats a gap above
        // the system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (view, insets) -> {
            // The display cutout is merged in, so the chrome also clears notches, not just the
            // system bars.
            bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            applyChromeInsets();
            // Re-apply the visible page's insets against the new bottom clearance.
            if (currentRoot != null) applyContentInsets(currentRoot);
            return insets;
        });
        // The pill's height feeds the bottom clearance, so re-apply when it changes.
        nav.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only a height change alters bottomClearance. Width or position changes are ignored.
            if ((b - t) != (ob - ot) && currentRoot != null) applyContentInsets(currentRoot);
        });

        // Bind the shell to the current tab's root as soon as its view is created.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                                         @NonNull View v, @Nullable Bundle savedInstanceState) {
                // Only the visible fragment for the current tab is bound. Hidden pre-warmed tabs
                // also create views in this container, and they must not take over the title or
                // the insets.
                if (f.getId() == R.id.fragment_container && !f.isHidden()
                        && tagFor(currentTab).equals(f.getTag())) {
                    onContentView(v);
                }
            }
        }, false);

        // Restore the last-shown tab; the fragments themselves are recreated by the framework.
        if (savedInstanceState != null) {
            // The framework re-adds the fragments, and the restored id lets onFragmentViewCreated
            // recognise and bind the right one.
            currentTab = savedInstanceState.getInt(STATE_TAB, R.id.nav_home);
        }

        // Show the initial tab eagerly; everything else is added lazily or pre-warmed.
        if (savedInstanceState == null) {
            showTab(R.id.nav_home, false);
            if (prewarmTabs) nav.postDelayed(this::prewarmNextTab, PREWARM_DELAY_MS);
        }

        // Tab clicks swap to the selected tab.
        if (savedInstanceState == null) {
            // This runs before the listener is attached on the next line, so any selection
            // callback it triggers cannot reach showTab.
            nav.setSelectedItemId(R.id.nav_home);
        }
        nav.setOnItemSelectedListener(itemId -> showTab(itemId, true));
    }

    /** If the legacy module is installed, offer to open its app settings to uninstall it. */
    private void warnIfLegacyModuleInstalled() {
        // getPackageInfo throws NameNotFoundException when the package is absent, which ends the
        // check quietly.
        try { getPackageManager().getPackageInfo(LEGACY_PACKAGE, 0); }
        catch (Throwable t) { return; } // not installed — the common case
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.legacy_module_title)
                .setMessage(R.string.legacy_module_message)
                .setPositiveButton(R.string.legacy_module_uninstall, (d, w) -> {
                    // startActivity can throw ActivityNotFoundException when no settings screen
                    // handles the intent. The dialog then just closes.
                    try {
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + LEGACY_PACKAGE)));
                    } catch (Throwable ignored) { }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Builds the canonical fragment tag for a tab id. */
    private static String tagFor(int tabId) { return "ie_tab_" + tabId; }

    /** Returns a new {@link Fragment} instance for the given tab id. */
    private static Fragment newTab(int tabId) {
        if (tabId == R.id.nav_home) return new HomeFragment();
        if (tabId == R.id.nav_features) return new FeaturesFragment();
        if (tabId == R.id.nav_logs) return new LoggingFragment();
        if (tabId == R.id.nav_help) return new HelpFragment();
        // Unknown ids yield null, and both callers skip them.
        return null;
    }

    /**
     * Shows {@code tabId} — lazily creating its fragment the first time, hiding the other tabs
     * and capping them at {@code STARTED}. The selected fragment's view fades and slides in over
     * 180 ms (or snaps under reduced motion or when {@code fade} is false).
     */
    private void showTab(int tabId, boolean fade) {
        FragmentManager fm = getSupportFragmentManager();
        // Committing a transaction after the state is saved throws IllegalStateException, so tab
        // clicks that arrive after onSaveInstanceState are dropped and the selection simply stays
        // put.
        if (fm.isStateSaved()) return; // never mutate fragment state after it was saved

        String newTag = tagFor(tabId);
        Fragment target = fm.findFragmentByTag(newTag);
        boolean firstTime = target == null;
        if (firstTime) {
            target = newTab(tabId);
            if (target == null) return;
        }
        // This must be set before commitNow, because a brand-new fragment's view is created inside
        // that commit and the lifecycle callback matches it against tagFor(currentTab).
        currentTab = tabId;

        FragmentTransaction tx = fm.beginTransaction().setReorderingAllowed(true);

        // Hide every other container fragment and cap it at STARTED.
        for (Fragment f : fm.getFragments()) {
            if (f == target || f.getId() != R.id.fragment_container) continue;
            if (!f.isHidden()) tx.hide(f);
            // Every other tab is capped, including ones that were already hidden, so only the
            // shown tab ever reaches RESUMED.
            tx.setMaxLifecycle(f, Lifecycle.State.STARTED);
        }

        // Add the new tab the first time, otherwise show it, then resume it.
        if (firstTime) tx.add(R.id.fragment_container, target, newTag);
        else tx.show(target);
        tx.setMaxLifecycle(target, Lifecycle.State.RESUMED);

        // A synchronous commit makes getView() usable right below. This transaction is never put
        // on the back stack, which commitNow requires.
        tx.commitNow();

        View v = target.getView();
        // A fragment whose onCreateView returns no view ends the swap here, with no binding and no
        // fade.
        if (v == null) return;

        // A new fragment is bound through onFragmentViewCreated; a re-shown one already has its
        // view, so bind it here.
        if (!firstTime) onContentView(v);

        if (fade && !Motion.reduceMotion()) {
            // Cancelling first restarts the fade from 0 even if an earlier swap's animation is
            // still running.
            v.animate().cancel();
            v.setAlpha(0f);
            v.setTranslationY(Motion.dp(this, 6f));
            v.animate().alpha(1f).translationY(0f).setDuration(180L)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .withLayer().start();
        } else {
            v.setAlpha(1f);
            v.setTranslationY(0f);
        }
    }

    /**
     * Adds the first missing tab other than the current one, hidden and capped at
     * {@code STARTED}, then schedules the next pre-warm.
     */
    private void prewarmNextTab() {
        // A delayed post can fire after the activity is finishing or destroyed, so those cases
        // return early.
        if (isFinishing() || isDestroyed()) return;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        for (int id : TABS) {
            // The current tab is skipped because showTab has already added it.
            if (id == currentTab) continue;
            if (fm.findFragmentByTag(tagFor(id)) != null) continue;
            Fragment f = newTab(id);
            if (f == null) continue;
            fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, f, tagFor(id))
                    .hide(f)
                    .setMaxLifecycle(f, Lifecycle.State.STARTED)
                    .commit();
            // Add the next one 250 ms later.
            nav.postDelayed(this::prewarmNextTab, 250L);
            return;
        }
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
    }

    /** Programmatic tab switch through the nav pill. */
    public void selectTab(int itemId) {
        nav.setSelectedItemId(itemId);
    }

    /**
     * The Glass chrome rides the live insets: the top bar takes the top inset, the pill floats a
     * gap above the system bars and the display cutout, and both honour the side insets.
     */
    private void applyChromeInsets() {
        int gap = Math.round(Motion.dp(this, 12f));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) nav.getLayoutParams();
        // Cap the pill's width and center it between the side insets and minimum margins.
        int maxWidth = Math.round(Motion.dp(this, 440f));
        int minMargin = Math.round(Motion.dp(this, 20f));
        int availW = getResources().getDisplayMetrics().widthPixels
                - bars.left - bars.right - 2 * minMargin;
        // For example, at 1200px wide, zero side insets and 2px per dp: availW = 1200 - 80 = 1120,
        // and side = (1120 - 880) / 2 = 120. That gives margins of 160px each and a pill 880px
        // wide. On narrow screens side is 0.
        int side = Math.max(0, (availW - maxWidth) / 2);
        lp.leftMargin = bars.left + minMargin + side;
        lp.rightMargin = bars.right + minMargin + side;
        lp.bottomMargin = bars.bottom + gap;
        nav.setLayoutParams(lp);
        topBar.setPadding(bars.left, bars.top, bars.right, 0);
        edge.setHeight(bars.top + Math.round(Motion.dp(this, 70f)));
    }

    /** Reserve the pill's live footprint (height + gap + content gap) so no control hides behind it. */
    private int bottomClearance() {
        // Before the pill's first layout its height is 0, so 62dp stands in.
        int navH = nav.getHeight() > 0 ? nav.getHeight() : Math.round(Motion.dp(this, 62f));
        // For example, with bars.bottom=48 and 2px per dp: 48 + 24 + 124 + 32 = 228px.
        return bars.bottom
                + Math.round(Motion.dp(this, 12f)) + navH + Math.round(Motion.dp(this, 16f));
    }

    /**
     * Binds the shell to a tab's freshly shown root: sets the top-bar title from the
     * {@code ie_large_title} view, applies the insets to the tagged targets (see
     * {@link #applyContentInsets}), and wires the {@code ie_scroll} / {@code ie_scroll_list}
     * scroller to the top-bar fade, the scroll edge effect and the pill minimize.
     *
     * @param root the freshly shown view
     */
    private void onContentView(View root) {
        currentRoot = root;

        // A fresh tab restores the pill; it minimizes again as this scroller moves.
        nav.setMinimized(false);

        // Both are reset before syncChrome recomputes them from the scroller's position. Tabs
        // without a large title keep the bar hidden and the edge at 0.
        topBar.setAlpha(0f);
        edge.setProgress(0f);
        View titleView = root.findViewWithTag("ie_large_title");
        // A root without a TextView tagged ie_large_title falls back to the app name.
        topTitle.setText(titleView instanceof TextView tv ? tv.getText() : getString(R.string.app_name));

        applyContentInsets(root);

        View scroller = root.findViewWithTag("ie_scroll");
        if (scroller == null) scroller = root.findViewWithTag("ie_scroll_list");
        edge.bindScroller(scroller);

        if (scroller != null) {
            // The sink is kept in a view tag so showing a tab again doesn't stack listeners; syncing
            // it resets its last-seen scroll Y and the chrome to the current position.
            ScrollSink sink = (ScrollSink) scroller.getTag(R.id.ie_scroll_sink);
            if (sink == null) {
                // Only the ie_scroll scroller gets the large title. A list scroller therefore
                // never drives the top-bar fade or the edge progress, only the pill minimize.
                sink = wireScroll(scroller, scroller == root.findViewWithTag("ie_scroll")
                        ? titleView : null);
                scroller.setTag(R.id.ie_scroll_sink, sink);
            }
            if (sink != null) sink.syncChrome(scrollY(scroller));
        }
    }

    /** Vertical scroll offset of either scroller flavour. */
    private static int scrollY(View v) {
        // A RecyclerView scrolls its children rather than itself, so getScrollY would stay 0. Its
        // offset comes from computeVerticalScrollOffset instead.
        if (v instanceof RecyclerView rv) return rv.computeVerticalScrollOffset();
        return v.getScrollY();
    }

    /** Receives scroll positions from a wired scroller. */
    private interface ScrollSink {
        void onScroll(int y);
        void syncChrome(int y);
    }

    /**
     * Reserves the system-bar and floating-pill clearance on every inset-tagged target of a
     * freshly shown root, capturing each view's own authored padding once so re-binds stay
     * absolute. Without any tag the root itself is padded. Left/right insets go on the root.
     */
    private void applyContentInsets(View root) {
        int bottomClear = bottomClearance();
        boolean anyTagFound = false;
        for (String tag : INSET_TAGS) if (root.findViewWithTag(tag) != null) { anyTagFound = true; break; }
        if (anyTagFound) {
            padTagged(root, "ie_scroll", bars.top, bottomClear);
            // -1 leaves that edge untouched, so this tag gets top clearance only.
            padTagged(root, "ie_inset_top", bars.top, -1);
            padTagged(root, "ie_inset_bottom", -1, bottomClear);
            padTagged(root, "ie_scroll_list", -1, bottomClear);

            // Bottom-anchored views get the clearance as their bottom margin.
            View anchored = root.findViewWithTag("ie_inset_bottom_margin");
            if (anchored != null && anchored.getLayoutParams() instanceof ViewGroup.MarginLayoutParams mlp) {
                mlp.bottomMargin = bottomClear;
                anchored.setLayoutParams(mlp);
            }

            // A view floating above the pill keeps its authored margin (captured once) plus the
            // clearance, less the 16dp content gap.
            View floatAbove = root.findViewWithTag("ie_float_above_nav");
            if (floatAbove != null
                    && floatAbove.getLayoutParams() instanceof ViewGroup.MarginLayoutParams mlp) {
                Object baseObj = floatAbove.getTag(R.id.ie_base_margin);
                // The margin is captured on first use for the same reason as the base padding:
                // repeated passes stay absolute instead of growing.
                int base = baseObj != null ? (Integer) baseObj : mlp.bottomMargin;
                if (baseObj == null) floatAbove.setTag(R.id.ie_base_margin, base);
                mlp.bottomMargin = base + bottomClear - Math.round(Motion.dp(this, 16f));
                floatAbove.setLayoutParams(mlp);
            }

            // The side insets go on the root while its existing top and bottom padding are kept,
            // because the tagged targets already took those.
            root.setPadding(bars.left, root.getPaddingTop(), bars.right, root.getPaddingBottom());
        } else {
            // A root without any inset tag takes both the top and bottom clearance itself.
            padTagged(root, root, bars.top, bottomClear);
            root.setPadding(bars.left, root.getPaddingTop(), bars.right, root.getPaddingBottom());
        }
    }

    private static void padTagged(View container, String tag, int top, int bottom) {
        View target = container.findViewWithTag(tag);
        if (target == null) return;
        padTagged(container, target, top, bottom);
    }

    /** Adds {@code top}/{@code bottom} (when non-negative) to the target's authored padding. */
    private static void padTagged(View container, View target, int top, int bottom) {
        // The authored padding is captured once per view. Without that, every insets pass or
        // re-bind would stack the clearance on top of the previous one.
        int[] base = (int[]) target.getTag(R.id.ie_base_padding);
        if (base == null) {
            base = new int[]{target.getPaddingLeft(), target.getPaddingTop(),
                    target.getPaddingRight(), target.getPaddingBottom()};
            target.setTag(R.id.ie_base_padding, base);
        }
        // A negative top or bottom leaves that edge at its current padding, not at the authored
        // one.
        target.setPadding(base[0],
                top >= 0 ? base[1] + top : target.getPaddingTop(),
                base[2],
                bottom >= 0 ? base[3] + bottom : target.getPaddingBottom());
        // Content may then draw into the padding, so it scrolls under the bars and the pill
        // instead of being clipped at the inset.
        if (target instanceof ViewGroup vg) vg.setClipToPadding(false);
    }

    /**
     * Wires a scroller (NestedScrollView or RecyclerView) to the top-bar fade, the scroll edge
     * effect and the pill minimize. The bar fades in as the scroll passes the large title's lower
     * 65 %; the pill minimizes on a downward scroll past 160dp and restores on an upward scroll or
     * near the top (below 80dp), ignoring steps within the 6dp slop.
     *
     * @param scroller the scrollable view (NestedScrollView or RecyclerView)
     * @param largeTitle the large title view, or {@code null}
     */
    private ScrollSink wireScroll(View scroller, View largeTitle) {
        if (scroller == null) return null;
        int touchSlop = Math.round(Motion.dp(this, 6f));
        float releasePx = Motion.dp(this, 12f);
        float minimizeAt = Motion.dp(this, 160f);
        float restoreAt = Motion.dp(this, 80f);
        ScrollSink sink = new ScrollSink() {
            private int last;
            @Override public void syncChrome(int y) {
                if (largeTitle != null) {
                    // For example, with a title top of 100px and a height of 200px, the fade
                    // starts at y=170 and is full at y=300, so y=235 gives 0.5. Math.max(1f, …)
                    // keeps a zero-height title from dividing by zero.
                    float progress = Math.max(0f, Math.min(1f, (y - (largeTitle.getTop() + largeTitle.getHeight() * 0.35f))
                            / Math.max(1f, largeTitle.getHeight() * 0.65f)));
                    if (topBar.getAlpha() != progress) topBar.setAlpha(progress);
                    // The edge effect reaches full strength after 12dp of scroll and stays clamped
                    // at 1 past that.
                    float edgeProgress = Math.max(0f, Math.min(1f, y / releasePx));
                    edge.setProgress(edgeProgress);
                }
                last = y;
            }
            @Override public void onScroll(int y) {
                if (largeTitle != null) {
                    float progress = Math.max(0f, Math.min(1f, (y - (largeTitle.getTop() + largeTitle.getHeight() * 0.35f))
                            / Math.max(1f, largeTitle.getHeight() * 0.65f)));
                    if (topBar.getAlpha() != progress) topBar.setAlpha(progress);
                    float edgeProgress = Math.max(0f, Math.min(1f, y / releasePx));
                    edge.setProgress(edgeProgress);
                }
                int dy = y - last;
                // last only moves once a step clears the slop, so several small steps add up until
                // together they exceed 6dp.
                if (Math.abs(dy) > touchSlop) {
                    // A downward scroll between 80dp and 160dp matches neither branch, so the pill
                    // keeps its current state there.
                    if (dy > 0 && y > minimizeAt) nav.setMinimized(true);
                    else if (dy < 0 || y < restoreAt) nav.setMinimized(false);
                    last = y;
                }
            }
        };
        if (scroller instanceof NestedScrollView nsv) {
            nsv.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, sx, sy, osx, osy)
                    -> sink.onScroll(sy));
        } else if (scroller instanceof RecyclerView rv) {
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                    sink.onScroll(r.computeVerticalScrollOffset());
                }
            });
        }
        return sink;
    }

    @Override public void onBackPressed() {
        // Pop any fragment back stack first; otherwise use the default back handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else super.onBackPressed();
    }
}
