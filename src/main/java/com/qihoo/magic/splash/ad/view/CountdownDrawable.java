package com.qihoo.magic.splash.ad.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.animation.Interpolator;

/**
 * Round button background with a ring and an arc that sweeps round the ring over the duration.
 */
public class CountdownDrawable extends SkipCountdown {

    private static final long FRAME_MS = 16;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private Interpolator interpolator;
    private SkipCountdownListener listener;
    private long durationMs;
    private long startTime = -1;
    private int lastSecond;
    private boolean running;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - startTime;
            if (elapsed >= durationMs) {
                running = false;
                invalidateSelf();
                if (listener != null) {
                    listener.onCountdownEnd();
                }
                return;
            }
            int second = (int) ((durationMs - elapsed + 999) / 1000);
            if (second != lastSecond) {
                lastSecond = second;
                if (listener != null) {
                    listener.onCountdownTick(second);
                }
            }
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    };

    public CountdownDrawable(int ringColor, int fillColor, int arcColor) {
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void start() {
        unscheduleSelf(ticker);
        startTime = SystemClock.uptimeMillis();
        lastSecond = (int) ((durationMs + 999) / 1000);
        running = true;
        if (listener != null) {
            listener.onCountdownStart();
        }
        ticker.run();
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void setListener(SkipCountdownListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    private float progress() {
        if (startTime < 0 || durationMs <= 0) {
            return 0f;
        }
        float p = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) durationMs);
        return interpolator != null ? interpolator.getInterpolation(p) : p;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float stroke = Math.max(2f, Math.min(b.width(), b.height()) / 16f);
        float radius = Math.min(b.width(), b.height()) / 2f - stroke;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        canvas.drawCircle(cx, cy, radius, fillPaint);
        ringPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        arcPaint.setStrokeWidth(stroke);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcBounds, -90f, 360f * progress(), false, arcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
        arcPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
        arcPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
