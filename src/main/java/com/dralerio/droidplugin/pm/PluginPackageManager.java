package com.dralerio.droidplugin.pm;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The core's package-side binder interface (AIDL-style). In one process asInterface gives the
 * core object itself, so calls are direct.
 */
public interface PluginPackageManager extends IInterface {

    int installPackage(String apkFile, int flags, IPackageInstallCallback callback) throws RemoteException;

    int installPackageFromSys(PackageInfo packageInfo, IPackageInstallCallback callback) throws RemoteException;

    int installPackage(PackageInfo packageInfo, IPackageInstallCallback callback, boolean onlyIfPresent) throws RemoteException;

    void deletePackage(String packageName, int flags, IPackageInstallCallback callback) throws RemoteException;

    boolean isPackageInstalling(String packageName) throws RemoteException;

    PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException;

    ApplicationInfo getApplicationInfo(String packageName, int flags) throws RemoteException;

    List<PackageInfo> getInstalledPackages(int flags) throws RemoteException;

    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException;

    List<IntentFilter> getReceiverIntentFilter(ActivityInfo info) throws RemoteException;

    int getInstallType(String packageName) throws RemoteException;

    boolean checkPluginExistsByPluginName(String pluginName) throws RemoteException;

    boolean checkPluginExistsByPluginPackage(String packageName) throws RemoteException;

    String[] getRelevantPackages(String packageName) throws RemoteException;

    int getCurrentGoogleFrameworkState() throws RemoteException;

    void unInstallGoogleFramework(boolean forceUninstall) throws RemoteException;

    void manualInstallGoogleFramework() throws RemoteException;

    boolean isInstallerWorking() throws RemoteException;

    void setPluginUpgradeControlConfigData(String jsonData) throws RemoteException;

    void setBadgeCount(int vuid, String packageName, String className, int count) throws RemoteException;

    abstract class Stub extends Binder implements PluginPackageManager {
        private static final String DESCRIPTOR = "com.dralerio.droidplugin.pm.PluginPackageManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PluginPackageManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof PluginPackageManager ? (PluginPackageManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
