/*
 * Decides whether the prompt from UnInstallCleanDialogActivity may be shown. It combines the
 * preference keys that activity writes with device checks: whether certain packages are installed,
 * and whether Wi-Fi is connected.
 */
package com.qihoo.magic.clean.uninstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.List;

import magic.HttpUtil;

/**
 * Manager for uninstall prompt window.
 */
class UnInstallDialogPolicy {

    /**
     * A match on any one of these packages suppresses the prompt.
     */
    private static final List<String> protectedPackages = new ArrayList<>();

    static {
        protectedPackages.add("com.qihoo360.mobilesafe");
        protectedPackages.add("com.qihoo.cleandroid_cn");
        protectedPackages.add("com.qihoo.appstore");
    }

    /**
     * All five conditions must hold. The cheap preference and string checks come first, so the
     * package manager lookups and the Wi-Fi query are skipped as soon as one fails.
     */
    static boolean shouldShowDialog(String pkgName) {
        return !isConfirmClicked()
                && !"com.qihoo360.mobilesafe".equals(pkgName)
                && !isProtectedAppInstalled()
                && HttpUtil.isWifiConnected(DockerApplication.getAppContext())
                && isCloseCooldownOver();
    }

    private static boolean isConfirmClicked() {
        return Pref.getDefaultSharedPreferences().getBoolean("uninstall_btn_dlg_confirm_click", false);
    }

    /**
     * Count 0 passes; count 2 or more always fails. Count 1 passes only if at least 259,200,000 ms
     * (three days) separate now and the stored close time. For example, closing two days ago gives
     * 172,800,000 ms, so the result is false. Math.abs also treats a stored time in the future as
     * elapsed distance. Missing preferences count as not over.
     */
    private static boolean isCloseCooldownOver() {
        SharedPreferences prefs = Pref.getDefaultSharedPreferences();
        if (prefs != null) {
            int count = prefs.getInt("uninstall_btn_dlg_close_count", 0);
            return (count <= 1) && (count != 1 || Math.abs(System.currentTimeMillis()
                    - prefs.getLong("uninstall_btn_dlg_close_time", 0)) >= 3 * 24 * 3600 * 1000L);
        }
        return false;
    }

    /**
     * Returns on the first listed package that is found. NameNotFoundException means that package
     * is not installed, so the loop moves on to the next one.
     */
    private static boolean isProtectedAppInstalled() {
        Context context = DockerApplication.getAppContext();
        for (String pkg : protectedPackages) {
            ApplicationInfo info = null;
            try {
                info = context.getPackageManager().getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (info != null) {
                return true;
            }
        }
        return false;
    }
}
