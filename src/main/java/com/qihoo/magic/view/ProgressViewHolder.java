package com.qihoo.magic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Progress layer over a grid icon: a dark veil that shrinks toward the bottom until the set
 * duration has passed, redrawing itself meanwhile.
 */
public class ProgressViewHolder extends Drawable {

    private static final int VEIL_COLOR = 0x99000000;
    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;
    private long duration;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    ProgressViewHolder() {
        paint.setColor(VEIL_COLOR);
    }

    void start(long durationMs) {
        startTime = SystemClock.uptimeMillis();
        duration = durationMs;
        invalidateSelf();
    }

    /** The part done, 0..1 (1 once the duration has passed, or before any start). */
    float getProgress() {
        if (duration <= 0) {
            return 1f;
        }
        return Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
    }

    @Override
    public void draw(Canvas canvas) {
        float progress = getProgress();
        if (progress >= 1f) {
            return;
        }
        Rect bounds = getBounds();
        float top = bounds.top + bounds.height() * progress;
        canvas.drawRect(bounds.left, top, bounds.right, bounds.bottom, paint);
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The add progress of one package; its drawable is set as the background of the package's
     * grid cell layer.
     */
    public static class IconProgressView {

        private final ProgressViewHolder drawable = new ProgressViewHolder();

        public IconProgressView(Context context) {
        }

        public void startProgress(long durationMs) {
            drawable.start(durationMs);
        }

        public ProgressViewHolder getProgressDrawable() {
            return drawable;
        }
    }
}
