package io.github.albenix.instaeclipse2.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * The module's dialog, shown on a host Context (an Activity or a view context inside one).
 * It runs inside the host, where the module's themes and layouts do not exist, so its look is
 * built here in code: a rounded card in the host's light or dark mode with a title, a message,
 * a scrolling body (choice rows, custom views) and full-width buttons at the bottom.
 *
 * <p>Picking a choice or pressing a button closes the dialog first and then calls back, so a
 * callback may open the next dialog. onDismiss/onClose actions run once when it goes away, by a
 * pick, a button, {@link #dismiss()}, back or a tap outside.
 */
public class IeDialog {
    /** Themed context for views the caller adds. */
    public final Context ctx;
    public final int accent;
    public final int text;
    public final int sub;

    private final int surface;
    private final int card;
    private final int ripple;
    /** Text on the accent fill: the dark mode accent is light, so it takes dark text. */
    private final int onAccent;
    private final float density;

    private final LinearLayout root;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout body;
    private final LinearLayout buttons;
    private final List<Runnable> closers = new ArrayList<>();

    private boolean cancelable = true;
    private Dialog dialog;
    private boolean closed;

    public IeDialog(Context host) {
        boolean dark = (host.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        ctx = new ContextThemeWrapper(host, dark
                ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        density = host.getResources().getDisplayMetrics().density;
        accent = dark ? 0xFF8C9EFF : 0xFF3D5AFE;
        text = dark ? 0xFFF2F2F7 : 0xFF111114;
        sub = dark ? 0xFFA1A1AA : 0xFF5F5F66;
        surface = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
        card = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        ripple = dark ? 0x33FFFFFF : 0x22000000;
        onAccent = dark ? 0xFF10143A : Color.WHITE;

        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(16));
        root.setBackground(rounded(surface, 24));
        // Marks the module's own UI, which the host theme leaves as it is.
        root.setTag(io.github.albenix.instaeclipse2.R.id.tag_module_dialog_root, Boolean.TRUE);

        titleView = label(20, text);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dp(4), 0, dp(4), dp(10));
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        // A long body scrolls while the title and buttons stay; the weight lets it shrink to fit.
        ScrollView scroll = new ScrollView(ctx);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll);

        messageView = label(15, sub);
        messageView.setPadding(dp(4), 0, dp(4), dp(12));
        messageView.setVisibility(View.GONE);
        body.addView(messageView);

        buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setPadding(0, dp(8), 0, 0);
        buttons.setVisibility(View.GONE);
        root.addView(buttons);
    }

    public IeDialog title(CharSequence t) {
        titleView.setText(t);
        titleView.setVisibility(t == null || t.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Sets the message; on a shown dialog it replaces the text in place. */
    public IeDialog message(CharSequence m) {
        messageView.setText(m);
        messageView.setVisibility(m == null || m.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public IeDialog cancelable(boolean c) {
        cancelable = c;
        if (dialog != null) applyCancelable();
        return this;
    }

    /** One row per item; checked (or -1 for none) is marked. A pick closes, then calls onPick. */
    public IeDialog choices(CharSequence[] items, int checked, IntConsumer onPick) {
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(13), dp(14), dp(13));
            row.setBackground(cardBg());
            TextView name = label(16, i == checked ? accent : text);
            name.setText(items[i]);
            if (i == checked) name.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (i == checked) {
                TextView mark = label(16, accent);
                mark.setText("✓");
                row.addView(mark);
            }
            row.setOnClickListener(v -> {
                if (closed) return;
                dismiss();
                if (onPick != null) onPick.accept(index);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(6);
            body.addView(row, lp);
        }
        return this;
    }

    public IeDialog onDismiss(Runnable r) {
        if (r != null) closers.add(r);
        return this;
    }

    public void onClose(Runnable r) {
        onDismiss(r);
    }

    /** The main button, filled with the accent colour. */
    public void primary(CharSequence label, Runnable action) {
        TextView b = button(label, onAccent, rounded(accent, 14), action);
        b.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** A plain button; a null action just closes. */
    public void secondary(CharSequence label, Runnable action) {
        button(label, accent, new RippleDrawable(ColorStateList.valueOf(ripple), null,
                rounded(Color.WHITE, 14)), action);
    }

    /** Appends a custom view to the body, below what is there. */
    public void view(View v) {
        body.addView(v);
    }

    public Dialog show() {
        if (dialog == null) {
            dialog = new Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int screen = ctx.getResources().getDisplayMetrics().widthPixels;
                w.setLayout(Math.min(screen - dp(32), dp(400)), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setOnDismissListener(d -> runClosers());
            applyCancelable();
        }
        closed = false;
        dialog.show();
        return dialog;
    }

    /** Closes the dialog and runs the onDismiss/onClose actions at once. */
    public void dismiss() {
        Dialog d = dialog;
        if (d == null) return;
        try {
            if (d.isShowing()) d.dismiss();
        } catch (RuntimeException ignored) {
            // The host window may already be gone.
        }
        runClosers();
    }

    public int dp(int v) {
        return Math.round(v * density);
    }

    /** Background of one body row: a rounded card that ripples when pressed. A new one per call. */
    public Drawable cardBg() {
        return new RippleDrawable(ColorStateList.valueOf(ripple), rounded(card, 14), null);
    }

    private void runClosers() {
        if (closed) return;
        closed = true;
        for (Runnable r : new ArrayList<>(closers)) r.run();
    }

    private void applyCancelable() {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    private TextView button(CharSequence label, int color, Drawable bg, Runnable action) {
        TextView b = label(16, color);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(48));
        b.setPadding(dp(16), dp(12), dp(16), dp(12));
        b.setBackground(bg);
        b.setOnClickListener(v -> {
            if (closed) return;
            dismiss();
            if (action != null) action.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        buttons.addView(b, lp);
        buttons.setVisibility(View.VISIBLE);
        return b;
    }

    private TextView label(int sp, int color) {
        TextView t = new TextView(ctx);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }
}
