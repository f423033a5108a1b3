package com.dralerio.droidplugin.pm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.client.PluginPackageInfo;
import com.dralerio.droidplugin.client.ProcessInfo;
import com.dralerio.droidplugin.core.CoreProvider;
import com.dralerio.droidplugin.interfaces.INotificationInterface;
import com.dralerio.helper.Log;
import com.qihoo.lanrovex.MSPluginManager;
import com.qihoo.plugin.PluginBinderCursor;
import com.qihoo.plugin.PluginLoader;
import com.qihoo.plugin.PluginServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lanrovex.ServiceConnectionInfo;

/**
 * Client of the space's core. It connects through CoreProvider, whose cursor carries the core's
 * binder, and forwards the package calls to it; a RemoteException gives the default answer.
 * The run side (processes, launches, notifications) keeps plain local state: no space process
 * runs in this JVM.
 */
public class PackageManagerHolder {
    private static final String TAG = "PackageManagerHolder";
    private static PackageManagerHolder instance;

    private final Context context = PluginApplication.getAppContext();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ServiceConnection> connections = new CopyOnWriteArrayList<>();
    private final Map<String, IBinder> pluginBinders = new ConcurrentHashMap<>();
    private final Set<String> forceKilled = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> frozen = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Integer> interceptStates = new ConcurrentHashMap<>();
    private final Map<String, String> strings = new ConcurrentHashMap<>();
    private final List<INotificationInterface> notificationInterfaces = new CopyOnWriteArrayList<>();
    private volatile IBinder binder;
    private volatile PluginPackageManager core;

    public static synchronized PackageManagerHolder getInstance() {
        // One per application: a new application (as in each Robolectric test) gets a new one.
        if (instance == null || instance.context != PluginApplication.getAppContext()) {
            instance = new PackageManagerHolder();
        }
        if (!instance.isConnected()) {
            instance.connect();
        }
        return instance;
    }

    private void connect() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CoreProvider.pmUri, null, null, null, null);
            IBinder b = cursor == null ? null : PluginBinderCursor.getBinder(cursor);
            if (b != null) {
                core = PluginPackageManager.Stub.asInterface(b);
                binder = b;
                for (ServiceConnection conn : connections) {
                    postConnected(conn);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void postConnected(final ServiceConnection conn) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                conn.onServiceConnected(new ComponentName(context, CoreProvider.class), binder);
            }
        });
    }

    public boolean isConnected() {
        return binder != null;
    }

    public void addServiceConnection(ServiceConnection conn) {
        connections.add(conn);
        if (isConnected()) {
            postConnected(conn);
        }
    }

    public void removeServiceConnection(ServiceConnection conn) {
        connections.remove(conn);
    }

    // ---- package side: forwarded to the core ----

    public int installPackage(String apkFile, int flags, IPackageInstallCallback callback) {
        try {
            return core != null ? core.installPackage(apkFile, flags, callback) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "installPackage", e);
            return -1;
        }
    }

    public int installPackageFromSys(PackageInfo packageInfo, IPackageInstallCallback callback) {
        try {
            return core != null ? core.installPackageFromSys(packageInfo, callback) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "installPackageFromSys", e);
            return -1;
        }
    }

    public void deletePackage(String packageName, int flags, IPackageInstallCallback callback) {
        try {
            if (core != null) {
                core.deletePackage(packageName, flags, callback);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "deletePackage", e);
        }
    }

    public void deletePackage(int vuid, String packageName) {
        deletePackage(packageName, 0, null);
    }

    public boolean isPackageInstalling(String packageName) {
        try {
            return core != null && core.isPackageInstalling(packageName);
        } catch (RemoteException e) {
            return false;
        }
    }

    public PackageInfo getPackageInfo(String packageName, int flags) {
        try {
            return core != null ? core.getPackageInfo(packageName, flags) : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        try {
            return core != null ? core.getApplicationInfo(packageName, flags) : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public List<PackageInfo> getInstalledPackages(int flags) {
        try {
            return core != null ? core.getInstalledPackages(flags) : new ArrayList<PackageInfo>();
        } catch (RemoteException e) {
            return new ArrayList<>();
        }
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        try {
            return core != null ? core.queryIntentActivities(intent, resolvedType, flags) : new ArrayList<ResolveInfo>();
        } catch (RemoteException e) {
            return new ArrayList<>();
        }
    }

    /** MAIN/LAUNCHER intent of the package's first launcher activity in the space, or null. */
    public Intent getLaunchIntentForPackage(String packageName) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<ResolveInfo> infos = queryIntentActivities(main, null, 0);
        if (infos.isEmpty()) {
            return null;
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(packageName, infos.get(0).activityInfo.name);
    }

    public List<IntentFilter> getReceiverIntentFilter(ActivityInfo info) {
        try {
            return core != null ? core.getReceiverIntentFilter(info) : new ArrayList<IntentFilter>();
        } catch (RemoteException e) {
            return new ArrayList<>();
        }
    }

    public int getInstallType(String packageName) {
        try {
            return core != null ? core.getInstallType(packageName) : MSPluginManager.APP_FROM_UNKNOWN;
        } catch (RemoteException e) {
            return MSPluginManager.APP_FROM_UNKNOWN;
        }
    }

    public boolean checkPluginExistsByPluginName(String pluginName) {
        try {
            return core != null && core.checkPluginExistsByPluginName(pluginName);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean checkPluginExistsByPluginPackage(String packageName) {
        try {
            return core != null && core.checkPluginExistsByPluginPackage(packageName);
        } catch (RemoteException e) {
            return false;
        }
    }

    public String[] getRelevantPackages(String packageName) {
        try {
            return core != null ? core.getRelevantPackages(packageName) : new String[0];
        } catch (RemoteException e) {
            return new String[0];
        }
    }

    public int getCurrentGoogleFrameworkState() {
        try {
            return core != null ? core.getCurrentGoogleFrameworkState() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public void unInstallGoogleFramework(boolean forceUninstall) {
        try {
            if (core != null) {
                core.unInstallGoogleFramework(forceUninstall);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unInstallGoogleFramework", e);
        }
    }

    public void manualInstallGoogleFramework() {
        try {
            if (core != null) {
                core.manualInstallGoogleFramework();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "manualInstallGoogleFramework", e);
        }
    }

    public boolean isInstallerWorking() {
        try {
            return core != null && core.isInstallerWorking();
        } catch (RemoteException e) {
            return false;
        }
    }

    public void setPluginUpgradeControlConfigData(String jsonData) {
        try {
            if (core != null) {
                core.setPluginUpgradeControlConfigData(jsonData);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setPluginUpgradeControlConfigData", e);
        }
    }

    public void setBadgeCount(int vuid, String packageName, String className, int count) {
        try {
            if (core != null) {
                core.setBadgeCount(vuid, packageName, className, count);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setBadgeCount", e);
        }
    }

    // ---- binders ----

    public void addMainBinder(String name, IBinder binder) {
        PluginServiceManager.getInstance().addBinder(name, null, binder);
    }

    public void addMainBinder(String name, IBinder binder, String procName) {
        PluginServiceManager.getInstance().addBinder(name, procName, binder);
    }

    public void removeMainBinder(String name) {
        PluginServiceManager.getInstance().removeBinder(name, null);
    }

    public void removeMainBinder(String name, String procName) {
        PluginServiceManager.getInstance().removeBinder(name, procName);
    }

    public void addPluginBinder(String packageName, String binderTag, IBinder binder) {
        pluginBinders.put(packageName + "/" + binderTag, binder);
    }

    public void removePluginBinder(String packageName, String binderTag) {
        pluginBinders.remove(packageName + "/" + binderTag);
    }

    public IBinder getBinderFromPlugin(String packageName, String className, String procName) {
        return pluginBinders.get(packageName + "/" + className);
    }

    /** A binder a space app registered, else one its built-in plugin publishes. */
    public IBinder getBinder(String packageName, String name, String key) {
        IBinder b = pluginBinders.get(packageName + "/" + name);
        return b != null ? b : PluginLoader.getInstance().queryBinder(packageName, name, key);
    }

    // ---- run side: no space process runs in this JVM ----

    public int startMainActivityByService(Intent intent, IBinder token, int resultTo, Bundle options, IActivityCallback callback) {
        return MSPluginManager.LAUNCH_ACTIVITY_FAIL;
    }

    public int startActivityByService(Intent intent, IBinder resultTo, int requestCode, Bundle options) {
        return MSPluginManager.LAUNCH_ACTIVITY_FAIL;
    }

    public void startPluginActivity(String packageName, String className, Intent slotIntent) {
        Log.w(TAG, "no run side for " + packageName + "/" + className);
    }

    public ComponentName startServiceByService(Intent service) {
        return null;
    }

    /** Number of space receivers the intent was delivered to. */
    public int broadcastIntent(int appid, Intent intent, IBinder sender, String resolvedType, Bundle options, String[] requiredPermissions) {
        return 0;
    }

    /** Number of processes killed. */
    public int forceKillApps(String packageName) {
        return 0;
    }

    public void handleForceKill(String packageName, boolean auto, boolean hold) {
        forceKillApps(packageName);
        forceKilled.add(packageName);
    }

    public boolean isForceKillApp(String packageName) {
        return forceKilled.contains(packageName);
    }

    public void doFreezeApp(String packageName) {
        frozen.add(packageName);
    }

    public boolean isFreezeApp(String packageName) {
        return frozen.contains(packageName);
    }

    public boolean handle360OSEvent(Intent intent) {
        return false;
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String packageName) {
        return new ArrayList<>();
    }

    public Bundle getAllAppProcessInfo() {
        return new Bundle();
    }

    public int notificationSumForPackageName(String packageName) {
        return 0;
    }

    public void registerNotificationEvent(INotificationInterface notificationInterface) {
        notificationInterfaces.add(notificationInterface);
    }

    public void setNotificationInterceptState(String packageName, int state) {
        interceptStates.put(packageName, state);
    }

    public int getNotificationInterceptState(String packageName) {
        Integer state = interceptStates.get(packageName);
        return state == null ? 0 : state;
    }

    public List<String> getAllNotificationInterceptApp() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : interceptStates.entrySet()) {
            if (entry.getValue() != 0) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    // ---- calls of a space app's process ----

    public ProcessInfo getProcessInfo(String processName) {
        return null;
    }

    public void reportClient(String hostPackage, String packageName, String processName, IBinder client) throws RemoteException {
        Log.i(TAG, "client " + packageName + " in " + processName);
    }

    public int queryVuid(String processName, int pid) {
        return 0;
    }

    public Context getHostContext() {
        return context;
    }

    public Context getContext() {
        return context;
    }

    public int getPluginMode(String packageName) {
        return 0;
    }

    public void beforeMakeApplication(String packageName) {
    }

    public PluginPackageInfo getPluginInfo(String packageName) {
        return null;
    }

    public ServiceConnectionInfo queryPackageInfo(int vuid, String packageName, int flags, String serviceConnectionInfo, int userId) {
        return null;
    }

    public ServiceConnectionInfo queryPackageInfoWithFlags(int vuid, String packageName, int flags, String hostPackage) {
        return null;
    }

    public String queryString(int vuid, int type, String key) {
        return strings.get(vuid + "/" + type + "/" + key);
    }

    public void setString(int vuid, int type, String key, String value) {
        strings.put(vuid + "/" + type + "/" + key, value);
    }
}
