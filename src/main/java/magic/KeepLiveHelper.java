package magic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class KeepLiveHelper {
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private static final String TAG = DEBUG
            ? "KeepLiveHelper" : KeepLiveHelper.class.getSimpleName();

    public static boolean checkAppVersion(String pkg, String minAppVer, String maxAppVer) {
        String version = PackageUtils.getVersionName(DockerApplication.getAppContext(), pkg);
        if (DEBUG) {
            Log.d(TAG, "checkAppExistVer: version = " + version
                    + ", minVer = " + minAppVer + ", maxVer = " + maxAppVer);
        }
        if (TextUtils.isEmpty(version)) return false;
        if (!TextUtils.isEmpty(minAppVer) && version.compareTo(minAppVer) < 0) {
            return false;
        }
        return TextUtils.isEmpty(maxAppVer) || version.compareTo(maxAppVer) <= 0;
    }

    public static boolean checkSdkVersion(int minSdkVer, int maxSdkVer) {
        if (DEBUG) {
            int sdk = android.os.Build.VERSION.SDK_INT;
            Log.d(TAG, "checkSdkVer: sdk = " + sdk
                    + ", minSdk = " + minSdkVer + ", maxSdk = " + maxSdkVer);
        }
        return (minSdkVer <= 0 || Build.VERSION.SDK_INT >= minSdkVer)
                && (maxSdkVer <= 0 || Build.VERSION.SDK_INT <= maxSdkVer);
    }

    public static boolean isProcessRunning(Context ctx, String pkg) {
        try {
            int uid = getUid(ctx, pkg);
            if (DEBUG) {
                Log.d(TAG, "checkProcessRunning: pkg = " + pkg
                        + ", uid = " + uid);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager == null) {
                    return false;
                }
                List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
                if (list == null || list.size() <= 0) {
                    return false;
                }
                for (ActivityManager.RunningServiceInfo info : list) {
                    if (info.uid == uid) {
                        Log.d(TAG, "checkProcessRunning: specificId = " + info.uid);
                        return true;
                    }
                }
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<Integer> uids = getSpecificUids(pkg);
                if (DEBUG && uids != null && uids.size() > 0) {
                    for (Integer specificId : uids) {
                        Log.d(TAG, "checkProcessRunning: specificId = " + specificId);
                    }
                }
                return uids != null && uids.contains(uid);
            } else {
                ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager == null) {
                    return false;
                }
                List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
                if (list == null || list.size() <= 0) {
                    return false;
                }
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.uid == uid) {
                        Log.d(TAG, "checkProcessRunning: specificId = " + info.uid);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "checkProcessRunning: ", e);
            }
        }
        return false;
    }

    private static List<Integer> getSpecificUids(String packageName) {
        List<Integer> processIds = new ArrayList<>();
        try {
            Process p = Runtime.getRuntime().exec("ps");
            p.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("u") && line.contains(packageName)) {
                    int uid = android.os.Process.getUidForName(line.split(" ")[0]);
                    processIds.add(uid);
                }
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "getSpecificUIDs: ", e);
            }
        }
        return processIds;
    }

    private static int getUid(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            if (info != null) {
                return info.uid;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
