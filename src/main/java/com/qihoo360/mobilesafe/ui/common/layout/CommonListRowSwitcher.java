package com.qihoo360.mobilesafe.ui.common.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.qihoo360.mobilesafe.ui.common.checkbox.CheckableView;
import com.qihoo360.mobilesafe.ui.common.checkbox.CommonCheckBox;

/**
 * Settings row with a check box on the right. With a checked listener set, a tap on the row
 * toggles the box and tells the listener, passing the row; setChecked does not call it.
 */
public class CommonListRowSwitcher extends CommonListRow1 implements CheckableView {
    private final CommonCheckBox checkBox;
    private OnCheckedChangedListener listener;

    public CommonListRowSwitcher(Context context) {
        this(context, null);
    }

    public CommonListRowSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkBox = new CommonCheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        setRightView(checkBox);
    }

    @Override
    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public boolean performClick() {
        if (listener != null) {
            checkBox.toggle();
            listener.onCheckedChanged(this, checkBox.isChecked());
        }
        return super.performClick();
    }
}
