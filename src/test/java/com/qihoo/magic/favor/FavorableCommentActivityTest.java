package com.qihoo.magic.favor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rating prompt: its two rounds and the rate button. */
@RunWith(RobolectricTestRunner.class)
public class FavorableCommentActivityTest {

    private static SharedPreferences prefs() {
        return Pref.getSharedPreferences(null);
    }

    @After
    public void clear() {
        prefs().edit().clear().commit();
    }

    @Test
    public void rateOpensTheMarketPageAndEndsThePrompt() {
        FavorableCommentActivity activity = Robolectric.setupActivity(FavorableCommentActivity.class);
        activity.findViewById(R.id.btn_favor_comment).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertEquals(3, prefs().getInt("favor_state", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheFirstRoundWaitsForASecondAndClosingThatEndsIt() {
        FavorableCommentActivity first = Robolectric.setupActivity(FavorableCommentActivity.class);
        first.findViewById(R.id.btn_close).performClick();
        assertEquals(1, prefs().getInt("favor_state", 0));
        assertTrue(prefs().contains("favor_active_time"));

        FavorableCommentActivity second = Robolectric.setupActivity(FavorableCommentActivity.class);
        second.onBackPressed();
        assertEquals(2, prefs().getInt("favor_state", 0));
    }
}
