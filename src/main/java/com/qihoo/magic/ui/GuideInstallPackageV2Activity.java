/*
 * Shows a promotion dialog in one of two modes chosen by the "mode" extra: a download offer with
 * an image, or a prompt that launches a given intent. onCreate reads and checks the extras,
 * finishes at once if the chosen mode lacks what it needs, and otherwise hands them to the
 * matching builder. Both builders first call setPromotion, which installs the layout their
 * findViewById lookups depend on. They then wire the left and middle buttons and report a "shown"
 * event tagged with the "id" extra. The keep-alive mode also writes two preference values: a
 * do-not-show flag when its checkbox is ticked, and a zeroed cancel counter on confirm.
 */
package com.qihoo.magic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.checkbox.CommonCheckBox1;
import com.qihoo360.mobilesafe.ui.common.other.CommonDialogActivity;

import magic.AppDownloadInfo;
import magic.DownloadDialogs;
import magic.ImageLoader;
import magic.KeepLiveInfo;
import magic.StatisticsReporter;

public class GuideInstallPackageV2Activity extends CommonDialogActivity {
    /**
     * Debug logging is tied to the release flag; when the flag is off, no Log calls run.
     */
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private static final String TAG = DEBUG ? "GuideInstallPackageV2Activity" : GuideInstallPackageV2Activity.class
            .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "onCreate: intent =" + getIntent());
        }

        Intent intent = getIntent();
        // finish is followed by return, so no extras are read from a missing intent.
        if (intent == null) {
            finish();
            return;
        }

        int id = intent.getIntExtra("id", 0);
        int mode = intent.getIntExtra("mode", 0);
        String title = intent.getStringExtra("title");
        String des = intent.getStringExtra("desc");
        String icon = intent.getStringExtra("icon");
        if (DEBUG) {
            Log.d(TAG, "onCreate: mode = " + mode);
            Log.d(TAG, "onCreate: title = " + title);
            Log.d(TAG, "onCreate: desc = " + des);
            Log.d(TAG, "onCreate: icon = " + icon);
            Log.d(TAG, "onCreate: loadFileInfo = " + intent.getParcelableExtra("load_file_info"));
            Log.d(TAG, "onCreate: keepLiveInfo = " + intent.getParcelableExtra("keep_live_info"));
        }
        // mode 0: download promotion, mode 1: keep-alive promotion
        if (mode == 0) {
            AppDownloadInfo downloadInfo = intent.getParcelableExtra("load_file_info");
            // Download mode needs the download info plus a non-empty title, description and icon
            // URL. If any is missing, the dialog closes before it shows.
            if (downloadInfo == null || TextUtils.isEmpty(title) || TextUtils
                    .isEmpty(des) || TextUtils.isEmpty(icon)) {
                finish();
                return;
            }
            showDownloadPromotion(id, title, des, icon, downloadInfo);
        } else if (mode == 1) {
            final KeepLiveInfo keepLiveInfo = intent.getParcelableExtra("keep_live_info");
            // Keep-alive mode needs a launch intent plus a title and description. No icon is
            // required because its image view is hidden.
            if (keepLiveInfo == null || keepLiveInfo.getLaunchIntent() == null || TextUtils
                    .isEmpty(title) || TextUtils.isEmpty(des)) {
                finish();
                return;
            }
            showKeepAlivePromotion(id, title, des, keepLiveInfo);
        }
    }

    private void showKeepAlivePromotion(final int id, String title, String des, final KeepLiveInfo
            keepLiveInfo) {
        setPromotion(title, des);
        final CommonCheckBox1 closeTip = (CommonCheckBox1) findViewById(R.id.close_tip);
        closeTip.setText(R.string.guide_install_close_tip);
        findViewById(R.id.promotion_img).setVisibility(View.GONE);
        setButtonClickListener(R.id.common_btn_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons honor the checkbox, so ticking it and then dismissing still records
                // the opt-out.
                if (closeTip.isChecked()) {
                    disableLiveCloseTip();
                }
                finish();
            }
        });
        setButtonClickListener(R.id.common_btn_middle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeTip.isChecked()) {
                    disableLiveCloseTip();
                }
                // Confirming clears the continuous-cancel counter; the left button leaves the
                // counter as it is.
                resetCancelCount();
                // finish only schedules the close, so the startActivity below still runs from this
                // activity.
                finish();
                try {
                    startActivity(keepLiveInfo.getLaunchIntent());
                    // The confirm event is reported only when startActivity does not throw; with
                    // id 3 the event name is "keep_alive_confirm_id_3". A launch failure is caught
                    // and logged only in debug.
                    StatisticsReporter.reportActivityGuideInstallV2
                            ("keep_alive_confirm_id_" + id);
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.e(TAG, "onClick: ", e);
                    }
                }
            }
        });
        StatisticsReporter.reportActivityGuideInstallV2
                ("keep_alive_shown_id_" + id);
    }

    private void showDownloadPromotion(final int id, String title, String des, String icon, final
    AppDownloadInfo appInfo) {
        setPromotion(title, des);
        View closeTip = findViewById(R.id.close_tip);
        // Download mode has no opt-out checkbox, so it is hidden.
        closeTip.setVisibility(View.GONE);
        setButtonClickListener(R.id.common_btn_left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setButtonText(R.id.common_btn_middle, R.string.download_immediate);
        setButtonClickListener(R.id.common_btn_middle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The middle button does not finish the dialog; the download prompt opens on top
                // of it.
                DownloadDialogs.showDownloadPrompt(GuideInstallPackageV2Activity.this, appInfo,
                        null, null);
                StatisticsReporter.reportActivityGuideInstallV2
                        ("download_confirm_id_" + id);
            }
        });
        ImageLoader.getInstance().displayImage((ImageView) findViewById(R.id.promotion_img), icon);
        StatisticsReporter.reportActivityGuideInstallV2
                ("download_shown_id_" + id);
    }

    private void setPromotion(String title, String des) {
        // Must run before any findViewById for the dialog's content views, since those views come
        // from this layout.
        setContentLayout(R.layout.promotion_dialog_2);
        setTitle(title);
        TextView promotion = (TextView) findViewById(R.id.promotion_desc);
        promotion.setText(des);
    }

    private void disableLiveCloseTip() {
        // apply writes asynchronously, so the dialog can finish right after without waiting for
        // the disk.
        Pref.getDefaultSharedPreferences().edit()
                .putBoolean("guide_install_package_v2_live_close", true)
                .apply();
        StatisticsReporter.reportActivityGuideInstallV2
                ("keep_alive_no_more_tips");
    }

    private void resetCancelCount() {
        Pref.getDefaultSharedPreferences().edit()
                .putInt("guide_install_package_times_v2_keep_alive_continuous_cancel", 0)
                .apply();
    }
}
