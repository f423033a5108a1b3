package com.qihoo360.mobilesafe.ui.common.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The button row of the common dialog: holds its left, middle and right buttons.
 */
public class CommonButtonBar extends LinearLayout {

    public CommonButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
