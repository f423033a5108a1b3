/*
 * Stand-in for the news SDK (com.qihoo360.mobilesafe.newssdk): the full-screen news page (main
 * screen's news tile). It hosts the SDK's news portal (scene 6517, channel "youlike").
 */
package com.qihoo360.mobilesafe.newssdk;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo360.newssdk.exportui.NewsEmbedPortalView;

public class NewsPageActivity extends Activity {
    private NewsEmbedPortalView portalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        portalView = new NewsEmbedPortalView(this);
        setContentView(portalView);
        portalView.callOnCreate();
        Bundle args = new Bundle();
        args.putInt("extra_key_scene", 6517);
        args.putInt("extra_key_subscene", 0);
        args.putInt("extra_key_scene_theme", 0);
        args.putString("extra_key_channel", "youlike");
        portalView.manualStart(args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        portalView.callOnFocus(true);
        portalView.callOnResume();
    }

    @Override
    protected void onPause() {
        portalView.callOnPause();
        portalView.callOnFocus(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        portalView.callOnDestroy();
        super.onDestroy();
    }
}
