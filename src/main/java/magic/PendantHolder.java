/*
 * Keeps one PendantManager for the process and decides whether the pendant may be shown. init must
 * run before getInstance or addTask do anything: until then getInstance returns null and tasks are
 * dropped. canShowPendant reads only the values PendantPrefs holds, plus plugin-manager package
 * lookups, so it works whether or not the manager exists.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.lanrovex.LanroVex;

public class PendantHolder {
    private static PendantManager instance = null;

    public static void init(Context context) {
        // Only the first call creates the manager, and the contexts of later calls are ignored.
        if (instance == null) {
            instance = new PendantManager(context);
        }
    }

    public static PendantManager getInstance() {
        return instance;
    }

    public static void addTask(SilentUpdateMessage updateMessage) {
        if (instance != null) {
            instance.addTask(updateMessage);
        }
    }

    private static boolean isDependSatisfied(Context context) {
        // An empty dependency means none is required; otherwise the dependency must be present in
        // the plugin manager.
        return TextUtils.isEmpty(PendantPrefs.getDependPkg()) 
                || LanroVex.pluginManager().getPackageInfo(PendantPrefs.getDependPkg(), 0) != null;
    }

    private static boolean isPackageInstalled(Context context) {
        return !TextUtils.isEmpty(PendantPrefs.getPackageName()) 
                && LanroVex.pluginManager().getPackageInfo(PendantPrefs.getPackageName(), 0) != null;
    }

    public static boolean canShowPendant(Context context) {
        long curTime = System.currentTimeMillis() / 1000;
        if (ReleaseConfig.forceInternational) {
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantEnable() = " + PendantPrefs.isPendantEnable());
            Log.d("pendant", "canShowPendant: curTime = " + curTime);
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantStartTime() = " + PendantPrefs.getStartTime());
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantEndTime()) = " + PendantPrefs.getEndTime());
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantType() = " + PendantPrefs.getType());
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantIconPath() = " + PendantPrefs.getIconPath());
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantInstallPath() = " + PendantPrefs.getInstallPath());
            Log.d("pendant", "canShowPendant: PendantSharedPref.getPendantInstallPath() = " + PendantPrefs.getInstallPath());
        }
        
        // Start and end are in seconds, with the start inclusive and the end exclusive: with start
        // 100 and end 200, a curTime of 200 fails. Type 1 needs an icon, an install path and the
        // dependency; type 0 shows only while the package is absent; type 2 needs only the time
        // window.
        return PendantPrefs.isPendantEnable() && curTime >= PendantPrefs.getStartTime() && curTime < PendantPrefs.getEndTime()
                && ((PendantPrefs.getType() == 1 
                        && !TextUtils.isEmpty(PendantPrefs.getIconPath())
                        && !TextUtils.isEmpty(PendantPrefs.getInstallPath()) 
                        && isDependSatisfied(context))
                || (PendantPrefs.getType() == 0 && !isPackageInstalled(context))
                || PendantPrefs.getType() == 2);
    }
}
