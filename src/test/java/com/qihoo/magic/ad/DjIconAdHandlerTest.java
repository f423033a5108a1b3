package com.qihoo.magic.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.msadsdk.comm.i.MSEXTI;
import com.qihoo.msadsdk.comm.source.MSSource;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The dotting-icon ad bridge: the ad SDK asks for an external ad and gets its answer on the main
 * thread, from the news-feed server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DjIconAdHandlerTest {

    @Test
    public void dottingIconRequestIsAnsweredOnlyWhileTheAdGatesAreOpen() throws Exception {
        localserver.NewsFeedServer.start();
        final List<String> answers = new ArrayList<>();
        MSEXTI.ExtAdResponse response = new MSEXTI.ExtAdResponse() {
            @Override
            public void onExtAdLoadSuccess(MSEXTI.ExtAdItem item) {
                answers.add("success " + item.getAppName());
            }

            @Override
            public void onExtAdLoadFailed() {
                answers.add("failed");
            }
        };
        DjIconAdHandler handler = new DjIconAdHandler();

        // The home-grid ad position and the ad switch are closed unless set: no request at all.
        handler.loadExtAd(MSSource.DOTTING_ICON, 1, 2, response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answers.size());

        Pref.getSharedPreferences("ad_policy").edit().putBoolean("position_3", true).commit();
        Pref.getDefaultSharedPreferences().edit().putBoolean("ad_switch_enabled", true).commit();
        handler.loadExtAd(MSSource.DOTTING_ICON, 41, 2, response);
        // The news SDK asks its feed server off the main thread.
        for (long end = System.currentTimeMillis() + 15000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[success App 41]", answers.toString());

        // The show is reported to the ad server once per loaded ad.
        MSEXTI.ExtAdItem shown = new MSEXTI.ExtAdItem("app-41", "App 41", null, null, null);
        handler.onExtAdShow(MSSource.DOTTING_ICON, shown);
        handler.onExtAdShow(MSSource.DOTTING_ICON, shown);
        for (long end = System.currentTimeMillis() + 15000;
             localserver.NewsFeedServer.reports("dj_pv", "app-41") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(1, localserver.NewsFeedServer.reports("dj_pv", "app-41"));
    }
}
