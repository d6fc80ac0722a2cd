/*
 * Lets a gallery image replace the bitmap that the QuickSnap camera view model hands off after a
 * capture. install hooks three things in order: the photo hand-off method; the view model's no-arg
 * void methods, which timestamp camera activity and inject a floating chip; and
 * Activity.onActivityResult for the picker result. Activity lifecycle callbacks for the whole app
 * are also registered. Static fields carry the shared state: pendingBitmap and pendingSetAt pass
 * the decoded image from the result hook to the swap hook, while the chip fields, watchHost,
 * quickSnapActiveAt and pickerOpen coordinate the chip views, the polling WATCH runnable and the
 * lifecycle callbacks. Tapping the chip opens a GET_CONTENT chooser, and its result is decoded,
 * shown as ready on the chip, and consumed by the next accepted hand-off call.
 */
package io.github.albenix.instaeclipse2.mods.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AndroidAppHelper;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.core.JitGuard;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.log.ModuleLog;
import io.github.albenix.instaeclipse2.utils.toast.IeToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Upload Instants: lets a gallery image stand in for the QuickSnap camera capture.
 *
 * 1. CAMERA-OPEN: every no-arg void method of `QuickSnapCameraViewModel` records when the
 *    camera was active and injects the gallery chip into the current activity.
 *
 * 2. SWAP HANDLER: the resolved photo hand-off on the same view model receives
 *    `pendingBitmap` (set by the picker) in place of the captured bitmap. Fails closed when
 *    the hand-off is unresolved or ambiguous.
 *
 * 3. GALLERY CHIP: a system GET_CONTENT picker (result decoded via ContentResolver,
 *    downscaled to `MAX_EDGE`) plus a floating chip kept in sync by a polling watcher and
 *    activity lifecycle callbacks. The picked image is held in memory only and cleared on
 *    use, cancel or after `PENDING_TTL_MS`.
 */
public class InstantUploadHook {
    /**
     * Request code of the chooser that launchPicker opens; the onActivityResult hook returns early
     * for every other request code, so the app's own results pass through.
     */
    private static final int PICK_REQUEST = 7770;
    private static final String VM_CLASS =
            "com.instagram.quicksnap.camera.domain.QuickSnapCameraViewModel";
    /**
     * Longest-edge limit in pixels for decoded images; a 4000x3000 photo is decoded at 1440x1080
     * (k = 0.36).
     */
    private static final int MAX_EDGE = 1440;
    /**
     * Watcher poll interval while the host has a camera_view; without one the watcher polls every
     * 1000 ms instead.
     */
    private static final long WATCH_MS = 300;
    /**
     * Opaque green ARGB used to tint the check glyph on both the banner and the badge.
     */
    private static final int GREEN = 0xFF30D158;
    /**
     * Volatile so the swap hook reads the latest value the result hook wrote.
     */
    static volatile Bitmap pendingBitmap; // handed-over image; cleared on use, cancel or expiry
    /**
     * Wall-clock time (currentTimeMillis) at which the pending image was set; the swap hook
     * compares it against PENDING_TTL_MS.
     */
    private static volatile long pendingSetAt;
    /**
     * True from launching the chooser until its result arrives, the launch fails, or the host is
     * destroyed; while it is set, pause and stop keep the chip and watcher, and the watcher keeps
     * the chip visible.
     */
    private static volatile boolean pickerOpen;
    /**
     * chip is the outer frame added to the decor view and chipBtn the round button inside it; both
     * are null when no chip exists, and removeChip resets them together with the other view
     * fields.
     */
    private static FrameLayout chip, chipBtn;
    private static View chipIcon, chipBadge, readyBanner;
    private static ImageView chipThumb;
    /**
     * Activity whose decor currently holds the chip; the lifecycle callbacks and the watcher
     * compare it by identity.
     */
    private static Activity chipHost;
    /**
     * Cached resource id of the host app's camera_view; 0 means not looked up yet or not found, so
     * the lookup repeats on each call while it stays 0.
     */
    private static int cameraViewId;

    /**
     * Each step catches its own Throwables, so a failure in one does not prevent the next from
     * being installed.
     */
    public void install(ClassLoader cl) {
        hookSwap(cl);
        hookCameraOpen(cl);
        hookPickerResult();
    }

    // ───────── 1. camera-open chip, driven by two hooks.
    // Hook A — no-arg void methods of the QuickSnap camera VM: mark the camera as active and
    // inject the chip into the current activity.
    // Hook B — Activity lifecycle callbacks: start the watcher when a ModalActivity resumes,
    // stop it and drop the chip on pause/stop/destroy (kept while the picker is open).
    // ──────────

    private void hookCameraOpen(ClassLoader cl) {
        // Registered before the view-model lookup, so the callbacks exist even when that class
        // cannot be found.
        registerLifecycle(cl);
        try {
            // Hook A — camera VM method, marks "user is on camera screen now" + injects chip.
            Class<?> vm = XposedHelpers.findClass(VM_CLASS, cl);
            // One hook instance serves every hooked method; the timestamp is written before the
            // feature-flag check, so turning the flag on later finds a current value.
            XC_MethodHook cameraOpenHook = new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    quickSnapActiveAt = SystemClock.uptimeMillis();
                    if (!FeatureFlags.uploadInstants) return;
                    // currentActivity returns null when no unpaused activity record is found; the
                    // injection is posted to the handler instead of running inside the hooked
                    // call.
                    Activity a = currentActivity();
                    if (a != null) FeedVideoDownloadHook.mainHandler.post(() -> injectChip(a));
                }
            };
            int hooked = 0;
            // Every instance method that is no-arg, returns void and is neither synthetic nor
            // bridge is hooked. Methods that fail to hook are skipped, and hooked counts only
            // successes.
            for (Method m : vm.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())
                        || m.getParameterCount() != 0
                        || m.getReturnType() != void.class
                        || m.isSynthetic()
                        || m.isBridge()) continue;
                try { XposedBridge.hookMethod(m, cameraOpenHook); hooked++; }
                catch (Throwable ignored) {}
            }
            ModuleLog.line("(IE|InstantUpload) ✅ camera-open hooked (" + hooked + " VM methods)");
        } catch (Throwable t) {
            ModuleLog.line("(IE|InstantUpload) ⚠️ camera-open: " + t.getMessage());
        }
    }

    /**
     * Set once the callbacks are registered; it makes registerLifecycle idempotent across install
     * calls and retries.
     */
    private static boolean lifecycleRegistered;

    private void registerLifecycle(ClassLoader cl) {
        // Starts the retry chain at attempt 0.
        registerLifecycle(0);
    }

    private static void registerLifecycle(int attempt) {
        if (lifecycleRegistered) return;
        try {
            // The Application may not exist yet; retry on the main loop until one is
            // available. Retries are capped.
            final android.app.Application app = AndroidAppHelper.currentApplication();
            if (app == null) {
                // Attempts 0 through 29 each schedule another try one second later, about 30 s in
                // all, and attempt 30 gives up with a log line.
                if (attempt < 30) {
                    FeedVideoDownloadHook.mainHandler.postDelayed(
                            () -> registerLifecycle(attempt + 1), 1000);
                } else {
                    ModuleLog.line("(IE|InstantUpload) ⚠️ no Application; chip lifecycle not registered");
                }
                return;
            }
            // The callbacks are app-wide and fire for every activity of the process; each one
            // checks identity against chipHost or watchHost before acting.
            app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {
                    // Drop the chip as soon as a different activity comes to the front;
                    // the watcher decides visibility per tick.
                    if (chip != null && a != chipHost) removeChip();
                    if (!FeatureFlags.uploadInstants) return;
                    // Matched by class-name substring: any class whose name contains ModalActivity
                    // starts a watcher, and startWatch replaces any previous host.
                    if (a.getClass().getName().contains("ModalActivity")) {
                        startWatch(a);
                    }
                }
                @Override public void onActivityPaused(Activity a) {
                    if (a == watchHost && !pickerOpen) stopWatch();
                    // Chip lifetime: host change = removed. Picker round-trip = preserved.
                    if (a == chipHost && !pickerOpen) removeChip();
                }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityStopped(Activity a) {
                    // Same rule as on pause: the chip survives while the chooser is in front.
                    if (a == chipHost && !pickerOpen) removeChip();
                }
                @Override public void onActivityDestroyed(Activity a) {
                    if (a == watchHost) stopWatch();
                    // pickerOpen is cleared as well, so a stale flag cannot keep a later host's
                    // chip visible or protect it from pause and stop.
                    if (a == chipHost) { pickerOpen = false; removeChip(); }
                }
            });
            // Set only after registration succeeds; if registration throws, the flag stays false
            // and a later registerLifecycle call tries again.
            lifecycleRegistered = true;
            ModuleLog.line("(IE|InstantUpload) ✅ lifecycle registered");
        } catch (Throwable t) {
            ModuleLog.line("(IE|InstantUpload) ❌ lifecycle: " + t);
        }
    }

    // Shows a "ready" banner above the chip and flips the chip to its ready state.
    private static void markChipReady(Activity a, Bitmap bitmap) {
        // All failures are swallowed here; pendingBitmap is already set by the caller, so the
        // image stays armed even if this UI update fails.
        try {
            View decor = a.getWindow().getDecorView();
            // Replace, never stack, ready notifications.
            removeReadyBanner();
            if (decor instanceof ViewGroup) {
                // Compact ready confirmation instead of an image preview.
                TextView banner = new TextView(a);
                // cleanLabel strips any leading emoji or symbol from the localized string, because
                // a check glyph is drawn beside it.
                banner.setText(cleanLabel(I18n.t(a, R.string.ig_instant_upload_chip_ready)));
                banner.setTextColor(Color.WHITE);
                banner.setTextSize(13);
                banner.setSingleLine(true);
                banner.setGravity(Gravity.CENTER_VERTICAL);
                banner.setPaddingRelative(
                        dp(a, 8), dp(a, 6), dp(a, 12), dp(a, 6));
                // Without the module drawable the banner shows text only.
                Drawable glyph = moduleDrawable(a, R.drawable.ic_check_circle);
                if (glyph != null) {
                    // mutate gives this banner its own drawable state, so the tint does not change
                    // other users of the same drawable.
                    Drawable tinted = glyph.mutate();
                    tinted.setTint(GREEN);
                    int s = dp(a, 16);
                    // Compound drawables are drawn with their own bounds, so the bounds are set
                    // explicitly to a 16dp square.
                    tinted.setBounds(0, 0, s, s);
                    banner.setCompoundDrawablesRelative(tinted, null, null, null);
                    banner.setCompoundDrawablePadding(dp(a, 6));
                }
                GradientDrawable bg = new GradientDrawable();
                // 0xA6 alpha is about 65% opaque black; the stroke is white at about 15% (0x26).
                bg.setColor(0xA6000000);
                bg.setStroke(dp(a, 1), 0x26FFFFFF);
                bg.setCornerRadius(dp(a, 16));
                banner.setBackground(bg);
                banner.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // The bottom margin is 198 dp above the navigation inset, which places the banner
                // above the chip; at density 3 that is 594 px plus the inset.
                lp.bottomMargin = navInset(a, decor) + dp(a, 110 + 88);
                banner.setLayoutParams(lp);
                // Takes the chip's current visibility so a hidden chip does not leave a stray
                // banner; after that the watcher keeps both in step.
                banner.setVisibility(chip != null ? chip.getVisibility() : View.VISIBLE);
                banner.setAlpha(0f);
                ((ViewGroup) decor).addView(banner);
                banner.animate().alpha(1f).setDuration(180).start();
                // Kept so that removeReadyBanner, removeChip and the watcher can reach the banner.
                readyBanner = banner;
            }
            // Runs even when the decor is not a ViewGroup; applyChipState returns early by itself
            // when there is no chip.
            applyChipState(a, bitmap);
            if (chip == null) return;
            // Raises the chip above any views added to the decor after it.
            chip.bringToFront();
        } catch (Throwable ignored) {}
    }

    // Switches the chip between its empty state and its ready state (thumbnail + badge).
    private static void applyChipState(Activity a, Bitmap thumbnail) {
        // With no chip views there is nothing to update; the pending image is not touched here.
        if (chip == null || chipBtn == null) return;
        boolean ready = thumbnail != null;
        // A new background is built on each call: the ready state has a 2dp opaque white ring and
        // the empty state a 1dp faint ring, both over a 20% white fill (0x33).
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.OVAL);
        inner.setColor(0x33FFFFFF);
        inner.setStroke(dp(a, ready ? 2 : 1), ready ? 0xFFFFFFFF : 0x26FFFFFF);
        // The opaque oval mask keeps the ripple inside the circle.
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(0xFFFFFFFF);
        chipBtn.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x40FFFFFF), inner, mask));
        if (chipThumb != null) {
            chipThumb.setImageBitmap(ready ? thumbnail : null);
            chipThumb.setVisibility(ready ? View.VISIBLE : View.GONE);
        }
        if (chipIcon != null) chipIcon.setVisibility(ready ? View.GONE : View.VISIBLE);
        if (chipBadge != null) {
            chipBadge.setVisibility(ready ? View.VISIBLE : View.GONE);
            if (ready) {
                // Each time the ready state is applied, the badge pops in from 40% scale with an
                // overshoot.
                chipBadge.setScaleX(0.4f); chipBadge.setScaleY(0.4f);
                chipBadge.animate().scaleX(1f).scaleY(1f).setDuration(200)
                        .setInterpolator(new android.view.animation.OvershootInterpolator()).start();
            }
        }
        // The content description follows the state, so accessibility services announce ready or
        // empty.
        chipBtn.setContentDescription(cleanLabel(
                I18n.t(a, ready ? R.string.ig_instant_upload_chip_ready
                              : R.string.ig_instant_upload_chip)));
    }

    /**
     * Removes only the banner and leaves the chip; the reference is cleared even when the removal
     * throws.
     */
    private static void removeReadyBanner() {
        try {
            if (readyBanner != null && readyBanner.getParent() instanceof ViewGroup)
                ((ViewGroup) readyBanner.getParent()).removeView(readyBanner);
        } catch (Throwable ignored) {}
        readyBanner = null;
    }

    // Strips leading characters that are neither letters nor digits (e.g. an emoji prefix).
    static String cleanLabel(String text) {
        // null returns the empty string; "✅ Ready" becomes "Ready". If every character is a
        // non-letter, non-digit, the loop runs to the end and the trimmed text is returned
        // unchanged, so "📷 " gives "📷".
        if (text == null) return "";
        int start = 0;
        while (start < text.length()) {
            // Steps by code point so that a surrogate pair such as an emoji is skipped as one
            // unit.
            int codepoint = text.codePointAt(start);
            if (Character.isLetterOrDigit(codepoint)) break;
            start += Character.charCount(codepoint);
        }
        return (start < text.length() ? text.substring(start) : text).trim();
    }

    /**
     * Loads from the module's own resources, not the host app's; any failure returns null so
     * callers can fall back.
     */
    private static Drawable moduleDrawable(Activity activity, int id) {
        try {
            return I18n.moduleResources(activity).getDrawable(id, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Bottom navigation-bar height in pixels, tried in order: root window insets
     * (Type.navigationBars on API 30+, the legacy bottom inset below that), then the platform
     * navigation_bar_height dimen, then 48dp.
     */
    private static int navInset(Activity a, View decor) {
        try {
            android.view.WindowInsets wi = decor.getRootWindowInsets();
            // getRootWindowInsets is null when the view is not attached, in which case the
            // resource lookup is tried.
            if (wi != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    return wi.getInsets(
                            android.view.WindowInsets.Type.navigationBars()).bottom;
                }
                return wi.getSystemWindowInsetBottom();
            }
        } catch (Throwable ignored) {}
        try {
            int id = a.getResources().getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            if (id != 0) return a.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return dp(a, 48);
    }

    /**
     * With no chip present this only nulls the fields.
     */
    private static void removeChip() {
        try {
            if (chip != null && chip.getParent() instanceof ViewGroup)
                ((ViewGroup) chip.getParent()).removeView(chip);
        } catch (Throwable ignored) {}
        try {
            if (readyBanner != null && readyBanner.getParent() instanceof ViewGroup)
                ((ViewGroup) readyBanner.getParent()).removeView(readyBanner);
        } catch (Throwable ignored) {}
        // Clearing every view reference together keeps chipHost null whenever chip is null, which
        // the identity checks in the callbacks and the watcher depend on.
        chip = null;
        readyBanner = null;
        chipBtn = null;
        chipIcon = null;
        chipThumb = null;
        chipBadge = null;
        chipHost = null;
    }

    // Inject the chip if not already present on this host. Called from the camera-open
    // hook and from the watcher.
    private static void injectChip(Activity act) {
        try {
            // Only activities whose class name contains ModalActivity receive the chip.
            if (!act.getClass().getName().contains("ModalActivity")) return;
            // Idempotent per host: a second call for the same activity returns without rebuilding.
            if (chip != null && chipHost == act) return;

            // A chip on another host is torn down first, so at most one chip exists at a time.
            removeChip();
            View decor = act.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) return;
            // Button size, badge size and the outer frame that leaves room for the badge.
            int btnPx = dp(act, 48);
            int badgePx = dp(act, 18);
            // The frame is 6dp larger than the button so the top-end badge has room beside the
            // 48dp circle; clipping is turned off on the frame for the same reason.
            int outerPx = btnPx + dp(act, 6);

            FrameLayout chipFrame = new FrameLayout(act);
            chipFrame.setClipChildren(false);
            chipFrame.setClipToPadding(false);

            // Floating gallery button.
            FrameLayout button = new FrameLayout(act);
            button.setLayoutParams(new FrameLayout.LayoutParams(btnPx, btnPx, Gravity.CENTER));
            button.setClickable(true);
            button.setFocusable(true);
            // A click opens the chooser with this activity as the receiver of the result.
            button.setOnClickListener(v -> launchPicker(act));
            // The touch listener only animates the press and returns false, so the click listener
            // still gets the event.
            button.setOnTouchListener((v, e) -> {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(90).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                        break;
                }
                return false;
            });

            // Selected-image thumbnail — hidden until a photo is picked, cropped to an
            // inner circle inset by 2dp so the ring still reads around it.
            ImageView thumb = new ImageView(act);
            thumb.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int inset = dp(act, 2);
            thumb.setPadding(inset, inset, inset, inset);
            // cropToPadding keeps the CENTER_CROP image inside the 2dp padding, and the oval
            // outline then clips it to a circle.
            thumb.setCropToPadding(true);
            thumb.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    int p = dp(act, 2);
                    // Computed from the current size; a 144 px view at density 3 gives an oval
                    // from 6 to 138 px.
                    o.setOval(p, p, v.getWidth() - p, v.getHeight() - p);
                }
            });
            thumb.setClipToOutline(true);
            thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            thumb.setVisibility(View.GONE);
            button.addView(thumb);

            // White gallery glyph, with an emoji fallback when the drawable is unavailable.
            View glyph;
            Drawable vectorIcon = moduleDrawable(act, R.drawable.ic_gallery);
            if (vectorIcon != null) {
                ImageView icon = new ImageView(act);
                icon.setImageDrawable(vectorIcon);
                icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                int iconPx = dp(act, 24);
                icon.setLayoutParams(new FrameLayout.LayoutParams(
                        iconPx, iconPx, Gravity.CENTER));
                glyph = icon;
            } else {
                TextView icon = new TextView(act);
                icon.setText("🖼"); icon.setTextSize(18);
                icon.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
                glyph = icon;
            }
            glyph.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            button.addView(glyph);

            chipFrame.addView(button);
            // Selected-image corner badge (white disk, green check). Hidden until picked.
            ImageView badge = new ImageView(act);
            Drawable badgeGlyph = moduleDrawable(act, R.drawable.ic_check_circle);
            if (badgeGlyph != null) badge.setImageDrawable(badgeGlyph);
            // The tint is set whether or not the glyph loaded; with no drawable the badge is just
            // the white disk with a 1dp black border.
            badge.setImageTintList(ColorStateList.valueOf(GREEN));
            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setShape(GradientDrawable.OVAL);
            badgeBg.setColor(0xFFFFFFFF);
            badgeBg.setStroke(dp(act, 1), 0xFF000000);
            badge.setBackground(badgeBg);
            badge.setLayoutParams(new FrameLayout.LayoutParams(
                    badgePx, badgePx, Gravity.END | Gravity.TOP));
            badge.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            badge.setVisibility(View.GONE);
            chipFrame.addView(badge);

            // Anchor: bottom-left, left of the screen centre, 40dp above the navigation bar.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(outerPx, outerPx);
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // Before layout the decor width can be 0, so the display width is used instead.
            int screenW = decor.getWidth() > 0 ? decor.getWidth()
                    : act.getResources().getDisplayMetrics().widthPixels;
            // Screen centre minus 106dp minus half the frame, with a floor of 8dp. At density 3 on
            // a 1080 px screen, outerPx = 144 + 18 = 162, so the margin is 540 − 318 − 81 = 141
            // px.
            lp.leftMargin = Math.max(dp(act, 8), (screenW / 2) - dp(act, 53 + 53) - (outerPx / 2));
            // Subtracting half the frame puts the frame's middle, not its bottom, 40dp above the
            // navigation inset.
            lp.bottomMargin = navInset(act, decor) + dp(act, 40) - outerPx / 2;
            chipFrame.setLayoutParams(lp);
            chipFrame.setAlpha(0f);
            ((ViewGroup) decor).addView(chipFrame);
            chipFrame.animate().alpha(1f).setDuration(160).start();
            chip = chipFrame;
            chipBtn = button;
            chipIcon = glyph;
            chipThumb = thumb;
            chipBadge = badge;
            chipHost = act;
            // The chip starts empty even if pendingBitmap is set; only markChipReady switches it
            // to the ready state.
            applyChipState(act, null);

            // Start the periodic watcher now that the chip lives.
            watchCamera();

            ModuleLog.line("(IE|InstantUpload) ✅ gallery chip injected");
        } catch (Throwable t) {
            ModuleLog.line("(IE|InstantUpload) ❌ chip: " + t);
        }
    }

    // Polling watcher: the chip is shown while the host has a camera_view that is on screen
    // and the camera view model was active since shortly before the watch started; otherwise
    // it is hidden (kept visible while the picker is open). Polls every WATCH_MS while a
    // camera_view exists, otherwise every second.
    @SuppressLint("StaticFieldLeak")
    private static Activity watchHost;
    /**
     * Uptime at which the current watch began; the chip is shown only if quickSnapActiveAt is at
     * most 2 s older than this.
     */
    private static volatile long watchStartedAt;
    private static volatile long quickSnapActiveAt;  // camera-open hook timestamp
    /**
     * Compared with wall-clock time in the swap hook, while the watch timestamps use uptime.
     */
    private static final long PENDING_TTL_MS = 5 * 60 * 1000;  // 5 min

    /**
     * Any previous host is replaced; removeCallbacks runs first so that only one WATCH chain is
     * queued, because WATCH reposts itself.
     */
    private static void startWatch(Activity a) {
        watchHost = a;
        watchStartedAt = SystemClock.uptimeMillis();
        FeedVideoDownloadHook.mainHandler.removeCallbacks(WATCH);
        FeedVideoDownloadHook.mainHandler.post(WATCH);
    }
    /**
     * Clearing watchHost also ends a chain that is already scheduled, because run returns without
     * reposting when watchHost is null.
     */
    private static void stopWatch() {
        watchHost = null;
        FeedVideoDownloadHook.mainHandler.removeCallbacks(WATCH);
    }
    private static void watchCamera() {
        // Moves the watcher to the chip's host only if it is watching a different activity, so
        // repeated injections on the same host do not reset watchStartedAt.
        if (chipHost != null && watchHost != chipHost) startWatch(chipHost);
    }

    // ───────── off-viewport detector ─────────
    // Whether the camera is showing is read from the camera_view's screen X position:
    // an absolute X offset of at least half its width counts as off-screen.
    // ────────────────────────────────────────────────────────────

    /**
     * Return true when the camera widget lies on-screen. Returns false when it is not shown,
     * has zero width, or its x origin is at least width/2 off-screen. If the view cannot be
     * found or measured, returns true so the chip doesn't vanish.
     */
    private static boolean cameraOnScreen(Activity a) {
        try {
            // Shares the cached cameraViewId with hasCameraView; the id is looked up in the host's
            // own package.
            if (cameraViewId == 0) cameraViewId = a.getResources().getIdentifier(
                    "camera_view", "id", a.getPackageName());
            if (cameraViewId == 0) return true;
            View cv = a.getWindow().getDecorView().findViewById(cameraViewId);
            if (cv == null) return true;
            if (!cv.isShown() || cv.getWidth() == 0) return false;
            int[] loc = new int[2];
            cv.getLocationOnScreen(loc);
            // Example: a 1080 px wide view at x = −600 counts as off-screen (600 ≥ 540), while at
            // x = −300 it counts as shown.
            return Math.abs(loc[0]) < (cv.getWidth() / 2);
        } catch (Throwable t) {
            return true;
        }
    }

    private static final Runnable WATCH = new Runnable() {
        @Override public void run() {
            // watchHost is read once into a local; returning here, including when the flag is off,
            // ends the chain until startWatch posts again.
            Activity a = watchHost;
            if (a == null || !FeatureFlags.uploadInstants) return;
            boolean showCam = false;
            boolean hasCam = false;
            {
                hasCam = hasCameraView(a);
                if (hasCam
                        && quickSnapActiveAt >= watchStartedAt - 2000
                        && cameraOnScreen(a)) showCam = true;
            }
            // This lets the watcher inject the chip on its own host even when the camera-open hook
            // posted nothing.
            if (showCam && (chip == null || chipHost != a)) injectChip(a);
            if (chip != null && chipHost == a) {
                // pickerOpen keeps the chip visible while the chooser is in front.
                int vis = showCam || pickerOpen ? View.VISIBLE : View.GONE;
                if (chip.getVisibility() != vis) chip.setVisibility(vis);
                if (readyBanner != null && readyBanner.getVisibility() != vis) readyBanner.setVisibility(vis);
            }
            long delay = hasCam ? WATCH_MS : 1000;
            FeedVideoDownloadHook.mainHandler.postDelayed(this, delay);
        }
    };

    private static boolean hasCameraView(Activity a) {
        try {
            if (cameraViewId == 0) cameraViewId = a.getResources().getIdentifier(
                    "camera_view", "id", a.getPackageName());
            return cameraViewId != 0
                    && a.getWindow().getDecorView().findViewById(cameraViewId) != null;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Reads the ActivityThread.mActivities map by reflection and returns the activity of the first
     * record whose paused field is false; if several qualify, the map's iteration order decides.
     * Any reflection failure returns null.
     */
    static Activity currentActivity() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thr = at.getMethod("currentActivityThread").invoke(null);
            Field f = at.getDeclaredField("mActivities"); f.setAccessible(true);
            Object map = f.get(thr);
            if (map == null) return null;
            for (Object ar : ((java.util.Map<?, ?>) map).values()) {
                Class<?> arc = ar.getClass();
                Field pf = arc.getDeclaredField("paused"); pf.setAccessible(true);
                if (Boolean.FALSE.equals(pf.get(ar))) {
                    Field af = arc.getDeclaredField("activity"); af.setAccessible(true);
                    return (Activity) af.get(ar);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ───────── 3. the gallery chip + picker → pendingBitmap ─────────

    private static void launchPicker(Activity a) {
        try {
            // Set before launching so that the pause caused by the chooser keeps the chip and the
            // watcher alive.
            pickerOpen = true;
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // The GET_CONTENT intent is wrapped in a chooser; its result returns to this
            // activity's onActivityResult with PICK_REQUEST.
            a.startActivityForResult(Intent.createChooser(pick,
                    I18n.t(a, R.string.ig_instant_upload_chip)), PICK_REQUEST);
        } catch (Throwable t) {
            // A failed launch clears the flag again, because no result will arrive.
            pickerOpen = false;
            IeToast.makeText(a, I18n.t(a, R.string.ig_instant_upload_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops any pending image and returns the chip to empty; if this host's chip is gone or
     * detached, a new one is injected, which only succeeds on a ModalActivity host.
     */
    private static void restoreChipAfterCancel(Activity activity) {
        pendingBitmap = null;
        removeReadyBanner();
        if (chip != null && chipHost == activity && chip.getParent() != null) {
            applyChipState(activity, null);
            chip.bringToFront();
        } else {
            removeChip();
            injectChip(activity);
        }
    }

    private void hookPickerResult() {
        try {
            // Hooks Activity.onActivityResult; the request-code check below picks out the
            // chooser's result.
            XposedHelpers.findAndHookMethod(Activity.class, "onActivityResult",
                    int.class, int.class, Intent.class, new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam p) {
                            JitGuard.tick(p.method);
                            try {
                                if ((int) p.args[0] != PICK_REQUEST) return;
                                // Cleared before anything else, so a cancel or decode failure
                                // cannot leave it set.
                                pickerOpen = false;
                                Activity a = (Activity) p.thisObject;
                                // A non-OK result code, a missing intent or an intent without data
                                // is each treated as a cancel.
                                Uri uri = (int) p.args[1] == Activity.RESULT_OK && p.args[2] != null
                                        ? ((Intent) p.args[2]).getData() : null;
                                if (uri == null) { restoreChipAfterCancel(a); return; }
                                // Decoding runs synchronously inside the result callback.
                                Bitmap bmp = decode(a, uri);
                                if (bmp == null) {
                                    restoreChipAfterCancel(a);
                                    IeToast.makeText(a, I18n.t(a, R.string.ig_instant_upload_fail),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                pendingBitmap = bmp;
                                pendingSetAt = System.currentTimeMillis();  // re-arm TTL
                                markChipReady(a, bmp);  // banner + flip chip to ready state
                                IeToast.makeText(a, I18n.t(a, R.string.ig_instant_upload_ready),
                                        Toast.LENGTH_LONG).show();
                            } catch (Throwable t) {
                                ModuleLog.line("(IE|InstantUpload) ❌ result: " + t);
                            }
                        }
                    });
            ModuleLog.line("(IE|InstantUpload) ✅ picker-result hooked");
        } catch (Throwable t) { ModuleLog.line("(IE|InstantUpload) ⚠️ picker-result: " + t.getMessage()); }
    }

    // Decodes the chosen image to a software bitmap with its longest edge clamped to MAX_EDGE.
    private static Bitmap decode(Activity a, Uri uri) {
        try {
            ImageDecoder.Source src = ImageDecoder.createSource(a.getContentResolver(), uri);
            // The header listener runs before the pixels are decoded, so the target size is chosen
            // from the source dimensions.
            return ImageDecoder.decodeBitmap(src, (decoder, info, s) -> {
                // Asks for a software allocation instead of the decoder's default allocator.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setMutableRequired(false);
                int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                int longest = Math.max(w, h);
                if (longest > MAX_EDGE) {
                    float k = (float) MAX_EDGE / longest;
                    // Example: a 3000x4000 source gives k = 0.36 and a target of 1080x1440.
                    decoder.setTargetSize(Math.round(w * k), Math.round(h * k));
                }
            });
        } catch (Throwable t) {
            ModuleLog.line("(IE|InstantUpload) ❌ decode: " + t);
            return null;
        }
    }

    /**
     * Same clamp as decode, applied to an existing bitmap; a bitmap within the limit is returned
     * as the same object.
     */
    private static Bitmap downscale(Bitmap bmp) {
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight(), longest = Math.max(w, h);
        if (longest <= MAX_EDGE) return bmp;
        float k = (float) MAX_EDGE / longest;
        return Bitmap.createScaledBitmap(bmp, Math.round(w * k), Math.round(h * k), true);
    }

    // ───────── 2. swap handler: hook the photo hand-off and inject our bitmap there.
    // pendingBitmap is kept until a swap succeeds (or it expires). Hard-gated: fails closed
    // unless exactly one matching method is resolved.

    private void hookSwap(ClassLoader cl) {
        // Resolution happens once, at install; the hook is bound to that single method.
        try {
            SwapBinding binding = SwapBinding.resolve(
                    XposedHelpers.findClass(VM_CLASS, cl), Context.class, Bitmap.class);
            if (binding == null) {
                ModuleLog.line("(IE|InstantUpload) photo handoff unresolved or ambiguous");
                // The broken status is reported only while the feature is enabled.
                if (FeatureFlags.uploadInstants) {
                    FeatureStatusTracker.setBroken("UploadInstants");
                }
                return;
            }
            XC_MethodHook swap = new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    JitGuard.tick(p.method);
                    try {
                        // Calls whose arguments do not fit the resolved shape pass through
                        // unchanged.
                        if (!binding.accepts(p.args)) return;
                        // expire stale pending pic; just-picked still passes this guard
                        if (pendingBitmap != null && System.currentTimeMillis() - pendingSetAt > PENDING_TTL_MS)
                            pendingBitmap = null;
                        Bitmap bmp = pendingBitmap;  // retries persist until this succeeds
                        if (!FeatureFlags.uploadInstants || bmp == null) return;

                        // The second Bitmap slot gets its own copy, so the two arguments are
                        // distinct objects; the source config is reused, or ARGB_8888 when
                        // getConfig returns null.
                        Bitmap secondaryCopy = null;
                        if (binding.needsSecondary(p.args)) {
                            Bitmap.Config config = bmp.getConfig();
                            secondaryCopy = bmp.copy(config != null ? config : Bitmap.Config.ARGB_8888, false);
                        }
                        // replace writes into p.args before the original method runs, so that
                        // method receives the gallery bitmap.
                        if (!binding.replace(p.args, bmp, secondaryCopy)) return;
                        // Cleared only if no newer pick has replaced the image in the meantime.
                        if (pendingBitmap == bmp) {
                            pendingBitmap = null;  // consume AFTER the swap succeeds
                        }
                        // Removing the chip is posted to the handler instead of being done inside
                        // the hooked call.
                        FeedVideoDownloadHook.mainHandler.post(InstantUploadHook::removeChip);
                        ModuleLog.line("(IE|InstantUpload) ✅ swapped in gallery bitmap");
                    } catch (Throwable t) {
                        ModuleLog.line("(IE|InstantUpload) ❌ swap: " + t);
                    }
                }
            };
            binding.method.setAccessible(true);
            XposedBridge.hookMethod(binding.method, swap);
            FeatureStatusTracker.setHooked("UploadInstants");
            ModuleLog.line("(IE|InstantUpload) ✅ capture handler hooked");
        } catch (Throwable t) { ModuleLog.line("(IE|InstantUpload) ⚠️ swap install: " + t.getMessage());
            if (FeatureFlags.uploadInstants) FeatureStatusTracker.setBroken("UploadInstants"); }
    }

    /**
     * Resolves the photo hand-off as data. Static candidates: `(Context, Bitmap, model, ...)`
     * with exactly one Bitmap and one view-model argument and no `File`, or
     * `(Context, Bitmap, Bitmap, VM, model, String, String, model, long)`. Otherwise an instance
     * method `(Context, Bitmap, model, ...)` with one Bitmap and no view-model or `File`
     * argument. Ambiguity fails closed.
     */
    static final class SwapBinding {
        /**
         * The single resolved hand-off method that hookSwap hooks.
         */
        final Method method;
        /**
         * Taken from the method's declaring class, which is the view-model class passed to
         * resolve.
         */
        private final Class<?> vmType;
        private final Class<?> bitmapType;
        /**
         * Index of the view-model argument that accepts checks, or −1 to skip that check.
         */
        private final int vmIndex;
        /**
         * Index of a second Bitmap argument that is also replaced: 2 for the nine-parameter shape,
         * −1 otherwise.
         */
        final int secondaryBitmapIndex;

        private SwapBinding(Method method, Class<?> bitmapType, int secondaryBitmapIndex, int vmIndex) {
            this.method = method;
            this.vmType = method.getDeclaringClass();
            this.bitmapType = bitmapType;
            this.vmIndex = vmIndex;
            this.secondaryBitmapIndex = secondaryBitmapIndex;
        }

        /**
         * Two passes: static methods first, then instance methods only if no static method
         * matched. Either pass returns null as soon as it meets a second candidate, so a static
         * binding is taken only when it is the sole static match.
         */
        static SwapBinding resolve(Class<?> vmType, Class<?> contextType, Class<?> bitmapType) {
            SwapBinding full = null;
            for (Method method : vmType.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() != Object.class) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length < 4 || p[0] != contextType || p[1] != bitmapType) continue;

                // Example of the exact shape: (Context, Bitmap, Bitmap, VM, Foo, String, String,
                // Bar, long), where Foo and Bar are model types.
                boolean exact = p.length == 9
                        && p[2] == bitmapType && p[3] == vmType
                        && modelType(p[4], bitmapType) && p[5] == String.class && p[6] == String.class
                        && modelType(p[7], bitmapType) && p[8] == long.class;

                int bitmaps = 0;
                int viewModels = 0;
                int viewModelIndex = -1;
                // The loose shape needs a model type at index 2 that is not the view model; any
                // File parameter found in the loop cancels it.
                boolean loose = modelType(p[2], bitmapType) && p[2] != vmType;
                for (int i = 0; i < p.length; i++) {
                    Class<?> type = p[i];
                    if (type == bitmapType) bitmaps++;
                    if (type == vmType) { viewModels++; viewModelIndex = i; }
                    if (type == File.class) loose = false;
                }
                // The counts reject shapes where a model slot repeats the view model, so the exact
                // shape has only the Bitmaps at 1 and 2 and the single VM at 3.
                exact &= bitmaps == 2 && viewModels == 1;
                loose &= bitmaps == 1 && viewModels == 1;
                if (!exact && !loose) continue;
                if (full != null) return null;

                // The exact shape also replaces index 2 and checks the VM at 3; the loose shape
                // checks the VM at the one index the loop found.
                full = new SwapBinding(method, bitmapType,
                        exact ? 2 : -1, exact ? 3 : viewModelIndex);
            }
            if (full != null) return full;

            // Instance fallback: the view model must not appear among the parameters, and neither
            // vmIndex nor a secondary slot is used.
            for (Method method : vmType.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() != Object.class
                        || method.isSynthetic()
                        || method.isBridge()) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length < 4 || p[0] != contextType || p[1] != bitmapType
                        || !modelType(p[2], bitmapType)) continue;
                int bitmaps = 0;
                boolean loose = true;
                for (Class<?> type : p) {
                    if (type == bitmapType) bitmaps++;
                    if (type == vmType || type == File.class) loose = false;
                }
                if (!loose || bitmaps != 1) continue;
                if (full != null) return null;
                full = new SwapBinding(method, bitmapType, -1, -1);
            }
            return full;
        }

        /**
         * A model type is any reference type other than Bitmap, String, Object or File; arrays and
         * interfaces also qualify.
         */
        private static boolean modelType(Class<?> type, Class<?> bitmapType) {
            return !type.isPrimitive()
                    && type != bitmapType
                    && type != String.class
                    && type != Object.class
                    && type != File.class;
        }

        /**
         * Checks the live arguments: the count matches, index 1 holds a Bitmap, the VM slot (if
         * used) holds a view-model instance, and the secondary slot (if used) is null or a Bitmap.
         */
        boolean accepts(Object[] args) {
            return args != null
                    && args.length == method.getParameterCount()
                    && bitmapType.isInstance(args[1])
                    && (vmIndex < 0 || vmType.isInstance(args[vmIndex]))
                    && (secondaryBitmapIndex < 0 || args[secondaryBitmapIndex] == null
                    || bitmapType.isInstance(args[secondaryBitmapIndex]));
        }

        /**
         * A null secondary argument stays null, so no copy is made for it.
         */
        boolean needsSecondary(Object[] args) {
            return accepts(args)
                    && secondaryBitmapIndex >= 0
                    && args[secondaryBitmapIndex] != null;
        }

        boolean replace(Object[] args, Object primary, Object secondary) {
            // The checks are repeated on the live arguments, and nothing is written unless all of
            // them pass.
            if (!accepts(args) || !bitmapType.isInstance(primary)) return false;
            boolean secondaryNeeded = needsSecondary(args);
            if (secondaryNeeded && !bitmapType.isInstance(secondary)) return false;
            args[1] = primary;
            if (secondaryNeeded) args[secondaryBitmapIndex] = secondary;
            return true;
        }
    }

    /**
     * Rounds to the nearest pixel: 6dp at density 2.625 is 15.75, which gives 16.
     */
    private static int dp(Activity a, int dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }
}
