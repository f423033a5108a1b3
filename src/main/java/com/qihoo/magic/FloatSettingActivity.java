package com.qihoo.magic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.qihoo.magic.xposek.R;

import magic.ConfirmDialog;
import magic.FloatIconMode;
import magic.FloatWinDialogManager;
import magic.FloatWinPermissionUtil;
import magic.FloatWinPrefs;
import magic.StatEvent;
import magic.TrackedActivity;

/**
 * Floating icon settings: "show the floating icon" (stored, and broadcast as
 * com.qihoo.magic.fw_enable_change with fw_enabled; turning it off asks first), "only on the home
 * screen" (icon mode), the usage-access entry and the overlay-permission dialog.
 */
public class FloatSettingActivity extends TrackedActivity {

    private Switch enableSwitch;
    private Switch launcherSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.other_float_title);
        setContentView(R.layout.activity_float_setting);
        enableSwitch = (Switch) findViewById(R.id.fw_enable_switch);
        launcherSwitch = (Switch) findViewById(R.id.fw_launcher_switch);
        enableSwitch.setChecked(FloatWinPrefs.isFloatIconEnabled(this));
        launcherSwitch.setChecked(FloatWinPrefs.isOnlyLauncherMode());
        launcherSwitch.setEnabled(enableSwitch.isChecked());

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == FloatWinPrefs.isFloatIconEnabled(FloatSettingActivity.this)) {
                    return;
                }
                if (isChecked) {
                    setFloatIconEnabled(true);
                    FloatWinDialogManager.getInstance().showFloatPermDialog(FloatSettingActivity.this);
                } else {
                    showDisableDialog();
                }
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

        View usageEntry = findViewById(R.id.fw_usage_entry);
        if (FloatWinPermissionUtil.hasUsageAccessSettings(this)) {
            StatEvent.reportCount(StatEvent.F1_11);
            usageEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatEvent.reportCount(StatEvent.F1_12);
                    FloatWinDialogManager.getInstance().showUsageDialog(FloatSettingActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatEvent.reportCount(StatEvent.F1_6);
                            FloatWinDialogManager.getInstance().dismissDialogs();
                            startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                        }
                    }, null);
                }
            });
        } else {
            usageEntry.setVisibility(View.GONE);
        }
        StatEvent.reportCount(StatEvent.F1_1);
    }

    @Override
    protected void onDestroy() {
        FloatWinDialogManager.getInstance().dismissDialogs();
        super.onDestroy();
    }

    private void showDisableDialog() {
        final ConfirmDialog dialog = FloatWinDialogManager.getInstance().createDisableDialog(this);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatEvent.reportCount(StatEvent.F1_18);
                setFloatIconEnabled(false);
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatEvent.reportCount(StatEvent.F1_17);
                dialog.dismiss();
                enableSwitch.setChecked(true);
            }
        });
        dialog.show();
        StatEvent.reportCount(StatEvent.F1_16);
    }

    private void setFloatIconEnabled(boolean enabled) {
        FloatWinPrefs.setFloatIconEnabled(enabled);
        launcherSwitch.setEnabled(enabled);
        Intent intent = new Intent("com.qihoo.magic.fw_enable_change");
        intent.putExtra("fw_enabled", enabled);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        StatEvent.reportCount(enabled ? StatEvent.F1_2 : StatEvent.F1_14);
    }
}
