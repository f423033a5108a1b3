/*
 * Evaluates conditions about another package and the device: whether its version name lies in a
 * range, whether the API level lies in a range, whether a process with its uid is running, and
 * whether a stored preference string still holds a given value. matchesRelyCondition is the
 * dispatcher: it splits a "min,max" value and routes it to checkAppVersion, checkSdkVersion or
 * isProcessRunning. isProcessRunning picks one of three ways to list running work by API level and
 * compares the uids it finds with the package's uid from getUid. All methods are static and share
 * no state.
 */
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
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class KeepLiveHelper {
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private static final String TAG = DEBUG
            ? "KeepLiveHelper" : KeepLiveHelper.class.getSimpleName();

    /**
     * Both bounds are inclusive and an empty bound is open. A package whose version name is empty
     * or unavailable never matches. Example: version "2.5" with min "2.0" and max "3" passes.
     */
    public static boolean checkAppVersion(String pkg, String minAppVer, String maxAppVer) {
        String version = PackageUtil.getVersionName(DockerApplication.getAppContext(), pkg);
        if (DEBUG) {
            Log.d(TAG, "checkAppExistVer: version = " + version
                    + ", minVer = " + minAppVer + ", maxVer = " + maxAppVer);
        }
        if (TextUtils.isEmpty(version)) return false;
        if (!TextUtils.isEmpty(minAppVer) && compareVersions(version, minAppVer) < 0) {
            return false;
        }
        return TextUtils.isEmpty(maxAppVer) || compareVersions(version, maxAppVer) <= 0;
    }

    /**
     * Compares dot-separated parts from left to right and pads the shorter string with "0" parts,
     * so "2" equals "2.0". Parts that are all digits compare as numbers of any length, so "1.10"
     * is above "1.9". If either part has other characters they compare as strings, so "2a" against
     * "10" is above, because '2' sorts after '1'.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    public static boolean checkSdkVersion(int minSdkVer, int maxSdkVer) {
        if (DEBUG) {
            int sdk = android.os.Build.VERSION.SDK_INT;
            Log.d(TAG, "checkSdkVer: sdk = " + sdk
                    + ", minSdk = " + minSdkVer + ", maxSdk = " + maxSdkVer);
        }
        // A bound of 0 or below leaves that side open; for example, min 21 with max 0 accepts
        // every level from 21 up.
        return (minSdkVer <= 0 || Build.VERSION.SDK_INT >= minSdkVer)
                && (maxSdkVer <= 0 || Build.VERSION.SDK_INT <= maxSdkVer);
    }

    public static boolean isProcessRunning(Context ctx, String pkg) {
        try {
            // getUid gives -1 for a missing package, which no listed entry is expected to carry,
            // so the check then ends false.
            int uid = getUid(ctx, pkg);
            if (DEBUG) {
                Log.d(TAG, "checkProcessRunning: pkg = " + pkg
                        + ", uid = " + uid);
            }
            // From N up only running services are listed and compared by uid, so a package counts
            // as running here only when it has a running service.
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
                // From Lollipop up to N the uids come from parsing the output of ps.
                List<Integer> uids = getSpecificUids(pkg);
                if (DEBUG && uids != null && uids.size() > 0) {
                    for (Integer specificId : uids) {
                        Log.d(TAG, "checkProcessRunning: specificId = " + specificId);
                    }
                }
                return uids != null && uids.contains(uid);
            } else {
                // Below Lollipop the list of running app processes is scanned by uid.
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
            // Any exception from the lookups ends in false.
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
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Keeps rows whose first column starts with "u" and that mention the package
                // anywhere in the row. The text before the first space is turned into a uid by
                // name. A uid may be added more than once; the caller only tests contains.
                if (line.startsWith("u") && line.contains(packageName)) {
                    int uid = android.os.Process.getUidForName(line.split(" ")[0]);
                    processIds.add(uid);
                }
            }
            // Waits for ps to exit after its output is read. A failure at any step returns the
            // uids collected so far.
            p.waitFor();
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
    public static boolean isPackageExist(Context ctx, String pkg) {
        return PackageUtil.isPackageInstalled(ctx, pkg);
    }

    /**
     * Checks the condition a keep-alive guide relies on: "app_version" (value "min,max" version
     * names), "sdk_version" (value "min,max" API levels, 0 = open) or "process_running" (value
     * "true" or "false"); no condition always matches.
     */
    public static boolean matchesRelyCondition(String pkg, String condition, String value) {
        if (TextUtils.isEmpty(condition)) {
            return true;
        }
        // Limit -1 keeps trailing empty fields, so "21," gives min "21" and max "", and a null
        // value acts like "". A value without a comma gives only a min.
        String[] range = (value == null ? "" : value).split(",", -1);
        String min = range[0].trim();
        String max = range.length > 1 ? range[1].trim() : "";
        if ("app_version".equals(condition)) {
            return checkAppVersion(pkg, min, max);
        } else if ("sdk_version".equals(condition)) {
            // Empty bounds become 0, which leaves that side open; a bound that is not a number
            // throws NumberFormatException to the caller.
            return checkSdkVersion(TextUtils.isEmpty(min) ? 0 : Integer.parseInt(min),
                    TextUtils.isEmpty(max) ? 0 : Integer.parseInt(max));
        } else if ("process_running".equals(condition)) {
            // The whole value is parsed, not the split parts: "true" in any letter case expects a
            // running process, and anything else expects none.
            return isProcessRunning(DockerApplication.getAppContext(), pkg) == Boolean.parseBoolean(value);
        }
        // A condition name not handled above never matches.
        return false;
    }

    /** True when no state is named, or the stored state under key still equals value. */
    public static boolean isStateUnchanged(String key, String value) {
        // A missing key reads as "", so an empty value also counts as unchanged when nothing is
        // stored under the key.
        return TextUtils.isEmpty(key) || TextUtils.equals(
                com.qihoo360.mobilesafe.ipcpref.Pref.getDefaultSharedPreferences().getString(key, ""), value);
    }
}
