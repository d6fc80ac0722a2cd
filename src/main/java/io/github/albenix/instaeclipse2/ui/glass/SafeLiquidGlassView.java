package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.graphics.Canvas;

import com.example.liquidglass.LiquidGlassView;

/**
 * LiquidGlassView that hides itself once any render throws.
 *
 * The library exposes no "shader failed" callback, so this subclass
 * catches runtime throwables from {@link #onDraw}/{@link #draw}/
 * {@link #onSizeChanged}, marks {@link LiquidSupport} broken, hides
 * itself, and notifies the owner once so a sibling backdrop-blur
 * surface can take over.
 */
public class SafeLiquidGlassView extends LiquidGlassView {

    /** Notified once, on the main thread, when this surface breaks. */
    public interface OnBrokenListener { void onGlassBroken(); }

    private boolean failed;
    private OnBrokenListener brokenListener;

    public SafeLiquidGlassView(Context context) { super(context); }

    public void setOnBrokenListener(OnBrokenListener l) { brokenListener = l; }

    public boolean hasFailed() { return failed; }

    private void fail(Throwable t) {
        // This guard makes markBroken and the listener run once per view, even when draw, onDraw
        // and onSizeChanged all throw.
        if (failed) return;
        failed = true;
        LiquidSupport.markBroken(t);
        // This is posted so that hiding and the listener run on the main thread after the current
        // draw or layout pass.
        post(() -> {
            setVisibility(GONE);
            if (brokenListener != null) brokenListener.onGlassBroken();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // Once failed, super is skipped so the broken render is not retried before GONE takes
        // effect.
        if (failed) return;
        try {
            super.draw(canvas);
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (failed) return;
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (Throwable t) {
            fail(t);
        }
    }
}
