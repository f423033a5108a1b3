/*
 * Decides what the user sees first: the agreement guide when no guide version is stored, otherwise
 * an own splash ad, a third-party splash ad, or MainActivity directly. Each page is a
 * SplashBaseFragment held in currentPage, which receives the activity's pause and resume calls;
 * showing the guide or a splash page turns on full-screen mode and sets pageShown. An own splash
 * ends through a delayed message 0 on the handler; handleMessage passes it to routeAfterDelay,
 * which either shows the guide or calls finishToMain. The fragments and ad callbacks also call
 * finishToMain, which ignores repeat calls once the activity is finishing.
 */
package com.qihoo.magic.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

import com.joingrop.JoinQ;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.RecommendInstallActivity;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.ad.AdPolicy;
import com.qihoo.magic.ad.SplashAdGate;
import com.qihoo.magic.splash.ad.view.SplashPageFragmentHot;

import magic.ApullAdConfig;
import magic.DebugLog;
import magic.DelayCallback;
import magic.HandlerHolder;
import magic.MainPageHost;
import magic.SplashAdRecord;
import magic.SplashManager;
import magic.StatisticsReporter;

public class AppEnterActivity extends FragmentActivity implements MainPageHost {
    /**
     * Carries only message 0, the delayed cue to leave the splash; it is created in onCreate, and
     * finishToMain and onDestroy remove pending cues so none fires after leaving.
     */
    private HandlerHolder.WeakRefHandler<AppEnterActivity> handler;
    /**
     * True once a page has set the full-screen flag; finishToMain reads it so the window flag is
     * cleared only when it was added, and at most once.
     */
    private boolean pageShown;
    /**
     * The page on screen; the show methods compare its type so a second call does not stack
     * another copy of the same page.
     */
    private SplashBaseFragment currentPage;
    private static final String TAG = "AppEnterActivity";

    public AppEnterActivity() {
        this.pageShown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JoinQ.Dialog(this);
        // No page is restored: the flow below starts anew, and a splash page can't be rebuilt
        // without its ad.
        super.onCreate(null);
        this.handler = new HandlerHolder.WeakRefHandler<AppEnterActivity>(this);
        // The guide comes before any splash because the user must agree first; isFirstRun is the
        // same check as isGuideNeeded.
        if (GuidePrefs.isFirstRun()) {
            showGuidePage();
        } else {
            startSplashFlow();
        }
    }

    private void showThirdPartySplash() {
        if (this.currentPage == null || !(this.currentPage instanceof SplashFragment)) {
            this.currentPage = new SplashFragment();
            this.currentPage.showPage(this.getSupportFragmentManager(), "Splash");
            StatisticsReporter.reportSimpleEvent("main_page_splash_ad_3rd_show");
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.pageShown = true;
        }
    }

    private void showGuidePage() {
        if (!this.isFinishing()) {
            StatisticsReporter.reportSimpleEvent("main_page_guide_show");
            this.currentPage = new GuideFragment();
            this.currentPage.showPage(this.getSupportFragmentManager(), "GuidePage");
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.pageShown = true;
        }
    }

    private void startSplashFlow() {
        StatisticsReporter.reportSimpleEvent("main_page_splash_show");
        // Null means no own splash is available; the log line below runs only when
        // forceInternational is set.
        final SplashAdRecord self = SplashManager.getInstance().getOneSplash2(903);
        if (ReleaseConfig.forceInternational) {
            DebugLog.log("AppEnterActivity", "%s显示闪屏%s.", self == null ? "不" : "", self == null ? "" : self.name);
        }
        if (self == null) {
            // All three gates must pass for the third-party splash; if any fails the user goes
            // straight to the main screen with no splash at all.
            if (ApullAdConfig.getInstance().canShowAd() && AdPolicy.isAdEnabled(2) && SplashAdGate.isOpen()) {
                this.showThirdPartySplash();
            } else {
                this.finishToMain();
            }
        } else {
            // The page can ask for a later cue through onDelay; that posts another message 0
            // without removing earlier ones, which stays harmless because showMainGuide skips an
            // existing guide and finishToMain ignores repeats.
            this.showSelfSplashAd(self, new DelayCallback() {
                @Override
                public void onDelay(long timeDurationMs) {
                    if (!AppEnterActivity.this.isFinishing() && AppEnterActivity.this.handler != null) {
                        AppEnterActivity.this.handler.sendEmptyMessageDelayed(0, timeDurationMs);
                    }
                }
            });
            if (!this.isFinishing() && this.handler != null) {
                // Any earlier cue is dropped so the timer restarts at the record's own duration,
                // e.g. a durationMs of 3000 routes after three seconds unless onDelay posts
                // another cue.
                this.handler.removeMessages(0);
                this.handler.sendEmptyMessageDelayed(0, self.durationMs);
            }
        }
    }

    private void showSelfSplashAd(final SplashAdRecord record, final DelayCallback callback) {
        if (!this.isFinishing() && record != null && (this.currentPage == null || !(this.currentPage instanceof SplashPageFragmentHot))) {
            StatisticsReporter.reportSimpleEvent("main_page_splash_ad_myself_show");
            this.currentPage = new SplashPageFragmentHot(callback, record);
            this.currentPage.showPage(this.getSupportFragmentManager(), "SplashPageHot");
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.pageShown = true;
        }
    }

    private void routeAfterDelay() {
        // Rechecked when the cue fires, so the choice follows the stored guide state at that
        // moment rather than at onCreate.
        if (GuidePrefs.isGuideNeeded()) {
            this.showMainGuide();
        } else {
            this.finishToMain();
        }
    }

    private void showMainGuide() {
        if (!this.isFinishing()) {
            // Unlike showGuidePage, this neither reports an event nor sets the full-screen flag;
            // the type check keeps repeated cues from adding another guide.
            if (this.currentPage == null || !(this.currentPage instanceof GuideFragment)) {
                this.currentPage = new GuideFragment();
                this.currentPage.showPage(this.getSupportFragmentManager(), "MainGuide");
            }
        }
    }

    /**
     * Does nothing once finishing, so repeated calls from the timer, ad callbacks and the agree
     * button start MainActivity at most once. If showIfNeeded returns true, MainActivity is not
     * started here, but this activity still finishes.
     */
    public final void finishToMain() {
        if (!this.isFinishing()) {
            if (!RecommendInstallActivity.showIfNeeded(this)) {
                // Removing the cue first keeps a queued message 0 from routing again after
                // MainActivity has been started.
                this.handler.removeMessages(0);
                if (this.pageShown) {
                    this.getWindow().clearFlags(1024);
                    this.pageShown = false;
                }
                this.startActivity(new Intent(this, MainActivity.class));
                // Zero animations make the switch to MainActivity look instant.
                this.overridePendingTransition(0, 0);
            }
            this.finish();
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        // Only what 0 is handled; any other message is ignored.
        switch (msg.what) {
            case 0:
                this.routeAfterDelay();
                break;
        }
    }

    @Override
    protected void onPause() {
        // The page pauses before the activity and resumes after it; SplashFragment relies on this
        // pair to decide when a dismissed ad may lead to MainActivity.
        if (this.currentPage != null) {
            this.currentPage.onPauseView();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "re0");
        super.onResume();
        if (this.currentPage != null) {
            this.currentPage.onResumeView();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.handler != null) {
            // Drops any pending cue so routeAfterDelay cannot run after the activity is destroyed.
            this.handler.removeMessages(0);
        }
        super.onDestroy();
    }
}
