package com.dralerio.droidplugin.client;

import android.content.pm.PackageInfo;

import com.dralerio.droidplugin.pm.PackageManagerHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Packages whose providers a space app's process leaves as they are: the packages of the space,
 * whose providers this process installs itself.
 */
public class ProcessHelper {
    private static ProcessHelper instance;

    private final Set<String> excluded = new HashSet<String>();

    public static synchronized void prepare() {
        ProcessHelper helper = new ProcessHelper();
        List<PackageInfo> packages = PackageManagerHolder.getInstance().getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo info : packages) {
                helper.excluded.add(info.packageName);
            }
        }
        instance = helper;
    }

    public static ProcessHelper getInstance() {
        return instance;
    }

    public boolean isExcluded(String packageName) {
        return excluded.contains(packageName);
    }
}
