package com.qihoo360.mobilesafe.update;

import android.content.SharedPreferences;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * What the last update check found, in the prefs file "update_prefs": the newest version's name
 * and code (null / -1 until one was found) and the check's result code; the file of that version
 * (size, MD5, patch size and MD5, URL, where it is saved, its status), when it was checked, the
 * last download error, and whether the next APK update must be a full one.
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

    public static void setVersionName(String versionName) {
        prefs().edit().putString("version_name", versionName).apply();
    }

    public static void setVersionCode(int versionCode) {
        prefs().edit().putInt("version_code", versionCode).apply();
    }

    public static void setLastCheckTime(long time) {
        prefs().edit().putLong("last_check_time", time).apply();
    }

    public static void setFileSize(long size) {
        prefs().edit().putLong("file_size", size).apply();
    }

    public static void setFileMd5(String md5) {
        prefs().edit().putString("file_md5", md5).apply();
    }

    /** The MD5 the server stated for the new version's file. */
    public static String getMd5() {
        return prefs().getString("file_md5", null);
    }

    public static void setPatchSize(long size) {
        prefs().edit().putLong("patch_size", size).apply();
    }

    public static void setPatchMd5(String md5) {
        prefs().edit().putString("patch_md5", md5).apply();
    }

    public static void setDownloadUrl(String url) {
        prefs().edit().putString("download_url", url).apply();
    }

    public static void setSavePath(String path) {
        prefs().edit().putString("save_path", path).apply();
    }

    /** Where the new version's file is (or will be) saved. */
    public static String getDownloadedFilePath() {
        return prefs().getString("save_path", null);
    }

    public static void setStatusCode(int statusCode) {
        prefs().edit().putInt("status_code", statusCode).apply();
    }

    public static void setDownloadErrorCode(int errorCode) {
        prefs().edit().putInt("download_error_code", errorCode).apply();
    }

    public static boolean isForceFullUpdate() {
        return prefs().getBoolean("force_full_update", false);
    }

    public static void setForceFullUpdate(boolean force) {
        prefs().edit().putBoolean("force_full_update", force).apply();
    }
}
