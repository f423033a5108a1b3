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
import android.content.pm.ServiceInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.ClientProcess;
import com.dralerio.droidplugin.client.DockerClient;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lanrovex.PluginActivityManager;
import lanrovex.PluginAlertUtil;
import lanrovex.ServiceBlockedException;
import lanrovex.ServiceConnectionInfo;
import lanrovex.VirtualPid;

/**
 * Client of the space's core. It connects through CoreProvider, whose cursor carries the core's
 * binder, and forwards the package calls to it; a RemoteException gives the default answer.
 * The run side (launches, processes, broadcasts, notification states) goes to the core's activity
 * manager and run state.
 */
public class PackageManagerHolder {
    private static final String TAG = "PackageManagerHolder";
    private static PackageManagerHolder instance;

    private final Context context = PluginApplication.getAppContext();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ServiceConnection> connections = new CopyOnWriteArrayList<>();
    private final Map<String, IBinder> pluginBinders = new ConcurrentHashMap<>();
    private final Map<String, String> strings = new ConcurrentHashMap<>();
    private final List<INotificationInterface> notificationInterfaces = new CopyOnWriteArrayList<>();
    private volatile IBinder binder;
    private volatile PluginPackageManager core;

    public static synchronized PackageManagerHolder getInstance() {
        // One per application context: a new application context gets a new one.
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

    // ---- run side: forwarded to the core's activity manager ----

    private PluginPackageManagerImpl runCore() {
        return core instanceof PluginPackageManagerImpl ? (PluginPackageManagerImpl) core : null;
    }

    private PluginActivityManager activityManager() {
        PluginPackageManagerImpl pm = runCore();
        return pm == null ? null : pm.getActivityManager();
    }

    /**
     * Launches a space app's activity in a stub slot: -3 the package is not in the space, 2 it is
     * not and is being installed, 1 it is and is being installed again (an upgrade), -1 no
     * activity of it matches, -2 no core; else the core's answer (0).
     */
    public int startMainActivityByService(Intent intent, IBinder token, int resultTo, Bundle options, IActivityCallback callback) {
        PluginPackageManagerImpl pm = runCore();
        PluginActivityManager am = activityManager();
        if (pm == null || am == null) {
            return MSPluginManager.LAUNCH_ACTIVITY_UNKNOWN;
        }
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (!pm.isPackageInstalled(pkg)) {
            return pm.isPackageInstalling(pkg) ? MSPluginManager.LAUNCH_ACTIVITY_PACKAGE_INSTALLING
                    : MSPluginManager.LAUNCH_ACTIVITY_PACKAGE_NOT_FOUND;
        }
        if (pm.isPackageInstalling(pkg)) {
            return MSPluginManager.LAUNCH_ACTIVITY_PACKAGE_UPGRADING;
        }
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, null, 0);
        if (infos.isEmpty()) {
            return MSPluginManager.LAUNCH_ACTIVITY_FAIL;
        }
        ActivityInfo target = new ActivityInfo(infos.get(0).activityInfo);
        if (target.processName == null) {
            target.processName = target.packageName;
        }
        pm.setForceStopped(pkg, false);
        return am.launchActivity(intent, target, token, 0, options, callback);
    }

    public int startActivityByService(Intent intent, IBinder resultTo, int requestCode, Bundle options) {
        return startMainActivityByService(intent, resultTo, requestCode, options, null);
    }

    public void startPluginActivity(String packageName, String className, Intent slotIntent) {
        startActivityByService(new Intent(slotIntent).setClassName(packageName, className), null, -1, null);
    }

    /**
     * Starts a space app's service in its process's stub service; the target's component, or null
     * when it isn't found, a patch alert blocks it or no stub slot is free.
     */
    public ComponentName startServiceByService(Intent service) {
        PluginPackageManagerImpl pm = runCore();
        PluginActivityManager am = activityManager();
        String pkg = service.getComponent() != null ? service.getComponent().getPackageName() : service.getPackage();
        if (am == null || !pm.isPackageInstalled(pkg)) {
            return null;
        }
        List<ResolveInfo> infos = pm.queryIntentServices(new Intent(service).setPackage(pkg), null, 0);
        if (infos.isEmpty()) {
            return null;
        }
        ServiceInfo target = infos.get(0).serviceInfo;
        try {
            PluginAlertUtil.checkTinkerService(service, target);
        } catch (ServiceBlockedException e) {
            return null;
        }
        PluginComponentInfo component = new PluginComponentInfo();
        component.processName = target.processName != null ? target.processName : target.packageName;
        component.packageName = target.packageName;
        component.name = target.name;
        ServiceInfo stub;
        try {
            stub = am.getServiceInfo(ClientProcess.currentPid, DockerClient.uid, component);
        } catch (Exception e) {
            // every stub slot is taken
            Log.e(TAG, "startServiceByService", e);
            return null;
        }
        Intent stubIntent = new Intent().setClassName(stub.packageName, stub.name);
        stubIntent.putExtra("com.dralerio.droidplugin.OldIntent", service);
        stubIntent.putExtra("target_info", target);
        context.startService(stubIntent);
        return new ComponentName(target.packageName, target.name);
    }

    /** Queues the intent for the space's receivers; 0 once queued, -1 without a core. */
    public int broadcastIntent(int appid, Intent intent, IBinder sender, String resolvedType, Bundle options, String[] requiredPermissions) {
        PluginActivityManager am = activityManager();
        return am == null ? -1 : am.queryBroadcastReceivers(appid, intent, sender, resolvedType, null, options, requiredPermissions, false);
    }

    /** Number of the package's processes killed. */
    public int forceKillApps(String packageName) {
        PluginActivityManager am = activityManager();
        if (am == null) {
            return 0;
        }
        List<Integer> pids = am.getPidsByPackage().get(packageName);
        am.killPackages(Collections.singleton(packageName));
        return pids == null ? 0 : pids.size();
    }

    /** With hold, the package stays stopped (no broadcasts) until it is launched again. */
    public void handleForceKill(String packageName, boolean auto, boolean hold) {
        forceKillApps(packageName);
        if (hold && runCore() != null) {
            runCore().setForceStopped(packageName, true);
        }
    }

    public boolean isForceKillApp(String packageName) {
        return runCore() != null && runCore().isForceStopped(packageName);
    }

    public void doFreezeApp(String packageName) {
        forceKillApps(packageName);
        if (runCore() != null) {
            runCore().setFrozen(packageName);
        }
    }

    public boolean isFreezeApp(String packageName) {
        return runCore() != null && runCore().isFrozen(packageName);
    }

    /** The system's one-key clean kills every space process. */
    public boolean handle360OSEvent(Intent intent) {
        PluginActivityManager am = activityManager();
        if (am != null && intent != null && "com.qihoo.magic.onekeyclean".equals(intent.getAction())) {
            am.killAllProcesses();
            return true;
        }
        return false;
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String packageName) {
        PluginActivityManager am = activityManager();
        return am == null ? new ArrayList<ActivityManager.RunningAppProcessInfo>() : am.getRunningProcesses(packageName);
    }

    /**
     * Running space packages ("pkg") and their memory in KB ("mem"): the total PSS the system
     * gives for the package's processes. A force-stopped package is left out: its processes are
     * being killed.
     */
    public Bundle getAllAppProcessInfo() {
        ArrayList<String> pkgs = new ArrayList<>();
        ArrayList<Integer> mems = new ArrayList<>();
        PluginActivityManager am = activityManager();
        if (am != null) {
            ActivityManager system = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (Map.Entry<String, List<Integer>> entry : am.getPidsByPackage().entrySet()) {
                if (isForceKillApp(entry.getKey())) {
                    continue;
                }
                int[] pids = new int[entry.getValue().size()];
                for (int i = 0; i < pids.length; i++) {
                    pids[i] = entry.getValue().get(i);
                }
                int mem = 0;
                for (Debug.MemoryInfo info : system.getProcessMemoryInfo(pids)) {
                    mem += info.getTotalPss();
                }
                pkgs.add(entry.getKey());
                mems.add(mem);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("pkg", pkgs);
        bundle.putIntegerArrayList("mem", mems);
        return bundle;
    }

    /** A stub activity of a slot was created for the target: its process registers once. */
    public void activityCreated(int slot, IBinder slotClient, ActivityInfo stubInfo, ActivityInfo targetInfo, IBinder token) {
        PluginActivityManager am = activityManager();
        if (am == null) {
            return;
        }
        int pid = 1000 + slot;
        if (am.getProcessVuid(pid) != slot) {
            am.registerTargetProcess(pid, DockerClient.uid, stubInfo.processName, targetInfo.processName, targetInfo.packageName, slotClient, slot);
            runCore().onProcessStarted(targetInfo.processName, pid);
        }
        am.onActivityCreated(pid, slot, stubInfo, targetInfo, token, 0);
    }

    public void activityFinished(int slot, ActivityInfo stubInfo, ActivityInfo targetInfo, IBinder token) {
        PluginActivityManager am = activityManager();
        if (am != null) {
            am.onActivityFinished(1000 + slot, slot, stubInfo, targetInfo, token);
        }
    }

    public int notificationSumForPackageName(String packageName) {
        return 0;
    }

    public void registerNotificationEvent(INotificationInterface notificationInterface) {
        notificationInterfaces.add(notificationInterface);
    }

    public void setNotificationInterceptState(String packageName, int state) {
        if (runCore() != null) {
            runCore().setNotificationInterceptState(packageName, state);
        }
    }

    public int getNotificationInterceptState(String packageName) {
        return runCore() == null ? 0 : runCore().getNotificationInterceptState(packageName);
    }

    public List<String> getAllNotificationInterceptApp() {
        return runCore() == null ? new ArrayList<String>() : runCore().getAllNotificationInterceptApp();
    }

    // ---- calls of a space app's process ----

    public ProcessInfo getProcessInfo(String processName) {
        return null;
    }

    /** A space app's process reports its client: it registers under its virtual pid. */
    public void reportClient(String hostPackage, String packageName, String processName, IBinder client) throws RemoteException {
        PluginActivityManager am = activityManager();
        int slot = VirtualPid.fromProcessName(processName);
        if (am != null && slot >= 0) {
            am.registerTargetProcess(1000 + slot, DockerClient.uid, processName, processName, packageName, client, slot);
        }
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

    /** The service record the core keeps for the calling space process and package. */
    public ServiceConnectionInfo queryPackageInfo(int vuid, String packageName, int flags, String serviceConnectionInfo, int userId) {
        PluginActivityManager am = activityManager();
        return am == null ? null : am.findServiceRecord(Binder.getCallingPid(), packageName, vuid, serviceConnectionInfo, userId);
    }

    public ServiceConnectionInfo queryPackageInfoWithFlags(int vuid, String packageName, int flags, String hostPackage) {
        PluginActivityManager am = activityManager();
        return am == null ? null : am.findServiceRecordByName(Binder.getCallingPid(), packageName, vuid, hostPackage);
    }

    /** Whether a space app's account calls go to the space's own account store (always). */
    public int getSpaceAccountMode() {
        return 1;
    }

    public String queryString(int vuid, int type, String key) {
        return strings.get(vuid + "/" + type + "/" + key);
    }

    public void setString(int vuid, int type, String key, String value) {
        strings.put(vuid + "/" + type + "/" + key, value);
    }
}
