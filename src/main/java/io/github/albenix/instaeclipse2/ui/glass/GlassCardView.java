package io.github.albenix.instaeclipse2.ui.glass;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import io.github.albenix.instaeclipse2.R;

/**
 * A grouped, list-like card styled as iOS Settings inset rows.
 *
 * <p>The group's outer corners are rounded while inner corners are square, so stacked rows
 * join into one grouped list.
 *
 * <p>What it draws on top:
 * <ul>
 *   <li>A light contour stroke.</li>
 *   <li>An optional glass sheen on the first row.</li>
 *   <li>A specular rim on the first row.</li>
 *   <li>An insetted hairline separator between rows; the last row gets none.</li>
 * </ul>
 */
public class GlassCardView extends MaterialCardView {

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint specularPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint separatorPaint = new Paint();
    private final RectF rect = new RectF();

    private int segmentPosition = 0;
    private int segmentSize = 1;
    private float separatorInset;
    private boolean sheen;

    private int specularColor;
    private int sheenColor;
    /** The radius the cards were laid out for; outer corners are derived from this. */
    private float baseRadius;
    /** Last height the specular gradient was built for. */
    private int lastShaderHeight = -1;
    private float lastShaderRadius;

    public GlassCardView(@NonNull Context context) {
        this(context, null);
    }

    public GlassCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.materialCardViewStyle);
    }

    public GlassCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final float density = getResources().getDisplayMetrics().density;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlassCardView);
        separatorInset = a.getDimension(R.styleable.GlassCardView_ieSeparatorInset, 16f * density);
        sheen = a.getBoolean(R.styleable.GlassCardView_ieSheen, false);
        a.recycle();

        // Contour is at least 1 px wide; density 2 gives 1.5 px.
        final float stroke = Math.max(1f, density * 0.75f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(stroke);
        outlinePaint.setColor(ContextCompat.getColor(context, R.color.ie_glass_outline));

        // Specular rim: a stroke whose gradient fades out from the top edge.
        specularPaint.setStyle(Paint.Style.STROKE);
        specularPaint.setStrokeWidth(Math.max(1f, density));
        specularColor = ContextCompat.getColor(context, R.color.ie_glass_specular);
        sheenColor = ContextCompat.getColor(context, R.color.ie_glass_sheen);

        separatorPaint.setColor(ContextCompat.getColor(context, R.color.ie_separator));
        // Hairline is at least 1 px and a whole pixel count: density 3 gives round(1.5) = 2 px,
        // density 2 gives 1 px.
        separatorPaint.setStrokeWidth(Math.max(1f, Math.round(0.5f * density)));

        // Fallback outer radius if setSegment() is never called for this card.
        baseRadius = getRadius();
        // The overlays are drawn in draw(), so drawing must stay enabled.
        setWillNotDraw(false);
    }

    /**
     * Tell the card which row of a grouped list it is. Outer corners round, inner corners
     * go square and the separator after it is drawn - this joins the cards into one list.
     */
    public void setSegment(int position, int size) {
        // Skips the shape rebuild when nothing changed. A fresh card already holds 0 of 1, so
        // setSegment(0, 1) on it does nothing.
        if (position == segmentPosition && size == segmentSize) return;
        segmentPosition = position;
        // A size of zero or less counts as a single row.
        segmentSize = Math.max(1, size);

        final boolean first = position == 0;
        // Uses >= so a position past the end still counts as the last row: rounded bottom corners
        // and no separator.
        final boolean last = position >= segmentSize - 1;
        // Corner sizes come from the base radius and the shape model is reapplied.
        final float r = baseRadius;
        setShapeAppearanceModel(
                getShapeAppearanceModel().toBuilder()
                        .setTopLeftCornerSize(first ? r : 0f)
                        .setTopRightCornerSize(first ? r : 0f)
                        .setBottomLeftCornerSize(last ? r : 0f)
                        .setBottomRightCornerSize(last ? r : 0f)
                        .build());
        invalidate();
    }

    public void setSeparatorInset(float insetPx) {
        separatorInset = insetPx;
        invalidate();
    }

    public void setSheen(boolean enabled) {
        sheen = enabled;
        invalidate();
    }

    @Override
    public void setRadius(float radiusPx) {
        super.setRadius(radiusPx);
        // Stored so later setSegment calls and draw use this radius for the outer corners and
        // overlay rects.
        baseRadius = radiusPx;
        // super rounded all four corners: the segment's shape is built again with the new radius.
        int position = segmentPosition;
        segmentPosition = -1;
        setSegment(position, segmentSize);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        // Nothing to draw before layout, and no gradient is built with zero height.
        if (w == 0 || h == 0) return;

        final boolean first = segmentPosition == 0;
        final boolean last = segmentPosition >= segmentSize - 1;
        final float r = baseRadius;

        final float sW = outlinePaint.getStrokeWidth();
        // Outer edges sit on the card bounds. Inner edges are pushed past the card (and clipped
        // away), so only the group's outer corners show as rounded.
        final float pad = sW / 2f;
        // Inner edges reach 2r + 4 px past the bounds so their rounded corners fall outside the
        // clip; r = 12 puts the top at -28.
        final float top = first ? pad : -2f * r - 4f;
        final float bottom = last ? h - pad : h + 2f * r + 4f;
        rect.set(pad, top, w - pad, bottom);

        canvas.save();
        // Keeps the pushed-out rect, and its strokes, inside this card's bounds.
        canvas.clipRect(0, 0, w, h);

        if (first && sheen) {
            // Sheen fades over three radii, capped at the card height; r = 40 px on a 100 px row
            // fades over 100 px.
            final float sheenH = Math.min(h, 3f * r);
            // The end color keeps the RGB and drops alpha to 0, so the fade stays in hue.
            sheenPaint.setShader(new LinearGradient(
                    0, 0, 0, sheenH, sheenColor, sheenColor & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, r, r, sheenPaint);
        }

        // Contour.
        canvas.drawRoundRect(rect, r, r, outlinePaint);

        if (first) {
            // Rebuilt only when the height or the radius differs from the last build.
            if (lastShaderHeight != h || lastShaderRadius != r) {
                // Fade length is 1.6 radii, capped at the height; r = 20 px gives 32 px.
                final float sh = Math.min(h, 1.6f * r);
                specularPaint.setShader(new LinearGradient(
                        0, 0, 0, sh, specularColor, specularColor & 0x00FFFFFF,
                        Shader.TileMode.CLAMP));
                lastShaderHeight = h;
                lastShaderRadius = r;
            }
            canvas.drawRoundRect(rect, r, r, specularPaint);
        }

        // Hairline between rows, skipped after the last one; the inset side follows layout direction.
        if (!last) {
            final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // Centers the stroke on the bottom edge so the whole hairline lies inside the clip.
            final float y = h - separatorPaint.getStrokeWidth() / 2f;
            // In RTL the inset moves to the right end, where the row's content starts.
            final float x0 = rtl ? 0f : separatorInset;
            final float x1 = rtl ? w - separatorInset : w;
            canvas.drawLine(x0, y, x1, y, separatorPaint);
        }

        canvas.restore();
    }
}
