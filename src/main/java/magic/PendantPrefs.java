/*
 * Static accessors for the pendant's settings, all kept in one table from
 * Pref.getSharedPreferences. Each setter opens its own editor and calls apply, which doesn't wait
 * for the disk write, so several setters in a row are separate commits. applyCloudData copies a
 * whole PendantConfig in and blanks the icon and install paths, which PendantManager takes as the
 * cue to download the icon again. PendantHolder.canShowPendant and PendantManager read the rest.
 */
package magic;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo360.mobilesafe.ipcpref.Pref;

public class PendantPrefs {
    /**
     * Renaming the table or any key string below, spelling included, orphans the values already
     * saved under it.
     */
    private static final String PREF_TABLE = "pendant_table";

    /** 是否开启推广功能 */
    private static final String KEY_ENABLE = "pendant_enable";
    /**
     * Holds the wait list serialized by PendantParser.toJson; it is rewritten on every
     * mergeAndSave and read back by the PendantManager constructor.
     */
    private static final String KEY_WAIT_INSTALL_LIST = "wait_install_list";
    /** 节点的开始时间 */
    private static final String KEY_START_TIME = "start_time";
    /** 节点的结束时间 */
    private static final String KEY_END_TIME                  = "end_time";
    /**
     * The type selects the canShowPendant rule, 0, 1 or 2; any other value, including the default
     * -1, never shows.
     */
    private static final String KEY_TYPE                      = "type";
    private static final String KEY_NAME                      = "name";
    private static final String KEY_ICON_URL                  = "icon_rul";
    private static final String KEY_ICON_PATH                 = "icon_path";
    private static final String KEY_WEB_URL                   = "web_rul";
    private static final String KEY_INSTALL_PATH              = "install_path";
    /**
     * Stored in milliseconds, unlike the start and end times, which canShowPendant compares in
     * seconds.
     */
    private static final String KEY_LAST_TIME                 = "last_time";
    /**
     * Only 0 selects the external-storage route in PendantManager; the default -1 takes the
     * plugin-manager route.
     */
    private static final String KEY_INSTALL_TYPE              = "install_type";
    private static final String KEY_TITLE                     = "title";
    private static final String KEY_HIT                       = "hit";
    private static final String KEY_CLICK_TEXT                = "click_text";
    private static final String KEY_PACKAGE_NAME              = "package_name";
    private static final String KEY_DEPEND_PKG                = "depend_pkg";

    public static void setWaitInstallList(String data) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_WAIT_INSTALL_LIST, data);
        editor.apply();
    }

    public static String getWaitInstallList() {
        SharedPreferences preferences = Pref.getSharedPreferences(PREF_TABLE);
        // Null when never saved, which the PendantManager constructor uses to skip restoring.
        return preferences.getString(KEY_WAIT_INSTALL_LIST, null);
    }

    public static boolean isPendantEnable() {
        SharedPreferences preferences = Pref.getSharedPreferences(PREF_TABLE);
        // Defaults to false, so nothing shows before a config is applied.
        return preferences.getBoolean(KEY_ENABLE, false);
    }

    public static void setPendantEnable(boolean enable) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putBoolean(KEY_ENABLE, enable);
        editor.apply();
    }

    public static void setStartTime(long time) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putLong(KEY_START_TIME, time);
        editor.apply();
    }

    public static long getStartTime() {
        // In seconds since the epoch; the -1 default means any current time is past the start.
        return Pref.getSharedPreferences(PREF_TABLE).getLong(KEY_START_TIME, -1L);
    }

    public static void setEndTime(long time) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putLong(KEY_END_TIME, time);
        editor.apply();
    }

    public static long getEndTime() {
        // With the -1 default, curTime < end fails, so no pendant shows until a config sets the
        // end.
        return Pref.getSharedPreferences(PREF_TABLE).getLong(KEY_END_TIME, -1L);
    }

    public static void setType(int type) {
        SharedPreferences preferences = Pref.getSharedPreferences(PREF_TABLE);
        Editor editor = preferences.edit();
        if (preferences.contains(KEY_TYPE)) {
            editor.remove(KEY_TYPE);
        }
        editor.putInt(KEY_TYPE, type);
        editor.apply();
    }

    public static void setName(String pendantName) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_NAME, pendantName);
        editor.apply();
    }

    public static String getName() {
        // Empty when unset, and clearInstallPath does nothing then.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_NAME, "");
    }


    public static int getType() {
        int type = -1;
        SharedPreferences preferences = Pref.getSharedPreferences(PREF_TABLE);
        try {
            // getInt throws ClassCastException when the key holds another type; the catch returns
            // -1 in that case.
            type = preferences.getInt(KEY_TYPE, -1);
        } catch (Exception e) {

        }
        return type;
    }

    public static void setInstallType(int type) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putInt(KEY_INSTALL_TYPE, type);
        editor.apply();
    }

    public static int getInstallType() {
        return Pref.getSharedPreferences(PREF_TABLE).getInt(KEY_INSTALL_TYPE, -1);
    }

    public static void setWebUrl(String webUrl) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_WEB_URL, webUrl);
        editor.apply();
    }

    public static void setInstallPath(String installPath) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_INSTALL_PATH, installPath);
        editor.apply();
    }

    public static void clearInstallPath() {
        // Both paths are cleared only when a name is configured; clearing the icon path also makes
        // the icon download again.
        if (!TextUtils.isEmpty(getName())) {
            setInstallPath("");
            setIconPath("");
        }
    }

    public static void setIconPath(String iconPath) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_ICON_PATH, iconPath);
        editor.apply();
    }

    public static String getIconPath() {
        // Empty when unset; hasIconDownload and getPendantView treat empty as no icon, and
        // showPendant also needs the file to exist.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_ICON_PATH, "");
    }

    public static String getInstallPath() {
        // Set by onInstallFinished to the last APK's path; type 1 needs it non-empty to show.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_INSTALL_PATH, "");
    }

    public static String getWebUrl() {
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_WEB_URL, "");
    }

    public static void setIconUrl(String iconUrl) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_ICON_URL, iconUrl);
        editor.apply();
    }

    public static String getIconUrl() {
        // An empty URL stops icon downloads: hasIconDownload is false, and downloadIcon resets
        // without retrying.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_ICON_URL, "");
    }

    public static void markLastTime() {
        // Stamped by PendantManager after each finished install, which pushes the next check out
        // 30 minutes.
        Pref.getSharedPreferences(PREF_TABLE).edit().putLong(KEY_LAST_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLastTime() {
        SharedPreferences preferences = Pref.getSharedPreferences(PREF_TABLE);
        // The 0 default makes the first elapsed-time check exceed 30 minutes, so checking starts
        // at once.
        return preferences.getLong(KEY_LAST_TIME, 0L);
    }

    public static void setTitle(String title) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_TITLE, title);
        editor.apply();
    }

    public static String getTitle() {
        // Shown as the text of the view from getPendantView.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_TITLE, "");
    }

    public static void setHit(String hit) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_HIT, hit);
        editor.apply();
    }

    public static String getHit() {
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_HIT, "");
    }

    public static void setClickText(String clickText) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_CLICK_TEXT, clickText);
        editor.apply();
    }

    public static String getClickText() {
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_CLICK_TEXT, "");
    }

    /** 设置包名 */
    public static void setPackageName(String packageName) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_PACKAGE_NAME, packageName);
        editor.apply();
    }

    /** @see #setPackageName(String) */
    public static String getPackageName() {
        // Returns "" for a missing key, not null; isPackageInstalled treats "" as not installed.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_PACKAGE_NAME, "");
    }

    /** 依赖包，需要该包安装之后才显示 */
    public static void setDependPkg(String depend) {
        Editor editor = Pref.getSharedPreferences(PREF_TABLE).edit();
        editor.putString(KEY_DEPEND_PKG, depend);
        editor.apply();
    }

    /** 依赖包 */
    public static String getDependPkg() {
        // An empty value means no dependency, which isDependSatisfied accepts.
        return Pref.getSharedPreferences(PREF_TABLE).getString(KEY_DEPEND_PKG, "");
    }

    /** 设置节点对应的值 */
    public static void applyCloudData(PendantConfig cloudData) {
        if (ReleaseConfig.forceInternational) 
            Log.d("pendant", "setAllValue: cloudData.icon_url = " + cloudData.iconUrl);
        // A null config leaves every value unchanged.
        if (cloudData != null) {
            setPendantEnable(cloudData.enabled);
            setStartTime(cloudData.startTime);
            setEndTime(cloudData.endTime);
            setType(cloudData.type);
            setName(cloudData.name);
            setIconUrl(cloudData.iconUrl);
            setWebUrl(cloudData.webUrl);
            setInstallType(cloudData.installType);
            setTitle(cloudData.title);
            setHit(cloudData.hit);
            setClickText(cloudData.click);
            setPackageName(cloudData.packageName);
            setDependPkg(cloudData.depend);
            // 清空iconPath和installPath，重新下载
            setInstallPath("");
            setIconPath("");
        }
    }

}
