package com.qihoo360.chargescreensdk;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

import magic.NetworkUtils2;

/**
 * The charge screen's environment: the application context, and the networks (NetworkUtils2
 * flags) on which it asks for news at all and those good enough for the full screen.
 */
public class SdkConfig {

    public static Context getContext() {
        return PluginApplication.getAppContext();
    }

    public static int getAllowedNetworks() {
        return NetworkUtils2.TYPE_WIFI | NetworkUtils2.TYPE_MOBILE_SLOW | NetworkUtils2.TYPE_MOBILE_FAST;
    }

    public static int getGoodNetworkTypes() {
        return NetworkUtils2.TYPE_WIFI | NetworkUtils2.TYPE_MOBILE_FAST;
    }
}
