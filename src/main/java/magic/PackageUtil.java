/*
 * Classifies installed packages from their PackageInfo using several tests: system flags,
 * launchability, membership in the GOOGLE_PACKAGES list (split into core and optional ranges), and
 * a small map of per-package flags. It also lists package names, checks whether a package is
 * installed and reads its version name. It reads and sets the enabled state of the app's own
 * ShortcutEntryActivity component too. All matching against the list ignores case.
 */
package magic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.ShortcutEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageUtil {
    private static final String TAG = PackageUtil.class.getSimpleName();

    /**
     * Order matters: the first three entries are the core set checked by isGoogleCoreApp, and
     * index 3 onward is the optional set, so inserting an entry before index 3 moves an existing
     * entry between the sets.
     */
    private static final String[] GOOGLE_PACKAGES = new String[]{
            "com.google.android.gsf",
            "com.google.android.gms",
            "com.google.android.gsf.login",
            "com.google.android.backuptransport",
            "com.google.android.backup",
            "com.google.android.configupdater",
            "com.google.android.syncadapters.contacts",
            "com.google.android.feedback",
            "com.google.android.onetimeinitializer",
            "com.google.android.partnersetup",
            "com.google.android.setupwizard",
            "com.google.android.syncadapters.calendar",
            "com.android.vending",
            "com.google.android.play.games",
            "com.google.android.wearable.app",
            "com.google.android.wearable.app.cn",
    };

    public static boolean isSystemApp(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isUpdatedSystemApp(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Requires a launcher intent and neither system flag, so a preinstalled app that was later
     * updated is still excluded.
     */
    public static boolean isUserLaunchableApp(PackageInfo info, Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null
                && !isSystemApp(info) && !isUpdatedSystemApp(info);
    }

    /**
     * Compares against this app's own package name, ignoring case.
     */
    public static boolean isSelfPackage(PackageInfo info, Context context) {
        return info.packageName.equalsIgnoreCase(context.getPackageName());
    }

    public static boolean isGooglePackageName(String packageName) {
        for (int i = 0; i < GOOGLE_PACKAGES.length; i++) {
            if (GOOGLE_PACKAGES[i].equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isGooglePackageName, applied to the package's name.
     */
    public static boolean isGoogleApp(PackageInfo info) {
        for (int i = 0; i < GOOGLE_PACKAGES.length; i++) {
            if (GOOGLE_PACKAGES[i].equalsIgnoreCase(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGoogleCoreApp(PackageInfo info) {
        // Covers indices 0 to 2 only.
        for (int i = 0; i < 3; i++) {
            if (GOOGLE_PACKAGES[i].equalsIgnoreCase(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGoogleOptionalApp(PackageInfo info) {
        // Scans from the end down to index 3, the complement of isGoogleCoreApp within the list.
        for (int i = GOOGLE_PACKAGES.length - 1; i >= 3; i--) {
            if (GOOGLE_PACKAGES[i].equalsIgnoreCase(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public and mutable, so callers may add entries; the one preset entry maps to false.
     */
    public static HashMap<String, Boolean> packageFlags = new HashMap<String, Boolean>();

    static {
        packageFlags.put("com.meizu.gamecenter.service", false);
    }

    /**
     * A package that is absent from the map, or mapped to false, is not flagged. With only the
     * preset entry, this returns false for every package until an entry set to true is added.
     */
    public static boolean isFlaggedPackage(PackageInfo info) {
        Boolean b = packageFlags.get(info.packageName);
        return b != null ? b.booleanValue() : false;
    }

    public static boolean isAssistantPackage(String pn) {
        return "com.magic.assistant".equals(pn);
    }

    /**
     * Null in gives null out, and an empty list gives an empty list; otherwise the names keep the
     * input order.
     */
    public static ArrayList<String> getPackageNames(@Nullable List<PackageInfo> packageInfos) {
        ArrayList<String> packages = null;
        if (packageInfos != null) {
            packages = new ArrayList<>(packageInfos.size());
            for (PackageInfo info : packageInfos) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /**
     * Returns the component's current enabled setting, falling back to
     * COMPONENT_ENABLED_STATE_DEFAULT when the lookup throws.
     */
    public static int getShortcutEnabledState(Context context) {
        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        try {
            ComponentName component = new ComponentName(context.getPackageName(), ShortcutEntryActivity.class.getName());
            state = context.getPackageManager().getComponentEnabledSetting(component);
        } catch (Exception e) {
            if (ReleaseConfig.DEBUG) {
                Log.i(TAG, "activiate shortcut entry activity failed", e);
            }
        }
        return state;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo info = null;
        boolean installedPackage = false;
        if (context.getPackageManager() != null) {
            try {
                // getPackageInfo throws for an unknown package; the exception is swallowed and
                // info stays null, which gives false.
                info = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
            }
            if (info != null) {
                installedPackage = true;
            }
        }
        return installedPackage;
    }

    public static void setShortcutEnabled(Context context, boolean enabled) {
        try {
            ComponentName component = new ComponentName(context.getPackageName(), ShortcutEntryActivity.class.getName());
            // DONT_KILL_APP changes the component state without stopping the running app; failures
            // are only logged, and only in debug builds.
            context.getPackageManager().setComponentEnabledSetting(component,
                    !enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            if (ReleaseConfig.DEBUG) {
                Log.i(TAG, "activiate shortcut entry activity failed", e);
            }
        }
    }

    /** Version name of an installed package, or null when it is not installed. */
    public static String getVersionName(Context context, String packageName) {
        try {
            // versionName can itself be null when the package declares none, so null does not
            // always mean the package is not installed.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
