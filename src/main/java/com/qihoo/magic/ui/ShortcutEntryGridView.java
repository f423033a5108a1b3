package com.qihoo.magic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid that also tells when a touch lands on no item (a blank area).
 */
public class ShortcutEntryGridView extends GridView {

    public interface OnTouchBlankPositionListener {
        void onTouchBlank(MotionEvent event);
    }

    private OnTouchBlankPositionListener blankListener;

    public ShortcutEntryGridView(Context context) {
        super(context);
    }

    public ShortcutEntryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutEntryGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
        this.blankListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (blankListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
            blankListener.onTouchBlank(ev);
        }
        return super.onTouchEvent(ev);
    }
}
