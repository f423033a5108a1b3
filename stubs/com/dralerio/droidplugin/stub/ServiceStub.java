/*
 * Stand-in for the stub services of the space's process slots. On a device the stub's process
 * runs the target app's service (extra "target_info") in its place; this JVM loads no other app's
 * code, so the stub only takes the start.
 */
package com.dralerio.droidplugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ServiceStub extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class P0 extends ServiceStub {
    }

    public static class P1 extends ServiceStub {
    }

    public static class P2 extends ServiceStub {
    }

    public static class P3 extends ServiceStub {
    }
}
