package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/** A fade from clear to dark over the bottom edge of the charge screen. */
public class AlphaMaskView extends View {

    public AlphaMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.argb(160, 0, 0, 0)}));
    }
}
