/*
 * Stand-in for the liquid-glass library's LiquidGlassView (no registry here serves that library). It
 * keeps what it is given and draws a plain translucent rounded fill in the glass tint: the
 * library's shader renderer is not rebuilt. Without the library's native part the app uses its own
 * glass (LiquidSupport), so this view only shows where a caller adds it.
 */
package com.example.liquidglass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

public class LiquidGlassView extends FrameLayout {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float cornerRadius;
    private boolean pressEffect = true;
    private boolean dynamicBackground = true;
    private boolean overLight;
    private boolean edgeHighlight;
    private boolean backdropBlur = true;
    private float bevelWidth;
    private float refractionHeight;
    private float dispersionStrength;
    private View backdropSource;

    public LiquidGlassView(Context context) {
        super(context);
        fill.setColor(0x66FFFFFF);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(cornerRadius, Math.min(getWidth(), getHeight()) / 2f);
        canvas.drawRoundRect(bounds, r, r, fill);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    public void setEnablePressEffect(boolean on) {
        pressEffect = on;
    }

    public void setEnableDynamicBackground(boolean on) {
        dynamicBackground = on;
    }

    public void setCornerRadius(float px) {
        cornerRadius = px;
        invalidate();
    }

    public void setOverLight(boolean on) {
        overLight = on;
    }

    public void setEnableEdgeHighlight(boolean on) {
        edgeHighlight = on;
    }

    public void setGlassTint(int argb) {
        fill.setColor(argb);
        invalidate();
    }

    public void setEnableBackdropBlur(boolean on) {
        backdropBlur = on;
    }

    public void setBevelWidth(float px) {
        bevelWidth = px;
    }

    public void setRefractionHeight(float px) {
        refractionHeight = px;
    }

    public void setDispersionStrength(float strength) {
        dispersionStrength = strength;
    }

    /** The view whose content the glass would show; null clears it. */
    public void setBackdropSource(View sourceOrNull) {
        backdropSource = sourceOrNull;
        invalidate();
    }
}
