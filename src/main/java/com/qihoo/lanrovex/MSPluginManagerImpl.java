/*
 * Implements MSPluginManager as a thin facade. Almost every method forwards its arguments
 * unchanged to the PackageManagerHolder singleton and returns its result, so behaviour, threading
 * and errors are the holder's. Dex injection and registration go to the PluginInjector singleton
 * instead. Plugin-file checks and loading go to PluginLoader, and the storage size and clear
 * methods call static StorageUtils methods. Apart from the shorter overloads that fill null for a
 * missing process or sender, only isPluginApp computes anything here. The single instance is
 * created lazily and reached through LanroVex.pluginManager().
 */
package com.qihoo.lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.interfaces.INotificationInterface;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.qihoo.plugin.PluginLoader;

import java.util.List;

import lanrovex.PluginInjector;
import lanrovex.StorageUtils;

final class MSPluginManagerImpl implements MSPluginManager {

    /**
     * Volatile makes the double-checked locking below publish a fully constructed instance to
     * every thread.
     */
    private static volatile MSPluginManagerImpl instance;

    @SuppressWarnings("WeakerAccess")
    public static MSPluginManager getInstance() {
        // The outer check avoids taking the lock once the instance exists. The inner check, made
        // under the lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (MSPluginManagerImpl.class) {
                if (instance == null) {
                    instance = new MSPluginManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * A private constructor keeps getInstance as the only way to get an instance.
     */
    private MSPluginManagerImpl() {
    }

    @Override
    public IBinder getBinderFromPlugin(String name, String action) {
        // Supplies null for the process, so both overloads end in the same three-argument holder
        // call.
        return getBinderFromPlugin(name, action, null);
    }

    @Override
    public IBinder getBinderFromPlugin(String name, String action, String proc) {
        // The holder performs the lookup; null for proc is passed through as given.
        return PackageManagerHolder.getInstance().getBinderFromPlugin(name, action, proc);
    }

    @Override
    public void startPluginActivity(String pkgName, String clzName, Intent launchIntent) {
        // Forwards the package, class and launch intent unchanged to the holder.
        PackageManagerHolder.getInstance().startPluginActivity(pkgName, clzName, launchIntent);
    }

    @Override
    public boolean isV5PluginPath(String path) {
        // Static check on the path alone; no PluginLoader instance is involved.
        return PluginLoader.isPluginFile(path);
    }

    @Override
    public void newV5Plugin(String pluginPath) {
        PluginLoader.getInstance().loadPlugins();
    }

    @Override
    public void addMainBinder(String action, IBinder binder) {
        // Unlike getBinderFromPlugin, this overload maps to its own two-argument holder method
        // instead of filling in a null process.
        PackageManagerHolder.getInstance().addMainBinder(action, binder);
    }

    @Override
    public void addMainBinder(String pkgName, IBinder binder, String proc) {
        PackageManagerHolder.getInstance().addMainBinder(pkgName, binder, proc);
    }

    @Override
    public void removeMainBinder(String action) {
        // Same pattern as addMainBinder: each overload has its own holder method.
        PackageManagerHolder.getInstance().removeMainBinder(action);
    }

    @Override
    public void removeMainBinder(String action, String proc) {
        PackageManagerHolder.getInstance().removeMainBinder(action, proc);
    }

    @Override
    public int injectPluginDexIfNeeded(String pkgName) {
        // The PluginInjector result is returned unchanged, and the holder is not involved.
        return PluginInjector.getInstance().inject(pkgName);
    }

    @Override
    public void registerInjectPlugin(String pkgName, String fileName, int size, String className) {
        // The four arguments pass through in declared order. The parameter names here differ from
        // the interface, but the positions match.
        PluginInjector.getInstance().register(pkgName, fileName, size, className);
    }

    @Override
    public boolean isPluginApp(String packageName) {
        // Only an exact 3 counts. For example, a type of 1 (installed) or 2 (download) gives
        // false, as does 0 (unknown).
        return PackageManagerHolder.getInstance().getInstallType(packageName) == APP_FROM_PLUGIUN;
    }

    @Override
    public boolean checkPluginExistsByPluginName(String packageName) {
        // Forwards to the holder; the parameter holds a plugin name despite its package-style
        // label.
        return PackageManagerHolder.getInstance().checkPluginExistsByPluginName(packageName);
    }

    @Override
    public boolean checkPluginExistsByPluginPackage(String packageName) {
        return PackageManagerHolder.getInstance().checkPluginExistsByPluginPackage(packageName);
    }

    @Override
    public String[] getRelevantPackages(String packageName) {
        // The array comes straight from the holder, and no copy is made here.
        return PackageManagerHolder.getInstance().getRelevantPackages(packageName);
    }

    @Override
    public ComponentName startServiceByService(Intent service) {
        // The returned ComponentName is passed back without inspection.
        return PackageManagerHolder.getInstance().startServiceByService(service);
    }

    @Override
    public int startMainActivityByService(Intent service, IBinder token, int resultTo, Bundle options, IActivityCallback callback) {
        // All five arguments, including the callback, reach the holder unchanged.
        return PackageManagerHolder.getInstance().startMainActivityByService(service, token, resultTo, options, callback);
    }

    @Override
    public int startActivityByService(Intent intent, IBinder resultTo, int requestCode, Bundle options) {
        return PackageManagerHolder.getInstance().startActivityByService(intent, resultTo, requestCode, options);
    }

    @Nullable
    @Override
    public Intent getLaunchIntentForPackage(String packageName) {
        // The annotation is repeated here so the null contract stays visible on the
        // implementation.
        return PackageManagerHolder.getInstance().getLaunchIntentForPackage(packageName);
    }

    @Override
    public int forceKillApps(String packageName) {
        // The holder's int status is returned as is.
        return PackageManagerHolder.getInstance().forceKillApps(packageName);
    }

    @Override
    public boolean isPackageInstalling(String packageName) {
        return PackageManagerHolder.getInstance().isPackageInstalling(packageName);
    }

    @Override
    public int installPackage(String apkFile, int flags, IPackageInstallCallback callback) {
        // Installs are handed straight to the holder, and the callback is not wrapped.
        return PackageManagerHolder.getInstance().installPackage(apkFile, flags, callback);
    }

    @Override
    public int installPackageFromSys(PackageInfo packageInfo, IPackageInstallCallback callback) {
        return PackageManagerHolder.getInstance().installPackageFromSys(packageInfo, callback);
    }

    @Override
    public boolean isConnected() {
        // Connection state lives in the holder; this class keeps no state besides its instance.
        return PackageManagerHolder.getInstance().isConnected();
    }

    @Override
    public void addServiceConnection(ServiceConnection conn) {
        // Add and remove both go to the holder, so the same ServiceConnection object must be
        // passed to each.
        PackageManagerHolder.getInstance().addServiceConnection(conn);
    }

    @Override
    public void removeServiceConnection(ServiceConnection conn) {
        PackageManagerHolder.getInstance().removeServiceConnection(conn);
    }


    @Override
    public int broadcastIntent(int appid, Intent intent, String resolvedType, Bundle options, String[] requiredPermissions) {
        // Fills a null sender and calls the holder's six-argument method, so both overloads share
        // one holder entry.
        return PackageManagerHolder.getInstance().broadcastIntent(appid, intent, null, resolvedType, options, requiredPermissions);
    }

    @Override
    public int broadcastIntent(int appid, Intent intent, IBinder sender, String resolvedType, Bundle options, String[] requiredPermissions) {
        // The sender binder is forwarded as given.
        return PackageManagerHolder.getInstance().broadcastIntent(appid, intent, sender, resolvedType, options, requiredPermissions);
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        // The list is the holder's, passed back directly.
        return PackageManagerHolder.getInstance().getInstalledPackages(flags);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        return PackageManagerHolder.getInstance().getApplicationInfo(packageName, flags);
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) {
        return PackageManagerHolder.getInstance().getPackageInfo(packageName, flags);
    }

    @Override
    public void deletePackage(String pkgName, int flag, IPackageInstallCallback cb) {
        // Void like the interface method, so the result is delivered only through cb.
        PackageManagerHolder.getInstance().deletePackage(pkgName, flag, cb);
    }

    @Override
    public List<IntentFilter> getReceiverIntentFilter(ActivityInfo info) {
        return PackageManagerHolder.getInstance().getReceiverIntentFilter(info);
    }

    @Override
    public int getInstallType(String pkgName) {
        // Public form of the lookup that isPluginApp uses internally.
        return PackageManagerHolder.getInstance().getInstallType(pkgName);
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        return PackageManagerHolder.getInstance().queryIntentActivities(intent, resolvedType, flags);
    }

    @Override
    public void registerNotificationEvent(INotificationInterface notificationInterface) {
        PackageManagerHolder.getInstance().registerNotificationEvent(notificationInterface);
    }

    @Override
    public void handleForceKill(String packageName, boolean auto, boolean hold) {
        // The auto and hold flags are forwarded unchanged to the holder.
        PackageManagerHolder.getInstance().handleForceKill(packageName, auto, hold);
    }

    @Override
    public boolean handle360OSEvent(Intent intent) {
        // The boolean the holder returns for the intent is returned here.
        return PackageManagerHolder.getInstance().handle360OSEvent(intent);
    }


    @Override
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String packageName) {
        return PackageManagerHolder.getInstance().getRunningAppProcesses(packageName);
    }

    @Override
    public Bundle getAllAppProcessInfo() {
        return PackageManagerHolder.getInstance().getAllAppProcessInfo();
    }

    @Override
    public int notificationSumForPackageName(String packageName) {
        return PackageManagerHolder.getInstance().notificationSumForPackageName(packageName);
    }

    @Override
    public long getDockerDataSize() {
        // Storage figures come from static StorageUtils methods rather than the holder, so they do
        // not depend on the holder instance.
        return StorageUtils.getDataSize();
    }

    @Override
    public Bundle getAllAppStorageInfo() {
        return StorageUtils.getAllStorageInfo();
    }

    @Override
    public Bundle getAppStorageInfo(String pkgName) {
        return StorageUtils.getStorageInfo(pkgName);
    }

    @Override
    public boolean clearDataStorage(String pkgName) {
        // Clearing data and clearing cache map to separate StorageUtils calls, each returning its
        // own boolean.
        return StorageUtils.clearData(pkgName);
    }

    @Override
    public boolean clearCacheStorage(String pkgName) {
        return StorageUtils.clearCache(pkgName);
    }

    @Override
    public boolean isForceKillApp(String packageName) {
        return PackageManagerHolder.getInstance().isForceKillApp(packageName);
    }

    @Override
    public void doFreezeApp(String packageName) {
        // Freeze and force-kill state are held by the holder, and nothing is cached here.
        PackageManagerHolder.getInstance().doFreezeApp(packageName);
    }

    @Override
    public boolean isFreezeApp(String packageName) {
        return PackageManagerHolder.getInstance().isFreezeApp(packageName);
    }

    @Override
    public void setNotificationInterceptState(String pkgName, int state) {
        // The state value is forwarded without range checking.
        PackageManagerHolder.getInstance().setNotificationInterceptState(pkgName, state);
    }

    @Override
    public int getNotificationInterceptState(String packageName) {
        return PackageManagerHolder.getInstance().getNotificationInterceptState(packageName);
    }

    @Override
    public List<String> getAllNotificationInterceptApp() {
        return PackageManagerHolder.getInstance().getAllNotificationInterceptApp();
    }

    @Override
    public int getCurrentGoogleFrameworkState() {
        // The holder's int state code is returned unchanged.
        return PackageManagerHolder.getInstance().getCurrentGoogleFrameworkState();
    }

    @Override
    public void unInstallGoogleFramework(boolean foreUninstall) {
        // The flag is forwarded as given.
        PackageManagerHolder.getInstance().unInstallGoogleFramework(foreUninstall);
    }

    @Override
    public void manualInstallGoogleFramework() {
        PackageManagerHolder.getInstance().manualInstallGoogleFramework();
    }

    @Override
    public boolean isInstallerWorking() {
        return PackageManagerHolder.getInstance().isInstallerWorking();
    }

    @Override
    public void addPluginBinder(String packageName, String binderTag, IBinder in) {
        // The second argument is the binder key, and removePluginBinder needs the same package and
        // key to undo it.
        PackageManagerHolder.getInstance().addPluginBinder(packageName, binderTag, in);
    }

    @Override
    public void removePluginBinder(String packageName, String binderTag) {
        PackageManagerHolder.getInstance().removePluginBinder(packageName, binderTag);
    }

    @Override
    public void setPluginUpgradeControlConfigData(String jsonData) {
        // The JSON text is forwarded unparsed; any validation happens in the holder.
        PackageManagerHolder.getInstance().setPluginUpgradeControlConfigData(jsonData);
    }
}
