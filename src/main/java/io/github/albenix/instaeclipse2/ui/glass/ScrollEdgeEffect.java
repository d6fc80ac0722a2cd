package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.liquidglass.ScrollEdgeBlurView;

/**
 * Progressive top scroll-edge blur: fades in a narrow blur band under the
 * pinned header while the content behind it has scrolled.
 *
 * Preferred view on API 31+: {@link ScrollEdgeBlurView}, paired with an
 * edge-fading {@link BackdropBlurLayout} tint. {@link #setProgress} fades
 * both and {@link ScrollEdgeBlurView#bindScrollView} blurs the scrolled
 * content behind it.
 *
 * On API<31, or when a blur kill-switch flips
 * (-Dinstaeclipse.softBlur=true / LiquidSupport.highContrast /
 * LiquidSupport.isBroken), it falls back to a single capture
 * BackdropBlurLayout blurring the given source.
 */
public final class ScrollEdgeEffect {

    private final View view;   // ScrollEdgeBlurView (gradient path) or BackdropBlurLayout (fallback)
    private final View tint;   // gradient-path tint band; null on the fallback path

    private ScrollEdgeEffect(View view, View tint) {
        this.view = view;
        this.tint = tint;
    }

    /** FrameLayout-contract overload. */
    public static ScrollEdgeEffect install(FrameLayout root, View source) {
        // The cast only routes to the ViewGroup overload.
        return install((ViewGroup) root, source);
    }

    /**
     * Appended as a top-pinned child so header content added later layers
     * above it. Call {@link #bindScroller} for every scrolling container
     * shown under the header, {@link #setHeight} once the header has
     * measured, and {@link #setProgress} from the owning surface's scroll
     * listener.
     */
    public static ScrollEdgeEffect install(ViewGroup root, View source) {
        Context c = root.getContext();

        // The gradient path needs API 31+ with all three switches off. Boolean.getBoolean reads a
        // JVM system property and returns false when it is unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !Boolean.getBoolean("instaeclipse.softBlur")
                && !io.github.albenix.instaeclipse2.ui.glass.LiquidSupport.highContrast(c)
                && !io.github.albenix.instaeclipse2.ui.glass.LiquidSupport.isBroken()) {
            // Any throw while building the gradient views marks LiquidSupport broken and falls
            // through to the capture band below.
            try {
                ScrollEdgeBlurView edge = new ScrollEdgeBlurView(c);
                edge.setEdge(ScrollEdgeBlurView.Edge.TOP);
                edge.setMaxBlurRadius(Motion.dp(c, 18f));
                // Decorative: hidden from TalkBack.
                edge.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // Height starts at 0, so nothing shows until setHeight supplies the header's
                // height.
                root.addView(edge, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
                // The tint is added after the blur view, so it draws above it. It gets no blur
                // source here; bindScroller binds the content instead.
                BackdropBlurLayout edgeTint = new BackdropBlurLayout(c);
                edgeTint.setEdgeFade(true);
                edgeTint.setCornerRadius(0f);
                edgeTint.setRimVisible(false);
                edgeTint.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(edgeTint, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0));
                return new ScrollEdgeEffect(edge, edgeTint);
            } catch (Throwable t) {
                LiquidSupport.markBroken(t);
            }
        }

        // < API 31 or a kill-switch fired: the capture fade band.
        BackdropBlurLayout band = new BackdropBlurLayout(c);
        band.setEdgeFade(true);
        band.setCornerRadius(0f);
        band.setRimVisible(false);
        // Only the fallback band uses source. The gradient path ignores it.
        band.setBlurSource(source);
        band.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(band, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new ScrollEdgeEffect(band, null);
    }

    /** Match the header's measured height. */
    public void setHeight(int heightPx) {
        View[] parts = {view, tint};
        for (View v : parts) {
            // tint is null on the fallback path.
            if (v == null) continue;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // setLayoutParams requests a layout, so it is called only when the height actually
            // changes.
            if (lp.height != heightPx) {
                lp.height = heightPx;
                v.setLayoutParams(lp);
            }
        }
    }

    /** 0 = rest (invisible), 1 = fully scrolled. */
    public void setProgress(float alpha) {
        view.setAlpha(alpha);
        if (tint != null) tint.setAlpha(alpha);
        // At zero alpha the band is made INVISIBLE so it costs nothing at rest.
        view.setVisibility(alpha <= 0f ? View.INVISIBLE : View.VISIBLE);
        // The tint always mirrors the main view's visibility.
        if (tint != null) tint.setVisibility(view.getVisibility());
    }

    /** Bind a scrolling container showing under the header (gradient path). */
    public void bindScroller(View scrollView) {
        // This does nothing on the fallback path or for a null view.
        if (scrollView != null && view instanceof ScrollEdgeBlurView) {
            ((ScrollEdgeBlurView) view).bindScrollView(scrollView);
        }
    }
}
