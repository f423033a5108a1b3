/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): the embedded news portal (channel tabs over a news list).
 * There is no news server, so it fetches nothing and stays an empty view.
 */
package com.qihoo360.newssdk.exportui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NewsEmbedPortalView extends FrameLayout {
    public NewsEmbedPortalView(Context context) {
        super(context);
    }

    public NewsEmbedPortalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void callOnFocus(boolean focus) {
    }

    public void callOnCreate() {
    }

    /** Starts the list for the scene and channel in args; with no server nothing arrives. */
    public void manualStart(Bundle args) {
    }

    public void callOnPause() {
    }

    public void callOnResume() {
    }

    public void callOnDestroy() {
    }
}
