/*
 * Inflates a fixed layout into this LinearLayout when it is built from XML, so the result is a
 * static view with no behaviour of its own.
 */
package com.qihoo.magic.clean.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.qihoo.magic.xposek.R;

/**
 * 清理对话框最佳状态
 */
public class CleanFloatBestStateDialog extends LinearLayout {

    public CleanFloatBestStateDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        inflate(getContext(), R.layout.clean_float_dialog_best_state, this);
    }

}
