package com.qihoo.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;

import magic.FeatureConfig;
import magic.NewsPortalFragment;
import magic.NewsSingleFragment;
import magic.NewsSrcManager;
import magic.NewsWebViewFragment;

/**
 * The main screen host: its two pages, the news tab it picks, back, the news switch and the news
 * guide; and the feature switches that gate the news page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restoreSingletons() {
        // FeatureConfig and NewsSrcManager are process-wide: put them back to the shipped assets.
        Pref.getSharedPreferences("pref_feature").edit().clear().commit();
        FeatureConfig.getInstance().reload();
        RuntimeEnvironment.getApplication().deleteFile("newssrc_config.json");
        NewsSrcManager.getInstance().refresh();
    }

    @Test
    public void startsInOneProcessOnTheGridPageAndBackGoesToTheTabFirst() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DockerApplication);
        assertSame(RuntimeEnvironment.getApplication(), DockerApplication.getAppContext());
        enableNewsPage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewPager pager = pager(activity);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MainFragment);

        swipeToNews(pager);
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();               // the news tab takes it: back to the grid
        assertEquals(1, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();               // the grid (toolbox closed) declines: activity back
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newsTabIsWebPageWhenTheNewsSourceAllowsItElsePortalWhenAdsOnElseSingleList() throws Exception {
        assertTrue(newsTab() instanceof NewsSingleFragment);

        Pref.getSharedPreferences("ad_policy").edit().putBoolean("ads_enabled", true).commit();
        assertTrue(newsTab() instanceof NewsPortalFragment);

        // A downloaded news-source config in the files dir overrides the shipped asset at the app's start.
        writeNewsSource("{\"enable\":true,\"newsSrcUrl\":\"https://news.invalid/\",\"oneTimeInOneDay\":true}");
        assertTrue(newsTab() instanceof NewsWebViewFragment);

        // Entering the news page stores "shown today": a once-a-day source is not offered again today.
        enableNewsPage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(0, Pref.getDefaultSharedPreferences().getLong("p_n_t_s_t", 0));
        swipeToNews(pager(activity));
        assertNotEquals(0, Pref.getDefaultSharedPreferences().getLong("p_n_t_s_t", 0));
        assertTrue(newsTab() instanceof NewsPortalFragment);
    }

    @Test
    public void newsSwitchOffLeavesTheNewsPageAndBlocksSwiping() throws Exception {
        enableNewsPage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewPager pager = pager(activity);
        swipeToNews(pager);
        assertEquals(0, pager.getCurrentItem());

        Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_news_ad", false).commit();
        settle();
        assertEquals(1, pager.getCurrentItem());
        swipeToNews(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void swipingToNewsNeedsTheTodayNewsFeature() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        swipeToNews(pager(activity));
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void withTheNewsSettingOffTheNewsTileOpensStorageManagementAsItShows() throws Exception {
        enableNewsPage();
        Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_news_ad", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btn_main_news).performClick();
        assertEquals(com.qihoo.magic.ui.StorageManagementActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addPackageIntentSelectsTheGridPageAndOpensTheAddScreen() throws Exception {
        enableNewsPage();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        swipeToNews(pager(main.get()));
        shadowOf(main.get()).clearNextStartedActivities();

        main.newIntent(new Intent("launch_add_package_immediately"));
        settle();
        assertEquals(1, pager(main.get()).getCurrentItem());
        assertEquals(AddAnimationActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Pref.getSharedPreferences(null).getBoolean("show_add_pkg_guide", true));
    }

    @Test
    public void newsGuidePlaysOnceOnlineOffTheNewsPageAndADayAfterInstall() throws Exception {
        SharedPreferences prefs = Pref.getDefaultSharedPreferences();
        prefs.edit().putLong("news_guide_timestamp_installed", System.currentTimeMillis()).commit();
        enableNewsPage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();                                // start-up prompts call showNewsGuide: too early
        activity.showNewsGuide();
        assertFalse(prefs.getBoolean("news_guide_has_guided", false));

        prefs.edit().putLong("news_guide_timestamp_installed", System.currentTimeMillis() - 25 * 3600_000L).commit();
        swipeToNews(pager(activity));
        activity.showNewsGuide();                // on the news page
        pager(activity).setCurrentItem(1);
        setNetworks(activity, NetworkInfo.State.DISCONNECTED);
        activity.showNewsGuide();                // offline
        assertFalse(prefs.getBoolean("news_guide_has_guided", false));

        setNetworks(activity, NetworkInfo.State.CONNECTED);
        activity.showNewsGuide();
        assertTrue(prefs.getBoolean("news_guide_has_guided", false));
    }

    @Test
    public void featureFlagsAreAssetOrPrefsAndAreWrittenBack() {
        SharedPreferences features = Pref.getSharedPreferences("pref_feature");
        features.edit().putBoolean("toolBoxEnabled", true).putBoolean("mainIconDisguiseEnabled", false).commit();
        FeatureConfig.getInstance().reload();
        assertTrue(FeatureConfig.getInstance().isToolBoxEnabled());           // asset false, pref true
        assertFalse(FeatureConfig.getInstance().isChargeScreenEnabled());     // both false
        assertTrue(features.getBoolean("mainIconDisguiseEnabled", false));    // asset true wins over pref false
        assertFalse(features.getBoolean("chargeScreenEnabled", true));        // written back
    }

    private static void setNetworks(Context context, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }

    /** Turns on the "today news" feature that lets the user swipe to the news page. */
    private static void enableNewsPage() {
        Pref.getSharedPreferences("pref_feature").edit().putBoolean("mainTodayNewsEnabled", true).commit();
        FeatureConfig.getInstance().reload();
    }

    private static void writeNewsSource(String json) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("newssrc_config.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
        RuntimeEnvironment.getApplication().onCreate();   // the app's next start reads it
    }

    /** The news tab a fresh main screen puts on page 0. */
    private static Fragment newsTab() throws Exception {
        ViewPager pager = pager(Robolectric.buildActivity(MainActivity.class).setup().get());
        return (Fragment) pager.getAdapter().instantiateItem(pager, 0);
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.main_view_pager);
    }

    /** The user's finger drags across the pager from left to right, towards the news page. */
    private static void swipeToNews(ViewPager pager) throws InterruptedException {
        int w = pager.getWidth();
        int y = pager.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * 0.1f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, w * (0.1f + i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        settle();
    }

    /** Lets the app's worker threads finish and runs the main looper over its timers. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
