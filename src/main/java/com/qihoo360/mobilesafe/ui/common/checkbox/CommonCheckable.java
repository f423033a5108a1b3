package com.qihoo360.mobilesafe.ui.common.checkbox;

/**
 * Holder of the check listener type under its other name.
 */
public interface CommonCheckable {

    interface OnCheckedChangeListener extends CheckableView.OnCheckedChangedListener {
    }
}
