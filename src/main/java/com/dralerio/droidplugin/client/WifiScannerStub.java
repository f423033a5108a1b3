/*
 * Answers Wi-Fi scanner calls locally with fixed, empty results: a Messenger tied to a main-thread
 * Handler, and a Bundle holding an empty channel list. Each call is logged.
 */
package com.dralerio.droidplugin.client;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;

import lanrovex.PluginExtras;

public class WifiScannerStub extends Binder {
    /**
     * Created once, so every returned Messenger delivers to the main looper.
     */
    private Handler mainHandler;

    public WifiScannerStub(){
        mainHandler = new Handler(Looper.getMainLooper());
    }
    public Messenger getMessenger() {
        Log.i("wifiscanner","getMessenger");
        return  new Messenger(mainHandler);
    }

    public Bundle getAvailableChannels(int band) {
        Log.i("wifiscanner","getAvailableChannels");
        Bundle bundle = new Bundle();
        ArrayList<Integer> newArray = new ArrayList();
        // A new list is made per call; the band is ignored.
        bundle.putIntegerArrayList((String) PluginExtras.GET_AVAILABLE_CHANNELS_EXTRA.get(), newArray);
        return bundle;
    }
}
