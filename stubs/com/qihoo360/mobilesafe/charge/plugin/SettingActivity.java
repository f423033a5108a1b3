/*
 * Stand-in for the charge-screen SDK's settings screen: a switch turning the charge screen on or
 * off, kept as the SDK's startup count in the prefs file "charge_settings" (3 = on, 0 = off), and
 * switches for its news feed and its full-charge reminder (ChargeSettings' news setting and charge
 * mode, 1 = on).
 */
package com.qihoo360.mobilesafe.charge.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = getSharedPreferences("charge_settings", Context.MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Switch screen = new Switch(this);
        screen.setText("Charge screen");
        screen.setChecked(prefs.getInt("startup_count", 0) > 2);
        screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putInt("startup_count", isChecked ? 3 : 0).apply();
            }
        });
        root.addView(screen);
        root.addView(intSwitch(prefs, com.qihoo360.chargescreensdk.ChargeScreenResources.StringRes.chargescreen_setting_item_news, "news_setting"));
        root.addView(intSwitch(prefs, com.qihoo360.chargescreensdk.ChargeScreenResources.StringRes.chargescreen_setting_item_alert, "charge_mode"));
        setContentView(root);
    }

    private Switch intSwitch(final SharedPreferences prefs, int label, final String key) {
        Switch item = new Switch(this);
        item.setText(label);
        item.setChecked(prefs.getInt(key, 1) == 1);
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putInt(key, isChecked ? 1 : 0).apply();
            }
        });
        return item;
    }
}
