package com.qihoo360.mobilesafe.update;

/**
 * The result of the last update check as the main screen reads it.
 */
public class UpdateInfo {

    /** The newest version's name, or null. */
    public static String getUpdateInfo() {
        return UpdatePrefs.getVersionName();
    }

    /** The newest version's code, or -1. */
    public static int getVersionCode() {
        return UpdatePrefs.getVersionCode();
    }

    public static int getCheckResult() {
        return UpdatePrefs.getResultCode();
    }

    public static void setCheckResult(int result) {
        UpdatePrefs.setResultCode(result);
    }
}
