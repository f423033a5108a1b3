/*
 * Keeps one process-wide runtime that works on the current ActivityThread through reflection
 * helpers. It creates plugin services, rewires cached content-provider binders and tracks activity
 * records. initialize must run before getInstance returns anything other than null. The
 * constructor picks the ActivityThread and renames the bound application's process. createService
 * then loads a service class through the plugin Application's class loader and attaches it to a
 * package context. fixProviders walks the thread's provider map under its lock and swaps eligible
 * provider binders for wrapped ones, using a different record layout for each of three SDK ranges.
 * Package queries delegate to PackageManagerHolder, and activity records live in a static
 * concurrent queue keyed by token identity.
 */
package com.dralerio.droidplugin.client;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;

import com.dralerio.droidplugin.core.PluginAppLoader;
import com.dralerio.droidplugin.pm.PackageManagerHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import lanrovex.ActivityManagerNativeRef;
import lanrovex.ActivityThreadHolder;
import lanrovex.BroadcastBuilder;
import lanrovex.HookInstaller;
import lanrovex.HostCallback;
import lanrovex.HostInfo;
import lanrovex.ProviderHolderRef;
import lanrovex.ServiceConnectionInfo;
import lanrovex.ServiceData;
import lanrovex.ServiceRef;
import lanrovex.SettingsRef;

public final class PluginRuntime {


    /**
     * Set once by initialize and never replaced.
     */
    private static PluginRuntime instance;
    /**
     * The ActivityThread that every reflective read and write in this class targets.
     */
    private Object activityThread;
    private Context context;
    /**
     * Static and shared by every caller in the process. The concurrent queue allows registerRecord
     * to remove entries while iterating, without a ConcurrentModificationException.
     */
    private static ConcurrentLinkedQueue<ActivityRecord> records = new ConcurrentLinkedQueue<ActivityRecord>();
    private HostCallback hostCallback;


    /**
     * Only the first call builds the instance. Later calls ignore their Context and callback, even
     * if they differ.
     */
    public static void initialize(Context c, HostCallback callback) {
        if (instance == null) {
            instance = new PluginRuntime(c, callback);
        }
    }

    public static PluginRuntime getInstance() {
        return instance;
    }

    private PluginRuntime(Context c, HostCallback callback) {
        this.context = c;
        // Prefers the thread object that DockerClient holds and only falls back to asking
        // ActivityThread for the current one when that is null.
        if (DockerClient.getActivityThread() != null) {
            activityThread = DockerClient.getActivityThread();
        } else {
            activityThread = ActivityThreadHolder.currentActivityThread.invoke();
        }

        // Rewrites processName in the thread's bound-application data to DockerClient's package
        // name. Code that reads that field afterwards sees the new name.
        ActivityThreadHolder.BoundApplication.processName.set(ActivityThreadHolder.mBoundApplication.get(activityThread), DockerClient.getPackageName());
        this.hostCallback = callback;
    }

    public final Application getApplication() {
        return (Application) ActivityThreadHolder.mInitialApplication.get(activityThread);
    }

    /**
     * Returns null when no plugin Application exists for the component's package, or when any step
     * throws. On failure r.service is reset to null, so a record never keeps a half-built service.
     */
    public final Service createService(ServiceData serviceInfo, ServiceHost.ServiceRecord r) {
        ComponentName componentName = serviceInfo.componentName;
        Application app = getPluginApplication(serviceInfo.componentInfo, null);
        Service service = null;
        if (null != app) {
            try {
                // Requires a public no-argument constructor on the plugin service class. Otherwise
                // newInstance throws and the catch returns null.
                service = (Service) app.getClassLoader().loadClass(componentName.getClassName()).newInstance();
                if (null != r) {
                    // Set before attach and onCreate run, so the record already points at the
                    // service while it is being set up.
                    r.service = service;
                }
                // Builds the package context with the two flags added together; both are
                // single-bit values, so the sum equals their bitwise OR.
                Context pluginServiceContext = context.createPackageContext(componentName.getPackageName(),
                        Context.CONTEXT_IGNORE_SECURITY + Context.CONTEXT_INCLUDE_CODE);

                // The base context is adjusted through these helpers before attach so that the
                // service is attached to the updated context. The outer context is set to the
                // service itself.
                Context base = (Context) BroadcastBuilder.getImpl.invoke(pluginServiceContext);
                HostInfo.bindPackage(base, componentName.getPackageName());
                HostInfo.setPackageName(PackageManagerHolder.getInstance().getContext().getPackageName());
                BroadcastBuilder.setOuterContext.invoke(base, service);
                ServiceRef.attach.invoke(
                        service,
                        base,
                        activityThread, componentName.getClassName(),
                        r,
                        app,
                        ActivityManagerNativeRef
                                .getDefault.invoke());
                // onCreate is called here directly, inside the try, so an exception it throws also
                // causes a null return.
                service.onCreate();
            } catch (Exception e) {
                if (null != r) {
                    r.service = null;
                }
                e.printStackTrace();
                service = null;
            }
        }
        return service;
    }

    private Application getPluginApplication(ComponentInfo componentInfo, ConditionVariable waiter) {
        return PluginAppLoader.getPluginApplication(componentInfo.packageName);
    }


    /**
     * These three delegates pass -1 as the first argument to PackageManagerHolder, whereas
     * queryString and setString pass DockerClient.getVuid().
     */
    public ServiceConnectionInfo queryPackageInfo(String packageName, int flags, String serviceConnectionInfo, int userId) {
        return PackageManagerHolder.getInstance().queryPackageInfo(-1, packageName, flags, serviceConnectionInfo, userId);
    }

    public ServiceConnectionInfo queryPackageInfoWithFlags(String pluginPkg, int flagsExtra, String hostPkg) {
        return PackageManagerHolder.getInstance().queryPackageInfoWithFlags(-1, pluginPkg, flagsExtra, hostPkg);
    }

    public void deletePackage(String pluginPkg) {
        PackageManagerHolder.getInstance().deletePackage(-1, pluginPkg);
    }

    public final String queryString(int type, String pkg) {
        return PackageManagerHolder.getInstance().queryString(DockerClient.getVuid(), type, pkg);
    }

    public final void setString(int type, String key, String value) {
        PackageManagerHolder.getInstance().setString(DockerClient.getVuid(), type, key, value);
    }


    // Replaces the cached provider binders of the activity thread with hooked ones.
    public final void fixProviders(Context context) {
        // Returns quietly when the thread has no provider map. The map is locked for the whole
        // walk so that other threads can't change it mid-pass.
        Map providers = (Map) ActivityThreadHolder.mProviderMap.get(activityThread);
        if (null == providers)
            return;
        synchronized (providers) {
            // Before Jelly Bean a record exposes its name directly. Entries whose name starts with
            // the given context's package name are left untouched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Set<IInterface> noReplace = new HashSet<IInterface>();
                for (Object providerClientRecord : providers.values()) {
                    String nameStr = (String) ActivityThreadHolder.ProviderClientRecord.mName.get(providerClientRecord);
                    IInterface provider = (IInterface) ActivityThreadHolder.ProviderClientRecord.mProvider.get(providerClientRecord);
                    // nameStr is dereferenced before the null check on provider, so a record with
                    // a null name throws here.
                    if (!nameStr.startsWith(context.getPackageName())
                            && null != provider
                            && !noReplace.contains(provider)) {
                        // Each wrapper is added to noReplace. Within this pass, a record whose
                        // provider is already one of these wrappers is skipped, so a wrapper is
                        // not wrapped again.
                        IInterface newProvider = HookInstaller.wrapProvider(context, nameStr, provider);
                        ActivityThreadHolder.ProviderClientRecord.mProvider.set(providerClientRecord, newProvider);
                        noReplace.add(newProvider);
                        // When the settings provider is swapped, the Settings name-value caches
                        // are cleared so they don't keep a reference to the provider binder held
                        // before the wrap.
                        if ("settings".equals(nameStr)) {
                            fixSettingsCache();
                        }
                    }
                }
            } else {
                // From Jelly Bean up to, but not including, O, the name comes from the holder's
                // ProviderInfo. The swap writes to both the record and its holder so the two keep
                // pointing at the same wrapper.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Set<IInterface> noReplace = new HashSet<IInterface>();
                    for (Object providerClientRecord : providers.values()) {
                        IInterface provider = (IInterface) ActivityThreadHolder.ProviderClientRecordJB.mProvider.get(providerClientRecord);
                        Object holder = ActivityThreadHolder.ProviderClientRecordJB.mHolder.get(providerClientRecord);
                        ProviderInfo info = (ProviderInfo) ProviderHolderRef.Holder.info.get(holder);
                        // A provider is skipped when its authority starts with the context's
                        // package name, when its package equals DockerClient's process name, or
                        // when ProcessHelper marks its package as excluded.
                        if (null != provider
                                && null != info
                                && !info.authority.startsWith(context.getPackageName())
                                && !info.packageName.equals(DockerClient.getProcessName())
                                && !noReplace.contains(provider)
                                && !ProcessHelper.getInstance().isExcluded(info.packageName)
                                ) {
                            IInterface newProvider = HookInstaller.wrapProvider(context, info.authority, provider);
                            ActivityThreadHolder.ProviderClientRecordJB.mProvider.set(providerClientRecord, newProvider);
                            ProviderHolderRef.Holder.provider.set(holder, newProvider);
                            noReplace.add(newProvider);
                            if ("settings".equals(info.authority)) {
                                fixSettingsCache();
                            }
                        }
                    }
                } else {
                    // O and later use the same checks as the middle branch, read through the
                    // O-specific record accessors.
                    Set<IInterface> noReplace = new HashSet<IInterface>();
                    for (Object providerClientRecord : providers.values()) {
                        IInterface provider = (IInterface) ActivityThreadHolder.ProviderClientRecordO.mProvider.get(providerClientRecord);
                        Object holder = ActivityThreadHolder.ProviderClientRecordO.mHolder.get(providerClientRecord);
                        ProviderInfo info = (ProviderInfo) ProviderHolderRef.Holder.info.get(holder);
                        if (null != provider
                                && null != info
                                && !info.authority.startsWith(context.getPackageName())
                                && !info.packageName.equals(DockerClient.getProcessName())
                                && !noReplace.contains(provider)
                                && !ProcessHelper.getInstance().isExcluded(info.packageName)
                                ) {
                            IInterface newProvider = HookInstaller.wrapProvider(context, info.authority, provider);
                            ActivityThreadHolder.ProviderClientRecordO.mProvider.set(providerClientRecord, newProvider);
                            ProviderHolderRef.Holder.provider.set(holder, newProvider);
                            noReplace.add(newProvider);
                            if ("settings".equals(info.authority)) {
                                fixSettingsCache();
                            }
                        }
                    }
                }
            }
        }
    }

    // Drops the provider cached in each settings name-value cache.
    private static void fixSettingsCache() {
        // Each of the three settings classes is handled only when its reflective class handle
        // exists and its static cache is non-null.
        if (null != SettingsRef.SystemSettings.Class) {
            Object sSystemCache = SettingsRef.SystemSettings.sNameValueCache.get();
            if (null != sSystemCache) {
                SettingsRef.NameValueCache.mContentProvider.set(sSystemCache, null);
            }
        }
        if (null != SettingsRef.SecureSettings.Class) {
            Object sSecureCache = SettingsRef.SecureSettings.sNameValueCache.get();
            if (null != sSecureCache) {
                SettingsRef.NameValueCache.mContentProvider.set(sSecureCache, null);
            }
        }
        if (null != SettingsRef.GlobalSettings.Class) {
            Object sGlobalCache = SettingsRef.GlobalSettings.sNameValueCache.get();
            if (null != sGlobalCache) {
                SettingsRef.NameValueCache.mContentProvider.set(sGlobalCache, null);
            }
        }

    }


    /**
     * Removes every record with the same token object, compared by identity, before adding the new
     * one, so a token maps to at most one record. Two separate callers can still race between the
     * remove and the add.
     */
    public static void registerRecord(ActivityRecord a) {
        for (ActivityRecord r : records) {
            if (r.token == a.token) {
                records.remove(r);
            }
        }
        records.add(a);
    }

    /**
     * Returns the first record whose token is the same object; equal but distinct binder objects
     * do not match.
     */
    public static ActivityRecord findRecord(IBinder token) {
        for (ActivityRecord r : records) {
            if (r.token == token) {
                return r;
            }
        }
        return null;
    }

    public static void unregisterRecord(ActivityRecord a) {
        // Removes by the equality of ActivityRecord, which this class does not override, so only
        // the exact registered instance is removed.
        records.remove(a);
    }

    /**
     * An immutable snapshot that ties an activity token to its intents and to two ActivityInfo
     * values.
     */
    public static final class ActivityRecord {
        public final IBinder token;
        public final Intent intent;
        public final Intent extraIntent;
        public final ActivityInfo activityInfo;
        public final ActivityInfo targetInfo;

        public ActivityRecord(IBinder token, Intent intent, Intent extraIntent,
                              ActivityInfo activityInfo, ActivityInfo targetInfo) {
            this.token = token;
            this.intent = intent;
            this.extraIntent = extraIntent;
            this.activityInfo = activityInfo;
            this.targetInfo = targetInfo;
        }
    }
}
