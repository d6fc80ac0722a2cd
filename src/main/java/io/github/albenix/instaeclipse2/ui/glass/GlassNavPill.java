package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.OvershootInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import io.github.albenix.instaeclipse2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom-nav pill: a full-capsule glass body holding a row of tabs, with a
 * droplet lens that slides to the selected tab, and which can collapse into a
 * single compact chip.
 *
 * glass body: the backdrop blur and shader source, painted by
 * {@link BackdropBlurLayout}
 * • spring lens: two independent spring values (left edge and right edge)
 * animate the indicator, so the droplet "flows" between
 * items instead of jumping,
 * with a subtle stretch while it moves
 * • drag to browse / switch: press the lens and drag, it tracks the finger and
 * the indicator commits the item under it when released
 * • tab tap: tapping an item switches to it and springs the lens there
 *
 * A {@link PopupMenu} is created only to read the menu's item list, so it
 * draws no other nav chrome.
 */
public class GlassNavPill extends BackdropBlurLayout {

    /** Fired when the selected tab changes. */
    public interface OnItemSelectedListener {
        void onItemSelected(int itemId);
    }

    private final LinearLayout row;
    private final List<ItemView> items = new ArrayList<>();
    private final Paint platterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lensRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean night;
    private final float density;
    private final float inset;
    private final int touchSlop;
    /** View whose content the glass shows behind it. */
    @Nullable private View blurSource;

    /** Alpha of the indicator color, scaled while collapsing and pressing. */
    private final int platterBaseAlpha;
    private final RectF indicatorRect = new RectF();
    private final RectF glass = new RectF();
    /** Lens edges as value holders so the two springs can animate them. */
    private final FloatValueHolder left = new FloatValueHolder();
    private final FloatValueHolder right = new FloatValueHolder();
    /** 0 = pill, 1 = collapsed compact chip. */
    private final FloatValueHolder minimizeHolder = new FloatValueHolder(0f);
    /** 0 = at rest, 1 = fully pressed; the lens swells while the finger holds it. */
    private final FloatValueHolder pressHolder = new FloatValueHolder(0f);
    private final SpringAnimation leftSpring;
    private final SpringAnimation rightSpring;
    private final SpringAnimation minimizeSpring;
    private final SpringAnimation pressSpring;

    private boolean indicatorPlaced;
    private boolean dragging;
    private float downX;
    private boolean minimized;
    private boolean pressing;
    /** Rim-gradient cache: the rim shader is rebuilt only when the lens geometry
     * changes, avoiding a shader allocation on each draw. */
    private float rimShaderTop = Float.NaN;
    private float rimShaderBottom = Float.NaN;

    /** Library glass body and droplet lens, or null on the in-house path. */
    @Nullable private SafeLiquidGlassView body;
    @Nullable private SafeLiquidGlassView droplet;
    private int selectedId = -1;
    @Nullable private OnItemSelectedListener listener;
    @Nullable private ViewTreeObserver watchedObserver;

    /** See {@link #invalidateLens()} and {@link #watchBackdrop(boolean)}. */
    private final ViewTreeObserver.OnPreDrawListener backdropWatcher = () -> {
        // The lens is redrawn only when the source repainted and the pill is visible.
        if (blurSource != null && blurSource.isDirty() && isShown()) {
            invalidateLens();
        }
        // Returning true lets the frame proceed. False would cancel this draw pass.
        return true;
    };

    public GlassNavPill(Context context) {
        this(context, null);
    }

    public GlassNavPill(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        inset = 4f * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        night = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        int base = ContextCompat.getColor(context, R.color.ie_glass_indicator);
        platterPaint.setColor(base);
        platterBaseAlpha = Color.alpha(base);
        lensRimPaint.setStyle(Paint.Style.STROKE);
        lensRimPaint.setStrokeWidth(Math.max(1f, density));

        setRefraction(true);
        setElevation(density * 10f);
        setOutlineAmbientShadowColor(night ? 0xFF000000 : 0x66000000);
        setOutlineSpotShadowColor(night ? 0xFF000000 : 0x55000000);

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(Math.round(inset), Math.round(inset),
                Math.round(inset), Math.round(inset));
        addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        leftSpring = new SpringAnimation(left);
        rightSpring = new SpringAnimation(right);
        for (SpringAnimation spring : new SpringAnimation[]{leftSpring, rightSpring}) {
            spring.setSpring(new SpringForce()
                    .setDampingRatio(0.74f)
                    .setStiffness(1500f));
            // Both edge springs redraw through onLensMoved, so the droplet follows every frame.
            spring.addUpdateListener((animation, value, velocity) -> onLensMoved());
        }
        minimizeSpring = new SpringAnimation(minimizeHolder);
        minimizeSpring.setSpring(new SpringForce()
                .setDampingRatio(0.82f)
                .setStiffness(420f));
        // The scale threshold fits a 0 to 1 value. The default one-pixel threshold would end the
        // collapse almost as soon as it started.
        minimizeSpring.setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_SCALE);
        minimizeSpring.addUpdateListener((animation, value, velocity) -> applyMinimize());
        pressSpring = new SpringAnimation(pressHolder);
        pressSpring.setSpring(new SpringForce()
                .setDampingRatio(0.6f)
                .setStiffness(600f));
        pressSpring.setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_SCALE);
        pressSpring.addUpdateListener((animation, value, velocity) -> onLensMoved());

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlassNavPill);
        int menuRes = a.getResourceId(R.styleable.GlassNavPill_ieMenu, 0);
        a.recycle();
        if (menuRes != 0) inflateMenu(menuRes);
        installLibraryLens();
    }

    /**
     * Upgrades the glass body to the LiquidGlass library lens, with a droplet
     * riding the indicator, when {@link LiquidSupport} reports it available.
     * The in-house glass drawing is switched off on that path. Any failure
     * marks the library broken and keeps the in-house glass.
     */
    private void installLibraryLens() {
        if (!LiquidSupport.available(getContext())) return;
        try {
            SafeLiquidGlassView shell = new SafeLiquidGlassView(getContext());
            shell.setEnablePressEffect(false);
            shell.setEnableDynamicBackground(false);
            shell.setCornerRadius(999f);
            shell.setOverLight(!night);
            shell.setEnableEdgeHighlight(true);
            shell.setGlassTint(night ? 0x401C1C1E : 0x66FFFFFF);
            shell.setOnBrokenListener(this::fallBackToInHouseGlass);
            // decorative mirror of the pills own glass
            shell.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Index 0 puts the library body beneath the row that is already added.
            addView(shell, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Set at once, so a failure below still lets the fallback remove the added shell.
            body = shell;
            SafeLiquidGlassView lens = new SafeLiquidGlassView(getContext());
            lens.setEnablePressEffect(false);
            lens.setEnableDynamicBackground(false);
            // the interior shows through for refraction without a second blur
            lens.setEnableBackdropBlur(false);
            lens.setCornerRadius(999f);
            lens.setBevelWidth(density * 8f);
            lens.setRefractionHeight(density * 5f);
            lens.setDispersionStrength(0.05f);
            lens.setOverLight(!night);
            lens.setOnBrokenListener(this::fallBackToInHouseGlass);
            lens.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            lens.setClickable(false);
            // drawn above the row so the droplet lies over the icons
            addView(lens, new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));
            droplet = lens;
            if (blurSource != null) shell.setBackdropSource(blurSource);
            // The in-house glass drawing is turned off so the blur is not painted twice.
            setGlassDrawingEnabled(false);
        } catch (Throwable t) {
            LiquidSupport.markBroken(t);
            fallBackToInHouseGlass();
        }
    }

    /** Removes the library views and switches back to the in-house glass. */
    private void fallBackToInHouseGlass() {
        // The watch is disarmed first. With body cleared, later watchBackdrop calls will not
        // re-arm it.
        watchBackdrop(false);
        if (body != null) removeView(body);
        if (droplet != null) removeView(droplet);
        body = null;
        droplet = null;
        setGlassDrawingEnabled(true);
        invalidate();
    }

    /** True while the library lens is in use and has not failed. */
    public boolean usesLibraryLens() {
        return body != null && !body.hasFailed();
    }

    /**
     * Redraws the library lens when its source view repainted. Driven by a
     * pre-draw watch on the source, maintained only while attached and only
     * on the library path.
     */
    private void invalidateLens() {
        if (body != null) body.invalidate();
        if (droplet != null) droplet.invalidate();
    }

    /** Arms or disarms {@link #invalidateLens()} against the current blurSource. */
    private void watchBackdrop(boolean attached) {
        // The listener is removed from the same observer it was added to. A dead observer throws
        // if used, so it is skipped.
        if (watchedObserver != null) {
            if (watchedObserver.isAlive()) {
                watchedObserver.removeOnPreDrawListener(backdropWatcher);
            }
            watchedObserver = null;
        }
        // The watch is armed only on the library path, while attached and with a source set.
        if (attached && blurSource != null && body != null && isAttachedToWindow()) {
            watchedObserver = blurSource.getViewTreeObserver();
            watchedObserver.addOnPreDrawListener(backdropWatcher);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        watchBackdrop(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Springs are cancelled so their update listeners do not run after detach. The values
        // are then set to where they were heading, so a reattached pill is not left mid-way.
        watchBackdrop(false);
        leftSpring.cancel();
        rightSpring.cancel();
        minimizeSpring.cancel();
        pressSpring.cancel();
        minimizeHolder.setValue(minimized ? 1f : 0f);
        pressHolder.setValue(pressing ? 1f : 0f);
        applyMinimize();
        moveIndicator(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void setBlurSource(@Nullable View source) {
        super.setBlurSource(source);
        blurSource = source;
        // Re-arming moves the pre-draw watch from the old source to the new one.
        watchBackdrop(true);
        if (body != null) {
            try {
                body.setBackdropSource(source);
            } catch (Throwable t) {
                LiquidSupport.markBroken(t);
                fallBackToInHouseGlass();
            }
        }
    }

    /**
     * Inflates the row from a menu resource. The menu is inflated into an
     * off-screen {@link PopupMenu} purely to read the item list.
     */
    public void inflateMenu(int menuRes) {
        row.removeAllViews();
        items.clear();
        // The popup is never shown. It only supplies a Menu to inflate into.
        PopupMenu holder = new PopupMenu(getContext(), this);
        Menu menu = holder.getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        ColorStateList tint = ContextCompat.getColorStateList(getContext(), R.color.ie_nav_item);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            final ItemView view = new ItemView(getContext(), item, tint, i, menu.size());
            view.setOnClickListener(v -> {
                // While collapsed, a tap on any tab expands the pill instead of selecting.
                if (minimized) {
                    setMinimized(false);
                    return;
                }
                select(view.getId(), true, true);
            });
            row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            items.add(view);
        }
        // The first tab is selected silently, and only when nothing is selected yet.
        if (!items.isEmpty() && selectedId == -1) {
            select(items.get(0).getId(), false, false);
        }
    }

    public void setOnItemSelectedListener(@Nullable OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItemId() {
        return selectedId;
    }

    /**
     * Selects a tab by id without animation, notifying the listener.
     */
    public void setSelectedItemId(int itemId) {
        select(itemId, true, false);
    }

    private void select(int itemId, boolean notify, boolean fromUser) {
        if (itemId == selectedId) {
            // Reselecting the current tab does not call the listener. It still re-springs the
            // lens, so a drag that ends on the same tab settles back.
            moveIndicator(fromUser && !Motion.reduceMotion() && indicatorPlaced);
            return;
        }
        ItemView target = null;
        for (ItemView view : items) {
            // There is no break in this loop, so if item ids repeat, the last matching item wins.
            if (view.getId() == itemId) target = view;
        }
        // An id that no item has is ignored, and the selection stays as it was.
        if (target == null) return;
        selectedId = itemId;
        for (ItemView view : items) view.setChecked(view == target);
        if (fromUser) Motion.selectionTick(this);
        moveIndicator(fromUser && !Motion.reduceMotion() && indicatorPlaced);
        if (notify && listener != null) listener.onItemSelected(itemId);
        // re-apply the collapse offsets for the new selection
        applyMinimize();
    }

    @Nullable
    private ItemView selectedItem() {
        for (ItemView view : items) if (view.getId() == selectedId) return view;
        return null;
    }

    /** Springs, or snaps, the lens edges onto the selected item's bounds. */
    private void moveIndicator(boolean animate) {
        ItemView item = selectedItem();
        // Width 0 means the item has not been laid out yet. indicatorPlaced stays false, so
        // onLayout snaps the lens into place later.
        if (item == null || item.getWidth() == 0) return;
        // Lens edges are in pill coordinates, which is the row's offset plus the item's offset
        // inside the row.
        float targetLeft = row.getLeft() + item.getLeft();
        float targetRight = row.getLeft() + item.getRight();
        if (!animate) {
            leftSpring.cancel();
            rightSpring.cancel();
            left.setValue(targetLeft);
            right.setValue(targetRight);
            indicatorPlaced = true;
            onLensMoved();
            return;
        }
        boolean movingRight = targetLeft > left.getValue();
        // hyper-flowing timing: the leading edge snaps faster so the lens
        // visibly stretches, then the trailing edge relaxes behind it
        (movingRight ? rightSpring : leftSpring).getSpring().setStiffness(760f);
        (movingRight ? leftSpring : rightSpring).getSpring().setStiffness(330f);
        // animateToFinalPosition starts from the current value, or retargets a spring that is
        // already running and keeps its velocity. This is why a tap during a move flows on without
        // a jump.
        leftSpring.animateToFinalPosition(targetLeft);
        rightSpring.animateToFinalPosition(targetRight);
    }

    // ----- lens motion -------------------------------------------------------

    private void onLensMoved() {
        syncDroplet();
        invalidate();
    }

    /**
     * The droplet lens' bounds: row height less half the inset, spanning the
     * current (possibly mid-animation) edges, swelling while pressed.
     */
    private void lensRect(RectF out) {
        // With inset at 4dp, the lens sits 2dp inside the row's top and bottom. Horizontally it
        // matches the item edges.
        float top = row.getTop() + inset * 0.5f;
        float bottom = row.getBottom() - inset * 0.5f;
        out.set(left.getValue(), top, right.getValue(), bottom);
        float press = pressHolder.getValue();
        if (press > 0f) {
            // A negative inset grows the rect. At full press a 100×60 lens becomes 120×74.4, with
            // 10% of the width and 12% of the height added on each side.
            out.inset(-out.width() * 0.10f * press, -out.height() * 0.12f * press);
        }
    }

    /**
     * Keeps the library droplet child over the lens bounds. The child is
     * re-measured only when its size changes and is otherwise moved with
     * translation, and faded out as the pill collapses.
     */
    private void syncDroplet() {
        if (droplet == null || !indicatorPlaced) return;
        lensRect(indicatorRect);
        int w = Math.round(indicatorRect.width());
        int h = Math.round(indicatorRect.height());
        // isLayoutRequested is also checked, so a layout the droplet asked for still happens even
        // when its size is unchanged.
        if (droplet.getWidth() != w || droplet.getHeight() != h || droplet.isLayoutRequested()) {
            droplet.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // The droplet always stays laid out at the origin, and translation places it. Moving
            // it therefore never needs a new layout pass.
            droplet.layout(0, 0, w, h);
        }
        droplet.setTranslationX(indicatorRect.left);
        droplet.setTranslationY(indicatorRect.top);
        // The droplet fades out linearly with collapse progress.
        float visible = 1f - minimizeHolder.getValue();
        if (droplet.getAlpha() != visible) droplet.setAlpha(visible);
        droplet.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The lens snaps without animation when the bounds change or before its first placement.
        if (changed || !indicatorPlaced) {
            // Re-snap the lens to the selected item's new bounds. Mid-drag the
            // finger position wins, so the lens does not jump under the finger.
            if (!dragging) moveIndicator(false);
        }
        applyMinimize();
    }

    @Override
    protected void glassRect(RectF out) {
        float m = minimizeHolder.getValue();
        int w = getWidth();
        int h = getHeight();
        out.set(0f, 0f, w, h);
        if (m <= 0f || w == 0) return;
        // Lerp the trailing edge toward a compact chip at the leading end.
        float compact = compactWidth();
        // Lerp example: with w = 1000, compact = 192 and m = 0.5, right becomes 596. In RTL, left
        // becomes 404 instead, so the chip stays at the leading edge.
        float right = w + (compact - w) * m;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            out.left = w - right;
        } else {
            out.right = right;
        }
    }

    /** Width of the collapsed chip: at least a circle at the pill height. */
    private float compactWidth() {
        // Example at density 3: a 180px tall pill uses 192px, which is 64dp.
        return Math.max(getHeight(), 64f * density);
    }

    @Override
    protected void glassOutline(Outline outline) {
        glassRect(glass);
        // The outline always spans the full height, with radius h/2, so the shadow follows the
        // capsule as it narrows.
        outline.setRoundRect(Math.round(glass.left), 0, Math.round(glass.right), getHeight(), getHeight() / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On the library path the platter is drawn in drawChild instead,
        // so the droplet is not painted twice.
        if (body == null) drawPlatter(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        // Draw the platter above the library glass body so it reads as a
        // tinted lens riding on the blur.
        if (child == body) drawPlatter(canvas);
        return more;
    }

    /** The liquid lens: light tint + bright rim, hidden while collapsed. */
    private void drawPlatter(Canvas canvas) {
        if (!indicatorPlaced) return;
        float m = minimizeHolder.getValue();
        // Above 0.99 the fill alpha would be near zero anyway, so drawing is skipped.
        if (m >= 0.99f) return;
        lensRect(indicatorRect);
        float radius = indicatorRect.height() / 2f;
        float press = pressHolder.getValue();
        // the fill fades while collapsing and brightens while pressed
        platterPaint.setAlpha(Math.min(255, Math.round(platterBaseAlpha * (1f - m) * (1f + 0.6f * press))));
        canvas.drawRoundRect(indicatorRect, radius, radius, platterPaint);
        // On the in-house path a vertical gradient rim, brighter at the top,
        // outlines the lens.
        if (body == null) {
            int top = night ? 0x59FFFFFF : 0xE6FFFFFF;
            int bottom = night ? 0x14FFFFFF : 0x40FFFFFF;
            // The gradient is vertical, so only top and bottom changes need a new shader. The NaN
            // start values fail every comparison, which forces the first build.
            if (indicatorRect.top != rimShaderTop || indicatorRect.bottom != rimShaderBottom) {
                rimShaderTop = indicatorRect.top;
                rimShaderBottom = indicatorRect.bottom;
                lensRimPaint.setShader(new LinearGradient(0f, indicatorRect.top, 0f, indicatorRect.bottom,
                        top, bottom, Shader.TileMode.CLAMP));
            }
            // At rest the rim shows 55% of full alpha, which is 140, and it reaches 255 at full
            // press. Both values are scaled down by the collapse.
            lensRimPaint.setAlpha(Math.round(255 * (1f - m) * (0.55f + 0.45f * press)));
            float stroke = lensRimPaint.getStrokeWidth() / 2f;
            // Insetting by half the stroke keeps the whole stroke inside the lens bounds.
            // indicatorRect is refilled by lensRect before each use.
            indicatorRect.inset(stroke, stroke);
            canvas.drawRoundRect(indicatorRect, radius - stroke, radius - stroke, lensRimPaint);
        }
    }

    // ----- minimize + drag ---------------------------------------------------

    /**
     * Collapses to the single chip / expands back. While collapsed the whole
     * pill is the one touch target and a tap expands it.
     */
    public void setHidden(boolean hidden) {
        setMinimized(hidden);
    }

    public boolean isHidden() {
        return minimized;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void setMinimized(boolean minimize) {
        // While touch exploration is on, requests to minimize are turned into expand requests, so
        // every tab stays reachable.
        if (minimize && Motion.touchExploration(getContext())) minimize = false;
        if (minimized == minimize) return;
        minimized = minimize;
        for (ItemView view : items) {
            // Collapsed tabs other than the selected one are dropped from the accessibility tree
            // together with their children.
            boolean collapsing = minimize && view.getId() != selectedId;
            view.setImportantForAccessibility(
                    collapsing ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        // The value snaps instantly when reduce motion is on or the view is detached, instead of
        // leaving a spring to run.
        if (Motion.reduceMotion() || !isAttachedToWindow()) {
            minimizeSpring.cancel();
            minimizeHolder.setValue(minimize ? 1f : 0f);
            applyMinimize();
        } else {
            minimizeSpring.animateToFinalPosition(minimize ? 1f : 0f);
        }
    }

    /**
     * Drives every animated layer from one progress value: the glass body
     * lerps from the pill to the compact chip ({@link #glassRect}); the
     * selected item slides to the chip center, its label fading and its icon
     * moving down; the other items slide partway and fade out.
     */
    private void applyMinimize() {
        float m = minimizeHolder.getValue();
        glassRect(glass);
        // the chip's horizontal center, where the items converge
        float chipCenterX = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? getWidth() - compactWidth() / 2f
                : compactWidth() / 2f;
        ItemView selected = selectedItem();
        for (ItemView item : items) {
            float cx = row.getLeft() + item.getLeft() + item.getWidth() / 2f;
            if (item == selected) {
                item.setTranslationX((chipCenterX - cx) * m);
                // The label reaches zero alpha at m = 0.625, well before the chip finishes
                // forming.
                item.label().setAlpha(1f - Math.min(1f, m * 1.6f));
                // icon settles to mid-height of the chip once the label is gone
                item.icon().setTranslationY((item.label().getHeight() / 2f) * m);
                item.setAlpha(1f);
            } else {
                // The other tabs travel only 60% of the way to the chip center and are invisible
                // from m ≈ 0.45.
                item.setTranslationX((chipCenterX - cx) * m * 0.6f);
                item.setAlpha(Math.max(0f, 1f - m * 2.2f));
                item.label().setAlpha(1f);
                item.icon().setTranslationY(0f);
            }
        }
        // pull the library lens child's size along with the morphing glass so
        // the body reforms with it, then re-sync the droplet and the shadow
        if (body != null) {
            // The body is laid out straight to the morphing rect on each frame, without requesting
            // a layout pass.
            body.layout(Math.round(glass.left), 0, Math.round(glass.right), getHeight());
        }
        syncDroplet();
        invalidateOutline();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When collapsed only the chip accepts touches: taps outside it pass
        // through to the content beneath.
        if (minimized || minimizeHolder.getValue() > 0.5f) {
            glassRect(glass);
            // Only ACTION_DOWN is tested. Returning false for a down outside the chip means this
            // view gets no later events of that gesture, so the rest of it never reaches the row.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !glass.contains(event.getX(), event.getY())) {
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting every event while collapsed keeps the items' own click handling out of it;
        // onTouchEvent then expands on ACTION_UP.
        if (minimized) return true; // collapsed: a tap expands
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                setPressing(true);
                // Returning false on down lets the item under the finger still receive the tap;
                // the drag is claimed only later, from ACTION_MOVE.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only once the finger passes the touch slop and the original down
                // landed on or near the placed lens. A swipe that starts elsewhere stays with the
                // child.
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop
                        && indicatorPlaced && lensHit(downX)) {
                    dragging = true;
                    // The parent must stop intercepting, or a scrolling ancestor could take the
                    // gesture away in the middle of the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning true here sends ACTION_CANCEL to the child, and the remaining
                    // events of the gesture go to onTouchEvent.
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressing(false);
                return false;
            default:
                return false;
        }
    }

    /** Whether the down-press landed on (or near, slop) the current lens. */
    private boolean lensHit(float x) {
        // 12dp of slack around the lens edges counts as a hit.
        float slop = 12f * density;
        return x >= left.getValue() - slop && x <= right.getValue() + slop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (minimized) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) setMinimized(false);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // track the finger: lens width carried over, centered on touch
                    float width = right.getValue() - left.getValue();
                    float newLeft = event.getX() - width / 2f;
                    // The lens is clamped to the row's content box. For example, a row spanning 0
                    // to 900 with 12px padding and a 200px lens gives newLeft a range of 12 to
                    // 688.
                    float min = row.getLeft() + row.getPaddingLeft();
                    float max = row.getRight() - row.getPaddingRight() - width;
                    newLeft = Math.max(min, Math.min(max, newLeft));
                    // The springs are cancelled so that they cannot pull the edges away from the
                    // finger between moves.
                    leftSpring.cancel();
                    rightSpring.cancel();
                    left.setValue(newLeft);
                    right.setValue(newLeft + width);
                    onLensMoved();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressing(false);
                if (dragging) {
                    dragging = false;
                    // commit the item under the released lens
                    float mid = (left.getValue() + right.getValue()) / 2f;
                    ItemView nearest = null;
                    float best = Float.MAX_VALUE;
                    for (ItemView item : items) {
                        float cx = row.getLeft() + item.getLeft() + item.getWidth() / 2f;
                        float dist = Math.abs(cx - mid);
                        if (dist < best) {
                            best = dist;
                            nearest = item;
                        }
                    }
                    // Only ACTION_UP commits a selection. On ACTION_CANCEL the lens springs back
                    // to the tab that is already selected.
                    if (nearest != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // This makes the select call below animate, because animation needs
                        // indicatorPlaced to be true.
                        indicatorPlaced = true;
                        if (nearest.getId() == selectedId) {
                            // no-op drop still settles the spring (rubber band)
                            moveIndicator(!Motion.reduceMotion());
                        } else {
                            select(nearest.getId(), true, true);
                        }
                    } else {
                        moveIndicator(!Motion.reduceMotion());
                    }
                }
                return true;
            default:
                // Every event is consumed, so a down that no child took still reaches this view.
                return true;
        }
    }

    private void setPressing(boolean pressing) {
        if (this.pressing == pressing) return;
        this.pressing = pressing;
        if (Motion.reduceMotion()) {
            pressSpring.cancel();
            pressHolder.setValue(pressing ? 1f : 0f);
            onLensMoved();
        } else {
            pressSpring.animateToFinalPosition(pressing ? 1f : 0f);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The tabs are reported as one row with items.size() columns and single selection.
        info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(
                1, items.size(), false, AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putInt("selected", selectedId);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            int saved = bundle.getInt("selected", -1);
            if (saved != -1) {
                // silent: no listener call, the lens is re-placed on the next layout
                select(saved, false, false);
                indicatorPlaced = false;
                requestLayout();
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * One tab: icon over label, both driven by a checked state. The label
     * fades away when collapsed.
     */
    static final class ItemView extends LinearLayout implements Checkable {

        private static final int[] CHECKED = {android.R.attr.state_checked};

        private final ImageView icon;
        private final TextView label;
        private final int index;
        private final int count;
        private boolean checked;

        ItemView(Context context, MenuItem item, ColorStateList tint, int index, int count) {
            super(context);
            this.index = index;
            this.count = count;
            setId(item.getItemId());
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);
            float density = getResources().getDisplayMetrics().density;
            // ~54dp keeps the whole item above the 48dp minimum touch target
            setMinimumHeight(Math.round(54f * density));
            setPadding(0, Math.round(7f * density), 0, Math.round(6f * density));
            setClickable(true);
            setFocusable(true);
            setContentDescription(item.getTitle());
            setBackground(null);
            // the item carries the semantics; icon and label stay out of the tree
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            icon.setImageTintList(tint);
            // Icon and label take the item's checked state, so the tint list can change their
            // color.
            icon.setDuplicateParentStateEnabled(true);
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            int iconSize = Math.round(26f * density);
            addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            label = new TextView(context);
            label.setText(item.getTitle());
            label.setTypeface(Fonts.inter(context, 500));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            label.setTextColor(tint);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setIncludeFontPadding(false);
            // auto-size shrinks long labels down to 8sp
            label.setLetterSpacing(0.01f);
            label.setDuplicateParentStateEnabled(true);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Auto-size works from 8 to 10sp in 1sp steps, within the fixed 14dp label height.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 8, 10, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    Math.round(14f * density));
            labelParams.topMargin = Math.round(2f * density);
            label.setGravity(Gravity.CENTER);
            addView(label, labelParams);
        }

        ImageView icon() {
            return icon;
        }

        TextView label() {
            return label;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean value) {
            if (checked == value) return;
            checked = value;
            setSelected(value);
            refreshDrawableState();
            label.setTypeface(Fonts.inter(getContext(), value ? 600 : 500));
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // One extra slot is reserved so CHECKED can be merged in.
            int[] states = super.onCreateDrawableState(extraSpace + 1);
            if (checked) mergeDrawableStates(states, CHECKED);
            return states;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!Motion.reduceMotion()) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    icon.animate().scaleX(0.86f).scaleY(0.86f).setDuration(110).start();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    icon.animate().scaleX(1f).scaleY(1f).setDuration(320)
                            .setInterpolator(new OvershootInterpolator(2.4f)).start();
                }
            }
            // The press scale is visual only, and the normal click handling still runs.
            return super.onTouchEvent(event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.Tab");
            // reported as a selected tab in a one-row collection, not as checkable
            info.setCheckable(false);
            info.setSelected(checked);
            // The item sits in row 0 and column index, spanning one cell each way.
            info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    0, 1, index, 1, false, checked));
        }
    }
}
