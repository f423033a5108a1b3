/*
 * Stand-in for the location SDK's listener (names as the SDK ships them): a(provider, status,
 * extras) on a status change, a(location) on each fix, a(errorCode) when no fix can be had.
 */
package com.qihu.mobile.lbs.location;

import android.os.Bundle;

public interface a {
    void a(String provider, int status, Bundle extras);

    void a(d location);

    void a(int errorCode);
}
