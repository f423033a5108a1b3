package com.dralerio.helper;

import android.content.Context;

import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;

/**
 * Boot priority of a package for the space's boot broadcast: 1 for a package in the space, 0
 * (no boot broadcast) otherwise. The code gives no finer rule.
 */
public class BootPriorityHelper {
    public static int getBootPriority(Context context, String packageName) {
        return PluginPackageManagerImpl.getInstance().isPackageInstalled(packageName) ? 1 : 0;
    }
}
