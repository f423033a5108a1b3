/*
 * Stand-in for the charge-screen SDK's host: when power is connected while the feature is on
 * (FeatureConfig) and the user switched the screen on (ChargeSettings), it shows the center page
 * (CenterScreenView) over the lock screen. On its first resume it tells the page the activity is
 * ready (message 3) and booted; each later resume is a screen-on (message 4).
 */
package com.qihoo360.chargescreensdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.WindowManager;

import com.qihoo360.chargescreensdk.view.CenterScreenView;

import magic.ActivityHelper;
import magic.ChargeSettings;
import magic.FeatureConfig;
import magic.LocationFacade;
import magic.MessageListenerRegistry;
import magic.ScreenListenerRegistry;

public class ChargeScreenActivity extends Activity {
    private boolean ready;

    /** Listens for power being connected; called once, at the application's start. */
    public static void init(Context context) {
        BroadcastReceiver powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (FeatureConfig.getInstance().isChargeScreenEnabled() && ChargeSettings.getStartupCount(context) > 2) {
                    context.startActivity(new Intent(context, ChargeScreenActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
        };
        context.getApplicationContext().registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocationFacade.startLocation();
        setContentView(new CenterScreenView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ready) {
            ready = true;
            ActivityHelper.start();
            ScreenListenerRegistry.notifyBootCompleted();
        } else {
            Message message = Message.obtain();
            message.what = 4;
            MessageListenerRegistry.dispatchMessage(message);
        }
    }
}
