/*
 * Builds the centre panel of a charging screen as an abstract LinearLayout, with subclasses
 * supplying the content through bindContentView. initViews looks up each child view by resource id
 * in this layout, applies fonts, and wires the settings button, the three charging-stage buttons
 * and the rocket button. A tap on the rocket starts a one-shot cleanup driven by cleanState, which
 * goes from 0 to 1 to 2. Either CleanManager's callback or a 45-second fallback finishes that
 * cleanup, and the rocket's animation-end listener later swaps the small rocket panel back to the
 * small battery panel. Screen-on, boot and guard events schedule numbered messages on
 * messageHandler; uiHandler runs delayed view updates.
 */
package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.chargescreensdk.ChargeScreenResources.IdRes;
import com.qihoo360.chargescreensdk.ChargeScreenResources.StringRes;
import com.qihoo360.chargescreensdk.SdkConfig;

import magic.ActionListener;
import magic.ChargeSettings;
import magic.CleanManager;
import magic.FontProvider;
import magic.HttpUtil;
import magic.Logger;
import magic.MessageHandler;
import magic.MessageReceiver;
import magic.NetworkUtils;
import magic.ScreenListener;
import magic.SettingsLauncher;
import magic.StatReporter;
import magic.TimeFormatter;
import magic.TimeListener;
import magic.ViewAnimator;

public abstract class ChargingCenterView extends LinearLayout implements MessageReceiver, ScreenListener, TimeListener {
    protected final static String LOG_TAG = ChargingCenterView.class.getSimpleName();

    protected boolean screenOnFlag = false;

    protected boolean pendantEnabled = false;
    protected boolean weatherShown = false;
    protected boolean newsShown = false;
    protected boolean adsShown = false;
    protected boolean portalShown = false;

    protected boolean rightScreen = false;

    protected boolean pendantHidden = false;

    protected boolean batteryShown = false;
    protected boolean rocketShown = false;
    protected boolean rocketAnimating = false;
    /**
     * Cleanup progress: 0 means idle, 1 means started by the rocket click, 2 means finished. Only
     * code in this class can change it, and none of it sets it back to 0, so each view runs the
     * cleanup at most once.
     */
    private int cleanState = 0;
    /**
     * Built around this view, which implements MessageReceiver. Every numbered message sent below
     * goes through this handler.
     */
    protected MessageHandler messageHandler = new MessageHandler(this);
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so the
     * runnables posted here run on that thread.
     */
    protected Handler uiHandler = new Handler();

    /**
     * Refreshed on every isNetworkGood call, whether or not the network qualifies.
     */
    protected long lastNetworkCheckTime = 0;
    /**
     * While this is still 0, any real clock value is more than 30 minutes later, so the first
     * onScreenOn passes its check.
     */
    protected long lastScreenOnTime = 0;
    protected boolean firstTime = true;

    protected FrameLayout rootLayout;
    protected ViewGroup batteryRoot;
    protected BatteryInnerView batteryInner;
    protected TextView batteryLevelText;
    protected ViewGroup batterySmallRoot;
    protected View batteryAndRocketRoot;
    protected View batterySmallBatteryRoot;
    protected View batterySmallRocketRoot;
    protected ViewGroup rocketSmallRoot;
    protected BatteryInnerView batterySmallInner;
    protected TextView batterySmallLevelText;
    protected View titlebarBg;
    protected ImageView settingButton;
    protected ViewGroup timeWeatherRoot;
    protected ImageView weatherIcon;
    protected TextView weatherText;
    protected TextView timeText;
    protected TextView dateLongText;
    protected TextView memoryText;

    protected ViewGroup timeWeatherRootSmall;
    protected ImageView weatherIconSmall;
    protected TextView weatherTextSmall;
    protected TextView timeTextSmall;
    protected TextView timeTextSmallSmallText;
    protected View timeTextSmallSmall;
    protected TextView batteryOneText;
    protected TextView dateLongTextSmall;

    protected PortalScrollView portalScroll;

    protected ViewGroup adsContainer;
    protected ViewGroup newsContainer;

    protected ViewGroup adsRootContainer;
    protected ViewGroup portalRoot;

    protected ViewGroup pendantRoot;
    protected SlideTextView slideText;
    protected View scrollEmptyView;
    protected ImageView batteryLevelImage;
    protected TextView batteryTemperatureText;
    protected TextView batteryRemainText;
    protected TextView batteryRemainSmallText;

    protected TextView rocketRemainSmallText;
    protected TextView rocketSmallStatusText;
    protected ImageView chargingDot1;
    protected ImageView chargingDot2;

    protected ImageView chargingStage1Icon;
    protected TextView chargingStageText1;
    protected ImageView chargingStage2Icon;
    protected TextView chargingStageText2;
    protected ImageView chargingStage3Icon;
    protected TextView chargingStageText3;
    protected View chargingStageView;

    protected View blackMask;

    protected View chargingStage1Button;
    protected View chargingStage2Button;
    protected View chargingStage3Button;

    protected TextView batterySmallInnerStatusText;

    protected View chargingGuardRoot;

    protected AlphaMaskView alphaMask;

    protected RocketView rocketView;

    protected View newsGuideMask;
    protected ViewGroup newsGuideContainer;

    protected long createTime = 0;

    protected boolean mHasNews = false;
    protected boolean mHasWeather = false;
    protected boolean newsTipShown = false;
    protected boolean newsGuideSuppressed = false;
    protected long showStartTime = 0;

    protected Toast toast;

    /**
     * Shared by the three charging-stage buttons, told apart by view id. It matches the button ids
     * (chargingstage1..3), not the icon ids (chargingstage_1..3). A single Toast is created on the
     * first tap and then reused, so quick taps change its text instead of queuing separate toasts.
     */
    private OnClickListener chargingStageClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The toast starts with empty text; each branch below sets the real message before
            // showing it.
            if (toast == null) {
                toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
            }
            if (v.getId() == IdRes.chargescreen_center_chargingstage1) {
                toast.setText(getResources().getString(StringRes.chargescreen_center_charging_stage_1));
                toast.show();
                // Stages 1, 2 and 3 report stat ids 13, 14 and 15 in that order.
                StatReporter.report(13, 1);
            } else if (v.getId() == IdRes.chargescreen_center_chargingstage2) {
                toast.setText(getResources().getString(StringRes.chargescreen_center_charging_stage_2));
                toast.show();
                StatReporter.report(14, 1);
            } else if (v.getId() == IdRes.chargescreen_center_chargingstage3) {
                toast.setText(getResources().getString(StringRes.chargescreen_center_charging_stage_3));
                toast.show();
                StatReporter.report(15, 1);
            }
        }
    };

    public ChargingCenterView(Context context) {
        super(context);
    }

    /**
     * Subclasses receive the inflated content view here.
     */
    protected abstract void bindContentView(View contentView);

    /**
     * Every lookup searches this view's own hierarchy. The content holding these ids must
     * therefore be in place before this runs, or fields come back null and the setTypeface and
     * setOnClickListener calls further down fail.
     */
    protected void initViews() {
        final Context context = getContext();

        rootLayout = (FrameLayout) findViewById(IdRes.chargescreen_center_root);

        batteryRoot = (ViewGroup) findViewById(IdRes.chargescreen_center_battery_root);
        batteryInner = (BatteryInnerView) findViewById(IdRes.chargescreen_center_battery_inner);
        batteryLevelText = (TextView) findViewById(IdRes.chargescreen_center_battery_level_text);

        batterySmallRoot = (ViewGroup) findViewById(IdRes.chargescreen_center_battery_small_root);
        batteryAndRocketRoot = findViewById(IdRes.chargescreen_center_battery_and_rocket_root);

        rocketSmallRoot = (ViewGroup) findViewById(IdRes.chargescreen_center_rocket_small_root);

        batterySmallBatteryRoot = findViewById(IdRes.chargescreen_center_battery_small_battery_root);
        batterySmallRocketRoot = findViewById(IdRes.chargescreen_center_battery_small_rocket_root);
        batterySmallInner = (BatteryInnerView) findViewById(IdRes.chargescreen_center_battery_small_inner);
        batterySmallLevelText = (TextView) findViewById(IdRes.chargescreen_center_battery_small_level_text);

        rocketRemainSmallText = (TextView) findViewById(IdRes.chargescreen_center_rocket_remain_small_text);
        rocketSmallStatusText = (TextView) findViewById(IdRes.chargescreen_center_rocket_small_inner_status_text);

        titlebarBg = findViewById(IdRes.chargescreen_center_titlebar_bg);
        settingButton = (ImageView) findViewById(IdRes.chargescreen_center_setting_button);

        timeWeatherRoot = (ViewGroup) findViewById(IdRes.chargescreen_center_timeweather_root);
        weatherIcon = (ImageView) findViewById(IdRes.chargescreen_center_weather_icon);
        weatherText = (TextView) findViewById(IdRes.chargescreen_center_weather_text);
        timeText = (TextView) findViewById(IdRes.chargescreen_center_time_text);
        dateLongText = (TextView) findViewById(IdRes.chargescreen_center_datelong_text);

        timeWeatherRootSmall = (ViewGroup) findViewById(IdRes.chargescreen_center_timeweather_root_small);
        weatherIconSmall = (ImageView) findViewById(IdRes.chargescreen_center_weather_icon_small);
        weatherTextSmall = (TextView) findViewById(IdRes.chargescreen_center_weather_text_small);
        timeTextSmall = (TextView) findViewById(IdRes.chargescreen_center_time_text_small);
        timeTextSmallSmallText = (TextView) findViewById(IdRes.chargescreen_center_time_text_small_small_text);
        timeTextSmallSmall = findViewById(IdRes.chargescreen_center_time_text_small_small);
        batteryOneText = (TextView) findViewById(IdRes.chargescreen_center_time_text_small_small_battery1_text);
        dateLongTextSmall = (TextView) findViewById(IdRes.chargescreen_center_datelong_text_small);

        batteryLevelImage = (ImageView) findViewById(IdRes.chargescreen_center_battery_level_image);
        batteryTemperatureText = (TextView) findViewById(IdRes.chargescreen_center_battery_temperature_text);
        batteryRemainText = (TextView) findViewById(IdRes.chargescreen_center_battery_remain_text);
        batteryRemainSmallText = (TextView) findViewById(IdRes.chargescreen_center_battery_remain_small_text);

        chargingDot1 = (ImageView) findViewById(IdRes.chargescreen_center_chargingdot_1);
        chargingDot2 = (ImageView) findViewById(IdRes.chargescreen_center_chargingdot_2);

        chargingStage1Icon = (ImageView) findViewById(IdRes.chargescreen_center_chargingstage_1);
        chargingStageText1 = (TextView) findViewById(IdRes.chargescreen_center_chargingstage_text_1);
        chargingStage2Icon = (ImageView) findViewById(IdRes.chargescreen_center_chargingstage_2);
        chargingStageText2 = (TextView) findViewById(IdRes.chargescreen_center_chargingstage_text_2);
        chargingStage3Icon = (ImageView) findViewById(IdRes.chargescreen_center_chargingstage_3);
        chargingStageText3 = (TextView) findViewById(IdRes.chargescreen_center_chargingstage_text_3);
        chargingStageView = findViewById(IdRes.chargescreen_center_chargingstage);

        blackMask = findViewById(IdRes.chargescreen_center_black_mask);

        chargingStage1Button = findViewById(IdRes.chargescreen_center_chargingstage1);
        chargingStage2Button = findViewById(IdRes.chargescreen_center_chargingstage2);
        chargingStage3Button = findViewById(IdRes.chargescreen_center_chargingstage3);

        newsContainer = (ViewGroup) findViewById(IdRes.chargescreen_center_news);
        adsContainer = (ViewGroup) findViewById(IdRes.chargescreen_center_ads);
        portalScroll = (PortalScrollView) findViewById(IdRes.chargescreen_center_portal_root_scroll);
        adsRootContainer = (ViewGroup) findViewById(IdRes.chargescreen_center_ads_root);
        portalRoot = (ViewGroup) findViewById(IdRes.chargescreen_center_portal_root);

        pendantRoot = (ViewGroup) findViewById(IdRes.chargescreen_center_pendant_root);
        slideText = (SlideTextView) findViewById(IdRes.chargescreen_center_slide_text);
        scrollEmptyView = findViewById(IdRes.chargescreen_center_scroll_empty);

        batterySmallInnerStatusText = (TextView) findViewById(IdRes.chargescreen_center_battery_small_inner_status_text);

        chargingGuardRoot = findViewById(IdRes.chargescreen_charging_guard_root);

        alphaMask = (AlphaMaskView) findViewById(IdRes.chargescreen_center_alphamask);

        rocketView = (RocketView) findViewById(IdRes.chargescreen_center_rocket_view);

        memoryText = (TextView) findViewById(IdRes.chargescreen_center_memory_text_view);

        newsGuideMask = findViewById(IdRes.chargescreen_center_news_guide_mask);
        newsGuideContainer = (ViewGroup) findViewById(IdRes.chargescreen_center_news_guide_container);

        // Stamped after all lookups, so it marks when the views became usable rather than when the
        // constructor ran.
        createTime = System.currentTimeMillis();

        // initialize typeface
        Typeface typeface = FontProvider.getPrimaryTypeface(context);
        // A null typeface leaves these views in their default font instead of setting null on
        // them.
        if (typeface != null) {
            timeText.setTypeface(typeface);
            timeTextSmall.setTypeface(typeface);
            timeTextSmallSmallText.setTypeface(typeface);
        }
        typeface = FontProvider.getSecondaryTypeface(context);
        if (typeface != null) {
            batteryLevelText.setTypeface(typeface);
        }

        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button itself goes to the launcher along with the context.
                SettingsLauncher.launch(context, settingButton);
            }
        });

        chargingStage1Button.setOnClickListener(chargingStageClickListener);
        chargingStage2Button.setOnClickListener(chargingStageClickListener);
        chargingStage3Button.setOnClickListener(chargingStageClickListener);

        // The guard panel is shown only when the setting is on, and message 4 is then queued to
        // arrive 3,000 ms later.
        if (ChargeSettings.isGuardEnabled(context)) {
            chargingGuardRoot.setVisibility(View.VISIBLE);
            messageHandler.sendEmptyMessageDelayed(4, 3000L);
        }

        // The listener must be attached before any click can start an animation, so that every
        // animation end reaches rocketAnimationListener.
        rocketView.setAnimationListener(rocketAnimationListener);
        rocketView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap, while cleanState is 0, does anything. Setting cleanState to
                // 1 before starting CleanManager means later taps fall through, and
                // cleanFinishListener accepts its call.
                if (cleanState == 0) {
                    cleanState = 1;
                    StatReporter.report(41, 1);
                    CleanManager.start(cleanFinishListener);
                    // The rocket animation is given 60,000 ms, but the fallback below fires at
                    // 45,000 ms. If CleanManager stays silent, stage 2 is therefore set about 15
                    // seconds before that duration runs out.
                    rocketView.setDuration(60000L);
                    rocketView.setStage(1);
                    rocketRemainSmallText.setText("");
                    rocketSmallStatusText.setText("提速中");

                    // 兜底：清理回调迟迟未到时，45秒后强制走完成流程
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            cleanFinishListener.onAction();
                        }
                    };
                    // This fallback is not cancelled when the real callback arrives. The
                    // cleanState check in cleanFinishListener turns the later of the two calls
                    // into a no-op.
                    uiHandler.postDelayed(run, 45000L);
                }
            }
        });
    }

    /**
     * Skips unless both checks pass. For example, a qualifying network with a weather mode other
     * than 1 still returns true. Because && short-circuits, isWeatherAvailable runs only when the
     * network qualifies, while isNetworkGood, and its timestamp update, runs every time.
     */
    protected boolean shouldSkipUpdate() {
        return !(isNetworkGood() && isWeatherAvailable());

    }

    /**
     * Needs both weather mode 1 and an active connection. A connected device with weather mode 0
     * returns false.
     */
    protected boolean isWeatherAvailable() {
        Context context = getContext();
        return ChargeSettings.getWeatherMode(context) == 1
                && HttpUtil.isNetworkConnected(context);
    }

    /**
     * The current network type is tested as bit flags against the configured mask of good types.
     * Any shared bit counts as good, and a mask of 0 makes every call return false.
     */
    protected boolean isNetworkGood() {
        Context context = getContext();
        lastNetworkCheckTime = System.currentTimeMillis();
        int goodNetwork = SdkConfig.getGoodNetworkTypes();
        if ((NetworkUtils.getNetworkType(context) & goodNetwork) > 0) {
            Logger.debug(LOG_TAG, "good network --> [OK]");
            return true;
        }
        return false;
    }

    public void setRightScreen(boolean rightScreen) {
        this.rightScreen = rightScreen;
    }

    @Override
    public void onScreenOn() {
        Logger.debug(LOG_TAG, "--> onScreenOn");

        // Math.abs makes a clock set backwards count the same as a forward gap. The threshold is
        // 30 × 60 × 1000 = 1,800,000 ms.
        if (Math.abs(System.currentTimeMillis() - lastScreenOnTime) > 30 * 60 * 1000) {
            Logger.debug(LOG_TAG, "--> onScreenOn[first time and out 10 minutes]");
            // Any pending message 19 is removed before it is queued again, so a burst of screen-on
            // events leaves only one, due 10 ms later.
            messageHandler.removeMessages(19);
            messageHandler.sendEmptyMessageDelayed(19, 10);
        }
    }

    @Override
    public void onScreenOff() {

    }

    @Override
    public void onUserPresent() {
    }

    @Override
    public void onTimeTick() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.debug("TESTLAUNCHTIME", "onAttachedToWindow -----------> [" + TimeFormatter.format(System.currentTimeMillis()) + "]");
    }

    /**
     * Logs only when the window becomes visible, then always passes the call on to the superclass.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            Logger.debug("TESTLAUNCHTIME", "onVisible -----------> [" + TimeFormatter.format(System.currentTimeMillis()) + "]");
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void onBootCompleted() {
        // The pendant message is queued only when the pendant is enabled, not hidden, and its root
        // view was found.
        if (pendantEnabled && !pendantHidden && pendantRoot != null) {
            Logger.debug(LOG_TAG, "show pendant in centerscreenview1");

            messageHandler.sendEmptyMessageDelayed(3, 10);
        }

        // Sliding starts right away. Any earlier message 2 is removed first, so exactly one is
        // pending, due 10,000 ms from the latest boot event.
        if (slideText != null) {
            slideText.setSliding(true);
            messageHandler.removeMessages(2);
            messageHandler.sendEmptyMessageDelayed(2, 10000);
        }
    }

    /**
     * Runs after the rocket animation ends and waits 1,500 ms before changing views, so the final
     * rocket frame stays on screen for that long.
     */
    private RocketView.AnimationListener rocketAnimationListener = new RocketView.AnimationListener() {

        @Override
        public void onAnimationEnd() {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // The small rocket texts and root are hidden every time, whether or not
                    // cleaning is still running.
                    ViewAnimator.hide(rocketRemainSmallText);
                    ViewAnimator.hide(rocketSmallStatusText);
                    rocketSmallRoot.setVisibility(View.INVISIBLE);

                    // The small battery panel comes back only once CleanManager reports it is no
                    // longer cleaning. Otherwise the rocket panel stays hidden and the battery
                    // panel is not restored here.
                    if (!CleanManager.isCleaning) {
                        ViewAnimator.show(batteryRemainSmallText);
                        ViewAnimator.show(batterySmallInnerStatusText);

                        batterySmallRoot.setVisibility(View.VISIBLE);

                        ViewAnimator.swap(batterySmallRocketRoot, batterySmallBatteryRoot);
                    }
                    // The animating flag and both rocket texts are cleared on every path, so the
                    // next run starts with empty texts.
                    rocketAnimating = false;

                    rocketRemainSmallText.setText("");
                    rocketSmallStatusText.setText("");
                }
            };
            uiHandler.postDelayed(run, 1500);
        }
    };

    /**
     * Both CleanManager and the 45-second fallback call this listener. Requiring cleanState 1 and
     * then moving it to 2 makes the first caller win and the second do nothing. It also ignores
     * calls made before any rocket tap, while cleanState is still 0.
     */
    private ActionListener cleanFinishListener = new ActionListener() {
        @Override
        public void onAction() {
            Logger.debug(LOG_TAG, "mCleanListener.onCleanFinished() -- 2");
            if (cleanState == 1) {
                Logger.debug(LOG_TAG, "mCleanListener.onCleanFinished() -- 3");
                cleanState = 2;

                // The texts and rocket stage are posted through uiHandler, so these view changes
                // run on that handler's thread whichever caller invokes the listener.
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        rocketRemainSmallText.setText("清理冗余程序");
                        rocketSmallStatusText.setText("提速完成");
                        rocketView.setStage(2);
                    }
                };
                uiHandler.post(run);

                // Message 15 is sent at once through messageHandler, separately from the runnable
                // posted to uiHandler.
                messageHandler.sendEmptyMessage(15);
            }
        }
    };

}
