/*
 * Third-party splash ad page: setupAd finds the views and hands the container, the skip button and
 * one lazily built listener to MSSplashAd. The listener's callbacks drive the page: no ad leads to
 * the main screen after 1.5 seconds, a presented ad may reveal one of two no-ad buttons, the first
 * tick starts the skip countdown, and a dismissal goes through onAdFinished. readyToFinish,
 * toggled by the activity's pause and resume calls, makes a dismissal wait until the page is
 * visible again before finishToMain runs.
 */
package com.qihoo.magic.splash;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.splash.ad.view.SkipCountdown;
import com.qihoo.magic.splash.ad.view.SplashSkipBtn;
import com.qihoo.magic.xposek.R;
import com.qihoo.msadsdk.ads.splash.MSSplashAd;
import com.qihoo.msadsdk.comm.source.MSSource;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.newssdk.EmbedListActivity;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import magic.FeatureSwitch;
import magic.StatisticsReporter;
import magic.VersionManager;

public class SplashFragment extends SplashBaseFragment implements View.OnClickListener {
    private static final String TAG;
    private View rootView;
    private SplashSkipBtn skipButton;
    private Button noAdTopButton;
    private Button noAdBottomButton;
    private View bottomBar;
    private MSSplashAd.MSSplashAdListener adListener;
    /**
     * Set on the main thread once the first tick has started the countdown, so later ticks do
     * nothing.
     */
    private final AtomicBoolean tickStarted;
    /**
     * False while paused and before the first resume, true while visible; onAdFinished leaves at
     * once when it is true and otherwise only sets it, so the next resume leaves instead.
     */
    public boolean readyToFinish;

    public SplashFragment() {
        this.tickStarted = new AtomicBoolean(false);
        this.readyToFinish = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        this.setupAd();
        return this.rootView;
    }

    private void ensureAdListener() {
        // Built once and reused, so a repeated setup keeps the same callbacks.
        if (this.adListener == null) {
            this.adListener = new MSSplashAd.MSSplashAdListener() {
                public void onNoAd(final int error) {
                    if (ReleaseConfig.forceInternational) {
                        Log.d(SplashFragment.TAG, "on No AD");
                    }
                    // Both no-ad buttons are hidden because no ad will play; the delay keeps the
                    // splash on screen briefly before leaving.
                    SplashFragment.this.noAdTopButton.setVisibility(View.GONE);
                    SplashFragment.this.noAdBottomButton.setVisibility(View.GONE);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final AppEnterActivity activity = (AppEnterActivity) SplashFragment.this.getActivity();
                            // The activity may be gone or finishing after 1.5 seconds;
                            // finishToMain itself also ignores repeat calls.
                            if (activity != null && !activity.isFinishing()) {
                                activity.finishToMain();
                            }
                        }
                    }, 1500L);
                }

                public void onAdPresent(final MSSource msSource) {
                    if (ReleaseConfig.forceInternational) {
                        Log.d(SplashFragment.TAG, "onAdPresent");
                    }
                    if (FeatureSwitch.isNoAdButtonEnabled()) {
                        // A persisted random choice decides whether the top or the bottom button is shown
                        int randomNumber = Pref.getDefaultSharedPreferences().getInt("key_random_number", -1);
                        // -1 marks that no choice is stored yet; the first draw of 0 or 1 is
                        // saved, e.g. a draw of 1 shows the bottom button on this and every later
                        // ad.
                        if (randomNumber == -1) {
                            randomNumber = new Random().nextInt(2);
                            Pref.getDefaultSharedPreferences().edit().putInt("key_random_number", randomNumber).apply();
                        }
                        if (randomNumber % 2 == 0) {
                            SplashFragment.this.noAdTopButton.setVisibility(View.VISIBLE);
                            StatisticsReporter.reportSimpleEvent("magicno_ad_top_button_pv");
                        } else {
                            SplashFragment.this.noAdBottomButton.setVisibility(View.VISIBLE);
                            StatisticsReporter.reportSimpleEvent("magicno_ad_button_pv");
                        }
                        // The bottom bar is shown whichever button was picked.
                        SplashFragment.this.bottomBar.setVisibility(View.VISIBLE);
                    }
                }

                public void onAdClicked() {
                }

                public void onAdTick(final long millisUntilFinished) {
                    // Checking before posting avoids queuing a runnable on every tick; the second
                    // check on the main thread is needed because several runnables can be queued
                    // before the first one sets the flag.
                    if (!SplashFragment.this.tickStarted.get()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!SplashFragment.this.tickStarted.get()) {
                                    // The countdown length comes from the remaining time reported
                                    // by the first tick only.
                                    SplashFragment.this.startSkipCountdown(millisUntilFinished);
                                    SplashFragment.this.tickStarted.set(true);
                                }
                            }
                        });
                    }
                }

                public void onAdDismissed() {
                    if (ReleaseConfig.forceInternational) {
                        Log.d(SplashFragment.TAG, "on AD dismissed");
                    }
                    // Dismissal does not leave directly; onAdFinished decides whether the page is
                    // visible enough to leave now.
                    SplashFragment.this.onAdFinished();
                }
            };
        }
    }

    private void setupAd() {
        final ViewGroup adContainer = (ViewGroup) this.rootView.findViewById(R.id.splash_container);
        this.skipButton = (SplashSkipBtn) this.rootView.findViewById(R.id.skip_view);
        this.bottomBar = this.rootView.findViewById(R.id.bottom_bar);
        this.noAdTopButton = (Button) this.rootView.findViewById(R.id.no_ad_top_btn);
        this.noAdBottomButton = (Button) this.rootView.findViewById(R.id.no_ad_bottom_btn);
        this.noAdTopButton.setOnClickListener(this);
        this.noAdBottomButton.setOnClickListener(this);
        VersionManager.isVersionUnchanged();
        this.ensureAdListener();
        new MSSplashAd(this.getActivity(), adContainer, this.skipButton, this.adListener, 0);
        StatisticsReporter.reportSimpleEvent("magicsplash_ad_request");
        this.skipButton.bindClickReport("splash_avatar_ad_skip");
    }

    private void startSkipCountdown(final long millisUntilFinished) {
        // isAdded guards getResources, which needs an attached fragment, since the posted runnable
        // can run after the fragment is removed.
        if (this.isAdded()) {
            this.skipButton.setupCountdown(this.getResources().getString(R.string.ad_skip), Color.parseColor("#7fffffff"), Color.parseColor("#4d000000"), Color.parseColor("#fffb5b22"), millisUntilFinished, new AccelerateDecelerateInterpolator(), new SkipCountdown.SkipCountdownListener() {
                @Override
                public void onCountdownTick(final int seconds) {
                }

                @Override
                public void onCountdownEnd() {
                }

                @Override
                public void onCountdownStart() {
                }
            });
            this.skipButton.reset();
        }
    }

    private void onAdFinished() {
        // Example: dismissed while visible (true) leaves at once; dismissed while paused (false)
        // sets true, and onResumeView then calls back here and leaves.
        if (this.readyToFinish) {
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                ((AppEnterActivity) this.getActivity()).finishToMain();
            }
        } else {
            this.readyToFinish = true;
        }
    }

    @Override
    protected void onPauseView() {
        // Cleared before pausing so a dismissal during the pause only marks the page and does not
        // leave at once.
        this.readyToFinish = false;
        super.onPauseView();
    }

    @Override
    protected void onResumeView() {
        super.onResumeView();
        // The ad was dismissed while paused, so leave now
        if (this.readyToFinish) {
            this.onAdFinished();
        }
        // Marks the page visible so any dismissal from now on leaves immediately.
        this.readyToFinish = true;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Both buttons open EmbedListActivity with from_set false and store set_no_ad_service
            // as false; they differ only in the event they report.
            case R.id.no_ad_top_btn:
                final Intent topIntent = new Intent(this.getActivity(), EmbedListActivity.class);
                topIntent.putExtra("com.qihoo.magic.from_set", false);
                this.startActivity(topIntent);
                Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_ad_service", false).apply();
                StatisticsReporter.reportSimpleEvent("magicno_ad_top_bottom_button_click");
                break;
            case R.id.no_ad_bottom_btn:
                final Intent bottomIntent = new Intent(this.getActivity(), EmbedListActivity.class);
                bottomIntent.putExtra("com.qihoo.magic.from_set", false);
                this.startActivity(bottomIntent);
                Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_ad_service", false).apply();
                StatisticsReporter.reportSimpleEvent("magicno_ad_bottom_button_click");
                break;
        }
    }

    static {
        TAG = SplashFragment.class.getSimpleName();
    }
}
