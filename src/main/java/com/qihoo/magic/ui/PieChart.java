package com.qihoo.magic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import magic.UiUtils;

/**
 * Pie of the given sections on the left, a legend (colour dot and label) on the right.
 */
public class PieChart extends View {

    public static class Section {
        final long value;
        final int color;
        final String label;

        public Section(long value, int color, String label) {
            this.value = value;
            this.color = color;
            this.label = label;
        }
    }

    private Section[] sections = new Section[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(UiUtils.dpToPx(context, 13));
    }

    public void setSections(Section[] sections) {
        this.sections = sections;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pad = UiUtils.dpToPx(getContext(), 12);
        float size = Math.min(getWidth() / 2f, getHeight()) - 2 * pad;
        if (size <= 0) {
            return;
        }
        long total = 0;
        for (Section s : sections) {
            total += Math.max(0, s.value);
        }
        oval.set(pad, (getHeight() - size) / 2, pad + size, (getHeight() + size) / 2);
        float start = -90;
        float lineHeight = paint.getTextSize() * 1.8f;
        float legendX = getWidth() / 2f;
        float legendY = (getHeight() - lineHeight * sections.length) / 2 + lineHeight / 2;
        for (Section s : sections) {
            paint.setColor(s.color);
            if (total > 0) {
                float sweep = 360f * Math.max(0, s.value) / total;
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
            }
            canvas.drawCircle(legendX, legendY, paint.getTextSize() / 2, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(s.label, legendX + paint.getTextSize(), legendY + paint.getTextSize() / 3, paint);
            legendY += lineHeight;
        }
    }
}
