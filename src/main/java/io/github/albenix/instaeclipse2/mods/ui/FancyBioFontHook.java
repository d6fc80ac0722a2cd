package io.github.albenix.instaeclipse2.mods.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.albenix.instaeclipse2.R;
import io.github.albenix.instaeclipse2.utils.dialog.IeDialog;
import io.github.albenix.instaeclipse2.utils.feature.FeatureFlags;
import io.github.albenix.instaeclipse2.utils.feature.FeatureStatusTracker;
import io.github.albenix.instaeclipse2.utils.i18n.I18n;
import io.github.albenix.instaeclipse2.utils.text.FancyText;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Turns the add-on button of the profile's bio field into a "Fancy font"
 * button that opens a styled-font picker.
 *
 * No views are added or moved: only attributes of views the host already
 * laid out are touched (label text, click listeners, icon visibility, a tag).
 */
public final class FancyBioFontHook {

    /** activities whose layout is already being watched */
    private static final Map<Activity, Boolean> WATCHED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** EditText → chosen style; a style other than 0 means typing keeps converting */
    private static final Map<EditText, Integer> STYLE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Resolved from the first activity that has both the bio and card ids, then reused for every
     * later activity; 0 means not resolved yet.
     */
    private static int bioId, cardId, labelId;

    private FancyBioFontHook() {}

    /** Watches the activity's layout once and wires the bio field whenever it is present. */
    public static void watchActivity(Activity a) {
        // The layout listener stays on the decor view, so a second registration would wire the
        // field twice per layout pass.
        if (WATCHED.containsKey(a)) return;
        if (bioId == 0) {
            String pkg = a.getPackageName();
            bioId = a.getResources().getIdentifier("bio", "id", pkg);
            cardId = a.getResources().getIdentifier("form_field_second_right_add_on_button_card", "id", pkg);
            labelId = a.getResources().getIdentifier("form_field_second_right_add_on_button_text", "id", pkg);
            // Returns before the activity is marked watched, so the next activity tries the lookup
            // again. The label id may stay 0; the label is then skipped.
            if (bioId == 0 || cardId == 0) return; // screen not present in this build
        }
        WATCHED.put(a, true);
        View root = a.getWindow().getDecorView();
        // Runs on every layout pass, so wire() must be cheap and do nothing once the card is
        // tagged.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!FeatureFlags.fancyBioFont) return;
            View bio = root.findViewById(bioId);
            if (bio != null) wire(a, bio);
        });
        FeatureStatusTracker.setHooked("FancyBioFont");
    }

    private static void wire(Activity a, View bio) {
        View card = bio.findViewById(cardId);
        // The first EditText in a depth-first walk of the bio view is the field that gets
        // converted.
        EditText input = input(bio);
        if (card == null || input == null) return;

        String buttonText = I18n.t(a, R.string.ig_fancy_font_button);
        TextView label = labelId != 0 ? card.findViewById(labelId) : null;
        // Already wired, and the label (when there is one) still shows our text? Nothing to do.
        if (card.getTag(R.id.ie_fancy_font) != null
                && (label == null || label.getText().toString().startsWith(buttonText))) return;
        if (label != null) label.setText(buttonText);
        hideIcons(card);

        // The listener captures this activity and this EditText, so it is re-created for each
        // field that gets wired.
        View.OnClickListener open = v -> pick(a, input);
        card.setOnClickListener(open);
        if (label != null) label.setOnClickListener(open);
        // This tag, together with the label text check above, marks a card as done. A recycled
        // card without the tag is wired again.
        card.setTag(R.id.ie_fancy_font, Boolean.TRUE);
    }

    private static EditText input(View v) {
        if (v instanceof EditText && !(v instanceof ViewGroup)) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = input(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void hideIcons(View v) {
        if (v instanceof ImageView) v.setVisibility(View.GONE);
        else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Both the relative and absolute drawable slots are cleared, because an icon can be
            // set in either one.
            t.setCompoundDrawablesRelative(null, null, null, null);
            t.setCompoundDrawables(null, null, null, null);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) hideIcons(g.getChildAt(i));
        }
    }

    private static void pick(Activity a, EditText input) {
        CharSequence[] items = new CharSequence[FancyText.NAMES.length];
        // Index i is the style number passed to convert, so the order of NAMES fixes which number
        // each style is stored under.
        for (int i = 0; i < items.length; i++)
            items[i] = FancyText.convert("Abc 123", i) + "   ·  " + FancyText.NAMES[i];
        // The picker preselects the style already on this field, or 0 when none was ever chosen.
        Integer cur = STYLE.get(input);
        IeDialog dialog = new IeDialog(a).title(I18n.t(a, R.string.ig_fancy_font_title));
        dialog.message(I18n.t(a, R.string.ig_fancy_font_note));
        dialog.choices(items, cur != null ? cur : 0, which -> {
            // The watcher is added only on the first choice. Later choices, including 0, just
            // update the map, and the watcher does nothing for style 0.
            if (!STYLE.containsKey(input)) {
                input.addTextChangedListener(new Typing(input));
            }
            STYLE.put(input, which);
            // Reflect the active style on the button; style 0 shows the plain label.
            View bio = a.getWindow().getDecorView().findViewById(bioId);
            TextView tv = (bio != null && labelId != 0) ? bio.findViewById(labelId) : null;
            if (tv != null) {
                tv.setText(which == 0
                        ? I18n.t(a, R.string.ig_fancy_font_button)
                        : I18n.t(a, R.string.ig_fancy_font_button) + ": " + FancyText.NAMES[which]);
            }
            input.requestFocus();
        });
        dialog.show();
    }

    /**
     * Converts what you type into the chosen style while a style other than 0
     * is selected. Only the newly changed characters are converted, never the
     * whole field.
     *
     * Span positions and flags are snapshotted before the replace; composing
     * spans are then set back, with their end shifted by the length change if
     * it lay at or after the replaced range.
     */
    private static final class Typing implements TextWatcher {
        private final EditText input;
        /**
         * These hold the range inserted by the last edit: where it starts and how many characters
         * it has. afterTextChanged reads them.
         */
        private int start, count;
        private boolean busy;

        Typing(EditText input) { this.input = input; }

        @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
        @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
            start = st; count = c;
        }

        @Override
        public void afterTextChanged(Editable e) {
            Integer style = STYLE.get(input);
            // The replace below fires this watcher again, and busy stops that nested call. The
            // length check skips a range that no longer fits the text.
            if (busy || style == null || style == 0 || count <= 0 || start + count > e.length()) return;
            String src = e.subSequence(start, start + count).toString();
            String converted = FancyText.convert(src, style);
            // Text that has no styled form is left alone, so spans and the cursor stay untouched.
            if (converted.equals(src)) return;

            // Snapshot every span with its flags before mutating.
            int repLen = count;
            Object[] spans = e.getSpans(start, start + repLen, Object.class);
            int[][] snap = new int[spans.length][];
            for (int i = 0; i < spans.length; i++)
                snap[i] = new int[]{e.getSpanStart(spans[i]), e.getSpanEnd(spans[i]), e.getSpanFlags(spans[i])};

            // Example: 3 typed chars that become 6 UTF-16 units give delta 3. A composing span
            // ending at start+3 then moves to start+6.
            int delta = converted.length() - src.length();
            busy = true;
            try {
                e.replace(start, start + repLen, converted);
                for (int i = 0; i < spans.length; i++) {
                    int ss = snap[i][0], ee = snap[i][1], fl = snap[i][2];
                    // Only composing spans are set back.
                    if ((fl & Spanned.SPAN_COMPOSING) == 0) continue;
                    // +delta iff the original end was at/after the old range end.
                    int newEnd = ee + (ee >= start + repLen ? delta : 0);
                    if (ss < 0 || newEnd < ss || newEnd > e.length()) continue;
                    e.setSpan(spans[i], ss, newEnd, snap[i][2]);
                }
            } finally { busy = false; }
        }
    }
}
