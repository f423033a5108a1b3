package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical-or-horizontal container the account pages are built on.
 */
public class IcsLinearLayout extends LinearLayout {

    public IcsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
