/*
 * Stand-in for the location SDK's manager, over the platform LocationManager: a(option, listener,
 * looper) asks every enabled provider for updates at the option's interval and hands each fix on
 * as a d; a(listener) and b() stop them; c() is the newest last known fix. No fix can be had
 * without the location permission or an enabled provider: the listener gets error 1.
 */
package com.qihu.mobile.lbs.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {
    private static f instance;
    private final Context context;
    private final LocationManager manager;
    private final Map<a, LocationListener> listeners = new HashMap<a, LocationListener>();
    private boolean needAddress;

    private f(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized f a(Context context) {
        if (instance == null) {
            instance = new f(context);
        }
        return instance;
    }

    /** The SDK's debug log switch; nothing is logged here. */
    public static void a(boolean debug) {
    }

    /** The SDK's app key; the platform needs none. */
    public void a(String key) {
    }

    public synchronized void a(e option, final a listener, Looper looper) {
        needAddress = option.needAddress;
        LocationListener platform = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.a(wrap(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.a(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        boolean requested = false;
        boolean allowed = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        try {
            for (String provider : allowed ? manager.getProviders(true) : new java.util.ArrayList<String>()) {
                manager.requestLocationUpdates(provider, option.interval, 0f, platform, looper);
                requested = true;
            }
        } catch (SecurityException e) {
            requested = false;
        }
        if (requested) {
            listeners.put(listener, platform);
        } else {
            listener.a(1);
        }
    }

    public synchronized void a(a listener) {
        LocationListener platform = listeners.remove(listener);
        if (platform != null) {
            manager.removeUpdates(platform);
        }
    }

    public synchronized void b() {
        for (LocationListener platform : listeners.values()) {
            manager.removeUpdates(platform);
        }
        listeners.clear();
    }

    public d c() {
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest == null ? null : wrap(newest);
    }

    private d wrap(Location location) {
        String text = null;
        if (needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    text = found.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                text = null;
            }
        }
        return new d(location, text == null ? null : new b(text));
    }
}
