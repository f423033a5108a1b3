package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** The scroll view of the charge screen's news portal. */
public class PortalScrollView extends ScrollView {

    public PortalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
