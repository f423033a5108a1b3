package com.qihoo360.chargescreensdk;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

import magic.NetworkUtils;

/**
 * The charge screen's environment: the application context, and the networks (NetworkUtils
 * flags) on which it asks for news at all and those good enough for the full screen.
 */
public class SdkConfig {

    public static Context getContext() {
        return PluginApplication.getAppContext();
    }

    public static int getAllowedNetworks() {
        return NetworkUtils.TYPE_WIFI | NetworkUtils.TYPE_MOBILE_SLOW | NetworkUtils.TYPE_MOBILE_FAST;
    }

    public static int getGoodNetworkTypes() {
        return NetworkUtils.TYPE_WIFI | NetworkUtils.TYPE_MOBILE_FAST;
    }
}
