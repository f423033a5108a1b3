/*
 * Decides whether a cleanup for one target package should run and, if so, starts a cleaning
 * service inside a plugin package through LanroVex's plugin manager. isEligible combines a
 * one-week cooldown, a per-package enable flag, the time-of-day window, restriction and support
 * checks and a junk-size threshold. runIfEnabled rechecks only the time window before launching.
 * Both depend on the last clean time in CleanPrefs, which is refreshed a few seconds after a
 * successful launch from a clean.data file in the plugin's data directory.
 */
package com.qihoo.magic.clear;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.lanrovex.LanroVex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import magic.DaemonHandler;
import magic.TimeUtils;

class CleanTask extends BaseCleanTask {
    private static final String TAG = CleanTask.class.getSimpleName();
    /**
     * Both format slots are filled with the plugin package; see updateLastCleanTime.
     */
    private static String cleanDataPath = DockerApplication.getAppContext().getApplicationInfo().dataDir
            + "/Plugin/%1$s/data/%2$s/files/clean.data";

    private String pluginPackage;

    CleanTask(String enabledPackage, String pluginPackage) {
        this.targetPackage = enabledPackage;
        this.pluginPackage = pluginPackage;
    }

    @Override
    public boolean isEligible() {
        // The checks run in order and stop at the first false, so the junk size is read only when
        // every earlier condition passes. With no recorded clean time (0), the cooldown check
        // passes, because now minus 0 is far more than a week.
        return isCleanCooldownOver()
                && CleanPrefs.isCleanEnabled(targetPackage, true)
                && isInEnabledTimeZone()
                && !CleanConditions.isRestricted(DockerApplication.getAppContext())
                && CleanConditions.isSupported(targetPackage)
                && isStorageOverThreshold();
    }

    private boolean isInCleanWindow(long timeSinceMidnight) {
        // The window is inclusive: 64,800,000 ms is 18 h and 75,600,000 ms is 21 h after the day's
        // start. A value of 19 h passes; 21 h plus 1 ms does not.
        return 64800000L <= timeSinceMidnight && timeSinceMidnight <= 75600000L;
    }

    private boolean isStorageOverThreshold() {
        // 500 * 1024 * 1024 = 524,288,000 bytes, which fits in int before being widened for the
        // long comparison. A missing size defaults to 0 and fails.
        return CleanPrefs.getJunkSize(targetPackage, 0L) >= 500 * 1024 * 1024;
    }

    private void launchCleanService() {
        ComponentName cn = new ComponentName(pluginPackage, "com.qihoo.cleandroid.cleanwx.sdk.clean.main.CleanSDKService");
        Intent intent = new Intent();
        // clean_type is 0 only for the one package named here and 1 for every other target.
        intent.putExtra("clean_type", targetPackage.equals("com.tencent.mm") ? 0 : 1);
        intent.setComponent(cn);
        ComponentName componentName = LanroVex.pluginManager().startServiceByService(intent);

        // The clean time is refreshed only when the plugin manager returns a started component.
        // The 5000 ms delay means the file read sees whatever the plugin has written by then.
        if (componentName != null) {
            DaemonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLastCleanTime();
                }
            }, 5000L);
        }
    }

    /**
     * 当前时间是否可以执行清理
     */
    private boolean isInEnabledTimeZone() {
        boolean isAvailable;
        long lastCleanTime = CleanPrefs.getLastCleanTime(targetPackage, 0L);
        long todayPassedMilliSec = System.currentTimeMillis() - TimeUtils.getTodayStartMillis();
        // No clean recorded yet: eligibility needs today's epoch-day number to differ by at least
        // 2 from TimeUtils.getStartDay(), and the time must fall in the evening window.
        if (lastCleanTime == 0) {
            long nowInDays = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
            int diffInDays = Math.abs((int) nowInDays - TimeUtils.getStartDay());
            isAvailable = diffInDays >= 2 && isInCleanWindow(todayPassedMilliSec);
        } else {
            long timeNow = System.currentTimeMillis();
            boolean isSilent = CleanPrefs.getSilentMode(targetPackage, 0) == 1;
            int pastDays;
            if (isSilent) { // 7天后清理
                pastDays = 7;
            } else { // 5天后清理
                pastDays = 5;
            }

            // Integer division truncates. 6.5 days since the last clean gives 6, which meets the
            // 5-day rule but not the 7-day silent rule. Math.abs keeps a clock set backwards from
            // producing a negative gap.
            int diffInDays = (int) (Math.abs(timeNow - lastCleanTime) / (1000 * 60 * 60 * 24));

            isAvailable = diffInDays >= pastDays && isInCleanWindow(todayPassedMilliSec);
        }

        if (ReleaseConfig.forceInternational) {
            Log.i(TAG, "isInEnabledTimeZone:" + isAvailable);
        }

        return isAvailable;
    }

    private void updateLastCleanTime() {
        String cleanData = String.format(cleanDataPath, pluginPackage, pluginPackage);
        String sLastCleanTime = readFirstLine(cleanData);
        long lastCleanTime = 0;
        // A missing file, an empty first line or non-numeric text leaves 0. Storing 0 puts the
        // task back under the never-cleaned rules in isInEnabledTimeZone.
        if (sLastCleanTime != null) {
            try {
                lastCleanTime = Long.parseLong(sLastCleanTime);
            } catch (Exception ignore) {
            }
        }

        CleanPrefs.setLastCleanTime(targetPackage, lastCleanTime);
    }

    /**
     * Returns null when the path is absent or is a directory, or when reading fails. Otherwise it
     * returns the first line without its terminator, or null for an empty file.
     */
    private String readFirstLine(String path) {
        File file = new File(path);
        if (!file.exists() || file.isDirectory()) {
            return null;
        }
        FileInputStream fis = null;
        BufferedReader br = null;
        String line = null;
        try {
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));

            line = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return line;
    }

    /**
     * Only the time window is checked here; the cooldown, enable flag, restriction, support and
     * size conditions of isEligible are not rechecked.
     */
    void runIfEnabled() {
        if (isInEnabledTimeZone()) {
            launchCleanService();
        }
    }

    /**
     * 清理间隔，一周冷却期
     */
    private boolean isCleanCooldownOver() {
        long coolDownPeriod = 604800000L; // 7 * 24 * 60 * 60 * 1000(一周的ms值)

        long lastCleanTime = CleanPrefs.getLastCleanTime(targetPackage, 0L);

        return System.currentTimeMillis() - lastCleanTime >= coolDownPeriod;
    }
}
