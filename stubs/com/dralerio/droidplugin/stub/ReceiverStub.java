/*
 * Stand-in for the stub receivers of the space's process slots. On a device the stub's process
 * hands the broadcast (extra "com.dralerio.droidplugin.OldIntent") to the target app's receiver;
 * this JVM loads no other app's code, so the stub only takes the broadcast.
 */
package com.dralerio.droidplugin.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverStub extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static class P0 extends ReceiverStub {
    }

    public static class P1 extends ReceiverStub {
    }

    public static class P2 extends ReceiverStub {
    }

    public static class P3 extends ReceiverStub {
    }
}
