package com.dralerio.helper;

import android.content.Context;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.pm.PackageManagerHolder;

/**
 * Checks on the current process.
 */
public class ProcessChecker {

    /**
     * The space user a package runs under: every package of the space belongs to the default one.
     * -1 when the space does not hold the package.
     */
    public static int readVuid(Context context, String packageName) {
        if (PackageManagerHolder.getInstance().getPackageInfo(packageName, 0) != null) {
            return DockerClient.defaultVuid();
        }
        return -1;
    }

    /**
     * True in the host's main process, whose name is the package name.
     */
    public static boolean isHostProcess(Context context) {
        return TextUtils.equals(context.getPackageName(), PluginApplication.getCurrentProcessName());
    }
}
