/*
 * Paints a blurred, saturated copy of another view (the blur source) behind this layout's
 * children. The copy is clipped to a rounded rect and covered by a tint, and an outline and
 * specular rim are added in the foreground. Each onDraw calls drawGlass, which tries prepareNode
 * (a RenderNode with a chained RenderEffect) first and prepareSoft (a downscaled bitmap blurred on
 * the CPU) second. Both record the window background and the source with a margin around this
 * view, and a thrown error turns that path off for this instance. A pre-draw listener on the
 * source's view tree, held only while attached, invalidates this view when the source changes.
 */
package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import io.github.albenix.instaeclipse2.R;

/**
 * Subclasses can change the painted area and the clip shape by overriding glassRect and
 * glassOutline; both default to the full bounds.
 */
public class BackdropBlurLayout extends FrameLayout {

    // forces the software blur path (system property instaeclipse.softBlur)
    private static final boolean FORCE_SOFT = Boolean.getBoolean("instaeclipse.softBlur");

    /**
     * Which backdrop drawGlass prepared for the current frame: paintBackdrop draws nothing for
     * BD_NONE, and drawGlass and drawEdgeFade pick the tint colour from it.
     */
    private static final int BD_NONE = 0;
    private static final int BD_NODE = 1;
    private static final int BD_SOFT = 2;

    // Soft-blur render scale.
    private static final float SOFT_SCALE = 0.16666667f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint specularPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The constructor turns these into red-only and cyan-only filters. FILTER_BITMAP_FLAG keeps
     * the scaled soft bitmap smooth when one of them replaces softPaint.
     */
    private final Paint redPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint cyanPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint tintGradPaint = new Paint();
    /**
     * Scratch rect shared by drawGlass, onDrawForeground and the refraction helpers; glassRect
     * refills it before each use, and onDrawForeground shrinks it in place.
     */
    private final RectF rect = new RectF();
    /**
     * Reused between frames: ring() rebuilds outerPath and innerPath and leaves their difference
     * in ringPath, and drawGlass also reuses outerPath as its clip.
     */
    private final Path outerPath = new Path();
    private final Path innerPath = new Path();
    private final Path ringPath = new Path();
    /**
     * Window positions refilled by each prepare method. drawWindowBackground reads srcLoc, so
     * source.getLocationInWindow must run before it.
     */
    private final int[] myLoc = new int[2];
    private final int[] srcLoc = new int[2];
    private final float density;
    /**
     * Size the cached gradient shaders were built for, shared by drawEdgeFade and
     * onDrawForeground; -1 forces a rebuild, which onSizeChanged and setEdgeFade both use.
     */
    private int shaderW = -1, shaderH = -1;
    private final boolean nightMode;
    private int chromeColor, fallbackColor, rimColor;

    // hardware path: RenderNode with a RenderEffect (API 31+)
    private Object node;
    /**
     * Held as Object and cast to RenderNode and RenderEffect only in code reached on API 31 or
     * higher. The effect is built once from blurRadius, while the node is re-recorded on every
     * frame.
     */
    private Object effect;
    /**
     * Capture border in pixels, set by whichever prepare method succeeded. paintBackdrop shifts
     * the node back by it so the node's padded origin lines up with this view.
     */
    private int margin;
    private boolean hwBroken;

    // software path: downscaled bitmap, box-blurred on the CPU
    private Bitmap softBitmap;
    private Canvas softCanvas;
    /**
     * Pixel buffers of bw × bh ints. boxBlur reads one and writes the other, so the two must be
     * separate arrays.
     */
    private int[] softPixels = new int[0];
    private int[] softScratch = new int[0];
    private final Paint softPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect softSrc = new Rect();
    private final RectF softDst = new RectF();
    /**
     * Set when prepareSoft throws. Once it and hwBroken are both set, drawGlass can only paint the
     * fallback fill.
     */
    private boolean softBroken;

    private int backdropKind;

    /** Set while the source is drawn into the backdrop, so a nested draw doesn't capture again. */
    private boolean drawingBackdrop;

    /**
     * Keeps the backdrop live: when the source is about to draw with dirty content and the glass
     * is enabled, shown and not fully transparent, this view is invalidated too. Returning true
     * lets the pending draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener preDraw = () -> {
        if (this.glassDrawingEnabled && this.source != null && this.source.isDirty() && isShown()
                && getAlpha() > 0f) {
            invalidate();
        }
        return true;
    };
    private View source;
    private float cornerRadius;   // -1 → pill shape
    private float blurRadius;
    private boolean rimVisible = true;
    /** Fades the whole layer (backdrop + tint) out towards the bottom edge. */
    private boolean edgeFade;
    /** Master switch: when off, neither the glass nor the rim is drawn. */
    private boolean glassDrawingEnabled = true;
    private boolean refraction;

    /**
     * Corner radius defaults to -1 (pill) and blur radius to 28 dp. setWillNotDraw(false) is
     * needed because a FrameLayout otherwise skips onDraw, and clipping to the outline makes the
     * children follow the glass shape.
     */
    public BackdropBlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BackdropBlurLayout);
        cornerRadius = a.getDimension(R.styleable.BackdropBlurLayout_ieCornerRadius, -1f);
        blurRadius = a.getDimension(R.styleable.BackdropBlurLayout_ieBlurRadius, 28f * getResources().getDisplayMetrics().density);
        refraction = a.getBoolean(R.styleable.BackdropBlurLayout_ieRefraction, false);
        edgeFade = a.getBoolean(R.styleable.BackdropBlurLayout_ieEdgeFade, false);
        a.recycle();
        density = getResources().getDisplayMetrics().density;
        nightMode = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // resolve the chrome colours from resources (@color/ie_glass_*)
        chromeColor = androidx.core.content.ContextCompat.getColor(context, R.color.ie_glass_chrome);
        fallbackColor = androidx.core.content.ContextCompat.getColor(context, R.color.ie_glass_chrome_fallback);
        rimColor = androidx.core.content.ContextCompat.getColor(context, R.color.ie_glass_rim);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Stroke widths never drop below one pixel, e.g. 0.6 × density 1.5 = 0.9 becomes 1.
        outlinePaint.setStrokeWidth(Math.max(1f, density * 0.6f));
        outlinePaint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.ie_glass_outline));
        specularPaint.setStyle(Paint.Style.STROKE);
        specularPaint.setStrokeWidth(Math.max(1f, density * 1.1f));
        // Red-only and cyan-only layers for the refraction rim's colour fringe (see drawRefractionRim).
        redPaint.setColorFilter(new android.graphics.LightingColorFilter(0xFFFF0000, 0));
        // LightingColorFilter multiplies each channel, so 0xFF00FFFF keeps green and blue and
        // zeroes red. ADD then sums this cyan layer onto the red one already drawn.
        cyanPaint.setColorFilter(new android.graphics.LightingColorFilter(0xFF00FFFF, 0));
        cyanPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.ADD));
        // DST_IN keeps what is already in the layer only as far as the mask's alpha covers it;
        // drawEdgeFade relies on this.
        maskPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        setWillNotDraw(false);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                glassOutline(outline);
            }
        });
    }

    public BackdropBlurLayout(Context context) { this(context, null); }

    /** The outline this view clips to; subclasses with other shapes override it. */
    protected void glassOutline(Outline outline) {
        outline.setRoundRect(0, 0, getWidth(), getHeight(), radius());
    }

    /** The view whose content is blurred behind this layout. */
    public void setBlurSource(View sourceView) {
        // Returning early for the same view keeps the listener from being added twice. Otherwise
        // the old source loses the listener before the swap, and the new one gets it here only if
        // attached; onAttachedToWindow covers the other case.
        if (source == sourceView) return;
        detachSource();
        source = sourceView;
        if (isAttachedToWindow()) attachSource();
        invalidate();
    }
    public void setRimVisible(boolean visible) {
        if (rimVisible != visible) { rimVisible = visible; invalidate(); }
    }
    /**
     * The outline is rebuilt because the clip shape depends on the radius.
     */
    public void setCornerRadius(float radiusPx) { cornerRadius = radiusPx; invalidateOutline(); invalidate(); }
    public void setRefraction(boolean on) { if (refraction != on) { refraction = on; invalidate(); } }
    public void setEdgeFade(boolean on) {
        // Resetting shaderH forces drawEdgeFade to rebuild its gradients, since onDrawForeground
        // may have cached its own shader under the same size key.
        if (edgeFade != on) { edgeFade = on; shaderH = -1; invalidate(); }
    }
    /** Enables or disables drawing of the glass. */
    public void setGlassDrawingEnabled(boolean on) {
        if (glassDrawingEnabled != on) { glassDrawingEnabled = on; invalidate(); }
    }
    public boolean isGlassDrawingEnabled() { return glassDrawingEnabled; }

    /** True on Android 12+ (API 31), where RenderEffect blur is available. */
    public static boolean blurSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Effective corner radius: a negative value means "stadium" (half the height). */
    protected float radius() {
        // For a 48 px tall view with the default -1 this gives 24, a full half-circle at each end.
        return cornerRadius < 0 ? getHeight() / 2f : cornerRadius;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachSource();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener here leaves no reference to this view in the source's view tree
        // once it leaves the window.
        detachSource();
        super.onDetachedFromWindow();
    }

    private void attachSource() {
        if (source != null) source.getViewTreeObserver().addOnPreDrawListener(preDraw);
    }

    private void detachSource() {
        if (source != null) source.getViewTreeObserver().removeOnPreDrawListener(preDraw);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline and both cached shaders depend on the size, so all are invalidated here.
        invalidateOutline();
        shaderH = -1; shaderW = -1;
    }

    /** The rect the backdrop is painted into. Default = this view's bounds. */
    protected void glassRect(RectF out) { out.set(0, 0, getWidth(), getHeight()); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (glassDrawingEnabled) drawGlass(canvas);
        super.onDraw(canvas);
    }

    /**
     * The capture is skipped in high-contrast mode, with no source, with a source not yet laid
     * out, and during a nested draw. In those cases backdropKind stays BD_NONE and the fallback
     * colour replaces the chrome tint.
     */
    private void drawGlass(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        boolean hc = LiquidSupport.highContrast(getContext());
        backdropKind = BD_NONE;
        if (!hc && source != null && source.getWidth() > 0 && !drawingBackdrop) {
            // hardware blur first; software blur if that is unavailable or failed
            if (!FORCE_SOFT && !hwBroken && blurSupported() && canvas.isHardwareAccelerated()
                    && prepareNode(w, h)) {
                backdropKind = BD_NODE;
            }
            if (backdropKind == BD_NONE && !softBroken && prepareSoft(w, h)) {
                backdropKind =BD_SOFT;
            }
        }
        glassRect(rect);
        // Capping at half the rect height keeps a large radius from overshooting, e.g. radius 40
        // on a 60 px tall rect becomes 30.
        float r = Math.min(radius(), rect.height() / 2f);

        // Edge fade replaces both the clipped backdrop and the round-rect fill, and it covers the
        // full bounds rather than the glass rect.
        if (edgeFade) { drawEdgeFade(canvas, w, h, hc); return; }

        if (backdropKind != BD_NONE) {
            canvas.save();
            outerPath.reset();
            outerPath.addRoundRect(rect, r, r, Path.Direction.CW);
            canvas.clipPath(outerPath);
            paintBackdrop(canvas, 1f, 1f, null);
            if (refraction) drawRefractionRim(canvas, r);
            canvas.restore();
        }
        fillPaint.setColor(backdropKind != BD_NONE ? chromeColor : fallbackColor);
        canvas.drawRoundRect(rect, r, r, fillPaint);
    }

    /** Edge refraction: rings along the edge repaint the backdrop at a slightly smaller scale,
     * the inner ring as red-only and cyan-only layers for a colour fringe. */
    private void drawRefractionRim(Canvas canvas, float r) {
        float minSide = Math.min(rect.width(), rect.height());
        // The band is 14 dp capped at 30% of the shorter side; a 300×200 px rect at density 2
        // gives min(28, 60) = 28 px. Below 3 dp (6 px here) no rim is drawn, e.g. a 16 px tall
        // rect gives only 4.8 px.
        float band = Math.min(14f * density, minSide * 0.30f);
        if (band < 3f * density) return;
        // 1) outer ring
        ring(r, band);
        canvas.save();
        canvas.clipPath(ringPath);
        // Each side shrinks by the band's diameter. d1 = 0.9 × 28 × 2 = 50.4, so a 300×200 rect
        // scales to 0.832 × 0.748 about its centre, pulling content from further inside out to the
        // edge.
        float d1 = 0.9f * band * 2f;
        paintBackdrop(canvas, 1f - d1 / rect.width(), 1f - d1 / rect.height(), null);
        canvas.restore();
        // 2) inner ring (0.45 × band): red-only + cyan-only layers at slightly different scales.
        ring(r, band * 0.45f);
        canvas.save();
        canvas.clipPath(ringPath);
        // The red layer shrinks more than the cyan one (1.08 against 0.94), so the channels are
        // offset at the edge. With band 28 and width 300 they scale to 0.657 and 0.702.
        float d2 = band * 1.7f * 1.08f * 2f;
        paintBackdrop(canvas, 1f - d2 / rect.width(), 1f - d2 / rect.height(), redPaint);
        float d3 = band * 1.7f * 0.94f * 2f;
        paintBackdrop(canvas, 1f - d3 / rect.width(), 1f - d3 / rect.height(), cyanPaint);
        canvas.restore();
    }

    /** ringPath = the rounded rect minus the same rect inset by band. */
    private void ring(float r, float band) {
        outerPath.reset();
        outerPath.addRoundRect(rect, r, r, Path.Direction.CW);
        innerPath.reset();
        // A copy keeps the shared rect unchanged. The inner radius shrinks by the band and stops
        // at zero, so corners smaller than the band become square.
        RectF inner = new RectF(rect);
        inner.inset(band, band);
        float ir = Math.max(0f, r - band);
        innerPath.addRoundRect(inner, ir, ir, Path.Direction.CW);
        ringPath.reset();
        ringPath.op(outerPath, innerPath, Path.Op.DIFFERENCE);
    }

    /** Draws the backdrop and a tint gradient into a layer, then fades the layer towards the
     * bottom with a DST_IN mask. The shaders are cached by size. */
    private void drawEdgeFade(Canvas canvas, int w, int h, boolean hc) {
        // An offscreen layer means the DST_IN mask fades only the backdrop and tint, not what lies
        // under this view.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        if (backdropKind != BD_NONE) paintBackdrop(canvas, 1f, 1f, null);
        if (shaderH != h || shaderW != w) {
            // The tint colour is chosen only when the shaders are rebuilt. It is the fallback
            // colour in high contrast or when a source exists but no backdrop was prepared, and
            // the chrome colour otherwise.
            int tintBase = (hc || (backdropKind == BD_NONE && source != null)) ? fallbackColor : chromeColor;
            // The tint holds its colour to 45% of the height and ends at the same colour with zero
            // alpha. The mask keeps full alpha to 50%, 0xB0 at 78% and none at the bottom edge.
            tintGradPaint.setShader(new LinearGradient(0, 0, 0, h,
                    new int[] { tintBase, tintBase, tintBase & 0x00FFFFFF },
                    new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
            maskPaint.setShader(new LinearGradient(0, 0, 0, h,
                    new int[] {0xFF000000, 0xFF000000, 0xB0000000, 0x00000000 },
                    new float[] { 0f, 0.50f, 0.78f, 1f }, Shader.TileMode.CLAMP));
            shaderW = w; shaderH = h;
        }
        canvas.drawRect(0, 0, w, h, tintGradPaint);
        canvas.drawRect(0, 0, w, h, maskPaint);
        canvas.restoreToCount(layer);
    }

    /** Paints the captured backdrop, scaled about the rect's centre, with an optional paint. */
    private void paintBackdrop(Canvas canvas, float sx, float sy, Paint paint) {
        canvas.save();
        // Scaling about the rect centre keeps the backdrop centred, so a factor below 1 shrinks it
        // inwards and a factor of 1 paints it unchanged.
        canvas.scale(sx, sy, rect.centerX(), rect.centerY());
        if (backdropKind == BD_SOFT && softBitmap != null) {
            // The soft bitmap is stretched from bw × bh back to the padded size held in softDst; a
            // given paint is used instead of softPaint for this draw.
            canvas.drawBitmap(softBitmap, softSrc, softDst, paint != null ? paint : softPaint);
        } else if (backdropKind == BD_NODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On the node path a paint can only act through a layer, so its filter and mode take
            // effect when the layer is restored.
            int layer = paint != null ? canvas.saveLayer(null, paint) : -1;
            canvas.translate(-margin, -margin);
            canvas.drawRenderNode((android.graphics.RenderNode) node);
            if (layer >= 0) canvas.restoreToCount(layer);
        }
        canvas.restore();
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        // The rim depends on both the glass switch and the rim switch, and it is left out in
        // edge-fade mode.
        if (!glassDrawingEnabled || !rimVisible || edgeFade) return;
        glassRect(rect);
        float r = Math.min(radius(), rect.height() / 2f);
        float half = outlinePaint.getStrokeWidth() / 2f;
        // A stroke is centred on its path, so insetting by half its width keeps the whole outline
        // inside the bounds.
        rect.inset(half, half);
        boolean hc = LiquidSupport.highContrast(getContext());
        // High contrast forces a fully opaque outline; otherwise the alpha is read back from the
        // colour resource on each draw.
        outlinePaint.setAlpha(hc ? 0xFF : Color.alpha(androidx.core.content.ContextCompat
                .getColor(getContext(), R.color.ie_glass_outline)));
        canvas.drawRoundRect(rect, r, r, outlinePaint);
        if (hc) return;
        // Specular highlight: diagonal gradient along the rim, cached by size.
        int rw = Math.round(rect.width()), rh = Math.round(rect.height());
        if (shaderW != rw || shaderH != rh) {
            int bright = rimColor;
            // Mid and tail keep the rim colour with alpha scaled to 12% and 55%, so an alpha of
            // 255 gives 31 and 140. The gradient runs from the top-left to at most four heights
            // across, e.g. min(300, 400) = 300 for a 300×100 rim, and MIRROR repeats it beyond
            // that.
            int mid = rimColor & 0x00FFFFFF | Math.round(Color.alpha(rimColor) * 0.12f) << 24;
            int tail = rimColor & 0x00FFFFFF | Math.round(Color.alpha(rimColor) * 0.55f) << 24;
            specularPaint.setShader(new LinearGradient(
                    rect.left, rect.top, rect.left + Math.min(rw, rh * 4f), rect.bottom,
                    new int[] { bright, mid, mid, tail },
                    new float[] { 0f, 0.35f, 0.70f, 1f }, Shader.TileMode.MIRROR));
            shaderW = rw; shaderH = rh;
        }
        // The radius shrinks by the same half stroke as the rect, so the curve stays concentric
        // with the outline.
        canvas.drawRoundRect(rect, r - half, r - half, specularPaint);
    }

    /** Captures the source into a downscaled bitmap and box-blurs it on the CPU. */
    private boolean prepareSoft(int w, int h) {
        try {
            // extra margin captured around the view so the blur has content at the edges
            int m = Math.round(blurRadius) + Math.round(24f * density);
            // With density 2 and the default 56 px blur, m = 56 + 48 = 104. A 300×100 view then
            // needs a ceil(508/6) × ceil(308/6) = 85 × 52 bitmap. The bitmap, buffers and
            // saturation filter are rebuilt only when that size changes.
            int bw = Math.max(1, (int) Math.ceil((w + 2 * m) * SOFT_SCALE));
            int bh = Math.max(1, (int) Math.ceil((h + 2 * m) * SOFT_SCALE));
            if (softBitmap == null || softBitmap.getWidth() != bw || softBitmap.getHeight() != bh) {
                softBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                softCanvas = new Canvas(softBitmap);
                softPixels = new int[bw * bh];
                softScratch = new int[bw * bh];
                android.graphics.ColorMatrix saturation = new android.graphics.ColorMatrix();
                saturation.setSaturation(1.6f); // same saturation as the RenderEffect path
                softPaint.setColorFilter(new android.graphics.ColorMatrixColorFilter(saturation));
            }
            getLocationInWindow(myLoc);
            source.getLocationInWindow(srcLoc);
            softBitmap.eraseColor(Color.TRANSPARENT);
            softCanvas.save();
            softCanvas.scale(SOFT_SCALE, SOFT_SCALE);
            // The capture canvas works in source-local coordinates, shifted so its origin sits m
            // pixels above and left of this view. With this view at window x 50, the source at x 0
            // and m = 104, the shift is 54.
            softCanvas.translate(-(myLoc[0] - srcLoc[0] - m), -(myLoc[1] - srcLoc[1] - m));
            // A drawGlass reached through source.draw sees this flag and skips capturing. The
            // finally block clears it and restores the canvas even if drawing throws.
            drawingBackdrop = true;
            try {
                drawWindowBackground(softCanvas, m);
                source.draw(softCanvas);
            } finally {
                drawingBackdrop = false;
                softCanvas.restore();
            }
            // 3 horizontal + vertical box-blur passes approximate a gaussian.
            int r = Math.max(1, Math.round(blurRadius * SOFT_SCALE / 2f));
            softBitmap.getPixels(softPixels, 0, bw, 0, 0, bw, bh);
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(softPixels, softScratch, bw, bh, r, true);
                boxBlur(softScratch, softPixels, bw, bh, r, false);
            }
            softBitmap.setPixels(softPixels, 0, bw, 0, 0, bw, bh);
            softSrc.set(0, 0, bw, bh);
            // softDst maps the bitmap back to full size starting at -m, e.g. (-104, -104) to (406,
            // 208), so the blurred copy lines up with this view.
            softDst.set(-m, -m, -m + bw / SOFT_SCALE, -m + bh / SOFT_SCALE);
            margin = m;
            return true;
        } catch (Throwable t) {
            softBroken = true;
            return false;
        }
    }

    /** Draws the root view's background behind the source, in window coordinates. */
    private void drawWindowBackground(Canvas canvas, int m) {
        // The decor view's background is the window background beneath the source; without one,
        // only the source is captured.
        View decor = getRootView();
        android.graphics.drawable.Drawable bg = decor.getBackground();
        if (bg == null) return;
        // Oversize the drawable by twice the margin.
        int o = 2 * m;
        // The bounds are saved and put back afterwards because the drawable belongs to the decor
        // view and is also used in its normal drawing.
        Rect saved = bg.copyBounds();
        bg.setBounds(-o, -o, decor.getWidth() + o, decor.getHeight() + o);
        canvas.save();
        canvas.translate(-srcLoc[0], -srcLoc[1]); // source-local → window
        bg.draw(canvas);
        canvas.restore();
        bg.setBounds(saved);
    }

    /**
     * Running-sum box blur over each row or column. The first sum covers -r..r, and each output is
     * that sum divided by 2r + 1 before one pixel leaves and one enters. Indices outside the line
     * clamp to its end pixels, so edges repeat. Channels are summed separately, with alpha
     * extracted via >>> to stay positive; r = 5 averages 11 pixels and truncates the quotient.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int ta = 0, tr = 0, tg = 0, tb = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[idx(line, clamp(i, len), w, horizontal)];
                ta += c >>> 24; tr += c >> 16 & 0xFF; tg += c >> 8 & 0xFF; tb += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                dst[idx(line, i, w, horizontal)] =
                        (ta / div) << 24 | (tr / div) << 16 | (tg / div) << 8 | (tb / div);
                int out = src[idx(line, clamp(i - r, len), w, horizontal)];
                int in = src[idx(line, clamp(i + r + 1, len), w, horizontal)];
                ta += (in >>> 24) - (out >>> 24);
                tr += (in >> 16 & 0xFF) - (out >> 16 & 0xFF);
                tg += (in >> 8 & 0xFF) - (out >> 8 & 0xFF);
                tb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) { return i < 0 ? 0 : (i >= len ? len - 1 : i); }
    /**
     * Horizontal lines are rows, indexed line × w + i; vertical lines are columns, indexed line +
     * i × w with line as the column.
     */
    private static int idx(int line, int i, int w, boolean horizontal) { return horizontal ? line * w + i : line + i * w; }

    /** Records the source into a RenderNode with a saturation + blur RenderEffect. */
    private boolean prepareNode(int w, int h) {
        try {
            // The node and the effect are created once. The chain applies the 1.6 saturation,
            // matching the soft path, and then a blur of blurRadius in both axes with CLAMP edges.
            if (node == null) node = new android.graphics.RenderNode("ie-glass");
            if (effect == null) {
                android.graphics.ColorMatrix sat = new android.graphics.ColorMatrix();
                sat.setSaturation(1.6f);
                android.graphics.RenderEffect saturate =
                        android.graphics.RenderEffect.createColorFilterEffect(
                                new android.graphics.ColorMatrixColorFilter(sat));
                android.graphics.RenderEffect blur = android.graphics.RenderEffect.createBlurEffect(
                        blurRadius, blurRadius, android.graphics.Shader.TileMode.CLAMP);
                effect = android.graphics.RenderEffect.createChainEffect(saturate, blur);
            }
            getLocationInWindow(myLoc);
            source.getLocationInWindow(srcLoc);
            android.graphics.RenderNode n = (android.graphics.RenderNode) node;
            int m = Math.round(blurRadius) + Math.round(24f * density);
            // The node covers this view plus the margin on each side, e.g. 508 × 308 for a 300×100
            // view with m = 104, matching the soft capture area at full scale.
            n.setPosition(0, 0, w + 2 * m, h + 2 * m);
            n.setRenderEffect((android.graphics.RenderEffect) effect);
            android.graphics.RecordingCanvas canvas = n.beginRecording();
            canvas.translate(-(myLoc[0] - srcLoc[0] - m), -(myLoc[1] - srcLoc[1] - m));
            drawingBackdrop = true;
            try {
                drawWindowBackground(canvas, m);
                source.draw(canvas);
            } finally {
                drawingBackdrop = false;
                // endRecording sits in finally so the node is never left in a recording state if
                // drawing throws.
                n.endRecording();
            }
            margin = m;
            return true;
        } catch (Throwable t) {
            // never retry the hardware path
            hwBroken = true;
            return false;
        }
    }

}
