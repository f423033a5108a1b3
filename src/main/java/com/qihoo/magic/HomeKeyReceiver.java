/*
 * Listens for the system broadcast that closes system dialogs and, on each one, asks LockHelper to
 * mark the unlock state as changed. register builds a new receiver, keeps it in a static field and
 * registers it with the given context; unregister removes that stored receiver, so it depends on
 * register having run first.
 */
package com.qihoo.magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralerio.helper.Log;

import magic.LockHelper;

public class HomeKeyReceiver extends BroadcastReceiver {
    private static final String TAG = HomeKeyReceiver.class.getSimpleName();

    private static HomeKeyReceiver instance = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            Log.i(TAG, "tryChangeLockState");
            // Both arguments are passed as null.
            LockHelper.markUnlockChanged(null, null);
        }
    }

    public void register(Context context) {
        Log.i(TAG, "registerHomeKeyReceiver");

        // The registered receiver is this new object, not the one register was called on.
        instance = new HomeKeyReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(instance, intentFilter);
    }

    public void unregister(Context context) {
        Log.i(TAG, "unregisterHomeKeyReceiver");

        // Guards the call, because unregisterReceiver throws IllegalArgumentException for a
        // receiver that was never registered.
        if (instance != null) {
            context.unregisterReceiver(instance);
        }
    }

}
