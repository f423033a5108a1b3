package com.qihoo.magic;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.qihoo.magic.xposek.R;

import magic.FloatIconMode;
import magic.FloatWinPrefs;
import magic.StatEvent;
import magic.TrackedActivity;

/**
 * Floating icon settings: "show the floating icon" (stored, and broadcast as
 * com.qihoo.magic.fw_enable_change with fw_enabled) and "only on the home screen" (icon mode).
 */
public class FloatSettingActivity extends TrackedActivity {

    private Switch enableSwitch;
    private Switch launcherSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.other_float_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        enableSwitch = new Switch(this);
        enableSwitch.setText(R.string.float_setting_enable);
        enableSwitch.setChecked(FloatWinPrefs.isFloatIconEnabled(this));
        root.addView(enableSwitch, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        launcherSwitch = new Switch(this);
        launcherSwitch.setText(R.string.float_setting_only_launcher);
        launcherSwitch.setChecked(FloatWinPrefs.isOnlyLauncherMode());
        launcherSwitch.setEnabled(enableSwitch.isChecked());
        root.addView(launcherSwitch, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FloatWinPrefs.setFloatIconEnabled(isChecked);
                launcherSwitch.setEnabled(isChecked);
                Intent intent = new Intent("com.qihoo.magic.fw_enable_change");
                intent.putExtra("fw_enabled", isChecked);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                StatEvent.reportCount(isChecked ? StatEvent.F1_2 : StatEvent.F1_14);
            }
        });
        launcherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FloatWinPrefs.setFloatIconMode(isChecked ? FloatIconMode.ONLY_LAUNCHER.getValue()
                        : FloatIconMode.ANYWHERE.getValue());
                StatEvent.reportCount(isChecked ? StatEvent.F1_3 : StatEvent.F1_15);
            }
        });
        setContentView(root);
        StatEvent.reportCount(StatEvent.F1_1);
    }
}
