package com.qihoo.magic.clear;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;

/**
 * What the user did with each clear-push message: when it was shown, how often in a row it was
 * cancelled, and whether it is still enabled. Keyed by the message.
 */
class ClearPushRecord {

    private static SharedPreferences prefs() {
        return DockerApplication.getAppContext().getSharedPreferences("clear_push_record", Context.MODE_PRIVATE);
    }

    static void markShown(String pkgMsg) {
        prefs().edit().putLong("shown_" + pkgMsg, System.currentTimeMillis()).apply();
    }

    static int getCount(String pkgMsg, int defValue) {
        return prefs().getInt("cancel_" + pkgMsg, defValue);
    }

    static void setCount(String pkgMsg, int count) {
        prefs().edit().putInt("cancel_" + pkgMsg, count).apply();
    }

    static void setEnabled(String pkgMsg, boolean enabled) {
        prefs().edit().putBoolean("enabled_" + pkgMsg, enabled).apply();
    }
}
