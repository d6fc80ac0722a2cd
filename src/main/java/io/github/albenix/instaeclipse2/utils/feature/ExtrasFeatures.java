/*
 * Maps each Extras dialog row to a public static boolean field of FeatureFlags and reads or writes
 * that field by name. ALL fixes the rows and their order, and flags() and entry() are built from
 * it. get() and set() reach the field through field(), so a name with no matching public field
 * reads as false and a write to it does nothing.
 */
package io.github.albenix.instaeclipse2.utils.feature;

import io.github.albenix.instaeclipse2.R;

import java.lang.reflect.Field;

/**
 * Rows shown in the Extras dialog. Each maps one {@code FeatureFlags} boolean, looked up by
 * name through reflection, to its label and icon.
 */
public final class ExtrasFeatures {
    private ExtrasFeatures() {}

    public static final class Entry {
        public final String flag;
        public final int label;
        public final int icon;

        Entry(String flag, int label, int icon) {
            this.flag = flag;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Array order is row order, and each flag string must equal a public static boolean field name
     * in FeatureFlags, or get() returns false for that row.
     */
    public static final Entry[] ALL = {
            new Entry("disableSwipeToCamera", R.string.ig_dialog_extras_no_swipe_camera, R.drawable.ic_camera),
            new Entry("reelsAutoScroll", R.string.ig_dialog_extras_reels_auto_scroll, R.drawable.ic_movie),
            new Entry("reelsLockScroll", R.string.ig_dialog_extras_reels_lock_scroll, R.drawable.ic_movie),
            new Entry("unlimitedAccounts", R.string.ig_dialog_extras_unlimited_accounts, R.drawable.ic_settings_gear),
            new Entry("airplaneMode", R.string.ig_dialog_extras_airplane_mode, R.drawable.ic_eye_off),
            new Entry("highResolutionImages", R.string.ig_dialog_extras_high_res_images, R.drawable.ic_search),
            new Entry("hideOnboardingPrompts", R.string.ig_dialog_extras_hide_onboarding, R.drawable.ic_block),
            new Entry("fixNotificationRegistration", R.string.ig_dialog_extras_fix_notifications, R.drawable.ic_notification),
            new Entry("hideStoriesTray", R.string.ig_dialog_extras_hide_stories_tray, R.drawable.ic_story_ring),
    };

    public static String[] flags() {
        String[] out = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) out[i] = ALL[i].flag;
        return out;
    }

    /**
     * Linear search by exact, case-sensitive name that returns null for an unknown or null flag.
     */
    public static Entry entry(String flag) {
        for (Entry e : ALL) if (e.flag.equals(flag)) return e;
        return null;
    }

    /**
     * Any failure, such as a missing field, a non-boolean type or a null name, is swallowed and
     * reads as false.
     */
    public static boolean get(String flag) {
        try {
            return field(flag).getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Failures are swallowed, so a misspelled flag or a final field leaves the value unchanged and
     * gives no signal.
     */
    public static void set(String flag, boolean value) {
        try {
            field(flag).setBoolean(null, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * getField finds only public fields, inherited ones included.
     */
    private static Field field(String flag) throws NoSuchFieldException {
        return FeatureFlags.class.getField(flag);
    }
}
