package com.dralerio.droidplugin.pm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.ClientProcess;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.core.ExternalAppsReceiver;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.helper.DatabaseHelper;
import com.dralerio.helper.Log;
import com.dralerio.helper.ShareHelper;
import com.qihoo.lanrovex.MSPluginManager;
import com.qihoo.plugin.PluginLoader;
import com.qihoo.plugin.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lanrovex.ApkPackageParser;
import lanrovex.ComponentResolver;
import lanrovex.HostPackageFilter;
import lanrovex.PluginActivityManager;
import lanrovex.PluginUpgradeManager;
import magic.PackageUtil;

/**
 * The space's package core, in the JVM of the host. Records (package -> install type) live in the
 * prefs "plugin_packages"; a system clone (type 1) is answered from the system package manager,
 * an APK install (type 2) or a built-in (type 3) from its copy under Plugin/&lt;pkg&gt;/apk.
 * Installs and deletes run one at a time on the core's worker thread.
 */
public class PluginPackageManagerImpl extends PluginPackageManager.Stub {
    private static final String TAG = "PluginPackageManagerImpl";
    private static PluginPackageManagerImpl instance;

    private final Context context = PluginApplication.getAppContext();
    private final SharedPreferences records = context.getSharedPreferences("plugin_packages", Context.MODE_PRIVATE);
    private final Map<String, PackageInfo> apkPackages = new ConcurrentHashMap<>();
    private final Map<String, ApkPackageParser> parsers = new ConcurrentHashMap<>();
    private final Set<String> installing = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> deleting = Collections.synchronizedSet(new HashSet<String>());
    private Handler worker;
    private PluginUpgradeManager upgradeManager;

    public static synchronized PluginPackageManagerImpl getInstance() {
        // One per application context: a new application context gets a new one.
        if (instance == null || instance.context != PluginApplication.getAppContext()) {
            instance = new PluginPackageManagerImpl();
        }
        return instance;
    }

    private PluginPackageManagerImpl() {
    }

    public synchronized void prepare() {
        if (worker != null) {
            return;
        }
        for (String pkg : records.getAll().keySet()) {
            if (getInstallType(pkg) != 1) {
                PackageInfo info = readInstalledApk(pkg);
                if (info != null) {
                    apkPackages.put(pkg, info);
                    parse(pkg);
                }
            }
        }
        HandlerThread thread = new HandlerThread("PluginPackageManager");
        thread.start();
        worker = new Handler(thread.getLooper());
        upgradeManager = new PluginUpgradeManager(context);
        upgradeManager.start2();
        PluginLoader.getInstance().loadPlugins();
        new ExternalAppsReceiver().register(context);
        ShareHelper.queryShareTargets(context, this);
        ShareHelper.updateShareComponents(context);
        activityManager = new PluginActivityManager(context);
        try {
            activityManager.init(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "run side", e);
        }
    }

    PackageInfo readInstalledApk(String pkg) {
        return PluginInstaller.readApk(context, PluginDirHelper.getApkPath(context, pkg), pkg);
    }

    void addRecord(String pkg, int installType, PackageInfo apkInfo) {
        parsers.remove(pkg);
        if (apkInfo != null) {
            apkPackages.put(pkg, apkInfo);
            parse(pkg);
        } else {
            apkPackages.remove(pkg);
        }
        records.edit().putInt(pkg, installType).commit();
    }

    /** Reads the intent filters of the space's copy of a package's APK, if it is one the parser reads. */
    private void parse(String pkg) {
        try {
            parsers.put(pkg, new ApkPackageParser(new File(PluginDirHelper.getApkPath(context, pkg))));
        } catch (Exception e) {
            Log.w(TAG, "no intent filters for " + pkg + ": " + e);
        }
    }

    /** Drops a package's record without callbacks or broadcast. */
    public void removePackage(String pkg) {
        apkPackages.remove(pkg);
        parsers.remove(pkg);
        records.edit().remove(pkg).commit();
    }

    void notifyStarted(String pkg, IPackageInstallCallback callback) {
        try {
            if (callback != null) {
                callback.onStarted(pkg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onStarted", e);
        }
    }

    void notifyProgress(String pkg, IPackageInstallCallback callback) {
        try {
            if (callback != null) {
                callback.onProgress(pkg, 100);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onProgress", e);
        }
    }

    void notifyFinished(String pkg, IPackageInstallCallback callback, boolean succeeded) {
        try {
            if (callback != null) {
                callback.onFinished(pkg, succeeded);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onFinished", e);
        }
        if (succeeded) {
            ShareHelper.enableShareTarget(context, pkg, this);
            context.sendBroadcast(new Intent(MSPluginManager.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        installing.remove(pkg);
    }

    @Override
    public int installPackage(final String apkFile, final int flags, final IPackageInstallCallback callback) {
        PackageInfo info = apkFile == null ? null
                : context.getPackageManager().getPackageArchiveInfo(apkFile, 0);
        if (info == null) {
            return -1;
        }
        installing.add(info.packageName);
        worker.post(new Runnable() {
            @Override
            public void run() {
                PluginInstaller.install(apkFile, flags, callback, MSPluginManager.APP_FROM_DOWNLOAD);
            }
        });
        return 1;
    }

    @Override
    public int installPackageFromSys(final PackageInfo packageInfo, final IPackageInstallCallback callback) {
        if (packageInfo == null || TextUtils.isEmpty(packageInfo.packageName)) {
            return -1;
        }
        final String pkg = packageInfo.packageName;
        installing.add(pkg);
        worker.post(new Runnable() {
            @Override
            public void run() {
                // A system version above the upgrade config's highest runs from the inside backup.
                Object[] backup = upgradeManager.requestBackupInstall(packageInfo);
                if (backup != null) {
                    boolean ok = PluginInstaller.install((String) backup[0], 0, callback, MSPluginManager.APP_FROM_DOWNLOAD) == 1;
                    try {
                        ((IPackageInstallCallback) backup[1]).onFinished(pkg, ok);
                    } catch (RemoteException e) {
                        Log.e(TAG, "backup onFinished", e);
                    }
                    installing.remove(pkg);
                    return;
                }
                notifyStarted(pkg, callback);
                addRecord(pkg, MSPluginManager.APP_FROM_INSTALLED, null);
                new File(PluginDirHelper.getPluginDataDir(context, pkg)).mkdirs();
                // The upgrade manager keeps its backup of the system APK in the apk dir.
                new File(PluginDirHelper.getBackupApkPath(context, pkg)).getParentFile().mkdirs();
                notifyProgress(pkg, callback);
                notifyFinished(pkg, callback, true);
                upgradeManager.checkPackage(pkg);
            }
        });
        return 1;
    }

    /** Re-imports a system package; with onlyIfPresent, only one that is already in the space. */
    @Override
    public int installPackage(PackageInfo packageInfo, IPackageInstallCallback callback, boolean onlyIfPresent) throws RemoteException {
        if (onlyIfPresent && (packageInfo == null || !isPackageInstalled(packageInfo.packageName))) {
            return -1;
        }
        return installPackageFromSys(packageInfo, callback);
    }

    @Override
    public void deletePackage(final String packageName, int flags, final IPackageInstallCallback callback) {
        deleting.add(packageName);
        worker.post(new Runnable() {
            @Override
            public void run() {
                PackageManagerHolder.getInstance().forceKillApps(packageName);
                removePackage(packageName);
                StringUtils.deletePath(new File(PluginDirHelper.getBaseDir(context), packageName).getPath());
                ShareHelper.disableShareTarget(context, packageName);
                try {
                    if (callback != null) {
                        callback.onFinished(packageName, true);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "onFinished", e);
                }
                context.sendBroadcast(new Intent(MSPluginManager.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
                deleting.remove(packageName);
            }
        });
    }

    @Override
    public boolean isPackageInstalling(String packageName) {
        return installing.contains(packageName);
    }

    public boolean isPackageInstalled(String packageName) {
        return getInstallType(packageName) != MSPluginManager.APP_FROM_UNKNOWN;
    }

    /** 1: runs from the system APK (a backup copy is kept inside); 2: runs from an inside copy; else 0. */
    public int getUpgradeMode(String packageName) {
        int type = getInstallType(packageName);
        return type == MSPluginManager.APP_FROM_INSTALLED ? 1 : type == MSPluginManager.APP_FROM_DOWNLOAD ? 2 : 0;
    }

    @Override
    public int getInstallType(String packageName) {
        return packageName == null ? 0 : records.getInt(packageName, MSPluginManager.APP_FROM_UNKNOWN);
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) {
        int type = getInstallType(packageName);
        // The host is seen from the space too (the storage list's first row is the host's own).
        if (type == MSPluginManager.APP_FROM_INSTALLED || HostPackageFilter.hostPackages.contains(packageName)) {
            try {
                return context.getPackageManager().getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return type == MSPluginManager.APP_FROM_UNKNOWN ? null : apkPackages.get(packageName);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        PackageInfo info = getPackageInfo(packageName, flags);
        return info == null ? null : info.applicationInfo;
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        List<PackageInfo> result = new ArrayList<>();
        for (String pkg : records.getAll().keySet()) {
            PackageInfo info = getPackageInfo(pkg, flags);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Activities of the space's packages matching the intent (restricted to its package, if set).
     * A system clone answers from the system package manager, an APK package from its APK's
     * intent filters; without them (an APK the parser cannot read) it answers explicit intents only.
     */
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> result = new ArrayList<>();
        String only = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        for (String pkg : records.getAll().keySet()) {
            if (only != null && !only.equals(pkg)) {
                continue;
            }
            if (getInstallType(pkg) == MSPluginManager.APP_FROM_INSTALLED) {
                result.addAll(context.getPackageManager().queryIntentActivities(new Intent(intent).setPackage(pkg), flags));
            } else if (parsers.containsKey(pkg)) {
                Intent scoped = intent.getComponent() != null ? intent : new Intent(intent).setPackage(pkg);
                try {
                    result.addAll(ComponentResolver.queryActivitiesExplicit(context,
                            Collections.singletonMap(pkg, parsers.get(pkg)), scoped, resolvedType, flags, null));
                } catch (Exception e) {
                    Log.e(TAG, "queryIntentActivities " + pkg, e);
                }
            } else if (intent.getComponent() != null && apkPackages.containsKey(pkg) && apkPackages.get(pkg).activities != null) {
                for (ActivityInfo activity : apkPackages.get(pkg).activities) {
                    if (activity.name.equals(intent.getComponent().getClassName())) {
                        ResolveInfo info = new ResolveInfo();
                        info.activityInfo = activity;
                        result.add(info);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<IntentFilter> getReceiverIntentFilter(ActivityInfo info) {
        ApkPackageParser parser = info == null ? null : parsers.get(info.packageName);
        try {
            return parser != null ? parser.getReceiverIntentFilters(info) : new ArrayList<IntentFilter>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** A provider of a space package with this authority, or null. */
    public ProviderInfo getProviderInfo(int vuid, String authority, int flags) {
        for (PackageInfo info : getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (TextUtils.equals(provider.authority, authority)) {
                        return provider;
                    }
                }
            }
        }
        return null;
    }

    /** The stub provider of the stub slot that hosts a space provider, or null if no slot is free. */
    public ProviderInfo resolveProvider(ProviderInfoWrapper provider, String authority) {
        PluginComponentInfo component = new PluginComponentInfo();
        ProviderInfo target = provider.providerInfo;
        component.processName = target.processName != null ? target.processName : target.packageName;
        component.packageName = target.packageName;
        component.name = target.name;
        try {
            return activityManager.getProviderInfo(ClientProcess.currentPid, DockerClient.uid, component);
        } catch (Exception e) {
            Log.e(TAG, "resolveProvider " + authority, e);
            return null;
        }
    }

    @Override
    public boolean checkPluginExistsByPluginName(String pluginName) {
        PluginLoader loader = PluginLoader.getInstance();
        return loader.hasPluginName(pluginName) && isPackageInstalled(loader.getPackageName(pluginName));
    }

    @Override
    public boolean checkPluginExistsByPluginPackage(String packageName) {
        return PluginLoader.getInstance().hasPluginPackage(packageName) && isPackageInstalled(packageName);
    }

    /** System packages sharing the package's sharedUserId. */
    @Override
    public String[] getRelevantPackages(String packageName) {
        List<String> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            String sharedUserId = pm.getPackageInfo(packageName, 0).sharedUserId;
            if (sharedUserId != null) {
                for (PackageInfo info : pm.getInstalledPackages(0)) {
                    if (sharedUserId.equals(info.sharedUserId) && !packageName.equals(info.packageName)) {
                        result.add(info.packageName);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package " + packageName);
        }
        return result.toArray(new String[0]);
    }

    @Override
    public int getCurrentGoogleFrameworkState() {
        int count = 0;
        for (PackageInfo info : getInstalledPackages(0)) {
            if (PackageUtil.isGoogleCoreApp(info)) {
                count++;
            }
        }
        return count == 3 ? 1 : 0;
    }

    @Override
    public void unInstallGoogleFramework(boolean forceUninstall) {
        for (PackageInfo info : getInstalledPackages(0)) {
            if (PackageUtil.isGoogleCoreApp(info)) {
                deletePackage(info.packageName, 0, null);
            }
        }
    }

    @Override
    public void manualInstallGoogleFramework() {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (PackageUtil.isGoogleCoreApp(info) && !isPackageInstalled(info.packageName)) {
                installPackageFromSys(info, null);
            }
        }
    }

    @Override
    public boolean isInstallerWorking() {
        return !installing.isEmpty() || !deleting.isEmpty();
    }

    @Override
    public void setPluginUpgradeControlConfigData(String jsonData) {
        upgradeManager.updateConfig(jsonData);
    }

    /** Stores a space app's launcher badge and tells the home screen. */
    @Override
    public void setBadgeCount(int vuid, String packageName, String className, int count) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("target_package", packageName);
        values.put("target_class", className);
        values.put("count", count);
        String[] args = new String[]{packageName};
        Uri uri = DatabaseHelper.BadgeNumberContract.contentUri;
        if (context.getContentResolver().update(uri, values, "package=?", args) <= 0) {
            context.getContentResolver().insert(uri, values);
        }
        Intent intent = new Intent("com.qihoo.lanrovex.badge_change", Uri.parse("package:" + packageName));
        intent.putExtra("package_name", packageName);
        intent.putExtra("target_count", count);
        context.sendBroadcast(intent);
    }

    // ---- run side: launches, processes, broadcasts; stopped and frozen packages ----

    private PluginActivityManager activityManager;
    private final SharedPreferences runState = context.getSharedPreferences("plugin_run_state", Context.MODE_PRIVATE);

    public PluginActivityManager getActivityManager() {
        return activityManager;
    }

    /** A space process registered: the upgrade manager hears of it. */
    public void onProcessStarted(String processName, int pid) {
        upgradeManager.onProcessChanged(processName, pid);
    }

    /**
     * Static receivers of the space's packages for the intent (restricted to its package, if set).
     * A system clone answers from the system package manager, an APK package from its APK's
     * receivers.
     */
    public List<ResolveInfo> queryIntentReceivers(int userId, Intent intent, String resolvedType, int flags) throws RemoteException {
        List<ResolveInfo> result = new ArrayList<>();
        String only = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        for (String pkg : records.getAll().keySet()) {
            if (only != null && !only.equals(pkg)) {
                continue;
            }
            if (getInstallType(pkg) == MSPluginManager.APP_FROM_INSTALLED) {
                result.addAll(context.getPackageManager().queryBroadcastReceivers(new Intent(intent).setPackage(pkg), flags));
            } else if (parsers.containsKey(pkg)) {
                try {
                    // ComponentResolver's activity query matches the parser's receivers.
                    result.addAll(ComponentResolver.queryActivities(context, Collections.singletonMap(pkg, parsers.get(pkg)),
                            new Intent(intent).setPackage(pkg), resolvedType, flags, null));
                } catch (Exception e) {
                    Log.e(TAG, "queryIntentReceivers " + pkg, e);
                }
            }
        }
        for (ResolveInfo info : result) {
            if (info.activityInfo.processName == null) {
                info.activityInfo.processName = info.activityInfo.packageName;
            }
        }
        return result;
    }

    /** Services of the intent's space package; an APK package answers from its APK's services. */
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (getInstallType(pkg) == MSPluginManager.APP_FROM_INSTALLED) {
            return context.getPackageManager().queryIntentServices(intent, flags);
        }
        List<ResolveInfo> result = new ArrayList<>();
        try {
            if (parsers.containsKey(pkg)) {
                result.addAll(ComponentResolver.queryServices(context, Collections.singletonMap(pkg, parsers.get(pkg)),
                        intent, resolvedType, flags, null));
            }
        } catch (Exception e) {
            Log.e(TAG, "queryIntentServices " + pkg, e);
        }
        return result;
    }

    /** Space apps all run as user 0. */
    public int getVuidForPackage(String packageName, int defaultVuid) {
        return 0;
    }

    /** Force-stopped (until its next launch) or frozen: the package gets no broadcasts. */
    public boolean isPackageStopped(String packageName) {
        return isForceStopped(packageName) || isFrozen(packageName);
    }

    public boolean isForceStopped(String packageName) {
        return runState.getBoolean("stopped:" + packageName, false);
    }

    public void setForceStopped(String packageName, boolean stopped) {
        runState.edit().putBoolean("stopped:" + packageName, stopped).apply();
    }

    public boolean isFrozen(String packageName) {
        return runState.getBoolean("frozen:" + packageName, false);
    }

    public void setFrozen(String packageName) {
        runState.edit().putBoolean("frozen:" + packageName, true).apply();
    }

    public int getNotificationInterceptState(String packageName) {
        return runState.getInt("intercept:" + packageName, 0);
    }

    public void setNotificationInterceptState(String packageName, int state) {
        runState.edit().putInt("intercept:" + packageName, state).apply();
    }

    public List<String> getAllNotificationInterceptApp() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : runState.getAll().entrySet()) {
            if (entry.getKey().startsWith("intercept:") && !Integer.valueOf(0).equals(entry.getValue())) {
                result.add(entry.getKey().substring("intercept:".length()));
            }
        }
        return result;
    }
}
