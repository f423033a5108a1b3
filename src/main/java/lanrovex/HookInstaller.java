package lanrovex;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;

import com.dralerio.droidplugin.core.PluginAppLoader;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Installs the hooks of a space app's process: the native and UI hooks, then a proxy in front of
 * each hooked system service, left in the service manager's cache in place of the service's binder.
 */
public class HookInstaller {
    private static final String[][] SERVICES = {
            {Context.ACCOUNT_SERVICE, "android.accounts.IAccountManager"},
            {Context.USER_SERVICE, "android.os.IUserManager"},
            {Context.LOCATION_SERVICE, "android.location.ILocationManager"},
            {Context.JOB_SCHEDULER_SERVICE, "android.app.job.IJobScheduler"},
            {"mount", "android.os.storage.IStorageManager"},
            {Context.MEDIA_ROUTER_SERVICE, "android.media.IMediaRouterService"},
    };

    private static final Ref serviceCache = Ref.field(ServiceManager.class, "sCache");

    public static void installAll(Context context) {
        PluginAppLoader.installHooks(context);
        for (String[] service : SERVICES) {
            installServiceHook(context, service[0], service[1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static void installServiceHook(Context context, String name, String interfaceName) {
        IBinder binder = ServiceManager.getService(name);
        Class<?> iface = Ref.type(interfaceName);
        if (binder == null || iface == null) {
            return;
        }
        IInterface origin = (IInterface) Ref.method(Ref.type(interfaceName + "$Stub"), "asInterface", IBinder.class).invoke(binder);
        if (origin == null) {
            return;
        }
        HookInvocationHandler handler;
        if (Context.ACCOUNT_SERVICE.equals(name)) {
            handler = new AccountManagerProxy(context, origin);
        } else if (Context.USER_SERVICE.equals(name)) {
            handler = new UserManagerHook(context, origin);
        } else if (Context.LOCATION_SERVICE.equals(name)) {
            handler = new LocationManagerHook(context, origin);
        } else if (Context.JOB_SCHEDULER_SERVICE.equals(name)) {
            handler = new JobSchedulerHook(context, origin);
        } else if ("mount".equals(name)) {
            handler = new StorageHook(context, origin);
        } else {
            handler = new ClientRegistrationHook(context, origin);
        }
        IInterface proxy = (IInterface) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, handler);
        Map<String, IBinder> cache = (Map<String, IBinder>) serviceCache.get();
        if (cache == null) {
            cache = new HashMap<>();
            serviceCache.set(cache);
        }
        cache.put(name, new HookInvocationHandler.BinderWrapper(binder, proxy));
    }

    /**
     * Returns the provider to keep in the activity thread's provider record; providers are kept as
     * they are.
     */
    public static IInterface wrapProvider(Context context, String authority, IInterface provider) {
        return provider;
    }
}
