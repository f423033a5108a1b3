/*
 * Maps plugin activities, services, providers and receivers onto stub components inside pooled
 * stub processes, tracks which plugin process runs where, and forwards service, result and kill
 * requests to each process's client binder. processTable hands out stub slots, processRegistry
 * records live processes and the components attached to them, and activityStack tracks launched
 * activities and their launch flags. Launches, result delivery and kills are queued as Messages to
 * a main-looper handler, so callers return at once and the work runs later on the main thread.
 * init must run before other calls, since it creates activityStack, receiverManager and
 * serviceManager. Each resolved activity launch is recorded, cleared when the activity reports
 * creation or a new intent, and reported as failed if still pending five minutes later.
 */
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
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Binder;
import android.support.annotation.NonNull;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.ClientProcess;
import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.client.IDockerClient;
import com.dralerio.droidplugin.pm.IApplicationCallback;
import com.dralerio.droidplugin.pm.PluginComponentInfo;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;
import com.dralerio.helper.AttributeCache;
import com.dralerio.helper.Log;
import com.qihoo.msdocker.report.MSReporter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PluginActivityManager extends PluginManagerBase {
    private static final String LOG_TAG = PluginActivityManager.class.getSimpleName();
    /**
     * Stub process slots handed out by acquireProcess for a plugin process name; a null result
     * means no slot is free, and every caller turns that into a RemoteException.
     */
    private final StubProcessManager processTable;
    /**
     * Registry of live plugin processes found by pid and vuid, holding each process's client
     * binder, packages and attached components; most lookups and kill requests read from it.
     */
    private final ProcessRegistry processRegistry;
    /**
     * Built in init rather than the constructor because it is constructed around processRegistry
     * after that has been initialised; calls that reach it before init hit a null reference.
     */
    private ActivityStack activityStack;
    /**
     * Also built in init; queryBroadcastReceivers checks it for null and returns -1 before init.
     */
    private BroadcastCenter receiverManager;
    /**
     * Bound to the main looper, so queued launch, result and kill messages are handled one at a
     * time on the main thread, in the order they were sent.
     */
    private final Handler messageHandler;
    /**
     * Maps a target activity class name to the callback binder given to launchActivity;
     * onActivityCreated notifies it once and removes it. Keyed by class name only, so a second
     * launch of the same class before creation replaces the earlier callback.
     */
    private final Map<String, IBinder> pendingCallbacks;
    private final static Comparator<ActivityManager.RunningAppProcessInfo> importanceComparator;
    private ServiceRecordManager serviceManager;
    /**
     * Window styleable array and the indices of the translucent, floating and show-wallpaper
     * attributes inside it, filled by loadWindowStyleables; if reflection fails they keep their
     * defaults of null and 0.
     */
    private int[] windowStyleable;
    private int windowTranslucentAttr;
    private int windowFloatingAttr;
    private int windowWallpaperAttr;
    /**
     * Created lazily by scheduleGuardTimer and used only for the periodic performance report.
     */
    private Timer guardTimer;

    /**
     * Builds only what needs no further setup; everything that depends on the package manager or
     * an initialised registry is created later in init.
     */
    public PluginActivityManager(Context context) {
        super(context);
        this.processTable = new StubProcessManager();
        this.processRegistry = new ProcessRegistry();
        this.pendingCallbacks = new HashMap<String, IBinder>(1);
        this.messageHandler = new MessageHandler();
        // recentLaunches is declared further down next to LaunchAttempt; it must exist before the
        // first launch is recorded.
        this.recentLaunches = new ArrayList<LaunchAttempt>();
    }

    @Override
    public void init(PluginPackageManagerImpl pkgManager) throws PackageManager.NameNotFoundException {
        // Order matters: the attribute cache must be ready before resolveActivityInfo reads
        // themes, and processRegistry must be initialised before ActivityStack and the process
        // slots are used together. The guard timer starts last, so its first report comes one
        // minute after init.
        super.init(pkgManager);
        AttributeCache.init(this.context);
        this.processTable.init(this.context);
        this.processRegistry.init(this.context);
        this.activityStack = new ActivityStack(this.processRegistry, this.context);
        this.receiverManager = new BroadcastCenter(this.context, this.pluginPackageManager, this);
        this.serviceManager = new ServiceRecordManager(this.context);
        this.serviceManager.init(-1, null);
        this.loadWindowStyleables();
        scheduleGuardTimer();
    }

    /**
     * Reads the platform's internal Window styleable through reflection as an int array plus three
     * indices into it; resolveActivityInfo later uses them to read the plugin theme. Class and
     * access errors are only printed, in which case the theme lookup is made with a null styleable
     * and all three flags read as false.
     */
    private void loadWindowStyleables() {
        try {
            Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
            this.windowStyleable = (int[]) ReflectUtils.getStaticField(styleableClass, "Window");
            this.windowTranslucentAttr = ((Integer) ReflectUtils.getStaticField(styleableClass, "Window_windowIsTranslucent")).intValue();
            this.windowFloatingAttr = ((Integer) ReflectUtils.getStaticField(styleableClass, "Window_windowIsFloating")).intValue();
            this.windowWallpaperAttr = ((Integer) ReflectUtils.getStaticField(styleableClass, "Window_windowShowWallpaper")).intValue();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public synchronized void onProcessDied(int pid, int vuid) {
        ProcessRegistry.ProcessItem pItem = this.processRegistry.findProcess(pid, vuid);
        this.activityStack.onProcessDied(pid, vuid);
        // All three values must be present; an item with no package or process name leaves
        // processTable untouched.
        if(pItem != null && pItem.packageName != null && pItem.processName != null) {
            if(pItem.isActive()) {
                this.processTable.touchProcess(pItem.vuid, pItem.packageName);
            }
        }

        this.receiverManager.removeByPid(pid);
        this.reportLaunchFailure(pItem);
        super.onProcessDied(pid, vuid);
    }

    /**
     * Counts a launch failure when a process dies within 5000 ms of its creation time and its
     * package list contains its launch package, compared case-insensitively. Example: created at t
     * and died at t+3000 with the launch package among its packages gives one launch_exception
     * event; dying at t+6000 gives none. A null item is ignored.
     */
    private void reportLaunchFailure(ProcessRegistry.ProcessItem pItem) {
        if(pItem != null && System.currentTimeMillis() - pItem.getCreateTime() < 5000L) {
            boolean flag = false;
            Iterator<String> iterator = pItem.getPackageNames().iterator();

            while(iterator.hasNext()) {
                String p = iterator.next();
                // Null entries in the package list are skipped rather than compared.
                if(p != null && p.equalsIgnoreCase(pItem.getLaunchPackage())) {
                    flag = true;
                    break;
                }
            }

            if(flag) {
                MSReporter.onEvent(PluginApplication.getAppContext(), "launch_exception", pItem.getLaunchPackage(), 1);
            }

        }
    }

    @Override
    public boolean registerAppCallback(int callerPid, int applicationUid, IApplicationCallback callback, IBinder token) {
        boolean registered = false;
        if(callerPid != android.os.Process.myPid()) {
            registered = super.registerAppCallback(callerPid, applicationUid, callback, token);
            // Logs ClientProcess.currentPid as the current pid, not Process.myPid.
            Log.i(LOG_TAG, "registerApplicationCallback callingPid : %d,  curPid %d", Integer.valueOf(callerPid), Integer.valueOf(ClientProcess.currentPid));
        }
        return registered;
    }

    @Override
    public synchronized ProviderInfo getProviderInfo(int callerPid, int callerUid, PluginComponentInfo cpInfo) {
        try {
            this.verifyCallingState();
            StubProcessManager.ProcessSlot slot = this.processTable.acquireProcess(cpInfo.processName);
            if(slot == null) {
                throw this.createRemoteException("没有可用的进程了");
            } else {
                ProviderInfo targetInfo = slot.getProviderInfo();
                this.processRegistry.attachProvider(targetInfo, cpInfo);
                return targetInfo;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public ServiceInfo resolveServiceInfo(int callerPid, int callerUid, ServiceInfo info) {
        return null;
    }

    @Override
    public RunningProcessList<ActivityManager.RunningAppProcessInfo> getRunningProcesses(String processName) {
        return this.processRegistry.getRunningProcesses(processName);
    }

    @Override
    public synchronized ServiceInfo getServiceInfo(int callerPid, int callerUid, PluginComponentInfo cpInfo) {
        try {
            this.verifyCallingState();
            StubProcessManager.ProcessSlot slot = this.processTable.acquireProcess(cpInfo.processName);
            if(slot == null) {
                throw this.createRemoteException("没有可用的进程了");
            } else {
                if(!this.processRegistry.hasRunningLabel(slot.label)) {
                    this.processRegistry.attachService(slot.serviceInfo, cpInfo);
                }

                return slot.serviceInfo;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The message is carried by a RuntimeException set as the cause, not by the RemoteException
     * itself, so readers must look at getCause for the text.
     */
    private RemoteException createRemoteException(String msg) {
        RemoteException ex = new RemoteException();
        ex.initCause(new RuntimeException(msg));
        return ex;
    }

    @Override
    public void onActivityCreated(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo, IBinder token, int launchFlags) {
        removeLaunchAttempt(targetInfo.name, targetInfo.packageName);
        this.processRegistry.recordActivityCreated(pid, vuid, stubInfo, targetInfo);
        this.activityStack.onActivityCreated(stubInfo, targetInfo, pid, token, launchFlags);
        IBinder binder = this.pendingCallbacks.get(targetInfo.name);
        if(binder != null) {
            IActivityCallback callback = IActivityCallback.Stub.asInterface(binder);

            try {
                callback.onActivityCreate();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            // Removed even when the remote call failed, so a dead callback is never retried.
            this.pendingCallbacks.remove(targetInfo.name);
        }

    }

    @Override
    public void onActivityFinished(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo, IBinder token) {
        this.processRegistry.recordActivityFinished(pid, vuid, stubInfo, targetInfo);
        this.activityStack.onActivityFinished(stubInfo, targetInfo, pid, token);
        this.verifyCallingState();
    }

    @Override
    public void onActivityNewIntent(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo, Intent intent) {
        removeLaunchAttempt(targetInfo.name, targetInfo.packageName);
        this.processRegistry.recordActivityCreated(pid, vuid, stubInfo, targetInfo);
    }

    @Override
    public void onServiceStarted(int pid, int vuid, String procName, String serviceLabel, ServiceInfo serviceInfo) {
        this.processRegistry.recordServiceStarted(pid, vuid, procName, serviceLabel, serviceInfo);
    }

    @Override
    public void onServiceStopped(int pid, int vuid, ServiceInfo srcInfo, ServiceInfo stubInfo) {
        this.processRegistry.recordServiceStopped(pid, vuid, srcInfo, stubInfo);
        this.verifyCallingState();
    }

    @Override
    public void onProviderUpdated(int pid, int vuid, ProviderInfo srcInfo, ProviderInfo stubInfo) {
        this.processRegistry.recordProviderUpdated(pid, vuid, srcInfo, stubInfo);
    }

    @Override
    public synchronized void registerTargetProcess(int callerPid, int applicationUid, String processName, String implProcess, String processLabel, IBinder dockerClient, int appVuid) {
        Log.v(LOG_TAG, "cpid = " + callerPid + " cuid = " + applicationUid + " stubProc = " + processName + " targProc = " + implProcess + " targPack = " + processLabel + " client = " + dockerClient);
        ProcessRegistry.ProcessItem pItem = this.processRegistry.registerProcess(callerPid, processName, implProcess, processLabel, dockerClient, appVuid);
        this.processTable.onProcessAlive(pItem.vuid, implProcess);
        List<ProcessRegistry.ProcessItem> repeates = this.processRegistry.findSameTarget(pItem);
        if(repeates != null && repeates.size() > 0) {
            MSReporter.onEvent(PluginApplication.getAppContext(), "same_target_item", implProcess, repeates.size());
        }

    }

    @Override
    public List<String> getProcessPackages(int pid) {
        return new ArrayList<String>(this.processRegistry.getPackages(pid));
    }

    @Override
    public synchronized ActivityInfo resolveActivityInfo(int callingPid, int callingUid, ActivityInfo info, Intent intent, IBinder token, int launchFlags) {
        try {
            boolean translucent = false;
            boolean floating = false;
            boolean wallpaper = false;
            AttributeCache.Entry cachedRes = AttributeCache.instance().get(info.packageName, info.theme, this.windowStyleable);
            if(cachedRes != null && cachedRes.array != null) {
                translucent = cachedRes.array.getBoolean(this.windowTranslucentAttr, false);
                floating = cachedRes.array.getBoolean(this.windowFloatingAttr, false);
                wallpaper = cachedRes.array.getBoolean(this.windowWallpaperAttr, false);
            }

            // Example: a theme with windowIsFloating true gives true even when the other two are
            // false; with no cached entry all three stay false.
            boolean isSpecialTheme = translucent || floating || wallpaper;
            StubProcessManager.ProcessSlot srcProcess = this.processTable.acquireProcess(info.processName);
            if(srcProcess == null) {
                throw this.createRemoteException("没有可用的进程了");
            } else {
                int launchMode = 0;
                ActivityInfo stubInfo = srcProcess.getActivityInfoByTheme(isSpecialTheme);
                if(!this.processRegistry.hasRunningLabel(srcProcess.label)) {
                    this.processRegistry.attachActivity(stubInfo, new PluginComponentInfo(info));
                    launchMode = this.activityStack.resolveTaskLaunch(stubInfo, intent, info, token, launchFlags);
                } else if(intent != null) {
                    launchMode = this.activityStack.resolveLaunchRecord(intent, info, stubInfo, token, launchFlags);
                }

                // A copy is returned so setting launchMode never changes stubInfo itself.
                ActivityInfo resolved = new ActivityInfo(stubInfo);
                // Holds the value from activityStack, which handleLaunchActivity later adds to the
                // Intent flags.
                resolved.launchMode = launchMode;
                if(intent != null) {
                    // The intent's component may be null; recordLaunchAttempt then only prunes old
                    // attempts.
                    recordLaunchAttempt(intent.getComponent());
                }

                return resolved;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Launches resolved but not yet confirmed by onActivityCreated or onActivityNewIntent, in
     * insertion order; read and changed only under this manager's lock.
     */
    private List<LaunchAttempt> recentLaunches;

    /**
     * One pending launch, identified by package and class name plus the wall-clock time it was
     * resolved.
     */
    private class LaunchAttempt {
        final long launchTime;
        final String packageName;
        final String className;

        LaunchAttempt(long launchTime, @NonNull ComponentName cname) {
            this.launchTime = launchTime;
            this.className = cname.getClassName();
            this.packageName = cname.getPackageName();
        }

        @Override
        public String toString() {
            // Used as the reported value, in the form package/class.
            return this.packageName + "/" + this.className;
        }
    }

    /**
     * Before adding the new attempt, walks the list backwards, reporting and dropping every
     * attempt older than five minutes (300000 ms); walking from the end lets removal skip nothing.
     * Example: attempts at t-400000 and t-100000 leave only the second, the first reported as
     * start_activity_fail. Stale attempts are thus only reported when another launch is recorded.
     */
    private synchronized void recordLaunchAttempt(ComponentName cname) {
        long launchTime = System.currentTimeMillis();
        for(int i = recentLaunches.size() - 1; i >= 0; --i) {
            LaunchAttempt attempt = recentLaunches.get(i);
            if (launchTime - attempt.launchTime > 5 * 60 * 1000) {
                MSReporter.onEvent(PluginApplication.getAppContext(), "start_activity_fail", attempt.toString(), 1);
                // LaunchAttempt does not override equals, so this removes exactly this object.
                recentLaunches.remove(attempt);
                Log.d(LOG_TAG, "report start activity fail:" + attempt.toString());
            }
        }

        if (cname != null) {
            recentLaunches.add(new LaunchAttempt(launchTime, cname));
        }
    }

    /**
     * Removes only the first attempt matching both package and class name, so two pending launches
     * of the same activity need two confirmations. A null argument never matches, since equals is
     * called on the stored strings.
     */
    private synchronized void removeLaunchAttempt(final String className, final String packageName) {
        for (int i = 0; i < this.recentLaunches.size(); i++) {
            LaunchAttempt attempt = this.recentLaunches.get(i);
            if (!attempt.packageName.equals(packageName) || !attempt.className.equals(className)) {
                continue;
            }
            this.recentLaunches.remove(i);
            break;
        }
    }

    @Override
    public synchronized ActivityInfo getActivityInfo(PluginComponentInfo cpInfo) throws RemoteException {
        StubProcessManager.ProcessSlot slot = this.processTable.acquireProcess(cpInfo.processName);
        if(slot == null) {
            throw this.createRemoteException("没有可用的进程了");
        } else {
            ActivityInfo stubInfo = slot.getReceiverInfo();
            if(!this.processRegistry.hasRunningLabel(slot.label)) {
                this.processRegistry.attachActivity(stubInfo, cpInfo);
            }

            return stubInfo;
        }
    }

    @Override
    public int getMimeType(IDockerClient packageSetting, PluginComponentInfo mimeType, String pid) {
        Log.i(LOG_TAG, "getMIMEType client:" + packageSetting + " service:" + pid + " serviceInfo:" + (mimeType != null ? mimeType.toString() : null));
        IBinder clientBinder = this.processRegistry.findClientBinder(mimeType);
        if(clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(clientBinder);
        if(dockerClient != null) {
            try {
                return dockerClient.getUidForPackage(pid);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void bindService(IDockerClient packageSetting, PluginComponentInfo mimeType, IBinder pid, ComponentName uid) {
        Log.i(LOG_TAG, "bindService IBinder:" + pid + " service:" + uid + " serviceInfo:" + (mimeType != null ? mimeType.toString() : null));
        IBinder clientBinder = this.processRegistry.findClientBinder(mimeType);
        if(clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(clientBinder);
        if(dockerClient != null) {
            try {
                dockerClient.bindClientToComponent(packageSetting, pid, uid);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void unbindService(IDockerClient packageSetting, PluginComponentInfo mimeType, IBinder pid) {
        Log.i(LOG_TAG, "unbindService IBinder:" + pid + " serviceInfo:" + (mimeType != null ? mimeType.toString() : null));
        IBinder clientBinder = this.processRegistry.findClientBinder(mimeType);
        if(clientBinder == null) {
            Log.w(LOG_TAG, "No find clientBinder");
        }

        IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(clientBinder);
        if(dockerClient != null) {
            try {
                dockerClient.bindClient(packageSetting, pid);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public boolean stopService(Intent intent, PluginComponentInfo uid, int pid) {
        Log.i(LOG_TAG, "stopService targetIntent:" + (intent != null ? intent.toString() : null) + " serviceInfo:" + (uid != null ? uid.toString() : null));
        if(uid == null) {
            return false;
        } else {
            IBinder clientBinder = this.processRegistry.findClientBinder(uid);
            if(clientBinder == null) {
                Log.w(LOG_TAG, "No find clientBinder");
                return false;
            } else {
                IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(clientBinder);
                if(dockerClient != null) {
                    try {
                        return dockerClient.checkComponent(new ComponentName(uid.packageName, uid.name), pid);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }

                return false;
            }
        }
    }

    @Override
    public boolean registerReceiver(int pid, String returnReceiver, IntentFilter info, IBinder dockerClient, String packageName, String type, String action) {
        ProcessRegistry.ProcessItem pItem = this.processRegistry.findProcessByName(action);
        if(pItem == null) {
            Log.e(LOG_TAG, "No process to register receiver:" + returnReceiver);
            return false;
        } else {
            if(pItem.packageName == null) {
                Log.w(LOG_TAG, "addRegisterReceiver callingPid=%d  targetProcessName=null", new Object[]{Integer.valueOf(pid)});
            }

            this.receiverManager.addRegisterReceiver(pid, returnReceiver, pItem.packageName, info, dockerClient, packageName, type);
            return true;
        }
    }

    @Override
    public void unregisterReceiver(String receiverName, String packageName, IBinder dockerClient) {
        this.receiverManager.removeRegisterReceiver(receiverName, packageName, dockerClient);
    }

    @Override
    public int queryBroadcastReceivers(int pid, Intent intent, IBinder dockerClient, String packageName, List<ResolveInfo> applications, Bundle options, String[] receivers, boolean resultsRequired) {
        // Returns -1 when called before init has created receiverManager; otherwise the result of
        // sendBroadcast.
        return this.receiverManager != null ? this.receiverManager.sendBroadcast(pid, intent, dockerClient, packageName, applications, options, receivers, resultsRequired):-1;
    }

    private void handleStubMessage(Message msg) {
    }

    @Override
    public void sendCleanupRequest(int pid) {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = pid;
        this.messageHandler.sendMessage(msg);
    }

    @Override
    public void sendBinderDeath(IBinder dockerClient, boolean isClient) {
        Message msg = Message.obtain();
        msg.what = 6;
        msg.arg1 = isClient?1:0;
        msg.obj = dockerClient;
        this.messageHandler.sendMessage(msg);
    }

    private void handleCleanupMessage(Message msg) {
    }

    private void handleDeathMessage(Message msg) {
    }

    private void handleReservedMessage(Message msg) {
    }

    /**
     * Runs on the main thread for message 1, resolving the stub with pid and uid 0. The start
     * Intent targets the stub and carries the original intent, the plugin ActivityInfo, the target
     * vuid and optional extras, so the stub side can rebuild the plugin launch. Nothing is started
     * when no stub is resolved; a RemoteException from resolution is printed and any other
     * exception propagates.
     */
    private void handleLaunchActivity(Message msg) {
        ActivityLaunchRequest request = (ActivityLaunchRequest) msg.obj;
        Intent intent = request.intent;

        try {
            ActivityInfo resolvedInfo = this.resolveActivityInfo(0, 0, request.activityInfo, request.intent, request.binder, request.launchFlags);
            if(resolvedInfo != null) {
                ComponentName targetCname = new ComponentName(resolvedInfo.packageName, resolvedInfo.name);
                Intent result = new Intent();
                Log.i(LOG_TAG, "Activity Replace %s/%s by %s/%s", new Object[]{request.activityInfo.packageName, request.activityInfo.name, targetCname.getPackageName(), targetCname.getShortClassName()});
                // -1 is the fallback given to getVuidForPackage.
                result.putExtra("target_vuid", this.pluginPackageManager.getVuidForPackage(request.activityInfo.packageName, -1));
                result.setComponent(targetCname);
                result.putExtra("com.dralerio.droidplugin.OldIntent", request.intent);
                // Combines the original intent's filterHashCode with the plugin process name, so
                // launches with different intents or processes give Intents that differ under
                // filterEquals. Example: hash 12345 and process p give the type 12345/p.
                result.setType(String.valueOf(request.intent.filterHashCode()) + "/" + request.activityInfo.processName);
                result.putExtra("target_info", request.activityInfo);
                // Extras are copied only when launchActivity received params; the index defaults
                // to 1.
                if (request.extras != null) {
                    result.putExtra("com.qihoo.lanrovex.target.pkgname", request.extras.getString("com.qihoo.lanrovex.target.pkgname"));
                    result.putExtra("com.qihoo.lanrovex.target.label", request.extras.getString("com.qihoo.lanrovex.target.label"));
                    result.putExtra("com.qihoo.lanrovex.target.index", request.extras.getInt("com.qihoo.lanrovex.target.index", 1));
                }
                String action = request.intent.getAction();
                Set<String> categories = request.intent.getCategories();
                // setFlags replaces any earlier flags; NEW_TASK is needed because the start comes
                // from a Context, not an Activity.
                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A MAIN/LAUNCHER intent clears the task; any other launch instead gets the plugin
                // class name as its action, which also sets it apart from other launches of the
                // same stub.
                if("android.intent.action.MAIN".equalsIgnoreCase(action) && categories != null && categories.contains("android.intent.category.LAUNCHER")) {
                    result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    result.setAction(request.activityInfo.name);
                }

                // The activityStack result is added as raw Intent flags on top of those set above.
                result.addFlags(resolvedInfo.launchMode);
                this.context.startActivity(result);
            }
        } catch (Exception ex) {
            // resolveActivityInfo rethrows RemoteException without declaring it
            if (!(ex instanceof RemoteException)) {
                // Only the RemoteException thrown through sneakyThrow is swallowed; any other
                // exception is rethrown onto the main thread.
                throw ex;
            }
            ex.printStackTrace();
        }

    }

    @Override
    public int launchActivity(Intent intent, ActivityInfo ai, IBinder token, int launchFlags, Bundle params, IActivityCallback callback) {
        String action = intent.getAction();
        Set<String> categories = intent.getCategories();
        if("android.intent.action.MAIN".equalsIgnoreCase(action) && categories != null && categories.contains("android.intent.category.LAUNCHER") && this.activityStack.isSameTask(intent, ai)) {
            if(callback != null) {
                try {
                    callback.onColdLaunch(false, intent);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if(callback != null) {
                try {
                    callback.onColdLaunch(true, intent);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }

                // Stored after the cold-launch call even if that call failed, so onActivityCreated
                // may still notify the same binder.
                this.pendingCallbacks.put(ai.name, callback.asBinder());
            }

            Message msg = Message.obtain();
            msg.what = 1;
            ActivityLaunchRequest request = new ActivityLaunchRequest();
            request.intent = intent;
            request.activityInfo = ai;
            request.binder = token;
            request.launchFlags = launchFlags;
            request.extras = params;
            msg.obj = request;
            this.messageHandler.sendMessage(msg);
        }

        return 0;
    }

    @Override
    public boolean killPackages(Set<String> packageNames) {
        boolean result = false;
        List<ProcessRegistry.ProcessItem> pendingProcesses = this.processRegistry.findByPackages(packageNames);
        if(pendingProcesses.size() != 0) {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.obj = pendingProcesses;
            this.messageHandler.sendMessage(msg);
            result = true;
        }

        return result;
    }

    @Override
    public void killAllProcesses() {
        List<ProcessRegistry.ProcessItem> pendingProcesses = this.processRegistry.getAllProcesses();

        for(int i = 0; i < pendingProcesses.size(); ++i) {
            IBinder client = pendingProcesses.get(i).getClientBinder();
            if(client != null) {
                IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(client);

                try {
                    dockerClient.release();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    @Override
    public int killProcessesByName(String name) {
        int killPackageCount = 0;
        List targetProcesses;
        if(name == null) {
            targetProcesses = this.processRegistry.getAllProcesses();
        } else {
            targetProcesses = this.processRegistry.getProcessesByName(name);
        }

        if(targetProcesses != null && targetProcesses.size() > 0) {
            ArrayList targetPackages = new ArrayList();
            Log.i(LOG_TAG, "compute kill process.size:" + targetProcesses.size());

            for(int i = 0; i < targetProcesses.size(); ++i) {
                List packageNames = ((ProcessRegistry.ProcessItem)targetProcesses.get(i)).getPackageNames();
                Log.i(LOG_TAG, "compute process pItem.pid:" + ((ProcessRegistry.ProcessItem)targetProcesses.get(i)).getPid() + " pItem.pkg:" + ((ProcessRegistry.ProcessItem)targetProcesses.get(i)).packageName);

                for(int j = 0; j < packageNames.size(); ++j) {
                    String info = (String)packageNames.get(j);
                    if(info != null && !targetPackages.contains(info) && !HostPackageFilter.hostPackages.contains(info) && !HostPackageFilter.filteredPackages.contains(info) && !"com.qihoo360.mobilesafe.apullsdk".equals(info)) {
                        targetPackages.add(info);
                    }
                }
            }

            killPackageCount = targetPackages.size();
            Message msg = Message.obtain();
            msg.what = 7;
            msg.obj = targetProcesses;
            this.messageHandler.sendMessage(msg);
        }
        return killPackageCount;
    }

    /**
     * Called on the main thread for message 7, but the release calls run on a new thread so slow
     * binder calls do not hold up the handler. Items without a client binder are skipped and
     * failures are only printed.
     */
    private void handleKillProcesses(Message msg) {
        final List processItem = (List) msg.obj;
        (new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < processItem.size(); ++i) {
                    IBinder client = ((ProcessRegistry.ProcessItem) processItem.get(i)).getClientBinder();
                    if (client != null) {
                        IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(client);
                        Log.i(PluginActivityManager.LOG_TAG, "start kill process pItem.pid:" + ((ProcessRegistry.ProcessItem) processItem.get(i)).getPid() + "  pItem.pkg:" + ((ProcessRegistry.ProcessItem) processItem.get(i)).packageName);

                        try {
                            dockerClient.release();
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }).start();
    }

    @Override
    public int getProcessVuid(int pid) {
        ProcessRegistry.ProcessItem pItem = this.processRegistry.findProcessByPid(pid);
        return pItem == null ? -1 : pItem.getVuid();
    }

    @Override
    public boolean isCallerAllowed(int callingUid, boolean isFallback) {
        return true;
    }

    @Override
    public String getPackageNameForToken(IBinder token) {
        String varTxtPackage = null;
        List targetProcess = this.processRegistry.getAllProcesses();
        Iterator iterator = targetProcess.iterator();

        while(iterator.hasNext()) {
            ProcessRegistry.ProcessItem p = (ProcessRegistry.ProcessItem)iterator.next();
            varTxtPackage = p.findPackageForToken(token);
            if(varTxtPackage != null) {
                break;
            }
        }
        return varTxtPackage;
    }

    @Override
    public void registerIntentSender(IBinder callingBinder, Intent[] intent, String packageName) {
        Log.i(LOG_TAG, "registerIntentSender binder:" + callingBinder.toString() + " pkg:" + packageName);
        int pid = Binder.getCallingPid();
        ProcessRegistry.ProcessItem pItem = this.processRegistry.findProcessByPid(pid);
        if(pItem != null) {
            pItem.addIntentSender(callingBinder, intent, packageName);
        } else {
            Log.e(LOG_TAG, "processItem is NULL, pid = " + pid);
        }
    }

    @Override
    public int getVUidForIntentSender(IBinder callingBinder) {
        int calledVuid = -1;
        Log.i(LOG_TAG, "getVUidForIntentSender binder:" + (callingBinder != null?callingBinder.toString():"null"));
        if(callingBinder != null) {
            List targetProcess = this.processRegistry.getAllProcesses();
            Iterator iterator = targetProcess.iterator();

            while(iterator.hasNext()) {
                ProcessRegistry.ProcessItem p = (ProcessRegistry.ProcessItem)iterator.next();
                calledVuid = p.getVuidForBinder(callingBinder);
                if(calledVuid != -1) {
                    break;
                }
            }
        }
        return calledVuid;
    }

    @Override
    public int getProcessCount() {
        return this.processRegistry != null ? this.processRegistry.getProcessCount() : 0;
    }

    @Override
    public Map<String, List<Integer>> getPidsByPackage() {
        return this.processRegistry.getPidsByPackage();
    }

    @Override
    public String getTopActivityName() {
        return this.activityStack.getTopActivity();
    }

    @Override
    public synchronized ComponentName[] getServiceComponents(String processName) {
        ComponentName[] components = null;
        List allProcesses = this.processRegistry.getAllProcesses();
        Iterator i = allProcesses.iterator();

        while(i.hasNext()) {
            ProcessRegistry.ProcessItem process = (ProcessRegistry.ProcessItem)i.next();
            if(processName.equalsIgnoreCase(process.processName)) {
                Set services = process.getServices();
                if(services != null && services.size() != 0) {
                    components = new ComponentName[services.size()];
                    int index = 0;
                    Iterator serviceIterator = services.iterator();

                    while(serviceIterator.hasNext()) {
                        ServiceInfo service = (ServiceInfo)serviceIterator.next();
                        components[index] = new ComponentName(service.packageName, service.name);
                        ++index;
                    }
                    break;
                }
                break;
            }
        }

        return components;
    }

    @Override
    public IntentTarget translateIntent(IntentTarget src) {
        return this.activityStack.translateIntent(src);
    }

    @Override
    public String getCallingPackage(IBinder token) {
        String varTxtPackage = null;
        if(token == null) {
            Log.w(LOG_TAG, "getCallingPackage token=null");
        } else {
            ComponentName comp = this.activityStack.getActivityComponent(token);
            if(comp == null) {
                Log.w(LOG_TAG, "getCallingPackage componentName=null");
            } else {
                varTxtPackage = comp.getPackageName();
            }
        }

        return varTxtPackage;
    }

    @Override
    public ComponentName getCallingActivity(IBinder token) {
        ComponentName component = null;
        if(token == null) {
            Log.w(LOG_TAG, "getCallingActivity token=null");
        } else {
            component = this.activityStack.getActivityComponent(token);
        }

        return component;
    }

    @Override
    public ServiceConnectionInfo findServiceRecord(int callingPid, String target, int callingVuid, String icon, int label) {
        return this.serviceManager.findServiceRecord(callingPid, target, callingVuid, icon, label);
    }

    @Override
    public ServiceConnectionInfo findServiceRecordByName(int callingPid, String callingPackage, int callingVUid, String name) {
        return this.serviceManager.findServiceRecordByName(callingPid, callingPackage, callingVUid, name);
    }

    @Override
    public void releaseServiceRecord(int callingPid, String callingPackage) {
        if(this.serviceManager != null) {
            this.serviceManager.releaseServiceRecord(callingPid, callingPackage);
        }
    }

    @Override
    public void updateServiceRecord(int callingPid, String callingPackage, int callingVUid, String groupKey) {
        this.serviceManager.updateServiceRecord(callingPid, callingPackage, callingVUid, groupKey);
    }

    @Override
    public int getServiceUid(String appName) {
        return this.serviceManager.getUid(appName);
    }

    @Override
    public int dealPendingIntent(int pendingId, int delayMillis, IBinder type, Bundle extraLong) {
        Log.i(LOG_TAG, "dealPendingIntent type:" + pendingId + "  pid:" + delayMillis + " token:" + (type != null?type.toString():"null") + " info:" + (extraLong != null?extraLong.toString():"null"));
        ProcessRegistry.ProcessItem processItem = this.processRegistry.findProcessByPid(delayMillis);
        if(processItem == null) {
            Log.w(LOG_TAG, "dealPendingIntent not found target process");
            return -1;
        } else {
            IBinder client = processItem.getClientBinder();
            if(client != null) {
                IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(client);

                try {
                    dockerClient.registerClient(pendingId, type, extraLong);
                    return 0;
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }

            return -1;
        }
    }

    @Override
    public void releaseActivityToken(IBinder token) {
        this.activityStack.removeActivity(token);
    }

    /**
     * Runs on the main thread for message 8. The binder identifies an activity record: its result
     * target supplies token and request code, and the caller's ActivityInfo selects which process
     * client receives handleIntent with the type and intent. A missing caller info or client is
     * only logged.
     */
    private void handleResultCallback(Message msg) {
        ResultRequest rr = (ResultRequest) msg.obj;
        ActivityStack.ResultTarget resultTarget = this.activityStack.getResultTarget(rr.binder);
        ActivityInfo callerInfo = this.activityStack.getCallingActivityInfo(rr.binder);
        if(callerInfo == null) {
            Log.w(LOG_TAG, "doForResult getCallingActivityInfo is null");
        } else {
            IBinder clientBinder = this.processRegistry.findClientBinderForComponent(callerInfo);
            if(clientBinder == null) {
                Log.w(LOG_TAG, "doForResult client is null");
            } else {
                IDockerClient dockerClient = IDockerClient.DockerClientStub.asInterface(clientBinder);

                try {
                    dockerClient.handleIntent(resultTarget.token, resultTarget.requestCode, rr.type, rr.intent);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Carries scheduleResult's arguments to the handler; type holds the what value.
     */
    private static class ResultRequest {
        Intent intent;
        int type;
        IBinder binder;

        ResultRequest(int type, Intent intent, IBinder binder) {
            this.type = type;
            this.intent = intent;
            this.binder = binder;
        }
    }

    @Override
    public boolean scheduleResult(IBinder binder, int what, Intent data) {
        ResultRequest rr = new ResultRequest(what, data, binder);
        Message msg = Message.obtain();
        msg.what = 8;
        msg.obj = rr;
        this.messageHandler.sendMessage(msg);
        return true;
    }

    /**
     * Dispatches by what: 1 launches, 7 kills, 8 delivers results, and 2, 3, 5 and 6 go to their
     * own handlers; any other code is only logged.
     */
    private class MessageHandler extends Handler {
        private MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 3:
                    PluginActivityManager.this.handleStubMessage(msg);
                    break;
                case 8:
                    PluginActivityManager.this.handleResultCallback(msg);
                    break;
                case 1:
                    PluginActivityManager.this.handleLaunchActivity(msg);
                    break;
                case 2:
                    PluginActivityManager.this.handleReservedMessage(msg);
                    break;
                default:
                    Log.w(LOG_TAG, "Unknown event");
                    break;
                case 7:
                    PluginActivityManager.this.handleKillProcesses(msg);
                    break;
                case 5:
                    PluginActivityManager.this.handleCleanupMessage(msg);
                    break;
                case 6:
                    PluginActivityManager.this.handleDeathMessage(msg);
                    break;
            }

        }
    }

    private void verifyCallingState() {
    }

    /**
     * Holds launchActivity's arguments until the handler processes message 1; extras is the params
     * bundle and may be null.
     */
    private static class ActivityLaunchRequest {
        public Intent intent;
        public ActivityInfo activityInfo;
        public IBinder binder;
        public int launchFlags;
        public Bundle extras;

        private ActivityLaunchRequest() {
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and erased, so the original throwable leaves unchanged, checked or
        // not; the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) t;
    }

    /**
     * First report after 60000 ms (one minute), then every 10800000 ms (three hours). Each further
     * call adds another schedule to the same timer.
     */
    private void scheduleGuardTimer() {
        if (this.guardTimer == null) {
            this.guardTimer = new Timer();
        }

        this.guardTimer.schedule(new PerformanceReportTask(), 60000, 10800000);
    }

    static {
        // Orders process infos by ascending importance value; equal values compare as 0.
        importanceComparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return this.compareByImportance((ActivityManager.RunningAppProcessInfo) o1, (ActivityManager.RunningAppProcessInfo) o2);
            }

            public int compareByImportance(ActivityManager.RunningAppProcessInfo p1, ActivityManager.RunningAppProcessInfo p2) {
                return p1.importance == p2.importance ? 0 : (p1.importance > p2.importance ? 1 : -1);
            }
        };
    }

    /**
     * Reports the device model and this process's PSS from Debug.getPss, in kilobytes, as a
     * guard_performance event.
     */
    private static class PerformanceReportTask extends TimerTask {
      PerformanceReportTask() {}

      @Override
      public void run() {
          HashMap<String, String> perfInfo = new HashMap<String, String>();
          perfInfo.put("model", Build.MODEL);
          perfInfo.put("pss", String.valueOf(Debug.getPss()));
          MSReporter.onEvent(PluginApplication.getAppContext(), "guard_performance", perfInfo);
      }
    }
}
