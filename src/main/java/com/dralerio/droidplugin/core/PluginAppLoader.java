/*
 * Brings a plugin package's Application up inside the current process. getPluginApplication is the
 * entry point: it returns a cached Application, or runs preLoadApk on the main thread, blocking a
 * background caller on a ConditionVariable until the Application is stored. preLoadApk builds a
 * package context and registers its LoadedApk with the ActivityThread. It then patches
 * ApplicationInfo, compatibility and class loader state through reflection mirrors, creates the
 * Application, installs content providers and calls onCreate. The first Application loaded in a
 * process also rewrites the process bind data and becomes the initial application, tracked by the
 * static initialized flag.
 */
package com.dralerio.droidplugin.core;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dralerio.droidplugin.client.ClientEnvironment;
import com.dralerio.droidplugin.hook.HookFactory;
import com.dralerio.droidplugin.hook.NativeHookFactory;
import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.dralerio.droidplugin.stub.ProviderStub;
import com.dralerio.helper.Log;
import com.dralerio.helper.ProcessChecker;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lanrovex.ActivityThreadHolder;
import lanrovex.ApplicationInfoMirror;
import lanrovex.BroadcastBuilder;
import lanrovex.BuildMirror;
import lanrovex.CacheDirMirror;
import lanrovex.CompatibilityHolderMirror;
import lanrovex.CompatibilityInfoMirror;
import lanrovex.ContextImplDisplay;
import lanrovex.DisplayAdjustmentsMirror;
import lanrovex.HostInfo;
import lanrovex.LoadedApkCompat;
import lanrovex.LoadedApkDisplay;
import lanrovex.LoadedApkMirror;
import lanrovex.PluginAlertUtil;
import lanrovex.ProcessInfo;
import lanrovex.RecycleCheckMirror;
import lanrovex.RendererCacheMirror;
import lanrovex.VMRuntimeMirror;

public class PluginAppLoader {

    /**
     * Set when the first plugin Application is created. Until then, preLoadApk also rewrites the
     * ActivityThread bind data and disk cache setup, so only the first plugin loaded in a process
     * does that work.
     */
    private static boolean initialized;
    /**
     * One compatibility info object per plugin package, so a later load reuses it instead of
     * rebuilding it from the current configuration.
     */
    private static final Map<String, Parcelable> compatInfos = new HashMap<String, Parcelable>(1);
    /**
     * Loaded Applications keyed by package name. An entry is added after providers are installed
     * and just before onCreate runs, and an existing entry makes preLoadApk return at once.
     */
    private static final Map<String, Application> applications = new ConcurrentHashMap<String, Application>(1);
    /**
     * Bound to the main looper so getPluginApplication can run preLoadApk on the main thread when
     * called from another thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Subdirectories that createPluginDirs makes under each plugin's private data directory; the
     * next array lists the ones made under its external directory.
     */
    private static final String[] dataSubDirs = new String[] { "cache", "databases", "files", "shared_prefs" };
    private static final String[] externalSubDirs = new String[]{"cache", "files"};


    public static String getClientProcessName() {
        return ClientEnvironment.getClientProcessName();
    }

    public static int getClientUid() {
        return ClientEnvironment.getClientUid();
    }

    /**
     * Can trigger a full plugin load through getPluginApplication, and returns null when that load
     * produced no Application.
     */
    public static ClassLoader getPluginClassLoader(String pkg) {
        Application application = getPluginApplication(pkg);
        return application != null ? application.getClassLoader() : null;
    }

    /**
     * 负责装载并启动PPM的Application
     *
     * @param context 宿主Application对象
     */
    private static void preLoadApk(Context context, final String pluginPackageName, ConditionVariable condition) {
        // Even with a null context or package name the condition is opened, so a thread waiting on
        // it is not left blocked.
        if (pluginPackageName == null || context == null) {
            if (condition != null) {
                condition.open();
            }
            return;
        }
        NativeHookFactory.nativeSetClientName(pluginPackageName);
        // The whole load runs under the applications lock, so two loads cannot interleave; a
        // second caller for the same package waits here and then finds the stored Application.
        synchronized (applications) {
            Log.i("PluginProcessManager","jdoe preLoadApk start "+Thread.currentThread().getName());
            Application application = applications.get(pluginPackageName);

            if (application != null) {
                if (condition != null) {
                    condition.open();
                }
                return;
            }

            Object activityThread = ClientEnvironment.getActivityThread();
            // With no ActivityThread nothing is loaded and the method falls through to the end
            // log, so getPluginApplication returns null.
            if (activityThread != null) {

                com.dralerio.droidplugin.client.PluginPackageInfo pkg = PackageManagerHolder.getInstance().getPluginInfo(pluginPackageName);
                if (pkg != null) {
                    NativeHookFactory.initDex2OatPath(pkg);
                }

                Context pluginContext = createPluginContext(context,pluginPackageName);
                // These early returns leave the condition closed; a blocked background caller is
                // still released by the finally block in getPluginApplication.
                if(null == pluginContext){
                    return;
                }

                Object loadedApk = BroadcastBuilder.mPackageInfo.get(pluginContext);
                if(null == loadedApk){
                    return;
                }
                // Registers the plugin's LoadedApk in the ActivityThread package map under the
                // plugin's name, wrapped in a WeakReference, with the map itself locked during the
                // put.
                Map mPackages = (Map) ActivityThreadHolder.mPackages.get(activityThread);
                synchronized (mPackages) {
                    mPackages.put(pluginPackageName, new WeakReference(loadedApk));
                }

                ApplicationInfo hostAppinfo = PackageManagerHolder.getInstance().getApplicationInfo(pluginPackageName, 0);
                ApplicationInfo pluginAppInfo = pluginContext.getApplicationInfo();

                // A missing native library directory is filled in from the ApplicationInfo held by
                // the plugin package manager.
                if (pluginAppInfo.nativeLibraryDir == null
                        && hostAppinfo != null) {
                    pluginAppInfo.nativeLibraryDir = hostAppinfo.nativeLibraryDir;
                }
                // On API 21 and later, a plugin targeting an SDK below 21 has its target SDK
                // passed to updateCheckRecycle.
                if (Build.VERSION.SDK_INT >= 21 && pluginAppInfo!=null && pluginAppInfo.targetSdkVersion < 21) {
                    RecycleCheckMirror.updateCheckRecycle.invoke(pluginAppInfo.targetSdkVersion);
                }
                ApplicationInfo appinfo = (ApplicationInfo) LoadedApkMirror.mApplicationInfo.get(loadedApk);

                prepareApplicationInfo(appinfo);
                int targetSdkVersion = appinfo.targetSdkVersion;
                // The VM runtime's target SDK is set to the plugin's, so runtime behaviour keyed
                // to target SDK follows the plugin rather than the host.
                VMRuntimeMirror.setTargetSdkVersion.invoke(VMRuntimeMirror.getRuntime.invoke(), targetSdkVersion);

                createPluginDirs(context, pluginPackageName);
                List<ProviderInfo> providers = getProviderInfos(pluginPackageName);
                // Only for the first plugin in the process: the bound application data gets the
                // plugin's ApplicationInfo copy, its LoadedApk and its provider list. A failure
                // there is swallowed, and the cache setup below still runs.
                if (!initialized) {
                    try {
                        Object data = ActivityThreadHolder.mBoundApplication.get(activityThread);
                        ApplicationInfo newApplicationInfo = new ApplicationInfo(pluginContext.getApplicationInfo());

                        ActivityThreadHolder.AppBindData.appInfo.set(data, newApplicationInfo);
                        ActivityThreadHolder.AppBindData.info.set(data, loadedApk);
                        ActivityThreadHolder.AppBindData.providers.set(data, providers);
                    } catch (Exception e) {

                    }

                    // On API 23 and later the code cache directory is the base for the disk
                    // caches; older versions use the cache directory. java.io.tmpdir is pointed at
                    // the plugin's cache directory either way.
                    File baseFile = null;
                    if (Build.VERSION.SDK_INT >= 23) {
                        baseFile = pluginContext.getCodeCacheDir();
                    } else {
                        baseFile = pluginContext.getCacheDir();
                    }
                    if (pluginContext.getCacheDir() != null) {
                        String tmpdir = pluginContext.getCacheDir().getAbsolutePath();
                        System.setProperty("java.io.tmpdir", tmpdir);
                    }
                    // The disk cache setup depends on the API level. API 15 gets only
                    // CacheDirMirror. API 16–22 get CacheDirMirror and ProcessInfo. API 23 gets
                    // CacheDirMirror and RendererCacheMirror, and API 24 and later get only
                    // RendererCacheMirror.
                    if (Build.VERSION.SDK_INT < 24){
                        CacheDirMirror.setupDiskCache.invoke(baseFile);
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        RendererCacheMirror.setupDiskCache.invoke(baseFile);
                    } else if (Build.VERSION.SDK_INT >= 16) {
                        ProcessInfo.setupDiskCache.invoke(baseFile);
                    }
                }
                // A plugin targeting Gingerbread or lower gets network access permitted in the
                // current thread's StrictMode policy; every other setting of the existing policy
                // is kept.
                if (targetSdkVersion <= Build.VERSION_CODES.GINGERBREAD) {
                    StrictMode.ThreadPolicy newPolicy = (new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())).permitNetwork().build();
                    StrictMode.setThreadPolicy(newPolicy);
                }
                String optimizedDirectory = PluginDirHelper.getOptimizedDirectory(context, pluginPackageName);
                String libraryPath = PluginDirHelper.getNativeLibraryDir(context, pluginPackageName);

                // publicSourceDir falls back to the apk path from PluginDirHelper, and sourceDir
                // is always copied from it, so the class loaders below read the same apk path.
                if (TextUtils.isEmpty(appinfo.publicSourceDir)) {
                    appinfo.publicSourceDir = PluginDirHelper.getApkPath(context, pluginPackageName);
                }
                appinfo.sourceDir = appinfo.publicSourceDir;

                appinfo.enabled = true;
                // On API 21 and later, the scan directories are set to dataDir, and each split
                // directory array holds one entry, the source dir. An empty processName defaults
                // to the package name.
                if (Build.VERSION.SDK_INT >= 21) {
                    ApplicationInfoMirror.scanSourceDir.set(appinfo, appinfo.dataDir);
                    ApplicationInfoMirror.scanPublicSourceDir.set(appinfo, appinfo.dataDir);
                    ApplicationInfoMirror.splitPublicSourceDirs.set(appinfo, new String[] { appinfo.sourceDir });
                    ApplicationInfoMirror.splitSourceDirs.set(appinfo, new String[] { appinfo.sourceDir });
                    if (TextUtils.isEmpty(appinfo.processName)) {
                        appinfo.processName = appinfo.packageName;
                    }
                }
                Parcelable compatInfo = compatInfos.get(pluginPackageName);
                // Built on first load from the patched ApplicationInfo and the host's current
                // screenLayout and smallestScreenWidthDp, then cached for later loads of the
                // package.
                if (compatInfo == null) {
                    Configuration configuration = context.getResources().getConfiguration();
                    compatInfo = (Parcelable) CompatibilityInfoMirror.ctor.newInstance(appinfo, configuration.screenLayout, configuration.smallestScreenWidthDp, false);
                    compatInfos.put(pluginPackageName, compatInfo);
                }

                // Where the compatibility info is stored depends on the API level. API 24 and
                // later use only the LoadedApk's display adjustments, API 19–23 use both the
                // context's and the LoadedApk's, and older versions use the LoadedApk's
                // compatibility holder.
                if (Build.VERSION.SDK_INT >= 24) {
                    DisplayAdjustmentsMirror.setCompatibilityInfo.invoke(LoadedApkDisplay.mDisplayAdjustments.get(loadedApk), compatInfo);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    DisplayAdjustmentsMirror.setCompatibilityInfo.invoke(ContextImplDisplay.mDisplayAdjustments.get(pluginContext), compatInfo);
                    DisplayAdjustmentsMirror.setCompatibilityInfo.invoke(LoadedApkDisplay.mDisplayAdjustments.get(loadedApk), compatInfo);
                } else {
                    CompatibilityHolderMirror.set.invoke(LoadedApkCompat.mCompatibilityInfo.get(loadedApk), compatInfo);
                }

                // The plugin mode chooses how code is loaded. Mode 1 keeps the existing class
                // loader and points native hooks at the plugin's library dir. Mode 3 swaps in a
                // PluginClassLoader over the plugin apk, and mode 2 swaps in a PathClassLoader
                // built from both the host code path and the plugin apk. Any other value leaves
                // the LoadedApk class loader as it was.
                int mode = PackageManagerHolder.getInstance().getPluginMode(pluginPackageName);
                if (mode == 1) {
                    Log.i("PluginProcessManager", "nativeLibraryDir = "+appinfo.nativeLibraryDir);
                    NativeHookFactory.setPluginSoDir(appinfo.nativeLibraryDir);
                    NativeHookFactory.installHookSpecific(pluginPackageName);

                }else if (mode == 3) {
                    ClassLoader systemClassloader = com.dralerio.helper.ClassLoaderHelper.getParentClassLoader(ClientEnvironment.getCurrentProcessName());
                    PluginClassLoader ppmLoader = new PluginClassLoader(appinfo.sourceDir, optimizedDirectory, libraryPath,
                                    systemClassloader);
                    LoadedApkMirror.mClassLoader.set(loadedApk, ppmLoader);

                } else if (mode == 2) {
                    ClassLoader systemClassloader = com.dralerio.helper.ClassLoaderHelper.getParentClassLoader(ClientEnvironment.getCurrentProcessName());
                    String oldSourceDir = PackageManagerHolder.getInstance().getHostContext().getPackageCodePath();
                    PathClassLoader ppmLoader = com.dralerio.helper.ClassLoaderHelper.createPathClassLoader(oldSourceDir, appinfo.sourceDir,
                            optimizedDirectory, libraryPath, systemClassloader);
                    // Returning here means no Application is made; the caller then gets null from
                    // the map.
                    if (ppmLoader == null) {
                        Log.e("PluginProcessManager", "Create classLoader fail!");
                        return;
                    }
                    LoadedApkMirror.mClassLoader.set(loadedApk, ppmLoader);
                }
                PackageManagerHolder.getInstance().beforeMakeApplication(pluginPackageName);

                // The LoadedApk now carries the class loader chosen above, so the Application
                // class is loaded through it.
                application = (Application) LoadedApkMirror.makeApplication.invoke(loadedApk, false, null);
                if (application != null) {
                    // Applies only on API 24 and later, and only in one specific process name.
                    if (Build.VERSION.SDK_INT >= 24 && ClientEnvironment.getCurrentProcessName().equals("com.tencent.mm:recovery")) {
                        fixRecoveryContext(application);
                    }
                    // The first Application created in the process becomes the ActivityThread's
                    // initial application.
                    if (!initialized) {
                        initialized = true;
                        ActivityThreadHolder.mInitialApplication.set(activityThread, application);
                    }
                    HostInfo.onApplicationCreated(application.getBaseContext(), pluginPackageName);
                    try {
                        // A provider installation failure is logged and does not stop start-up.
                        installContentProviders(application, providers);
                    } catch (Exception e) {
                        Log.e("PluginProcessManager", "install content providers failed", e);
                    }
                    // The Application is stored and the condition opened before onCreate, so a
                    // blocked caller resumes with the Application while this thread is still
                    // running onCreate.
                    applications.put(pluginPackageName, application);
                    if (condition != null) {
                        Log.d("PluginProcessManager", "jdoe ConditionVariable open before application OnCreate ");
                        condition.open();
                    }
                    Instrumentation mInstrumentation = (Instrumentation)ActivityThreadHolder.mInstrumentation.get(activityThread);

                    try {
                        mInstrumentation.callApplicationOnCreate(application);
                    } catch (Exception e) {
                        // An exception from onCreate is rethrown wrapped only when
                        // Instrumentation.onException reports it as unhandled.
                        if (!mInstrumentation.onException(application, e)) {
                            throw new RuntimeException(
                                    "(Docker) Unable to create application " + (application.getClass() != null ? application.getClass().getName() : "Unknown application") + ": " + e.toString(), e);
                        }
                    }
                    PluginAlertUtil.registerDebugReceiver();

                } else {
                    android.util.Log.e("PluginProcessManager", "init ppm failed!");
                }
            }
            Log.i("PluginProcessManager","jdoe preLoadApk end "+Thread.currentThread().getName());
        }
    }

    /**
     * Loads a class by name through the Application's class loader and, if its static context
     * field is still null, sets it to the Application's base context. Any failure, including the
     * class being absent, is logged and ignored.
     */
    private static void fixRecoveryContext(Application application) {
        try {
            Class clz = application.getClassLoader().loadClass("com.tencent.recovery.Recovery");
            Field f = clz.getDeclaredField("context");
            f.setAccessible(true);
            if (f.get(null) == null) {
                f.set(null, application.getBaseContext());
                Log.i("PluginProcessManager", "Recovery Fix:fixed!");
            } else {
                Log.i("PluginProcessManager", "Recovery Fix:not need!");
            }
        } catch (Exception e) {
            Log.e("PluginProcessManager", "", e);
        }
    }

    /**
     * Creates a context for the package with its code included and security checks ignored. An
     * unknown package yields null, which preLoadApk treats as a silent stop.
     */
    private static Context createPluginContext(Context context,String pluginPackName){
        Context pluginContext = null;
        int flag = Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY;
        try {
            pluginContext = context.getApplicationContext().createPackageContext(pluginPackName, flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pluginContext;
    }

    @NonNull
    private static List<ProviderInfo> getProviderInfos(String pkg) {
        PackageInfo packageInfo = PackageManagerHolder.getInstance().getPackageInfo(pkg, PackageManager.GET_PROVIDERS);
        List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
        if (packageInfo != null && packageInfo.providers != null) {
            for (ProviderInfo provider : packageInfo.providers) {
                if (provider != null && TextUtils.equals(provider.processName, ClientEnvironment.getCurrentProcessName())) {
                    Log.d("PluginProcessManager", "parse provider %s/%s, process %s", provider.packageName, provider.name, provider.processName);
                    providers.add(provider);
                }
            }
        }
        return providers;
    }

    /**
     * For each provider, acquires a client by authority and passes it to the proxy ProviderStub; a
     * failure on one provider is printed and the loop moves on. The exception for a missing proxy
     * instance is caught and logged by preLoadApk.
     */
    private static void installContentProviders(final Application app, @NonNull List<ProviderInfo> providers) {
        ProviderStub provider = ProviderStub.getProxyInstance();
        if (provider == null) {
            throw new RuntimeException("cannot fetch proxy provider");
        }
        ContentProviderClient client = null;
        for (ProviderInfo providerInfo : providers) {
            Log.d("PluginProcessManager", "install provider %s/%s, process %s", providerInfo.packageName, providerInfo.name, providerInfo.processName);
            try {
                client = app.getContentResolver().acquireContentProviderClient(providerInfo.authority);
                provider.installClient(providerInfo, client);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same work for a single provider, and only when it is non-null and belongs to the
     * current process. Otherwise it returns null; if acquiring throws, the client stays null.
     */
    public static ContentProviderClient installProviderClient(Application app, ProviderInfo providerInfo) {
        ProviderStub provider = ProviderStub.getProxyInstance();
        if (provider == null) {
            throw new RuntimeException("cannot fetch proxy provider");
        }
        ContentProviderClient client = null;
        if (providerInfo != null && TextUtils.equals(providerInfo.processName, ClientEnvironment.getCurrentProcessName())) {
            try {
                ContentResolver resolver = app.getContentResolver();
                client = resolver.acquireContentProviderClient(providerInfo.authority);
                provider.installClient(providerInfo, client);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return client;
    }

    public static void setHookEnable(boolean enable) {
        Log.i("PluginProcessManager", "setHookEnable enable=" + enable);
        HookFactory.getInstance().setHookEnable(enable);
    }

    /**
     * Java hooks are installed in every process. A client process then gets native hooks and a
     * 32-bit ABI view: an arm64 CPU_ABI becomes armeabi, an arm64 CPU_ABI2 is cleared, and on API
     * 21 and later the supported ABIs become the 32-bit list and the 64-bit list is emptied. A
     * host process that is not a client gets only the UI native hook.
     */
    public static void installHooks(Context context) {
        HookFactory.getInstance().installHook(context, null);
        if (ClientEnvironment.isClientProcess()) {
            installNativeHook(context, true);
            if (BuildMirror.CPU_ABI != null) {
                String str_cpu_abi =  (String)BuildMirror.CPU_ABI.get();
                if (str_cpu_abi != null){
                    if (str_cpu_abi.startsWith("arm64")){
                        BuildMirror.CPU_ABI.set("armeabi");
                    }
                }
            }
            if (BuildMirror.CPU_ABI2 != null) {
                String str_cpu_abi2 =  (String)BuildMirror.CPU_ABI2.get();
                if (str_cpu_abi2 != null){
                    if (str_cpu_abi2.startsWith("arm64")){
                        BuildMirror.CPU_ABI2.set("");
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= 21) {
                BuildMirror.SUPPORTED_ABIS.set(Build.SUPPORTED_32_BIT_ABIS);
                BuildMirror.SUPPORTED_64_BIT_ABIS.set(new String[]{});
            }
            // These native setup calls follow the ABI changes above in this order; the first is
            // given the host package name.
            NativeHookFactory.nativeHookSetup(context.getPackageName());
            NativeHookFactory.hookDexFile();
            NativeHookFactory.HookNativeSetup();
        } else {
            if (ProcessChecker.isHostProcess(context)) {
                installNativeHook(context, false);
            }
        }
    }

    public static void installNativeHook(Context context, boolean isClient) {
        // The host's data directory is passed to the native hooks as pm.
        String pm = context.getApplicationInfo().dataDir;
        String hostSourceDir = null;
        List<String> allowInternalDirs = new LinkedList<>();
        // When external storage is mounted, hostSourceDir is its root, and allowInternalDirs
        // gathers the public media directories, Documents on API 19 and later, and two fixed
        // folders under the root. When it is not mounted, the client hook gets a null root and an
        // empty list.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (Environment.getExternalStorageDirectory() != null) {
                hostSourceDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            String[] dirs = new String[]{
                    Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_DCIM,
                    Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_MUSIC,
                    Environment.DIRECTORY_NOTIFICATIONS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_PODCASTS,
                    Environment.DIRECTORY_RINGTONES
            };
            for (String dir : dirs) {
                if (Environment.getExternalStoragePublicDirectory(dir) != null) {
                    allowInternalDirs.add(Environment.getExternalStoragePublicDirectory(dir).getAbsolutePath());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) != null) {
                String documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                allowInternalDirs.add(documentsDir);
            }
            // 增加一些特殊的应用的路径
            if(hostSourceDir!=null){
                allowInternalDirs.add(hostSourceDir +"/相机");
                allowInternalDirs.add(hostSourceDir +"/360Docker");
            }
        }
        // Only the client hook receives the storage paths and directory list; the host hook gets
        // just the package name and data dir, with the other arguments null.
        if (isClient) {
            NativeHookFactory.installHook(context.getPackageName(),pm,hostSourceDir,"docker",allowInternalDirs.toArray(new String[allowInternalDirs.size()]));
        } else {
            NativeHookFactory.installHookUI(context.getPackageName(),pm,null,null,null);
        }
    }

    /**
     * 加载整个PPM要用的Application
     *
     * @return PPM的Application对象
     */
    public static Application getPluginApplication(String pluginPackageName) {
        // A cached Application is returned at once. On a non-main thread, preLoadApk is posted to
        // the main thread and this thread blocks until the condition opens; the finally block
        // opens it even after an exception or early return. On the main thread the load runs
        // directly, since posting and blocking there would never finish. The map is read again
        // afterwards, so a failed load returns null.
        Application app = applications.get(pluginPackageName);
        Log.d("PluginProcessManager", "thread  app " + app + ", the thread " + Thread.currentThread().getName());
        if (app == null) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                final ConditionVariable condition = new ConditionVariable(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("PluginProcessManager","the binder thread preLoadApk start");
                            preLoadApk(ClientEnvironment.getHostContext(), pluginPackageName,condition);
                        } catch (Exception e) {
                            Log.e("PluginProcessManager", "preMakeApplication FAIL", e);
                        }finally {
                            condition.open();
                            Log.i("PluginProcessManager","jdoe the binder thread preLoadApk end");
                        }
                    }
                });
                condition.block();
            } else {
                preLoadApk(ClientEnvironment.getHostContext(), pluginPackageName,null);
            }

            app = applications.get(pluginPackageName);
        }else{
            Log.i("PluginProcessManager","app is not null");
        }
        return app;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronizes on the same map that preLoadApk locks, so this check waits while a load holds
     * the lock.
     */
    public static boolean isApplicationLoaded(String packageName) {
        synchronized (applications) {
            return applications.containsKey(packageName);
        }
    }

    private static void prepareApplicationInfo(ApplicationInfo info) {
    }

    /**
     * Returns without doing anything for a null context or an empty package name. Otherwise it
     * creates the private data dir with its four subdirectories and, when an external dir is
     * reported, that dir with cache and files. mkdirs results are ignored, so directories that
     * already exist cause no error.
     */
    private static void createPluginDirs(Context context, String pkg) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        File privateDir = new File(PluginDirHelper.getPluginDataDir(context, pkg));
        privateDir.mkdirs();
        for (String sub : dataSubDirs) {
            new File(privateDir, sub).mkdirs();
        }
        String externalDir = PluginDirHelper.getPluginExternalDir(context, pkg);
        if (externalDir != null) {
            Log.i("PluginProcessManager", "external dir: "+externalDir);
            new File(externalDir).mkdirs();
            for (String sub : externalSubDirs) {
                Log.i("PluginProcessManager", "external dir: " + externalDir + "/" + sub);
                new File(externalDir, sub).mkdirs();
            }
        }
    }
}
