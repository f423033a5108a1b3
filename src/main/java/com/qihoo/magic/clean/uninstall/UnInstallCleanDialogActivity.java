/*
 * An activity that shows a confirm/cancel dialog offering a download prompt for the first
 * configured "clean_ms" app. Each answer is reported as an event and saved in the default shared
 * preferences. Confirm sets a permanent flag; cancel increments a close counter and stores the
 * close time. UnInstallDialogPolicy reads those same keys to decide whether the dialog may appear
 * again.
 */
package com.qihoo.magic.clean.uninstall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.List;

import magic.AppDownloadInfo;
import magic.DownloadConfigRegistry;
import magic.DownloadDialogs;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class UnInstallCleanDialogActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_uninstall_clean);
        handleIntent(getIntent());
    }

    /**
     * The new intent is passed straight to handleIntent rather than stored with setIntent, so
     * getIntent still returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * An intent with no "EXTRA_MSG" text wires no buttons and reports nothing. The message text is
     * only tested for presence; it is never displayed.
     */
    void handleIntent(Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("EXTRA_MSG"))) return;

        StatisticsReporter.reportSimpleEvent("uninstall_clean_dialog_show");
        Button btnClean = (Button) findViewById(R.id.dialog_confirm);
        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCleanAd();
                StatisticsReporter.reportSimpleEvent("uninstall_clean_dialog_download_click");
                // Once this flag is true, UnInstallDialogPolicy.shouldShowDialog always returns
                // false.
                Pref.getDefaultSharedPreferences().edit().putBoolean("uninstall_btn_dlg_confirm_click", true).apply();
                finish();
            }
        });
        Button btnClose = (Button) findViewById(R.id.dialog_cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = Pref.getDefaultSharedPreferences();
                if (prefs != null) {
                    // Example: after a first cancel the count goes from 0 to 1 and the time is
                    // stamped. The policy then waits three days, and a second cancel (count 2)
                    // blocks the dialog for good.
                    int count = prefs.getInt("uninstall_btn_dlg_close_count", 0);
                    prefs.edit().
                            putInt("uninstall_btn_dlg_close_count", ++count).
                            putLong("uninstall_btn_dlg_close_time", System.currentTimeMillis()).
                            apply();
                }
                StatisticsReporter.reportSimpleEvent("uninstall_clean_dialog_cancel_click");
                finish();
            }
        });
    }

    /**
     * Does nothing when no download entries are configured for "clean_ms"; otherwise it prompts
     * for the first entry only.
     */
    private void showCleanAd() {
        List<AppDownloadInfo> pkgs = DownloadConfigRegistry.getInstance().getDownloadList("clean_ms");
        if (pkgs == null || pkgs.size() == 0) return;
        AppDownloadInfo item = pkgs.get(0);
        DownloadDialogs.showDownloadPrompt(UnInstallCleanDialogActivity.this, item, null, null);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
