/*
 * Miscellaneous settings screen. It offers float settings and an account entry, plus three
 * optional rows. The news-ad switch shows only when the feature is enabled, the Google framework
 * row only when the gms package is installed, and the shortcut-folder switch only when supported.
 * Switch changes take effect at once: the news preference is committed and then broadcast, and the
 * shortcut state goes through PackageUtil. The Google row is driven by clicks, not check changes.
 * A confirm dialog flips its check and starts install or uninstall through the LanroVex plugin
 * manager, and a busy installer shows a conflict toast instead.
 */
package com.qihoo.magic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.FloatSettingActivity;
import com.qihoo.magic.account.AccountHelper;
import com.qihoo.magic.account.ShowAccountsActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.checkbox.CommonCheckBox;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher;

import magic.ConfirmDialog;
import magic.FeatureConfig;
import magic.PackageUtil;
import magic.ShortcutProducerFactory;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class OtherActivity extends TrackedActivity implements View.OnClickListener, CommonCheckBox.OnCheckedChangedListener {

    private CommonListRowSwitcher googleAccountRow = null;//google账户设置
    private CommonListRowSwitcher newsAdSwitch = null;
    private CommonListRowSwitcher shortcutFolderSwitch = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.other_back).setOnClickListener(this);
        findViewById(R.id.other_float).setOnClickListener(this);
        // getPackageInfo throws NameNotFoundException when the package is absent, which is how its
        // presence is detected.
        boolean hasGms = false;
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            hasGms = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasGms = false;
        }

        findViewById(R.id.ms_account).setOnClickListener(this);

        newsAdSwitch = (CommonListRowSwitcher) findViewById(R.id.set_news_ad);
        if (FeatureConfig.getInstance().isTodayNewsEnabled()) {
            // Defaults to true when the preference has never been written.
            boolean state = Pref.getDefaultSharedPreferences().getBoolean("set_no_news_ad", true);
            newsAdSwitch.setChecked(state);
            // The listener is attached after setChecked, so setting the initial state cannot reach
            // onCheckedChanged and write the preference.
            newsAdSwitch.setOnCheckedChangedListener(this);
        } else {
            newsAdSwitch.setVisibility(View.GONE);
        }

        googleAccountRow = (CommonListRowSwitcher) findViewById(R.id.google_account);

        if (hasGms) {//google 框架
            googleAccountRow.setVisibility(View.VISIBLE);
            // Only state 1 counts as on. Any other value shows the row unchecked.
            if (LanroVex.pluginManager().getCurrentGoogleFrameworkState() != 1) {
                googleAccountRow.setChecked(false);
            } else {
                googleAccountRow.setChecked(true);
            }

            // Uses a click listener, not a check listener, so toggling goes through the confirm
            // dialog in onClick.
            googleAccountRow.setOnClickListener(this);
        } else {
            googleAccountRow.setVisibility(View.GONE);
        }

        findViewById(R.id.other_float).setOnClickListener(this);

        shortcutFolderSwitch = (CommonListRowSwitcher) findViewById(R.id.switcher_shorcut_entry_folder);
        shortcutFolderSwitch.setVisibility(ShortcutProducerFactory.createProducer(this).isSupported() ? View.VISIBLE : View.GONE);
        // Only an enabled state of exactly 1 shows as checked. The listener is again attached
        // after the initial state is set.
        shortcutFolderSwitch.setChecked(PackageUtil.getShortcutEnabledState(this) == 1);
        shortcutFolderSwitch.setOnCheckedChangedListener(this);
        shortcutFolderSwitch.setSummaryText(R.string.control_shortcut_entry_folder_visibility);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.other_back:
                finish();
                break;
            case R.id.other_float:
                StatisticsReporter.reportSimpleEvent("click_other_float");
                startActivity(new Intent(this, FloatSettingActivity.class));
                break;
            case R.id.ms_account:
                StatisticsReporter.reportSimpleEvent("click_other_account");
                // When logged out, this calls startLogin with code 0, which never asks for a
                // result. When logged in, it opens the picker directly, whatever accounts SSO
                // reports. isLoggedIn also caches the stored account.
                if (!AccountHelper.isLoggedIn(this)) {
                    AccountHelper.startLogin(OtherActivity.this, 0);
                } else {
                    Intent intent = new Intent(OtherActivity.this, ShowAccountsActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.google_account: {

                // While the installer is busy no dialog opens. A checked row shows the install
                // conflict toast and an unchecked row the uninstall conflict toast.
                if (LanroVex.pluginManager().isInstallerWorking()) {
                    if (googleAccountRow.isChecked()) {
                        Toast.makeText(this, R.string.install_conflict, Toast.LENGTH_LONG).show();
                    } else {

                        Toast.makeText(this, R.string.uninstall_conflict, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // An unchecked row means the framework is off, so this dialog offers install.
                    // A checked row leads to the uninstall dialog below.
                    if (!googleAccountRow.isChecked()) {
                        final ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_title_tip,
                                R.string.google_framework_open_tip);
                        // The dialog is not cancelable, so it closes only through its confirm or
                        // cancel button.
                        dialog.setCancelable(false);
                        dialog.setConfirmButton(getResources().getString(R.string.btn_install), null);
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The row is checked before the install is started. Cancel leaves
                                // the row unchanged.
                                googleAccountRow.setChecked(true);
                                StatisticsReporter.reportStatusEvent("click_other_google_service", 1);
                                LanroVex.pluginManager().manualInstallGoogleFramework();

                            }
                        });
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        final ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_title_tip,
                                R.string.google_framework_close_tip);
                        dialog.setCancelable(false);
                        dialog.setConfirmButton(getResources().getString(R.string.btn_uninstall), null);
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                googleAccountRow.setChecked(false);

                                // Reports 0 for uninstall, matching the 1 reported for install
                                // above.
                                StatisticsReporter.reportStatusEvent("click_other_google_service", 0);
                                LanroVex.pluginManager().unInstallGoogleFramework(true);
                            }
                        });
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(View view, boolean newState) {
        switch (view.getId()) {
            case R.id.set_news_ad:
                // The preference is written with commit, which finishes writing before
                // notifyNewsChanged broadcasts, so receivers that reread it see the new value.
                newsAdSwitch.setChecked(newState);
                Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_news_ad", newState).commit();

                notifyNewsChanged();
                break;
            case R.id.switcher_shorcut_entry_folder:
                // The shortcut state is saved only through PackageUtil. The switch itself keeps
                // the state the user set.
                PackageUtil.setShortcutEnabled(this, newState);
                break;
        }
    }

    /**
     * The broadcast goes out on the application context with only an action and no extras, so
     * receivers must read the preference themselves.
     */
    private void notifyNewsChanged() {
        Context context = DockerApplication.getAppContext();
        Intent intent = new Intent().setAction("action_news_enable_change");
        context.sendBroadcast(intent);
    }

}
