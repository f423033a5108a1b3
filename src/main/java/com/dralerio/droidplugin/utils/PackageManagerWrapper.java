package com.dralerio.droidplugin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * The device's package manager, for callers that list the phone's own apps.
 */
public class PackageManagerWrapper {
    private final Context context;

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }

    public List<PackageInfo> getInstalledPackages(int flags) {
        return context.getPackageManager().getInstalledPackages(flags);
    }
}
