package com.qihoo.magic.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main screen's pager. Swiping can be switched off; while the current page's inner pager can
 * still scroll in the direction of the gesture, the gesture is left to it.
 */
public class OuterViewPager extends ViewPager {
    private boolean scanScroll = true;
    private ViewPager inner;
    private float downX;

    public OuterViewPager(Context context) {
        super(context);
    }

    public OuterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    public void setInner(ViewPager inner) {
        this.inner = inner;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scanScroll) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && inner != null) {
            // A finger moving left scrolls the content right (direction 1), and the other way round.
            int direction = (int) Math.signum(downX - ev.getX());
            if (direction != 0 && inner.canScrollHorizontally(direction)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scanScroll && super.onTouchEvent(ev);
    }
}
