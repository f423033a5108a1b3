package com.qihoo.magic.floatwin.view.bigwindow.toppage;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;

import magic.AppEntry;

/**
 * What the big float page asks of its controller.
 */
interface AppLaunchController {
    void launchApp(Context context, AppEntry entry, IActivityCallback callback);

    boolean installApp(PackageInfo info, IPackageInstallCallback callback);

    void loadApps(AppListView listView);

    void cleanMemory();
}
