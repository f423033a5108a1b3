/*
 * Stand-in for the vendor update SDK's environment holder: the application context, taken from
 * the running Application when this class is first used.
 */
package com.qihoo360.mobilesafe.update;

import android.content.Context;

import com.dralerio.droidplugin.PluginApplication;

public class AppEnv {

    public static Context context = PluginApplication.getAppContext();
}
