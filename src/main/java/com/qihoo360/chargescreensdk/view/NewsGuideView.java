package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qihoo360.chargescreensdk.ChargeScreenResources.IdRes;
import com.qihoo360.chargescreensdk.ChargeScreenResources.LayoutRes;

/** The one-time guide that tells of the charge screen's news; either button closes it. */
public class NewsGuideView extends FrameLayout {

    public NewsGuideView(Context context) {
        super(context);
        inflate(context, LayoutRes.chargeactivity_centerview_ms_news_guide_view, this);
        OnClickListener close = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(NewsGuideView.this);
                }
            }
        };
        findViewById(IdRes.chargescreen_center_news_guide_closebutton).setOnClickListener(close);
        findViewById(IdRes.chargescreen_center_news_guide_button).setOnClickListener(close);
    }
}
