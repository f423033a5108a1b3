package com.qihoo360.chargescreensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.chargescreensdk.ChargeScreenResources.IdRes;
import com.qihoo360.chargescreensdk.ChargeScreenResources.StringRes;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import localserver.WeatherServer;
import magic.ActivityHelper;
import magic.BatteryMonitor;
import magic.FeatureConfig;
import magic.TimeMonitor;

@RunWith(RobolectricTestRunner.class)
public class ChargeScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        WeatherServer.start();
        app = RuntimeEnvironment.getApplication();
        // the monitors listen once per process: let them listen on this test's application
        ReflectionHelpers.setStaticField(BatteryMonitor.class, "receiver", null);
        ReflectionHelpers.setStaticField(TimeMonitor.class, "receiver", null);
        ReflectionHelpers.setStaticField(ActivityHelper.class, "receiver", null);
    }

    private void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Activity openOnPower() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargeScreenActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ChargeScreenActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void turnOn() {
        Pref.getSharedPreferences("pref_feature").edit().putBoolean("chargeScreenEnabled", true).commit();
        FeatureConfig.getInstance().reload();
        app.getSharedPreferences("charge_settings", Context.MODE_PRIVATE).edit().putInt("startup_count", 3).commit();
    }

    @Test
    public void powerConnectedShowsBatteryTimeAndWeather() throws Exception {
        turnOn();
        battery(50, BatteryManager.BATTERY_PLUGGED_AC);
        Activity activity = openOnPower();

        assertEquals(View.VISIBLE, activity.findViewById(IdRes.chargescreen_center_root).getVisibility());
        assertEquals("50", text(activity, IdRes.chargescreen_center_battery_level_text));
        assertEquals("预计1小时15分钟充满", text(activity, IdRes.chargescreen_center_battery_remain_text));
        assertEquals("正在充电", text(activity, IdRes.chargescreen_center_battery_small_inner_status_text));
        assertTrue(text(activity, IdRes.chargescreen_center_time_text).matches("\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.chargescreen_center_news).getVisibility());
        for (int i = 0; i < 100 && !text(activity, IdRes.chargescreen_center_weather_text).endsWith("℃"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertTrue(text(activity, IdRes.chargescreen_center_weather_text).endsWith("℃"));

        activity.findViewById(IdRes.chargescreen_center_chargingstage2).performClick();
        assertEquals(app.getString(StringRes.chargescreen_center_charging_stage_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsOnListsTheFeedsTitles() throws Exception {
        localserver.NewsFeedServer.start();
        turnOn();
        battery(70, BatteryManager.BATTERY_PLUGGED_AC);
        Activity activity = openOnPower();

        android.view.ViewGroup portal = (android.view.ViewGroup) activity.findViewById(IdRes.chargescreen_center_portal_root);
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) portal.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("News youlike 1", list.getItemAtPosition(0));
    }

    @Test
    public void newsTurnedOffInTheSettingsLeavesTheLargeClockAndBattery() {
        turnOn();
        Activity settings = Robolectric.buildActivity(com.qihoo360.mobilesafe.charge.plugin.SettingActivity.class).setup().get();
        android.view.ViewGroup switches = (android.view.ViewGroup) settings.findViewById(android.R.id.content);
        android.view.ViewGroup list = (android.view.ViewGroup) switches.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.Switch item = (android.widget.Switch) list.getChildAt(i);
            if (item.getText().toString().equals(app.getString(StringRes.chargescreen_setting_item_news))) {
                item.performClick();
            }
        }
        battery(30, BatteryManager.BATTERY_PLUGGED_AC);
        Activity activity = openOnPower();

        assertEquals(View.GONE, activity.findViewById(IdRes.chargescreen_center_news).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.chargescreen_center_timeweather_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.chargescreen_center_timeweather_root_small).getVisibility());
    }

    @Test
    public void unpluggedScreenTellsFullFromNotFull() {
        turnOn();
        battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        Activity activity = openOnPower();

        battery(60, 0);
        assertEquals("未充满", text(activity, IdRes.chargescreen_center_battery_small_inner_status_text));
        assertEquals("", text(activity, IdRes.chargescreen_center_battery_remain_text));
        battery(100, 0);
        assertEquals("已充满", text(activity, IdRes.chargescreen_center_battery_small_inner_status_text));
    }

    @Test
    public void rocketSpeedsUpOnceAndReportsDone() throws Exception {
        turnOn();
        battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        Activity activity = openOnPower();

        activity.findViewById(IdRes.chargescreen_center_rocket_view).performClick();
        assertEquals("提速中", text(activity, IdRes.chargescreen_center_rocket_small_inner_status_text));
        for (int i = 0; i < 100 && !"提速完成".equals(text(activity, IdRes.chargescreen_center_rocket_small_inner_status_text)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("提速完成", text(activity, IdRes.chargescreen_center_rocket_small_inner_status_text));

        activity.findViewById(IdRes.chargescreen_center_rocket_view).performClick();
        assertEquals("提速完成", text(activity, IdRes.chargescreen_center_rocket_small_inner_status_text));
    }

    @Test
    public void powerConnectedWithTheFeatureOffShowsNothing() {
        app.getSharedPreferences("charge_settings", Context.MODE_PRIVATE).edit().putInt("startup_count", 3).commit();
        FeatureConfig.getInstance().reload();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
