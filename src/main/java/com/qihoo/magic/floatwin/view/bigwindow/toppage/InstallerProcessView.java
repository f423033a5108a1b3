/*
 * Draws a circular install-progress ring over a half-transparent white layer. A white full-circle
 * track sits underneath, and a colored arc on top grows clockwise from the top as setProcess is
 * called.
 */
package com.qihoo.magic.floatwin.view.bigwindow.toppage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import magic.UiUtils;

public class InstallerProcessView extends View {

    private final Paint clearPaint = new Paint();

    private final Paint trackPaint = new Paint();

    private final Paint progressPaint = new Paint();

    private RectF arcBounds = new RectF();

    private float progress = 0;

    Context context;

    public InstallerProcessView(Context c, AttributeSet attrs) {
        super(c, attrs);

        context = c;

        initPaints();
    }

    private void initPaints() {
        float strokeWidth= UiUtils.dpToPx(this.context, 5.0f);

        trackPaint.setColor(0xFFFFFFFF);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint.setColor(0xFF1B9FA7);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        clearPaint.setColor(0x00000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Takes a percentage and stores it as a fraction: 45 becomes 0.45, which gives a 162 degree
     * sweep in onDraw.
     */
    public void setProcess(int ps) {
        progress = ps / 100.0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // The ring is centered and half the canvas size in each dimension. A 200 by 100 canvas
        // gives bounds from (50, 25) to (150, 75).
        int arcW = w / 2;
        int arcH = h / 2;

        arcBounds.left = (w - arcW) / 2;
        arcBounds.right = (w + arcW) / 2;
        arcBounds.top = (h - arcH) / 2;
        arcBounds.bottom = (h + arcH) / 2;

        // Integer.MAX_VALUE read as an ARGB color is 0x7FFFFFFF, white at about half alpha.
        canvas.drawColor(Integer.MAX_VALUE);

        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        // A start angle of -90 degrees puts the start of the arc at the top of the circle.
        canvas.drawArc(arcBounds, -90, 360 * progress, false, progressPaint);
    }



}
