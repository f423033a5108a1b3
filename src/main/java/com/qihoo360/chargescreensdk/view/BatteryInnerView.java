package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A battery outline filled from the bottom up to its level (0-100): green, red under 20%. */
public class BatteryInnerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    public BatteryInnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float stroke = Math.max(2f, w / 16);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        canvas.drawRect(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(level < 20 ? Color.rgb(229, 57, 53) : Color.rgb(67, 160, 71));
        float inner = h - 2 * stroke;
        canvas.drawRect(stroke, stroke + inner * (100 - level) / 100f, w - stroke, h - stroke, paint);
    }
}
