/*
 * Shows a floating overlay while a package launches, with the app's icon and label, two spinning
 * loading indicators, a random tip, and either an in-house splash ad or a splash ad from the
 * MSSplashAd SDK. The overlay hides only in tryHide, and only once three holds are all released:
 * the loading hold (from startLoading until stopLoading or 30 seconds), the in-house ad hold
 * (adInfo.showDuration) and the SDK splash hold (up to 4 seconds after the ad appears). Every
 * release path calls tryHide, so whichever hold ends last hides the view. Call setLaunchingApp
 * before the ad can be clicked, because the click handler kills launchPackageName.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.ad.AdPolicy;
import com.qihoo.magic.ad.SplashAdGate;
import com.qihoo.magic.splash.ad.view.SkipCountdown;
import com.qihoo.magic.splash.ad.view.SplashSkipBtn;
import com.qihoo.magic.view.RoundCornerHelper;
import com.qihoo.magic.xposek.R;
import com.qihoo.msadsdk.ads.splash.MSSplashAd;
import com.qihoo.msadsdk.comm.source.MSSource;
import com.qihoo.lanrovex.LanroVex;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import magic.ActivityUtils;
import magic.ApullAdConfig;
import magic.AdItem;
import magic.AppUtils;
import magic.SplashManager;
import magic.StatisticsReporter;
import magic.UiUtils;

public class LaunchingFloatView extends FrameLayout {
    /**
     * True while loading is in progress: startLoading sets it, and stopLoading or the 30-second
     * timer clears it. While it is true, tryHide does nothing and onAdTick will not set up the
     * skip button.
     */
    private final AtomicBoolean timeoutExpired = new AtomicBoolean(false);
    /**
     * True from startLoading until adInfo.showDuration milliseconds later, and only when an
     * in-house ad was found at construction.
     */
    private boolean adHolding = false;
    /**
     * Makes sure the skip countdown is set up at most once per view, even when several ad ticks
     * arrive.
     */
    private final AtomicBoolean skipTriggered = new AtomicBoolean(false);
    private AdItem adInfo;
    public boolean visibleFlag = false;
    private final Handler mainHandler;
    private View loadingView1;
    private View loadingView2;
    private String launchPackageName;
    private Animation loadingAnimation1;
    private Animation loadingAnimation2;
    private Animation.AnimationListener animationListener;
    private SplashSkipBtn skipButton;
    /**
     * Stays -2 unless the position constructor is used; loadSplashAd passes it to
     * AdPolicy.isAdEnabled.
     */
    private int adPosition = -2;

    public LaunchingFloatView(Context context) {
        this(context, null);
    }

    public LaunchingFloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchingFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mainHandler = new Handler(Looper.getMainLooper());
        // Field initializers run before this line, so the later "attached = false" initializer
        // does not undo it; attached stays true until onDetachedFromWindow.
        attached = true;
        initViews();
    }

    public LaunchingFloatView(Context context, int ad_position) {
        super(context, null, 0);
        mainHandler = new Handler(Looper.getMainLooper());
        this.adPosition = ad_position;
        attached = true;
        initViews();
    }

    /**
     * Each indicator gets its own instance: one full turn about its centre every 2 seconds,
     * repeating until tryHide calls clearAnimation.
     */
    private Animation createRotateAnimation() {
        RotateAnimation ra = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setFillEnabled(true);
        ra.setFillAfter(true);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(2000);
        ra.setRepeatCount(RotateAnimation.INFINITE);
        return ra;
    }

    private boolean splashShowing = false;

    private void initViews() {
        // Reported on every construction, whether or not the overlay is later shown.
        StatisticsReporter.reportMagicEventPrefixed("launching_floatwin_show");
        inflate(getContext(), R.layout.floatwin_launching, this);
        loadingAnimation1 = createRotateAnimation();
        loadingAnimation2 = createRotateAnimation();
        loadingView1 = findViewById(R.id.loading1);
        loadingView2 = findViewById(R.id.loading2);

        RoundCornerHelper rnd = new RoundCornerHelper(BitmapFactory.decodeResource(getResources(), R.drawable.main_grid_item_pkg_icon_superscript));
        rnd.setCornerRadius(ActivityUtils.dpToPx(getContext(), 6.0f));
        ImageView iv = (ImageView) findViewById(R.id.item_superscript);
        iv.setImageDrawable(rnd);

        TextView txt_tips = (TextView) findViewById(R.id.txt_launching_float_win_tips);
        // nextInt with bound MAX_VALUE never returns a negative number, so the modulo always gives
        // a valid index. For example, with 5 tips and a draw of 17, the index is 2.
        String tips = getResources().getStringArray(R.array.launching_float_win_tips)[
                        (new Random().nextInt(Integer.MAX_VALUE))
                                % getResources().getStringArray(R.array.launching_float_win_tips).length];
        txt_tips.setText(tips);

        // The in-house ad takes priority; the SDK splash is requested only when no in-house ad is
        // available.
        adInfo = SplashManager.getInstance().getOneSplash2(904);
        if (adInfo != null) {
            ImageView img = (ImageView) findViewById(R.id.img_ad);
            img.setImageBitmap(adInfo.bitmap);
            img.setVisibility(View.VISIBLE);
            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The launching app is force-killed at once and again 200 ms later; only then
                    // is the click reported and the overlay removed from the window.
                    if (launchPackageName != null) {
                        LanroVex.pluginManager().forceKillApps(launchPackageName);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (launchPackageName != null) {
                                LanroVex.pluginManager().forceKillApps(launchPackageName);
                            }
                            SplashManager.getInstance().onSplashClicked(adInfo);
                            UiUtils.removeViewFromWindow(getContext(), LaunchingFloatView.this);
                        }
                    }, 200);
                }
            });
            // Marked as shown at construction, before startLoading runs.
            SplashManager.getInstance().markShown2(adInfo);
            StatisticsReporter.reportMagicEventPrefixed("launching_floatwin_ad_myself_show");
        } else {
            loadSplashAd();
        }
    }

    /**
     * Looks up the icon and label through the system package manager first. When the package is
     * not installed on the device, it loads resources from the plugin APK at sourceDir instead. If
     * both lookups fail, label and drawable stay null, which clears the text and the image. The
     * package name is stored in every case.
     */
    public void setLaunchingApp(String packageName) {
        Resources resources = null;
        CharSequence label = null;
        TextView name = (TextView) findViewById(R.id.txt_plugin_label);
        ImageView icon = (ImageView) findViewById(R.id.picture);
        PackageInfo info = null;
        try {
            info = getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // ignore
        }

        Drawable drawable = null;
        if (info != null) {
            drawable = getContext().getPackageManager().getApplicationIcon(info.applicationInfo);
            label = getContext().getPackageManager().getApplicationLabel(info.applicationInfo);
        } else {
            try {
                ApplicationInfo appInfo = LanroVex.pluginManager().getApplicationInfo(packageName, 0);
                resources = AppUtils.loadPluginResources(getContext(), appInfo.sourceDir);
                drawable = resources.getDrawable(appInfo.icon);
                label = resources.getString(appInfo.labelRes);
            } catch (Exception e) {
                // ignore
            }
        }

        name.setText(label);
        icon.setImageDrawable(drawable);
        this.launchPackageName = packageName;
    }

    public String getLaunchPackageName() {
        return this.launchPackageName;
    }

    public void setAnimationListener(Animation.AnimationListener al) {
        this.animationListener = al;
    }

    /**
     * Sets the holds before the animations start, so no tryHide can run in between. For example,
     * with showDuration 3000 and stopLoading called after 1 s, the view hides at 3 s, provided no
     * SDK splash is showing. The 30-second timer is never cancelled.
     */
    public void startLoading() {
        timeoutExpired.set(true);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeoutExpired.set(false);
                tryHide();
            }
        }, 30000);

        if (adInfo != null) {
            adHolding = true;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adHolding = false;
                    tryHide();
                }
            }, adInfo.showDuration);
        }

        if (animationListener != null) {
            // The listener receives null instead of an Animation object, here and in tryHide.
            animationListener.onAnimationStart(null);
        }
        loadingView1.startAnimation(loadingAnimation1);
        loadingView2.startAnimation(loadingAnimation2);
    }

    /**
     * Releases only the loading hold; if an ad hold remains, that ad's timer or listener hides the
     * view later.
     */
    public void stopLoading() {
        timeoutExpired.set(false);
        tryHide();
    }

    /**
     * Hides the view only when no hold remains: it stops both spinners, sets the view GONE and
     * reports the end with a null argument.
     */
    private void tryHide() {
        if (!timeoutExpired.get() && !adHolding && !splashShowing) {
            loadingView1.clearAnimation();
            loadingView2.clearAnimation();
            setVisibility(View.GONE);
            if (animationListener != null) {
                animationListener.onAnimationEnd(null);
            }
        }
    }

    private boolean attached = false;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Sets up the skip button's countdown over total_time_millis, then resets it; none of the
     * countdown callbacks do anything.
     */
    private void showSkipButton(long total_time_millis) {
        skipButton.setupCountdown(
                getResources().getString(R.string.ad_skip),
                Color.parseColor("#00000000"), Color.parseColor("#4d000000"),
                Color.parseColor("#ff46bb1d"), total_time_millis,
                new AccelerateDecelerateInterpolator(),
                new SkipCountdown.SkipCountdownListener() {
            @Override
            public void onCountdownStart() {}

            @Override
            public void onCountdownTick(int remained_time) {
            }

            @Override
            public void onCountdownEnd() {
            }
        });
        skipButton.reset();
    }

    private View splashAdView;

    /**
     * Returns silently when the ad config, the policy for adPosition or SplashAdGate blocks ads,
     * or when the layout has no splash_ad view. In that case splashShowing stays false and never
     * holds the overlay.
     */
    private void loadSplashAd() {
        if (!ApullAdConfig.getInstance().canShowAd()
                || !AdPolicy.isAdEnabled(adPosition)) {
            return;
        }
        if (!SplashAdGate.isOpen()) {
            return;
        }

        splashAdView = findViewById(R.id.splash_ad);
        if (splashAdView == null) {
            return;
        }

        MSSplashAd.MSSplashAdListener listener = new MSSplashAd.MSSplashAdListener() {
            @Override
            public void onAdDismissed() {
                // Dismissal, no ad and a click all release the splash hold the same way.
                splashShowing = false;
                tryHide();
            }

            @Override
            public void onNoAd(int error) {
                splashShowing = false;
                tryHide();
            }

            @Override
            public void onAdPresent(MSSource source) {
                if (splashAdView != null) {
                    splashAdView.setVisibility(View.VISIBLE);
                    // The splash holds the overlay for at most 4 seconds, the same length as the
                    // skip countdown in onAdTick.
                    splashShowing = true;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            splashShowing = false;
                            tryHide();
                        }
                    }, 4000);
                    StatisticsReporter.reportSimpleEvent("splash_avatar_ad_appear");
                }
            }

            @Override
            public void onAdClicked() {
                splashShowing = false;
                tryHide();
            }

            @Override
            public void onAdTick(long millis) {
                // The early check saves a post; the check inside the posted runnable is still
                // needed, because several ticks can post before the first runnable runs. The skip
                // button is set up only after the loading hold has ended.
                if (skipTriggered.get()) {
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!timeoutExpired.get() && !skipTriggered.get()) {
                            showSkipButton(4000);
                            skipTriggered.set(true);
                        }
                    }
                });
            }
        };

        StatisticsReporter.reportSimpleEvent("launching_fw_request");
        ViewGroup ad_container = (ViewGroup) splashAdView.findViewById(R.id.splash_container);
        // skipButton is assigned only on this path; showSkipButton relies on it and is reached
        // only through this listener.
        skipButton = (SplashSkipBtn) splashAdView.findViewById(R.id.skip_view);
        new MSSplashAd(getContext(), ad_container, skipButton, listener, 0, false, true);
        // The skip-click report is bound after the ad object has been built with this button.
        skipButton.bindClickReport("splash_avatar_ad_skip");
        StatisticsReporter.reportSimpleEvent("splash_avatar_ad_request");
    }
}
