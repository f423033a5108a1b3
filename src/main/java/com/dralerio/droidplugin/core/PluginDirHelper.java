package com.dralerio.droidplugin.core;

import android.content.Context;

import java.io.File;

/**
 * Paths of the space's packages: {@code <dataDir>/Plugin/<pkg>/}, with the app data under
 * {@code data/<pkg>} and the APK copy under {@code apk/}.
 */
public class PluginDirHelper {

    public static File getBaseDir(Context context) {
        return new File(context.getApplicationInfo().dataDir, "Plugin");
    }

    private static String path(Context context, String pkg, String child) {
        return new File(new File(getBaseDir(context), pkg), child).getPath();
    }

    public static String getPluginDataDir(Context context, String pkg) {
        return path(context, pkg, "data/" + pkg);
    }

    public static String getApkPath(Context context, String pkg) {
        return path(context, pkg, "apk/base.apk");
    }

    public static String getBackupApkPath(Context context, String pkg) {
        return path(context, pkg, "apk/backup.apk");
    }

    public static String getApkInfoPath(Context context, String pkg) {
        return path(context, pkg, "apk/backup.info");
    }

    public static String getOptimizedDirectory(Context context, String pkg) {
        return path(context, pkg, "dalvik-cache");
    }

    public static String getNativeLibraryDir(Context context, String pkg) {
        return path(context, pkg, "lib");
    }

    public static String getPluginExternalDir(Context context, String pkg) {
        File external = context.getExternalFilesDir(null);
        return external == null ? null : new File(new File(external, "Plugin"), pkg).getPath();
    }
}
