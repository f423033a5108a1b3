package com.qihoo.magic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import magic.WebAppInterface;

/** The lottery page: its web page with the app's bridge, and the daily reset of the draw count. */
@RunWith(RobolectricTestRunner.class)
public class DrawLotteryActivityTest {

    @Test
    public void showsThePageWithTheBridgeAndResetsYesterdaysCount() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
        prefs.edit().putLong("timer", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).putInt("count", 4).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawLotteryActivity.class)
                .putExtra("url", "http://app.example/lottery");
        DrawLotteryActivity activity = Robolectric.buildActivity(DrawLotteryActivity.class, intent).setup().get();

        WebView web = (WebView) activity.getSupportFragmentManager().findFragmentByTag("lottery").getView();
        assertEquals("http://app.example/lottery", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("droidplugin_app"));
        assertEquals(WebAppInterface.class, shadowOf(web).getJavascriptInterface("droidplugin_app").getClass());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page");
        assertNull("another host's page gets no bridge", shadowOf(web).getJavascriptInterface("droidplugin_app"));
        assertEquals(0, prefs.getInt("count", -1));
    }
}
