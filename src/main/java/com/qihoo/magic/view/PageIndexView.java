package com.qihoo.magic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import magic.UiUtils;

/**
 * Page indicator: one dot per page in a centred row, the current page's dot highlighted.
 */
public class PageIndexView extends View {

    private static final int COLOR_CURRENT = 0xFF666666;
    private static final int COLOR_OTHER = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;
    private int pageCnt;
    private int curPageIndex;

    public PageIndexView(Context context) {
        this(context, null);
    }

    public PageIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = UiUtils.dpToPx(context, 3f);
        spacing = UiUtils.dpToPx(context, 10f);
    }

    public void setPageCnt(int pageCnt) {
        this.pageCnt = pageCnt;
        invalidate();
    }

    public void setCurPageIndex(int curPageIndex) {
        this.curPageIndex = curPageIndex;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCnt <= 1) {
            return;
        }
        float width = (pageCnt - 1) * spacing;
        float x = (getWidth() - width) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCnt; i++) {
            paint.setColor(i == curPageIndex ? COLOR_CURRENT : COLOR_OTHER);
            canvas.drawCircle(x + i * spacing, y, radius, paint);
        }
    }
}
