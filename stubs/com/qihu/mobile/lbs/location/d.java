/*
 * Stand-in for the location SDK's fix: a platform Location with the SDK's type (a(): 1 GPS,
 * 2 network, 0 other) and its address (d()).
 */
package com.qihu.mobile.lbs.location;

import android.location.Location;
import android.location.LocationManager;

public class d extends Location {
    private final b address;

    d(Location location, b address) {
        super(location);
        this.address = address;
    }

    public int a() {
        if (LocationManager.GPS_PROVIDER.equals(getProvider())) {
            return 1;
        }
        return LocationManager.NETWORK_PROVIDER.equals(getProvider()) ? 2 : 0;
    }

    public b d() {
        return address;
    }
}
