package com.qihoo360.mobilesafe.ui.common.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box with its text beside it (the install guide's "don't show again" box).
 */
public class CommonCheckBox1 extends CheckBox {

    public CommonCheckBox1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
