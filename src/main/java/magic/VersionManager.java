package magic;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Version bookkeeping in the prefs file "version_manager": "latest_version_code" is the newest
 * version the update check found (0 until one is found), "last_version_code" the version that ran
 * last.
 */
public class VersionManager {
    private static final String PREF_NAME = "version_manager";

    private static int currentVersionCode() {
        Context context = DockerApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasNewVersion() {
        return Pref.getSharedPreferences(PREF_NAME).getInt("latest_version_code", 0) > currentVersionCode();
    }

    /** Whether this version also ran last time; records the running version. */
    public static boolean isVersionUnchanged() {
        SharedPreferences prefs = Pref.getSharedPreferences(PREF_NAME);
        int current = currentVersionCode();
        boolean unchanged = prefs.getInt("last_version_code", -1) == current;
        if (!unchanged) {
            prefs.edit().putInt("last_version_code", current).apply();
        }
        return unchanged;
    }
}
