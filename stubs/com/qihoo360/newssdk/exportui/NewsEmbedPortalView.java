/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): the embedded news portal (channel tabs over a news list).
 * There is no news server, so like the single list it fetches nothing and stays an empty view.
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
