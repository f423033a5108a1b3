/*
 * Installs bundled plugin APKs listed by ClearPushManager and records which ones are done. On a
 * background worker, each entry whose package is not among the plugin framework's installed
 * packages is looked up as a file in the app's private files directory. That file is checked
 * against the expected signature and installed through UserPluginHelper. A successful install adds
 * the package to the toolbox, saves the toolbox file and sets its pending flag to false in shared
 * preferences, where isInstallPending reads it.
 */
package com.qihoo.magic.clear;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.toolbox.ToolboxManager;
import com.qihoo.magic.toolbox.ToolboxLoader;
import com.qihoo360.mobilesafe.ipcpref.BackgroundWorker;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;
import java.util.List;

import magic.PackageArchiveUtils;

class PluginInstaller {
    private static final String TAG = PluginInstaller.class.getSimpleName();

    /**
     * 安装内置插件
     * <p/>
     * 检测步骤：
     * 1.内置应用是否已经安装;
     * 2.校验私有目录中apk文件的签名；
     * 3.安装apk文件；
     */
    static void installInnerPlugins(final List<ClearPushManager.PluginPushNode> pluginNodes) {
        BackgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                Context ctx = DockerApplication.getAppContext();
                // The list is read when the task runs, not when it is submitted. An entry that
                // fails the signature check is skipped for this pass.
                for (ClearPushManager.PluginPushNode node : pluginNodes) {
                    boolean isInstalled = isPackageInstalled(ctx, node.pkg);

                    if (!isInstalled) {
                        if (ReleaseConfig.forceInternational) {
                            Log.d(TAG, "Install inner plugin:" + node.pkg);
                        }
                        String privateDir = ctx.getFilesDir() + File.separator;

                        String destPath = privateDir + node.apk;
                        if (PackageArchiveUtils.hasSignature(ctx, destPath, node.sign)) {
                            doInstall(destPath);
                        }
                    }
                }
            }
        });
    }

    private static void doInstall(final String destPath) {
        if (ReleaseConfig.forceInternational) {
            Log.d(TAG, "doInstall,destPath:" + destPath);
        }
        UserPluginHelper.installPluginWithCallback(DockerApplication.getAppContext(), destPath, new IPackageInstallCallback.Stub() {
            @Override
            public void onStarted(String s) {

            }

            @Override
            public void onProgress(String s, int i) {

            }

            @Override
            public void onFinished(String pkg, boolean success) {
                // Failed installs are ignored, so the pending flag stays true and the plugin is
                // tried again on the next config load.
                if (success) {
                    handleInstallFinished(pkg);
                }
            }
        });
    }

    private static void handleInstallFinished(final String pkg) {
        Log.i(TAG, "handleInstallFinished:" + pkg);

        // 内置应用，安装完毕后需要添加到工具箱中
        ToolboxManager tbm = ToolboxLoader.getInstance(DockerApplication.getAppContext());

        ToolboxManager.ToolboxItem item = new ToolboxManager.ToolboxItem();
        item.pkg = pkg;
        tbm.addItem(item);
        // The toolbox with the new item is written to red_tb.json before the pending flag is
        // cleared.
        tbm.saveToFile(DockerApplication.getAppContext(), true, "red_tb.json");

        // 清理为未安装标志
        Pref.getDefaultSharedPreferences().edit().putBoolean("install_key_prefix_" + pkg, false).apply();
    }

    public static boolean isInstallPending(String pkg) {
        // Defaults to true, so a package counts as pending until handleInstallFinished writes
        // false for it.
        return Pref.getDefaultSharedPreferences().getBoolean("install_key_prefix_" + pkg, true);
    }

    static boolean isPackageInstalled(Context ctx, String pkg) {
        // An empty name and a null or empty installed list both count as not installed. Otherwise
        // the name must exactly match an installed package name.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        List<PackageInfo> installedPkgs = UserPluginHelper.getInstalledPackages(ctx);

        if (installedPkgs == null || installedPkgs.size() == 0) {
            return false;
        }

        for (PackageInfo pi : installedPkgs) {
            if (pkg.equals(pi.packageName)) {
                return true;
            }
        }

        return false;
    }
}
