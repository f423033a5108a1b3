/*
 * Drives the center of the charging screen, with a clock, weather, battery level and charging
 * stages, a small pendant and a loaded news or ad panel. Most listener callbacks store their data
 * and post a numbered message to messageHandler, and onMessageReceived switches on those same
 * numbers to run the matching update method. Start-up is staged: init posts message 23 as a 5 s
 * fallback and registers with MessageRegistry, a what-3 message in onMessage sets activityReady
 * and posts 22, and loadLater then registers the remaining listeners, requests content and cancels
 * 23. The shared flags rocketShown, mHasNews, slowCharge, charging and rocketAnimating decide
 * which large or small roots updateBattery, updateNewsView and showOrHideTimeWeather make visible.
 */
package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.qihoo360.chargescreensdk.ChargeScreenResources;
import com.qihoo360.chargescreensdk.SdkConfig;

import magic.ActivityHelper;
import magic.BatteryInfo;
import magic.BatteryListener;
import magic.BatteryMonitor;
import magic.BatteryLevelCalc;
import magic.ChargeSettings;
import magic.ChargingStageUpdater;
import magic.CleanManager;
import magic.DateHelper;
import magic.IntPayload;
import magic.MemoryHelper;
import magic.MemoryUtil;
import magic.MessageListener;
import magic.MessageRegistry;
import magic.NetworkUtils;
import magic.NewsLoader;
import magic.PayloadHelper;
import magic.PayloadListener;
import magic.HttpUtil;
import magic.PendantHolder;
import magic.PendantManager;
import magic.PreferenceHelper;
import magic.ReminderHelper;
import magic.DeviceUtils;
import magic.StatReporter;
import magic.TimeFormatter;
import magic.TimeInfo;
import magic.TimeMonitor;
import magic.TimeText;
import magic.TimeUpdater;
import magic.ViewAnimator;
import magic.ViewFactory;
import magic.ViewLoader;
import magic.Logger;
import magic.WeatherHelper;
import magic.WeatherHolder;
import magic.WeatherListener;

public class CenterScreenView extends ChargingCenterView implements
		BatteryListener, MessageListener, PayloadListener, WeatherListener {

	/**
	 * Content view handed over by bindContentView. updateNewsView attaches it at most once,
	 * because mHasNews turns that method into a no-op after the first attach.
	 */
	private View newsView = null;

	/**
	 * Latest non-null weather snapshot from onWeatherUpdated, applied to the views when message 7
	 * runs updateWeather.
	 */
	private WeatherHolder weather = null;

	/**
	 * Latest battery snapshot from onBatteryChanged. Until the first one arrives, updateBattery
	 * does nothing, so an early message 11 only refreshes the clock.
	 */
	private BatteryInfo battery = null;

	/**
	 * Last memory payload seen by onPayload. checkLowMemory acts only when its value is 85 or
	 * more.
	 */
	private IntPayload memory = null;

	/**
	 * 本次充电是否已开始。
	 */
	private boolean charging = false;

	/**
	 * 充满电的时间
	 */
	private long fullStartTime = 0;

	/**
	 * Set in onMessage when arg1 equals arg2 on what 0, or on what 1. While true, what 2 skips the
	 * one-time content tip and guide logic.
	 */
	private boolean refreshDone = false;

	/**
	 * True after a what-1 message or when arg1/arg2 exceeds 0.2. While set, both small battery and
	 * small rocket roots are hidden and only the smallest clock is shown.
	 */
	private boolean slowCharge = false;

	private int counter = 0;

	/**
	 * Gates requestNews and loadLater. onMessage sets it only once on what 3, so a repeated ready
	 * message does not post 22 again.
	 */
	private boolean activityReady = false;

	public CenterScreenView(Context context) {
		super(context);
		init();
	}

	/**
	 * Chooses a content panel (1 news, 2 ads, -1 none) and asks NewsLoader for it; the result
	 * comes back through bindContentView. It does nothing before activityReady.
	 */
	private void requestNews() {
		if (activityReady) {

			Logger.debug(LOG_TAG, "requestNews");

			Context context = getContext();
			// Resetting lastScreenOnTime makes a message 19 arriving within the next 2 seconds
			// return early, so a screen-on right after this call does not request again.
			lastScreenOnTime = lastNetworkCheckTime = System.currentTimeMillis();

			boolean enableNews = false;

			// 网络信号状况判断
			if ((SdkConfig.getAllowedNetworks() & NetworkUtils
					.getNetworkType(context)) > 0) {
				Logger.debug(LOG_TAG, "good network --> [OK]");
				StatReporter.report(303, 1);
			}

			// Content loading needs both the news setting equal to 1 and a connected network.
			if (ChargeSettings.getNewsSetting(context) == 1
					&& HttpUtil.isNetworkConnected(context)) {
				enableNews = true;
			}

			// When connected but the news setting is not 1, message 20 fires after 1 s and runs
			// showNewsGuide instead of loading content.
			if (ChargeSettings.getNewsSetting(context) != 1
					&& HttpUtil.isNetworkConnected(context)) {
				messageHandler.sendEmptyMessageDelayed(20, 1000);
			}

			// 1: 新闻, 2: 广告, -1: 都不显示
			int mainScreen = -1;

			// With enableNews true the second branch runs and alternates on the parity of the
			// current second; for example, 1234567 s is odd and gives 1 (news), while 1234568 s
			// gives 2 (ads). With enableNews false the final else leaves -1, and nothing is
			// loaded.
			if (enableNews && !enableNews) {
				Logger.debug(LOG_TAG, "only ads --> MAIN_SCREEN_ADS");
				mainScreen = 2;
				newsShown = true;
			} else if (enableNews && enableNews) {
				Logger.debug(LOG_TAG, "both and more than two days");
				if (System.currentTimeMillis() / 1000 % 2 == 1) {
					Logger.debug(LOG_TAG, "both --> MAIN_SCREEN_NEWS");
					mainScreen = 1;
				} else {
					Logger.debug(LOG_TAG, "both --> MAIN_SCREEN_ADS");
					mainScreen = 2;
					newsShown = true;
				}
			} else if (!enableNews && enableNews) {
				Logger.debug(LOG_TAG, "only news --> MAIN_SCREEN_NEWS");
				mainScreen = 1;
			} else {
				Logger.debug(LOG_TAG, "no news or ads");
				mainScreen = -1;
			}

			// Reports stat 48 for news or 50 for ads; the flag values set here are overwritten
			// just below.
			if (mainScreen == 1) {
				newsShown = false;
				adsShown = true;
				StatReporter.report(48, 1);
			} else if (mainScreen == 2) {
				newsShown = true;
				adsShown = false;
				StatReporter.report(50, 1);
			}

			// After this point newsShown is false and adsShown is true whatever mainScreen is.
			// Unless something changes them before message 6 runs, updateNewsView takes its
			// adsShown branch and places the view in portalRoot.
			newsShown = false;
			adsShown = true;

			// Both panels go through the same callback. bindContentView stores the view and posts
			// message 6, so attaching happens from the handler.
			if (mainScreen == 2) {
				StatReporter.report(301, 1);
				NewsLoader.loadNews(context, mainScreen,
						new ViewLoader.LoadCallback() {

							@Override
							public void onViewLoaded(View newsView) {
								Logger.debug(LOG_TAG,
										"newinit --> onNewsViewCreated 2");
								bindContentView(newsView);
							}
						});
			} else if (mainScreen == 1) {
				StatReporter.report(301, 1);
				NewsLoader.loadNews(context, mainScreen,
						new ViewLoader.LoadCallback() {

							@Override
							public void onViewLoaded(View newsView) {
								Logger.debug(LOG_TAG,
										"newinit --> onNewsViewCreated 2");
								bindContentView(newsView);
							}
						});
			}

			// Set even when mainScreen is -1 and no load was started.
			NetworkUtils.newsRequested = 1;
		}
	}

	private void init() {
		Logger.debug(LOG_TAG, "sendMessage --> MSG_GLOBAL_23");
		// This is the 5 s fallback that starts ActivityHelper; loadLater removes message 23 once
		// the activity is ready, so the fallback fires only if that never happens first.
		messageHandler.sendEmptyMessageDelayed(23, 5000);
		inflate(getContext(),
				ChargeScreenResources.LayoutRes.chargeactivity_centerview_ms,
				this);
		initViews();
		// Registration comes after initViews, so messages delivered to onMessage can already reach
		// the view fields.
		MessageRegistry.register(this);
	}

	/**
	 * Runs on message 22, posted 100 ms after the activity-ready message. It subscribes to
	 * weather, time, battery, activity and payload events, and only then requests content.
	 */
	private void loadLater() {
		if (activityReady) {
			Logger.debug(LOG_TAG, "newinit --> loadLater centerscreen start 3");

			Context context = getContext();

			WeatherHelper.registerWeatherListener(this);
			WeatherHelper.refreshWeather(context);
			TimeMonitor.register(this);
			BatteryMonitor.register(this);
			ActivityHelper.register(this);
			PayloadHelper.register(this);

			requestNews();

			// The pendant is attached in two steps. Message 3 after 10 ms adds the pendant view,
			// and message 1, 2 s later, makes pendantRoot visible with its entrance animation.
			if (PendantHolder.canShowPendant(context)) {
				PendantManager.showPendant(context, new ViewFactory.ViewCallback() {

					@Override
					public void onViewReady() {
						pendantEnabled = true;
						if (ChargeSettings.isPendantEnabled(context)) {
							Logger.debug(LOG_TAG, "checkScreenOn show pendant");

							if (pendantEnabled && !pendantHidden
									&& pendantRoot != null) {
								Logger.debug(LOG_TAG,
										"show pendant in centerscreenview2");
								messageHandler.sendEmptyMessageDelayed(3, 10);
							}
						}
					}
				});
			}

			// Message 13 runs 3 s later, feeds a memory payload of 80 and releases memory.
			messageHandler.sendEmptyMessageDelayed(13, 3000);
			Logger.debug(LOG_TAG, "newinit --> loadLater centerscreen end 4");

			// rootLayout becomes visible only here, after every listener is registered.
			rootLayout.setVisibility(View.VISIBLE);

			Logger.debug(LOG_TAG, "removeMessage --> MSG_GLOBAL_23");
			messageHandler.removeMessages(23);
		}
	}

	/**
	 * Writes the same clock string to three text views. Each date line is filled only when its
	 * view is present, with a different day-period text for the large and small layouts.
	 */
	private void updateClock() {

		timeText.setText(TimeFormatter.getClockTime());
		if (dateLongText != null) {
			dateLongText.setText(TimeFormatter.getMonthDay() + " "
					+ TimeFormatter.getWeekday() + " "
					+ DateHelper.getDayPeriod());
		}
		timeTextSmall.setText(TimeFormatter.getClockTime());
		if (dateLongTextSmall != null) {
			dateLongTextSmall.setText(TimeFormatter.getMonthDay() + " "
					+ TimeFormatter.getWeekday() + " "
					+ DateHelper.getDayPeriodSmall());
		}
		timeTextSmallSmallText.setText(TimeFormatter.getClockTime());
	}

	@Override
	public void onTimeChanged(TimeInfo time) {
		// Pending message 11 is removed before sending, so a burst of ticks collapses into one
		// clock-plus-battery refresh.
		TimeUpdater.refresh(getContext());
		messageHandler.removeMessages(11);
		messageHandler.sendEmptyMessage(11);
	}

	/**
	 * Runs on message 6. Once mHasNews is set it returns immediately, so only the first content
	 * view is ever attached and later bindContentView calls just replace the stored field.
	 */
	private void updateNewsView() {
		Logger.debug(LOG_TAG, "updateNewsView");
		if (newsView == null || mHasNews) {
			return;
		}

		mHasNews = true;

		if (newsShown) {
			adsContainer.setVisibility(View.VISIBLE);
			adsRootContainer.addView(newsView);
			adsRootContainer.setVisibility(View.VISIBLE);
			scrollEmptyView.setVisibility(View.VISIBLE);
		} else if (adsShown) {
			newsContainer.setVisibility(View.VISIBLE);
			portalRoot.addView(newsView);
			portalRoot.setVisibility(View.VISIBLE);

			// 调整与底部的距离
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) newsView
					.getLayoutParams();
			// The content view is sized to the full screen width and to the screen height minus
			// both margins. For example, a 1920 px screen with margins of 120 and 80 gives 1720
			// px.
			int topMargin = (int) getResources()
					.getDimension(
							ChargeScreenResources.DimenRes.chargescreen_center_portal_margin_top);
			int bottomMargin = (int) getResources()
					.getDimension(
							ChargeScreenResources.DimenRes.chargescreen_center_portal_margin_bottom);
			int screenHeight = DeviceUtils.getScreenHeight(getContext());
			int screenWidth = DeviceUtils.getScreenWidth(getContext());
			lp.height = screenHeight - (topMargin + bottomMargin);
			lp.width = screenWidth;
			newsView.setLayoutParams(lp);

			CleanManager.setEnabled(false);
		}

		// With content shown, the large battery and stage views give way to the small rocket
		// (charging with the rocket active) or to the small battery.
		if ((charging) && rocketAnimating) {
			ViewAnimator.showView(rocketSmallRoot);
		} else {
			ViewAnimator.showView(batterySmallRoot);
		}

		ViewAnimator.hideView(chargingStageView);
		ViewAnimator.hideView(batteryRoot);

		showOrHideTimeWeather();

		// 刷新布局
		getRootView().requestLayout();
	}

	@Override
	protected void bindContentView(View newsView) {
		Logger.debug(LOG_TAG, "showNewsView");
		if (newsView != null) {
			this.newsView = newsView;
			messageHandler.removeMessages(6);
			messageHandler.sendEmptyMessage(6);
		}
	}

	/**
	 * Runs on messages 10 and 11 and from onMessage. It reads one stored snapshot and updates
	 * level texts, remaining-time texts, the small rocket or battery swap, stage icons and the
	 * full-charge reminder.
	 */
	private void updateBattery() {
		if (battery != null) {
			BatteryInfo battery = this.battery;
			Logger.debug(LOG_TAG, "onBatteryChanged " + battery.toJson());

			int remainHour = BatteryLevelCalc.getRemainHours(battery);
			int remainMinute = BatteryLevelCalc.getRemainMinutes(battery);

			batteryLevelText.setText("" + battery.level);
			batteryInner.setLevel(battery.level);

			batterySmallLevelText.setText("" + battery.level);
			batteryOneText.setText("" + battery.level);

			batterySmallInner.setLevel(battery.level);

			// Plug types 1, 2 and 4 count as connected; any other value is handled as unplugged.
			rocketShown = battery.plugType == 1 || battery.plugType == 2
					|| battery.plugType == 4;
			Logger.debug(LOG_TAG,
					"onBatteryChanged isPowerConnected " + rocketShown);
			Logger.debug(LOG_TAG, "onBatteryChanged mHasNews " + mHasNews);

			if (rocketShown) {
				Logger.debug(LOG_TAG, "onBatteryChanged 1");

				if (battery.level == 100) {
					// If the view never saw a level below 100 during this connection, it shows the
					// full text at once instead of timing a trickle phase.
					if (!charging) {
						// 恰逢充满电的状态
						Logger.debug(LOG_TAG, "battery is full when show");
						batteryRemainText.setText("已充满");
						batteryRemainSmallText.setText("");
						batterySmallInnerStatusText.setText("已充满");
					} else {
						// 先充满电，后涓流
						Logger.debug(LOG_TAG, "battery juanliu running");
						// The first full reading records the start time. The level-below-100
						// branch resets it to 0, so a later return to 100 starts a new timer.
						if (fullStartTime == 0) {
							Logger.debug(LOG_TAG, "battery record full time");
							fullStartTime = System.currentTimeMillis();
						}

						long juanliu = Math.abs(System.currentTimeMillis()
								- fullStartTime);

						// The trickle-care text lasts 10 minutes (600000 ms). For example, 4
						// minutes after reaching full, juanliu is 240000 and the elapsed time is
						// shown; after 10 minutes the full text returns.
						if (juanliu < 1000 * 60 * 10) {
							Logger.debug(LOG_TAG,
									"battery juanliu less than 10 minutes");
							batteryRemainText.setText(TimeText
									.formatElapsed(juanliu));
							batteryRemainSmallText.setText(TimeText
									.formatElapsedSmall(juanliu));
							batterySmallInnerStatusText.setText("正在涓流保养");
						} else {
							Logger.debug(LOG_TAG,
									"battery juanliu more than 10 minutes");
							batteryRemainText.setText("已充满");
							batteryRemainSmallText.setText("");
							batterySmallInnerStatusText.setText("已充满");
						}
					}
				} else {
					Logger.debug(LOG_TAG, "battery below 100");
					charging = true;
					fullStartTime = 0;
					batteryRemainText.setText(TimeText.formatRemain(remainHour,
							remainMinute));
					batteryRemainSmallText.setText(TimeText.formatRemainSmall(
							remainHour, remainMinute));
					batterySmallInnerStatusText.setText("正在充电");
				}
			} else {
				charging = false;
				batteryRemainText.setText("");
				batteryRemainSmallText.setText("");
				// If checkLowMemory had swapped in the small rocket, unplugging swaps back to the
				// small battery with a cross-fade and clears the rocket texts.
				if (rocketAnimating) {
					ViewAnimator.showView(batteryRemainSmallText);
					ViewAnimator.showView(batterySmallInnerStatusText);

					ViewAnimator.hideView(rocketRemainSmallText);
					ViewAnimator.hideView(rocketSmallStatusText);

					rocketSmallRoot.setVisibility(View.INVISIBLE);
					batterySmallRoot.setVisibility(View.VISIBLE);

					ViewAnimator.crossFade(batterySmallBatteryRoot,
							batterySmallRocketRoot);

					rocketAnimating = false;

					rocketRemainSmallText.setText("");
					rocketSmallStatusText.setText("");
				}

				if (battery.level == 100) {
					batterySmallInnerStatusText.setText("已充满");
				} else {
					batterySmallInnerStatusText.setText("未充满");
				}

			}

			// The large layout appears only while plugged in with no content attached, and the
			// stage and battery views are shown only when weather is available.
			if (rocketShown && !mHasNews) {// 充电 + 无新闻
				Logger.debug(LOG_TAG, "onBatteryChanged 2");
				ViewAnimator.hideView(batterySmallRoot);
				if (isWeatherAvailable()) {
					ViewAnimator.showView(chargingStageView);
					ViewAnimator.showView(batteryRoot);
				}
			} else {// 非充电 或者 有新闻
				ViewAnimator.hideView(chargingStageView);
				ViewAnimator.hideView(batteryRoot);

				// 如果在充，并且火箭加速中，则显示小火箭
				// 否则显示小电池
				if (!slowCharge) {
					if (charging && rocketAnimating) {
						ViewAnimator.showView(rocketSmallRoot);
					} else {
						ViewAnimator.showView(batterySmallRoot);
					}
				} else {
					ViewAnimator.hideView(batterySmallRoot);
					ViewAnimator.hideView(rocketSmallRoot);
				}
			}

			// Stage icons always track the level, but the dots get -1 when unplugged.
			if (rocketShown) {
				Logger.debug(LOG_TAG, "onBatteryChanged 3");

				ChargingStageUpdater.updateStage1(chargingStage1Icon,
						chargingStageText1, battery.level);
				ChargingStageUpdater.updateStage2(chargingStage2Icon,
						chargingStageText2, battery.level);
				ChargingStageUpdater.updateStage3(chargingStage3Icon,
						chargingStageText3, battery.level);

				ChargingStageUpdater.updateDot1(chargingDot1, battery.level);
				ChargingStageUpdater.updateDot2(chargingDot2, battery.level);
			} else {
				ChargingStageUpdater.updateStage1(chargingStage1Icon,
						chargingStageText1, battery.level);
				ChargingStageUpdater.updateStage2(chargingStage2Icon,
						chargingStageText2, battery.level);
				ChargingStageUpdater.updateStage3(chargingStage3Icon,
						chargingStageText3, battery.level);

				ChargingStageUpdater.updateDot1(chargingDot1, -1);
				ChargingStageUpdater.updateDot2(chargingDot2, -1);
			}

			// 如果充满，则弹出充满提醒
			if (battery.level == 100 && rocketShown) {
				if (ChargeSettings.getChargeMode(getContext()) == 1) {
					TimeInfo time = TimeMonitor.getTimeInfo();
					if (time != null && time.hour >= 7 && time.hour < 23) {
						ReminderHelper.show(getContext());
					}
				}
			}

			showOrHideTimeWeather();

			// 刷新布局
			getRootView().requestLayout();
		}
	}

	@Override
	public void onBatteryChanged(BatteryInfo battery) {
		// Null snapshots are dropped. Removing pending message 10 means only the newest snapshot
		// drives one updateBattery.
		if (battery != null) {
			this.battery = battery;
			messageHandler.removeMessages(10);
			messageHandler.sendEmptyMessage(10);
		}
	}

	@Override
	public void onPowerConnected() {
	}

	@Override
	public void onPowerDisconnected() {
		// Stops the TimeUpdater that onTimeChanged refreshes on each tick.
		TimeUpdater.stop(getContext());
	}

	/**
	 * Three exclusive states: the large time and weather block when plugged in without content,
	 * the small block otherwise, and only the smallest clock while slowCharge is set.
	 */
	private void showOrHideTimeWeather() {
		Logger.debug(LOG_TAG, "showOrHideTimeWeather");

		if (rocketShown && !mHasNews) {
			ViewAnimator.showView(timeWeatherRoot);
			ViewAnimator.hideView(timeWeatherRootSmall);
			ViewAnimator.hideView(timeTextSmallSmallText);
			ViewAnimator.hideView(timeTextSmallSmall);
		} else {
			if (!slowCharge) {
				ViewAnimator.hideView(timeWeatherRoot);
				ViewAnimator.showView(timeWeatherRootSmall);
				ViewAnimator.hideView(timeTextSmallSmallText);
				ViewAnimator.hideView(timeTextSmallSmall);
			} else {
				ViewAnimator.hideView(timeWeatherRoot);
				ViewAnimator.hideView(timeWeatherRootSmall);
				ViewAnimator.showView(timeTextSmallSmallText);
				ViewAnimator.showView(timeTextSmallSmall);
			}
		}
	}

	/**
	 * Runs on message 7 and fills both the large and small weather views from the same holder.
	 */
	private void updateWeather() {
		if (weather != null) {
			WeatherHolder holder = weather;

			weatherIcon.setImageResource(WeatherHelper.getWeatherCode(holder));
			weatherText.setText(holder.weatherData.getTemperature() + "℃");

			weatherIconSmall.setImageResource(WeatherHelper
					.getWeatherCode(holder));
			weatherTextSmall.setText(holder.weatherData.getTemperature() + "℃");

			// Stat 18 is reported only while screenOnFlag is false, and setting the flag stops
			// repeats.
			if (!screenOnFlag) {
				screenOnFlag = true;
				StatReporter.report(18, 1);
			}

			mHasWeather = true;
			weatherText.setVisibility(View.VISIBLE);
			weatherIcon.setVisibility(View.VISIBLE);

			weatherTextSmall.setVisibility(View.VISIBLE);
			weatherIconSmall.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onWeatherUpdated(WeatherHolder weather) {

		if (weather != null) {
			this.weather = weather;
			// Unlike the battery and time paths, earlier pending message 7 entries are not
			// removed, so each update posts its own refresh 200 ms later.
			messageHandler.sendEmptyMessageDelayed(7, 200);
		}
	}

	@Override
	public void onMessageReceived(Message msg) {

		switch (msg.what) {
		case 10:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_10");
			updateBattery();
			break;

		case 3:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_3");

			// Setting pendantHidden when the view is attached keeps a second message 3 from adding
			// the pendant twice.
			if (!pendantHidden) {
				View pendantView = PendantManager.getPendantView(getContext());
				if (pendantView != null) {
					pendantHidden = true;
					pendantRoot.addView(pendantView);
					messageHandler.sendEmptyMessageDelayed(1, 2000);
					StatReporter.report(102, 1);
				}
			}
			break;
		case 1:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_1");
			pendantRoot.setVisibility(View.VISIBLE);
			ViewAnimator.playEntrance(pendantRoot);
			break;
		case 2:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_2");
			if (slideText != null) {
				slideText.setSlideEnabled(false);
			}
			break;
		case 17:
			// The guide mask is shown at most once ever, because the preference is written before
			// showing it. Message 16 then slides the portal 2 s later.
			if (!PreferenceHelper.getBoolean(getContext(),
					"NEW_SHAREDPREF_KEY_GUIDE_PORTAL", false)) {
				PreferenceHelper.putBoolean(getContext(),
						"NEW_SHAREDPREF_KEY_GUIDE_PORTAL", true);
				messageHandler.sendEmptyMessageDelayed(16, 2000);
				newsGuideMask.setVisibility(View.VISIBLE);
			}
			break;

		case 16:
			ViewAnimator.slideOut(portalRoot);
			break;
		case 18:
			newsGuideMask.setVisibility(View.GONE);
			break;
		case 7:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_7");
			updateWeather();
			break;
		case 11:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_11");
			updateClock();
			updateBattery();
			break;
		case 19:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_19");
			// Screen-on refreshes within 2 seconds of the last request or screen-on are ignored.
			if (Math.abs(System.currentTimeMillis() - lastScreenOnTime) < 2000) {
				return;
			}

			int type = NetworkUtils.getNetworkType(getContext());
			if (type != NetworkUtils.TYPE_WIFI) {
			}
			lastScreenOnTime = System.currentTimeMillis();

			// 如果已经显示过新闻，则启动清理
			if (mHasNews) {
				CleanManager.startClean();
				return;
			}

			requestNews();

			break;
		case 6:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_6");
			updateNewsView();
			break;
		case 23:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_23");
			ActivityHelper.start();
			break;

		case 4:
			Logger.debug(LOG_TAG, "handleMessage --> MSG_GLOBAL_4");
			// The fade is started and the view set to GONE at once.
			if (chargingGuardRoot != null) {
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(500);
				animation.setInterpolator(new DecelerateInterpolator());
				chargingGuardRoot.clearAnimation();
				chargingGuardRoot.startAnimation(animation);
				chargingGuardRoot.setVisibility(View.GONE);
			}
			break;
		case 12:
			ViewAnimator.stopAnimation(rocketView);
			break;

		case 13:
			// A value of 80 stays below the 85 threshold, so the message 14 this may post makes
			// checkLowMemory do nothing.
			IntPayload memory = new IntPayload();
			memory.value = 80;
			onPayload(memory);

			MemoryHelper.releaseMemory(getContext());
			MemoryUtil.getTotalMemory();
			break;
		case 20:
			showNewsGuide();
			break;
		case 14:
			checkLowMemory();
			break;
		case 22:
			loadLater();
			break;

		default:
			break;
		}
	}

	@Override
	public void onMessage(Message msg) {
		int what = msg.what;
		int arg1 = msg.arg1;
		int arg2 = msg.arg2;

		if (what == 0) {
			Logger.debug(LOG_TAG, "onMessageReceived arg1 --> " + msg.arg1);
			Logger.debug(LOG_TAG, "onMessageReceived arg2 --> " + msg.arg2);

			// Float division, so arg2 of 0 does not throw: a positive arg1 gives Infinity, which
			// counts as slow, and 0/0 gives NaN, which does not. For example, 3/10 = 0.3 sets
			// slowCharge.
			float ratio = ((float) arg1) / arg2;

			if (arg1 >= 0) {
				if (ratio > 0.2) {
					slowCharge = true;

					// 如果还有新用户引导界面，则移除
					if (newsGuideMask.getVisibility() == View.VISIBLE) {
						messageHandler.sendEmptyMessage(18);
					}
				} else {
					slowCharge = false;
				}
				updateBattery();
			}

			if (arg1 == arg2) {
				refreshDone = true;
			} else {
				refreshDone = false;
			}

			updateBattery();
		} else if (what == 1) {
			slowCharge = true;
			refreshDone = true;

			updateBattery();

			CleanManager.resumeClean();
		} else if (what == 2) {
			// newsTipShown limits this to one run per view, and it is skipped once refreshDone is
			// set.
			if (!newsTipShown && !refreshDone) {
				newsTipShown = true;
				Logger.debug(
						LOG_TAG,
						"MSG_REFRESH_SUCCESS %d %d %d %d",
						arg1,
						arg2,
						adsShown ? 1 : 0,
						newsShown ? 1 : 0);

				if (newsShown) {
					if (arg2 > 0) {
						StatReporter.report(51, 1);
					}
				} else if (adsShown) {
					// The portal guide (message 17) is triggered only when arg1 is 0, arg2 is
					// above 4 and the guide is not suppressed.
					if (arg1 == 0 && arg2 > 4
							&& !newsGuideSuppressed) {
						messageHandler.sendEmptyMessage(17);

						StatReporter.report(49, 1);

						if (portalRoot != null && portalRoot.getVisibility() == View.INVISIBLE) {
						}
						Logger.debug(LOG_TAG, "good! show news hahaha");
					} else {// 无新闻时处理
						Logger.debug(LOG_TAG, "oops! do not show news");
					}
				}
			}
		} else if (what == 3) {
			if (!activityReady) {
				activityReady = true;

				Logger.debug(LOG_TAG, "newinit --> centerscreen MSG_ACTIVITY_READY");

				messageHandler.sendEmptyMessageDelayed(22, 100);
			}
		} else if (what == 4) {
			// Removing and re-posting debounces repeated screen-on events into one message 19
			// after 10 ms.
			messageHandler.removeMessages(19);
			messageHandler.sendEmptyMessageDelayed(19, 10);
		}
	}

	/**
	 * Runs on message 14. When memory is high it swaps the small battery for the small rocket with
	 * a slow-charge hint, at most once per 24 hours, as persisted in preferences.
	 */
	private void checkLowMemory() {

		if (memory != null && memory.value >= 85) {

			BatteryInfo batteryInfo = BatteryMonitor.getBatteryInfo();

			// A full battery skips the hint, but a null battery info does not.
			if (batteryInfo != null && batteryInfo.level >= 100) {
				return;
			}

			StatReporter.report(42, 1);// 内存过低

			long time = PreferenceHelper.getLong(getContext(),
					"NEW_SHAREDPREF_KEY_LAST_LOW_MEMORY", 0);

			long current = System.currentTimeMillis();

			// It waits at least 5 s after showStartTime. The 24-hour window is 86400000 ms; for
			// example, a value of 90 with the last hint 30 hours ago proceeds to the swap.
			if (Math.abs(current - showStartTime) >= 5000) {
				if (Math.abs(current - time) < 24 * 60 * 60 * 1000) {
					StatReporter.report(43, 1);// 限制显示
				} else {
					if (batterySmallRoot.getVisibility() == View.VISIBLE) {
						// 替换提示文本内容

						try {
							rocketRemainSmallText.setText("当前充电速度较慢");
							rocketSmallStatusText.setText("点我提速");
						} catch (Exception e) {
						}
						Logger.debug(LOG_TAG,
								"mBatteryRootSmall.getVisibility() == VISIBLE");
						// Setting rocketAnimating makes updateBattery and updateNewsView keep the
						// small rocket while charging, and reverts it on unplug.
						rocketAnimating = true;

						PreferenceHelper.putLong(getContext(),
								"NEW_SHAREDPREF_KEY_LAST_LOW_MEMORY", current);

						StatReporter.report(40, 1);

						StatReporter.report(104, 1);// 内存过低切换电池与小火箭

						ViewAnimator.hideView(batteryRemainSmallText);
						ViewAnimator.hideView(batterySmallInnerStatusText);

						ViewAnimator.showView(rocketRemainSmallText);
						ViewAnimator.showView(rocketSmallStatusText);

						batterySmallRoot.setVisibility(View.INVISIBLE);
						rocketSmallRoot.setVisibility(View.VISIBLE);

						ViewAnimator.crossFade(batterySmallRocketRoot,
								batterySmallBatteryRoot);

						// Message 12 stops the rocket animation 2 s after the swap.
						messageHandler.sendEmptyMessageDelayed(12, 2000);
					} else {
						Logger.debug(LOG_TAG,
								"mBatteryRootSmall.getVisibility() != VISIBLE");
					}
				}
			}

		}
	}

	/**
	 * The guide is shown at most twice, with its count and last time kept in preferences. The
	 * first call only records the time, the first showing needs 2 days to have passed, and the
	 * second needs more than 7 days after the first.
	 */
	private void showNewsGuide() {
		Logger.debug(LOG_TAG, "showNewsGuide");
		long showCount = PreferenceHelper.getLong(getContext(),
				"NEW_SHAREDPREF_KEY_NEWSGUIDE_COUNT", 0);
		long showTime = PreferenceHelper.getLong(getContext(),
				"NEW_SHAREDPREF_KEY_NEWSGUIDE_LASTTIME", 0);
		long currentTime = System.currentTimeMillis();

		if (showCount > 1) {// 如果展示次数大于1
			return;
		}

		if (showTime == 0) {// 如果是首次检查
			PreferenceHelper.putLong(getContext(),
					"NEW_SHAREDPREF_KEY_NEWSGUIDE_LASTTIME", currentTime);
			Logger.debug(LOG_TAG, "showNewsGuide first time check");
		} else {
			// 2 days is 172800000 ms, which fits in an int, as does the 7-day 604800000 ms below.
			// When the count is 1 and 2 to 7 days have passed, nothing happens.
			if (Math.abs(currentTime - showTime) < 2 * 24 * 60 * 60 * 1000) {// 与上次展现时间小于2天
				Logger.debug(LOG_TAG, "showNewsGuide time check in 2 days");
				return;
			} else {// 与上次展现时间大于2天
				if (showCount == 0) {
					Logger.debug(LOG_TAG,
							"showNewsGuide time check after 2 days and first time show");

					PreferenceHelper.putLong(getContext(),
							"NEW_SHAREDPREF_KEY_NEWSGUIDE_COUNT", 1);
					PreferenceHelper.putLong(getContext(),
							"NEW_SHAREDPREF_KEY_NEWSGUIDE_LASTTIME", currentTime);

					if (newsGuideContainer != null) {
						NewsGuideView newsGuideView = new NewsGuideView(
								getContext());
						newsGuideContainer.addView(newsGuideView);
					}
				} else if (Math.abs(currentTime - showTime) > 7 * 24 * 60 * 60
						* 1000) {// 与上次展现时间大于7天且展现次数为1次，更新展现次数为2并更新展现时间，展现
					Logger.debug(LOG_TAG,
							"showNewsGuide time check after 7 days and second time show");
					PreferenceHelper.putLong(getContext(),
							"NEW_SHAREDPREF_KEY_NEWSGUIDE_COUNT", 2);
					PreferenceHelper.putLong(getContext(),
							"NEW_SHAREDPREF_KEY_NEWSGUIDE_LASTTIME", currentTime);
					// 展现
					if (newsGuideContainer != null) {
						NewsGuideView newsGuideView = new NewsGuideView(
								getContext());
						newsGuideContainer.addView(newsGuideView);
					}
				}
			}
			Logger.debug(LOG_TAG, "showNewsGuide =");
			Logger.debug(LOG_TAG, "showNewsGuide -");
		}
	}

	@Override
	public void onPayload(IntPayload memory) {

		if (memory != null) {
			this.memory = memory;

			if (rocketShown) {
				long total = PreferenceHelper.getLong(getContext(),
						"NEW_SHAREDPREF_KEY_MEMORY_TOTAL", -1);

				// -1 marks that no total is cached yet, so total memory is measured once and then
				// read from preferences.
				if (total == -1) {
					total = MemoryUtil.getTotalMemory();
					PreferenceHelper.putLong(getContext(),
							"NEW_SHAREDPREF_KEY_MEMORY_TOTAL", total);
				}

				int percent = memory.value;

				Logger.debug(LOG_TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
				Logger.debug(LOG_TAG, "memory ---------------->         %d         <------", percent);
				Logger.debug(LOG_TAG, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");

				PreferenceHelper.putInt(getContext(),
						"NEW_SHAREDPREF_KEY_MEMORY_PERCENT",
						MemoryHelper.getMemoryPercent(percent));

				messageHandler.sendEmptyMessage(14);
			}

		}
	}

}
