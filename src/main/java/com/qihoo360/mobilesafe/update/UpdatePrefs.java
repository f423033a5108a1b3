package com.qihoo360.mobilesafe.update;

import android.content.SharedPreferences;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * What the last update check found, in the prefs file "update_prefs": the newest version's name
 * and code (null / -1 until one was found) and the check's result code.
 */
public class UpdatePrefs {

    private static SharedPreferences prefs() {
        return Pref.getSharedPreferences("update_prefs");
    }

    public static String getVersionName() {
        return prefs().getString("version_name", null);
    }

    public static int getVersionCode() {
        return prefs().getInt("version_code", -1);
    }

    public static int getResultCode() {
        return prefs().getInt("result_code", 0);
    }

    public static void setResultCode(int resultCode) {
        prefs().edit().putInt("result_code", resultCode).apply();
    }
}
