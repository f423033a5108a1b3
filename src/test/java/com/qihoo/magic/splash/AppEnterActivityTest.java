package com.qihoo.magic.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.splash.ad.view.SplashPageFragmentHot;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import magic.SplashAdRecord;
import magic.SplashManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Launch routing: the agreement page on a first run, then own splash, third-party splash or main. */
@RunWith(RobolectricTestRunner.class)
public class AppEnterActivityTest {

    @After
    public void clearSplashRecord() {
        SplashManager.getInstance().put(903, null);
    }

    private static SharedPreferences prefs() {
        return Pref.getDefaultSharedPreferences();
    }

    private static AppEnterActivity launch() {
        AppEnterActivity activity = Robolectric.buildActivity(AppEnterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment page(AppEnterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void assertStartedMain(AppEnterActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunShowsAgreementAndAgreeingOpensMain() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DockerApplication);
        AppEnterActivity activity = launch();
        assertTrue(page(activity) instanceof GuideFragment);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.btn_confirm).performClick();
        assertFalse(notice.isShowing());
        assertTrue(prefs().getBoolean("p_b_r_p_a", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.agreement_confirm_button).performClick();
        assertEquals("1.0.0.1016", prefs().getString("show_guide_version", null));
        assertTrue(prefs().getBoolean("user_experience_plan", false));
        assertStartedMain(activity);
    }

    @Test
    public void agreementBoxesGateTheButtonAndTextsOpenTheBrowser() {
        prefs().edit().putBoolean("p_b_r_p_a", true).apply();
        AppEnterActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.protect_privacy_checkbox).performClick();
        assertFalse(activity.findViewById(R.id.agreement_confirm_button).isEnabled());
        activity.findViewById(R.id.protect_privacy_checkbox).performClick();
        assertTrue(activity.findViewById(R.id.agreement_confirm_button).isEnabled());

        activity.findViewById(R.id.install_agreement_text).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.vendor.example/spare/agreement_en.html", browser.getDataString());
        assertFalse(browser.getStringExtra("title_name").contains("《"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterRunWithoutSplashGoesStraightToMain() {
        GuidePrefs.markAgreed(true);
        AppEnterActivity activity = launch();
        assertStartedMain(activity);
    }

    private static AppEnterActivity launchWithOwnSplash() {
        GuidePrefs.markAgreed(true);
        SplashAdRecord record = new SplashAdRecord();
        record.name = "spring";
        record.durationMs = 3000;
        record.skipDuration = 3000;
        record.skipText = "Skip";
        record.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SplashManager.getInstance().put(903, record);
        return launch();
    }

    @Test
    public void ownSplashSkipGoesToMainAtOnce() {
        AppEnterActivity activity = launchWithOwnSplash();
        activity.findViewById(R.id.splash_skip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStartedMain(activity);
    }

    @Test
    public void ownSplashShowsAgainWhenTheScreenIsRecreated() {
        launchWithOwnSplash();
        ActivityController<AppEnterActivity> controller = Robolectric.buildActivity(AppEnterActivity.class).setup();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(controller.get()) instanceof SplashPageFragmentHot);
    }

    @Test
    public void ownSplashRecordShowsForItsDurationThenMain() {
        AppEnterActivity activity = launchWithOwnSplash();
        assertTrue(page(activity) instanceof SplashPageFragmentHot);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertStartedMain(activity);
    }

    @Test
    public void thirdPartySplashWithNoAdGoesToMainAfterItsDelay() {
        GuidePrefs.markAgreed(true);
        Pref.getSharedPreferences("ad_policy").edit().putBoolean("position_2", true).putBoolean("splash_gate", true).apply();

        AppEnterActivity activity = launch();
        assertTrue(page(activity) instanceof SplashFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertStartedMain(activity);
    }
}
