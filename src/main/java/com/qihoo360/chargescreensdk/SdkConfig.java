package com.qihoo360.chargescreensdk;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

/** The charge screen's environment: the application context. */
public class SdkConfig {

    public static Context getContext() {
        return PluginApplication.getAppContext();
    }
}
