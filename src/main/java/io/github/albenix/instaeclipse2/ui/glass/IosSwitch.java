package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.google.android.material.materialswitch.MaterialSwitch;

import io.github.albenix.instaeclipse2.R;

/**
 * A custom-drawn iOS-style switch: white knob on a colored track, no Material chrome.
 *
 * <p>Drawn on a {@link MaterialSwitch} base (drawables cleared, text gone) so the
 * accessibility/state plumbing stays with the platform widget:
 * <ul>
 *   <li>Knob travel: one {@link SpringAnimation} moves the knob from end to end; the track
 *       color is interpolated from the same progress value.</li>
 *   <li>Press: pressing stretches the knob, deepens its shadow and adds a soft rim; release
 *       springs back. Tracked with a second spring so it never fights the travel spring.</li>
 *   <li>RTL mirrors the knob travel.</li>
 *   <li>Touch: tap toggles, horizontal drag follows the finger and settles from the drop
 *       position; the parent is kept from intercepting while the finger is down. A cancel
 *       settles the knob back to the checked state.</li>
 * </ul>
 */
public class IosSwitch extends MaterialSwitch {

    // iOS proportions: 51x31dp track, 27dp knob, 2dp inset.
    private static final float TRACK_W = 51f, TRACK_H = 31f, KNOB = 27f, INSET = 2f;

    // Knob normalized position 0..1000 (0 = unchecked end, 1000 = checked end).
    private static final FloatPropertyCompat<IosSwitch> POS = new FloatPropertyCompat<IosSwitch>("pos") {
        // Springs run on a 0..1000 scale. With a minimum visible change of 1, that is 0.1% of the
        // knob travel; the accessors convert to the 0..1 field.
        @Override public float getValue(IosSwitch s) { return s.pos * 1000f; }
        // Every spring step triggers a redraw.
        @Override public void setValue(IosSwitch s, float v) { s.pos = v / 1000f; s.invalidate(); }
    };
    // Press phase 0..1000.
    private static final FloatPropertyCompat<IosSwitch> PRESS = new FloatPropertyCompat<IosSwitch>("press") {
        @Override public float getValue(IosSwitch s) { return s.press * 1000f; }
        @Override public void setValue(IosSwitch s, float v) { s.press = v / 1000f; s.invalidate(); }
    };

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint specPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final float density;
    private final int touchSlop;
    private int onColor, offColor;
    private float pos;          // 0..1 knob travel progress
    private float press;        // 0..1 press phase
    private SpringAnimation posSpring, pressSpring;

    private float downX, downPos;
    private boolean dragging;
    /** Set once the springs exist; the super constructor may call setChecked before that. */
    private boolean ready;

    public IosSwitch(@NonNull Context context) { this(context, null); }

    public IosSwitch(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.materialSwitchStyle);
    }

    public IosSwitch(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Keep M3 state handling, but remove every visual part except the switch itself.
        setThumbDrawable(null);
        setTrackDrawable(null);
        setThumbIconDrawable(null);
        setTrackDecorationDrawable(null);
        setShowText(false);
        setBackground(null);
        setMinHeight(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinimumWidth(0);
        setPadding(0, 0, 0, 0);

        setLayerType(LAYER_TYPE_NONE, null);

        offColor = ContextCompat.getColor(context, R.color.ie_switch_track_off);
        onColor = ContextCompat.getColor(context, R.color.ie_switch_on);

        knobPaint.setColor(0xFFFFFFFF);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(density);

        // Starts at rest on the current checked state, with no animation.
        pos = isChecked() ? 1f : 0f;
        posSpring = new SpringAnimation(this, POS)
                .setSpring(new SpringForce()
                        .setStiffness(700f)
                        .setDampingRatio(0.72f));                // slight overshoot
        pressSpring = new SpringAnimation(this, PRESS)
                .setSpring(new SpringForce()
                        .setStiffness(900f)
                        .setDampingRatio(0.8f));
        // Springs stop once motion falls below 1 unit of the 0..1000 scale.
        posSpring.setMinimumVisibleChange(1f);
        pressSpring.setMinimumVisibleChange(1f);
        // Set last, so every field that setChecked and jumpDrawablesToCurrentState touch already
        // exists.
        ready = true;
    }

    /** Sets the track color of the checked state; 0 restores the default. */
    public void setOnColor(int color) {
        // 0 means unset, so fully transparent black cannot be chosen as the on color.
        this.onColor = color != 0 ? color : ContextCompat.getColor(getContext(), R.color.ie_switch_on);
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is zeroed in the constructor, so this is normally the bare 51x31dp track: 153x93
        // px at density 3.
        final int w = Math.round(TRACK_W * density) + getPaddingLeft() + getPaddingRight();
        final int h = Math.round(TRACK_H * density) + getPaddingTop() + getPaddingBottom();
        // An exact or tighter spec wins over the track size; onDraw centers the track either way.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    public void setChecked(boolean checked) {
        // Read before super, which updates isChecked().
        final boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (!ready) return;
        final float target = checked ? 1f : 0f;
        // Also animates when the state is unchanged but the knob is off target, as after a drag
        // released on the side it started.
        if (changed || dragging || pos != target) animateTo(target);
    }

    private void animateTo(float target) {
        // A reduced-motion, detached or hidden switch jumps straight to the target and never
        // starts a spring.
        if (Motion.reduceMotion() || !isAttachedToWindow() || getWindowVisibility() != VISIBLE) {
            posSpring.cancel();
            pos = target;
            invalidate();
        } else {
            // Retargets a running spring from its current position rather than restarting it.
            posSpring.animateToFinalPosition(target * 1000f);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (!ready) return;
        // Snaps to the checked end with no press effect.
        posSpring.cancel();
        pressSpring.cancel();
        pos = isChecked() ? 1f : 0f;
        press = 0f;
        invalidate();
    }

    private boolean rtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    private void setPressedVisual(boolean down) {
        if (Motion.reduceMotion()) {
            pressSpring.cancel();
            press = down ? 1f : 0f;
            invalidate();
        } else {
            pressSpring.animateToFinalPosition(down ? 1000f : 0f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled switch consumes no touch, so the event falls through to the parent.
        if (!isEnabled()) return false;
        // Knob travel in px: track width minus both insets and the knob.
        final float travel = (TRACK_W - 2f * INSET - KNOB) * density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downPos = pos;
                dragging = false;
                setPressed(true);
                setPressedVisual(true);
                // Stops a scrolling parent from taking the gesture mid-drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE: {
                final float dx = ev.getX() - downX;
                // A drag begins only past touch slop. Once begun, it lasts until up or cancel,
                // even if the finger returns.
                if (!dragging && Math.abs(dx) > touchSlop) dragging = true;
                if (dragging) {
                    final float effectiveDx = rtl() ? -dx : dx;
                    posSpring.cancel();
                    // Follows the finger from the knob's position at down, clamped to the ends:
                    // downPos 0 with dx 30 px over 60 px travel gives 0.5.
                    pos = Math.max(0f, Math.min(1f, downPos + effectiveDx / travel));
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                setPressed(false);
                setPressedVisual(false);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (dragging) {
                    // Settle from the drop position.
                    final boolean newChecked = pos >= 0.5f;
                    // Cleared before setChecked, so the gesture is seen as finished.
                    dragging = false;
                    if (newChecked != isChecked()) {
                        setChecked(newChecked);
                        Motion.selectionTick(this);
                    } else animateTo(newChecked ? 1f : 0f);
                } else {
                    // A move that stayed within slop counts as a tap; super.performClick toggles
                    // through setChecked.
                    performClick();
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                setPressedVisual(false);
                dragging = false;
                // The knob settles back to the checked state instead of flipping.
                animateTo(isChecked() ? 1f : 0f);
                return true;

            default:
                // Other actions are consumed so the gesture stays with this view.
                return true;
        }
    }

    @Override
    public boolean performClick() {
        final boolean handled = super.performClick();   // toggles checked -> animates to target
        Motion.selectionTick(this);
        return handled;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as the platform Switch so accessibility services announce it as one.
        info.setClassName("android.widget.Switch");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = TRACK_W * density;
        final float h = TRACK_H * density;
        // The track is centered in the view's size, not placed by padding.
        final float left = (getWidth() - w) / 2f;
        final float top = (getHeight() - h) / 2f;
        // Clamped for the color only; the knob below uses the raw pos, so the spring's overshoot
        // past an end stays visible.
        final float p = Math.max(0f, Math.min(1f, pos));

        // Track: off/on color interpolation, disabled at 50% alpha.
        int track = blend(offColor, onColor, p);
        // Halves the blended color's own alpha, so a translucent track stays proportionally
        // fainter.
        if (!isEnabled()) track = Color.argb(Math.round(Color.alpha(track) * 0.5f),
                Color.red(track), Color.green(track), Color.blue(track));
        trackPaint.setColor(track);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, trackPaint);

        // Knob, end to end, RTL mirrored.
        final float press01 = Math.max(0f, Math.min(1.2f, press));
        final float kbase = KNOB * density;
        // At press 1 the knob is 62% wider and 22% taller: 27dp becomes 43.74 x 32.94dp. The press
        // spring may overshoot to 1.2.
        final float kw = kbase * (1f + 0.62f * press01);
        final float kh = kbase * (1f + 0.22f * press01);
        // 4dp covers both insets, the same 20dp travel that touch handling uses.
        final float travel = w - 2f * INSET * density - kbase;
        // eff runs 0 at the left end to 1 at the right. The extra width shifts by +(kw - kbase)/2
        // at 0 and by -(kw - kbase)/2 at 1, so the outer edge stays on the inset.
        final float eff = rtl() ? (1f - pos) : pos;
        // The wider pressed knob grows away from the end it rests at.
        final float cx = left + INSET * density + kbase / 2f + travel * eff + (kw - kbase) / 2f * (1f - 2f * eff);
        final float cy = top + h / 2f;

        rect.set(cx - kw / 2f, cy - kh / 2f, cx + kw / 2f, cy + kh / 2f);
        // While pressed the knob turns translucent and its shadow spreads wider.
        final float sink = 0.72f * Math.min(1f, press01);
        // Knob alpha drops to 28% at full press: round(255 * 0.28) = 71.
        final int knobAlpha = Math.round(255f * (1f - sink));
        if (isEnabled()) {
            // From press 0 to 1, blur grows from 3dp to 6dp, offset from 1.5dp to 2.5dp, and alpha
            // falls from 48 to about 29.
            knobPaint.setShadowLayer((3f + 3f * press01) * density, 0f,
                    (1.5f + press01) * density,
                    Color.argb(Math.round(48f * (1f - 0.4f * press01)), 0, 0, 0));
        } else {
            // A disabled knob draws without a shadow.
            knobPaint.clearShadowLayer();
        }
        knobPaint.setColor(Color.argb(knobAlpha, 0xFF, 0xFF, 0xFF));
        canvas.drawRoundRect(rect, kh / 2f, kh / 2f, knobPaint);

        // Soft rim + specular while pressed.
        if (press01 > 0.02f) {
            rimPaint.setColor(Color.argb(Math.round(230f * Math.min(1f, press01)), 0xFF, 0xFF, 0xFF));
            canvas.drawRoundRect(rect, kh / 2f, kh / 2f, rimPaint);
            // Fades from the knob's top to its middle; CLAMP keeps the lower half at the
            // transparent end color.
            specPaint.setShader(new LinearGradient(0, rect.top, 0, rect.centerY(),
                    Color.argb(Math.round(150f * Math.min(1f, press01)), 0xFF, 0xFF, 0xFF),
                    0, Shader.TileMode.CLAMP));
            // Mutates rect. Nothing after this reads it, and it is set again before each use on
            // the next draw.
            rect.inset(1.5f * density, 1.5f * density);
            canvas.drawRoundRect(rect, kh / 2f - 1.5f * density, kh / 2f - 1.5f * density, specPaint);
        }
    }

    /**
     * Linear per-channel mix including alpha: t = 0 gives a, t = 1 gives b, t = 0.5 averages them.
     */
    private static int blend(int a, int b, float t) {
        final float u = 1f - t;
        return Color.argb(
                Math.round(Color.alpha(a) * u + Color.alpha(b) * t),
                Math.round(Color.red(a) * u + Color.red(b) * t),
                Math.round(Color.green(a) * u + Color.green(b) * t),
                Math.round(Color.blue(a) * u + Color.blue(b) * t));
    }
}
