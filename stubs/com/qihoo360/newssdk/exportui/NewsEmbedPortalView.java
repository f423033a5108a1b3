/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): the embedded news portal; here one list of the
 * scene's channel, as NewsEmbedListView.
 */
package com.qihoo360.newssdk.exportui;

import android.content.Context;
import android.util.AttributeSet;

public class NewsEmbedPortalView extends NewsEmbedListView {
    public NewsEmbedPortalView(Context context) {
        super(context);
    }

    public NewsEmbedPortalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
