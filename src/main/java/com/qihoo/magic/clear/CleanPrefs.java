package com.qihoo.magic.clear;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;

/**
 * Per-package values of the scheduled clean, in one prefs file keyed "<name>_<package>".
 */
class CleanPrefs {

    private static SharedPreferences prefs() {
        return DockerApplication.getAppContext().getSharedPreferences("clean_task", Context.MODE_PRIVATE);
    }

    static boolean isCleanEnabled(String pkg, boolean defValue) {
        return prefs().getBoolean("enabled_" + pkg, defValue);
    }

    static long getJunkSize(String pkg, long defValue) {
        return prefs().getLong("junk_size_" + pkg, defValue);
    }

    static long getLastCleanTime(String pkg, long defValue) {
        return prefs().getLong("last_clean_" + pkg, defValue);
    }

    static void setLastCleanTime(String pkg, long time) {
        prefs().edit().putLong("last_clean_" + pkg, time).apply();
    }

    static int getSilentMode(String pkg, int defValue) {
        return prefs().getInt("silent_mode_" + pkg, defValue);
    }
}
