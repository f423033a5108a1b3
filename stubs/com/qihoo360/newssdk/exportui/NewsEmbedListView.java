/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): an embedded single news list.
 * There is no news server, so it fetches nothing and stays an empty view.
 */
package com.qihoo360.newssdk.exportui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NewsEmbedListView extends FrameLayout {
    public NewsEmbedListView(Context context) {
        super(context);
    }

    public NewsEmbedListView(Context context, AttributeSet attrs) {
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
