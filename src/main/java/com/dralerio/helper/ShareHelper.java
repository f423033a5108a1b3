package com.dralerio.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.dralerio.droidplugin.pm.PluginPackageManager;

import lanrovex.HostPackageFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShareHelper {
    /**
     * One resolved share activity, copied from a ResolveInfo's activity fields and label.
     */
    public static class ShareTargetInfo {
        public String packageName;
        public String componentName;
        public String targetActivity;
        public int labelRes;
        public int icon;

        @Override
        public String toString() {
            return "packageName = " + this.packageName + "   componentName = " + this.componentName + "   targetActivity = " + this.targetActivity + "   labRes = " + this.labelRes + "   labIcon = " + this.icon;
        }
    }

    /**
     * Packages that have a dedicated share component; packages outside this set share the remain
     * entry.
     */
    public static HashSet<String> sharePackages;
    public static HashSet<String> mimeTypePrefixes;
    /**
     * Maps a package name to its share targets; a package's whole set is replaced each time it is
     * collected.
     */
    public static ConcurrentHashMap<String, HashSet<ShareTargetInfo>> packageTargets;
    private static Object lock;

    static {
        ShareHelper.sharePackages = new HashSet<>();
        ShareHelper.mimeTypePrefixes = new HashSet<>();
        ShareHelper.packageTargets = new ConcurrentHashMap<>();
        ShareHelper.lock = new Object();
        ShareHelper.sharePackages.add("com.tencent.mm");
        ShareHelper.sharePackages.add("com.facebook.katana");
        ShareHelper.sharePackages.add("com.instagram.android");
        ShareHelper.mimeTypePrefixes.add("image/");
        ShareHelper.mimeTypePrefixes.add("video/");
        ShareHelper.mimeTypePrefixes.add("audio/");
    }

    /**
     * Groups consecutive entries of one package into one set and returns true for any non-null
     * list, even one that yields no targets. If a package reappears after another, as in [A1, B1,
     * A2], its later group {A2} replaces {A1} in the map. Packages absent from the list keep their
     * existing entries.
     */
    private static boolean collectShareTargets(final List<ResolveInfo> lst) {
        boolean ret = false;
        if (lst != null) {
            String pkgName = null;
            HashSet<ShareTargetInfo> targets = null;
            for (int i = 0; i < lst.size(); ++i) {
                final ResolveInfo info = lst.get(i);
                // The host's own activities are skipped, so they never become share targets.
                if (!HostPackageFilter.hostPackages.contains(info.activityInfo.packageName)) {
                    if (pkgName == null) {
                        pkgName = info.activityInfo.packageName;
                        targets = new HashSet<>();
                    }

                    if (!pkgName.equals(info.activityInfo.packageName)) {
                        packageTargets.put(pkgName, targets);
                        targets = new HashSet<>();
                        pkgName = info.activityInfo.packageName;
                    }
                    final ShareTargetInfo target = new ShareTargetInfo();
                    target.packageName = info.activityInfo.packageName;
                    target.componentName = info.activityInfo.name;
                    target.targetActivity = info.activityInfo.targetActivity;
                    target.icon = info.activityInfo.icon;
                    target.labelRes = info.labelRes;
                    // ShareTargetInfo does not override equals or hashCode, so every target is a
                    // distinct set element.
                    targets.add(target);
                }
            }
            // The last group is stored after the loop, as a group is otherwise written when the
            // next package begins.
            if (pkgName != null) {
                packageTargets.put(pkgName, targets);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Resolves share activities of just one package through PackageManagerHolder and merges them
     * into packageTargets; whether any were found is not reported.
     */
    private static void launchShareTo(final Context host, final String shareTarget) {
        final Intent predIntent = new Intent("android.intent.action.SEND");
        predIntent.setType("*/*");
        predIntent.setPackage(shareTarget);
        final List<ResolveInfo> lst = PackageManagerHolder.getInstance().queryIntentActivities(predIntent, null, 0);
        collectShareTargets(lst);
    }

    /**
     * Returns false and leaves the map unchanged when the plugin package manager throws
     * RemoteException.
     */
    public static boolean queryShareTargets(Context host, PluginPackageManager mPluginPM) {
        boolean ret = false;
        final Intent predIntent = new Intent("android.intent.action.SEND");
        predIntent.setType("*/*");
        try {
            ret = collectShareTargets(mPluginPM.queryIntentActivities(predIntent, null, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void updateShareComponents(final Context host) {
        int enableRemain = 0;
        for (final Map.Entry<String, HashSet<ShareTargetInfo>> entry : ShareHelper.packageTargets.entrySet()) {
        }
        String disableString = null;
        int enable = 0;
        int i = 0;
        // i counts the listed packages that currently have targets; each listed package's
        // component is enabled or disabled to match.
        for (final String s : ShareHelper.sharePackages) {
            if (ShareHelper.packageTargets.containsKey(s)) {
                disableString = "magic.share_" + s;
                ++i;
                enable = 1;
            } else {
                disableString = "magic.share_" + s;
                enable = 0;
            }

            if (disableString != null) {
                try {
                    final ComponentName comp = new ComponentName(host.getPackageName(), disableString);
                    // DONT_KILL_APP keeps the host process running while a component's state
                    // changes.
                    host.getPackageManager().setComponentEnabledSetting(comp, enable != 0 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                } catch (Exception e1) {
                    Log.i("Share", "DroidPlugin not Support Share");
                }
            }
        }

        // For example, with targets for com.facebook.katana and one unlisted package, i is 1 and
        // tarCount is 2, so the remain entry is enabled; when only listed packages have targets, i
        // equals tarCount and it is disabled.
        final int tarCount = ShareHelper.packageTargets.size();
        try {
            // Targets outside the known share packages go through the generic entry.
            if (i < tarCount) {
                enableRemain = 1;
            }
            final ComponentName comp = new ComponentName(host.getPackageName(), "magic.share_remain.apps");
            host.getPackageManager().setComponentEnabledSetting(comp, enableRemain == 0 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e2) {
            Log.i("Share", "DroidPlugin not Support Share");
        }
    }

    /**
     * Acts only when the plugin package manager resolves an ACTION_SEND activity inside pkg;
     * otherwise nothing changes.
     */
    public static void enableShareTarget(final Context host, final String pkg, final PluginPackageManager mPluginPM) {
        if (pkg != null) {
            boolean ret = false;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("*/*");
            List<ResolveInfo> l = null;
            try {
                // A RemoteException ends the call before any component or map change.
                l = mPluginPM.queryIntentActivities(shareIntent, null, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
                return;
            }

            for (final ResolveInfo info : l) {
                if (info.activityInfo != null && info.activityInfo.packageName != null && info.activityInfo.packageName.equals(pkg)) {
                    ret = true;
                    break;
                }
            }
            if (ret) {
                String disableString = null;
                // A listed package gets its own component name; any other package falls back to
                // the remain entry below.
                for (final String s : ShareHelper.sharePackages) {
                    if (!s.equals(pkg)) {
                        continue;
                    }
                    disableString = "magic.share_" + pkg;
                }
                try {
                    if (disableString == null) {
                        disableString = "magic.share_remain.apps";
                    }
                    final ComponentName comp2 = new ComponentName(host.getPackageName(), disableString);
                    host.getPackageManager().setComponentEnabledSetting(comp2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } catch (Exception e2) {
                    Log.i("Share", "DroidPlugin not Support Share");
                }

                // Runs after the component is enabled, even if enabling it failed, and stores the
                // package's targets in packageTargets.
                launchShareTo(host, pkg);
            }
        }
    }

    /**
     * For a package outside sharePackages this disables the shared entry, unless another package
     * outside sharePackages still has targets. The package's targets
     * are always dropped, even if disabling the component fails.
     */
    public static void disableShareTarget(final Context host, final String pkg) {
        if (pkg != null) {
            String disableString = null;
            for (final String s : ShareHelper.sharePackages) {
                if (!s.equals(pkg)) {
                    continue;
                }
                disableString = "magic.share_" + pkg;
            }
            try {
                if (disableString == null) {
                    disableString = "magic.share_remain.apps";
                    // Looks for another unlisted package in the map; if one exists, the shared
                    // remain entry must stay enabled.
                    for (final String k : ShareHelper.packageTargets.keySet()) {
                        if (!k.equals(pkg) && !ShareHelper.sharePackages.contains(k)) {
                            // Another package still uses the shared entry.
                            ShareHelper.packageTargets.remove(pkg);
                            return;
                        }
                    }
                }
                final ComponentName comp2 = new ComponentName(host.getPackageName(), disableString);
                // A listed package's own component is disabled whether or not other packages have
                // targets.
                host.getPackageManager().setComponentEnabledSetting(comp2, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.i("Share", "DroidPlugin not Support Share");
            }
            ShareHelper.packageTargets.remove(pkg);
        }
    }
}
