/*
 * Static helpers for the clean dialog. getCleanMode picks a dialog mode at random, weighted by
 * whether a specific package is installed, by Wi-Fi and network state, and by the clean_ms
 * download list. The other methods start that package's entry activity, the white list screen, or
 * a download prompt.
 */
package com.qihoo.magic.clean;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ui.CleanWhiteListActivity;

import java.util.List;
import java.util.Random;

import magic.AppDownloadInfo;
import magic.DownloadConfigRegistry;
import magic.DownloadDialogs;
import magic.HttpUtil;

public class CleanHelper {

    public static int getCleanMode() {
        PackageManager pm = DockerApplication.getAppContext().getPackageManager();
        ApplicationInfo safeApp = null;
        try {
            // A missing package only logs the exception and leaves safeApp null.
            safeApp = pm.getApplicationInfo("com.qihoo360.mobilesafe", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Random r = new Random();
        // number is uniform over 0 to 99.
        int number = r.nextInt(100);
        int mode = 0;
        if (safeApp == null) {
            // Without the package, 70 to 99 gives 0 (30%), 60 to 69 gives 1 (10%), and 0 to 59
            // gives 4 (60%).
            if (number >= 70) {
                mode = 0;
            } else if (number >= 60) {
                mode = 1;
            } else {
                mode = 4;
            }

            // Mode 4 becomes 5 only on Wi-Fi, for a number from 10 to 59, with a non-empty
            // clean_ms list. For example, 35 on Wi-Fi gives 5, while 5 stays 4.
            if (mode == 4 && HttpUtil.isWifiConnected(DockerApplication.getAppContext()) && number >= 10) {
                List<AppDownloadInfo> downloadInfos = DownloadConfigRegistry.getInstance().getDownloadList("clean_ms");
                if (downloadInfos != null && downloadInfos.size() > 0) {
                    mode = 5;
                }
            }
        } else {
            // With the package installed, the same split gives 3 where the other branch gives 4.
            if (number >= 70) {
                mode = 0;
            } else if (number >= 60) {
                mode = 1;
            } else {
                mode = 3;
            }
        }

        if (mode == 0) {
            // Mode 0 falls back to 4 when there is no network, so 4 can also occur when the
            // package is installed.
            if (!HttpUtil.isNetworkConnected(DockerApplication.getAppContext())) {
                mode = 4;
            }
        }
        return mode;
    }

    public static void openSafeApp(Context context) {
        ComponentName cn = new ComponentName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity");
        Intent intent = new Intent();
        intent.setComponent(cn);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("itextra_key_from", 2000);
        // FLAG_ACTIVITY_NEW_TASK lets these starts work from a non-activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openWhiteList(Context context) {
        Intent intent = new Intent(context, CleanWhiteListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showCleanMsDialog(Activity hostActivity, View.OnClickListener resultListener, View.OnClickListener cancelListener) {
        List<AppDownloadInfo> mDownloadInfos = DownloadConfigRegistry.getInstance().getDownloadList("clean_ms");
        // Only the first download entry is offered. With no entries, nothing is shown and neither
        // listener is called.
        if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
            DownloadDialogs.showDownloadPrompt(hostActivity, mDownloadInfos.get(0), resultListener, cancelListener);
        }
    }
}
