package com.qihoo.magic.floatwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The logo of the floating icon; it hugs the left or right screen edge and is half transparent
 * when faded.
 */
public class SideAnchor extends ImageView {

    public SideAnchor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void anchorLeft() {
        setScaleX(1f);
    }

    public void anchorRight() {
        setScaleX(-1f);
    }

    public void setFaded(boolean faded) {
        setAlpha(faded ? 0.5f : 1f);
    }
}
