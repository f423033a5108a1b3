package com.qihoo.magic.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds with rounded corners, and an optional thin border.
 */
public class RoundCornerHelper extends Drawable {

    private static final int STROKE_COLOR = 0x1F000000;

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    private int radius;
    private final int strokeWidth;

    public RoundCornerHelper(Bitmap bitmap) {
        this(bitmap, 0, 0);
    }

    public RoundCornerHelper(Bitmap bitmap, int radius, int strokeWidth) {
        this.bitmap = bitmap;
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        if (bitmap != null) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(STROKE_COLOR);
    }

    public void setCornerRadius(int radius) {
        this.radius = radius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            matrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            matrix.postTranslate(bounds.left, bounds.top);
            paint.getShader().setLocalMatrix(matrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (strokeWidth > 0) {
            float half = strokeWidth / 2f;
            RectF stroke = new RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half);
            canvas.drawRoundRect(stroke, radius, radius, strokePaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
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
}
