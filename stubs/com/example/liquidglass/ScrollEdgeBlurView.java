/*
 * Stand-in for the liquid-glass library's ScrollEdgeBlurView (no registry here serves that
 * library). It keeps its edge, radius and bound scroller and draws a plain translucent band that
 * fades out away from its edge: the library's blur renderer is not rebuilt.
 */
package com.example.liquidglass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class ScrollEdgeBlurView extends View {

    public enum Edge { TOP, BOTTOM }

    private final Paint band = new Paint();
    private Edge edge = Edge.TOP;
    private float maxBlurRadius;
    private View scroller;

    public ScrollEdgeBlurView(Context context) {
        super(context);
    }

    public void setEdge(Edge edge) {
        this.edge = edge;
        invalidate();
    }

    public void setMaxBlurRadius(float px) {
        maxBlurRadius = px;
    }

    /** Binds the scrolling view under the band; each call replaces the previous one. */
    public void bindScrollView(View scroller) {
        this.scroller = scroller;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        if (h <= 0) return;
        int strong = 0xCCF2F2F7;
        int clear = 0x00F2F2F7;
        band.setShader(new LinearGradient(0, 0, 0, h,
                edge == Edge.TOP ? strong : clear, edge == Edge.TOP ? clear : strong, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), h, band);
    }
}
