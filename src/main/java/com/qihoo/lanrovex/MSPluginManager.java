/*
 * Declares the contract for managing plugin packages. It covers installing and deleting plugins,
 * package and intent queries, and starting plugin activities and services. It also covers binder
 * registries keyed by package, and by class name or process; broadcasting; force-kill and freeze;
 * notification interception; storage size and clearing; and dex injection. Alongside the methods
 * it fixes the package-event action strings, the install-source codes that getInstallType reports,
 * and the launch result codes.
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

import java.util.List;

/**
 * 插件管理类
 * 对所有插件提供安装，卸载等服务
 */
public interface MSPluginManager {

    /**
     * Receivers must register for these exact custom action strings; they are separate from the
     * platform's own package broadcasts.
     */
    String ACTION_PACKAGE_ADDED = "com.dralerio.doirplugin.PACKAGE_ADDED";
    String ACTION_PACKAGE_REMOVED = "com.dralerio.doirplugin.PACKAGE_REMOVED";
    String ACTION_PACKAGE_REPLACED = "com.dralerio.doirplugin.PACKAGE_REPLACED";
    String ACTION_PACKAGE_CHANGED = "com.dralerio.doirplugin.PACKAGE_CHANGED";


    /**
     * Install-source codes from getInstallType. The implementation treats a package as a plugin
     * only when the code equals APP_FROM_PLUGIUN (3).
     */
    int APP_FROM_UNKNOWN = 0;//未知
    int APP_FROM_INSTALLED = 1;//安装到设备
    int APP_FROM_DOWNLOAD = 2;//下载目录
    int APP_FROM_PLUGIUN = 3;//插件目录

    /**
     * Launch results split by sign. 0 is success, positive values (1, 2) mean the package is busy
     * upgrading or installing, and negative values (-1, -2, -3) are failures.
     */
    int LAUNCH_ACTIVITY_FAIL = -1;//打开插件失败
    int LAUNCH_ACTIVITY_SUCCESS = 0;//打开插件成功

    int LAUNCH_ACTIVITY_PACKAGE_UPGRADING = 1;//打开插件出错，因为包正在升级中
    int LAUNCH_ACTIVITY_PACKAGE_INSTALLING = 2;//打开插件出错，因为包找不到，正在安装中
    int LAUNCH_ACTIVITY_UNKNOWN = -2;//打开插件出错，原因未知
    int LAUNCH_ACTIVITY_PACKAGE_NOT_FOUND = -3;//打开插件出错，因为包找不到

    /**
     * This overload has no process name; the implementation forwards it to a separate two-argument
     * holder call.
     */
    void addMainBinder(String packageName, final IBinder binder);

    void addMainBinder(String packageName, final IBinder binder, String procName);

    void removeMainBinder(String packageName);

    void removeMainBinder(String packageName, String procName);

    /**
     * This overload has no process name; the implementation supplies null for the process.
     */
    IBinder getBinderFromPlugin(String packageName, String className);

    IBinder getBinderFromPlugin(String packageName, String className, String procName);

    /**
     * Plugin binders are keyed by the package plus a second string, and removePluginBinder takes
     * the same pair.
     */
    void addPluginBinder(String packageName, String className, IBinder binder);

    void removePluginBinder(String packageName, String className);

    void startPluginActivity(String pluginPackageName, String className, Intent slotIntent);

    /**
     * Returns an int status taken unchanged from the injector.
     */
    int injectPluginDexIfNeeded(String packagename);


    /**
     * Callback type with a single method, so one object or lambda can serve as the listener.
     */
    interface CoreServiceDeathListener {

        /**
         * called when the core service dies
         */
        void onDeath();
    }

    /**
     * Here the process is given as an int; the other binder methods take it as a String.
     */
    void registerInjectPlugin(String packageName, String className, int proc, String pluginName);

    boolean isPluginApp(String packageName);

    boolean checkPluginExistsByPluginName(String pluginName);

    boolean checkPluginExistsByPluginPackage(String pluginPkgName);

    String[] getRelevantPackages(String packageName);

    boolean isV5PluginPath(String path);

    void newV5Plugin(String pluginPath);


    /**
     * Returns the ComponentName of the started service, as reported by the implementation.
     */
    ComponentName startServiceByService(Intent service);

    /**
     * Takes an IActivityCallback in addition to the token and options that startActivityByService
     * takes.
     */
    int startMainActivityByService(Intent intent, IBinder token, int resultTo, Bundle options, IActivityCallback callback);

    int startActivityByService(Intent intent, IBinder resultTo, int requestCode, Bundle options);

    /**
     * Callers must handle a null result.
     */
    @Nullable
    Intent getLaunchIntentForPackage(String packageName);

    /**
     * Returns an int status rather than a boolean.
     */
    int forceKillApps(String packageName);

    boolean isPackageInstalling(String packageName);

    /**
     * 安装apk
     *
     * @param apkFile  apk的文件路径
     * @param flags    安装参数
     * @param callback 安装回调
     */
    int installPackage(String apkFile, int flags, IPackageInstallCallback callback);

    int installPackageFromSys(PackageInfo packageInfo, IPackageInstallCallback callback);

    boolean isConnected();

    void addServiceConnection(ServiceConnection conn);

    void removeServiceConnection(ServiceConnection conn);

    /**
     * The two overloads differ only by the sender binder; the shorter one forwards a null sender.
     */
    int broadcastIntent(int appid, Intent intent, String resolvedType, Bundle options, String[] requiredPermissions);

    int broadcastIntent(int appid, Intent intent, IBinder sender, String resolvedType, Bundle options, String[] requiredPermissions);

    /**
     * 获取已经安装的包
     *
     * @param flags Flags 标志位
     * @return 包信息列表
     */
    List<PackageInfo> getInstalledPackages(int flags);

    /**
     * 获取程序信息
     *
     * @param packageName
     * @param flags       Flags
     * @return 包信息
     */
    ApplicationInfo getApplicationInfo(String packageName, int flags);


    /**
     * 获取包信息
     *
     * @param packageName
     * @param flags       Flags
     * @return 包信息
     */
    PackageInfo getPackageInfo(String packageName, int flags);


    /**
     * Returns nothing, so any outcome reaches the caller only through the callback.
     */
    void deletePackage(String packageName, int flags, IPackageInstallCallback callback);


    List<IntentFilter> getReceiverIntentFilter(ActivityInfo info);

    /**
     * Returns one of the APP_FROM_* codes declared above.
     */
    int getInstallType(String packagename);

    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags);

    void registerNotificationEvent(INotificationInterface notificationInterface);
    /**
     * 对选中的应用进行【强停】操作
     *
     * @param packageName
     */
    void handleForceKill(String packageName, boolean auto, boolean hold);

    /**
     * 处理来自360OS的时间相关的调用
     *
     * @param intent 包含事件的Intent
     */
    boolean handle360OSEvent(Intent intent);

    /**
     * Process list filtered by one package name.
     */
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String packageName);

    /**
     * 获取插件信息
     */
    Bundle getAllAppProcessInfo();

    /**
     * Returns an int count for a single package.
     */
    int notificationSumForPackageName(String packageName);

    /**
     * 获取插件占用空间大小
     */
    long getDockerDataSize();

    /**
     * 获取所有插件占用存储空间大小
     */
    Bundle getAllAppStorageInfo();

    /**
     * 获取插件占用存储空间大小(data和cache)
     */
    Bundle getAppStorageInfo(String pkgName);

    /**
     * 清理插件文件夹
     */
    boolean clearDataStorage(String pkgName);

    /**
     * 清理插件缓存
     */
    boolean clearCacheStorage(String pkgName);


    /**
     * Query that pairs with handleForceKill.
     */
    boolean isForceKillApp(String packageName);

    /**
     * doFreezeApp acts and isFreezeApp only reports, so a caller can check before acting.
     */
    void doFreezeApp(String packageName);

    boolean isFreezeApp(String packageName);

    /**
     * The intercept state is stored per package as an int, and getNotificationInterceptState reads
     * it back.
     */
    void setNotificationInterceptState(String packageName, int state);

    int getNotificationInterceptState(String packageName);

    /**
     * Returns package names, matching the package keys used by the set and get methods above.
     */
    List<String> getAllNotificationInterceptApp();

    /**
     * The state is reported as an int code; the uninstall and manual-install methods below change
     * it.
     */
    int getCurrentGoogleFrameworkState();

    void unInstallGoogleFramework(boolean foreUninstall);

    void manualInstallGoogleFramework();

    /**
     * Boolean status check with no arguments.
     */
    boolean isInstallerWorking();

    /**
     * The configuration arrives as a raw JSON string, and the implementer does the parsing.
     */
    void setPluginUpgradeControlConfigData(String jsonData);
}
