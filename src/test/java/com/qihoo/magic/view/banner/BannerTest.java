package com.qihoo.magic.view.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.qihoo.magic.MainActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import magic.BannerConfigManager;
import magic.FeatureConfig;

/**
 * The banner on page 0 of the home grid: BannerPagerAdapter over BannerConfigManager's banners,
 * BannerView's auto-advance (one page back every 5 s, wrapping without animation at the ends).
 */
@RunWith(RobolectricTestRunner.class)
// BannerView times its advances with System.currentTimeMillis(): instrumenting its package lets it
// read the host's (Robolectric's) clock, as on a device, where that clock runs with the looper.
@Config(instrumentedPackages = "com.qihoo.magic.view.banner")
public class BannerTest {

    /** A config that hides banner 3: it jumps into an app that is not in the space. */
    private static final String HIDE_BANNER_3 = "{\"bannerNodes\":[{\"imgUrl\":\"banner_3\",\"imgSerial\":3,"
            + "\"jumpUrl\":\"plugincom.example.absent&&com.example.absent.MainActivity\"}]}";

    @After
    public void restoreDefaults() throws Exception {
        // BannerConfigManager and FeatureConfig are process-wide singletons: leave them as shipped.
        useBannerConfig("{}");
        Pref.getSharedPreferences("pref_feature").edit().clear().commit();
        FeatureConfig.getInstance().reload();
    }

    @Test
    public void eachBannerIsListedTwiceAndAutoAdvanceCyclesThroughAll() throws Exception {
        useBannerConfig("{}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BannerView banner = main.get().findViewById(R.id.banner_view);
        assertEquals(Arrays.asList(1, 2, 3, 1, 2, 3), serials(banner));
        assertEquals(Arrays.asList(3, 2, 1, 3, 2, 1, 3), shownAfterEachAdvance(main.get(), banner, 7));
        main.pause().stop().destroy();

        useBannerConfig(HIDE_BANNER_3);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        banner = main.get().findViewById(R.id.banner_view);
        assertEquals(Arrays.asList(1, 2, 1, 2), serials(banner));
        assertEquals(Arrays.asList(2, 1, 2, 1, 2), shownAfterEachAdvance(main.get(), banner, 5));
    }

    @Test
    public void aTapOnEachBuiltInBannerOpensItsScreen() throws Exception {
        useBannerConfig("{}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BannerView banner = main.findViewById(R.id.banner_view);
        for (int page = 0; page < 3; page++) {
            banner.setCurrentItem(page, false);
            View image = ((BannerPagerAdapter) banner.getAdapter()).getItem(page).getView().findViewById(R.id.banner_img);
            for (int i = 0; i < 50 && !image.hasOnClickListeners(); i++) {
                Thread.sleep(20);
                runFrames(main, 50);
            }
            image.performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(main.getPackageName(), started.getComponent().getPackageName());
            Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        }
    }

    /** Serials of the pager's pages, in order. */
    private static List<Integer> serials(BannerView banner) {
        BannerPagerAdapter adapter = (BannerPagerAdapter) banner.getAdapter();
        List<Integer> serials = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            serials.add(serialAt(banner, i));
        }
        return serials;
    }

    private static int serialAt(BannerView banner, int page) {
        return ((BannerPagerAdapter) banner.getAdapter()).getItem(page).getArguments().getInt(BannerFragment.INDEX_KEY);
    }

    /** The banner shown 2.5 s after each of the next {@code count} advances (up to 6 s apart). */
    private static List<Integer> shownAfterEachAdvance(Activity activity, BannerView banner, int count) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int page = banner.getCurrentItem();
            for (int t = 0; t < 6000 && banner.getCurrentItem() == page; t += 50) {
                runFrames(activity, 50);
            }
            runFrames(activity, 2500);
            shown.add(serialAt(banner, banner.getCurrentItem()));
        }
        return shown;
    }

    /** The host draws a frame every 50 ms, as a display does: the pager's page change animates on frames. */
    private static void runFrames(Activity activity, int ms) {
        Canvas screen = new Canvas();
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    /** The timestamp of the last config served: each one served is newer. */
    private static long configTime;

    /**
     * Serves banner_config.conf from the files dir, as a config update does (feature switch on,
     * newer timestamp), and waits for BannerConfigManager's reload.
     */
    private static void useBannerConfig(String json) throws Exception {
        BannerConfigManager.getInstance();   // built with updates off, so any file timestamp counts as newer
        Pref.getSharedPreferences("pref_feature").edit().putBoolean("bannerConfUpdateEnabled", true).commit();
        FeatureConfig.getInstance().reload();
        Context app = RuntimeEnvironment.getApplication();
        write(app, "banner_config.conf", json);
        write(app, "banner_config.conf.timestamp", String.valueOf(++configTime));
        Pref.getDefaultSharedPreferences().edit().putBoolean("banner_retry_download_image", false).commit();
        BannerConfigManager.getInstance().checkForUpdates();
        for (int i = 0; i < 50 && !Pref.getDefaultSharedPreferences().getBoolean("banner_retry_download_image", false); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("config reloaded", Pref.getDefaultSharedPreferences().getBoolean("banner_retry_download_image", false));
    }

    private static void write(Context context, String name, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
