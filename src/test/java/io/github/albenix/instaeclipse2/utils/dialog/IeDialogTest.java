/*
 * Drives IeDialog, a builder-style dialog, on a real Robolectric activity and checks what it shows
 * and the order of its callbacks. Text is found by walking the window's view tree, counting only
 * shown TextViews, so text that has been replaced reads as gone. The event lists show that choice
 * and button clicks close the dialog before their callbacks run. DialogUtils.moduleIcon is checked
 * for tinting by drawing the icon into a bitmap.
 */
package io.github.albenix.instaeclipse2.utils.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.albenix.instaeclipse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IeDialogTest {

    /**
     * Depth-first walk that collects every TextView, including subclasses and views inside nested
     * groups.
     */
    private static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
    }

    /**
     * Returns the first shown TextView whose text equals the string, or null; hidden views are
     * skipped.
     */
    private static TextView find(Dialog d, String text) {
        List<TextView> all = new ArrayList<>();
        texts(d.getWindow().getDecorView(), all);
        for (TextView t : all) if (t.isShown() && text.contentEquals(t.getText())) return t;
        return null;
    }

    @Test
    public void showsChoicesAndCallsBackThePickAfterClosing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // A one-element array lets the lambda read the Dialog that show() returns later.
        Dialog[] shown = new Dialog[1];
        // The pick callback records whether the dialog was still showing when it ran; index 1
        // starts out chosen.
        IeDialog dialog = new IeDialog(activity).title("Chat actions").message("Pick one")
                .choices(new CharSequence[] {"Hide", "Unsend"}, 1,
                        i -> events.add("picked " + i + (shown[0].isShowing() ? " open" : " closed")))
                .onDismiss(() -> events.add("dismissed"));
        dialog.secondary("Cancel", null);
        shown[0] = dialog.show();

        assertTrue(shown[0].isShowing());
        // A ✓ mark must be shown alongside the title, message, both choices and the Cancel button.
        for (String s : new String[] {"Chat actions", "Pick one", "Hide", "Unsend", "✓", "Cancel"})
            assertNotNull(s, find(shown[0], s));
        // Calling message() after show() updates the open dialog in place: the new text is shown
        // and the old one is gone.
        dialog.message("Loading 40");
        assertNotNull(find(shown[0], "Loading 40"));
        assertNull(find(shown[0], "Pick one"));

        ((View) find(shown[0], "Unsend").getParent()).performClick();
        assertFalse(shown[0].isShowing());
        assertEquals(List.of("dismissed", "picked 1 closed"), events);
    }

    @Test
    public void buttonsCloseFirstAndAnUncancelableDialogIgnoresBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        IeDialog dialog = new IeDialog(activity).title("Exporting").cancelable(false);
        TextView custom = new TextView(dialog.ctx);
        custom.setText("row");
        dialog.view(custom);
        dialog.primary("Stop", () -> events.add("stop"));
        dialog.onClose(() -> events.add("closed"));
        Dialog shown = dialog.show();
        assertNotNull(find(shown, "row"));

        // Back is ignored because the dialog was built with cancelable(false).
        shown.onBackPressed();
        assertTrue(shown.isShowing());
        find(shown, "Stop").performClick();
        assertFalse(shown.isShowing());
        // Dismissing the already closed dialog again does not fire onClose a second time.
        dialog.dismiss();
        // onClose fires before the button's own action.
        assertEquals(List.of("closed", "stop"), events);
    }

    @Test
    public void moduleIconIsTintedAndNullForAnUnknownId() {
        // The tint is opaque red, and every fully opaque pixel of the drawn icon must be exactly
        // that colour.
        Drawable icon = DialogUtils.moduleIcon(R.drawable.ic_ui_expand_more, 0xFFFF0000);
        assertNotNull(icon);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        int opaque = 0;
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) {
            int px = bitmap.getPixel(x, y);
            // Partly transparent edge pixels are skipped because blending changes their colour.
            if (px >>> 24 == 0xFF) {
                opaque++;
                assertEquals(Integer.toHexString(px), 0xFFFF0000, px);
            }
        }
        // At least one pixel must be opaque, so an empty drawing cannot pass.
        assertTrue(opaque > 0);
        // A resource id with nothing behind it gives null instead of throwing.
        assertNull(DialogUtils.moduleIcon(0x7f0bffff, 0xFFFFFFFF));
    }
}
