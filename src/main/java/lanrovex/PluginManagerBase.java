package lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.client.IDockerClient;
import com.dralerio.droidplugin.pm.IApplicationCallback;
import com.dralerio.droidplugin.pm.PluginComponentInfo;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the core's run side: holds the context and the package core, keeps the application
 * callbacks the space processes register, and declares the calls the run side answers.
 */
public abstract class PluginManagerBase {
    protected final Context context;
    protected PluginPackageManagerImpl pluginPackageManager;
    private final SparseArray<IApplicationCallback> appCallbacks = new SparseArray<>();

    protected PluginManagerBase(Context context) {
        this.context = context;
    }

    public void init(PluginPackageManagerImpl pkgManager) throws PackageManager.NameNotFoundException {
        this.pluginPackageManager = pkgManager;
    }

    public void onProcessDied(int pid, int vuid) {
        synchronized (appCallbacks) {
            appCallbacks.remove(pid);
        }
    }

    public boolean registerAppCallback(int callerPid, int applicationUid, IApplicationCallback callback, IBinder token) {
        synchronized (appCallbacks) {
            appCallbacks.put(callerPid, callback);
        }
        return true;
    }

    /** The stub receiver of the slot serving the component's process. */
    ActivityInfo selectStubReceiverInfo(PluginComponentInfo component) throws RemoteException {
        return getActivityInfo(component);
    }

    public abstract ProviderInfo getProviderInfo(int callerPid, int callerUid, PluginComponentInfo cpInfo);

    public abstract ServiceInfo resolveServiceInfo(int callerPid, int callerUid, ServiceInfo info);

    public abstract RunningProcessList<ActivityManager.RunningAppProcessInfo> getRunningProcesses(String processName);

    public abstract ServiceInfo getServiceInfo(int callerPid, int callerUid, PluginComponentInfo cpInfo);

    public abstract void onActivityCreated(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo, IBinder token, int launchFlags);

    public abstract void onActivityFinished(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo, IBinder token);

    public abstract void onActivityNewIntent(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo, Intent intent);

    public abstract void onServiceStarted(int pid, int vuid, String procName, String serviceLabel, ServiceInfo serviceInfo);

    public abstract void onServiceStopped(int pid, int vuid, ServiceInfo srcInfo, ServiceInfo stubInfo);

    public abstract void onProviderUpdated(int pid, int vuid, ProviderInfo srcInfo, ProviderInfo stubInfo);

    public abstract void registerTargetProcess(int callerPid, int applicationUid, String processName, String implProcess, String processLabel, IBinder dockerClient, int appVuid);

    public abstract List<String> getProcessPackages(int pid);

    public abstract ActivityInfo resolveActivityInfo(int callingPid, int callingUid, ActivityInfo info, Intent intent, IBinder token, int launchFlags);

    public abstract ActivityInfo getActivityInfo(PluginComponentInfo cpInfo) throws RemoteException;

    public abstract int getMimeType(IDockerClient client, PluginComponentInfo info, String pkg);

    public abstract void bindService(IDockerClient client, PluginComponentInfo info, IBinder binder, ComponentName component);

    public abstract void unbindService(IDockerClient client, PluginComponentInfo info, IBinder binder);

    public abstract boolean stopService(Intent intent, PluginComponentInfo info, int pid);

    public abstract boolean registerReceiver(int pid, String receiverName, IntentFilter filter, IBinder receiver, String packageName, String permission, String processName);

    public abstract void unregisterReceiver(String receiverName, String packageName, IBinder receiver);

    public abstract int queryBroadcastReceivers(int pid, Intent intent, IBinder receiver, String packageName, List<ResolveInfo> receivers, Bundle options, String[] permissions, boolean ordered);

    public abstract void sendCleanupRequest(int pid);

    public abstract void sendBinderDeath(IBinder client, boolean isClient);

    public abstract int launchActivity(Intent intent, ActivityInfo ai, IBinder token, int launchFlags, Bundle params, IActivityCallback callback);

    public abstract boolean killPackages(Set<String> packageNames);

    public abstract void killAllProcesses();

    public abstract int killProcessesByName(String name);

    public abstract int getProcessVuid(int pid);

    public abstract boolean isCallerAllowed(int callingUid, boolean isFallback);

    public abstract String getPackageNameForToken(IBinder token);

    public abstract void registerIntentSender(IBinder callingBinder, Intent[] intent, String packageName);

    public abstract int getVUidForIntentSender(IBinder callingBinder);

    public abstract int getProcessCount();

    public abstract Map<String, List<Integer>> getPidsByPackage();

    public abstract String getTopActivityName();

    public abstract ComponentName[] getServiceComponents(String processName);

    public abstract IntentTarget translateIntent(IntentTarget src);

    public abstract String getCallingPackage(IBinder token);

    public abstract ComponentName getCallingActivity(IBinder token);

    public abstract ServiceConnectionInfo findServiceRecord(int callingPid, String target, int callingVuid, String icon, int label);

    public abstract ServiceConnectionInfo findServiceRecordByName(int callingPid, String callingPackage, int callingVUid, String name);

    public abstract void releaseServiceRecord(int callingPid, String callingPackage);

    public abstract void updateServiceRecord(int callingPid, String callingPackage, int callingVUid, String groupKey);

    public abstract int getServiceUid(String appName);

    public abstract int dealPendingIntent(int type, int pid, IBinder token, Bundle info);

    public abstract void releaseActivityToken(IBinder token);

    public abstract boolean scheduleResult(IBinder binder, int what, Intent data);
}
