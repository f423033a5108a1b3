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
 * thread. The news SDK stand-in serves no app template, so the answer is a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DjIconAdHandlerTest {

    @Test
    public void dottingIconRequestIsAnsweredOnlyWhileTheAdGatesAreOpen() {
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
        handler.loadExtAd(MSSource.DOTTING_ICON, 1, 2, response);
        // The news SDK asks its feed server off the main thread; none runs here, so no ad.
        for (long end = System.currentTimeMillis() + 15000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[failed]", answers.toString());
    }
}
