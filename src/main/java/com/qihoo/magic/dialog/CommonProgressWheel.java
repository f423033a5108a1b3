/*
 * A custom view that draws a spinning loading arc by redrawing itself on every frame. Each onDraw
 * advances the start angle and runs a four-state loop: it holds the short arc, grows it, holds the
 * long arc, then shrinks it from the trailing end. The arc bounds are computed once from the view
 * size on the first draw. Color and stroke width are read again on every frame, so setters called
 * later take effect on the next frame.
 */
package com.qihoo.magic.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.xposek.R;

import magic.UiUtils;

public class CommonProgressWheel extends View {
    private Paint paint;
    private RectF arcRect;
    private int wheelColor;
    private int wheelWidth;
    private int rotation;
    private int sweepAngle;
    private int state;


    public CommonProgressWheel(Context context) {
        this(context, null);
    }

    public CommonProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Default stroke width of 4dp. The starting state 1 and sweep of 40 degrees are the short
        // arc the loop returns to.
        wheelWidth = UiUtils.dpToPx(getContext(), 4.0F);
        wheelColor = getResources().getColor(R.color.common_font_color_15);
        sweepAngle = 40;
        state = 1;
    }

    public void setWheelColor(int color) {
        this.wheelColor = color;
    }

    public void setWheelWidth(int width) {
        this.wheelWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is created once, from the size at the first draw, and is then reused. It
        // is inset by half the stroke width plus a margin, so the round-capped stroke stays inside
        // the view.
        if (arcRect == null) {
            int diff = wheelWidth >> 1;
            arcRect = new RectF(diff + 1, diff + 1, getWidth() - diff - 2, getHeight() - diff - 2);
        }
        paint.setColor(wheelColor);
        paint.setStrokeWidth(wheelWidth);

        // The start angle advances 5 degrees per frame in every state, so the arc keeps spinning
        // while it grows and shrinks.
        rotation += 5;
        canvas.drawArc(arcRect, rotation, sweepAngle, false, paint);

        // 1: hold the short arc, 4: grow it, 2: hold the long arc, 3: shrink it back
        switch (state) {
            case 1:
                counter++;
                if (counter == 20) {
                    counter = 0;
                    state = 4;
                }
                break;
            case 2:
                counter++;
                if (counter == 20) {
                    counter = 0;
                    // The same arc is redrawn from its far end with a negative sweep. For example,
                    // with rotation r, r to r+260 becomes r+260 sweeping -260. Shrinking the
                    // negative sweep then pulls in the tail while the head stays in place.
                    rotation += sweepAngle;
                    sweepAngle = -sweepAngle;
                    state = 3;
                }
                break;
            case 3:
                sweepAngle += 5;
                if (sweepAngle >= -40) {
                    // Converts back to a positive 40-degree arc that covers the same span: start r
                    // sweeping -40 equals start r-40 sweeping +40.
                    sweepAngle = 40;
                    rotation -= sweepAngle;
                    state = 1;
                }
                break;
            case 4:
                sweepAngle += 5;
                // The sweep grows from 40 to 260 in steps of 5, which takes 44 frames.
                if (sweepAngle >= 260) {
                    sweepAngle = 260;
                    state = 2;
                }
        }

        // Asks for another draw right away, which keeps the animation running for as long as the
        // view is drawn.
        invalidate();
    }

    /**
     * Number of frames the arc has been held in a waiting state
     */
    private int counter;
}
