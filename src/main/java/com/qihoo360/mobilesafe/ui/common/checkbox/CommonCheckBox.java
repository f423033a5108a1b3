package com.qihoo360.mobilesafe.ui.common.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box whose listener is told of user taps only (setChecked stays silent).
 */
public class CommonCheckBox extends CheckBox implements CheckableView {
    private OnCheckedChangedListener listener;

    public CommonCheckBox(Context context) {
        super(context);
    }

    public CommonCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onCheckedChanged(this, isChecked());
        }
        return handled;
    }
}
