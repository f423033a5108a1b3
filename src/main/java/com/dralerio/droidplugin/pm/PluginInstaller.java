package com.dralerio.droidplugin.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.helper.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import magic.FileUtils;

/**
 * Installs an APK file into the space: copies it to the package's apk dir and records it.
 */
public class PluginInstaller {

    // No GET_SIGNATURES: nothing reads an installed package's signatures, and an APK whose
    // signature cannot be verified would be refused.
    static final int ARCHIVE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
            | PackageManager.GET_META_DATA;

    /**
     * Synchronous. Returns 1 on success, -1 if the file is no APK, -2 if it cannot be copied.
     */
    public static int install(String apk, int flags, IPackageInstallCallback callback, int installType) {
        Context context = PluginApplication.getAppContext();
        PluginPackageManagerImpl core = PluginPackageManagerImpl.getInstance();
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk, ARCHIVE_FLAGS);
        if (info == null) {
            core.notifyFinished(null, callback, false);
            return -1;
        }
        String pkg = info.packageName;
        core.notifyStarted(pkg, callback);
        File target = new File(PluginDirHelper.getApkPath(context, pkg));
        target.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(apk);
            out = new FileOutputStream(target);
            FileUtils.copyStream(in, out);
        } catch (IOException e) {
            Log.e("PluginInstaller", "copy " + apk + " failed", e);
            core.notifyFinished(pkg, callback, false);
            return -2;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
        core.addRecord(pkg, installType, readApk(context, apk, pkg));
        core.notifyProgress(pkg, callback);
        core.notifyFinished(pkg, callback, true);
        return 1;
    }

    /** The PackageInfo of an APK, with its paths pointing at the space's copy and data dir. */
    static PackageInfo readApk(Context context, String apk, String pkg) {
        String copy = PluginDirHelper.getApkPath(context, pkg);
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk, ARCHIVE_FLAGS);
        if (info != null) {
            if (info.applicationInfo == null) {
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
            }
            info.applicationInfo.sourceDir = copy;
            info.applicationInfo.publicSourceDir = copy;
            info.applicationInfo.dataDir = PluginDirHelper.getPluginDataDir(context, pkg);
            new File(info.applicationInfo.dataDir).mkdirs();
        }
        return info;
    }
}
