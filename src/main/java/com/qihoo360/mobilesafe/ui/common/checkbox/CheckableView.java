package com.qihoo360.mobilesafe.ui.common.checkbox;

import android.view.View;

/**
 * A view with a checked state that a user tap toggles; the listener hears only user toggles.
 */
public interface CheckableView {

    interface OnCheckedChangedListener {
        void onCheckedChanged(View view, boolean checked);
    }

    void setChecked(boolean checked);

    boolean isChecked();

    void setOnCheckedChangedListener(OnCheckedChangedListener listener);
}
