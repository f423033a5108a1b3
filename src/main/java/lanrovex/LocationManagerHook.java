/*
 * Rewrites location-service calls so they carry the host's package name, and routes update
 * requests through the fused provider while clients still see the provider they asked for. install
 * picks which methods to hook by platform level; most get a PackageArgHook that overwrites the
 * last argument. RequestUpdatesHook swaps the requested provider for "fused" and wraps the
 * listener in a LocationListenerWrapper that stamps the old provider name back onto each delivered
 * Location. RemoveUpdatesHook looks up and drops that wrapper, and the two share the listeners map
 * under its own lock.
 */
package lanrovex;

import android.content.Context;
import android.location.ILocationListener;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.IRemoteCallback;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocationManagerHook extends HookInvocationHandler {
    private static final String TAG3 = LocationManagerHook.class.getSimpleName();
    private final IBinder binder;
    /**
     * Maps each client listener to the one wrapper registered for it, so removeUpdates can hand
     * the service the same binder it was given; entries are added only when a provider was
     * replaced and removed on removeUpdates. Guarded by synchronizing on the map itself.
     */
    private final Map<ILocationListener, LocationListenerWrapper> listeners = new HashMap<ILocationListener, LocationListenerWrapper>();
    LocationManagerHook(Context hostContext, IInterface origInterface) {
        super(hostContext, origInterface);
        binder = origInterface.asBinder();
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }


    @Override
    protected void install() {
        hooks.put("asBinder", new LocationAsBinderHook(context));
        // The branches run newest first and each registers its own full set; M and up adds the
        // test-provider methods, LOLLIPOP adds the GPS measurement and navigation listeners,
        // JELLY_BEAN_MR2 adds addGpsStatusListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hooks.put("requestLocationUpdates", new RequestUpdatesHook(context));
            hooks.put("removeUpdates", new RemoveUpdatesHook(context));
            // An index of -1 means the last argument, which PackageArgHook resolves on first use.
            hooks.put("requestGeofence", new PackageArgHook(context, -1));
            hooks.put("removeGeofence", new PackageArgHook(context, -1));
            hooks.put("getLastLocation", new PackageArgHook(context, -1));
            hooks.put("addGpsStatusListener", new PackageArgHook(context, -1));
            hooks.put("addGpsMeasurementsListener", new PackageArgHook(context, -1));
            hooks.put("addGpsNavigationMessageListener", new PackageArgHook(context, -1));
            hooks.put("addTestProvider",new PackageArgHook(context,-1));
            hooks.put("removeTestProvider",new PackageArgHook(context,-1));
            hooks.put("setTestProviderLocation",new PackageArgHook(context,-1));
            hooks.put("clearTestProviderLocation",new PackageArgHook(context,-1));
            hooks.put("setTestProviderEnabled",new PackageArgHook(context,-1));
            hooks.put("clearTestProviderEnabled",new PackageArgHook(context,-1));
            hooks.put("setTestProviderStatus",new PackageArgHook(context,-1));
            hooks.put("clearTestProviderStatus",new PackageArgHook(context,-1));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hooks.put("requestLocationUpdates", new RequestUpdatesHook(context));
            hooks.put("removeUpdates", new RemoveUpdatesHook(context));
            hooks.put("requestGeofence", new PackageArgHook(context, -1));
            hooks.put("removeGeofence", new PackageArgHook(context, -1));
            hooks.put("getLastLocation", new PackageArgHook(context, -1));
            hooks.put("addGpsStatusListener", new PackageArgHook(context, -1));
            hooks.put("addGpsMeasurementsListener", new PackageArgHook(context, -1));
            hooks.put("addGpsNavigationMessageListener", new PackageArgHook(context, -1));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hooks.put("requestLocationUpdates", new RequestUpdatesHook(context));
            hooks.put("removeUpdates", new RemoveUpdatesHook(context));
            hooks.put("requestGeofence", new PackageArgHook(context, -1));
            hooks.put("removeGeofence", new PackageArgHook(context, -1));
            hooks.put("getLastLocation", new PackageArgHook(context, -1));
            hooks.put("addGpsStatusListener", new PackageArgHook(context, -1));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            hooks.put("requestLocationUpdates", new RequestUpdatesHook(context));
            hooks.put("removeUpdates", new RemoveUpdatesHook(context));
            hooks.put("requestGeofence", new PackageArgHook(context, -1));
            hooks.put("removeGeofence", new PackageArgHook(context, -1));
            hooks.put("getLastLocation", new PackageArgHook(context, -1));
        }
        // API 16 is below every branch above, so on release 4.1.2 only these hooks are added, and
        // any other API 16 release gets only asBinder.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            if (TextUtils.equals(Build.VERSION.RELEASE, "4.1.2")) {
                hooks.put("requestLocationUpdates", new PackageArgHook(context, -1));
                hooks.put("requestLocationUpdatesPI", new PackageArgHook(context, -1));
                hooks.put("removeUpdates", new PackageArgHook(context, -1));
                hooks.put("removeUpdatesPI", new PackageArgHook(context, -1));
                hooks.put("addProximityAlert", new PackageArgHook(context, -1));
                hooks.put("getLastKnownLocation", new PackageArgHook(context, -1));
            }
        }
    }

    private class LocationAsBinderHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        public LocationAsBinderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method,
                                  Object[] args) {
            // Returns the original binder and reports the call as handled.
            setFakedResult(binder);
            return true;
        }
    }

    final class PackageArgHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {
        /**
         * Not final: a negative value is replaced by its resolved position on the first call and
         * that position is reused afterwards, even if a later call passes a different number of
         * arguments.
         */
        private int argIndex;

        public PackageArgHook(Context hostContext, int argIndex) {
            super(hostContext);
            this.argIndex = argIndex;
        }

        @Override
        protected final boolean beforeInvoke(Object proxy, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (args != null) {
                // A negative index counts from the end; it is resolved once and kept
                if (argIndex < 0) {
                    // For a call with 4 arguments, -1 becomes 3, the last slot.
                    argIndex += args.length;
                }
                // Only a null or String slot is overwritten, so a call whose last argument has
                // another type is passed on unchanged.
                if (argIndex >= 0 && argIndex < args.length && (args[argIndex] == null || args[argIndex] instanceof String)) {
                    args[argIndex] = context.getPackageName();
                }
            }
            return super.beforeInvoke(proxy, method, args);
        }


    }

    private final class RemoveUpdatesHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {

        RemoveUpdatesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (args != null && args.length > 0) {
                if (args[0] != null && args[0] instanceof ILocationListener) {
                    synchronized (listeners) {
                        ILocationListener listener = (ILocationListener) args[0];
                        // The entry is removed whether or not a wrapper existed; when one is found
                        // it replaces the listener so the service unregisters the binder it
                        // actually holds.
                        LocationListenerWrapper wrapper = listeners.remove(listener);
                        if (wrapper != null) {
                            args[0] = wrapper;
                        }
                    }
                }

                // A trailing String is taken as the package name and set to the host's, the same
                // rule PackageArgHook applies with index -1.
                if (args[args.length - 1] instanceof String) {
                    args[args.length - 1] = context.getPackageName();
                }
            }
            return super.beforeInvoke(proxy, method, args);
        }
    }

    private final class LocationListenerWrapper extends ILocationListener.Stub {
        private ILocationListener listener;
        /**
         * Updated in place when the same listener is registered again and a different provider
         * gets replaced.
         */
        private String provider;

        LocationListenerWrapper(ILocationListener listener, String provider) {
            this.listener = listener;
            this.provider = provider;
        }

        @Override
        public void onLocationChanged(List<Location> locations, IRemoteCallback onCompleteCallback) throws RemoteException {
            if (locations != null) {
                for (Location location : locations) {
                    if (location != null) {
                        // Each Location is changed in place to report the provider the client
                        // asked for, for example "gps", even though the request went out as
                        // "fused"; null entries are skipped and a null list is forwarded as null.
                        location.setProvider(provider);
                    }
                }
            }
            listener.onLocationChanged(locations, onCompleteCallback);
        }

        @Override
        public void onProviderEnabledChanged(String provider, boolean enabled) throws RemoteException {
            // The parameter shadows the field, so the provider name the service reports is
            // forwarded unchanged.
            listener.onProviderEnabledChanged(provider, enabled);
        }

        @Override
        public void onFlushComplete(int requestCode) throws RemoteException {
            listener.onFlushComplete(requestCode);
        }
    }

    final class RequestUpdatesHook extends com.dralerio.droidplugin.hook.HookedMethodHandler {

        private RequestUpdatesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected boolean beforeInvoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (args != null && args.length > 1) {
                String oldProvider = null;
                if (args[0] != null) {
                    // When ProviderRequestFields.Class is null, or args[0] is of another type, the
                    // request is left untouched, oldProvider stays null and no listener is
                    // wrapped.
                    if (ProviderRequestFields.Class != null && ProviderRequestFields.Class.isAssignableFrom(args[0].getClass())) {
                        ProviderRequestFields.mWorkSource.set(args[0], null);
                        ProviderRequestFields.mHideFromAppOps.set(args[0], false);
                    }

                    if (ProviderRequestFields.Class != null && ProviderRequestFields.Class.isAssignableFrom(args[0].getClass())) {//replace request and provider field
                        String fieldProvider = (String) ProviderRequestFields.mProvider.get(args[0]);
                        // A request already for "fused" keeps oldProvider null, so no wrapping is
                        // done; any other provider, such as "gps", is recorded and replaced.
                        if(!TextUtils.equals(fieldProvider,"fused")) {
                            oldProvider = fieldProvider;
                            ProviderRequestFields.mProvider.set(args[0], "fused");
                        }
                    }
                }

                if (args[args.length - 1] instanceof String) {
                    args[args.length - 1] = context.getPackageName();
                }

                // Wrapping only happens when a provider was replaced and args[1] is an
                // ILocationListener; any other or null second argument is passed through without a
                // wrapper.
                if (oldProvider != null) {
                    if (args[1] != null && args[1] instanceof ILocationListener) {
                        synchronized (listeners) {
                            ILocationListener listener = (ILocationListener) args[1];
                            LocationListenerWrapper wrapper = listeners.get(listener);
                            // A listener seen before reuses its wrapper so the service keeps
                            // getting the same binder; only the provider it reports is refreshed.
                            if (wrapper == null) {
                                wrapper = new LocationListenerWrapper(listener, oldProvider);
                                listeners.put(listener, wrapper);
                            } else {
                                wrapper.provider = oldProvider;
                            }
                            args[1] = wrapper;
                        }
                    }
                }
            }

            return super.beforeInvoke(proxy, method, args);
        }
    }
}
