package magic;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Version bookkeeping: the newest version is the one the update check found (UpdateInfo), and
 * "last_version_code" in the prefs file "version_manager" the version that ran last.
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
        return com.qihoo360.mobilesafe.update.UpdateInfo.getVersionCode() > currentVersionCode();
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
