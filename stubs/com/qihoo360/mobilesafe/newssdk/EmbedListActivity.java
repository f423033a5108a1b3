/*
 * Stand-in for the news SDK (com.qihoo360.mobilesafe.newssdk): the news list screen (opened from
 * the splash "no ad" buttons and the settings, extra "com.qihoo.magic.from_set"): one news list of
 * the news scene's channel.
 */
package com.qihoo360.mobilesafe.newssdk;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo360.newssdk.exportui.NewsEmbedListView;

public class EmbedListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewsEmbedListView listView = new NewsEmbedListView(this);
        setContentView(listView);
        Bundle args = new Bundle();
        args.putInt("extra_key_scene", 6517);
        args.putInt("extra_key_subscene", 0);
        args.putString("extra_key_channel", "youlike");
        listView.manualStart(args);
    }
}
