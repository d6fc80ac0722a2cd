package io.github.albenix.instaeclipse2.mods.ghost;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Reads and taps the rows of the dialog shown last, the way a user would. */
final class DialogRows {
    private DialogRows() {}

    static List<TextView> views() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : views()) texts.add(view.getText().toString());
        return texts;
    }

    /** Taps the row (or button) showing exactly this text and runs what it posts. */
    static void pick(String text) {
        List<TextView> views = views();
        // From the end: a button below a title of the same text is the one to tap.
        for (int i = views.size() - 1; i >= 0; i--) {
            TextView view = views.get(i);
            if (!text.contentEquals(view.getText())) continue;
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no row \"" + text + "\" in " + texts());
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
