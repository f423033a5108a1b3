package com.qihoo.magic.floatwin.view.bigwindow.toppage;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.magic.floatwin.service.FloatIconManager;

/**
 * A touch above the page content closes the page and shows the icon again.
 */
class PageTouchListener implements View.OnTouchListener {
    private final Context context;
    private final MainLayoutProvider provider;

    PageTouchListener(Context context, MainLayoutProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                && event.getY() < provider.getMainLayoutTop()) {
            FloatIconManager.sendDismissPageMsg(context);
            FloatIconManager.sendShowIconMsg(context);
            return true;
        }
        return false;
    }
}
