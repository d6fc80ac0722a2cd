/*
 * Translates a drawable resource id into its matching ic_ui_* drawable with one static lookup. The
 * lookup is a chain of id equality tests, so it holds no state, needs no setup and can be called
 * from any point in the UI code.
 */
package io.github.albenix.instaeclipse2.ui.glass;

import androidx.annotation.DrawableRes;

import io.github.albenix.instaeclipse2.R;

/**
 * Maps Material glyph ids to the filled ic_ui_* set.
 *
 * <p>An id without a counterpart in the ic_ui_* set is returned unchanged, so the original
 * Material glyph is used rather than rendering nothing.
 */
public final class IconMap {

    /**
     * The private constructor means the class only offers the static lookup and is never
     * instantiated.
     */
    private IconMap() {}

    /**
     * Tests the id against each known Material glyph in turn and returns the paired ic_ui_* id on
     * the first match; for example, R.drawable.ic_heart yields R.drawable.ic_ui_heart. Each test
     * compares against a different resource id, so the order of the checks does not change the
     * result.
     */
    @DrawableRes
    public static int ui(@DrawableRes int materialDefault) {
        if (materialDefault == R.drawable.ic_arrow_back) return R.drawable.ic_ui_arrow_back;
        if (materialDefault == R.drawable.ic_at) return R.drawable.ic_ui_at;
        if (materialDefault == R.drawable.ic_block) return R.drawable.ic_ui_block;
        if (materialDefault == R.drawable.ic_camera) return R.drawable.ic_ui_camera;
        if (materialDefault == R.drawable.ic_cancel) return R.drawable.ic_ui_cancel;
        if (materialDefault == R.drawable.ic_chat) return R.drawable.ic_ui_chat;
        if (materialDefault == R.drawable.ic_check_circle) return R.drawable.ic_ui_check_circle;
        if (materialDefault == R.drawable.ic_chevron_right) return R.drawable.ic_ui_chevron_right;
        if (materialDefault == R.drawable.ic_close) return R.drawable.ic_ui_close;
        if (materialDefault == R.drawable.ic_content_copy) return R.drawable.ic_ui_content_copy;
        if (materialDefault == R.drawable.ic_delete) return R.drawable.ic_ui_delete;
        if (materialDefault == R.drawable.ic_download) return R.drawable.ic_ui_download;
        if (materialDefault == R.drawable.ic_error) return R.drawable.ic_ui_error;
        if (materialDefault == R.drawable.ic_expand_less) return R.drawable.ic_ui_expand_less;
        if (materialDefault == R.drawable.ic_expand_more) return R.drawable.ic_ui_expand_more;
        if (materialDefault == R.drawable.ic_eye) return R.drawable.ic_ui_eye;
        if (materialDefault == R.drawable.ic_eye_off) return R.drawable.ic_ui_eye_off;
        if (materialDefault == R.drawable.ic_folder) return R.drawable.ic_ui_folder;
        if (materialDefault == R.drawable.ic_gallery) return R.drawable.ic_ui_gallery;
        if (materialDefault == R.drawable.ic_heart) return R.drawable.ic_ui_heart;
        // Names need not match one to one: ic_home_edit maps to the shorter ic_ui_edit.
        if (materialDefault == R.drawable.ic_home_edit) return R.drawable.ic_ui_edit;
        if (materialDefault == R.drawable.ic_info) return R.drawable.ic_ui_info;
        if (materialDefault == R.drawable.ic_jump_first) return R.drawable.ic_ui_jump_first;
        if (materialDefault == R.drawable.ic_link) return R.drawable.ic_ui_link;
        if (materialDefault == R.drawable.ic_live) return R.drawable.ic_ui_live;
        // ic_logs_refresh likewise maps to ic_ui_refresh rather than to a same-named
        // ic_ui_logs_refresh.
        if (materialDefault == R.drawable.ic_logs_refresh) return R.drawable.ic_ui_refresh;
        if (materialDefault == R.drawable.ic_movie) return R.drawable.ic_ui_movie;
        if (materialDefault == R.drawable.ic_notification) return R.drawable.ic_ui_notification;
        if (materialDefault == R.drawable.ic_palette) return R.drawable.ic_ui_palette;
        if (materialDefault == R.drawable.ic_pin) return R.drawable.ic_ui_pin;
        if (materialDefault == R.drawable.ic_restart) return R.drawable.ic_ui_restart;
        if (materialDefault == R.drawable.ic_save) return R.drawable.ic_ui_save;
        if (materialDefault == R.drawable.ic_search) return R.drawable.ic_ui_search;
        if (materialDefault == R.drawable.ic_settings_gear) return R.drawable.ic_ui_settings_gear;
        if (materialDefault == R.drawable.ic_shield) return R.drawable.ic_ui_shield;
        if (materialDefault == R.drawable.ic_sparkle) return R.drawable.ic_ui_sparkle;
        if (materialDefault == R.drawable.ic_story_ring) return R.drawable.ic_ui_story_ring;
        if (materialDefault == R.drawable.ic_terminal) return R.drawable.ic_ui_terminal;
        if (materialDefault == R.drawable.ic_timer) return R.drawable.ic_ui_timer;
        if (materialDefault == R.drawable.ic_tune) return R.drawable.ic_ui_tune;
        if (materialDefault == R.drawable.ic_upload) return R.drawable.ic_ui_upload;
        // Any id not tested above falls through unchanged, including 0 and ids already from the
        // ic_ui_* set. Applying ui twice therefore gives the same result as applying it once.
        return materialDefault;
    }
}
